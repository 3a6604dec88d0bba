/*
 * Schedules local notifications for later delivery and cancels them, using the alarm service
 * together with the NotificationPublisher receiver. init must run first, because every other
 * method reads the stored activity for its context, resources and system services. addNotification
 * builds the notification at once, packs it and its id into a broadcast intent and sets a wake-up
 * alarm. When the alarm fires, the receiver posts the notification. cancleNotification rebuilds a
 * matching pending intent from the same id, so the alarm service can find the pending alarm and
 * drop it.
 */
package com.dallaza.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.feelingtouch.sharkstudio.lordsofchaos.R;
import com.dallaza.heroes.cpp.AppActivity;

public class NotificationMgr {
	private static final String SK_NOTIFY_TAG = "SKNotifyMgr";
	/**
	 * Set by init and null until then; every method here dereferences it.
	 */
	private static AppActivity mActivity = null;

	public static void init(AppActivity mainActivity) {
		mActivity = mainActivity;
		Log.i(SK_NOTIFY_TAG, "Notification Manager Init");
	}
	//delay unit is seconds
	public static void addNotification(int notifyID , String content , int delay){
		// The notification is built now, so its text and icon are fixed when it is scheduled, not
		// when it is delivered.
		Notification notification = generateNotification(content);
	    Intent notifyIntent = new Intent(mActivity, NotificationPublisher.class);
	    notifyIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifyID);
	    notifyIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
	    // The id doubles as the request code, so scheduling an id that is already pending updates
	    // that intent's extras through FLAG_UPDATE_CURRENT. Because the pending intents are equal,
	    // the new alarm replaces the old one instead of adding a second.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, notifyID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Elapsed realtime counts from boot, including sleep, so wall-clock changes don't shift
	    // it. For example, delay 60 gives now + 60000 + 5000, which is 65000 ms ahead. The 1000L
	    // keeps the multiplication in long arithmetic.
	    long futureInMs = SystemClock.elapsedRealtime() + delay*1000L + 5000;//extra 5s on top of the requested delay
	    AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMs, pendingIntent);
	    Log.i(SK_NOTIFY_TAG, "Add Notification ID[" + notifyID + "] Delay [" + delay + "] Content[" + content + "]");
	}
	
	public static void cancleNotification(int notifyID){
		Intent notifyIntent = new Intent(mActivity, NotificationPublisher.class);
	    notifyIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifyID);
	    // Intent equality ignores extras, so this cancel matches the scheduled alarm through the
	    // receiver class and the id used as request code.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, notifyID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	    Log.i(SK_NOTIFY_TAG, "Cancel Notification ID[" + notifyID + "]");
	}
	
	private static Bitmap genNotificationImageFactor(Bitmap image_)
	{
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// Targets 64 density-independent pixels square; for example, density 2.0 gives 128x128
		// pixels. The false argument turns off filtering when scaling.
		int intendWidth = (int)(64.0f * dm.density);
		int intendHeight = (int)(64.0f * dm.density);
		
		Bitmap scaledImage = Bitmap.createScaledBitmap(image_, intendWidth, intendHeight, false);
				
		return scaledImage;
	}

	private static Notification generateNotification(String content) {

		Intent notificationIntent = new Intent(mActivity, AppActivity.class);
		// Tapping opens AppActivity. Request code 0 and flags 0 mean every notification built here
		// shares this same pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, notificationIntent, 0);

		Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.icon);
		icon = genNotificationImageFactor(icon);

		Notification.Builder notification = new Notification.Builder(mActivity);
		notification.setContentTitle(mActivity.getString(R.string.app_name));
		notification.setSmallIcon(R.drawable.gcm_icon);
		notification.setLargeIcon(icon);
		// BigTextStyle lets long content show in full when the notification is expanded, while
		// setContentText supplies the collapsed single line.
		notification.setStyle(new Notification.BigTextStyle().bigText(content));
		notification.setContentText(content);
		// Auto-cancel removes the notification from the shade once it is tapped.
		notification.setAutoCancel(true);
		notification.setDefaults(Notification.DEFAULT_SOUND);
		notification.setContentIntent(contentIntent);

		return notification.build();
	}
}
