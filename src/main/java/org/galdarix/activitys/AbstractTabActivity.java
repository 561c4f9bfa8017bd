/*
 * Adds logout and exit options to the options menu of tab screens, and keeps RemoteService bound
 * while the activity exists. Binding starts in onStart. When the service connects, its binder
 * becomes the xmppManager shared by the menu actions, and LoginXmppTask logs in with the stored
 * user id and password. Logout and exit both disconnect through that manager if it is bound.
 * Logout then clears preferences and returns to LoginActivity; exit calls exit.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;

import org.galdarix.R;
import org.galdarix.aidl.IXmppManager;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.services.RemoteService;

public abstract class AbstractTabActivity extends BaseActivity {

	/**
	 * Null until the service connects and again after it disconnects, which is why both menu
	 * actions check it before disconnecting.
	 */
	private IXmppManager xmppManager;
	private XmppServiceConnect serviceConnect = new XmppServiceConnect();
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are matched in onOptionsItemSelected, so changing one here means
		// changing it there too.
		menu.add(0, 1, 1, getString(R.string.logout));
		menu.add(0, 2, 2, getString(R.string.exit));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			logout();
			return true;
		case 2:
			confirmExit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	@SuppressLint("InlinedApi")
	protected void logout() {
		// A RemoteException from disconnect is caught and ignored, so logout always goes on to
		// clear state and switch screens.
		try {
			if(xmppManager != null){
				xmppManager.disconnect();
			}
		} catch (RemoteException e) {
		}
		// Clears every stored preference, including the user id and password that LoginXmppTask
		// reads.
		getSp().removeAll();
		((YGMApplication) getApplication()).getImageLoader().clearMemoryCache();
		Intent intent = new Intent(this, LoginActivity.class);
		// The clear-task flag leaves LoginActivity as the only activity in the new task, and
		// finish removes this one as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void confirmExit() {
		new AlertDialog.Builder(this).setTitle("确定退出吗?")
				.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (xmppManager != null) {
								xmppManager.disconnect();
							}
						} catch (RemoteException e) {
						}
						exit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * 启动XMPP服务
	 *
	 */
	private class XmppServiceConnect implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Assigned before the task is started, so the task's calls go to the freshly bound
			// manager.
			xmppManager = IXmppManager.Stub.asInterface(service);
			new LoginXmppTask().execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			xmppManager = null;
		}
		
		
	}
	
	/**
	 * 异步登录XMPP服务
	 *
	 */
	private class LoginXmppTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				SharePreferenceUtil sp = SharePreferenceUtil.getInstance(getApplication());
				Long userId = sp.getUserId();
				String ofPassword = sp.getOfPassword();
				// Login runs only with a non-zero user id and a non-empty stored password;
				// otherwise the task returns null without connecting.
				if (userId != 0l && StringUtil.isNotEmpty(ofPassword)) {
					xmppManager.createConnection();
					xmppManager.connect();
					xmppManager.login(userId, Encrypter.decrypt(ofPassword));
				}
			} catch (Exception e) {
			}
			return null;
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binds through the application context; onDestroy unbinds the same connection object.
		getApplication().bindService(new Intent(this, RemoteService.class), serviceConnect, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplication().unbindService(serviceConnect);
	}
	
}
