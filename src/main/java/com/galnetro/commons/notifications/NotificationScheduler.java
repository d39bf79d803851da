/*
 * Turns each NotificationInformation into an exact wall-clock alarm. The alarm's broadcast intent
 * targets this same receiver and carries the notification's fields as extras, and when it fires
 * onReceive rebuilds the notification from those extras and posts it. The notification id is the
 * key throughout: it is the request code of the alarm's PendingIntent, the id given to
 * NotificationManager and the request code of the tap intent. That is why cancel can find both a
 * pending alarm and a shown notification from the ids alone.
 */
package com.galnetro.commons.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.List;

/**
 * Plans each notification as an alarm at its time; the alarm's broadcast comes back to this
 * receiver, which posts the notification. Tapping it opens its link, or the app when it has none.
 */
public class NotificationScheduler extends BroadcastReceiver {
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String LINK = "link";
    private static final String ID = "id";
    private static final String CHANNEL_ID = "channelId";
    private static final String SMALL_ICON = "smallIcon";

    public static void schedule(Context context, NotificationInformation info) {
        Intent intent = new Intent(context, NotificationScheduler.class)
                .putExtra(TITLE, info.title)
                .putExtra(BODY, info.body)
                .putExtra(LINK, info.link)
                .putExtra(ID, info.id)
                .putExtra(CHANNEL_ID, info.channelId)
                .putExtra(SMALL_ICON, info.smallIcon);
        // With the id as request code and FLAG_UPDATE_CURRENT, scheduling an id again reuses the
        // same PendingIntent with the new extras, so AlarmManager replaces the earlier alarm for
        // that id instead of adding a second.
        PendingIntent alarm = PendingIntent.getBroadcast(context, info.id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // timestamp is in seconds and the alarm wants milliseconds, so a timestamp of 100 fires at
        // 100000 ms since the epoch.
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, info.timestamp * 1000, alarm);
    }

    public static void schedule(Context context, List<NotificationInformation> infos) {
        for (NotificationInformation info : infos) {
            schedule(context, info);
        }
    }

    public static void cancel(Context context, int[] ids) {
        for (int id : ids) {
            // An intent without extras still matches the scheduled one, because PendingIntent
            // matching ignores extras; FLAG_NO_CREATE returns null instead of creating one when no
            // alarm with that id exists.
            PendingIntent alarm = PendingIntent.getBroadcast(context, id, new Intent(context, NotificationScheduler.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (alarm != null) {
                context.getSystemService(AlarmManager.class).cancel(alarm);
                alarm.cancel();
            }
            // Also removes the notification if it already fired and is on screen.
            context.getSystemService(NotificationManager.class).cancel(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(ID, 0);
        String link = intent.getStringExtra(LINK);
        // An empty link counts as none; getLaunchIntentForPackage can return null, which is why
        // the tap intent is optional below.
        Intent open = link == null || link.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        // Channels exist only from Android O; older versions use the builder without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, intent.getStringExtra(CHANNEL_ID))
                : new Notification.Builder(context);
        builder.setContentTitle(intent.getStringExtra(TITLE))
                .setContentText(intent.getStringExtra(BODY))
                .setSmallIcon(intent.getIntExtra(SMALL_ICON, 0))
                .setAutoCancel(true);
        // Without an intent the notification is still posted, only with no tap action.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
        }
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }
}
