/*
 * Loads the user's accepted aids and pending aid history, paging by time stamps kept in
 * SharePreferenceUtil. getAids sends refresh and page times, parses the body with getModel, writes
 * the result through CacheNativeService into MyAidManager, and records the refresh time in
 * RefreshOperationManager. getPendingAids pages by apply times and returns the parsed list
 * directly. reflushData resets the accepted-aid paging state and deletes the cached aids. getModel
 * is the parser shared by both loads.
 */
package org.galdarix.service;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.MyAidManager;
import org.galdarix.manager.RefreshOperationManager;

public class MyAidService {
    /**
     * The Application given on the first getInstance call is kept; the argument of later calls is
     * ignored.
     */
    private static MyAidService service;
    private Application application;

    public static MyAidService getInstance(Application application) {
        if (service == null) {
            service = new MyAidService();
            service.application = application;
        }
        return service;
    }

    /**
     * 获取我接受的求助
     *
     * @param activity
     */
    public void getAids(final Activity activity, final boolean isAppend, final ListLoadCallback callback) {
        AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // With no refresh record at all, the parameter list becomes null, so neither time
                // is sent.
                Long refreshTime = RefreshOperationManager.getInstance(activity.getApplication()).getRefreshOperationTimeById(RefreshOperation.LOAD_MY_AID);
                if (refreshTime == null) {
                    params = null;
                } else {
                    // refreshTime goes only with a fresh load and only when non-zero; pageTime
                    // goes only with an append. Right after reflushData, for example, the stored
                    // page time is 0, so an append sends no pageTime.
                    if (refreshTime != 0 && !isAppend) {
                        Log.v("refreshTime", "" + refreshTime);
                        params.add(new BasicNameValuePair("refreshTime", "" + refreshTime));
                    }
                    Long pageTime = getSp().getMyAidLastPageTime();
                    if (pageTime != 0 && isAppend) {
                        params.add(new BasicNameValuePair("pageTime", "" + pageTime));
                    }
                }

                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_my_aid;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The request result is not checked; entityStr is parsed either way. An empty or
                // unparsable page reports ERROR along with the list currently cached in
                // MyAidManager. callback is called there without a null check.
                try {
                    List<HelpDetail> info = MyAidService.this.getModel(entityStr);
                    if (info == null || info.isEmpty()) {
                        callback.execute(CallbackResult.ERROR, MyAidManager.getInstance(activity.getApplication()).list());
                    } else {
                        // The smallest endAt in the page becomes the next page time. For end times
                        // 100, 80 and 120 it stores 80. An entry with no endAt parses as 0, which
                        // then gets stored, and a stored 0 means the next append sends no
                        // pageTime.
                        Long lastTime = Long.MAX_VALUE;
                        for (HelpDetail detail : info) {
                            lastTime = (lastTime > detail.getEndAt().getTime() ? detail.getEndAt().getTime() : lastTime);
                        }
                        getSp().putMyAidLastPageTime(lastTime);
                        // The parsed page is passed through the cache, and the callback receives
                        // the cache's first result value as the list.
                        CacheNativeService.addCache(activity.getApplication(), info, MyAidManager.getInstance(activity.getApplication()), false, false, null, new LoadCallback() {
                            @Override
                            public void execute(CallbackResult result, Object... obj) {
                                if (callback != null) {
                                    callback.execute(CallbackResult.SUCCESS, (List<? extends Object>) obj[0]);
                                }
                                // The refresh record is stamped with the current time only after
                                // the cache callback runs, and it is sent as refreshTime on the
                                // next fresh load.
                                RefreshOperationManager.getInstance(activity.getApplication()).saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_MY_AID, new Date().getTime()));
                            }
                        }, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * 获取我帮助的历史
     *
     * @param activity
     * @param callback
     */
    public void getPendingAids(final Activity activity, final boolean isAppend, final LoadCallback callback) {
        AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                // Only appends send pageTime; a fresh load asks for the newest entries.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                Long pageTime = getSp().getMyPendingAidLastPageTime();
                if (pageTime != 0 && isAppend) {
                    params.add(new BasicNameValuePair("pageTime", "" + pageTime));
                }
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_my_pending_aid;

            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != RESULT_SUCCESS) {
                    if (errorResponse != null) {
                        // The server's message is shown, with the error_load_data text as the
                        // fallback.
                        ToastUtil.showToast(this.context, StringUtil.getString(errorResponse.getMessage(), this.context.getString(R.string.error_load_data)));
                    } else {
                        ToastUtil.showToast(this.context, this.context.getString(R.string.error_load_data));
                    }
                    if (callback != null) {
                        callback.execute(CallbackResult.ERROR);
                    }
                } else {
                    // Only entries with an apply time count toward the next page time. If none
                    // have one, lastTime stays at Long.MAX_VALUE and the stored page time is left
                    // unchanged.
                    List<HelpDetail> info = MyAidService.this.getModel(entityStr);
                    if (info != null && !info.isEmpty()) {
                        Long lastTime = Long.MAX_VALUE;
                        for (HelpDetail detail : info) {
                            if (detail.getApplyAt() != null) {
                                lastTime = (lastTime > detail.getApplyAt().getTime() ? detail.getApplyAt().getTime() : lastTime);
                            }
                        }
                        if (lastTime != Long.MAX_VALUE) {
                            getSp().putMyPendingAidLastPageTime(lastTime);
                        }
                    }
                    if (callback != null) {
                        // SUCCESS is reported even when the page is empty or null.
                        callback.execute(CallbackResult.SUCCESS, info);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Resets the accepted-aid page time and update date to 0 and deletes the cached accepted aids;
     * the pending-aid page time is left as it is.
     */
    public void reflushData() {
        SharePreferenceUtil.getInstance(application).putMyAidLastPageTime(0L);
        SharePreferenceUtil.getInstance(application).putMyAidUpdateDate(0L);
        MyAidManager.getInstance(application).deleteMyAid();
    }

    /**
     * Reads consecutive top-level JSON values from the body, each expected to be an object with a
     * "data" array, and stops at an empty object or one without "data". Entries with id 0 are
     * skipped. Any exception, including a value that is not an object, ends parsing and returns
     * the entries read so far, so the result is never null.
     */
    final List<HelpDetail> getModel(String responseText) {
        JSONTokener jsonParser = new JSONTokener(responseText);
        List<HelpDetail> models = new ArrayList<HelpDetail>();
        // applyAt must be text in yyyy-MM-dd HH:mm:ss form, read in the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        JSONObject obj = null;
        try {
            while (jsonParser.more()) {
                obj = (JSONObject) jsonParser.nextValue();
                if (obj.length() == 0) {
                    break;
                }
                JSONArray ja = obj.optJSONArray("data");
                if (ja == null) {
                    break;
                }
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    // These lookups come before the id check, so a skipped entry that lacks them
                    // still throws and stops the whole parse.
                    JSONObject user = jo.getJSONObject("user");
                    JSONObject userAidRecord = jo.getJSONObject("userAidrecord");
                    HelpDetail h = new HelpDetail();
                    if (jo.optLong("id") == 0) {
                        continue;
                    }
                    h.setId(jo.optLong("id"));
                    h.setAskHelpNum(userAidRecord.optInt("recourseCount"));
                    h.setDetail(jo.optString("body"));
                    h.setHelpPersonNum(userAidRecord.optInt("aidPersonCount"));
                    h.setProvideHelpNum(userAidRecord.optInt("aidCount"));
                    h.setPublishAt(new Date(jo.optLong("beforeTime")));
                    h.setRewardNum(jo.optInt("point"));
                    h.setSubject(jo.optString("topic"));
                    h.setUserFlag(user.optInt("flag"));
                    h.setUserImageId(user.optString("iconId"));
                    h.setUserId(user.getLong("id"));
                    h.setUserName(user.optString("userName"));
                    h.setUserSex(user.optInt("sex"));
                    h.setApplyNum(jo.optInt("aidIntentCount"));
                    h.setMessageNum(jo.optInt("replyCount"));
                    // endAt is always set and falls back to the epoch when missing, so getAids can
                    // call getEndAt without checking for null.
                    h.setEndAt(new Date(jo.optLong("endAt")));
                    if (jo.has("applyAt")) {
                        h.setApplyAt(dateFormat.parse(jo.getString("applyAt")));
                    }
                    models.add(h);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }
}
