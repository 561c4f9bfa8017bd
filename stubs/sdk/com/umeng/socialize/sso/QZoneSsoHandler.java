/* Stand-in for the Umeng social SDK's QZoneSsoHandler (stubs/): the QZone sign-on settings (app id,
 * key, link); a plain holder. */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	private static String targetUrl;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}

	public static void setTargetUrl(String url) {
		targetUrl = url;
	}
}
