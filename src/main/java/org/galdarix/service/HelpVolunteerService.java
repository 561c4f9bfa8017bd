/*
 * Fetches the volunteers for one help request through a singleton service. getVolunteers runs a
 * GET task whose onPostExecute parses a non-blank 200 body with Gson into Volunteers and hands it
 * to the callback; every other outcome reports ERROR.
 */
package org.galdarix.service;

import android.app.Activity;
import android.util.Log;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.Volunteers;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class HelpVolunteerService {
	/**
	 * Created lazily by the first getInstance call and reused after that.
	 */
	private static HelpVolunteerService instance = null;
	
	private HelpVolunteerService(){
	}
	
	public static final HelpVolunteerService getInstance(){
		if (instance == null){
			instance = new HelpVolunteerService();
		}
		return instance;
	}
	
	/**
	 * 获取热心人列表,支持按时间的位置获取
	 * @param activity
	 * @param recourseId
	 * @param pageSize
	 * @param afterTime
	 * @param callback
	 */
	public void getVolunteers(final Activity activity, final Long recourseId, final Integer pageSize, final Long afterTime, final LoadCallback callback){
		new AbstractHttpAsyncTask(activity) {
			
			@Override
			protected String getRequestMethod() {
				return "get";
			}
			
			@Override
			protected int getUrlResource() {
				return R.string.getHelpVolunteerUrl;
			}
			
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// recourseId is always sent. pageSize and afterTime are added only when non-null,
				// so passing null leaves them out of the query.
				pairs.add(new BasicNameValuePair("recourseId", String.valueOf(recourseId)));
				if (pageSize != null){
					pairs.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
				}
				if(afterTime != null){
					pairs.add(new BasicNameValuePair("afterTime", String.valueOf(afterTime)));
				}
				return pairs;
			}
			
			protected void onPostExecute(final Integer result) {
				// Both failure paths report ERROR to the callback, but only a non-200 status also
				// shows a toast.
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(this.activity, "查询热心人异常");
					callback.execute(CallbackResult.ERROR);
				}else{
					// The null guard is only for the verbose log line; parsing below uses
					// entityStr itself.
					String value = entityStr == null ? "" : entityStr;
					Log.v("str", value);
					// A blank 200 body gives no toast and is reported to the callback as an
					// error.
					if(StringUtil.isNotBlank(entityStr)){
						Volunteers model = GsonUtils.fromJson(entityStr,
								Volunteers.class);
						callback.execute(CallbackResult.SUCCESS, model);
					}else{
						callback.execute(CallbackResult.ERROR);
					}
				}
			}
		}.execute();
	}
}
