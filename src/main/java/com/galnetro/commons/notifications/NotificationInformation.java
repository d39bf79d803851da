/*
 * An immutable record of one planned notification, holding every value NotificationScheduler puts
 * into its alarm intent; id serves as both the alarm's request code and the posted notification's
 * id.
 */
package com.galnetro.commons.notifications;

/**
 * One planned notification: shown at timestamp (seconds since the epoch) on its channel.
 */
public class NotificationInformation {
    public final long timestamp;
    public final String title;
    public final String body;
    public final String link;
    public final int id;
    public final String channelId;
    public final int smallIcon;

    public NotificationInformation(long timestamp, String title, String body, String link, int id, String channelId, int smallIcon) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.link = link;
        this.id = id;
        this.channelId = channelId;
        this.smallIcon = smallIcon;
    }
}
