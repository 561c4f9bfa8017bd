/*
 * Wraps the help-request operations as anonymous AbstractHttpAsyncTask subclasses, each started at
 * once with execute(): load a request's detail, cancel it, forward it to users, apply for it or
 * withdraw an application, accept, give up or settle a helper, confirm giving up, and complain.
 * Each task supplies its HTTP verb, a URL string resource (some with a "1$" slot filled by an id)
 * and form parameters. In onPostExecute it compares the status with 200 and either shows a toast
 * or reports to the caller's LoadCallback. No state is shared between calls apart from the
 * singleton. Results reach callers only through the callback, a toast, or the activity result that
 * two methods set.
 */
package org.galdarix.service;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.ContactManager;

public class HelpService {

    /**
     * Log tag, used only when mapping the detail response throws.
     */
    private static final String TAG = "help";

    /**
     * Created when the class loads, so getInstance returns this one object.
     */
    private static HelpService instance = new HelpService();

    private HelpService() {
    }

    public static HelpService getInstance() {
        if (instance == null) {
            instance = new HelpService();
        }
        return instance;
    }

    /**
     * Fetches one help request by id and passes the parsed HelpDetail to callback. On a non-200
     * status only loadFailMessage is toasted and the callback is not called.
     */
    public void loadHelpDetail(final long helpId, final Activity ctx,
                               final String loadFailMessage, final LoadCallback callback) {
        new AbstractHttpAsyncTask(ctx) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The stored coordinate is sent as lng from index 0 and lat from index 1. When
                // none is stored, the request carries no parameters at all.
                String[] coordinate = getSp().getCoordinate();
                if (coordinate != null) {
                    params.add(new BasicNameValuePair("lng", coordinate[0]));
                    params.add(new BasicNameValuePair("lat", coordinate[1]));
                }
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_help_detail;
            }

