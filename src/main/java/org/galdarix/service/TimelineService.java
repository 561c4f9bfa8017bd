/*
 * Fetches a user's timeline and a user's trends through GET tasks and hands the parsed lists to a
 * callback. get sends a user id and a creation time and maps each array element to TimelineInfo.
 * getUserTrends sends optional location, time and page-size filters, and picks the bean type for
 * each element from its className field. Both parse the body in onPostExecute.
 */
package org.galdarix.service;

import android.app.Activity;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.News;
import org.galdarix.bean.TimelineInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class TimelineService {
	/**
	 * Created lazily by getInstance. The constructor is private, so this is the only way to get an
	 * instance.
	 */
	private static TimelineService instance;

	/**
	 * 构造方法
	 */
	private TimelineService() {
	}

	/**
	 * 返回一个实例
	 * 
	 * @return
	 */
	public static TimelineService getInstance() {
		if (instance == null) {
			instance = new TimelineService();
		}
		return instance;
	}

	/**
	 * 加载时间线
	 * 
	 * @param activity
	 * @param callback
	 */
	public void get(Activity activity, final Long userId,
			final long createTime, final LoadCallback callback) {
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// String.valueOf on a null userId yields the text "null", which is sent as it is.
				list.add(new BasicNameValuePair("query.userId", String
						.valueOf(userId)));
				list.add(new BasicNameValuePair("query.createTime", String
						.valueOf(createTime)));
				return list;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_timeline;
			}

			@Override
			protected void onPostExecute(Integer result) {
				List<TimelineInfo> data = new ArrayList<TimelineInfo>();
				if (result == RESULT_SUCCESS) {
					// A blank body counts as success with an empty list; otherwise the body must
					// be a JSON array.
					if (StringUtil.isBlank(entityStr)) {
						callback.execute(CallbackResult.SUCCESS, data);
					} else {
						try {
							JSONArray datas = new JSONArray(entityStr);
							for (int i = 0; i < datas.length(); i++) {
								JSONObject jo = datas.getJSONObject(i);
								TimelineInfo model = GsonUtils.fromJson(jo
										.toString(), TimelineInfo.class);
								data.add(model);
							}
							callback.execute(CallbackResult.SUCCESS, data);
						} catch (JSONException e) {
							ToastUtil.showToast(activity, activity
									.getString(R.string.error_load_data));
							callback.execute(CallbackResult.ERROR);
						}
					}
				} else {
					ToastUtil.showToast(activity, activity
							.getString(R.string.error_load_data));
					callback.execute(CallbackResult.ERROR);
				}
			}

		}.execute();
	}
	/**
	 * 加载用户动态
	 * 
	 * @param userId
	 * @param lat
	 * @param lng
	 * @param beforeTime
	 * @param pageSize
	 * @param activity
	 */
	public void getUserTrends(final Long userId, final Double lat, final Double lng, final Long beforeTime, final Integer pageSize, final Activity activity, final ListLoadCallback callback){
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("targetId", String.valueOf(userId)));
				// lat and lng are sent together, and only when both are present; beforeTime and
				// pageSize are each sent only when non-null.
				if (lat != null && lng != null) {
					list.add(new BasicNameValuePair("lat", String.valueOf(lat)));
					list.add(new BasicNameValuePair("lng", String.valueOf(lng)));
				}
				if (beforeTime != null) {
					list.add(new BasicNameValuePair("beforeTime", String.valueOf(beforeTime)));
				}
				if (pageSize != null) {
					list.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
				}
				return list;
			}

			@Override
			protected int getUrlResource() {
				return R.string.getUserMessageUrl;
			}

			@Override
			protected void onPostExecute(Integer result) {
				List<Object> dtoList = new ArrayList<Object>();
				if (result == RESULT_SUCCESS) {
					if (StringUtil.isNotBlank(entityStr)) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									entityStr);
							JSONArray datas = (JSONArray) jsonParser
									.nextValue();
							for (int i = 0; i < datas.length(); i++) {
								// Each element needs a className. EventDTO maps to EventInfo,
								// HelpDTO to HelpDetail and NewsDTO to News, and any other value
								// is skipped. datas.getString(i) gives the element's JSON text for
								// Gson.
								String className = datas.getJSONObject(i).getString("className");
								if ("EventDTO".equals(className)) {
									dtoList.add(GsonUtils.fromJson(datas.getString(i),
											EventInfo.class));
								} else if ("HelpDTO".equals(className)) {
									dtoList.add(GsonUtils.fromJson(datas.getString(i),
											HelpDetail.class));
								} else if ("NewsDTO".equals(className)) {
									dtoList.add(GsonUtils.fromJson(datas.getString(i),
											News.class));
								}
							}
						} catch (JSONException | ClassCastException e) {
							e.printStackTrace();
						}
					} else {
						ToastUtil.showToast(activity,
								"暂无动态");
					}
				} else {
					ToastUtil.showToast(activity,
							"获取用户动态失败");
				}
				// The callback, when set, receives SUCCESS with dtoList in every branch. The list
				// is empty after a failed request, a blank body or a parse error on the first
				// element.
				if (callback != null) {
					callback.execute(CallbackResult.SUCCESS, dtoList);
				}
			}

		}.execute();
	}
}
