// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers only GET "me", from the profile the token was granted with. */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    /** A null method means GET, as in the SDK. */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** The answer is posted to the main thread, as the SDK delivers it. */
    public void executeAsync() {
        GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        AccessToken token = accessToken;
        if (token == null || token.isExpired()) {
            return error("An active access token must be used to query information about the current user.");
        }
        String path = graphPath == null ? "" : graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (!path.equals("me") || httpMethod != HttpMethod.GET) {
            return error("Unsupported request: " + httpMethod + " " + graphPath);
        }

        // Without a "fields" parameter only the id is returned.
        String fields = parameters.getString("fields", "id");
        JSONObject json = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    json.put("id", token.getUserId());
                } else if (!field.isEmpty() && token.getProfile().has(field)) {
                    json.put(field, token.getProfile().get(field));
                }
            }
        } catch (JSONException e) {
            return error(e.getMessage());
        }
        return new GraphResponse(json, null);
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
