/*
 * Wraps the group-follow HTTP endpoints. Each public method builds an anonymous
 * AbstractHttpAsyncTask and starts it with execute(). The task supplies an HTTP verb, a URL string
 * resource and request parameters taken from the method's final arguments, then reacts in
 * onPostExecute. Results reach the caller only through the callback, so every method returns at
 * once. The list queries hand over Gson-parsed GroupInfo or UserInfo lists, while add and cancel
 * only report SUCCESS or ERROR after showing a toast. The shared instance holds no state of its
 * own.
 */
package org.galdarix.service;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;

public class GroupFollowService {

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private GroupFollowService() {
		
	}
	
	private static GroupFollowService instance;
	
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static GroupFollowService getInstance(){
		if(instance == null)
			instance = new GroupFollowService();
		return instance;
	}
	
	/**
	 * Requests one page of follow records for communityId, sending isFans, page and the caller's
	 * coordinates. The callback is invoked without a null check, so it must be non-null.
	 */
	public void findGroupFollows(final Activity context,final long communityId,
			final boolean isFans,final int page,
			final String lat,final String lng,final ListLoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_findCommunityFollow;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Every value is sent as text: a communityId of 42 becomes "42" and isFans true
				// becomes "true", while lat and lng are passed through as given.
				params.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				params.add(new BasicNameValuePair("isFans",String.valueOf(isFans)));
				params.add(new BasicNameValuePair("page",String.valueOf(page)));
				params.add(new BasicNameValuePair("lat", lat));
				params.add(new BasicNameValuePair("lng", lng));
				return params;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// On success entityStr is parsed as a JSON array of GroupInfo. Any other result
				// shows a fixed failure toast and hands ERROR with a null list.
				if(result.intValue() == RESULT_SUCCESS){
					List<GroupInfo> list = GsonUtils.fromJson(entityStr, new TypeToken<List<GroupInfo>>(){});
					callback.execute(CallbackResult.SUCCESS,list);
				}else{
					ToastUtil.showToast(activity, "群关注加载失败");
					callback.execute(CallbackResult.ERROR,null);
				}
			}
			
		}.execute();
	}

	/**
	 * 查看某个群的群关注
	 * @param context
	 * @param targetId
	 * @param page
	 * @param callback
	 */
	public void findGroupUserFollows(final Activity context,final long targetId,final int page,final ListLoadCallback callback){
		// Same flow as findGroupFollows, but the body is parsed as UserInfo, and the callback must
		// again be non-null.
		new AbstractHttpAsyncTask(context){  
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_findGroupUserFollow;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("targetId",String.valueOf(targetId)));
				// targetType is fixed to 1, so every call asks about the same kind of target.
				params.add(new BasicNameValuePair("targetType",String.valueOf(1)));
				params.add(new BasicNameValuePair("page",String.valueOf(page)));
				return params;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() == RESULT_SUCCESS){
					List<UserInfo> list = GsonUtils.fromJson(entityStr, new TypeToken<List<UserInfo>>(){});
					callback.execute(CallbackResult.SUCCESS,list);
				}else{
					// The failure text comes from the load_data_error string resource, resolved
					// through the task's context.
					ToastUtil.showToast(activity, this.context.getString(R.string.load_data_error));
					callback.execute(CallbackResult.ERROR,null);
				}
			}
		}.execute();
	}

	/**
	 * Posts a follow from communityId to targetId. Here the callback is optional: when it is null
	 * the toast still shows but no one is notified.
	 */
	public void addGroupFollow(final Activity context,final long communityId,final long targetId,final LoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected int getUrlResource() {
				return R.string.web_addCommunityFollow;
			}

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				params.add(new BasicNameValuePair("targetId",String.valueOf(targetId)));
				return params;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() == RESULT_SUCCESS){
					ToastUtil.showToast(this.context, "成功添加群关注");
					if(callback != null)
						callback.execute(CallbackResult.SUCCESS);
				}else{
					// Prefers the server's message when errorResponse carries a non-empty one. A
					// missing errorResponse or a blank message falls back to the fixed failure
					// text.
					if(errorResponse != null && StringUtil.isNotEmpty(errorResponse.getMessage()))
						ToastUtil.showToast(this.context, errorResponse.getMessage());
					else
						ToastUtil.showToast(this.context, "添加群关注失败");
					if(callback != null)
						callback.execute(CallbackResult.ERROR);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Mirror of addGroupFollow, using the delete verb on the cancel endpoint, with the same toast
	 * and optional-callback rules.
	 */
	public void cancelGroupFollow(final Activity context,final long communityId,final long targetId,final LoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected int getUrlResource() {
				return R.string.web_cancelCommunityFollow;
			}

			@Override
			protected String getRequestMethod() {
				return "delete";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				params.add(new BasicNameValuePair("targetId",String.valueOf(targetId)));
				return params;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() == RESULT_SUCCESS){
					ToastUtil.showToast(this.context, "成功取消群关注");
					if(callback != null)
						callback.execute(CallbackResult.SUCCESS);
				}else{
					if(errorResponse != null && StringUtil.isNotEmpty(errorResponse.getMessage()))
						ToastUtil.showToast(this.context, errorResponse.getMessage());
					else
						ToastUtil.showToast(this.context, "取消群关注失败");
					if(callback != null)
						callback.execute(CallbackResult.ERROR);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Lists groups linked to userId for relation type relateType. Unlike the other methods it
	 * shows no toast, and its callback must be non-null.
	 */
	public void findUserFollows(final Activity context,final long userId,final String relateType,final int page,final String lat,final String lng,final LoadCallback callback){
		
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_query_follow_ccommunity;
			}

			// userId travels in the URL, which StringUtil.replaceParams builds from the resource
			// URL; userId is not added as a request parameter.
			@Override
			protected String getUrl() {
				String url = super.getUrl();
				return StringUtil.replaceParams(url, userId);
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type",relateType));
				params.add(new BasicNameValuePair("page",String.valueOf(page)));
				params.add(new BasicNameValuePair("lat",lat));
				params.add(new BasicNameValuePair("lng",lng));
				return params;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() == RESULT_SUCCESS){
					// A null body still counts as success, but the callback is called with no list
					// argument. Callers must therefore handle both forms of execute.
					if(entityStr == null){
						callback.execute(CallbackResult.SUCCESS);
					}else{
						List<GroupInfo> list = GsonUtils.fromJson(entityStr, new TypeToken<List<GroupInfo>>(){});
						callback.execute(CallbackResult.SUCCESS, list);
					}
				}else{
					callback.execute(CallbackResult.ERROR);
				}
			}
		}.execute();
	}
}
