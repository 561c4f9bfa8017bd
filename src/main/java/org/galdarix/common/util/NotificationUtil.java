package org.galdarix.common.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import java.util.Calendar;

import org.galdarix.R;

@SuppressLint("NewApi")
public class NotificationUtil {

	private static final int REQUEST_CODE = 1;

	/** 上次铃声时间 */
	public static Calendar lastRing;

	/**
	 * 发送通知到系统信息栏
	 * 
	 * @param context
	 * @param cls
	 * @param bundle
	 * @param title
	 * @param contentText
	 * @param notifyId
	 */
	public static void notify(Context context, Class<?> cls, Bundle bundle, String title, String contentText,
			int notifyId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 构建跳转意图( 用来描述需要启动的组件以及数据)
		Intent intent = new Intent(context, cls);// 跳转的指定页面
		// NEW_TASK lets a non-Activity context start the page. CLEAR_TOP reuses an existing
		// instance of cls and finishes the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		// Extras take no part in PendingIntent matching, so the request code is the notification id.
		// Each notification id keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only swaps in
		// the newest bundle for the notification with the same id.
		PendingIntent pIntent = PendingIntent.getActivity(context, notifyId/*
																				 * PendingIntent
																				 * 相当于
																				 * Intent
																				 * 的容器
																				 */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT/* 更新 */);

		// 通过Notification.Builder来创建通知
		Calendar thisRing = Calendar.getInstance();
		// A notification within 5000 ms of the previous one is built without sound.
		Notification noti;
		// 通知 5S 内不响铃
		if (lastRing != null && thisRing.getTimeInMillis() - lastRing.getTimeInMillis() < 5000) {
			noti = new Notification.Builder(context)/* 链式编程 */.setContentTitle(title)
					.setContentText(contentText).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent).build();
		} else {
			noti = new Notification.Builder(context)/* 链式编程 */.setContentTitle(title)
					.setContentText(contentText).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent)// 设置PendingIntent
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build();
		}
		// This updates even when the notification was silent. Calls at 0s, 3s and 7s ring only
		// once, because each gap is under 5s.
		lastRing = thisRing;
		// This replaces any flags the builder set. Tapping removes the notification.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		// 显示通知
		nm.notify(notifyId, noti);
	}

	public static void cancelNotify(Context context, int notifyId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyId);
	}

}
