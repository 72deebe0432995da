// Stands in for the Facebook SDK, whose login and Graph API need Facebook's servers and app.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
