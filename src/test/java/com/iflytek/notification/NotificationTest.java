/*
 * Checks NotificationHandler and NotificationItem against Robolectric's shadow
 * NotificationManager. One test posts a notification under a tag and id, reads back its ticker
 * text and title, then cancels it with the same pair. The other builds a Notification from an
 * item's fields and checks where each one lands.
 */
package com.iflytek.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void handlerPostsAndCancelsANotification() {
        NotificationHandler handler = new NotificationHandler(context);
        // Tag "download" with id 7 is the key. cancelNotification below must pass the same pair to
        // remove this notification.
        handler.postNotification("download", 7, android.R.drawable.stat_sys_download, new Intent(), null,
                "Report", "Downloading", "Report started", true);
        ShadowNotificationManager manager = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("Report started", notification.tickerText);
        assertEquals("Report", notification.extras.getString(Notification.EXTRA_TITLE));

        handler.cancelNotification("download", 7);
        assertEquals(0, manager.size());
    }

    @Test
    public void itemBuildsANotification() {
        NotificationItem item = new NotificationItem();
        item.setIconId(android.R.drawable.stat_sys_download_done);
        item.setTitle("Done");
        item.setDescription("report.bin saved");
        item.setFlag(Notification.FLAG_AUTO_CANCEL);
        item.setWhen(1234L);

        // No intent is set on the item, yet the built notification must still carry a content
        // intent, and the title doubles as the ticker text.
        Notification notification = item.getNotification(context);
        assertEquals("Done", notification.tickerText.toString());
        assertEquals("Done", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("report.bin saved", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1234L, notification.when);
        // The flag set on the item must be among the notification's flags. It is tested with a bit
        // mask because other flags may be set as well.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(notification.contentIntent);
    }
}
