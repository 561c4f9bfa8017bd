package org.galdarix.common.util;

import java.util.List;

public class SqlBuilder {

	/**
	 * A bracketed list of count placeholders for an "in" condition, e.g. 3 gives "(?,?,?)".
	 */
	public static String getInCondition(int count) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.append(")").toString();
	}

	/**
	 * The values as query arguments, in list order.
	 */
	public static String[] getArgsArray(List<?> values) {
		String[] args = new String[values.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(values.get(i));
		}
		return args;
	}
}
