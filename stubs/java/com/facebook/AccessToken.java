// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    // The SDK keeps one token for the whole process.
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresAtMillis;
    // The profile fields granted with this token; the Graph API stand-in answers "me" from them.
    private final JSONObject profile;

    public AccessToken(String token, String userId, long expiresAtMillis, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
        this.profile = profile != null ? profile : new JSONObject();
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Null clears the token, as logging out does. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** There is no server here to refresh from, so the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    JSONObject getProfile() {
        return profile;
    }
}
