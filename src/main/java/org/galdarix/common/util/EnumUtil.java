/*
 * Looks up an enum constant by exact name and returns the given default when the name is null or
 * matches no constant.
 */
package org.galdarix.common.util;

public class EnumUtil {
	public static <E extends Enum<E>> E valueOf(Class<E> clazz, String name,
			E defaultValue) {
		if (name == null)
			return defaultValue;
		try {
			return Enum.valueOf(clazz, name);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
}
