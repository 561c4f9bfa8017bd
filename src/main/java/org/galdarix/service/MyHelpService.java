/*
 * Fetches one page of the user's help entries over HTTP, caches it locally and hands the list to a
 * ListLoadCallback. Two stored times steer paging: the refresh time saved under LOAD_MY_HELP
 * selects newer entries on a fresh load, and the last page time in shared settings selects older
 * entries on an append. A non-empty reply updates the page time and goes through
 * CacheNativeService before success is reported; an empty or unreadable reply reports ERROR with
 * the list MyHelpManager already holds.
 */
package org.galdarix.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.MyHelpActivity;
import org.galdarix.bean.MyHelpInfo;
import org.galdarix.bean.MyHelpInfoDetail;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.ReflectionUtil;
import org.galdarix.manager.MyHelpManager;
import org.galdarix.manager.RefreshOperationManager;

public class MyHelpService {

	public void getHelpList(final MyHelpActivity activity,final Boolean isAppend,final ListLoadCallback callback){
		new AbstractHttpAsyncTask(activity){
			@Override
			protected String getRequestMethod() {
				return "get";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params =  new ArrayList<NameValuePair>();
				Long refreshTime = RefreshOperationManager.getInstance(activity.getApplication()).getRefreshOperationTimeById(RefreshOperation.LOAD_MY_HELP);
				// With no refresh time stored, the request goes out with a null parameter list
				// rather than an empty one.
				if(refreshTime==null){
					params = null;
				}else{
					// A fresh load sends refreshTime and an append sends pageTime; a stored zero
					// is left out.
					if(refreshTime != 0 && ! isAppend){
						params.add(new BasicNameValuePair("refreshTime", ""+refreshTime));
					}
					Long pageTime = getSp().getMyHelpLastPageTime();
					if (pageTime != 0 && isAppend) {
						params.add(new BasicNameValuePair("pageTime", "" + pageTime));
					}
				}
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_my_help;
			}
			@Override
			protected void onPostExecute(Integer result) {
				try {
					final MyHelpInfo info=ReflectionUtil.toObject(this.entityStr, MyHelpInfo.class);
					if(info.getData() != null && ! info.getData().isEmpty()){
						// Keeps the oldest createTime of the page, e.g. entries at 500, 300 and
						// 800 ms give 300, so the next append asks for entries before it.
						Long lastTime = Long.MAX_VALUE;
						for(MyHelpInfoDetail detail : info.getData()){
							lastTime = lastTime > detail.getCreateTime().getTime() ? detail.getCreateTime().getTime() : lastTime;
						}
						getSp().putMyHelpLastPageTime(lastTime);
						CacheNativeService.addCache(activity.getApplication(), 
    							info.getData(), 
    							MyHelpManager.getInstance(activity.getApplication()),
    							false, 
    							false, 
    							null, 
    							new LoadCallback(){
									@Override
									public void execute(CallbackResult result,Object... args) {
										callback.execute(CallbackResult.SUCCESS, (List<MyHelpInfoDetail>)args[0]);
										// The refresh time is saved only after the callback has
										// run, and uses the server's systemTime rather than the
										// device clock.
										RefreshOperationManager.getInstance(activity.getApplication()).
	                							saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_MY_HELP, info.getSystemTime()));
									}
		    						
		    					},
		    					false);
					}else{
						callback.execute(CallbackResult.ERROR, MyHelpManager.getInstance(activity.getApplication()).list());
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.execute(CallbackResult.ERROR, MyHelpManager.getInstance(activity.getApplication()).list());
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
}
