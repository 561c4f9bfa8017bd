/*
 * Wraps three news endpoints in AbstractHttpAsyncTask subclasses: fetching one news item by id,
 * adding or withdrawing the user's agreement with an item, and listing the users who agreed. Each
 * method starts its own task at once and reports through the callback it is given, after the base
 * class's onPostExecute has run. Non-success results of the agree and agree-list calls are shown
 * as a toast with the server's error message instead of reaching the callback.
 */
package org.galdarix.service;

import android.app.Activity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.News;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

public class NewsService {
    private static NewsService service;
    SimpleDateFormat sdf;
    
    public NewsService(){
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }
    
    /**
     * Returns one shared instance created lazily; the public constructor still lets callers build
     * separate ones.
     */
    public static NewsService getInstance(){
        if(service == null){
            service = new NewsService();
        }
        return service;
    }
    
    public void getNewsById(final Activity activity,final Long newsId,final LoadCallback loadCallback){
        new AbstractHttpAsyncTask(activity){
            @Override
            protected String getRequestMethod() {
                return "get";
            }
            @Override
            protected List<NameValuePair> getRequestParams() {
                return null;
            }          
            @Override
            protected String getUrl() {
                // Every occurrence of the text 1$ in the resolved URL is replaced by the news id;
                // the request itself carries no parameters.
                return super.getUrl().replace("1$", ""+String.valueOf(newsId));
            }
            @Override
            protected int getUrlResource() {
                return R.string.getNewsUrl;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The body is parsed into a News object with Gson and passed to the callback with
                // SUCCESS.
                News news= GsonUtils.fromJson(entityStr, News.class);
                loadCallback.execute(CallbackResult.SUCCESS,news);
            }
        }.execute();
    }
    public void agreeNews(final Activity activity,final Long id,final LoadCallback agreeLoadCallback,final Boolean isGood){
        new AbstractHttpAsyncTask(activity){
            @Override
            protected String getRequestMethod() {
                // isGood picks the action: true sends DELETE to the getNewsDelAgreeUrl resource,
                // false sends POST to getNewsAgreeUrl; the newsId parameter goes with both.
                return isGood?"delete":"post";
            }
            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("newsId", ""+String.valueOf(id)));
                return params;
            }
            @Override
            protected int getUrlResource() {
                return isGood?R.string.getNewsDelAgreeUrl:R.string.getNewsAgreeUrl;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result!=RESULT_SUCCESS){
                    ToastUtil.showToast(context, this.errorResponse.getMessage());
                }else{                
                    // The callback is optional and gets no arguments besides SUCCESS.
                    if(agreeLoadCallback!=null){
                        agreeLoadCallback.execute(CallbackResult.SUCCESS);
                    }
                }
            }
        }.execute();
    }
    public void loadAgreeUsers(final Activity activity,final Long newsId,final Boolean isAppend,final ListLoadCallback callback){
        new AbstractHttpAsyncTask(activity){
            @Override
            protected String getRequestMethod() {
                return "get";
            }
            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("newsId", ""+String.valueOf(newsId)));
                return params;
            }
            @Override
            protected int getUrlResource() {
                // Reads from the same resource the agree POST uses, here with GET.
                return R.string.getNewsAgreeUrl;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result!=RESULT_SUCCESS){
                    ToastUtil.showToast(context, this.errorResponse.getMessage());
                }else{
                    try{
                        JSONTokener jsonParser = new JSONTokener(entityStr);
                        List<UserInfo> userList = new ArrayList<UserInfo>();
                        // An empty body yields no token, so the callback gets an empty list
                        // instead of an error.
                        if (jsonParser.more()) {
                            JSONArray messageList = (JSONArray) jsonParser.nextValue();
                            for (int i = 0; i < messageList.length(); i++) {
                                // Each array element is taken back as a JSON string and mapped to
                                // UserInfo with Gson, keeping the server's order.
                                UserInfo user = GsonUtils.fromJson(messageList.getString(i), UserInfo.class);
                                userList.add(user);
                            }
                        }
                        if(callback!=null){
                            callback.execute(CallbackResult.SUCCESS,userList);
                        }
                    }catch(Exception ex){
                        // A parse failure is logged and shown as a toast; the callback is not run
                        // in that case.
                        Log.e("newsUser", "加载失败",ex);
                        ToastUtil.showToast(context, "加载失败");
                    }                   
                }
            }
        }.execute();
    }
}
