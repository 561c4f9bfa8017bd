/*
 * Converts numeric ids to hex invite codes and back. The encoder writes the id's nine lowest
 * base-11 digits in reverse order and XORs the result with a fixed constant; the decoder removes
 * that constant and reverses the digits again.
 */
package org.galdarix.common.util;

public class InviteCodeUtil {

	/**
	 * 加密活动邀请码；
	 * 
	 * @param id
	 * @return
	 */
	public static String encrypt(long id) {
		long result = 0;
		for (int i = 0; i < 9; i++) {
			// Digits above the ninth are dropped, so only ids below 11^9 round-trip; id 1 becomes
			// 11^8 before masking.
			result = result * 11 + id % 11;
			id /= 11;
		}
		return Long.toHexString(result ^ 0x7018ae30);
	}

	/**
	 * 解密活动邀请码；
	 * 
	 * @param id
	 * @return
	 */
	public static long encode(long id) {
		id = id ^ 0x7018ae30;
		long result = 0;
		for (int i = 0; i < 9; i++) {
			result = result * 11 + id % 11;
			id /= 11;
		}
		return result;
	}
}
