/*
 * Wraps the app's user, contact, group and guarantee HTTP calls. Each request method builds an
 * anonymous AbstractHttpAsyncTask that supplies the URL resource, HTTP method and parameters, then
 * handles the response body (entityStr) in onPostExecute. The incremental loads read a last-sync
 * time from RefreshOperationManager, send it as a request parameter, and write the server's
 * systemTime back after a successful parse, so the next call asks only for changes. Parsed groups,
 * contacts, guarantee requests and friend requests are stored through the matching manager or
 * CacheNativeService. Results reach the caller through LoadCallback with a CallbackResult and
 * optional data.
 */
package org.galdarix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.ContacterRequestInfo;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.GuaranteeRequestInfo;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.bean.UserInfo;
import org.galdarix.bean.UserSimpleInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.ContactManager;
import org.galdarix.manager.GuaranteeApplyManager;
import org.galdarix.manager.NewFriendManager;
import org.galdarix.manager.RefreshOperationManager;
import org.galdarix.manager.UserGroupManager;

public class UserService {
	/**
	 * Application captured by the first getInstance call; every manager lookup and
	 * CacheNativeService call here goes through it.
	 */
	private Application application;
	
	private static UserService instance = null;
	/**
	 * Log tag used by every Log.e call in this class.
	 */
	private static final String TAG = "contact";
	private UserService(Application application){
		this.application = application;
	}
	
	/**
	 * Lazily creates the single instance on the first call. The application passed on later calls
	 * is ignored, so the service keeps the first one it was given.
	 */
	public static UserService getInstance(Application application){
		if(instance==null){
			instance = new UserService(application);
		}
		return instance;
	}
	
	/**
	 * 通过ID获取用户的信息。如果id为当前用户的ID，则缓存获取到的当前用户信息。
	 * @param id
	 * @param activity
	 * @param callback
	 */
	public void getUserInfo(Long id, Activity activity,LoadCallback callback){
		// Sends only userId. getMoreUserInfo adds moreInfo=true to the same URL, and
		// getLoginUserDetail sends no parameters to getUserInfoUrl, so the server must identify
		// the user another way.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", ""+id));
		getUserDetailRequest(activity, R.string.getUserDetailUrl, params, callback).execute();
	}
	
	
	public void getMoreUserInfo(Long id, Activity activity,LoadCallback callback){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", ""+id));
		params.add(new BasicNameValuePair("moreInfo", "true"));
		getUserDetailRequest(activity, R.string.getUserDetailUrl, params, callback).execute();
	}
	
	public void getLoginUserDetail(Activity activity,LoadCallback callback){
		getUserDetailRequest(activity, R.string.getUserInfoUrl, new ArrayList<NameValuePair>(),callback).execute();
	}
	
