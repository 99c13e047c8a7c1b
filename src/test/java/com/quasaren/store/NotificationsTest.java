/*
 * Drives the app's platform channel through the Dart test helper and checks the notification
 * methods: asking for and querying the permission, opening the settings page, posting and
 * cancelling. Each test calls a method by name, asserts the reply's value or error code, then
 * reads Robolectric shadows of the application, notification manager and activity to see what
 * happened on the Android side. The permission is granted through the application shadow partway
 * through a test, so the calls made before and after show both answers.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    @Test
    public void permissionIsAskedThroughTheActivityAndAnsweredFromItsResult() {
        // Before any grant, the permission query answers false.
        assertEquals(false, dart.call("notificationsPermitted").value);
        Dart.Reply pending = new Dart.Reply();
        // The request is sent with a Reply the test holds, so it can stay open; done being false
        // shows that the reply waits for the activity's permission result.
        dart.messenger().invokeMethod(Dart.PLATFORM, "requestNotificationPermission", null, pending);
        assertFalse(pending.done);
        // A second request made while the first is still pending is refused with the error code
        // "busy".
        assertEquals("busy", dart.call("requestNotificationPermission").error);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting on the application shadow and then handing the activity a result with request
        // code 4711 completes the pending reply with true.
        dart.activity.onRequestPermissionsResult(4711, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, pending.value);
        assertEquals(true, dart.call("requestNotificationPermission").value);

        // The query also depends on the manager's enabled switch: with notifications turned off it
        // answers false, although the runtime permission is still granted.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(false, dart.call("notificationsPermitted").value);
    }

    @Test
    public void openNotificationSettingsShowsTheAppsPage() {
        assertEquals(true, dart.call("openNotificationSettings").value);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notifyPostsAnInboxOfSixLinesThatOpensItsRouteAndCancelRemovesIt() {
        // Without the permission, notify answers false.
        assertEquals(false, dart.call("notify", "title", "Updates").value);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Nine lines are passed; the posted inbox keeps six and sums up the other three as "+3
        // more" (9 - 6 = 3).
        List<String> lines = List.of("a", "b", "c", "d", "e", "f", "g", "h", "i");
        assertEquals(true, dart.call("notify", "tag", "apps", "title", "9 updates", "lines", lines,
                "route", "updates/all").value);

        // The tag argument becomes the notification's tag, and the notification is posted under id
        // 1.
        Notification notice = shadowOf(nm).getNotification("apps", 1);
        assertEquals(6, notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("+3 more", notice.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("updates/all",
                shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("com.quasaren.store.ROUTE"));

        // Cancelling by tag alone removes the notification posted under that tag with id 1.
        dart.call("cancelNotification", "tag", "apps");
        assertNull(shadowOf(nm).getNotification("apps", 1));
    }
}
