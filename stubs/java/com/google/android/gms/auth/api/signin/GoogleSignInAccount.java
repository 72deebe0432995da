// Stand-in for Play services' GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

/**
 * Unlike Play services' class, no display name, photo URL or scopes are kept.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String givenName;
    private final String familyName;
    private final String email;

    GoogleSignInAccount(String id, String idToken, String givenName, String familyName, String email) {
        this.id = id;
        this.idToken = idToken;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }
}
