/*
 * Sends user fields supplied by the caller to userModifyUrl through an
 * AbstractMIMEHttpPostAsyncTask and reports the outcome. modifyUser wraps the pairs in a
 * ModifyUserTask, which forwards them unchanged. When the task finishes it shows a toast on
 * failure and passes ERROR or SUCCESS, with no data, to the callback.
 */
package org.galdarix.service;

import android.app.Activity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.ToastUtil;

public class UserModifyService {
	private static UserModifyService instance;

	/**
	 * 构造方法
	 */
	private UserModifyService() {
	}

	/**
	 * 返回一个实例
	 * 
	 * @return
	 */
	public static UserModifyService getInstance() {
		if (instance == null) {
			instance = new UserModifyService();
		}
		return instance;
	}

	public void modifyUser(final Activity context, List<NameValuePair> pairs,
			LoadCallback callback) {
		new ModifyUserTask(context, pairs, callback).execute();
	}

	private class ModifyUserTask extends AbstractMIMEHttpPostAsyncTask {
		private List<NameValuePair> pairs;
		private LoadCallback callback;

		public ModifyUserTask(Activity context, List<NameValuePair> pairs,
				LoadCallback callback) {
			super(context);
			this.pairs = pairs;
			this.callback = callback;
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			// The caller's list is used as the form as it is; nothing is added or checked.
			return pairs;
		}

		@Override
		protected int getUrlResource() {
			return R.string.userModifyUrl;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != RESULT_SUCCESS) {
				// Prefers the server's error message, and falls back to the generic operate-fail
				// text when errorResponse is null.
				if (errorResponse != null) {
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					ToastUtil.showToast(context,
							context.getString(R.string.tip_operate_fail));
				}
				if (callback != null) {
					callback.execute(CallbackResult.ERROR);
				}
			} else {
				if (callback != null) {
					callback.execute(CallbackResult.SUCCESS);
				}
			}
		}
	}
}
