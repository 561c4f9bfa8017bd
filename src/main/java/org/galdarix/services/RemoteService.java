/*
 * Android service that hosts the XMPP manager and returns it as the binder to bound clients;
 * starting or destroying it only logs. The XmppManager is built in onCreate, so it exists before
 * any onBind call.
 */
package org.galdarix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.galdarix.aidl.IXmppManager;

public class RemoteService extends Service {

	private IXmppManager.Stub xmppManager;

	@Override
	public void onCreate() {
		Log.i("XMPP", "RemoteService create……");
		super.onCreate();
		// Built once per service instance; onBind returns this same object to every client.
		xmppManager = new XmppManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("XMPP", "RemoteService start……");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("XMPP", "RemoteService onbind……");
		return xmppManager;
	}

	@Override
	public void onDestroy() {
		Log.i("XMPP", "RemoteService destory……");
		super.onDestroy();
	}

}
