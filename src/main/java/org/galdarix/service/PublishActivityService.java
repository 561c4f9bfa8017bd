/*
 * Posts the caller's parameters to the publish-activity endpoint as a MIME request, with a
 * progress dialog open for the whole call. The result picks the feedback: success and timeout show
 * a toast and report SUCCESS or ERROR to the callback, and any other result shows a dialog with
 * the server's error message.
 */
package org.galdarix.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.List;

import org.apache.http.NameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.PublishActivityActivity;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.DialogFactory;

public class PublishActivityService {
     private static PublishActivityService service;
     
     public static PublishActivityService getInstance(){
    	 if(service==null){
    		 service= new PublishActivityService();
    	 }
    	 return service;
     }
     public void startTask(final PublishActivityActivity activity,
    		 final List<NameValuePair> params,
    		 final LoadCallback loadCallback){
    	 new AbstractMIMEHttpPostAsyncTask(activity) {
    		 private ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd=new ProgressDialog(activity);
				pd.setTitle("请稍等");
				pd.setMessage("loading...");
				pd.show();
			}
			@Override
    		 protected List<NameValuePair> getRequestParams() {
    			 // The parameter list is sent exactly as the caller built it.
    			 return params;
    		 }
    		 
    		 @Override
    		 protected int getUrlResource() {
    			return R.string.web_publish_activity;
    		}
    		 
    		 @Override
    		 protected List<NameValuePair> getDefinedHttpRequestHeader() {
    			return null;
    		}
    		 @Override
    		 protected void onPostExecute(Integer result) {
    			 // loadCallback is called unguarded on the success and timeout branches, so it
    			 // must be non-null.
    			 switch (result) {
					case RESULT_SUCCESS:
						Toast.makeText(activity, "发布活动成功", Toast.LENGTH_LONG).show();
						loadCallback.execute(CallbackResult.SUCCESS);
						break;
					case RESULT_TIME_OUT:
						Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
						loadCallback.execute(CallbackResult.ERROR);
						break;

					default:
						DialogFactory.ToastDialog(context, "发布活动", errorResponse.getMessage(),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
						break;
				}
				// Dismissed after the switch, so the dialog closes on every result.
				pd.dismiss();
    		 };
		}.execute();
     }
}
