package com.seltanex.util;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes a Date as ISO 8601 in UTC ("2024-05-01T13:45:00.000Z") and reads it back.
 */
public class GsonUtcDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	private final SimpleDateFormat format;

	public GsonUtcDateAdapter() {
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(format.format(date));
	}

	@Override
	public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		try {
			return format.parse(json.getAsString());
		} catch (ParseException ex) {
			throw new JsonParseException(ex);
		}
	}
}
