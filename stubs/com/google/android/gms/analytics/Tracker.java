// Stand-in for Google Analytics (not served here): only the members the app calls; hits are logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.d("Tracker", String.valueOf(hit));
    }
}
