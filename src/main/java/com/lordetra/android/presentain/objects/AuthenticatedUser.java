package com.lordetra.android.presentain.objects;

/**
 * Body of the login and sign-up responses: the access token and the account it belongs to. The
 * server answers "false" as token when the credentials are refused.
 */
public class AuthenticatedUser {
    private String token;
    private String id;
    private String name;

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
