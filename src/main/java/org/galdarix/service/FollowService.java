/*
 * Adds or removes a follow relation for a target given by id and type. addFollow posts both values
 * as form parameters. cancelFollow sends DELETE with the id placed into the URL and the type as a
 * parameter. Each method toasts the outcome and calls the callback with SUCCESS or ERROR, so a
 * non-null callback is required.
 */
package org.galdarix.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.ToastUtil;

public class FollowService {
    
    private static FollowService instance=null;
    
    private FollowService(){
    }  
    
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static FollowService getInstance(){
        if(instance==null){
            instance=new FollowService();
        }
        return instance;
    }
    
    /**
     * 添加关注
     * @param targetId 关注对象id
     * @param targetType 关注对象类型
     */
    public void addFollow(final Activity context,final Long targetId,final Integer targetType,final LoadCallback callback){
        
        new AbstractHttpAsyncTask(context) {

            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected int getUrlResource() {
                return R.string.addFollowUrl;
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> pairs=new ArrayList<NameValuePair>();
                // String.valueOf on a null Long yields the text "null", which is then sent as is.
                pairs.add(new BasicNameValuePair("targetId",String.valueOf(targetId)));
                pairs.add(new BasicNameValuePair("targetType",String.valueOf(targetType)));
                return pairs;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(result!=RESULT_SUCCESS){
                    // Uses the server's message when one was parsed; otherwise it shows a fixed
                    // network-failure hint.
                    ToastUtil.showToast(context, errorResponse!=null?errorResponse.getMessage():"关注失败，请检查网络重试");
                    // The callback is invoked without a null check, so callers must always pass
                    // one.
                    callback.execute(CallbackResult.ERROR);
                }else{
                    ToastUtil.showToast(context, "关注成功");
                    callback.execute(CallbackResult.SUCCESS);
                }
            }
        }.execute();
    }
    
    /**
     * 取消关注
     * @param targetId 关注对象id
     * @param targetType 关注对象类型
     */
    public void cancelFollow(final Activity context,final Long targetId,final Integer targetType,final LoadCallback callback){
        
        new AbstractHttpAsyncTask(context) {

            @Override
            protected String getRequestMethod() {
                return "delete";
            }

            @Override
            protected int getUrlResource() {
                return R.string.cancelFollowUrl;
            }

            @Override
            protected String getUrl() {
                // Every literal "1$" in the URL template is replaced by the target id, for example
                // "1$" becomes "7" for id 7.
                return super.getUrl().replace("1$", String.valueOf(targetId));
            }
            
            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> pairs=new ArrayList<NameValuePair>();
                // Only the type travels as a parameter; the id is already in the URL.
                pairs.add(new BasicNameValuePair("targetType",String.valueOf(targetType)));
                return pairs;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(result != RESULT_SUCCESS){
                    // Falls back to a fixed hint when no error body was parsed.
                    ToastUtil.showToast(context, errorResponse!=null?errorResponse.getMessage():"取消关注失败，请检查网络重试");
                    // As with addFollow, the callback must not be null here.
                    callback.execute(CallbackResult.ERROR);
                }else{
                    ToastUtil.showToast(context, "取消关注成功");
                    callback.execute(CallbackResult.SUCCESS);
                }
            }
        }.execute();
    }
}
