/*
 * Issues group-level requests: editing a group's details, loading nearby groups and searching by
 * keyword. Editing and nearby loading go through the named inner task classes, while search uses
 * an anonymous AbstractHttpAsyncTask. Each method starts its task at once and reports through a
 * LoadCallback. Nearby loading reads the coordinates from getSp() while building its parameters,
 * rather than taking them from the caller.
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
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;

public class GroupService {

	private static GroupService instance;
	
	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private GroupService(){
		
	}
	
	public static GroupService getInstance(){
		if(instance == null)
			instance = new GroupService();
		return instance;
	}
	
	
	/**
	 * 修改群信息
	 * @param context
	 * @param callback
	 */
	public void modifyGroup(final Activity context,final List<NameValuePair> pairs,final LoadCallback callback){
		// pairs is handed over as the entire parameter list of a MIME post. The callback hears
		// only about success.
		new ModifyGroupTask(context, pairs, callback).execute();
	}
	
	/**
	 * 加载附近的群
	 * @param act
	 * @param page
	 * @param type
	 * @param callback
	 */
	public void loadNearGroup(Activity act,int page,String type,LoadCallback callback) {
		new LoadNearGroupAsyncTask(act, page, type, callback).execute();
	}

	/**
	 * 搜索群
	 * @param keyword
	 */
	public void search(final Activity context,final String keyword,final Long communityId,
			final String type,final LoadCallback callback){
		// keyword is always sent, while communityId and type are left out of the request when
		// null. The callback must be non-null here.
		new AbstractHttpAsyncTask(context){
			@Override
			protected int getUrlResource() {
				return R.string.web_searchCommunity;
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("keyword",keyword));
				if(communityId != null)
					params.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				
				if(type != null)
					params.add(new BasicNameValuePair("type",type));
				return params;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() == RESULT_SUCCESS){
					List<GroupInfo> list = GsonUtils.fromJson(entityStr, new TypeToken<List<GroupInfo>>(){});
					callback.execute(CallbackResult.SUCCESS,list);
				}else{
					callback.execute(CallbackResult.ERROR);
				}
			}
		}.execute();
	}

	
	/**
	 * A non-static inner class, so creating it needs an enclosing GroupService instance. It loads
	 * one page of nearby groups.
	 */
	public class LoadNearGroupAsyncTask extends AbstractHttpAsyncTask {

		/**
		 * The default of 1 is always replaced by the constructor argument.
		 */
		private int page = 1;

		private String type;
		
		private LoadCallback callback;
		
		public LoadNearGroupAsyncTask(Activity context,int page,String type,LoadCallback callback) {
			super(context);
			this.page = page;
			this.callback = callback;
			this.type = type;
		}

		
		@Override
		protected String getRequestMethod() {
			return "get";
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The coordinate array is read as longitude at index 0 and latitude at index 1. It
			// must hold at least two entries, or building the parameters throws
			// ArrayIndexOutOfBoundsException.
			String[] coordinate = getSp().getCoordinate();
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			params.add(new BasicNameValuePair("pageSize", "10"));
			params.add(new BasicNameValuePair("lng", coordinate[0]));
			params.add(new BasicNameValuePair("lat", coordinate[1]));
			if(StringUtil.isNotEmpty(type))
				params.add(new BasicNameValuePair("type", type));
			return params;
		}

		@Override
		protected int getUrlResource() {
			return R.string.findNearCommunity;
		}

		@Override
		protected List<NameValuePair> getDefinedHttpRequestHeader() {
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(result.intValue() != RESULT_SUCCESS){
				if(callback != null)
					callback.execute(CallbackResult.ERROR,errorResponse != null ? errorResponse.getMessage() : null);
			}else{
				List<GroupInfo> groupList = GsonUtils.fromJson(entityStr, new TypeToken<List<GroupInfo>>(){});
				if(callback != null)
					callback.execute(CallbackResult.SUCCESS,groupList);
			}
		}
	}
	
	private class ModifyGroupTask extends AbstractMIMEHttpPostAsyncTask{

		private LoadCallback callback;
		private List<NameValuePair> pairs;
		
		public ModifyGroupTask(Activity context,List<NameValuePair> pairs,LoadCallback callback) {
			super(context);
			this.pairs = pairs;
			this.callback = callback;
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			return pairs;
		}

		@Override
		protected int getUrlResource() {
			return R.string.groupModifyUrl;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Failures only show a toast and never reach the callback, so a caller waiting on the
			// callback gets no call on error.
			if((result.intValue() != RESULT_SUCCESS)){
				if(errorResponse != null)
					ToastUtil.showToast(context, errorResponse.getMessage());
				else
					ToastUtil.showToast(context, context.getString(R.string.tip_operate_fail));
			}else if(callback != null){
				callback.execute(CallbackResult.SUCCESS);
			}
		}
	}
}
