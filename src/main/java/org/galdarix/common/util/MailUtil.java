/*
 * Opens the SMS composer addressed to every given number, joined with semicolons, with desc
 * prefilled as sms_body.
 */
package org.galdarix.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class MailUtil {
	
	public static void sendSMS(Context ctx, List<String> destNum,String desc){
		String uStr = "";
		for(String num:destNum)
		{
			uStr+=num+";";
		}
		// Drops the trailing semicolon; an empty list leaves a bare smsto: URI.
		if (uStr.length() > 0)
			uStr = uStr.substring(0,uStr.length()-1);
		Uri uri = Uri.parse("smsto:"+uStr);
		Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
		intent.putExtra("sms_body", desc);   
		ctx.startActivity(intent);
	}
}
