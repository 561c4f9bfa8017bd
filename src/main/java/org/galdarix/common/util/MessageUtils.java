package org.galdarix.common.util;

import android.content.Context;

import java.util.Map;

/**
 * Fills notification templates from string resources. Placeholders are written n$, as in the
 * rest of the app.
 */
public class MessageUtils {

	/**
	 * Each key of params is a placeholder (e.g. "2$") replaced by its value.
	 */
	public static String formatMessage(Context context, int templateRes, Map<String, String> params) {
		String message = context.getString(templateRes);
		for (Map.Entry<String, String> param : params.entrySet()) {
			message = message.replace(param.getKey(), param.getValue());
		}
		return message;
	}

	/**
	 * "1$" is replaced by name and "2$" by count.
	 */
	public static String formatMessage(Context context, int templateRes, String name, int count) {
		return StringUtil.replaceParams(context.getString(templateRes), name, count);
	}
}
