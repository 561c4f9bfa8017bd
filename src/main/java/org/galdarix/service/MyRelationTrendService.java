/*
 * Asks the server which of the subscribed groups and users have changed since a given time and
 * brings the local stores in line. loadMyRelation sends the ids and the time, reads systemTime
 * from the reply as a version number, and passes the reply first to the group step and then to the
 * user step. Each step merges the returned entries into UserGroupManager or ContactManager with
 * that version and stamps the same version on every requested id that did not come back. The
 * callback gets SUCCESS only when both steps finish; a failed request or any exception gives
 * ERROR.
 */
package org.galdarix.service;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.RelatedGroupNewTrend;
import org.galdarix.bean.RelatedUserNewTrend;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.ContactManager;
import org.galdarix.manager.UserGroupManager;

/**
 * 加载我的订阅新动向
 */
public class MyRelationTrendService {

	private final static String TAG="relateion_trend";
	/**
	 * Created on the first getInstance call; the Application given then is kept for every later
	 * call, whatever is passed afterwards.
	 */
	private static MyRelationTrendService instance = null;

	/** web 服务的application 全局 */
	private Application application;

	private MyRelationTrendService(Application application) {
		this.application = application;
	}

	/** 服务这用单例模式 */
	public static MyRelationTrendService getInstance(Application application) {
		if (instance == null) {
			instance = new MyRelationTrendService(application);
		}

		return instance;
	}

	/**
	 * The app argument only drives the HTTP task; the manager lookups in the process methods use
	 * the Application stored at construction.
	 */
	public void loadMyRelation(final Application app, final List<Long> groupIds, final List<Long> userIds, final Date timeAfter, final LoadCallback callback) {
		new AbstractHttpAsyncTask(app) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 刷新的时钟
				params.add(new BasicNameValuePair("refreshAt", String.valueOf(timeAfter.getTime())));
				// Ids are sent comma-joined, e.g. groups 3 and 7 become groups=3,7; an empty or
				// missing list leaves the parameter out.
				if (CollectionUtil.isNotEmpty(groupIds)) {
					String ids = CollectionUtil.join(groupIds, ",");
					params.add(new BasicNameValuePair("groups", ids));
				}

				if (CollectionUtil.isNotEmpty(userIds)) {
					String ids = CollectionUtil.join(userIds, ",");
					params.add(new BasicNameValuePair("users", ids));
				}
				return params;
			}

			/** 此方法标明了获取资源的类型 */
			@Override
			protected int getUrlResource() {
				return R.string.loadMyUserGroupTrendUrl;
			}
			
