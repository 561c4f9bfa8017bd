package org.galdarix.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.galdarix.R;

public class ClipboardUtil {

	/**
	 * Puts the text on the clipboard and tells the user it was copied.
	 */
	public static void copy(Activity activity, String text) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		ToastUtil.showToast(activity, activity.getString(R.string.tip_copy));
	}
}
