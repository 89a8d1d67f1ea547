package com.seltanex.commandcenter;

import com.seltanex.info.Log;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

/**
 * Name-to-class registry of partner feed providers. TreeMap keeps the names in sorted order.
 */
public class PartnerFeedProviderFactory {

private static final String LOG_ID = "PartnerFeedProviderFactory";

// force these classes to be included in the compile process
private static volatile PartnerFeedIncidentProvider forcedReferenceToPartnerFeedIncidentProvider = null;
private static volatile PartnerFeedDynamicTrackingProvider forcedReferenceToPartnerFeedDynamicTrackingProvider = null;

private static Map<String, Class<? extends PartnerFeedProvider>> availableProviders
= new TreeMap<String, Class<? extends PartnerFeedProvider>>();
private static Map<String, Class<? extends PartnerFeedProvider>> allProviders
= new TreeMap<String, Class<? extends PartnerFeedProvider>>();

/**
* Adds the name and PartnerFeedProvider implementation class to the factory.
*
*
* @param name The String key used to recall the provider class.
* @param implementation The PartnerFeedProvider implementation class
* instantiated for this provider.
* @param userCanAdd Whether the provider is offered among the available provider names.
*/
public static void registerProvider(String name,
Class<? extends PartnerFeedProvider> implementation,
boolean userCanAdd) {
// With userCanAdd false, the provider can still be created by name but is not offered in the
// selector. Re-registering a name replaces the earlier class.
if (userCanAdd) {
synchronized (availableProviders) {
availableProviders.put(name, implementation);
}
}
synchronized (allProviders) {
allProviders.put(name, implementation);
}
}

private static final String[] providerClassNames = {
"com.seltanex.commandcenter.PartnerFeedIncidentProvider",
"com.seltanex.commandcenter.PartnerFeedDynamicTrackingProvider"
};

static {
for (String className : providerClassNames) {
try {
// Initializes each class so its static initializer runs. A missing class is logged and skipped.
Class.forName(className);
}
catch (ClassNotFoundException e) {
Log.error(LOG_ID, e);
}
}
}

/**
* @return an array of String names of the implementations within the factory.
*/
public static String[] getAvailableProviderNames() {
// Names come out sorted. The array is empty when no provider was registered as user-addable.
return availableProviders.keySet().toArray(new String[]{});
}

/**
* @param providerName The String key of the PartnerFeedProvider implementation within
* the factory.
* @return a new PartnerFeedProvider instance, or null if not found.
*/
public static PartnerFeedProvider getInstance(String providerName,
PartnerFeedComponent parent) {
PartnerFeedProvider instance = null;

try {
Class<? extends PartnerFeedProvider> implementationClass;
synchronized (allProviders) {
implementationClass = allProviders.get(providerName);
}

// Requires a constructor taking PartnerFeedComponent. An unknown name makes implementationClass
// null. The resulting exception is logged and null is returned.
Constructor<? extends PartnerFeedProvider> ctor =
implementationClass.getDeclaredConstructor(PartnerFeedComponent.class);
instance = ctor.newInstance(parent);
}
catch (Exception e) {
Log.error(LOG_ID, e); // fall through
}

if (instance == null) {
Log.error(LOG_ID, "no provider for providerName=" + providerName);
}

return instance;
}

public static PartnerFeedProvider getInstance(String providerName,
Object instanceData,
PartnerFeedComponent parent) {
PartnerFeedProvider instance = null;
try {
Class<? extends PartnerFeedProvider> implementationClass;
synchronized (allProviders) {
implementationClass = allProviders.get(providerName);
}

if (implementationClass == null) {
Log.error(LOG_ID, "no implementation class for '" + providerName + "'");
}

// Requires a constructor taking (PartnerFeedComponent, Object). An unknown name is logged above,
// then fails here and returns null.
Constructor<? extends PartnerFeedProvider> ctor =
implementationClass.getDeclaredConstructor(PartnerFeedComponent.class, Object.class);
instance = ctor.newInstance(parent, instanceData);
}
catch (Exception e) {
Log.error(LOG_ID, e); // fall through
}

if (instance == null) {
Log.error(LOG_ID, "no provider for providerName=" + providerName);
}

return instance;
}
}
