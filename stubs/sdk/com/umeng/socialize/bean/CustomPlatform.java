/* Stand-in for the Umeng social SDK's CustomPlatform (stubs/): an app-defined entry of the share
 * board (key word, shown name, icon) whose click listener runs when it is chosen. */
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners.OnCustomPlatformClickListener;

public class CustomPlatform {

	public final String mKeyword;
	public final String mShowWord;
	public final int mIcon;
	public OnCustomPlatformClickListener mClickListener;

	public CustomPlatform(String keyword, String showWord, int icon) {
		mKeyword = keyword;
		mShowWord = showWord;
		mIcon = icon;
	}
}
