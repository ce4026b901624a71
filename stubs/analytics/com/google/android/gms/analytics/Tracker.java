/*
 * Stand-in for the Google Analytics tracker, a hosted tracking service that can't be had here.
 * It sends nothing and keeps nothing: the app's screen names and hits end here.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
