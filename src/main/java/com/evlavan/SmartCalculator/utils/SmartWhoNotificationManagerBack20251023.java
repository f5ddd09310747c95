/*
 * Posts or removes one ongoing, low-importance notification that opens MainActivity when tapped.
 * Before building the notification, sendNotificationForNotiLink calls createChannel, so the
 * channel always exists before it is used. Both methods get the system NotificationManager through
 * getManager. Any exception is caught and logged, so callers never see a failure.
 */
package com.evlavan.SmartCalculator.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;

public class SmartWhoNotificationManagerBack20251023 {
	private static final String LOG_TAG1 = "SmartWhoNotificationManager";
	private static final String LOG_TAG2 = "CALC";

	private static final String MESSAGE_GROUP = "SmartCalculator";
	private static final String strChannelMsgQuickSettingID01 = "strChannelMsgSmartCalculatorID01";

	private static final int SHORTCUT_NOTIFICATION_01 = 1;

	public static void createChannel(Context context) {
	    // Notification channels exist only from Android 8.0 (API 26). On older versions this
	    // method does nothing, and the channel id passed to the builder later is ignored.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        try {
	            NotificationManager manager = getManager(context);
	            manager.createNotificationChannelGroup(new NotificationChannelGroup(MESSAGE_GROUP, MESSAGE_GROUP));
				
	            int importance = NotificationManager.IMPORTANCE_LOW; // 낮은 중요도 설정(소리/진동 없음)
	            
				// The channel id must match the one given to NotificationCompat.Builder below, or
				// the notification is posted to a channel that does not exist. Creating a channel
				// again with the same id does not make a duplicate.
				NotificationChannel channelQuickSettingMessage = new NotificationChannel(strChannelMsgQuickSettingID01, context.getString(R.string.app_name), importance);
				channelQuickSettingMessage.setDescription(context.getString(R.string.text_notif_msg));
				channelQuickSettingMessage.setGroup(MESSAGE_GROUP);

	            channelQuickSettingMessage.setLightColor(Color.GREEN);                  // 불빛 색상 설정
	            channelQuickSettingMessage.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	            channelQuickSettingMessage.setShowBadge(false);
				
				manager.createNotificationChannel(channelQuickSettingMessage);
	        } catch (Exception e) {
				Logger.e(LOG_TAG1, LOG_TAG2, e);
	        }
	    }
	}

	private static NotificationManager getManager(Context context) {
		Logger.d(LOG_TAG1, LOG_TAG2, "getManager()");
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * iDndDailyOption acts only as a switch. A value of 0 removes the notification, and any other
	 * value posts it or refreshes it.
	 */
	public static void sendNotificationForNotiLink(Context context, int iDndDailyOption)
	{
		try {
			createChannel(context);
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code is the current time cut down to an int. FLAG_IMMUTABLE is required
            // for PendingIntents on Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder notification = new NotificationCompat.Builder(context, strChannelMsgQuickSettingID01)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.text_notif_msg))
					.setSmallIcon(R.drawable.ic_round_128)
					.setOngoing(true)
					.setAutoCancel(false)
					.setOnlyAlertOnce(true)
					.setWhen(0)
					.setContentIntent(pendingIntent);
			
			// The same id of 1 is used for both cancel and notify. Posting again replaces the
			// existing notification instead of adding a second one, and cancel removes that same
			// one.
			if (iDndDailyOption==0)
				getManager(context).cancel(SHORTCUT_NOTIFICATION_01);
	        else
	        	getManager(context).notify(SHORTCUT_NOTIFICATION_01, notification.build());
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
	    }
	}	
}
