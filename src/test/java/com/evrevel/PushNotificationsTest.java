/*
 * Drives the messaging path through the app: push resolves the service for the MESSAGING_EVENT
 * action, builds MessagingService, hands it a RemoteMessage made from a data map, runs scheduled
 * jobs and returns the first active notification. Tests then check the notification's id, title,
 * text, badge number and the intent it opens, and that creating notifications passes the instance
 * token to the engine.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.evrevel.client.ClientInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    // Firebase finds the service by its filter; the scheduler runs its work.
    static StatusBarNotification push(Map<String, String> data) {
        var app = RuntimeEnvironment.getApplication();
        // Resolving the action inside the app's own package proves the manifest registers
        // MessagingService for it.
        assertEquals(MessagingService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Launch.runJobs();
        // Each test posts one notification, so index 0 is the one just pushed.
        return app.getSystemService(NotificationManager.class).getActiveNotifications()[0];
    }

    @Before public void reset() { Engine.reset(); }

    @Test
    public void onCreateGivesTheEngineTheToken() {
        // Called twice, and the expected list holds two identical setToken entries, so each call
        // passes the token again.
        Notifications._onCreate();
        Notifications._onCreate();
        // Idling lets the token task's callbacks run before Engine.entries is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getResult with RuntimeException.class gives the token the engine should have received,
        // or rethrows that type.
        String entry = "Notifications.setToken(" + FirebaseInstanceId.getInstance().getInstanceId().getResult(RuntimeException.class).getToken() + ")";
        assertEquals(List.of(entry, entry), Engine.entries);
    }

    @Test
    public void pushMessagePostsNotification() {
        var posted = push(Map.of("title", "Raid", "alert", "Back",
                "badge", "3", "notify_id", "5", "action", "https://x"));
        var n = posted.getNotification();
        // The data's notify_id 5 is posted as id 1005, and badge "3" becomes Notification.number.
        assertEquals(1005, posted.getId());
        assertEquals("Raid", "" + shadowOf(n).getContentTitle());
        assertEquals("Back", "" + shadowOf(n).getContentText());
        assertEquals(3, n.number);
        // An http action still opens the game's Activity.
        assertEquals(Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void schemeActionOpensItsUri() {
        String uri = ClientInfo.notification_action_scheme + "shop";
        var intent = shadowOf(push(Map.of("action", uri)).getNotification().contentIntent).getSavedIntent();
        // An action beginning with the app's notification scheme becomes an ACTION_VIEW intent for
        // exactly that URI.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void missingIdUsesTimeAndBadBadgeSetsNoNumber() {
        // An hour of looper time moves uptime far past zero, so a time-based id cannot be mistaken
        // for a small fixed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        var posted = push(Map.of("alert", "a", "badge", "x"));
        // The app's System.currentTimeMillis is the host's uptime.
        assertEquals(SystemClock.uptimeMillis() / 1000, posted.getId());
        // "x" is not a number, so no badge number is set and it stays 0.
        assertEquals(0, posted.getNotification().number);
    }
}
