/*
 * Forwards an event to selected users. transferEvent shows a progress dialog and posts activityId,
 * one noticeUser pair per user id and an optional reason. It then toasts the outcome and finishes
 * the calling activity on success. A private helper turns a JSONArray into EventInfo objects
 * through Gson, and the service is held as a single shared instance.
 */
package org.galdarix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.bean.EventInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class EventService {
    
    
    /**
     * The static field initializer sets instance when the class loads, so this returns that
     * object.
     */
    public static EventService getInstance() {
        if (instance == null) {
            instance = new EventService();
        }
        return instance;
    }
    
    private EventService() {
        
    }
    
    @SuppressLint("SimpleDateFormat")
    private List<EventInfo> bulidEvents(JSONArray datas) throws Exception {
        List<EventInfo> events = new ArrayList<EventInfo>();
        for (int i = 0; i < datas.length(); i++) {
            JSONObject o = datas.getJSONObject(i);
            events.add(GsonUtils.fromJson(o.toString(), EventInfo.class));
        }
        return events;
    }
    
    public void transferEvent(final long activityId,
            final String reason, final List<String> userIdList, final Activity act) {
      new AbstractHttpAsyncTask(act) {
          
          // Created in onPreExecute and dismissed at the start of onPostExecute.
          ProgressDialog pd;
          
          @Override protected void onPreExecute() {
              super.onPreExecute();
              pd = new  ProgressDialog(act); 
              pd.setTitle("请稍等"); 
              pd.setMessage("正在转发...");
              pd.show();
          }

          @Override
          protected String getRequestMethod() {
              return "post";
          }

          @Override
          protected List<NameValuePair> getRequestParams() {
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              // activityId is sent as a decimal string; reason is omitted when null.
              params.add(new BasicNameValuePair("activityId", activityId+""));
              if(userIdList!=null){
                for(String id : userIdList){
                    // Each user id becomes its own noticeUser pair, so three ids produce three
                    // pairs.
                    params.add(new BasicNameValuePair("noticeUser", id));
                }
              }
              if(reason!=null){
                params.add(new BasicNameValuePair("reason", reason));
              }
              return params;
          }

          @Override
          protected int getUrlResource() {
              return R.string.web_transfer_activity;
          }

          @Override
          protected List<NameValuePair> getDefinedHttpRequestHeader() {
              return null;
          }

          @Override
          protected void onPostExecute(Integer result) {
              pd.dismiss();
              super.onPostExecute(result);
              if (result != RESULT_SUCCESS) {
                  ToastUtil.showToast(context, errorResponse.getMessage());
              } else {
                  ToastUtil.showToast(context, "转发成功");
                  // On success the screen that started the forward is closed.
                  act.finish();
              }
          }
      }.execute();
  }
    
    /**
     * 单例实例
     */
    private static EventService instance = new EventService();
    
}
