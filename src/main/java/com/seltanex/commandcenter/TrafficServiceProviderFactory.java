/*
 * Builds TrafficServiceProvider objects by reflection from a class name. It calls the constructor
 * that takes the owning TrafficServiceComponent plus either a TrafficServiceClientInfo, for a
 * newly chosen provider, or a TrafficServiceSensorPayload, for a restored sensor. Any listed
 * reflection failure is logged and yields null.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class TrafficServiceProviderFactory
{
	private static final String LOG_ID = "TrafficServiceProviderFactory";

	// never read; it only references the provider class
	private static volatile TrafficAwareRouteServiceProvider forcedReferenceToProviderClass = null;

	/**
	 * getDeclaredConstructor matches the exact parameter types, so a class lacking that
	 * constructor logs NoSuchMethodException and returns null. A class that is not a
	 * TrafficServiceProvider makes the cast throw ClassCastException, which is not caught.
	 */
	public static TrafficServiceProvider getInstance(String fullyQualifiedClassName,
			TrafficServiceComponent parent, TrafficServiceClientInfo selectedClient)
	{
		TrafficServiceProvider instance = null;

		try
		{
			Class<?> providerClass = Class.forName(fullyQualifiedClassName);
			Constructor<?> ctor = providerClass.getDeclaredConstructor(TrafficServiceComponent.class,
					TrafficServiceClientInfo.class);
			instance = (TrafficServiceProvider) ctor.newInstance(parent, selectedClient);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException
				| IllegalAccessException | InstantiationException e)
		{
			Log.error(LOG_ID, e);
		}
		return instance;
	}

	/**
	 * Same lookup as the other overload, but for the constructor that takes the payload. An
	 * exception thrown inside that constructor arrives wrapped in InvocationTargetException and is
	 * logged.
	 */
	public static TrafficServiceProvider getInstance(String fullyQualifiedClassName,
			TrafficServiceComponent parent, TrafficServiceSensorPayload instanceData)
	{
		TrafficServiceProvider instance = null;

		try
		{
			Class<?> providerClass = Class.forName(fullyQualifiedClassName);
			Constructor<?> ctor = providerClass.getDeclaredConstructor(TrafficServiceComponent.class,
					TrafficServiceSensorPayload.class);
			instance = (TrafficServiceProvider) ctor.newInstance(parent, instanceData);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException
				| IllegalAccessException | InstantiationException e)
		{
			Log.error(LOG_ID, e);
		}

		return instance;
	}
}
