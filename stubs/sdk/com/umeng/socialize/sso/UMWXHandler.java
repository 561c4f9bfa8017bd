/* Stand-in for the Umeng social SDK's UMWXHandler (stubs/): the WeChat (friends / moments) share
 * titles; a plain holder. */
package com.umeng.socialize.sso;

import android.content.Context;

public class UMWXHandler extends UMSsoHandler {

	private String wxTitle;
	private String circleTitle;

	public UMWXHandler(Context context, String appId) {
	}

	public void setWXTitle(String title) {
		wxTitle = title;
	}

	public void setCircleTitle(String title) {
		circleTitle = title;
	}
}