			@Override
			protected List<org.apache.http.NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			};

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result != RESULT_SUCCESS) {
					ToastUtil.showToast(context, context.getString(R.string.error_load_data));
					if(callback != null)
					{
						callback.execute(CallbackResult.ERROR);
					}
				} else {
					try {
						// 从服务端获取响应的json串
						String responseText = this.entityStr;

						JsonParser parser = new JsonParser();
						JsonObject jo = parser.parse(responseText).getAsJsonObject();
						// The server's systemTime, not the device clock, becomes the version
						// written to every touched entry.
						long version = jo.get("systemTime").getAsLong();
						// 处理群的变化
						processGroupInfo(jo,groupIds,version);
						// 处理用户的变化
						processUserInfo(jo,userIds,version);
						if(callback != null)
						{
							callback.execute(CallbackResult.SUCCESS);
						}
					} catch (Exception e) {
						// An exception in the group step skips the user step, so the users keep
						// their old version.
						if(callback != null)
						{
							callback.execute(CallbackResult.ERROR);
						}
						
						Log.e(TAG, "load relation trend error",e);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Maps each element of the array to a RelatedGroupNewTrend with a fresh Gson instance, keeping
	 * the server's order.
	 */
	private List<RelatedGroupNewTrend> getGroupInfo(JsonArray groups) throws Exception
	{
		Gson gson = new Gson();
		List<RelatedGroupNewTrend> result = new ArrayList<RelatedGroupNewTrend>();
		for (JsonElement jo : groups)
		{
			result.add(gson.fromJson(jo, RelatedGroupNewTrend.class));
		}
		
		return result;
	}
	
	private List<RelatedUserNewTrend> getUserInfo(JsonArray users) throws Exception
	{
		Gson gson = new Gson();
		List<RelatedUserNewTrend> result = new ArrayList<RelatedUserNewTrend>();
		for(JsonElement jo :users)
		{
			result.add(gson.fromJson(jo, RelatedUserNewTrend.class));
		}
		
		return result;
	}
	
	/** 独立出去处理群的信息，减少复杂度，增加模块的单一性 */
	private void processGroupInfo(JsonObject jo,List<Long> requestIds,long version) throws Exception
	{
		// With no group ids requested, the reply is not examined for groups at all.
		if(CollectionUtil.isEmpty(requestIds))
		{
			return;
		}
		UserGroupManager manager =  UserGroupManager.getInstance(application);
		
		// 没有当前的数组，说明requestIds中的群均未发生变化。直接更新版本号
		if(!jo.has("group"))
		{
			manager.updateVersion(requestIds, version);
			return;
		}
		
		List<RelatedGroupNewTrend> responseList =new ArrayList<RelatedGroupNewTrend>();
		responseList.addAll(getGroupInfo(jo.get("group").getAsJsonArray()));
		
		// An empty group array counts the same as a missing one: every requested id just gets the
		// new version.
		if(CollectionUtil.isEmpty(responseList))
		{
			// 没有发生变化的群，直接更新版本号
			manager.updateVersion(requestIds,version);
		}
		else
		{
			// 更新发生变化的群成员
			manager.mergeWithTrend(responseList, version);
			// Example: requested ids 1, 2 and 3 with a reply naming only 2 merge group 2 and
			// update the version of 1 and 3 alone.
			Set<Long> changed  = new HashSet<Long>();
			for(RelatedGroupNewTrend m :responseList)
			{
				changed.add(m.getId());
			}
			
			List<Long> noChanged = new ArrayList<Long>();
			for( Long rId: requestIds)
			{
				if(!changed.contains(rId))
				{
					noChanged.add(rId);
				}
			}
			
			if(CollectionUtil.isNotEmpty(noChanged))
			{
				manager.updateVersion(noChanged, version);
			}
		}
	}
	
	/**处理用户相关信息,独立出来减少复杂度*/
	private void processUserInfo(JsonObject jo,List<Long> requestIds,long version) throws Exception
	{
		if(CollectionUtil.isEmpty(requestIds))
		{
			return;
		}
		ContactManager manager = ContactManager.getInstance(application);
		// A reply without a user key means none of the requested users changed, so all of them get
		// the new version.
		if(!jo.has("user"))
		{
			manager.updateVersion( requestIds,version);
			return;
		}
		
		List<RelatedUserNewTrend> responseList = new ArrayList<RelatedUserNewTrend>();
		responseList.addAll(getUserInfo(jo.get("user").getAsJsonArray()));
		if(CollectionUtil.isNotEmpty(responseList))
		{
			manager.mergeWithTrend(responseList, version);
			// 发生了变化的需要订阅的同学
			Set<Long> changed= new HashSet<Long>();
			for(RelatedUserNewTrend m:responseList)
			{
				changed.add(m.getId());
			}
			
			List<Long> noChanged = new ArrayList<Long>();
			for(Long rId : requestIds)
			{
				if(!changed.contains(rId))
				{
					noChanged.add(rId);
				}
			}
			
			if(CollectionUtil.isNotEmpty(noChanged))
			{
				manager.updateVersion( noChanged, version);
			}
		}
		else
		{
			manager.updateVersion(requestIds, version);
		}
	}
}
