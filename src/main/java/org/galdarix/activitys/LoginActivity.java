/*
 * Login screen that sends an encrypted login request and handles the reply. Account and password
 * are typed in or picked from a popup of stored accounts. loginClick builds a JSON payload with
 * the encrypted password, and a fresh HTTP task adds an encrypted server time. The task then
 * Base64-encodes the whole JSON into one "params" form field and posts it. On HTTP 200 the token
 * cookie and the user JSON are saved and the account history is updated. The screen then returns
 * RESULT_OK to a caller that came from the welcome screen, or opens WelcomeActivity. paramo and
 * params are shared between loginClick and the task, so loginClick has to fill them before the
 * task builds its request.
 */
package org.galdarix.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.activitys.setting.ForgetPwdActivity;
import org.galdarix.bean.AccountHistory;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.AbstractHttpSyncTask;
import org.galdarix.common.security.Base64Util;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.UmengUpdateUtil;
import org.galdarix.manager.AccountHistoryManager;

public class LoginActivity extends BaseActivity {
	private Button btn_regesiter;
	private Button btn_login;
	private EditText field_username;
	private EditText field_password;
	/**
	 * Login payload: loginName and password are set in loginClick, and validTime is added later
	 * inside the task.
	 */
	private JSONObject paramo = null;
	private List<NameValuePair> params;
	private TextView loginHistoryBtn;
	private PopupWindow pw;
	private LinearLayout loginAccountLayout;
	private LinearLayout loginContainer;
	private AccountHistoryManager accountHistoryManager;
	/**
	 * Stored accounts; the popup adapter holds this same list, so its deletions also change this
	 * field's contents.
	 */
	private List<AccountHistory> ahs;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateUtil.umengUpdateAgent(mContext);
	}

	@Override
	public void initView() {
		field_username = (EditText) findViewById(R.id.login_accounts);
		field_password = (EditText) findViewById(R.id.login_password);
		// Pre-fills the last account kept in shared preferences, when there is one.
		if(getSp().getAccount()!=null){
			field_username.setText(getSp().getAccount());
		}
		btn_login = (Button) findViewById(R.id.login_btn);
		btn_regesiter = (Button) findViewById(R.id.userRegesiterBtn);
		btn_login.setOnClickListener(this);
		btn_regesiter.setOnClickListener(this);
		loginHistoryBtn = (TextView) findViewById(R.id.loginHistoryBtn);
		loginHistoryBtn.setOnClickListener(this);
		loginAccountLayout=(LinearLayout) findViewById(R.id.loginAccountLayout);
		loginContainer=(LinearLayout) findViewById(R.id.loginContainer);
		// Must run after loginHistoryBtn is found, since it may hide that button.
		initAccountHis();
		
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.loginHistoryBtn:
			// The popup is built on the first open only; the arrow turns up here, and the dismiss
			// listener turns it back down.
			initAccountHisPopup();
			loginHistoryBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up1,0,0,0);
			// Shifts the popup left by the account row's left offset: a row at left 20 px moves
			// the popup 20 px to the left.
			pw.showAsDropDown(loginAccountLayout,-loginAccountLayout.getLeft(),0);
			break;
		case R.id.login_btn:
			loginClick();
			break;
		case R.id.userRegesiterBtn:
			regClick();
			break;
		case R.id.forgetPwdBtn:
			Intent intent=new Intent(this,ForgetPwdActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void loginClick() {
		String accounts = field_username.getText().toString();
		String password = field_password.getText().toString();
		paramo = new JSONObject();
		try {
			paramo.put("loginName", accounts);
			// A JSONException here is only printed, and the request is still sent with whatever
			// the payload holds.
			paramo.put("password", Encrypter.encrypt(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new list on each click keeps an earlier "params" entry from being sent again.
		params = new ArrayList<NameValuePair>();
		getTask().execute();
	}

	public void regClick() {
		Intent intent = new Intent(LoginActivity.this,
				UserRegisterActivity.class);
		startActivity(intent);
	}

	private void initAccountHis(){
		accountHistoryManager=AccountHistoryManager.getInstance(application);
		ahs=accountHistoryManager.list();
		// Hides the history button when no account is stored or no server config is saved.
		if(CollectionUtil.isEmpty(ahs) || StringUtil.isEmpty(SharePreferenceUtil.getInstance(getApplication()).getServerConfig())){
			loginHistoryBtn.setVisibility(View.GONE);
		}
	}

	private void initAccountHisPopup() {
		if(pw==null){
			View layout=getLayoutInflater().inflate(R.layout.dialog_menu, null);
			final ListView popupList = (ListView) layout.findViewById(R.id.popup_list);
			// The adapter gets the same ahs list, so deletions in the popup change what this
			// activity holds.
			popupList.setAdapter(new AccountHistoryAdapter(ahs));
			
			popupList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					// The entry is taken from the tag set in getView, not looked up by position.
					AccountHistory ah=(AccountHistory) v.findViewById(R.id.accountHistoryAccount).getTag();
					field_username.setText(ah.getAccount());
					// Stored passwords are kept encrypted and are decrypted back into the field
					// here.
					field_password.setText(Encrypter.decrypt(ah.getPassword()));
					pw.dismiss();
				}
			});
			// Measures the list with unspecified size constraints before the popup is created.
			popupList.measure(0,0);
			// The popup is as wide as the login container and as tall as its content; the last
			// argument makes it focusable, so it takes touches and the back key.
			pw=new PopupWindow(layout,loginContainer.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT,true);
			pw.setOutsideTouchable(true);
			pw.setTouchable(true);
			// Needs a background drawable for touches outside the popup to dismiss it.
			pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.solid_border_lrb));
			pw.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss() {
					loginHistoryBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down1,0,0,0);
				}
			});
		}
	}
	
	/**
	 * A new task is built for every login attempt.
	 */
	private AbstractHttpAsyncTask getTask() {
		return new AbstractHttpAsyncTask(this) {
			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is shown before the request, and onPostExecute dismisses it first
				// whatever the result.
				pd=new ProgressDialog(LoginActivity.this);
				pd.setTitle("请稍等");
				pd.setMessage("正在登录...");
				pd.show();
			}

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				String param = null;
				// fetch the server time to include as validTime
				String systime=new AbstractHttpSyncTask(LoginActivity.this){

					@Override
					protected String getRequestMethod() {
						return "get";
					}

					@Override
					protected List<NameValuePair> getRequestParams() {
						return new ArrayList<NameValuePair>();
					}

					@Override
					protected int getUrlResource() {
						return R.string.web_system_time_url;
					}

					@Override
					protected List<NameValuePair> getDefinedHttpRequestHeader() {
						return null;
					}
				}.doTask();
				try {
					// validTime is encrypted like the password, then the full JSON's UTF-8 bytes
					// are Base64-encoded and read back as a UTF-8 string.
					paramo.put("validTime", Encrypter.encrypt(systime));
					param = new String(
							Base64Util.encode(paramo.toString().getBytes(
									"UTF-8")), "UTF-8");

				} catch (Exception e) {
					e.printStackTrace();
				}
				// If encoding threw, param is still null and the field is added with a null value.
				params.add(new BasicNameValuePair("params", param));

				return params;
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
				pd.dismiss();
				
				switch (result) {
				case HttpStatus.SC_OK:
					// The token is saved before the user JSON is parsed, so a parse failure still
					// leaves it stored.
					getSp().setUserToken(getCookie("userToken"));
					

					// The user JSON arrives URL-encoded in the first Location header. A parse
					// failure is logged and reported, and navigation does not proceed.
					Header header = response.getHeaders("Location")[0];
					try {
						String userStr = URLDecoder.decode(header.getValue(),"UTF-8");
						UserInfo userInfo = GsonUtils.fromJson(userStr, UserInfo.class);
						getSp().setUser(userInfo);
						// The history keeps the encrypted password, icon id and user id, which the
						// popup uses to refill the form and show the icon.
						accountHistoryManager.insertOrUpdate(field_username.getText().toString(), Encrypter.encrypt(field_password.getText().toString()), userInfo.getIconId(), userInfo.getId());
					} catch (Exception e) {
						Log.e("XMPP", "登录失败！", e);
						DialogFactory.ToastDialog(LoginActivity.this, "登录", "登录失败", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						return;
					}
					
					// A caller that passes from="welcome" receives RESULT_OK; any other caller
					// goes to WelcomeActivity, which is told the login screen sent it.
					if("welcome".equals(getIntent().getStringExtra("from"))){
						setResult(RESULT_OK);
						finish();
					}else{
						Intent intent = new Intent(LoginActivity.this,WelcomeActivity.class);
						intent.putExtra("from", "login");
						startActivity(intent);
						
						finish();
					}
					
					
					break;
				default:
					// RESULT_TIME_OUT shows a timeout message; any other status shows the message
					// from errorResponse.
					DialogFactory.ToastDialog(LoginActivity.this, "登录",
							(result==RESULT_TIME_OUT?"连接超时":errorResponse.getMessage()), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				}
			}
		};
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_login;
	}

	/**
	 * Rows are recycled through a holder kept in the view's tag, and each row can delete its own
	 * stored account.
	 */
	class AccountHistoryAdapter extends BaseAdapter{
		private List<AccountHistory> ahs;
		
		public AccountHistoryAdapter(List<AccountHistory> ahs) {
			this.ahs=ahs;
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(ahs);
		}

		@Override
		public Object getItem(int position) {
			return ahs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final AccountHistory ah=(AccountHistory) getItem(position);
			AccountHistoryPlaceHolder holder;
			if(view==null){
				view=getLayoutInflater().inflate(R.layout.list_item_account_history, null);
				holder=new AccountHistoryPlaceHolder();
				holder.accountHistoryAccount=(TextView) view.findViewById(R.id.accountHistoryAccount);
				holder.accountHistoryIcon=(ImageView) view.findViewById(R.id.accountHistoryIcon);
				holder.accountHistoryDelBtn=(TextView) view.findViewById(R.id.accountHistoryDelBtn);
				view.setTag(holder);
			}else{
				holder=(AccountHistoryPlaceHolder) view.getTag();
			}
			
			// Tags the account text view with its entry so that the item click listener can read
			// it back.
			holder.accountHistoryAccount.setTag(ah);
			holder.accountHistoryAccount.setText(ah.getAccount());
			YGMApplication.displayIcon(ImageUtil.getImageUrl(ah.getIconId(),"_42x42",LoginActivity.this), holder.accountHistoryIcon);
			// The listener is replaced on every bind, so a recycled row always deletes the entry
			// it currently shows.
			holder.accountHistoryDelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Removes the entry from the list and the database, then refreshes the list.
					ahs.remove(ah);
					accountHistoryManager.deleteById(ah.getId());
					// Clears both fields when the deleted account is the one typed in.
					if(ah.getAccount().equals(field_username.getText().toString())){
						field_username.setText("");
						field_password.setText("");
					}
					notifyDataSetChanged();
				}
			});
			return view;
		}
		
		/**
		 * Holds the row's views so that recycled rows skip findViewById.
		 */
		class AccountHistoryPlaceHolder{
			TextView accountHistoryAccount;
			ImageView accountHistoryIcon;
			TextView accountHistoryDelBtn;
		}
	}
}
