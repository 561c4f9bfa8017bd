/*
 * Builds common dialogs. One is a styled request dialog, 60% of the screen width, that shows a
 * message or default text. The other is an alert with one confirm button that is shown at once.
 * The screen width comes from the window service's default display.
 */
package org.galdarix.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.galdarix.R;

public class DialogFactory {
	/**
	 * 创建请求过程中的对话框，通过setContentView设置对话框的外观 在需要显示对话框的地方显示此dialog<br>
	 * 如果需要请求联网，请自行定义dialog加载线程
	 * 
	 * @return
	 */
	public static Dialog creatRequestDialog(Context context, String msg) {
		// The dialog is returned without being shown; the caller shows and dismisses it.
		Dialog dialog = new Dialog(context, R.style.dialog);
		// 设置对话框布局
		dialog.setContentView(R.layout.dialog_layout);
		Window window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// 设置窗口宽度为屏幕宽度的60%
		lp.width = (int) (0.6 * getScreenWidth(context));

		TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
		// A null or empty msg falls back to the sending_request string resource.
		if (msg == null || msg.length() == 0) {
			titleTxtv.setText(R.string.sending_request);
		} else {
			titleTxtv.setText(msg);
		}

		return dialog;
	}

	public static AlertDialog ToastDialog(Context context, String title,
			String msg, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定",
						listener)
				.create();
		// ToastDialog shows the dialog before returning it, and with a null listener the button
		// only closes it.
		dialog.show();
		return dialog;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// 获取屏幕管理器服务
		Display d = wm.getDefaultDisplay(); // 获取屏幕
		// The width is in pixels.
		int width = d.getWidth(); // 获取屏幕的宽度
		return width;
	}
}
