/*
 * Opens XmppConflictDialogActivity when the "xmpp.action.conflict" broadcast arrives; other
 * actions are ignored.
 */
package org.galdarix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.galdarix.activitys.XmppConflictDialogActivity;

/**
 * 接收服务的读取同一用户在不同设备上面登陆的 提示.
 */
public class XmppConflictReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("xmpp.action.conflict")){
			// 跳转到同一用户在其他设备登陆的提示页面
			Intent i = new Intent(context,XmppConflictDialogActivity.class);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
