/*
 * Exercises static helpers of Helper and Activity against Robolectric's shadows: the connection
 * type read from the connectivity manager and the broadcasts of its changes, shared preferences,
 * the clipboard, vibration, keeping the screen on, and starting other apps by intent. Helpers that
 * post their work to the main thread are followed by DialogTest.idle before their effect is
 * checked.
 */
package com.evrevel;

import static android.net.ConnectivityManager.*;
import static com.evrevel.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Activity activity;
    ShadowActivity shadow;

    @Before
    public void setUp() {
        Engine.reset();
        networkIsListening = false; // a fresh process: no receiver left from an earlier activity
        activity = Launch.launch().get();
        shadow = shadowOf(activity);
    }

    static NetworkInfo net(int type) {
        // A connected, available network of that type with subtype 0.
        return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkTypeAndItsChanges() {
        int[] types = {TYPE_WIFI, TYPE_MOBILE, TYPE_ETHERNET};
        for (int i = 0; i < 3; i++) {
            shadowOf(connectivityManager).setActiveNetworkInfo(net(types[i]));
            // For i = 0, 1, 2, (i + 1) % 3 gives 1, 2, 0, so wifi reports 1, mobile 2 and ethernet
            // 0.
            assertEquals((i + 1) % 3, getConnectionType());
        }
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(INTERNET_NO_CONNECTION, getConnectionType());

        // networkCreate starts listening, so the mobile broadcast reports 2; after networkOnPause
        // the second broadcast is not heard, leaving one entry.
        networkCreate();
        activity.sendBroadcast(new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NETWORK_INFO, net(TYPE_MOBILE)));
        DialogTest.idle();
        networkOnPause();
        activity.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        DialogTest.idle();
        assertEquals(List.of("Helper.isConnectedChanged(2)"), DialogTest.sent("Helper.isConnected"));
    }

    @Test
    public void preferencesClipboardVibrationAndScreen() {
        setSharedPreference("f", "k", "v");
        // A missing key in an existing file reads as null.
        assertEquals(Arrays.asList("v", null), Arrays.asList(getSharedPreference("f", "k"), getSharedPreference("f", "x")));
        assertNull(clipboardGetText());
        clipboardSetText("hi");
        // Setting the text is posted, so it is readable only after idling.
        DialogTest.idle();
        assertEquals("hi", clipboardGetText());

        Activity.vibrateDevice(250);
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        for (boolean on : new boolean[] {true, false}) {
            Activity.disableDeviceSleep(on);
            DialogTest.idle();
            // Each toggle lands on the GL view's keep-screen-on flag once the posted work runs.
            assertEquals(on, activity.glSurfaceView.getKeepScreenOn());
        }
    }

    @Test
    public void otherApps() {
        startActionView("https://a.test/p");
        Intent i = shadow.getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "https://a.test/p"), List.of(i.getAction(), i.getDataString()));
        openSettings();
        i = shadow.getNextStartedActivity();
        // Settings opens this app's details page through a package: URI.
        assertEquals(List.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)), List.of(i.getAction(), i.getData()));
        String[] to = {"a@b.test"};
        for (boolean html : new boolean[] {false, true}) {
            assertTrue(sendEmail(to, "s", "<b>m</b>", html));
            i = shadow.getNextStartedActivity();
            // Plain mail sends the text as given with no HTML extra; the HTML form sends the
            // markup in EXTRA_HTML_TEXT and the text without tags, "m", in EXTRA_TEXT.
            assertEquals(Arrays.asList("mailto:", to, "s", "m", html ? "<b>m</b>" : null),
                Arrays.asList(i.getDataString(), i.getStringArrayExtra(Intent.EXTRA_EMAIL), i.getStringExtra(Intent.EXTRA_SUBJECT),
                    i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(), i.getStringExtra(Intent.EXTRA_HTML_TEXT)));
        }
        // With activity checks on, no intent resolves: startActionView returns without starting
        // anything and sendEmail reports false.
        shadowOf(Application.instance).checkActivities(true);
        startActionView("https://a.test/p");
        assertFalse(sendEmail(to, "s", "m", false));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(List.of(true, false), List.of(isAppInstalled(packageName), isAppInstalled("none.test")));
        moveTaskToBackground();
        // The move to the background is posted, so idle before checking.
        DialogTest.idle();
        assertTrue(shadow.isTaskMovedToBack());
    }
}
