/*
 * Stand-in for the Google Analytics tracker, a hosted tracking service that can't be had here.
 * It sends nothing: it keeps each hit it is given, with the screen name set at the time, in hits.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("screen", screenName);
        hits.add(sent);
    }
}
