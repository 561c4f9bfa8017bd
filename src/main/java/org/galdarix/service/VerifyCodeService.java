/*
 * Requests verification codes from the server for a phone number or an email address, one
 * asynchronous POST per call. Each method builds an anonymous AbstractHttpAsyncTask that supplies
 * the HTTP method, the parameters and the URL resource, starts it, and returns at once. The
 * outcome arrives later through LoadCallback: HTTP 200 maps to SUCCESS and any other status to
 * ERROR, and in both cases the task's errorResponse is handed over as the data.
 */
package org.galdarix.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.security.Encrypter;

public class VerifyCodeService {

	/**
	 * Created when the class loads; getInstance hands out this object.
	 */
	private static VerifyCodeService instance = new VerifyCodeService();

	private VerifyCodeService() {

	}

	public static VerifyCodeService getInstance() {
		if (instance == null) {
			instance = new VerifyCodeService();
		}
		return instance;
	}
	/**
	 * Shorthand for the four-argument form with exist set to false.
	 */
	public void getSmsCode(Activity context,final String phone, final LoadCallback callback) {
		getSmsCode(context,phone, callback, false);
	}
	/**
	 * 获取手机验证码
	 * @param phone 手机号码
	 * @param callback 异步完成 回调
	 * @param exist 是否要求号码已经存在
	 */
	public void getSmsCode(Activity context,final String phone, final LoadCallback callback, final boolean exist) {

		new AbstractHttpAsyncTask(context) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}
			
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// Only the phone number goes through Encrypter before it is sent; getEmailCode
				// sends its address as given.
				list.add(new BasicNameValuePair("mobile", Encrypter
						.encrypt(phone.toString())));
				list.add(new BasicNameValuePair("exist", String.valueOf(exist)));
				return list;
			}

			@Override
			protected int getUrlResource() {
				return R.string.getSmsVerifyCodeUrl;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The result is compared as an HTTP status, so only 200 gives SUCCESS.
				// errorResponse is passed along either way, so the callback has to check the
				// result before it uses the data.
				callback.execute(
						result != HttpStatus.SC_OK ? CallbackResult.ERROR
								: CallbackResult.SUCCESS, errorResponse);
			}

		}.execute();
	}
	/**
	 * 获取email验证码
	 * @param context
	 * @param email
	 * @param callback
	 */
	public void getEmailCode(Activity context,final String email, final LoadCallback callback) {

		new AbstractHttpAsyncTask(context) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}
			
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("email", email));
				return list;
			}

			@Override
			protected int getUrlResource() {
				return R.string.getEmailVerifyCodeUrl;
			}

			@Override
			protected void onPostExecute(Integer result) {
				callback.execute(
						result != HttpStatus.SC_OK ? CallbackResult.ERROR
								: CallbackResult.SUCCESS, errorResponse);
			}

		}.execute();
	}
	
	
}
