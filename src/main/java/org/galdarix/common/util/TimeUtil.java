/*
 * Compares two dates by calendar day and formats the time of day as hours and minutes, both using
 * the default zone of Calendar.getInstance.
 */
package org.galdarix.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述：时间工具类. <br>
 */
public class TimeUtil
{
	//对比时间（年月日）是否相同
	public static boolean isSameDay(Date date1,Date date2)
	{
		boolean flag = true;
		if(date1==null || date2==null)
			return false;
		
		Calendar localCal1 = Calendar.getInstance();
		localCal1.setTime(date1);
		Calendar localCal2 = Calendar.getInstance();
		localCal2.setTime(date2);
		
		
		// Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; the result is true only
		// when all three match.
		if(localCal1.get(1) != localCal2.get(1))
		{
			flag = false;
		} else if (localCal1.get(2) != localCal2.get(2))
		{
			flag = false;
		} else if(localCal1.get(5) != localCal2.get(5)){
			flag = false;
		}
		return flag;
	}
	
	public static String getHourMinutsFragment(Date date) {
		Calendar localCal1 = Calendar.getInstance();
		localCal1.setTime(date);
		int hour = localCal1.get(Calendar.HOUR_OF_DAY);
		int minute = localCal1.get(Calendar.MINUTE);
		
		// The minute is zero-padded but the hour is not: 9:05 gives "9:05" and 14:30 gives
		// "14:30".
		return new StringBuilder().append(hour).append(":").append(minute < 10 ? "0" : "").append(minute).toString();
	}
}
