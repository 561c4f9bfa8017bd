/*
 * Shows a dialog screen that signs the user out. onStart binds to RemoteService, and the
 * connection stores an IXmppManager proxy. The OK button and onStop both call logout, which runs
 * at most once per instance: it disconnects through the proxy if it is bound, calls removeAll on
 * getSp(), starts LoginActivity in a cleared task and finishes.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import org.galdarix.R;
import org.galdarix.aidl.IXmppManager;
import org.galdarix.services.RemoteService;

public class XmppConflictDialogActivity extends BaseActivity {



	private Button dialogOK;
	private IXmppManager xmppManager;
	/**
	 * Set on the first logout call, so a tap on OK followed by onStop does not log out and open
	 * the login screen twice.
	 */
	private boolean loggedOut;
	private XmppServiceConnect serviceConnect = new XmppServiceConnect();

    private class XmppServiceConnect implements ServiceConnection {


        public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this callback runs, xmppManager stays null, and a logout in that window skips
			// the remote disconnect.
			xmppManager = IXmppManager.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
        	xmppManager = null;
        }
    };


	@Override
	public void initView() {
		dialogOK = (Button) findViewById(R.id.dialogOK);
		dialogOK.setOnClickListener(this);
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.dialogOK:
			logout();
			break;
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		logout();
	}

    @SuppressLint("InlinedApi")
	private void logout() {
    	if (loggedOut) {
    		return;
    	}
    	loggedOut = true;
    	try {
			if (xmppManager != null) {
				xmppManager.disconnect();
			}
		} catch (RemoteException e) {
		}
		this.getSp().removeAll();
		Intent toLogin = new Intent(this, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK removes the existing back stack, leaving LoginActivity as the
		// only screen. NEW_TASK is also required because the start goes through the application
		// context.
		toLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		application.startActivity(toLogin);
		finish();
    }

    @Override
    protected void onStart() {
    	super.onStart();
		bindService(new Intent(this, RemoteService.class), serviceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the binding made with this same connection object in onStart.
    	unbindService(serviceConnect);
    }

	@Override
	protected int getContentView() {
		return R.layout.activity_dialog;
	}

}
