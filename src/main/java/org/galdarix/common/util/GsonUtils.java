package org.galdarix.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * One shared Gson. Dates are read and written as "yyyy-MM-dd HH:mm:ss", the format the rest of the
 * code parses.
 */
public class GsonUtils {

	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	public static <T> T fromJson(String json, TypeToken<T> typeToken) {
		return gson.fromJson(json, typeToken.getType());
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}
}
