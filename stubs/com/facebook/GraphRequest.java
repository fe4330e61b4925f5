// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a "me" request from the token's profile, with only the fields asked for.
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Answers from the token's stored profile without calling the Graph API, returning only
        // requested fields it holds; the callback still runs on the main thread.
        final JSONObject answer = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id").split(",")) {
                if (token.me.has(field.trim())) {
                    answer.put(field.trim(), token.me.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(answer, new GraphResponse());
            }
        });
    }
}
