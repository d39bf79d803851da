/*
 * Creates the app's single notification channel and plans local notifications. Each notification
 * is either scheduled at once or queued until validatePendingNotifications hands the batch to the
 * scheduler on a background thread. The channel id stored by createNotificationChannel is attached
 * to every planned notification, so the channel should be created before planning.
 */
package com.galnetro.commons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.galnetro.commons.notifications.NotificationInformation;
import com.galnetro.commons.notifications.NotificationScheduler;
import com.fennex.modules.NativeUtility;

import java.util.ArrayList;
import java.util.List;

public class NotificationHandler {
	private static final String TAG = "NotificationHandler";
	/**
	 * Stays empty until the first createNotificationChannel call; notifications planned before
	 * then carry an empty channel id.
	 */
	private static String _channelId = "";
	private static List<NotificationInformation> toSave;

	public static void createNotificationChannel(final String channelName, final String description, final String channelId) {
		// On API 26 and above, a second call with a different id, such as "alerts" after "news",
		// throws. Repeating the same id is allowed and registers the channel again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !NotificationHandler._channelId.isEmpty() && !NotificationHandler._channelId.equals(channelId)) {
			throw new AssertionError("A notification channel already exist with a different name");
		}

		NotificationHandler._channelId = channelId;

		//Check for API Level, Notification channels are only available for Android SDK 26.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = NativeUtility.getMainActivity();
			//Setup notification channel
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription(description);
			//Registering notification channel
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager == null) {
				throw new AssertionError("couldn't get Notification manager");
			}
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void planNotification(long timestamp, String title, String body, String link, int id, boolean willSave) {
		// Needs the main activity to exist, since both the small icon and the scheduling context
		// come from it.
		NotificationInformation info = new NotificationInformation(timestamp, title, body, link, id, _channelId, NativeUtility.getMainActivity().getSmallIcon());

		if (willSave) {
			// The queue is created on first use, so validatePendingNotifications does nothing
			// until something has been queued.
			if (toSave == null) {
				toSave = new ArrayList<>();
			}
			toSave.add(info);
		} else {
			NotificationScheduler.schedule(NativeUtility.getMainActivity(), info);
		}
	}

	public static void validatePendingNotifications() {
		if (toSave != null) {
			Context context = NativeUtility.getMainActivity();
			// The thread schedules its own copy, so notifications held while it runs wait for the
			// next validation instead of being cleared unscheduled.
			final List<NotificationInformation> pending = new ArrayList<>(toSave);
			toSave.clear();
			new Thread() {
				@Override
				public void run() {
					NotificationScheduler.schedule(context, pending);
				}
			}.start();
		}
	}

	public static void cancelNotifications(int[] ids) {
		// Cancellation goes straight to the scheduler with the same ids used when planning.
		NotificationScheduler.cancel(NativeUtility.getMainActivity(), ids);
	}
}
