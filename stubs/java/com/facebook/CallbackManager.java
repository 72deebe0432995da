// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

import android.content.Intent;

/** Routes activity results to the handler registered for their request code. */
public interface CallbackManager {
    /** Returns whether a handler took the result; results for other request codes give false. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
