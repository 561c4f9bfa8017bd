package org.galdarix.common.util;

import java.util.Collection;
import java.util.List;

public class CollectionUtil {

	/**
	 * A null collection counts as empty.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(List<?> list) {
		return !isEmpty(list);
	}

	/**
	 * A null list has size 0.
	 */
	public static int size(List<?> list) {
		return list == null ? 0 : list.size();
	}

	/**
	 * Joins the items with the separator, e.g. [3, 7] and "," give "3,7".
	 */
	public static String join(List<Long> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Long item : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
