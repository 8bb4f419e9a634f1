/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, which no
 * registry here serves and which uploads to Google's servers). There is no server to upload to:
 * events and user properties are logged under the tag "FA".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.v(TAG, "Logging event: origin=app,name=" + name + ",params=" + params);
    }

    public void setUserProperty(String name, String value) {
        Log.v(TAG, "Setting user property: " + name + ", " + value);
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
    }
}
