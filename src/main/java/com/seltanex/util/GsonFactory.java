/*
 * Builds a new Gson on each call with GsonUtcDateAdapter registered for Date; true adds pretty
 * printing and false falls through to the plain builder.
 */
package com.seltanex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonFactory {
	
	public static Gson getDefaultInstance(boolean isPrettyPrint) {
		if(isPrettyPrint) {
			return new GsonBuilder()
					.registerTypeAdapter(Date.class, new GsonUtcDateAdapter())
					.setPrettyPrinting()
					.create();
		}
		else {
			return getDefaultInstance();
		}
	}
	
	public static Gson getDefaultInstance() {
		return new GsonBuilder()
				.registerTypeAdapter(Date.class, new GsonUtcDateAdapter())
				.create();
	}
	
}
