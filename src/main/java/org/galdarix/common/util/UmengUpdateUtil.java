/*
 * Checks for an app update through the Umeng update agent and shows the dialog itself, with the
 * automatic popup turned off. When the returned version string ends with UPDATE_WITHS, the update
 * is forced and declining reopens the dialog; otherwise the dialog is optional.
 */
package org.galdarix.common.util;

import android.app.Activity;
import android.content.Context;

import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateConfig;
import com.umeng.update.UpdateResponse;

public class UmengUpdateUtil {
	static Context mContext;
	static String UPDATE_WITHS = "enforce";

	public static void umengUpdateAgent(Context context) {
		mContext = context;
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					final UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					// e.g. a version "2.0enforce" forces the update, while "2.0" does not.
					if (updateInfo.version.endsWith(UPDATE_WITHS)) {
						// 版本号以UPDATE_WITHS结尾时强制更新
						UpdateConfig.setUpdateForce(true);
						UmengUpdateAgent
								.setDialogListener(new UmengDialogButtonListener() {
									@Override
									public void onClick(int arg0) {
										// Any button code other than 5 shows a toast and reopens
										// the dialog; the toast casts the stored context to
										// Activity.
										if (arg0 != 5) {
											// 未选择更新时提示并再次弹出更新对话框
											ToastUtil.showToast(
													(Activity) mContext,
													"此次需要更新后方可使用！");
											UmengUpdateAgent.showUpdateDialog(
													mContext, updateInfo);
										}
									}
								});
					} else {
						UpdateConfig.setUpdateForce(false);
						// Force flag and dialog listener are static agent settings, so both are
						// reset here in case an earlier forced check left them set.
						UmengUpdateAgent.setDialogListener(null);
					}
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				}
			}
		});

		UmengUpdateAgent.update(mContext);

	}
}
