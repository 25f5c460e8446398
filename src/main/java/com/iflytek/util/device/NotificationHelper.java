package com.iflytek.util.device;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds notifications with the framework's Notification.Builder.
 */
public final class NotificationHelper {

    /**
     * resultIntent starts an Activity when the notification is clicked; pendingIntent is broadcast
     * when it is cleared. A service notification is ongoing.
     */
    public static Notification createNotification(Context context, int iconResId, Intent resultIntent,
            Intent pendingIntent, String title, String content, boolean autoCancel, boolean isService) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(autoCancel)
                .setOngoing(isService);
        // FLAG_IMMUTABLE is required from Android 12 on; UPDATE_CURRENT puts the newest extras
        // into a matching existing PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (resultIntent != null) {
            // Request code 0 on every call: intents equal in action, data and component share one
            // PendingIntent, so the latest extras win.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, flags));
        }
        if (pendingIntent != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, pendingIntent, flags));
        }
        return builder.build();
    }
}
