/*
 * Loads a community's details and its trend feed over HTTP GET, each call running an anonymous
 * AbstractHttpAsyncTask that answers through a callback when done. getGroupInfo maps a 200
 * response body onto GroupInfo and calls back only then; on any other status it shows a toast and
 * skips the callback. getGroupTrends queries the getUserMessageUrl feed, the same resource
 * ViewUserTrendService uses, with targetType 1. It turns the returned JSON array into EventInfo,
 * HelpDetail and News objects, picked by each element's className, and always calls back with
 * SUCCESS and that list.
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
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.News;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class ViewGroupTrendService {

	private static ViewGroupTrendService instance;

	private ViewGroupTrendService() {

	}

	/**
	 * Builds the instance on first call and returns the same one afterwards.
	 */
	public static ViewGroupTrendService getInstance() {
		if (instance == null) {
			instance = new ViewGroupTrendService();
		}
		return instance;
	}

	/**
	 * 读取群信息
	 */
	public void getGroupInfo(final Long groupId,Activity activity,final LoadCallback callback){
		new AbstractHttpAsyncTask(activity){
			@Override
			protected String getRequestMethod() {
				return "get";
			}
			@Override
			protected int getUrlResource() {
				return R.string.getCommunityDetailUrl;
			}
			
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("communityId",String.valueOf(groupId)));
				return list;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if (result!=HttpStatus.SC_OK) {
					// Shows the server's message when errorResponse exists, otherwise a fixed
					// network-failure text. The callback is not invoked on this path, so a caller
					// waiting on it gets nothing.
					ToastUtil.showToast(context, errorResponse!=null?errorResponse.getMessage():"网络异常，读取群信息失败");
				}else {
					// The body text in entityStr is mapped straight onto GroupInfo with Gson.
					GroupInfo model=GsonUtils.fromJson(entityStr, GroupInfo.class);
					callback.execute(CallbackResult.SUCCESS, model);
				}
			}
		}.execute();
	}
	/**
	 * 获取群动态信息
	 * @param groupId	groupId
	 * @param lat 维度
	 * @param lng 经度
	 * @param beforeTime  上一页最后一条动态时间
	 * @param pageSize	pageSize
	 * @param activity
	 * @param callback
	 */
	public void getGroupTrends(final Long groupId,final Double lat,final Double lng,final Long beforeTime,final Integer pageSize,Activity activity,final ListLoadCallback callback){
		new AbstractHttpAsyncTask(activity){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// targetType 1 goes with the group id as targetId; the user feed sends targetId
				// without any targetType.
				list.add(new BasicNameValuePair("targetType", "1"));
				list.add(new BasicNameValuePair("targetId",String.valueOf(groupId)));
				// Location is sent only when both coordinates are present; a lone lat or lng is
				// dropped.
				if (lat!=null&&lng!=null) {
					list.add(new BasicNameValuePair("lat",String.valueOf(lat)));
					list.add(new BasicNameValuePair("lng",String.valueOf(lng)));
				}
				
				// Null paging values are left out of the query rather than sent as the text "null"
				// that String.valueOf would produce.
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
				// A 200 response with a blank body also counts as failure, so parsing only ever
				// sees non-blank text.
				if (result!=HttpStatus.SC_OK||!StringUtil.isNotBlank(entityStr)) {
					ToastUtil.showToast(activity, "获取用户动态失败");
				}else {
					try {
						JSONTokener jsonParser = new JSONTokener(entityStr);
						// The body must be a JSON array; any other top-level value makes this cast
						// throw ClassCastException, which the catch below reports like a parse error.
						JSONArray datas = (JSONArray) jsonParser.nextValue();
						// Each element must be an object, and its className picks the bean type;
						// unknown names are skipped. An element that lacks className throws
						// JSONException and ends the loop, which keeps the items already added.
						// For example, [{"className":"NewsDTO"},{"className":"X"}] yields a
						// one-item list.
						for (int i =0;i<datas.length();i++) {
							String className=datas.getJSONObject(i).getString("className");
							if ("EventDTO".equals(className)) {
								// datas.getString(i) turns the element back into JSON text for
								// Gson to read.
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
						}
					} catch (JSONException | ClassCastException e) {
						e.printStackTrace();
					}
				}
				// The callback always gets SUCCESS, even after a failed request or parse; an empty
				// list is the only sign of trouble.
				if (callback!=null) {
					callback.execute(CallbackResult.SUCCESS, dtoList);
				}
				
			}
		}.execute();
	}
}
