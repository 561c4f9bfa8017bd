/* Stand-in for the Umeng social SDK's WXCallbackActivity (stubs/): the screen WeChat returns to
 * after a share; WeChat is not available here, so it only closes itself. */
package com.umeng.socialize.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
