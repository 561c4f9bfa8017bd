/*
 * Static string validators built on regular expressions: letter case, digit strings, date shapes,
 * money amounts, email, mobile number and password rules. Each method compiles its patterns on
 * every call. isValidPassword relies on validateNumberString, and the email and mobile checks go
 * through StringUtil.regMatch.
 */
package org.galdarix.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtil {

	/**
	 * The pattern uses *, so an empty string counts as lowercase; isUppercase behaves the same
	 * way.
	 */
	public static boolean isLowercase(String letter) {
		Pattern pattern = Pattern.compile("[a-z]*");
		Matcher matcher = pattern.matcher(letter);
		return matcher.matches();
	}
	public static boolean isUppercase(String letter) {
		Pattern pattern = Pattern.compile("[A-Z]*");
		Matcher matcher = pattern.matcher(letter);
		return matcher.matches();
	}
	
	/**
	 * Needs at least one digit, so an empty string fails; leading zeros pass.
	 */
	public static boolean isNumber(String number) {
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(number);
		return matcher.matches();
	}

	public static boolean validateNumberString(String number) {
		boolean flag = false;
		if (number == null || number.length() == 0) {
			return flag;
		}
		// Checks one character at a time with isNumber, e.g. "12a" fails at "a"; null or empty
		// input has already returned false.
		for (int i = 0; i < number.length(); i++) {
			String s1 = number.substring(i, i + 1);
			if (!isNumber(s1)) {
				return flag;
			}
		}
		flag = true;
		return flag;
	}

	/**
	 * 验证日期的格式,该验证不针对月份和日期数字的不准确性匹配。
	 * 
	 * @param date
	 * @return 1:[yyyy.M.dd] 2:[yyyy.MM.dd] 3:[yyyy.M.d] 4:[yyyy.MM.d]
	 *         5:[yy.M.dd] 6:[yy.MM.dd] 7:[yy.M.d] 8:[yy.MM.d]
	 *         (分隔符为任意字符) 不成功返回0
	 */
	public static int validateDate(String date) {
		// The dot in each pattern matches any character, and a trailing .* lets anything follow.
		// Patterns are tested in order and the first match wins: "2014.05.06" fails pattern
		// because after "0" and "5" the next character is ".", not a digit, but it matches
		// pattern1, so the method returns 2.
		Pattern pattern = Pattern.compile("[0-9]{4}.[0-9]{1}.[0-9]{2}.*");
		Pattern pattern1 = Pattern.compile("[0-9]{4}.[0-9]{2}.[0-9]{2}.*");
		Pattern pattern2 = Pattern.compile("[0-9]{4}.[0-9]{1}.[0-9]{1}.*");
		Pattern pattern3 = Pattern.compile("[0-9]{4}.[0-9]{2}.[0-9]{1}.*");
		Pattern pattern4 = Pattern.compile("[0-9]{2}.[0-9]{1}.[0-9]{2}.*");
		Pattern pattern5 = Pattern.compile("[0-9]{2}.[0-9]{2}.[0-9]{2}.*");
		Pattern pattern6 = Pattern.compile("[0-9]{2}.[0-9]{1}.[0-9]{1}.*");
		Pattern pattern7 = Pattern.compile("[0-9]{2}.[0-9]{2}.[0-9]{1}.*");

		Matcher matcher = pattern.matcher(date);
		Matcher matcher1 = pattern1.matcher(date);
		Matcher matcher2 = pattern2.matcher(date);
		Matcher matcher3 = pattern3.matcher(date);
		Matcher matcher4 = pattern4.matcher(date);
		Matcher matcher5 = pattern5.matcher(date);
		Matcher matcher6 = pattern6.matcher(date);
		Matcher matcher7 = pattern7.matcher(date);

		boolean b = matcher.matches();
		boolean b1 = matcher1.matches();
		boolean b2 = matcher2.matches();
		boolean b3 = matcher3.matches();
		boolean b4 = matcher4.matches();
		boolean b5 = matcher5.matches();
		boolean b6 = matcher6.matches();
		boolean b7 = matcher7.matches();
		return b ? 1
				: b1 ? 2
				: b2 ? 3 : b3 ? 4 : b4 ? 5 : b5 ? 6 : b6 ? 7 : b7 ? 8 : 0;
	}

	/**
	 * 匹配金额
	 * 
	 * @param data
	 * @return
	 */
	public static boolean validateMoney(String data) {
		// Blank input is rejected and "0" is accepted outright. The patterns allow leading minus
		// signs and at most four decimals: "12.50" and "0.5" pass, while "012" and "1.23456" fail.
		if (data == null || data.trim().equals(""))
			return false;
		else if (data.equals("0"))
			return true;
		Pattern pattern = Pattern.compile("[-]*[1-9]{1}[0-9]*[\\.]{1}[0-9]{1,4}");
		Pattern pattern1 = Pattern.compile("[-]*[1-9]{1}[0-9]*");
		Pattern pattern2 = Pattern.compile("[-]*[0]{1}[\\.]{1}[0-9]{1,4}");

		Matcher matcher = pattern.matcher(data);
		Matcher matcher1 = pattern1.matcher(data);
		Matcher matcher2 = pattern2.matcher(data);

		boolean b = matcher.matches();
		boolean b1 = matcher1.matches();
		boolean b2 = matcher2.matches();
		return (b || b1 || b2);
	}

	/**
	 * 验证email的正则表达式
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email){  
	    if(StringUtil.isEmpty(email)){
	        return false;  
	    }else{ 
	        return StringUtil.regMatch(email, "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", true);  
	    }     
	}  
	/**
	 * 验证手机号(1开头的11位数字)
	 * 
	 * @param mobile
	 * @return
	 */
	public static boolean isMobile(String mobile){  
	    if(StringUtil.isEmpty(mobile)){
	        return false;  
	    }else{ 
	        // Exactly eleven digits, the first being 1.
	        return StringUtil.regMatch(mobile, "^1\\d{10}$", true);  
	    }     
	}  
	/**
	 * 验证密码(6到20位，不能全为数字)
	 * 
	 * @param password
	 * @return
	 */
	public static boolean isValidPassword(String password){  
	    // Rejects lengths outside 6 to 20 and all-digit strings: "123456" fails, "abc123" passes.
	    if (StringUtil.isEmpty(password) || password.length() > 20 || password.length() < 6 || validateNumberString(password)) {
        return false;
	    }
	    return true;
   
	}
	
 
	public static void main(String[] args) {
		// Prints true, since isNumber accepts leading zeros.
		String cardId = "0001231300";
		 boolean f = isNumber(cardId);
		 System.out.println(f);
	}
}
