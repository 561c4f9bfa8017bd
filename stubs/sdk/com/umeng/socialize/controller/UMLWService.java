/* Stand-in for the Umeng social SDK's UMLWService (stubs/): hands out Laiwang (friends and feed)
 * handlers, plain holders. */
package com.umeng.socialize.controller;

import android.app.Activity;

public class UMLWService {

	public static UMLWHandler supportLWPlatform(Activity activity, String appId, String appKey,
			String contentUrl) {
		return new UMLWHandler();
	}

	public static UMLWHandler supportLWDynamicPlatform(Activity activity, String appId, String appKey,
			String contentUrl) {
		return new UMLWHandler();
	}
}
