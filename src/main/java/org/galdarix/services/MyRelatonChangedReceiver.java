/*
 * Reacts to two XMPP broadcasts by reloading the current user's relations through UserService,
 * with no callback. A contact change reloads the "user" set and a group change reloads the "group"
 * set; other actions are ignored.
 */
package org.galdarix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.galdarix.activitys.YGMApplication;
import org.galdarix.service.UserService;

/**
 * 接收服务的广播消息：通知各个控件更新数据.
 */
public class MyRelatonChangedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RelationChanged",context.getApplicationContext().getClass().getName());
		// The cast expects the application object to be YGMApplication; any other class throws
		// ClassCastException.
		YGMApplication app=(YGMApplication)context.getApplicationContext();
		if(intent.getAction().equals("xmpp.action.contacter.changed")){
			UserService.getInstance(app).loadMyRelation(app,"user",null);
		}else if(intent.getAction().equals("xmpp.action.group.changed")){
			UserService.getInstance(app).loadMyRelation(app,"group",null);
		}
	}

	

}
