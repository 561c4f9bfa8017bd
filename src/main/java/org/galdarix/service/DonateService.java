/*
 * Fetches one page of clothing-donation entries and hands the parsed List<DonateInfo> to a
 * LoadCallback. The group URL is used when a positive group id is given; otherwise the nearby URL
 * is used. The task adds a fixed page size and the stored coordinates to the caller's page
 * parameter before the request is sent.
 */
package org.galdarix.service;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.DonateInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;

/**
 * 捐衣数据服务
 * */
public class DonateService{

    private static DonateService instance;
    
    private DonateService(){}
    
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static DonateService getInstance(){
        if(instance==null){
            instance=new DonateService();
        }
        return instance;
    }
    
    /**
     * 公益捐衣列表
     * @param act Activity
     * @param page 页码
     * @param groupId 所在群组ID
     * @param callback 回调
     * */
    public void loadDonateList(Activity act, int page, Long groupId, LoadCallback callback){
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page",String.valueOf(page)));
        
        // A null, zero or negative groupId selects the nearby list and sends no groupId.
        if(groupId != null && groupId > 0){
            params.add(new BasicNameValuePair("groupId","" + groupId));
            new LoadJobListAsyncTask(act,params,R.string.web_donate_group,callback).execute();
        }else{
            new LoadJobListAsyncTask(act,params,R.string.web_donate_near,callback).execute();
        }
    }

    public class LoadJobListAsyncTask extends AbstractHttpAsyncTask{
        private List<NameValuePair> params = null;
        private int urlResource = 0;
        private LoadCallback callback;
        
        public LoadJobListAsyncTask(Activity context, List<NameValuePair> params, int urlResource, LoadCallback callback) {
            super(context);
            this.callback = callback;
            this.params = params;
            this.urlResource = urlResource;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }
        
        @Override
        protected List<NameValuePair> getRequestParams() {
            // The stored coordinate pair is sent with index 0 as lng and index 1 as lat.
            String[] coordinate = getSp().getCoordinate();
            // Appends to the list handed to the constructor, so page and any groupId come before
            // pageSize, lng and lat.
            params.add(new BasicNameValuePair("pageSize","10"));
            params.add(new BasicNameValuePair("lng",coordinate[0]));
            params.add(new BasicNameValuePair("lat",coordinate[1]));
            
            return params;
        }
        
        @Override
        protected int getUrlResource() {
            return urlResource;
        }

        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result != RESULT_SUCCESS){
                if(callback != null){
                    // On failure the callback receives the server's error message as its second
                    // argument.
                    callback.execute(CallbackResult.ERROR,errorResponse.getMessage());
                }   
            }else{
                // TypeToken keeps the element type so Gson builds a List of DonateInfo rather than
                // untyped maps.
                List<DonateInfo> resultList = GsonUtils.fromJson(entityStr, new TypeToken<List<DonateInfo>>(){});
                if(callback != null){
                    callback.execute(CallbackResult.SUCCESS,resultList);
                }
            }
        }
    }
}
