/*
 * Stand-in for the Google Analytics tracker: each hit it is sent is logged with the screen name
 * set before it, instead of going to Google's servers.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public static final String TAG = "Tracker";

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, hit.get("&t") + ": " + screenName);
    }
}
