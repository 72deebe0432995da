/*
 * Bridges Facebook Login and Graph profile lookup to native code, which passes an opaque long
 * handle that is echoed back in the native callbacks. onCreate must run first: it creates the
 * callback manager and registers the single login callback that reports the pending handle.
 * Activity results must be forwarded through onActivityResult for that callback to fire. logIn
 * stores the handle and starts a fresh login after logging out. getProfile issues an asynchronous
 * Graph request using the current token.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrevel.Activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import org.json.JSONObject;

public class Facebook {
    static CallbackManager callbackManager;
    /**
     * Zero means no login is pending. The callbacks ignore results in that state, and each one
     * clears the handle so a login is reported only once.
     */
    static long logInContinuation;

    static void onCreate() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (logInContinuation != 0) {
                    // The token is read from the SDK's current access token, which a successful
                    // login has just set.
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    long callback = logInContinuation;
                    logInContinuation = 0;
                    onLogIn(callback, token.getUserId(), token.getToken());
                }
            }

            @Override
            public void onCancel() {
                if (logInContinuation != 0) {
                    long callback = logInContinuation;
                    logInContinuation = 0;
                    onLogInCancelled(callback);
                }
            
            }

            @Override
            public void onError(FacebookException error) {
                if (logInContinuation != 0) {
                    long callback = logInContinuation;
                    logInContinuation = 0;
                    onLogInError(callback, Error.UNKNOWN);
                }
            }
        });

        // Asks the SDK to refresh the saved token in the background.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the callback manager handled the result. Without this forwarding, the
        // login callbacks never run.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    static void getProfile(long callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing or expired token is reported as cancelled rather than as an error, and no
        // request is made.
        if (accessToken == null || accessToken.isExpired()) {
            onGetProfileCancelled(callback); return;
        }

        Bundle parameters = new Bundle();
        // Requests only these four fields. optString yields an empty string for any field absent
        // from the response, such as an email the user did not share.
        parameters.putString("fields", "id,first_name,last_name,email");
        GraphRequest request = new GraphRequest(accessToken, "me", parameters, null, response -> {
            if (response.getError() != null) {
                onGetProfileError(callback, Error.UNKNOWN); return;
            }
            JSONObject json = response.getJSONObject();
            onGetProfile(callback,
                json.optString("id"),
                json.optString("first_name"),
                json.optString("last_name"),
                json.optString("email")
            );
        });
        request.executeAsync();
    }

    static void logOut(long callback) {
        LoginManager.getInstance().logOut();
        onLogOut(callback);
    }

    static void logIn(long callback, String permissions[]) {
        logInContinuation = callback;

        LoginManager manager = LoginManager.getInstance();
        // Logging out first discards any current token, so the login flow runs again for the
        // requested permissions.
        manager.logOut();
        manager.logInWithReadPermissions(Activity.instance, Arrays.asList(permissions));
    }

    static native void onGetProfile(long callback, String id, String firstName, String lastName, String email);
    static native void onGetProfileCancelled(long callback);
    static native void onGetProfileError(long callback, int error);

    static native void onLogIn(long callback, String id, String token);
    static native void onLogInError(long callback, int error);
    static native void onLogInCancelled(long callback);
    static native void onLogOut(long callback);

    /**
     * Error codes sent to native code. UNKNOWN is the only code these methods pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Error {
        int UNKNOWN = 0x01;
    }
}
