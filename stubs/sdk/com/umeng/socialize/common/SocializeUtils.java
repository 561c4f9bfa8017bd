/* Stand-in for the Umeng social SDK's SocializeUtils (stubs/): counts text length the weibo way:
 * each non-ASCII character counts one, each two ASCII characters count one (rounded up). */
package com.umeng.socialize.common;

public class SocializeUtils {

	public static int countContentLength(String content) {
		int ascii = 0, other = 0;
		for (int i = 0; i < content.length(); i++) {
			if (content.charAt(i) < 128) {
				ascii++;
			} else {
				other++;
			}
		}
		return other + (ascii + 1) / 2;
	}
}
