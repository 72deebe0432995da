// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
