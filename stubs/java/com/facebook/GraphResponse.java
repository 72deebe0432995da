// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

import org.json.JSONObject;

/** Holds either a JSON result or an error, never both. */
public final class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
