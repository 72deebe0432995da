// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Public only so that LoginManager, in another package, can register its handler. */
public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    /** Replaces any handler already registered for the request code. */
    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
