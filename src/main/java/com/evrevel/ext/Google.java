/*
 * Drives Google Sign-In for native code, which passes an opaque long handle that is echoed back
 * through the native callbacks. onCreate must run first to register the activity-result launcher.
 * logIn stores the handle, builds the sign-in client lazily and launches the sign-in screen. The
 * result of that screen is routed to onLogIn, onLogInCancelled or onLogInError. logOut and
 * getProfile report through their own callbacks, and logIn and logOut share the static client.
 */
package com.evrevel.ext;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.evrevel.Activity;
import com.evrevel.Helper;
import com.evrevel.client.R;

public class Google {
    /**
     * Created on the first logIn and cleared after a sign-out in logOut, so the next logIn builds
     * it again.
     */
    static GoogleSignInClient SignInClient;
    /**
     * Handle of the pending logIn. Only one can be pending, because a second logIn overwrites it.
     */
    static long logInContinuation;
    static ActivityResultLauncher<Intent> activityResultLauncher;

    static void onCreate() {
        // Registered here because AndroidX launchers must be registered while the activity is
        // being created, not later when logIn runs.
        activityResultLauncher = Activity.instance.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            // The handle is taken and cleared before the result is handled, so each login is
            // reported once.
            long callback = logInContinuation;
            logInContinuation = 0;
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
                onLogIn(callback, account.getId(), account.getIdToken());
            } catch (ApiException e) {
                int status = e.getStatusCode();
                Helper.log(Activity.TAG, "onActivityResult statusCode: " + status + ".");
                switch (status) {
                    case 12501: // sign-in cancelled by the user
                        onLogInCancelled(callback);
                        break;
                    default:
                        // Any other status code is passed to native code unchanged.
                        onLogInError(callback, status);
                        break;
                }
            }
        });
    }

    static void logIn(long callback) {
        logInContinuation = callback;
        if (SignInClient == null) {
            // Requests an ID token for the configured web client, which is returned to native code
            // alongside the account ID.
            SignInClient = GoogleSignIn.getClient(Activity.instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Activity.instance.getString(R.string.default_web_client_id))
                .requestEmail()
                .build());
        }

        // If an account is still signed in, it is signed out first, so the sign-in screen starts
        // from a signed-out state instead of reusing that account.
        if (GoogleSignIn.getLastSignedInAccount(Activity.instance) == null) {
            Intent signInIntent = SignInClient.getSignInIntent();
            activityResultLauncher.launch(signInIntent);
        } else {
            SignInClient.signOut().addOnCompleteListener(Activity.instance, task -> {
                Intent signInIntent = SignInClient.getSignInIntent();
                activityResultLauncher.launch(signInIntent);
            });
        }
    }

    static void logOut(long callback) {
        if (SignInClient == null) {
            onLogOut(callback);
            return;
        }
        SignInClient.signOut().addOnCompleteListener(Activity.instance, task -> {
            // Dropping the client makes the next logIn build a fresh one.
            SignInClient = null;
            onLogOut(callback);
        });
    }

    static native void onGetProfile(long callback, String id, String firstName, String lastName, String email);
    static native void onGetProfileError(long callback);

    static native void onLogIn(long callback, String id, String token);
    static native void onLogInError(long callback, int error);
    static native void onLogInCancelled(long callback);
    static native void onLogOut(long callback);

    static void getProfile(long callback) {
        // Uses only the account cached by the last sign-in. With no signed-in account, the error
        // callback fires instead.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Activity.instance);
        if (account == null) {
            onGetProfileError(callback); return;
        }
        onGetProfile(callback, account.getId(), account.getGivenName(), account.getFamilyName(), account.getEmail());
    }
}
