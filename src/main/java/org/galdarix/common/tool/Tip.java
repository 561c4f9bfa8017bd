package org.galdarix.common.tool;

import android.app.Activity;

import org.galdarix.common.util.DialogFactory;

public class Tip {

	/**
	 * Shows a dialog with the title, the message and an OK button that closes it.
	 */
	public static void showTip(Activity activity, String title, String message) {
		DialogFactory.ToastDialog(activity, title, message, null);
	}
}
