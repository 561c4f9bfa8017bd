/*
 * Talks to the server about rewards: it loads the list, loads a detail, applies, cancels, loads
 * applicants and forwards. Each call is an AbstractHttpAsyncTask subclass that supplies the HTTP
 * method, parameters and URL resource, then reads RESULT_SUCCESS, entityStr or errorResponse in
 * onPostExecute. List loading is incremental. The time stored under
 * RefreshOperation.LOAD_CARE_REWARD is sent as refreshTime. The response is cached in
 * CareRewardManager through CacheNativeService, which also stores the server's systemTime for the
 * next request. Outcomes reach callers as CallbackResult values on a LoadCallback, or as toasts.
 */
package org.galdarix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;

import im.yixin.sdk.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.bean.RewardItem;
import org.galdarix.bean.Volunteers;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.CareRewardManager;
import org.galdarix.manager.RefreshOperationManager;

public class CareRewardDataService{
    
    /**
     * 加载悬赏列表
     */
    public void loadRewardList(Activity context, String myCity, LoadCallback callback) {
        // This can be null. In that case LoadDataAsyncTask sends no refreshTime and the server is
        // asked for a full list.
        Long lastLoadTime = RefreshOperationManager.getInstance(context.getApplication()).getRefreshOperationTimeById(
                RefreshOperation.LOAD_CARE_REWARD);
        new LoadDataAsyncTask(context, lastLoadTime, myCity, callback).execute();
    }
    
    /**
     * 加载悬赏详情
     */
    public void loadRewardDetail(Activity context, long id, LoadCallback callback) {
        new LoadDataDetailAsyncTask(context, id, callback).execute();
    }
    
