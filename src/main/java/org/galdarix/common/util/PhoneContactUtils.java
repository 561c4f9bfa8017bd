/*
 * Reads every phone-number row from the system contacts provider and turns each into a
 * PhoneContact holding the number, the display name and a one-letter index key. getAllContact
 * walks the cursor row by row. For each name it calls getSortKey, which runs the name through
 * getPingYin. getPingYin swaps each common Han character for its toneless lowercase pinyin. The
 * first letter of the result, upper-cased, becomes the key, or '#' when it is not A to Z.
 */
package org.galdarix.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.galdarix.bean.PhoneContact;

/**
 * 用来获取手机联系人. 爬取比较耗时, 要多线程， 仍然需要权限 <uses-permission
 * android:name="android.permission.READ_CONTACTS"></uses-permission>
 * 
 */
@SuppressLint("DefaultLocale")
public class PhoneContactUtils {

	/** android系统联系人信息表字段 */
	private static final String[] mContactsProjection = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME };

	/**
	 * 查询所有通讯录
	 * 
	 * @param context
	 * @return
	 */
	public static List<PhoneContact> getAllContact(Context context) {
		List<PhoneContact> contactList = new ArrayList<PhoneContact>();
		// 2.得到联系人的ContentResolver对象
		Cursor cur = context.getContentResolver().query(Phone.CONTENT_URI, mContactsProjection, null, null, null);

		// An exception while reading rows is logged and caught, so the caller still gets the
		// contacts gathered before it; the finally block closes the cursor either way.
		try {
			// 3.遍历数据库
			cur.moveToFirst();

			// The first row is read before moveToNext is tested; with no rows, getString throws,
			// the catch logs it and an empty list comes back.
			do {
				// 获取联系人姓名
				String disPlayName = cur.getString(1);
				// 获取联系人电话
				String phoneNumber = cur.getString(0);

				PhoneContact pc = new PhoneContact();
				pc.setSortKey(getSortKey(disPlayName));
				pc.setPhoneNum(phoneNumber);
				pc.setName(disPlayName);

				contactList.add(pc);
			} while (cur.moveToNext());

		} catch (Exception ex) {
			// 记录日志
			Log.e("error", "db error", ex);
		} finally {
			// 关闭连接
			cur.close();
		}
		return contactList;
	}

	/**
	 * A null, blank or non-letter-led name maps to '#': for example "bob" gives "B", "  Eve" gives
	 * "E" after trimming, and "9lives" gives "#".
	 */
	private static String getSortKey(String sortKeyString) {
		String pinyin = sortKeyString == null ? "" : getPingYin(sortKeyString);
		// 姓名为空时归入 "#"
		if (pinyin.isEmpty())
			return "#";
		String key = pinyin.substring(0, 1).toUpperCase();
		if (key.matches("[A-Z]"))// 正则表达式
			return key;
		else
			return "#";
	}

	/**
	 * 将汉字转换为汉语拼音
	 * 
	 * @param inputString
	 * @return
	 */
	public static String getPingYin(String inputString) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();// 拼音格式
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 小写
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 无音调
		format.setVCharType(HanyuPinyinVCharType.WITH_V);// v的表示方式

		// Surrounding whitespace is dropped first, so the first character of the output is the
		// name's first visible character.
		char[] input = inputString.trim().toCharArray();

		String output = "";

		try {
			for (char curchar : input) {
				// Only characters in the range U+4E00 to U+9FA5 are converted; Latin letters,
				// digits and all other characters are copied unchanged.
				if (java.lang.Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+")) {// 字符为汉字
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar, format);
					output += temp[0];
					// 汉字拼音可能存在多音字，本方法只取第一个音作为权值值
				} else
					// 不是汉字，直接添加
					output += java.lang.Character.toString(curchar);

			}

		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// On a format error the pinyin built up to that point is still returned.
			e.printStackTrace();
		}
		return output;

	}

}