	/**
	 * Builds, but does not start, the GET task shared by the three detail calls; each caller must
	 * call execute() on it. On success the body is parsed into UserInfo. When that id belongs to
	 * the current user held in getSp(), the result is cached there before the callback receives
	 * it.
	 */
	private AbstractHttpAsyncTask getUserDetailRequest(final Activity act,final int url,final List<NameValuePair> list,final LoadCallback callback){
		return new AbstractHttpAsyncTask(act){
			
			@Override
			protected List<NameValuePair> getRequestParams() {
				return list;
			}
			
			@Override
			protected int getUrlResource() {
				return url;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// On a failed request only a toast with the server's message is shown, and the
				// callback is not invoked.
				if(result!=RESULT_SUCCESS){
					ToastUtil.showToast(context, errorResponse.getMessage());
				}else{
					// The default instance is replaced by the parsed one. If parsing or caching
					// throws, the code returns after a toast, so neither the callback nor
					// super.onPostExecute runs.
					UserInfo userInfo = new UserInfo();
					try {
						userInfo = GsonUtils.fromJson(entityStr, UserInfo.class);
						//缓存用户信息
						if(this.getSp().isCurrentUser(userInfo.getId())){
							this.getSp().setUser(userInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.showToast(context, "服务器连接异常");
						return ;
					}
					
					// The callback runs before super.onPostExecute, and super is reached only on
					// the success path.
					callback.execute(CallbackResult.SUCCESS,userInfo);
					super.onPostExecute(result);
				}
				
			}
			
			@Override
			protected String getRequestMethod() {
				return "get";
			}
		};
	}
	
	/**
	 * Incrementally syncs groups and contacts from findUserGroupsUrl. dataType "user" omits the
	 * group timestamp, "group" omits the contact timestamp, and any other value or null sends
	 * both. The refresh manager comes from the stored application; the application argument only
	 * constructs the task.
	 */
	public void loadMyRelation(Application application, final String dataType, final LoadCallback callback){
		final RefreshOperationManager rm = RefreshOperationManager.getInstance(this.application);
		new AbstractHttpAsyncTask(application){
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Long time;
				if(!"user".equals(dataType)){
					// A missing sync time becomes 0, so a first run sends lastLoadGroupAt=0 and
					// the server returns everything.
					time = rm.getRefreshOperationTimeById(RefreshOperation.LOAD_USER_GROUP);
					time = time==null?0L:time;
					params.add(new BasicNameValuePair("lastLoadGroupAt",String.valueOf(time)));
				} 
				if(!"group".equals(dataType)) {
					time = rm.getRefreshOperationTimeById(RefreshOperation.LOAD_CONTACT);
					time = time==null?0L:time;
					params.add(new BasicNameValuePair("lastLoadUserAt",String.valueOf(time)));
				}
				// With a null dataType both timestamps are still sent, but no dataType parameter
				// is added.
				if(dataType!=null){
					params.add(new BasicNameValuePair("dataType", dataType));
				}
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.findUserGroupsUrl;
			}

			

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Here super.onPostExecute runs before any result handling, unlike the detail
				// task.
				super.onPostExecute(result);
				if(result!=RESULT_SUCCESS){
					ToastUtil.showToast(context,context.getString(R.string.error_load_data));
					if(callback!=null){
						callback.execute(CallbackResult.ERROR);
					}
				}else{
					try {
						String responseText = entityStr;
						JSONObject jo = new JSONObject(responseText);
						//处理群组信息。
						processGroupInfo(jo);
						//处理用户信息
						processUserInfo(jo);
						
						// The cursor is the server's systemTime, not the device clock. It is saved
						// only for the parts that were requested, mirroring getRequestParams. A
						// missing systemTime throws and ends in the catch.
						long systemTime = jo.getLong("systemTime");
						if(!"user".equals(dataType)) {
							rm.saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_USER_GROUP,systemTime));
						}
						if(!"group".equals(dataType)) {
							rm.saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_CONTACT,systemTime));
						}
						if(callback!=null){
							callback.execute(CallbackResult.SUCCESS);
						}
					} catch (Exception e) {
						if(callback!=null){
							callback.execute(CallbackResult.ERROR);
						}
						Log.e(TAG, "获取联系人列表失败",e);
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * Converts each array element into a GroupInfo tagged with the caller's relation type. id is
	 * required, and getLong throws if it is absent. The other fields fall back to opt defaults: 0,
	 * empty string or false. latestMessageAt is parsed with the yyyy-MM-dd HH:mm:ss pattern only
	 * when present, and a parse failure propagates to the caller.
	 */
	@SuppressLint("SimpleDateFormat")
	private List<GroupInfo> getGroupInfo(JSONArray groups,int type) throws Exception{
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<GroupInfo> groupList = new ArrayList<GroupInfo>();
		for (int index = 0; index < groups.length(); index++) {
			JSONObject o = groups.getJSONObject(index);
			GroupInfo info = new GroupInfo();
			info.setId(o.getLong("id"));
			info.setFlag(o.optInt("flag"));
			info.setIconId(o.optString("iconId"));
			info.setLatestMessage(o.optString("latestMessage"));
			if(o.has("latestMessageAt")) {
				info.setLatestMessageAt(df.parse(o.getString("latestMessageAt")));
			}
			info.setRefreshDynamic(o.optBoolean("refreshDynamic"));
			info.setRelateType(type);
			info.setName(o.optString("name"));
			info.setType(o.optString("type"));
			groupList.add(info);
		}
		return groupList;
	}
	
	/**
	 * Collects followGroup, joinGroup and deleteGroup entries with relation types 1, 2 and 3 into
	 * one list and hands it to CacheNativeService with UserGroupManager in a single call. Nothing
	 * is cached when all three arrays are absent or empty.
	 */
	private void processGroupInfo(JSONObject jo) throws Exception{
		List<Object> list = new ArrayList<Object>();
		//关注的群组
		if(jo.has("followGroup")) {
			JSONArray ja = jo.getJSONArray("followGroup");
			List<GroupInfo> list2 = getGroupInfo(ja, 1);
			list.addAll(list2);
		}

		//加入的群组
		if(jo.has("joinGroup")) {
			JSONArray ja = jo.getJSONArray("joinGroup");
			List<GroupInfo> list2 = getGroupInfo(ja, 2);
			list.addAll(list2);
		}

		//删除的群组
		if(jo.has("deleteGroup")) {
			JSONArray ja = jo.getJSONArray("deleteGroup");
			List<GroupInfo> list2 = getGroupInfo(ja, 3);
			list.addAll(list2);
		}
		if(!list.isEmpty()) {
			CacheNativeService.addCache(application, list, UserGroupManager.getInstance(application), false,false,null,null,false);
		}
	}
	
	
	/**
	 * newFriends elements are read as strings, parsed with GsonUtils into UserInfo and cached
	 * through ContactManager. removedFriends holds bare ids that are removed with one removeByIds
	 * call. Additions are handed to the cache before removals are applied.
	 */
	private void processUserInfo(JSONObject ja) throws Exception{
		ContactManager manager = ContactManager.getInstance(application);
		List<Object> userList = new ArrayList<Object>();
		//增加的好友
		if(ja.has("newFriends")) {
			JSONArray data = ja.getJSONArray("newFriends");
			for (int index = 0; index < data.length(); index++) {
				String o = data.getString(index);
				UserInfo info = GsonUtils.fromJson(o, UserInfo.class);
				userList.add(info);
			}
		}
		
		if(!userList.isEmpty()){
			CacheNativeService.addCache(application, userList,manager, false,false,null,null,false);
		}
		//删除的好友
		if(ja.has("removedFriends")){
			JSONArray deleteData = ja.getJSONArray("removedFriends");
			List<Long> idList = new ArrayList<Long>();
			for (int index = 0; index < deleteData.length(); index++) {
				idList.add(deleteData.getLong(index));
			}
			if(!idList.isEmpty()){
				manager.removeByIds(idList);
			}
		}
	}

	private UserInfo buildUserInfo(JSONObject o) throws JSONException{
		UserInfo info = new UserInfo();
		info.setLetter(o.optString("letter"));
		info.setFlag(o.optInt("flag"));
		if(o.has("sex")) {
			info.setSex(o.getInt("sex"));
		} else {
			info.setSex(3);
		}
		info.setIconId(o.optString("iconId"));
		info.setId(o.getLong("id"));
		info.setUserName(o.optString("userName"));
		info.setLatestMessage(o.optString("latestMessage"));
		if(o.has("latestMessageTime")){
			info.setLatestMessageAt(new Date(o.getLong("latestMessageTime")));
		}
		info.setRefreshDynamic(o.optBoolean("refreshDynamic"));
		return info;
	}
	
	/**
	 * Group-only sync. The last LOAD_USER_GROUP time is read once, when this method is called and
	 * not when the task runs. It is sent as lastLoadAt only if one exists, so a first load sends
	 * no parameter at all.
	 */
	public void loadUserGroup(final Activity act,final String loadFailMessage, final LoadCallback callback){
		final Long lastLoadUserGroupTime = RefreshOperationManager.getInstance(application).getRefreshOperationTimeById(RefreshOperation.LOAD_USER_GROUP);
		final UserGroupManager manager = UserGroupManager.getInstance(application);
		new AbstractHttpAsyncTask(act){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if(lastLoadUserGroupTime!=null){
					params.add(new BasicNameValuePair("lastLoadAt",String.valueOf(lastLoadUserGroupTime)));
				}
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.findUserGroupsUrl;
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result!=RESULT_SUCCESS){
					ToastUtil.showToast(context,loadFailMessage);
				}else{
					try {
						String responseText = entityStr;
						// The JSONTokener loop reads consecutive top-level JSON values from the
						// body. Each value must be an object; anything else fails the cast and
						// lands in the catch. Groups from all values go into one list, and
						// loadTime keeps the systemTime of the last value read.
						JSONTokener jsonParser = new JSONTokener(responseText);
						Long loadTime=null;
						List<Object> list = new ArrayList<Object>();
						while(jsonParser.more()){
							JSONObject ja = (JSONObject)jsonParser.nextValue();	
							loadTime = ja.getLong("systemTime");
							//关注的群组
							if(ja.has("follow")) {
								JSONArray jg = ja.getJSONArray("follow");
								List<GroupInfo> list2 = getGroupInfo(jg, 1);
								list.addAll(list2);
							}

							//加入的群组
							if(ja.has("join")) {
								JSONArray jg = ja.getJSONArray("join");
								List<GroupInfo> list2 = getGroupInfo(jg, 2);
								list.addAll(list2);
							}

							//删除的群组
							if(ja.has("delete")) {
								JSONArray jg = ja.getJSONArray("delete");
								List<GroupInfo> list2 = getGroupInfo(jg, 3);
								list.addAll(list2);
							}
						}
						// Saving the RefreshOperation and calling back are both delegated to
						// addCache through its arguments. On a failed request or an exception this
						// method itself only toasts or logs.
						CacheNativeService.addCache(act.getApplication(), list, manager, false, true,new RefreshOperation(RefreshOperation.LOAD_USER_GROUP,loadTime),callback,false);
					} catch (Exception e) {
						Log.e(TAG, "获取联系人列表失败",e);
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * PUTs to web_guarantee_certified_c after replacing the literal placeholder 1$ in the URL with
	 * id. The progress dialog opened in onPreExecute is dismissed on both outcomes, and the
	 * callback receives the id on success.
	 */
	public void confirmCertified(final long id,final Activity act,final LoadCallback callback){
		new AbstractHttpAsyncTask(act){
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is created from the activity rather than the task's context because
				// it needs a window to attach to.
				pd = new ProgressDialog(act);
				pd.setTitle("请稍等");
				pd.setMessage("正在进行担保确认...");
				pd.show();
			}
			@Override
			protected String getRequestMethod() {
				return "put";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_guarantee_certified_c;
			}

			@Override
			protected String getUrl() {
				return super.getUrl().replace("1$","" + id);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result!=RESULT_SUCCESS){
					pd.dismiss();
					ToastUtil.showToast(context,errorResponse.getMessage());
				}else{
					pd.dismiss();
					ToastUtil.showToast(context, "担保确认成功！");
					if(callback!=null){
						callback.execute(CallbackResult.SUCCESS,id);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Same flow as confirmCertified against the same URL, but with DELETE, so one endpoint
	 * confirms or withdraws depending on the HTTP method.
	 */
	public void cancelCertified(final long id,final Activity act,final LoadCallback callback){
		new AbstractHttpAsyncTask(act){
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(act);
				pd.setTitle("请稍等");
				pd.setMessage("正在放弃担保...");
				pd.show();
			}
			@Override
			protected String getRequestMethod() {
				return "delete";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_guarantee_certified_c;
			}

			@Override
			protected String getUrl() {
				return super.getUrl().replace("1$","" + id);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result!=RESULT_SUCCESS){
					pd.dismiss();
					ToastUtil.showToast(context,errorResponse.getMessage());
				}else{
					pd.dismiss();
					ToastUtil.showToast(context, "放弃担保成功！");
					if(callback!=null){
						callback.execute(CallbackResult.SUCCESS,id);
					}
				}
			}
		}.execute();
	}
	/**
	 * 获取担保申请信息。
	 * @param applicationContext
	 * @param callback
	 */
	public void findGuaranteeApply(Application applicationContext, final LoadCallback callback){
		// Fetches guarantee requests newer than the stored LOAD_GUARANTEE_REQUEST time, sending 0
		// when none is stored. Each entry is saved through GuaranteeApplyManager, the cursor moves
		// to systemTime, and the callback receives the manager's whole list(), not just the new
		// entries.
		new AbstractHttpAsyncTask(applicationContext){

			@Override
			protected int getUrlResource() {
				return R.string.web_guarantee_certified;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				Long version = RefreshOperationManager.getInstance(UserService.this.application).getRefreshOperationTimeById(RefreshOperation.LOAD_GUARANTEE_REQUEST);
				version = version==null?0L:version;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("timeAfter",version.toString()));
				return params;
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result!=RESULT_SUCCESS){
					ToastUtil.showToast(context,context.getString(R.string.load_data_error));
					if(callback!=null){
						callback.execute(CallbackResult.ERROR);
					}
				}else{
					JsonParser parser = new JsonParser();
					JsonObject jo = parser.parse(entityStr).getAsJsonObject();
					long systemTime = jo.get("systemTime").getAsLong();
					JsonElement je = jo.get("list");
					// When the response has no list, the code below still advances the cursor and
					// reports the stored list.
					if(je!=null){
						GuaranteeApplyManager manager = GuaranteeApplyManager.getInstance(UserService.this.application);
						JsonArray ja = je.getAsJsonArray();
						Gson gson = new Gson();
						// If entry three fails to parse, entries one and two are already saved but
						// the cursor is not advanced, so the next call asks again from the old
						// time.
						try {
							for (JsonElement e : ja) {
								GuaranteeRequestInfo info = gson.fromJson(e, GuaranteeRequestInfo.class);
								manager.save(info);
							}
						} catch (Exception ex) {
							Log.e(TAG, "获取担保申请失败", ex);
							ToastUtil.showToast(context,context.getString(R.string.load_data_error));
							return;
						}
						// The cursor is saved only after the list is parsed and stored.
						RefreshOperationManager.getInstance(UserService.this.application).saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_GUARANTEE_REQUEST,systemTime));
						if(callback!=null){
							callback.execute(CallbackResult.SUCCESS,GuaranteeApplyManager.getInstance(UserService.this.application).list());
						}
						return;
					}
					RefreshOperationManager.getInstance(UserService.this.application).saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_GUARANTEE_REQUEST,systemTime));
					if(callback!=null){
						callback.execute(CallbackResult.SUCCESS,GuaranteeApplyManager.getInstance(UserService.this.application).list());
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * 查询用户信息。
	 * @param key
	 * @param act
	 * @param callback
	 */
	public void query(final String key,final Activity act,final LoadCallback callback){
		// Searches users by key with GET queryUserUrl. The progress dialog is dismissed before the
		// result is examined, whatever the outcome.
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(act) {
			ProgressDialog pd;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(act);
				pd.setTitle(R.string.progress_wait);
				pd.setMessage(context.getString(R.string.progress_query));
				pd.show();
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("key",key));
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.queryUserUrl;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				pd.dismiss();
				if(result != RESULT_SUCCESS){
					// Falls back to error_load_data when the failure carries no errorResponse.
					ToastUtil.showToast(context,errorResponse!=null?errorResponse.getMessage():context.getString(R.string.error_load_data));
				}else{
					// An empty body is reported as SUCCESS with no data. Otherwise the body must
					// be a JSON array, which the TypeToken maps to a List of UserSimpleInfo.
					if(StringUtil.isEmpty(entityStr)){
						callback.execute(CallbackResult.SUCCESS);
					}else{
						List<UserSimpleInfo> newFriends = GsonUtils.fromJson(entityStr,new TypeToken<List<UserSimpleInfo>>(){});
						if(callback != null){
							callback.execute(CallbackResult.SUCCESS, newFriends);
						}
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * POSTs targetId, adding reason only when it is non-empty. The result is reported through the
	 * callback when one is given; only the failure path falls back to a toast without one.
	 */
	public void addContact(Activity context,final Long targetId,final String reason, final LoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected int getUrlResource() {
				return R.string.contactsUrl;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("targetId", String.valueOf(targetId)));
				if(StringUtil.isNotEmpty(reason)){
					pairs.add(new BasicNameValuePair("reason", reason));
				}
				return pairs;
			}

			@Override
			protected String getRequestMethod() {
				return "post";
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result != RESULT_SUCCESS){
					String errorMessage;
					// Prefers the server's message and falls back to tip_add_contact_error. A
					// caller that passes a callback gets the text as ERROR data and must display
					// it itself.
					if(errorResponse != null){
						errorMessage = errorResponse.getMessage();
					}else{
						errorMessage = this.context.getString(R.string.tip_add_contact_error);
					}
					if(callback!=null){
						callback.execute(CallbackResult.ERROR, errorMessage);
					}else{
						ToastUtil.showToast(this.context, errorMessage);
					}
				} 
				else{
					JsonParser parser = new JsonParser();
					JsonElement je = parser.parse(entityStr);
					// The response's status is read as a string and converted with
					// Integer.valueOf. For example, {"status":1} yields the string "1" and then
					// Integer 1. A non-numeric status throws NumberFormatException.
					String status = je.getAsJsonObject().get("status").getAsString();
					if(callback != null){
						callback.execute(CallbackResult.SUCCESS, Integer.valueOf(status));
					}
				}
			}
		}.execute();
	}
	
	/**
	 * DELETEs contactRemoveUrl after replacing the placeholder 1$ with targetId. A toast is shown
	 * on both outcomes, and the callback gets ERROR, or SUCCESS with targetId.
	 */
	public void removeContact(Activity context,final Long targetId,final LoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected int getUrlResource() {
				return R.string.contactRemoveUrl;
			}

			@Override
			protected String getUrl() {
				return super.getUrl().replace("1$", String.valueOf(targetId));
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}

			@Override
			protected String getRequestMethod() {
				return "delete";
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result != RESULT_SUCCESS){
					if(errorResponse != null){
						ToastUtil.showToast(this.context, errorResponse.getMessage());
					}else{
						ToastUtil.showToast(this.context, this.context.getString(R.string.tip_remove_contact_error));
					}
					if(callback!=null){
						callback.execute(CallbackResult.ERROR);
					}
				} 
				else{
					ToastUtil.showToast(this.context, this.context.getString(R.string.tip_remove_contact_success));
					callback.execute(CallbackResult.SUCCESS, targetId);
				}
			}
		}.execute();
	}
	
	/**
	 * 获取好友请求列表。
	 * @param activity
	 * @param callback
	 */
	public void queryNewContacterRequest(Activity activity,final LoadCallback callback){
		// Loads friend requests newer than the stored LOAD_NEW_FRIENDS time, sending 0 when none
		// is stored, through the timeAfter parameter.
		new AbstractHttpAsyncTask(activity){

			@Override
			protected int getUrlResource() {
				return R.string.getNewFriendUrl;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				Long version = RefreshOperationManager.getInstance(UserService.this.application).getRefreshOperationTimeById(RefreshOperation.LOAD_NEW_FRIENDS);
				version = version==null?0L:version;
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("timeAfter",String.valueOf(version)));
				return pairs;
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				
				if(result != RESULT_SUCCESS){
					ToastUtil.showToast(this.activity, "获取新的好友列表失败");
					if(callback != null){
						callback.execute(CallbackResult.ERROR);
					}
				}else{
					JsonParser parser = new JsonParser();
					JsonObject jo = parser.parse(entityStr).getAsJsonObject();
					long version = jo.get("systemTime").getAsLong();
					JsonElement joList = jo.get("list"); 
					List<ContacterRequestInfo> list = new ArrayList<ContacterRequestInfo>();
					// A missing list leaves the result empty, so saveAll receives an empty list
					// and the cursor still advances to systemTime.
					if(joList!=null){
						Gson gson = new Gson();
						JsonArray array = joList.getAsJsonArray();
						for (JsonElement e : array) {
							ContacterRequestInfo c = gson.fromJson(e, ContacterRequestInfo.class);
							list.add(c);
						}
					}
					NewFriendManager newFriendManager = NewFriendManager.getInstance(UserService.this.application);
					// The whole batch is saved before the cursor moves, so a failure while saving
					// leaves the old time in place. The callback gets SUCCESS with no data.
					newFriendManager.saveAll(list);
					RefreshOperationManager.getInstance(UserService.this.application).saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_NEW_FRIENDS,version));
					if(callback != null){
						callback.execute(CallbackResult.SUCCESS);
					}
				}
			}
		}.execute();
	}
}
