/*
 * Runs the Facebook login module under Robolectric. logIn starts the SDK's login activity for
 * result, the test feeds a result back, and the entries recorded for the engine show which answer
 * the module gave. setUp logs out of the SDK and zeroes the pending login continuation, both held
 * in static state, so no token or waiting callback carries over between tests.
 */
package com.evrevel.ext;

import static com.facebook.login.LoginManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evrevel.Activity;
import com.evrevel.Launch;
import com.facebook.AccessToken;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    Activity activity;

    @Before
    public void setUp() {
        getInstance().logOut();
        Facebook.logInContinuation = 0;
        activity = Launch.launch().get();
        // Reset comes after the launch, so entries recorded during start-up are dropped before
        // each test.
        Engine.reset();
    }

    // Helper's id thread may record at any time; only this module's answers count.
    static List<String> calls() {
        // A synchronized list still needs its own lock held while it is streamed, as
        // Collections.synchronizedList requires.
        synchronized (Engine.entries) {
            return Engine.entries.stream().filter(e -> e.matches("Facebook\\..*")).collect(Collectors.toList());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Result code -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED. The returned request lets a
     * test inspect the login intent.
     */
    IntentForResult logIn(long callback, int resultCode, Intent data) {
        Facebook.logIn(callback, new String[] {"email"});
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started;
    }

    static Intent user() {
        return new Intent().putExtra(EXTRA_USER_ID, "u7").putExtra(EXTRA_TOKEN, "t7")
            .putExtra(EXTRA_PROFILE, "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"a@b.c\"}");
    }

    @Test
    public void logInStartsLoginScreenAndAnswersUserOnce() {
        IntentForResult started = logIn(4, -1, user());
        assertEquals(ACTION_LOGIN, started.intent.getAction());
        assertEquals(REQUEST_CODE, started.requestCode);
        assertEquals(List.of("email"), started.intent.getStringArrayListExtra(EXTRA_PERMISSIONS));
        // A second, cancelled result for the same request adds no entry, so the user is answered
        // only once.
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertEquals(List.of("Facebook.onLogIn(4, u7, t7)"), calls());
    }

    @Test
    public void logInCancelled() {
        logIn(4, 0, null);
        assertEquals(List.of("Facebook.onLogInCancelled(4)"), calls());
    }

    @Test
    public void logInFailed() {
        logIn(4, -1, new Intent().putExtra(EXTRA_ERROR, "no network"));
        // An error extra with an OK result gives error code 1 rather than a cancellation.
        assertEquals(List.of("Facebook.onLogInError(4, 1)"), calls());
    }

    @Test
    public void getProfileAsksGraphWithTokenElseCancelled() {
        // Before login there is no token, so profile request 5 is answered as cancelled. After
        // login, request 6 is answered once the main looper idles.
        Facebook.getProfile(5);
        logIn(4, -1, user());
        Facebook.getProfile(6);
        idle();
        assertEquals(List.of("Facebook.onGetProfileCancelled(5)", "Facebook.onLogIn(4, u7, t7)",
            "Facebook.onGetProfile(6, u7, Ann, Lee, a@b.c)"), calls());
    }

    @Test
    public void logOutAnswersAtOnceAndDropsToken() {
        logIn(4, -1, user());
        Facebook.logOut(8);
        // logOut answers without any idling, and the SDK's current token is cleared.
        assertEquals(List.of("Facebook.onLogIn(4, u7, t7)", "Facebook.onLogOut(8)"), calls());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
