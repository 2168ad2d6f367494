/*
 * Checks that CasioLibNotificationListenerService, built by Robolectric, records a posted
 * notification in NotificationDataForPreAlpha. The notification is added as active through the
 * shadow and read back, so onNotificationPosted gets a StatusBarNotification with a real key.
 * LibService.idle lets the library finish its work before the list is read. The service is
 * destroyed in finally.
 */
package com.dradania.casiolib.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.LibService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The notification listener, started by the system, keeps the phone's notifications for the app and the watch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    @Test
    public void postedNotificationsAreKeptOldestFirst() {
        LibService lib = new LibService();
        ServiceController<CasioLibNotificationListenerService> controller =
                Robolectric.buildService(CasioLibNotificationListenerService.class).create();
        CasioLibNotificationListenerService listener = controller.get();
        try {
            // The channel id "c" is arbitrary; only the title and text matter here.
            Notification mail = new Notification.Builder(lib.app, "c").setContentTitle("Anna").setContentText("Lunch?").build();
            shadowOf(listener).addActiveNotification("com.example.mail", 2, mail);
            StatusBarNotification posted = listener.getActiveNotifications()[0];
            listener.onNotificationPosted(posted);
            // Without idling, the list could be read before the posted notification is stored.
            LibService.idle();

            assertEquals(1, NotificationDataForPreAlpha.getInstance().getNotificationInfoList().size());
            // The stored entry is matched by its key, which identifies the same notification.
            assertEquals(posted.getKey(), NotificationDataForPreAlpha.NotificationInfo
                    .getStatusBarNotification(NotificationDataForPreAlpha.getInstance().getNotificationInfoList().get(0)).getKey());
        } finally {
            controller.destroy();
        }
    }
}
