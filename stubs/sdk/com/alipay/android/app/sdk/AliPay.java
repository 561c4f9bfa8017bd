/* Stand-in for the Alipay SDK's AliPay (stubs/): no payment can be made, so pay() always answers
 * that the user cancelled (resultStatus 6001), in the SDK's result format
 * "resultStatus={..};memo={..};result={..}". */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消支付操作};result={}";
	}
}
