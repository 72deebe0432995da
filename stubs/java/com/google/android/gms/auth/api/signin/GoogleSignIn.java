// Stand-in for Play services' GoogleSignIn. The Play services account picker is not here: the
// sign-in intent names what was asked, and whoever answers it (a test) returns an activity
// result whose extras carry the chosen account or a status code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    // In the sign-in intent: the server client id for the id token (String, may be null) and
    // whether the email was requested (boolean).
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";
    // In the result intent: either the chosen account (EXTRA_ID required, the rest optional
    // Strings) or EXTRA_STATUS (int), which fails the sign-in with that status code.
    public static final String EXTRA_ID = "com.google.android.gms.auth.ID";
    public static final String EXTRA_GIVEN_NAME = "com.google.android.gms.auth.GIVEN_NAME";
    public static final String EXTRA_FAMILY_NAME = "com.google.android.gms.auth.FAMILY_NAME";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.STATUS";

    private static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "com.google.android.gms.signin";

    static Context context;
    static GoogleSignInOptions requested;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString("idToken", null), prefs.getString("givenName", null),
            prefs.getString("familyName", null), prefs.getString("email", null));
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // No data, or data with neither account nor status, means the user backed out.
        if (data != null && data.hasExtra(EXTRA_STATUS)) {
            return Task.forException(new ApiException(data.getIntExtra(EXTRA_STATUS, 0)));
        }
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        GoogleSignInOptions options = requested != null ? requested : GoogleSignInOptions.DEFAULT_SIGN_IN;
        String idToken = options.serverClientId == null ? null : "idtoken:" + options.serverClientId + ":" + id;
        GoogleSignInAccount account = new GoogleSignInAccount(id, idToken, data.getStringExtra(EXTRA_GIVEN_NAME),
            data.getStringExtra(EXTRA_FAMILY_NAME), options.requestEmail ? data.getStringExtra(EXTRA_EMAIL) : null);
        if (context != null) {
            prefs(context).edit()
                .putString("id", account.getId())
                .putString("idToken", account.getIdToken())
                .putString("givenName", account.getGivenName())
                .putString("familyName", account.getFamilyName())
                .putString("email", account.getEmail())
                .apply();
        }
        return Task.forResult(account);
    }

    static synchronized void forget() {
        if (context != null) {
            prefs(context).edit().clear().apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
