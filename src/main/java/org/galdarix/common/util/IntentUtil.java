package org.galdarix.common.util;

import android.content.Intent;

public class IntentUtil {
	
	/**
	 * An uppercase suffix picks the extra's type: "5L" becomes long 5 and "1.5F" becomes float
	 * 1.5. If the number fails to parse, for example "ABCL", the raw string is stored instead.
	 */
	public static void putAutotypeExtra(Intent intent, String key, String value) {
		try {
			if (value.endsWith("L")) {
				intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
			} else if (value.endsWith("F")) {
				intent.putExtra(key, Float.parseFloat(value.substring(0, value.length() - 1)));
			} else if (value.endsWith("D")) {
				intent.putExtra(key, Double.parseDouble(value.substring(0, value.length() - 1)));
			} else if (value.endsWith("I")) {
				intent.putExtra(key, Integer.parseInt(value.substring(0, value.length() - 1)));
			} else {
				intent.putExtra(key, value);
			}
		} catch (NumberFormatException e) {
			intent.putExtra(key, value);
		}
	}
}
