// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook;

import org.json.JSONObject;

/**
 * Carries the profile of the signed-in identity, which GraphRequest.newMeRequest hands on.
 */
public class AccessToken {
    final JSONObject me;

    public AccessToken(JSONObject me) {
        this.me = me;
    }
}
