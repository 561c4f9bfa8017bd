/*
 * Handles guarantee requests. One method fetches the ids of contacts the user may ask for a
 * guarantee; the other submits a guarantee request with a real name, contact id and remark. Both
 * use anonymous AbstractHttpAsyncTasks and call super.onPostExecute before their own handling.
 * Both report through a LoadCallback that may be null, passing the server message or null on
 * error. The submit path also shows a progress dialog while the request runs.
 */
package org.galdarix.service;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.StringUtil;

public class GuaranteeService {
	/** 
	 * instance of class GuaranteeService
	 */
	private static GuaranteeService instance = null;
	
	private GuaranteeService() {

	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public final static GuaranteeService getInstance() {
		if (instance == null) 
			instance = new GuaranteeService();
		
		return instance;
	}

	/**
	 * 加载可以进行担保的联系人（基友）名单
	 * @param activity
	 * @param callback
	 */
	public void loadCanGuaranteeContacters(final Activity activity, final LoadCallback callback) {
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				// Returns null because this GET sends no parameters.
				return null;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_query_grarantee;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if(result != RESULT_SUCCESS) {
					if(callback != null)
						callback.execute(CallbackResult.ERROR,errorResponse != null ? errorResponse.getMessage() : null);
				} else {
					if(callback != null) {
						// A non-empty body must be a JSON array of numbers, each read with
						// getAsLong: [3, 17] yields a List<Long> of 3 and 17. A body that is not
						// an array makes getAsJsonArray throw. An empty body gives an empty list
						// rather than null.
						if(!StringUtil.isEmpty(entityStr)) {
							JsonParser parser = new JsonParser();
							JsonArray je = parser.parse(entityStr).getAsJsonArray();
							
							List<Long> results = new ArrayList<Long>(je.size());
							
							for(JsonElement el : je) {
								results.add(el.getAsLong());
							}
							callback.execute(CallbackResult.SUCCESS,results);
						} else {
							callback.execute(CallbackResult.SUCCESS,Collections.emptyList());
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * 发送担保请求
	 * @param activity
	 * @param realName
	 * @param contacterId
	 * @param remark
	 * @param callback
	 */
	public void sendGuaranteeRequest(final Activity activity,final String realName,
			final String contacterId,final String remark,final LoadCallback callback) {
		new AbstractHttpAsyncTask(activity) {
			// Created in onPreExecute and dismissed in onPostExecute, so the dialog stays up for
			// the whole request.
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				pd = new ProgressDialog(this.activity);
				pd.setTitle("请稍等");
				pd.setMessage("正在发送担保信息...");
				pd.show();
			}
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("realName", realName));
				// The contact id is sent under the key "contacter".
				params.add(new BasicNameValuePair("contacter", contacterId));
				params.add(new BasicNameValuePair("remark", remark));
				
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_guarantee_certified;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				// The dialog is dismissed before the callback runs, on both success and failure.
				pd.dismiss();
				
				if(result != RESULT_SUCCESS) {
					if(callback != null)
						callback.execute(CallbackResult.ERROR, errorResponse != null ? errorResponse.getMessage() : null);
				} else {
					if(callback != null) {
						callback.execute(CallbackResult.SUCCESS);
					}
				}
			}
		}.execute();
	}
}