    /**
     * 取消参加悬赏
     * */
    public void cancelApplyReward(final long rewardId, final Activity context, final LoadCallback callback) {
        // DELETE with no body parameters; the reward is identified only through the URL.
        new AbstractHttpAsyncTask(context) {
            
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
                return R.string.web_care_reward_applyOp;
            }

            @Override
            protected String getUrl() {
                // String.replace swaps every literal "1$" for the id, so with id 42 a template
                // segment "1$" becomes "42".
                return super.getUrl().replace("1$", ""+rewardId);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result != RESULT_SUCCESS){
                    // Falls back to a fixed message when the server returned no parsed error body.
                    ToastUtil.showToast(context, errorResponse == null?"取消失败":errorResponse.getMessage());
                }else{
                    ToastUtil.showToast(context, "取消成功");
                    // Only success reaches the callback; a failure is reported to the user by
                    // toast alone.
                    if(callback != null)
                        callback.execute(CallbackResult.SUCCESS);
                }
            }
        
        }.execute();
    }
    
    /**
     * 参加悬赏
     * */
    public void applyReward(final long rewardId, final String city, final Activity context, final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {

            @Override
            protected String getRequestMethod() {
                return "post";
            }
            
            @Override
            protected List<NameValuePair> getRequestParams() {
                // Sent as form pairs: rewardId as a decimal string and city as given, which may be
                // null.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("rewardId", rewardId + ""));
                params.add(new BasicNameValuePair("city",city));
                return params;
            }
            
            @Override
            protected int getUrlResource() {
                return R.string.web_care_reward_apply;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result != RESULT_SUCCESS){
                    ToastUtil.showToast(context, errorResponse == null?"参加失败":errorResponse.getMessage());
                }else{
                    ToastUtil.showToast(context, "参加成功");
                    if(callback != null)
                        callback.execute(CallbackResult.SUCCESS);
                }
            }
        }.execute();
    }
    
    /**
     * 加载更多悬赏参加人员
     * 
     * @param pageIndex
     *            - 页码
     * @param targetId
     *            悬赏id
     */
    public void loadMoreRewardMember(Activity context, int pageIndex, long targetId, LoadCallback callback) {
        // Public entry that delegates unchanged to the private loader.
        loadRewardMemberList(context, pageIndex, targetId, callback);
    }
    
    /**
     * Same URL resource as applyReward, but fetched with GET to list one page of applicants
     * instead of applying.
     */
    private void loadRewardMemberList(final Activity context, final int pageIndex, final long targetId,
            final LoadCallback callback) {
        new AbstractHttpAsyncTask(context) {
            
            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("rewardId", String.valueOf(targetId)));
                params.add(new BasicNameValuePair("page", String.valueOf(pageIndex)));
                // Page size is fixed at 10 entries per request.
                params.add(new BasicNameValuePair("pageSize", String.valueOf(10)));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_care_reward_apply;
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != RESULT_SUCCESS) {
                    if (callback != null) {
                        callback.execute(CallbackResult.ERROR);
                    }
                } else {
                    // A successful response with a blank body triggers no callback at all.
                    if (StringUtil.isNotBlank(entityStr)) {
                        // The whole body is parsed as one Volunteers object, not as a list.
                        Volunteers model = GsonUtils.fromJson(entityStr, Volunteers.class);
                        if (callback != null) {
                            callback.execute(CallbackResult.SUCCESS, model);
                        }
                    }
                }
            }
        }.execute();
    }
    
    public class LoadDataAsyncTask extends AbstractHttpAsyncTask{
        @SuppressLint("SimpleDateFormat")
        private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private Long lastLoadTime = null;
        private LoadCallback callback;
        /**
         * Passed on as the params of manager.list when the cache is re-read after saving.
         */
        private String myCity = null;
        private Activity ctx;
        
        public LoadDataAsyncTask(Activity ctx, Long lastLoadTime, String myCity, LoadCallback callback) {
            super(ctx);
            this.ctx = ctx;
            this.lastLoadTime = lastLoadTime;
            this.callback = callback;
            this.myCity = myCity;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }
        
        @Override
        protected List<NameValuePair> getRequestParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Only added when a previous refresh time exists.
            if(lastLoadTime != null)
                params.add(new BasicNameValuePair("refreshTime", df.format(new Date(lastLoadTime)))); //初次加载不需要传时间
            return params;
        }
        
        @Override
        protected int getUrlResource() {
            return R.string.web_care_reward;
        }

        
        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            if(result != RESULT_SUCCESS){
                if(callback != null){
                    callback.execute(CallbackResult.ERROR);
                }   
            }else{
                List<RewardItem> models = new ArrayList<RewardItem>();
                try {
                    // The body must hold "systemTime" and "list". The server's systemTime, not the
                    // device clock, becomes the next refreshTime. A missing key throws, is printed
                    // below, and the callback gets ERROR.
                    JSONObject resultJo = new JSONObject(entityStr);
                    long loadTime = resultJo.getLong("systemTime");
                    JSONArray ja = resultJo.getJSONArray("list");
                    for (int i = 0; i < ja.length(); i++) {
                        models.add(GsonUtils.fromJson(ja.getJSONObject(i).toString(), RewardItem.class));
                    }
                    // removeAll is false, so new rewards are merged into the cache. The refresh
                    // operation is saved with the server time. isExecuteLoadResult is false, so
                    // the callback receives the full cached list re-read for myCity. An empty list
                    // still updates the refresh time but produces no callback.
                    CacheNativeService.addCache(ctx.getApplication(),
                            models, 
                            CareRewardManager.getInstance(ctx.getApplication()),
                            false,
                            true, 
                            new RefreshOperation(RefreshOperation.LOAD_CARE_REWARD, loadTime),
                            callback, 
                            false, 
                            myCity 
                    );
                }catch (Exception e) {
                    // Covers JSON parsing errors and anything thrown while starting the cache
                    // task, not failures inside its background work.
                    e.printStackTrace();
                    if(callback != null){
                        callback.execute(CallbackResult.ERROR);
                    }
                }
            }
        }
    }
    
    /**
     * 加载详情，并更新本地数据
     */
    public class LoadDataDetailAsyncTask extends AbstractHttpAsyncTask{
        private Long id = null;
        private LoadCallback callback;
        
        public LoadDataDetailAsyncTask(Activity context, Long id, LoadCallback callback) {
            super(context);
            this.id = id;
            this.callback = callback;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
            return null;
        }

        @Override
        protected int getUrlResource() {
            // This URL template carries a "1$" placeholder that getUrl fills with the reward id.
            return R.string.web_care_reward_detail;
        }
        
        @Override
        protected String getUrl() {
            return super.getUrl().replace("1$", id+"");
        }
        
        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }
        @Override
        protected void onPostExecute(Integer result) {
            if(result != RESULT_SUCCESS){
                if(callback != null){
                    callback.execute(CallbackResult.ERROR);
                }   
            }else{
                // The whole body is parsed as a single RewardItem and handed to the callback
                // without caching it.
                RewardItem model = GsonUtils.fromJson(entityStr, RewardItem.class);
                if(callback != null){
                    callback.execute(CallbackResult.SUCCESS,model);
                }
            }
        }
    }
    
    
    
    /**
     * Forwards a reward to chosen users. It shows a blocking progress dialog, posts the request
     * and, on success, closes the calling activity.
     */
    public void transferReward(final long rewardId,
            final String reason, final List<String> userIdList, final Activity act) {
      new AbstractHttpAsyncTask(act) {
          
          // Created in onPreExecute and dismissed first thing in onPostExecute, so the dialog
          // covers the whole request.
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
              params.add(new BasicNameValuePair("rewardId", rewardId+""));
              if(userIdList!=null){
                for(String id : userIdList){
                    // One noticeUser pair per id, so a list of two users yields two noticeUser
                    // parameters.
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
              return R.string.web_care_reward_transfer;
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
                  ToastUtil.showToast(context, "分享成功");
                  // Finishes the activity that started the forward once the server accepts it.
                  act.finish();
              }
          }
      }.execute();
  }
}
