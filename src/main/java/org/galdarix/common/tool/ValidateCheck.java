/*
 * Checks an email address by handing it unchanged to ValidateUtil.isEmail.
 */
package org.galdarix.common.tool;

import org.galdarix.common.util.ValidateUtil;

public class ValidateCheck {

	public static boolean checkEmailValidate(String email) {
		return ValidateUtil.isEmail(email);
	}
}
