// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook.login;

import org.json.JSONObject;

/**
 * Knows no identity of its own: a login is cancelled unless a caller (a test or a try) gave one
 * with setIdentity.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private JSONObject identity;

    public static LoginManager getInstance() {
        return instance;
    }

    public void setIdentity(JSONObject identity) {
        this.identity = identity;
    }

    public JSONObject getIdentity() {
        return identity;
    }

    public void logOut() {
        // The SDK clears the current access token and profile instead.
        identity = null;
    }
}
