/*
 * Formats and parses dates with SimpleDateFormat. The format and parse pairs build a new
 * China-locale formatter on each call and default to yyyy-MM-dd HH:mm:ss. The formatBy* methods
 * reuse four shared formatters in the device's default locale with month-day patterns.
 * formatInterval turns a millisecond span into days, hours and minutes in Chinese units.
 */
package org.galdarix.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * SimpleDateFormat keeps mutable state, so these shared instances must not be used from
	 * several threads at once; the methods that build a formatter per call do not share this
	 * limit.
	 */
	private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(" HH:mm", Locale.getDefault());
	/**
	 * E adds the weekday name in the default locale.
	 */
	private static final SimpleDateFormat dateWeekTimeFormat = new SimpleDateFormat("MM月dd日 E HH:mm", Locale.getDefault());
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
	
	public static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.CHINA);
		return format.format(date);
	}
	
	public static String format(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		return format.format(date);
	}
	
	public static Date parse(String str) {
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.CHINA);
		Date date = null;
		// Text that does not parse gives null instead of an exception.
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			
		}
		return date;
	}
	
	public static Date parse(String str, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			
		}
		return date;
	}
	
	public static String formatByHourMinute(Date date) {
		return hourMinuteFormat.format(date);
	}
	
	public static String formatByDateWeekTime(Date date) {
		return dateWeekTimeFormat.format(date);
	}
	
	public static String formatByDateTime(Date date) {
		return dateTimeFormat.format(date);
	}
	
	public static String formatByDate(Date date) {
		return dateFormat.format(date);
	}

	public static String formatInterval(long time) {
		// 86,400,000 ms per day fits in an int. For example, 90,000,000 ms gives day 1 and hour 1,
		// so the result is "1天1小时".
		int day = (int)(time / (1000 * 3600 * 24));
		int hour = (int)(time % (1000 * 3600 * 24) / (1000 * 3600));
		int minute = (int)(time % (1000 * 3600) / (1000 * 60));
		StringBuilder sb = new StringBuilder();
		if(day > 0)
			sb.append(day + "天");
		if(hour > 0)
			sb.append(hour + "小时");
		// Minutes appear only when there is no whole day, so 5,400,000 ms gives "1小时30分钟"; any
		// span under one minute gives "".
		if(day == 0 && minute > 0)
			sb.append(minute + "分钟");
		return sb.toString();
	}
	
	
}
