package org.galdarix.common.security;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks).
 */
public class Base64Util {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
