/*
 * Loads pages of help requests for the RXBBM_COLLEGE inner topic near the stored coordinates and
 * turns each into a HelpDetail. reload and loadMore both go through load, which starts a
 * LoadDataAsyncTask. The task sends the page, the page size and the location, then parses the JSON
 * body with parseResultObject and passes a map to the LoadCallback. Pages start at
 * FIRST_PAGE_INDEX, and each request asks for PAGE_SIZE items.
 */
package org.galdarix.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;

public class RxbbmDataService {

    /* 分页大小 */
    public static final String PAGE_SIZE = "5";

    /* 请求分页的第一页索引 */
    public static final int FIRST_PAGE_INDEX = 1;

    /**
     * 重新加载第一页
     *
     * @param context  Activity Context
     * @param callback 回调方法
     */
    public void reload(Activity context, LoadCallback callback) {
        // Always restarts at page 1; the caller must track the next index for loadMore itself.
        load(context, FIRST_PAGE_INDEX, callback);
    }

    /**
     * 加载更多
     *
     * @param context   Activity Context
     * @param pageIndex 页码
     * @param callback  回调方法
     */
    public void loadMore(Activity context, int pageIndex, LoadCallback callback) {
        load(context, pageIndex, callback);
    }

    /**
     * 加载数据
     **/
    private void load(Activity context, int pageIndex, LoadCallback callback) {
        new LoadDataAsyncTask(context, pageIndex, callback).execute();
    }

    /**
     * 从JSON中获取数据放到对象中
     */
    public Object parseResultObject(JSONObject jo) throws JSONException {
        // Both nested objects are read before the id check, so an item missing "user" or
        // "userAidrecord" throws JSONException even when its id is 0.
        JSONObject user = jo.getJSONObject("user");
        JSONObject userAidRecord = jo.getJSONObject("userAidrecord");

        HelpDetail h = new HelpDetail();
        // An absent or zero id yields null, which the caller still adds to the list, so list
        // entries may be null. The other fields use opt getters and fall back to 0, empty or
        // false, except the user id, which throws when missing.
        if (jo.optLong("id") == 0) {
            h = null;
        } else {
            h.setId(jo.optLong("id"));
            h.setAskHelpNum(userAidRecord.optInt("recourseCount"));
            h.setDetail(jo.optString("body"));
            h.setDistance(jo.optInt("distance"));
            h.setHelpPersonNum(userAidRecord.optInt("aidPersonCount"));
            h.setProvideHelpNum(userAidRecord.optInt("aidCount"));
            // beforeTime is read as epoch milliseconds, so 0 becomes the epoch start and an absent
            // value does too.
            h.setPublishAt(new Date(jo.optLong("beforeTime")));
            h.setRewardNum(jo.optInt("point"));
            h.setSubject(jo.optString("topic"));
            h.setUserFlag(user.optInt("flag"));
            h.setUserImageId(user.optString("iconId"));
            h.setUserId(user.getLong("id"));
            h.setUserName(user.optString("userName"));
            h.setUserSex(user.optInt("sex"));
            h.setApplyNum(jo.optInt("aidIntentCount"));// 申请帮助数
            h.setMessageNum(jo.optInt("replyCount"));
            h.setApplyHelp(jo.optBoolean("applyHelp", false));
        }
        return h;
    }

    /**
     * 加载数据异步任务
     */
    public class LoadDataAsyncTask extends AbstractHttpAsyncTask {
        /**
         * The page to request. The constructor always sets it, so -1 is only the field's initial
         * value.
         */
        private int page = -1;
        private LoadCallback callback;

        public LoadDataAsyncTask(Activity context, int page, LoadCallback callback) {
            super(context);
            this.page = page;
            this.callback = callback;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Index 0 of the stored coordinates is sent as lng and index 1 as lat, so the array
            // needs at least two entries.
            final String[] coordinate = getSp().getCoordinate();
            params.add(new BasicNameValuePair("page", String.valueOf(page)));
            params.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
            params.add(new BasicNameValuePair("lng", coordinate[0]));
            params.add(new BasicNameValuePair("lat", coordinate[1]));
            params.add(new BasicNameValuePair("innerTopic", Constants.HelpInnerTopic.RXBBM_COLLEGE
                    .name()));
            return params;
        }

        @Override
        protected int getUrlResource() {
            return R.string.web_care_rxbbm;
        }

        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed request reports ERROR with no data and never reads the response body.
            if (result != RESULT_SUCCESS) {
                if (callback != null) {
                    callback.execute(CallbackResult.ERROR);
                }
            } else {
                String responseText = this.entityStr;
                Map<String, Object> data = new HashMap<String, Object>();
                List<Object> models = new ArrayList<Object>();
                try {
                    JSONObject resultJo = new JSONObject(responseText);
                    // school and allowPublish go into the map only when present. allowPublish is
                    // read as text, so true or "true" gives TRUE and any other value gives FALSE.
                    if (resultJo.has("school")) {
                        data.put("school", resultJo.getString("school"));
                    }
                    if (resultJo.has("allowPublish")) {
                        data.put("allowPublish", Boolean.valueOf(resultJo.getString("allowPublish")));
                    }
                    JSONArray ja = resultJo.getJSONArray("list");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        models.add(parseResultObject(jo));
                    }
                    // "list" is stored only after every item parses. On a failure, ERROR is
                    // reported with no data.
                    data.put("list", models);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.execute(CallbackResult.ERROR);
                    }
                    return;
                }
                if (callback != null) {
                    // On success the map holds "list" plus whichever of "school" and
                    // "allowPublish" were present.
                    callback.execute(CallbackResult.SUCCESS, data);
                }
            }
        }
    }
}
