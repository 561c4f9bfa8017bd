/* Stand-in for the Umeng social SDK's Yixin handler UMYXHandler (stubs/): holds the Yixin
 * (friends, or circle when the flag is set) settings; Yixin is not available here, so adding it to
 * the SDK changes nothing. */
package com.umeng.socialize.controller;

import android.app.Activity;

public class UMYXHandler {

	private final boolean circle;
	private boolean loadingDialog = true;

	public UMYXHandler(Activity activity, String appId) {
		this(activity, appId, false);
	}

	public UMYXHandler(Activity activity, String appId, boolean circle) {
		this.circle = circle;
	}

	public void enableLoadingDialog(boolean enable) {
		loadingDialog = enable;
	}

	public void addToSocialSDK() {
	}
}
