package org.galdarix.common.util;

import android.content.Context;
import android.text.Editable;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galdarix.R;

/**
 * 描述：字符串工具类. <br>
 */
public class StringUtil {
	/**
	 * The empty String <code>""</code>.
	 */
	public static final String EMPTY = "";
	/**
	 * Index value meaning a search string was not found.
	 */
	public static final int INDEX_NOT_FOUND = -1;

	
	/**
	 * 不为null的字串
	 */
	public static String notNullString(Object obj){
		return obj == null ? "" : obj.toString();
	}
	
	/**
	 * 不为null的字串（有默认值）
	 */
	public static String notNullString(Object obj, String defaultValue){
		return obj != null ? obj.toString() : defaultValue;
	}

	
	public static boolean isEmpty(String str)
	{
		// trim strips only characters up to U+0020, so "  " is empty here. isBlank uses
		// Character.isWhitespace and can disagree on other space characters.
		if ((str == null) || (str.trim().length() == 0))
			return true;
		return false;
	}
	
	public static boolean isEmpty(Editable str)
	{
		if ((str == null) || (str.toString().trim().length() == 0))
			return true;
		return false;
	}
	
	public static boolean isEmpty(CharSequence str)
	{
		if ((str == null) || (str.toString().trim().length() == 0))
			return true;
		return false;
	}
	
	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}
	
	public static boolean isNotEmpty(CharSequence str)
	{
		return !isEmpty(str);
	}

	/**
	 * <p>
	 * Checks if a CharSequence is whitespace, empty ("") or null.
	 * </p>
	 * 
	 * <pre>
	 * StringUtil.isBlank(null)      = true
	 * StringUtil.isBlank(&quot;&quot;)        = true
	 * StringUtil.isBlank(&quot; &quot;)       = true
	 * StringUtil.isBlank(&quot;bob&quot;)     = false
	 * StringUtil.isBlank(&quot;  bob  &quot;) = false
	 * </pre>
	 * 
	 * @param cs
	 *            the CharSequence to check, may be null
	 * @return <code>true</code> if the CharSequence is null, empty or whitespace
	 */
	public static boolean isBlank(CharSequence cs)
	{
		int strLen;
		if (cs == null || (strLen = cs.length()) == 0)
		{
			return true;
		}
		for (int i = 0; i < strLen; i++)
		{
			if (Character.isWhitespace(cs.charAt(i)) == false)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks if a CharSequence is not empty (""), not null and not whitespace only.
	 * 
	 * <pre>
	 * StringUtil.isNotBlank(null)      = false
	 * StringUtil.isNotBlank(&quot;&quot;)        = false
	 * StringUtil.isNotBlank(&quot; &quot;)       = false
	 * StringUtil.isNotBlank(&quot;bob&quot;)     = true
	 * StringUtil.isNotBlank(&quot;  bob  &quot;) = true
	 * </pre>
	 * 
	 * @param cs
	 *            the CharSequence to check, may be null
	 * @return <code>true</code> if the CharSequence is not empty and not null and not whitespace
	 */
	public static boolean isNotBlank(CharSequence cs) {
		return !StringUtil.isBlank(cs);
	}

	/**
	 * <p>
	 * Gets the substring after the last occurrence of a separator. The separator is not returned.
	 * </p>
	 * <p>
	 * A <code>null</code> string input will return <code>null</code>. An empty ("") string input will return the empty string. An empty or <code>null</code> separator will return the
	 * empty string if the input string is not <code>null</code>.
	 * </p>
	 * <p>
	 * If nothing is found, the empty string is returned.
	 * </p>
	 * 
	 * <pre>
	 * StringUtil.substringAfterLast(null, *)      = null
	 * StringUtil.substringAfterLast(&quot;&quot;, *)        = &quot;&quot;
	 * StringUtil.substringAfterLast(*, null)      = &quot;&quot;
	 * StringUtil.substringAfterLast(*, &quot;&quot;)        = &quot;&quot;
	 * StringUtil.substringAfterLast(&quot;a&quot;, &quot;a&quot;)   = &quot;&quot;
	 * StringUtil.substringAfterLast(&quot;a&quot;, &quot;z&quot;)   = &quot;&quot;
	 * StringUtil.substringAfterLast(&quot;ab&quot;, &quot;a&quot;)  = &quot;b&quot;
	 * StringUtil.substringAfterLast(&quot;abcba&quot;, &quot;b&quot;) = &quot;a&quot;
	 * StringUtil.substringAfterLast(&quot;abc&quot;, &quot;c&quot;)  = &quot;&quot;
	 * </pre>
	 * 
	 * @param str
	 *            the String to get a substring from, may be null
	 * @param separator
	 *            the String to search for, may be null
	 * @return the substring after the last occurrence of the separator, <code>null</code> if null String input
	 */
	public static String substringAfterLast(final String str, final String separator) {
		// isEmpty trims, so a whitespace-only str is returned unchanged and a separator of " "
		// yields "".
		if (isEmpty(str)) {
			return str;
		}
		if (isEmpty(separator)) {
			return EMPTY;
		}
		final int pos = str.lastIndexOf(separator);
		// A separator at the very end leaves nothing after it, so ("abc", "c") gives "".
		if (pos == -1 || pos == (str.length() - separator.length())) {
			return EMPTY;
		}
		return str.substring(pos + separator.length());
	}

	public static boolean regMatch(String src, String reg, boolean ignoreCase){
		Pattern p = null;
		 if (ignoreCase)
		 { 
		   p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); 
		   }else{ 
			   p = Pattern.compile(reg);
		 } 
		 Matcher m = p.matcher(src); 
		 // find matches anywhere in src, not the whole string, so ("abc123", "\\d+") is true.
		 return m.find();
	}
	
	public static String substringBetween(String str, String open, String close){
		if(str==null || open==null || close==null)
			return null;
		int start = str.indexOf(open);
		if(start!=-1){
			// close is searched only after the end of open, so ("a[b]c", "[", "]") gives "b". The
			// result is null if either is absent.
			int end = str.indexOf(close, start+open.length());
			if(end!=-1){
				return str.substring(start+open.length(), end);
			}
		}
		return null;
	}
	
	/**
	 * 把时间转化为前（分、小时、天），如 3分钟前
	 * @return {数值, 单位}
	 */
	public static String[] formatBeforeTime(Date date, Context con){
		// Works in whole seconds. A future date, or one at most 60 seconds old, yields {"0",
		// minute}.
		Long currentTime = System.currentTimeMillis()/1000;
		Long compareTime = date.getTime()/1000;
		
		Long between = currentTime - compareTime;
		
		
		String beforeStr = "0";
		String unitStr = "";


		// Upper bounds are inclusive: 150 s gives {"2", minute}, 3600 s gives {"60", minute}, 7200
		// s gives {"2", hour} and 90000 s gives {"1", day}.
		if(compareTime >= currentTime || between <= 60){
			//如果是（1分钟内
			unitStr = con.getString(R.string.minute);
		}else if(between <= 60 * 60){
			//小于1小时，按分钟显示
			beforeStr = String.valueOf(between / 60);
			unitStr =  con.getString(R.string.minute);
		}else if(between <= 60 * 60 * 24){
			beforeStr = String.valueOf(between / (3600));
			unitStr = con.getString(R.string.hour);
		}else{
			beforeStr = String.valueOf(between / (60 * 60 * 24));
			unitStr = con.getString(R.string.day);
		}

		return new String[]{beforeStr, unitStr};
	}
	
	public static String[] formatDistance(double distance)
	{
		// "###" prints no decimals and rounds half-even. So 1234 m gives {"1", "KM"}, and exactly
		// 100000 m gives {"100", "KM"}.
		DecimalFormat df = new DecimalFormat("###");
		String distanceStr;
		String unit;
		if (distance < 1000)// 小于1000米
		{
			distanceStr = df.format(distance);
			unit = "M";
		} else if (distance > 100000)// 大于100km
		{
			distanceStr = ">100";
			unit = "KM";
		} else
		// 大于1000米
		{
			distanceStr = df.format(distance / 1000);
			unit = "KM";
		}
		return new String[]{distanceStr, unit};
	}
	
	public static String join(Map<String, Object> maps, String split){
		if(maps==null || maps.isEmpty())
			return null;
		Set<String> keys = maps.keySet();

		StringBuilder sb = new StringBuilder();
		for(String key : keys){
			// Writes split, key and quoted value in the map's iteration order; a null value prints
			// as "null". The leading split is the first match, so replaceFirst removes exactly it:
			// {a=1, b=2} with ", " gives a="1", b="2".
			sb.append(split).append(key).append("=\"").append(maps.get(key)).append("\"");
		}
		//去掉开头的分隔符
		return sb.toString().replaceFirst(Pattern.quote(split), "");
		
	}
	
	public static String getString(String s, String defaultString){
		return isEmpty(s)?defaultString:s;
	}
	
	public static String addParentheses(String s){
		return isEmpty(s) ? "" : "(" + s + ")";
	}
	

	/**
	 * 依次替换模板中的占位符 1$,2$,3$,4$,5$,6$....
	 * @param target 模板
	 * @param value 替换值
	 * @return 替换后的字符串
	 */
	public static String replaceParams(String target, Object... value){
		// The placeholder n followed by $ takes value n-1, so ("1$ of 2$", 3, 5) gives "3 of 5". A
		// null value becomes "null".
		if(value==null || value.length==0){
			return target;
		}
		// From the last placeholder down, so "11$" is replaced before "1$" could match its tail.
		for (int i = value.length - 1; i >= 0; i--) {
			target = target.replace((i+1)+"$", String.valueOf(value[i]));
		}
		
		return target;
	}
	
	public static long parseLong(String s, long defaultLong){
		long rs = 0;
		try {
			 // Any failure, including a null or non-numeric s, yields defaultLong, so ("abc", -1)
			 // gives -1.
			 rs = Long.parseLong(s);
		} catch (Exception e) {
			rs = defaultLong;
		}
		return rs;
	}

}