            // Every "1$" in the detail URL template is replaced by the id; for helpId 42 the slot
            // becomes "42".
            protected String getUrl() {
                return super.getUrl()
                        .replace("1$", "" + helpId);
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                HelpDetail detail = null;
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(context, loadFailMessage);
                } else {
                    try {
                        String responseText;
                        // entityStr is the response body text that the base task kept for this
                        // request.
                        responseText = entityStr;
                        JSONTokener jsonParser = new JSONTokener(responseText);
                        // An empty body makes more() false, so detail stays null.
                        if (jsonParser.more()) {
                            // The cast expects the top-level value to be an object. An array or
                            // bare string throws ClassCastException, which the catch below logs.
                            JSONObject jo = (JSONObject) jsonParser.nextValue();
                            detail = getHelpInfo(jo);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "获取求助详情失败失败", e);
                    }
                    // Reached even when parsing failed or the body was empty, so the callback can
                    // receive SUCCESS with a null detail; callers must handle null.
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS, detail);
                    }
                }
            }


            // Copies the detail JSON onto a HelpDetail. The getX calls make their keys required: a
            // missing id, body, beforeTime, replyCount, userAidrecord, user, user.id or
            // user.userName throws and aborts the whole mapping. The optX keys fall back to 0,
            // false or "" when absent, and latitude and longitude fall back to 0.
            private HelpDetail getHelpInfo(JSONObject jo) throws Exception {
                HelpDetail h = new HelpDetail();
                JSONObject userAidrecord = jo.getJSONObject("userAidrecord");
                h.setId(jo.getLong("id"));
                h.setAskHelpNum(userAidrecord.optInt("recourseCount"));
                h.setDetail(jo.getString("body"));
                h.setDistance(jo.optInt("distance"));
                h.setHelpPersonNum(userAidrecord.optInt("aidPersonCount"));
                h.setProvideHelpNum(userAidrecord.optInt("aidCount"));
                // beforeTime is read as epoch milliseconds, since Date(long) takes milliseconds.
                h.setPublishAt(new Date(jo.getLong("beforeTime")));
                h.setEnd(jo.optBoolean("close"));
                h.setRewardNum(jo.optInt("point"));
                h.setSubject(jo.optString("topic"));
                h.setMessageNum(jo.getInt("replyCount"));
                JSONObject user = jo.getJSONObject("user");
                h.setUserFlag(user.optInt("flag"));
                // Whether the poster is a contact is not in the response. It comes from the local
                // ContactManager, which looks up the poster's user id using the application
                // context.
                h.setContacter(ContactManager.getInstance(
                        ctx.getApplication()).isContacter(user.getLong("id")));
                h.setUserImageId(user.optString("iconId"));
                h.setUserName(user.getString("userName"));
                h.setUserId(user.getLong("id"));
                h.setUserSex(user.optInt("sex"));
                h.setApplyNum(jo.optInt("aidIntentCount"));
                h.setApplyHelp(jo.optBoolean("applyHelp"));
                h.setRealHelper(jo.optBoolean("realHelper", false));
                h.setAddress(jo.optString("address"));
                h.setPoiName(jo.optString("poiName"));
                h.setLatitude(jo.optDouble("latitude", 0));
                h.setLongitude(jo.optDouble("longitude", 0));
                JSONArray data;
                int i = 0;
                // The applicant list and the image list are set only when their keys are present.
                // When a key is absent, its setter is never called.
                if (jo.has("data")) {
                    data = jo.getJSONArray("data");
                    List<UserInfo> applyUser = new ArrayList<UserInfo>();
                    // Each applicant entry needs id and userName; a missing iconId becomes "".
                    for (; i < data.length(); i++) {
                        JSONObject ao = data.getJSONObject(i);
                        UserInfo u = new UserInfo();
                        u.setId(ao.getLong("id"));
                        u.setIconId(ao.optString("iconId"));
                        u.setUserName(ao.getString("userName"));
                        applyUser.add(u);
                    }
                    h.setApplyUsers(applyUser);
                }
                if (jo.has("imagePath")) {
                    List<String> images = new ArrayList<String>();
                    data = jo.getJSONArray("imagePath");
                    // Each element of imagePath is read as a string, and list order follows array
                    // order.
                    for (i = 0; i < data.length(); i++) {
                        images.add(data.getString(i));
                    }
                    h.setImageDesList(images);
                }
                return h;
            }
        }.execute();
    }

    /**
     * Sends a DELETE to the same detail URL that loadHelpDetail reads, with helpId in the "1$"
     * slot and no form parameters. The callback runs only on 200, with SUCCESS and no extra value.
     */
    public void cancelHelp(final long helpId, final Activity context,
                           final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            @Override
            protected String getRequestMethod() {
                return "delete";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_help_detail;
            }

            protected String getUrl() {
                return super.getUrl()
                        .replace("1$", "" + helpId);
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                // On failure the toast shows the message from the base task's errorResponse.
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(this.context,
                            this.errorResponse.getMessage());
                } else {
                    ToastUtil.showToast(this.context, "取消成功");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends a POST with recourseId plus one recourseUser pair per id in userIdList. There is no
     * callback, so the outcome is shown only as a toast.
     */
    public void transferHelp(final long helpId, final List<String> userIdList,
                             final Activity context) {
        new AbstractHttpAsyncTask(context) {

            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("recourseId", helpId + ""));
                // The key is repeated for each user: for ["7","9"] the pairs are recourseId,
                // recourseUser=7 and recourseUser=9. An empty list sends only recourseId.
                for (String id : userIdList) {
                    params.add(new BasicNameValuePair("recourseUser", id));
                }
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_transfer_help;
            }

            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(this.context,
                            this.errorResponse.getMessage());
                } else {
                    ToastUtil.showToast(this.context, "转发成功");
                }
            }

        }.execute();
    }

    /**
     * Sends a DELETE to the aid-operation URL with helpId in the slot. acceptHelpIntent uses the
     * same resource, but puts a user id in that slot.
     */
    public void cancelApplyHelp(final long helpId, final Activity context,
                                final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            @Override
            protected String getRequestMethod() {
                return "delete";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_operation;
            }

            protected String getUrl() {
                return super.getUrl()
                        .replace("1$", "" + helpId);
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    // When the base task left no errorResponse, a fixed failure text is shown
                    // instead.
                    ToastUtil.showToast(this.context,
                            this.errorResponse == null ? "取消失败" : errorResponse
                                    .getMessage());
                } else {
                    ToastUtil.showToast(this.context, "取消成功");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }

    /**
     * POSTs recourseId to the aid-intent resource. On 200 it toasts and reports SUCCESS with no
     * extra value.
     */
    public void applyHelp(final long helpId, final Activity context,
                          final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("recourseId", helpId + ""));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_intent;
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(this.context,
                            this.errorResponse == null ? "申请失败" : errorResponse
                                    .getMessage());
                } else {
                    ToastUtil.showToast(this.context, "申请成功");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }

    /**
     * confirmForgo and complaintsAidIntent share web_aid_forgo_oper with helpId in the slot. This
     * method sends a DELETE with no parameters, while complaintsAidIntent sends a PUT carrying a
     * reason.
     */
    public void confirmForgo(final long helpId, final Activity context,
                             final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            @Override
            protected String getRequestMethod() {
                return "delete";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_forgo_oper;
            }

            protected String getUrl() {
                return super.getUrl()
                        .replace("1$", "" + helpId);
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(this.context,
                            this.errorResponse == null ? "确认失败" : errorResponse
                                    .getMessage());
                } else {
                    ToastUtil.showToast(this.context, "确认成功！");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }

    public void complaintsAidIntent(final long helpId, final String reason,
                                    final Activity context, final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            @Override
            protected String getRequestMethod() {
                return "put";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The reason text is the only form parameter and is passed as given.
                params.add(new BasicNameValuePair("reason", reason));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_forgo_oper;
            }

            protected String getUrl() {
                return super.getUrl()
                        .replace("1$", "" + helpId);
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(this.context,
                            this.errorResponse == null ? "投诉失败" : errorResponse
                                    .getMessage());
                } else {
                    ToastUtil.showToast(this.context, "投诉成功，等待处理中！7天后系统自动进行处理！");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }

    /**
     * POSTs userId and the help id, the latter under the key "id", to the forgo resource. On 200
     * the callback receives userId along with SUCCESS.
     */
    public void forgoAcceptHelpIntent(final long userId, final long helpId,
                                      final Activity act, final LoadCallback callback) {
        new AbstractHttpAsyncTask(act) {
            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", userId + ""));
                params.add(new BasicNameValuePair("id", helpId + ""));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_forgo;
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(
                            context,
                            this.errorResponse == null ? "放弃失败"
                                    : errorResponse.getMessage());
                } else {
                    ToastUtil.showToast(context,
                            "放弃请求发送成功，等待申请人确认！若申请人24小时内未处理，系统自动进行确认！");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS, userId);
                    }
                }
                // Runs after both outcomes, so the calling activity's result is RESULT_OK even
                // when the request failed.
                act.setResult(Activity.RESULT_OK);
            }
        }.execute();
    }

    /**
     * Unlike the other methods with a URL slot, this one fills the slot with userId and sends
     * helpId as the recourseId parameter in a PUT.
     */
    public void acceptHelpIntent(final long userId, final long helpId,
                                 final Activity act, final LoadCallback callback) {
        new AbstractHttpAsyncTask(act) {
            @Override
            protected String getRequestMethod() {
                return "put";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("recourseId", helpId + ""));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_aid_operation;
            }

            protected String getUrl() {
                // For example, with userId 15 and helpId 42 the URL slot gets 15 and the body
                // carries recourseId=42.
                return super.getUrl()
                        .replace("1$", "" + userId);
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(
                            context,
                            this.errorResponse == null ? "接受失败"
                                    : errorResponse.getMessage());
                } else {
                    ToastUtil.showToast(context, "接受成功");
                    if (callback != null) {
                        callback.execute(CallbackResult.SUCCESS, userId);
                    }
                }
            }
        }.execute();
    }

    /**
     * POSTs recourseId and userId to the settle resource. It takes no callback, so the caller sees
     * only the toast and the activity result.
     */
    public void settleHelpIntent(final long userId, final long helpId,
                                 final Activity act) {
        new AbstractHttpAsyncTask(act) {
            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("recourseId", helpId + ""));
                params.add(new BasicNameValuePair("userId", userId + ""));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_settle_intent;
            }

            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(context, this.errorResponse.getMessage());
                } else {
                    ToastUtil.showToast(context, "给予积分成功");
                }
                // Set after both outcomes, as in forgoAcceptHelpIntent.
                act.setResult(Activity.RESULT_OK);
            }
        }.execute();
    }

}
