// Stand-in for the Google Analytics v3 client library: a tracker that keeps the hits it is
// given and logs each one (tag "GAStandIn"). Nothing is sent anywhere. Not the real library.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAStandIn";

    private final GoogleAnalytics mAnalytics;
    // Fields that go out with every later hit, keyed by measurement protocol parameter ("&cd1").
    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId, GoogleAnalytics analytics) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    /** A null value removes the field, so later hits do not send it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
        if (mAnalytics.isDebug()) {
            Log.d(TAG, "set " + key + "=" + value);
        }
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    public void setCustomDimension(int index, String dimension) {
        set("&cd" + index, dimension);
    }

    public void setCustomMetric(int index, long metric) {
        set("&cm" + index, Long.toString(metric));
    }

    public void sendView(String screenName) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "appview");
        hit.put("&cd", screenName);
        send(hit);
    }

    public void sendEvent(String category, String action, String label, long value) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        hit.put("&ev", Long.toString(value));
        send(hit);
    }

    public void sendException(String description, boolean fatal) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", fatal ? "1" : "0");
        send(hit);
    }

    private synchronized void send(Map<String, String> hitFields) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(hitFields);
        mHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }
}
