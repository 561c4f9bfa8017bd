/*
 * Bit flags and a check that every bit of flag is set in smFlag; for example, isMatch(2, 6) is
 * true.
 */
package org.galdarix.common.util;

public class FlagUtil {
	
	public static final int EVENT_GY = 1;
	public static final int CERTIFIED = 2;
	public static final int STUDENT = 4;
	
	/**
	 *判断条件满足关系
	 * @param flag
	 * @param smFlag
	 * @return
	 */
	public static boolean isMatch(int flag, int smFlag) {
		return (smFlag & flag) == flag;
	}
}
