/* Stand-in for the Yixin SDK's StringUtil (stubs/): blank tests for strings (null, empty or
 * whitespace only counts as blank). */
package im.yixin.sdk.util;

public class StringUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}
