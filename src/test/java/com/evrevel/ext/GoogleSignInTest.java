/*
 * Exercises the Google and Apple sign-in modules, which are driven here by the same flow. logIn
 * starts an account picker for result, picker() returns a result to it, and the Google or Apple
 * entries show how each module answered. setUp clears both modules' static sign-in clients and
 * pending continuations, then resets the engine after launch, so each test starts signed out with
 * nothing waiting.
 */
package com.evrevel.ext;

import static com.google.android.gms.auth.api.signin.GoogleSignIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evrevel.Activity;
import com.evrevel.Launch;
import com.evrevel.client.R;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    Activity activity;
    String token;

    @Before
    public void setUp() {
        Google.SignInClient = Apple.SignInClient = null;
        Google.logInContinuation = Apple.logInContinuation = 0;
        activity = Launch.launch().get();
        Engine.reset();
        // The id token expected for account u1; both the Google and Apple login answers must carry
        // it.
        token = "idtoken:" + activity.getString(R.string.default_web_client_id) + ":u1";
    }

    // Helper's id thread may record at any time; only this module's answers count.
    static List<String> calls() {
        synchronized (Engine.entries) {
            return Engine.entries.stream().filter(e -> e.matches("(Google|Apple)\\..*")).collect(Collectors.toList());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent picker(int resultCode, Intent data) {
        // Idles first, because the picker is expected to be started only once queued main-thread
        // work runs.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
        return started;
    }

    static Intent account() {
        return new Intent().putExtra(EXTRA_ID, "u1").putExtra(EXTRA_GIVEN_NAME, "Ann")
            .putExtra(EXTRA_FAMILY_NAME, "Lee").putExtra(EXTRA_EMAIL, "a@b.c");
    }

    void signIn() {
        Google.logIn(1);
        picker(-1, account());
        // Drops the entries of this sign-in, so a test's assertions see only what follows it.
        Engine.reset();
    }

    @Test
    public void logInAsksForIdTokenAndEmailAndAnswersAccount() {
        Google.logIn(5);
        Intent started = picker(-1, account());
        assertEquals(ACTION_SIGN_IN, started.getAction());
        assertEquals(activity.getString(R.string.default_web_client_id), started.getStringExtra(EXTRA_SERVER_CLIENT_ID));
        assertTrue(started.getBooleanExtra(EXTRA_REQUEST_EMAIL, false));
        assertEquals(List.of("Google.onLogIn(5, u1, " + token + ")"), calls());
    }

    @Test
    public void logInBackedOutIsCancelled() {
        Google.logIn(5);
        picker(0, null);
        assertEquals(List.of("Google.onLogInCancelled(5)"), calls());
    }

    @Test
    public void logInFailedStatusIsError() {
        Google.logIn(5);
        // A cancelled result that carries a status extra is expected as an error with that status,
        // 7, not as a cancellation.
        picker(0, new Intent().putExtra(EXTRA_STATUS, 7));
        assertEquals(List.of("Google.onLogInError(5, 7)"), calls());
    }

    @Test
    public void logInWhileSignedInSignsOutThenLaunches() {
        signIn();
        // Logging in while signed in is expected to sign out first. So profile request 3, made
        // before the picker returns, already fails, and backing out of the picker cancels login 2.
        Google.logIn(2);
        idle();
        Google.getProfile(3);
        picker(0, null);
        assertEquals(List.of("Google.onGetProfileError(3)", "Google.onLogInCancelled(2)"), calls());
    }

    @Test
    public void getProfileGivesSignedInAccountElseError() {
        // With no signed-in account, the profile request fails at once, without idling.
        Google.getProfile(3);
        assertEquals(List.of("Google.onGetProfileError(3)"), calls());
        signIn();
        Google.getProfile(4);
        assertEquals(List.of("Google.onGetProfile(4, u1, Ann, Lee, a@b.c)"), calls());
    }

    @Test
    public void logOutSignsOut() {
        signIn();
        Google.logOut(6);
        idle();
        Google.getProfile(7);
        assertEquals(List.of("Google.onLogOut(6)", "Google.onGetProfileError(7)"), calls());
    }

    @Test
    public void appleLogsInAndReadsProfile() {
        // Apple goes through the same picker and extras as Google, and its token is expected to
        // hold the same web client id.
        Apple.logIn(8);
        picker(-1, account());
        Apple.getProfile(9);
        assertEquals(List.of("Apple.onLogIn(8, u1, " + token + ")", "Apple.onGetProfile(9, u1, Ann, Lee, a@b.c)"), calls());
    }
}
