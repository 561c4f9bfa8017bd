/*
 * Sends group-membership requests: listing members, inviting users, changing member permissions,
 * and removing members or leaving the group. Each method builds an anonymous AbstractHttpAsyncTask
 * and reports back through a LoadCallback that may be null. Every method except the member listing
 * shows a toast for both outcomes; the listing shows one only on failure. Failure toasts use
 * errorResponse's message when errorResponse exists and a fixed network-error text otherwise.
 */
package org.galdarix.service;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.GroupMember;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;

public class GroupMemberService {

	private static GroupMemberService instance;
	
	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private GroupMemberService(){
		
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static GroupMemberService getInstance(){
		if(instance == null)
			instance = new GroupMemberService();
		return instance;
	}
	
	/**
	 * 获取群组成员列表
	 * @param context
	 * @param callback
	 */
	public void findGroupMembers(final Activity context,final Long communityId,final LoadCallback callback){
		// communityId is a boxed Long, so a null id is sent as the text "null" by String.valueOf.
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("communityId", String.valueOf(communityId)));
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.findGroupMembersUrl;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() != RESULT_SUCCESS){
					ToastUtil.showToast(this.context, errorResponse != null ? errorResponse.getMessage() : "网络异常，获取群组成员列表失败");
					if(callback != null)
						callback.execute(CallbackResult.ERROR);
				}else{
					if(callback != null){
						// An empty or null body yields a null payload rather than an empty list,
						// so callers must treat null as "no members".
						Object o = StringUtil.isNotEmpty(entityStr) ? GsonUtils.fromJson(entityStr,new TypeToken<List<GroupMember>>(){}) : null;
						callback.execute(CallbackResult.SUCCESS,o);
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * 添加新的群成员
	 * @param context
	 * @param userIds
	 */
	public void inviteGroupMember(final Activity context,final Long communityId,final List<String> userIds,final LoadCallback callback){
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				// Each user id becomes its own repeated "ids" pair in list order. Three ids give
				// one communityId pair plus three ids pairs, and an empty list sends only
				// communityId.
				for(String userId : userIds){
					pairs.add(new BasicNameValuePair("ids", userId));
				}
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.inviteGroupMemberUrl;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() != RESULT_SUCCESS){
					ToastUtil.showToast(this.context, errorResponse != null ? errorResponse.getMessage() : "网络异常，邀请新成员失败");
				}else{
					ToastUtil.showToast(this.context, "邀请成功");
				}
				// The callback gets SUCCESS only when result equals RESULT_SUCCESS, and it runs
				// after the toast has been shown.
				if(callback != null)
				callback.execute((result.intValue() == RESULT_SUCCESS) ? CallbackResult.SUCCESS : CallbackResult.ERROR);
			}
			
		}.execute();
	}
	
	/**
	 * 修改群成员权限
	 * @param context
	 * @param communityId
	 * @param ids
	 * @param callback
	 */
	public void updateMember(final Activity context,final Long communityId,final List<Long> ids,final LoadCallback callback){
		// Uses the put verb and carries only communityId and the repeated "ids" pairs; no other
		// field travels with this request.
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "put";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				for(Long id : ids){
					pairs.add(new BasicNameValuePair("ids", String.valueOf(id)));
				}
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.updateGroupMemberUrl;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() != RESULT_SUCCESS){
					ToastUtil.showToast(this.context, errorResponse != null ? errorResponse.getMessage() : "网络异常，修改成员权限失败");
				}else{
					ToastUtil.showToast(this.context, "修改成功");
				}
				if(callback != null)
					callback.execute((result.intValue() == RESULT_SUCCESS) ? CallbackResult.SUCCESS : CallbackResult.ERROR);
			}
			
		}.execute();
	}
	
	/**
	 * 踢出群成员
	 * @param context
	 * @param ids
	 */
	public void kickoutGroupMember(final Activity context,final Long communityId,final List<Long> ids,final boolean self,final LoadCallback callback){
		// When self is true the request carries self=true and ids is never read, so ids may then
		// be null. Otherwise each id is added as a repeated "ids" pair.
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "delete";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("communityId",String.valueOf(communityId)));
				if(self)
					pairs.add(new BasicNameValuePair("self","true"));
				else
					for(Long id : ids){
						pairs.add(new BasicNameValuePair("ids", String.valueOf(id)));
					}
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.kickoutGroupMemberUrl;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result.intValue() != RESULT_SUCCESS){
					// self also picks the wording. The fallback failure text is formatted with
					// either the leave-group or the remove-member action, and success shows the
					// matching short text.
					ToastUtil.showToast(this.context, errorResponse != null ? errorResponse.getMessage() : String.format("网络异常，%s失败", self ? "退出群" : "移出成员"));
				}else{
					ToastUtil.showToast(this.context, self ? "退出成功" : "移出成功");
				}
				
				if(callback != null)
					callback.execute((result.intValue() == RESULT_SUCCESS) ? CallbackResult.SUCCESS : CallbackResult.ERROR);
			}
			
		}.execute();
	}
}
