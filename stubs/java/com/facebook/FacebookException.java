// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
