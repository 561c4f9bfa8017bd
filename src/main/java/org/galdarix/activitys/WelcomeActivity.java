/*
 * Splash screen that routes startup. Coming back from login it goes straight to loading relations.
 * Otherwise it starts RemoteService and fetches the server config, then either shows a start
 * button that opens login or, when a token is stored, runs an auto-login request. A successful
 * login stores the version and user, loads relations and updates the blacklist. Once relations
 * load, forwardPage sends an ACTION_VIEW launch to a detail screen chosen by URI path, or the main
 * frame opens. Both of those exits finish this activity.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.activitys.care.CareRewardDetailActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.IntentUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.db.SQLiteTemplate;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.InitServerService;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.galdarix.services.RemoteService;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Kept for the toast in the auto-login callback and for goMainPage's intent.
	 */
	private Context context;
	private String userToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_welcome;
	}


	@Override
	public void initView() {
		String from = getIntent().getStringExtra("from");
		// The login flow has already run, so the config fetch and auto-login are skipped.
		if("login".equals(from)){
			initMyRelation();
		}else{
			startService(new Intent(this, RemoteService.class));
			
			// 从后台服务器读取配置
			InitServerService.getInstance().getServerConfig(this, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					// The config is saved only on success with a non-empty first value.
					// onServerConfigInit runs for every result, so startup continues even when the
					// config request fails.
					if(result == CallbackResult.SUCCESS && obj.length > 0 && StringUtil.isNotEmpty(String.valueOf(obj[0]))){
						getSp().putServerConfig(String.valueOf(obj[0]));
					}
					
					onServerConfigInit();
				}
			});
		}
	}
	
	/**
	 * 根据intent中data的路径去转向不同的页面
	 * 如果是普通启动，则不转向任何页面，返回false
	 * @return 是否已转向
	 */
	@SuppressLint("NewApi")
	private boolean forwardPage() {
		Intent intent = getIntent();
		String action = intent.getAction();

		// Only ACTION_VIEW launches are forwarded. For example, a URI with path "/help" and query
		// id=5 opens HelpDetailActivity with "web.forward" true and an "id" extra.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			String path = data.getPath();
			
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("web.forward", true);
			if("/activity".equals(path)){
				forwardIntent.setClass(this, ActivityDetailActivity.class);
			}else if("/help".equals(path)){
				forwardIntent.setClass(this, HelpDetailActivity.class);
			}else if("/careReward".equals(path)){
				forwardIntent.setClass(this, CareRewardDetailActivity.class);
			}else{
				// An unknown path is not forwarded, and the caller opens the main page instead.
				return false;
			}
			
			Set<String> params = data.getQueryParameterNames();
			for(String param : params){
				// Every query parameter becomes an extra, with its type chosen by IntentUtil.
				IntentUtil.putAutotypeExtra(forwardIntent, param, data.getQueryParameter(param));
			}
			
			startActivity(forwardIntent);
			finish();
			return true;
		}
		return false;
	}

	private void onServerConfigInit(){
		userToken = getSp().getUserToken();
		// No stored token means no session, so the start button appears and startup waits for the
		// user. The login result comes back through onActivityResult.
		if(userToken == null){
			View startBtn = findViewById(R.id.start_btn);
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(this);
		}else{
			// Auto-login is posted to run 100 ms later on the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getAutoLoginTask().execute();
				}
			}, 100);
		}
	}
	
	@Override
	public void doOnClick(View view) {
		switch(view.getId()){
		case R.id.start_btn:
			goLoginPage();
			break;
		}
	}
	
	private void goLoginPage(){
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("from", "welcome");
		startActivityForResult(intent, Constants.RequestCode.REQUEST_LOGIN.value);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login continues; a cancelled login leaves the start button visible.
		if(resultCode == RESULT_OK && requestCode == Constants.RequestCode.REQUEST_LOGIN.value){
			findViewById(R.id.start_btn).setVisibility(View.GONE);
			initMyRelation();
		}
	}

	/**
	 * A GET request to the login URL with no parameters and no extra headers; the response body is
	 * read from entityStr.
	 */
	private AbstractHttpAsyncTask getAutoLoginTask() {
		return new AbstractHttpAsyncTask(this) {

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
				return R.string.web_login_url;
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// On success the version and user are stored in preferences before relations and
				// the blacklist load. Any parse failure shows a toast and returns to the login
				// page.
				switch(result){
				case RESULT_SUCCESS:
					try {
						JSONTokener jsonParser = new JSONTokener(entityStr);
		                JSONObject message = (JSONObject) jsonParser.nextValue();
		                getSp().setVersion(message.getString("version"));
		                String userStr = message.getJSONObject("user").toString();
		                UserInfo userInfo = GsonUtils.fromJson(userStr, UserInfo.class);
		                getSp().setUser(userInfo);
						initMyRelation();
						initMyBlacklist();
					} catch (Exception e2) {
						ToastUtil.showToast(context,"\u767b\u5f55\u5f02\u5e38");
						goLoginPage();
						
					}
					break;
				default:
					// Any other result shows a dialog, and dismissing it opens the main page
					// without a refreshed user.
					DialogFactory.ToastDialog(WelcomeActivity.this, "\u767b\u5f55", "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", new DialogInterface.OnClickListener() {  
						@Override
                        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 返回到主页面
							goMainPage();
                        }
                    });
					break;
				}
			}
			
		};
	}

	private void initMyRelation(){
		// The returned instance is discarded, so this call is made only to create the database
		// singleton before relations load.
		SQLiteTemplate.getInstance(application);
		UserService.getInstance(application).loadMyRelation(application, null, new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				// 先检查是否存在web页面转向的需要，否则直接转向主页面
				if(!forwardPage()){
					goMainPage();
				}
			}
		});
	}
	
	/**
	 * 增量更新我的黑名单
	 */
	private void initMyBlacklist() {
		BlacklistManager.getInstance(application).deltaUpdateBlacklist(application);
	}


	/**
	 * Finishes after starting the main frame, so pressing back there does not return to the
	 * splash.
	 */
	public void goMainPage(){
		Intent intent = new Intent(context, FrameActivity.class);
		startActivity(intent);
		finish();
	}

}
