/*
 * Receives the alarm broadcast scheduled by NotificationMgr and posts the prebuilt notification
 * carried in the intent, under the id carried with it.
 */
package com.dallaza.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {
	/**
	 * Extra keys shared with NotificationMgr; the sender and this receiver must use the same
	 * strings.
	 */
	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";
	private static String SK_PUBLISHER_TAG = "SKNotifyPublisher";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(SK_PUBLISHER_TAG, "Publish Notify Context [" + (context == null ? 0 : 1) + "]");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// A missing id falls back to 0. Posting again under an id that is already shown replaces
		// that notification.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		notificationManager.notify(id, notification);
		Log.i(SK_PUBLISHER_TAG, "Publish Notify ID [" + id + "]");
	}
}
