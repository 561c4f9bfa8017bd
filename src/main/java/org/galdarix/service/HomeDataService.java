/*
 * Loads the paged home-screen lists of four kinds and hands each page to a LoadCallback as a Map.
 * reload and loadMore pick a loader by list type and differ only in the page they ask for. GYHD,
 * SYHD and ZBQZ each start a LoadDataAsyncTask, which sends a GET with page, page size, the type's
 * name and the stored coordinates, then turns each entry of the response's "list" array into an
 * object through parseResultObject. SHARE goes through BorrowService.query instead, and its result
 * is wrapped into the same Map shape. A failed request reaches the callback as ERROR with no data.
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
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;

public class HomeDataService {

    /**
     * Pages are counted from 1, and reload always asks for this page.
     */
    public static final int FIRST_PAGE_INDEX = 1;

    /**
     * Kept as a string because it is sent directly as the "pageSize" parameter; SHARE does not use
     * it, since loadShare hands paging to BorrowService.
     */
    public static final String PAGE_SIZE = "5";

    /**
     * The constant's name() is sent as the "dataType" parameter, so renaming a constant changes
     * what the server receives.
     */
    public enum LIST_DATA_TYPE {GYHD, SYHD, ZBQZ, SHARE}

    public void reload(final Activity context, LIST_DATA_TYPE listData, final LoadCallback callback) {
        switch (listData) {
            case GYHD:
                loadGYHD(context, FIRST_PAGE_INDEX, callback);
                break;
            case SYHD:
                loadSYHD(context, FIRST_PAGE_INDEX, callback);
                break;
            case ZBQZ:
                loadZBQZ(context, FIRST_PAGE_INDEX, callback);
                break;
            case SHARE:
                loadShare(context, FIRST_PAGE_INDEX, callback);
                break;

        }
    }

    /**
     * pageIndex is passed through unchecked; callers supply the next page number themselves.
     */
    public void loadMore(final Activity context, LIST_DATA_TYPE listData, int pageIndex, final LoadCallback callback) {
        switch (listData) {
            case GYHD:
                loadGYHD(context, pageIndex, callback);
                break;
            case SYHD:
                loadSYHD(context, pageIndex, callback);
                break;
            case ZBQZ:
                loadZBQZ(context, pageIndex, callback);
                break;
            case SHARE:
                loadShare(context, pageIndex, callback);
                break;
        }
    }

    public void loadGYHD(final Activity context, int pageIndex, final LoadCallback callback) {
        new LoadDataAsyncTask(context, pageIndex, LIST_DATA_TYPE.GYHD, callback).execute();
    }

    public void loadSYHD(final Activity context, int pageIndex, final LoadCallback callback) {
        new LoadDataAsyncTask(context, pageIndex, LIST_DATA_TYPE.SYHD, callback).execute();
    }

    public void loadZBQZ(final Activity context, int pageIndex, final LoadCallback callback) {
        new LoadDataAsyncTask(context, pageIndex, LIST_DATA_TYPE.ZBQZ, callback).execute();
    }

    /**
     * Turns any non-SUCCESS result into ERROR with no data. On success the first extra value,
     * whatever its type, is stored under "list", so a success that carries no values gives the
     * callback an empty map.
     */
    public void loadShare(final Activity context, int pageIndex, final LoadCallback callback) {
        BorrowService.getInstance().query(context, pageIndex, new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (result != CallbackResult.SUCCESS) {
                    if (callback != null) {
                        callback.execute(CallbackResult.ERROR);
                    }
                } else {
                    Map<String, Object> finalResult = new HashMap<String, Object>();
                    if (obj != null && obj.length > 0) {
                        finalResult.put("list", obj[0]);
                    }
                    if (callback != null) {
                        callback.execute(result, finalResult);
                    }
                }

            }
        });
    }

    /**
     * A task covers one request and sends no headers of its own; the constructor's values are read
     * later by getRequestParams and onPostExecute.
     */
    public class LoadDataAsyncTask extends AbstractHttpAsyncTask {
        private LoadCallback callback;
        /**
         * -1 is only the default before the constructor sets the requested page.
         */
        private int page = -1;
        private LIST_DATA_TYPE requestListData;

        public LoadDataAsyncTask(Activity context, int page, LIST_DATA_TYPE requestListData, LoadCallback callback) {
            super(context);
            this.page = page;
            this.callback = callback;
            this.requestListData = requestListData;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            //取最新坐标
            String[] coordinate = getSp().getCoordinate();

            params.add(new BasicNameValuePair("page", String.valueOf(page)));
            params.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
            params.add(new BasicNameValuePair("dataType", requestListData.name()));
            params.add(new BasicNameValuePair("lng", coordinate[0]));
            params.add(new BasicNameValuePair("lat", coordinate[1]));
            return params;
        }

        @Override
        protected int getUrlResource() {
            return R.string.web_home;
        }

        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed request reports only ERROR; the error details are not passed on.
            if (result != RESULT_SUCCESS) {
                if (callback != null) {
                    callback.execute(CallbackResult.ERROR);
                }
            } else {
                // entityStr holds the response body that the base task has stored.
                String responseText = entityStr;
                Map<String, Object> finalResult = new HashMap<String, Object>();
                try {
                    JSONObject jsonResult = new JSONObject(responseText);
                    // careIds is copied as the raw JSON value, without parsing, and only when it
                    // is present.
                    if (jsonResult.has("careIds")) {
                        finalResult.put("careIds", jsonResult.get("careIds"));
                    }
                    // "list" is put into the map only after every entry parses. A missing array,
                    // or an exception on any entry (say the 3rd of 5), leaves the map without
                    // "list", but the callback below still gets SUCCESS.
                    JSONArray ja = jsonResult.getJSONArray("list");
                    List<Object> models = new ArrayList<Object>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // SHARE would map to null here, but that type never reaches this task.
                        models.add(parseResultObject(jo, requestListData));
                    }
                    finalResult.put("list", models);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.execute(CallbackResult.SUCCESS, finalResult);
                }
            }
        }
    }

    /**
     * GYHD and SYHD share the EventInfo shape and are read by Gson; ZBQZ is read field by field;
     * any other type returns null.
     */
    public Object parseResultObject(JSONObject jo, LIST_DATA_TYPE requestDataType) throws JSONException {
        Object o = null;
        switch (requestDataType) {
            case GYHD:
            case SYHD:
                o = GsonUtils.fromJson(jo.toString(), EventInfo.class);
                break;
            case ZBQZ:
                o = parseHelp(jo);
                break;
        }
        return o;
    }


    /**
     * Both "user" and "userAidrecord" are read with getJSONObject before the id check, so either
     * one missing throws. An entry whose id is 0 or absent becomes null, which can leave null
     * items in the list. User id uses getLong and throws if missing, while the other fields fall
     * back to opt defaults.
     */
    public HelpDetail parseHelp(JSONObject jo) throws JSONException {
        JSONObject user = jo.getJSONObject("user");
        JSONObject userAidRecord = jo.getJSONObject("userAidrecord");
        HelpDetail h = new HelpDetail();
        if (jo.optLong("id") == 0) {
            h = null;
        } else {
            h.setId(jo.optLong("id"));
            h.setAskHelpNum(userAidRecord.optInt("recourseCount"));
            h.setDetail(jo.optString("body"));
            h.setDistance(jo.optInt("distance"));
            h.setHelpPersonNum(userAidRecord.optInt("aidPersonCount"));
            h.setProvideHelpNum(userAidRecord.optInt("aidCount"));
            // beforeTime is read as epoch milliseconds; if it is missing, optLong gives 0 and the
            // date becomes the epoch.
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
            h.setApplyHelp(jo.optBoolean("applyHelp", false));
        }
        return h;
    }
}
