// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Starts Facebook's login screen and turns its result into the current access token. The screen
 * answers through the activity's onActivityResult, which must reach CallbackManager.onActivityResult.
 */
public class LoginManager {
    /** Request code the login screen is started with. */
    public static final int REQUEST_CODE = 64206;
    /** Action of the login screen's intent. */
    public static final String ACTION_LOGIN = "com.facebook.katana.ProxyAuth";
    /** Request extra: the permissions asked for, as an ArrayList of String. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Result extra: the user id, required with RESULT_OK. */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    /** Result extra: the access token string, required with RESULT_OK. */
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    /**
     * Result extra, optional: the granted profile as a JSON object string, e.g.
     * {"first_name":"A","last_name":"B","email":"a@b.c"}; the "id" field always comes from the user id.
     */
    public static final String EXTRA_PROFILE = "com.facebook.login.PROFILE";
    /** Result extra: an error message; when present the login fails whatever the result code. */
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** The manager must come from CallbackManager.Factory.create(); a later call replaces the callback. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<>(permissions) : new ArrayList<>());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else {
            String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
            String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
            if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
                callback.onError(new FacebookException("Login result lacks a user id or token"));
                return true;
            }
            String profile = data.getStringExtra(EXTRA_PROFILE);
            JSONObject json;
            try {
                json = profile != null ? new JSONObject(profile) : new JSONObject();
            } catch (JSONException e) {
                callback.onError(new FacebookException("Malformed profile: " + e.getMessage()));
                return true;
            }
            AccessToken accessToken = new AccessToken(token, userId,
                    System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS, json);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
