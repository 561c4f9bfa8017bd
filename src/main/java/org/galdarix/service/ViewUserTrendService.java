/*
 * Loads a user's profile and that user's trend feed over HTTP GET, each through an anonymous
 * AbstractHttpAsyncTask that calls back when done. getUserInfo maps a non-blank 200 response body
 * onto UserInfo and calls back only then; otherwise it shows a toast and skips the callback.
 * getUserTrends sends the user id as targetId with optional location and paging. It converts the
 * returned JSON array into EventInfo, HelpDetail, News and ShareResource beans, chosen by each
 * element's className, and its callback always receives SUCCESS with a list that stays empty on
 * failure.
 */
package org.galdarix.service;

import android.app.Activity;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.News;
import org.galdarix.bean.ShareResource;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class ViewUserTrendService {
	
	
	private static ViewUserTrendService instance;

	private ViewUserTrendService() {

	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public static ViewUserTrendService getInstance() {
		if (instance == null) {
			instance = new ViewUserTrendService();
		}
		return instance;
	}
	
	/**
	 * 获取用户信息
	 * @param userId
	 * @param activity
	 * @param callback
	 */
	public void getUserInfo(final Long userId,Activity activity,final LoadCallback callback){
		new AbstractHttpAsyncTask(activity){

			@Override
			protected String getRequestMethod() {
				return "get";
			}
			
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("userId",String.valueOf(userId)));
				return list;
			}
			
			@Override
			protected int getUrlResource() {
				return R.string.getUserDetailUrl;
			}
			
			
			protected void onPostExecute(Integer result) {
				// A blank 200 body is treated like an error status, so the callback never receives
				// a model parsed from empty text.
				if (result!=HttpStatus.SC_OK||!StringUtil.isNotBlank(entityStr)) {
					ToastUtil.showToast(activity, "获取用户信息失败");
				}else {
					UserInfo model=GsonUtils.fromJson(entityStr, UserInfo.class);
					callback.execute(CallbackResult.SUCCESS, model);
				}
				
			}
		}.execute();
	}
	/**
	 * 获取用户动态信息
	 * @param userId	userId
	 * @param lat 维度
	 * @param lng 经度
	 * @param beforeTime  上一页最后一条动态时间
	 * @param pageSize	pageSize
	 * @param activity
	 * @param callback
	 */
	public void getUserTrends(final Long userId,final Double lat,final Double lng,final Long beforeTime,
			final Integer pageSize,Activity activity,final ListLoadCallback callback){
		new AbstractHttpAsyncTask(activity){

			@Override
			protected String getRequestMethod() {
				return "get";
			}
			
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// Unlike the group feed, no targetType is sent; only the user id goes out, as
				// targetId.
				list.add(new BasicNameValuePair("targetId", String.valueOf(userId)));
				// lat and lng travel only as a pair; passing just one sends neither.
				if (lat!=null&&lng!=null) {
					list.add(new BasicNameValuePair("lat",String.valueOf(lat)));
					list.add(new BasicNameValuePair("lng",String.valueOf(lng)));
				}
				
				// Null paging values are omitted rather than sent as "null".
				if (beforeTime!=null) {
					list.add(new BasicNameValuePair("beforeTime",String.valueOf(beforeTime)));
				}
				if (pageSize!=null) {
					list.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
				}
				return list;
			}
			
			@Override
			protected int getUrlResource() {
				return R.string.getUserMessageUrl;
			}
			
			protected void onPostExecute(Integer result) {
				List<Object> dtoList=new ArrayList<Object>();
				// There are three outcomes: a 200 with a body is parsed, a 200 with a blank body
				// shows the no-trends toast, and any other status shows the load-failure toast.
				// All three still reach the callback below.
				if (result==HttpStatus.SC_OK) {
					if (StringUtil.isNotBlank(entityStr)) {
						try {
							JSONTokener jsonParser = new JSONTokener(entityStr);
							// Any top-level value other than an array makes this cast throw
							// ClassCastException, which is caught below.
							JSONArray datas = (JSONArray) jsonParser.nextValue();
							for (int i =0;i<datas.length();i++) {
								// className selects the bean, and unknown names are skipped. An
								// element that is not an object or lacks className throws
								// JSONException, leaving only the items parsed so far; with three
								// elements where the second lacks className, the list holds one
								// item.
								String className=datas.getJSONObject(i).getString("className");
								if ("EventDTO".equals(className)) {
									EventInfo eventInfo=GsonUtils.fromJson(datas.getString(i), EventInfo.class);
									dtoList.add(eventInfo);
								}
								if ("HelpDTO".equals(className)) {
									HelpDetail helpDetail=GsonUtils.fromJson(datas.getString(i), HelpDetail.class);
									dtoList.add(helpDetail);
								}
								if ("NewsDTO".equals(className)) {
									News news=GsonUtils.fromJson(datas.getString(i),News.class);
									dtoList.add(news);
								}
								// ShareResourceDTO is recognised in this user feed but not in the
								// group feed.
								if ("ShareResourceDTO".equals(className)) {
									ShareResource shareResource=GsonUtils.fromJson(datas.getString(i),ShareResource.class);
									dtoList.add(shareResource);
								}
							}
						} catch (JSONException | ClassCastException e) {
							e.printStackTrace();
						}
					}else {
						ToastUtil.showToast(activity, "暂无动态");
					}
				}else {
					ToastUtil.showToast(activity, "获取用户动态失败");
				}
				
				// SUCCESS is reported even when the request or the parse failed, so callers can
				// tell only by an empty list.
				if (callback!=null) {
					callback.execute(CallbackResult.SUCCESS, dtoList);
				}
				
			}
		}.execute();
	}
	
	
}
