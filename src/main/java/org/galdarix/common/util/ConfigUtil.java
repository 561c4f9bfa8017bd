/*
 * Parses brace-wrapped, comma-separated config strings into arrays, lists, sets or string-keyed
 * maps, and writes a list back in that form. One private scanner walks the text character by
 * character. A quoted token becomes a String, an unquoted token containing a dot becomes a Double,
 * true or false in any case becomes a Boolean, and anything else becomes a Long. The array, list
 * and set conversions all run that scanner and then copy or wrap its list, and bad input surfaces
 * as a RuntimeException.
 */
package org.galdarix.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigUtil {

	public static enum ConfigType {
		/**
		 * Only String, Number and Boolean are accepted as element types by the typed toArray;
		 * array, List and Set choose the container the scanner returns, and no method here handles
		 * Map.
		 */
		String, Number, Boolean, Map, array, List, Set
	}

	public static final ConfigType[] TYPES = ConfigType.values();

	public static ConfigType[] getSupportedTypes() {
		return TYPES;
	}

	public static Object[] toArray(String value) {
		return (Object[]) toArray(ConfigType.array, value);
	}

	/**
	 * Copies the scanned values into an array of the requested element class. System.arraycopy
	 * throws ArrayStoreException on a mismatch, so {1, 'a'} with Number fails on 'a', while {1,
	 * 2.5} works because both Long and Double are Numbers.
	 */
	@SuppressWarnings("unchecked")
	public static <E> E[] toArray(String value, ConfigType elementType) {
		Object[] rawType = toArray(value);
		E[] result;
		switch (elementType) {
		case String:
			result = (E[]) Array.newInstance(java.lang.String.class, rawType.length);
			System.arraycopy(rawType, 0, result, 0, rawType.length);
			break;
		case Number:
			result = (E[]) Array.newInstance(java.lang.Number.class, rawType.length);
			System.arraycopy(rawType, 0, result, 0, rawType.length);
			break;
		case Boolean:
			result = (E[]) Array.newInstance(java.lang.Boolean.class, rawType.length);
			System.arraycopy(rawType, 0, result, 0, rawType.length);
			break;
		default:
			throw new RuntimeException("unsupported type");
		}
		return result;
	}
	
	public static <E> List<E> toList(String value, ConfigType elementType) {
		// Arrays.asList returns a fixed-size list backed by the new array.
		return Arrays.asList(toArray(value, elementType));
	}

	public static List<Object> toList(String value) {
		// The List case returns the scanner's own ArrayList without copying it.
		return (List<Object>) toArray(ConfigType.List, value);
	}

	public static Set<Object> toSet(String value) {
		return (Set<Object>) toArray(ConfigType.Set, value);
	}

	/**
	 * 根据semi-json格式，解析出包含的值数组字符串。 i.e. {1, 2, 3} 将会被解析为编号为0-2的元素分别是1、2、3的数组(注意元素类型会自动进行转换)
	 * 这种编码仅考虑提取元数部分，不处理元素中包含 ','、'{'、'}' 的情况 (当前确定元素边界的实现并不完善，
	 * Map.toString与本方法仍存在来回转化不匹配的情况(i.e. 值Value中包含 *:* 等的情况))
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	private static Object toArray(ConfigType type, String value) {
		// Input must start with '{' and end with '}', and an empty body such as {} or { } is
		// rejected.
		if (!value.startsWith("{") || !value.endsWith("}"))
			throw new RuntimeException();

		String s = value.substring(1, value.length() - 1).trim();
		if (s.length() == 0)
			throw new RuntimeException();
		List<Object> args = new ArrayList<Object>(10);
		Object result = args;

		for (int i = 0; i < s.length(); i++) {
			char prev = s.charAt(i);
			if (prev == ' ' || prev == ',' || prev == '\r' || prev == '\n'
					|| prev == '\t')
				continue;
			else if (prev == '\"' || prev == '\'') {

				// Scans to the next matching quote that has no backslash before it; a quote that
				// is never closed runs to the end and throws.
				int j = i + 1;
				while (j < s.length()
						&& !(s.charAt(j) == prev && s.charAt(j - 1) != '\\'))
					j++;
				if (j == s.length())
					throw new RuntimeException();
				// Every backslash is removed from the token, so 'it\'s' yields it's.
				args.add(s.substring(i + 1, j).replaceAll("\\\\", "")
						.replaceAll("\\\\'", ""));
				// i is left on the closing quote, and the loop's i++ steps past it.
				i = j;
			} else { // 处理数字
				// The token runs to the next comma or to the end of the body. For example, "2.5"
				// gives Double 2.5, "TRUE" gives Boolean.TRUE and "7" gives Long 7.
				int j = i + 1;
				boolean containsPoint = false;
				while (j < s.length()) {
					if (s.charAt(j) == '.')
						containsPoint = true;
					if (s.charAt(j) == ',')
						break;
					j++;
				}
				if (containsPoint)
					args.add(Double.parseDouble(s.substring(i, j).trim()));
				else {
					String value2 = s.substring(i, j).trim().toLowerCase();
					if (value2.equals("true") || value2.equals("false"))
						args.add(Boolean.valueOf(value2));
					else
						args.add(Long.parseLong(s.substring(i, j).trim()));
				}
				// i is left on the comma, or at the end, and the loop's increment moves past it.
				i = j;
			}
		}
		// 根据请求需求进行类型转换
		switch (type) {
		case array:
			// array returns a new Object[]; Set returns a HashSet, which loses duplicates and
			// order.
			result = args.toArray();
			break;
		case List:
			break;
		case Set:
			result = new HashSet<Object>(args);
			break;
		default:
			throw new RuntimeException("unknown type");
		}
		return result;
	}
	
	public static String toValueWithArray(List<?> list) {
		// A null or empty list gives null rather than "{}".
		if (list == null || list.isEmpty()) return null;
		StringBuilder bud = new StringBuilder("{");
		for(Object s : list) {
			if(s == null)
				continue;
			// Null and blank elements are skipped; each remaining element's toString is wrapped in
			// single quotes and gets a leading comma.
			if(!StringUtil.isEmpty(s.toString().trim()))
				bud.append(",'").append(s.toString()).append("'");
		}
		bud.append("}");
		// replaceFirst removes the comma placed right after '{', so [a, null, b] becomes
		// {'a','b'}.
		return bud.toString().replaceFirst(",", "");
	}

	/**
	 * 根据semi-json格式，解析出包含的值Map字符串。 i.e. {"A":1, "b":2, "c": "d", "E_F":false}
	 * 将会被解析为包含这四组键/值的Map(注意元素类型会自动进行转换)
	 * 这种编码仅考虑提取元数部分，不处理元素中包含 ','、'{'、'}' 的情况 (当前确定元素边界的实现并不完善，
	 * Map.toString与本方法仍存在来回转化不匹配的情况(i.e. 键Key中包含 ，:* 等的情况))
	 * 
	 * @param value
	 * @return
	 */
	public static Map<String, Object> toMap(String value) {

		// Unlike the array scanner, an empty body gives an empty map. Each entry is a quoted key,
		// then a colon, then a quoted string or an unquoted number or boolean; for example {"A":1,
		// "c": "d"} gives A→1L and c→"d".
		if (!value.startsWith("{") || !value.endsWith("}"))
			throw new RuntimeException();
		Map<String, Object> values = new HashMap<String, Object>();

		String s = value.substring(1, value.length() - 1).trim();
		for (int i = 0; i < s.length(); i++) {
			char prev = s.charAt(i);
			if (prev == ' ' || prev == ',' || prev == '\r' || prev == '\n'
					|| prev == '\t')
				continue;
			else if (prev != '\"' && prev != '\'') {
				throw new RuntimeException();
			}
			int j = i + 1;
			while (j < s.length()
					&& !(s.charAt(j) == prev && s.charAt(j - 1) != '\\'))
				j++;
			if (j == s.length())
				throw new RuntimeException();
			String key = s.substring(i + 1, j).replaceAll("\\\\", "")
					.replaceAll("\\\\'", "");

			Object obj = null;
			j++;
			// Blanks and commas between the key and the colon are skipped; any other character
			// throws.
			while (j < s.length()) {
				char c = s.charAt(j);
				if (c == ' ' || c == ',' || c == '\r' || c == '\n' || c == '\t')
					j++;
				else if (c == ':')
					break;
				else
					throw new RuntimeException();
			}
			if (j == s.length())
				throw new RuntimeException();
			int k = j + 1;
			while (k < s.length()) {
				char c = s.charAt(k);
				if (c == ' ' || c == ',' || c == '\r' || c == '\n'
						|| c == '\t') {
					k++;
					continue;
				} else if (c == '\"' || c == '\'') {
					int l = k + 1;
					while (l < s.length()
							&& !(s.charAt(l) == c && s.charAt(l - 1) != '\\'))
						l++;
					if (l == s.length())
						throw new RuntimeException();
					obj = s.substring(k + 1, l).replaceAll("\\\\", "")
							.replaceAll("\\\\'", "");
					// i is moved to the value's closing quote so the outer loop continues after
					// it.
					i = l;
				} else {
					// 处理数字
					int l = k;
					// The number text runs from just after the colon (j + 1) to the next comma,
					// and trimming removes the blanks around it.
					boolean containsPoint = false;
					while (l < s.length()) {
						if (s.charAt(l) == '.')
							containsPoint = true;
						if (s.charAt(l) == ',')
							break;
						l++;
					}
					if (containsPoint)
						obj = Double.parseDouble(s.substring(j + 1, l).trim());
					else {
						String value2 = s.substring(j + 1, l).trim().toLowerCase();
						if (value2.equals("true") || value2.equals("false"))
							obj = Boolean.valueOf(value2);
						else
							obj = Long.parseLong(s.substring(j + 1, l).trim());
					}
					i = l;
				}
				// One value is read per key, after which control returns to the outer loop to find
				// the next key.
				break;
			}
			values.put(key, obj);
		}

		return values;
	}
}
