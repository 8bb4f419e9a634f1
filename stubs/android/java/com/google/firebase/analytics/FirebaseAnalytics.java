/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, which no
 * registry here serves and which uploads to Google's servers). Events and user properties are
 * checked against the same naming rules, kept in memory and logged under the tag "FA".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private final Context app;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    /** One per application (a host such as Robolectric may run several in one process). */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!validName("event", name, 40)) {
            return;
        }
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (this) {
            events.add(Pair.create(name, copy));
        }
        Log.v(TAG, "Logging event: origin=app,name=" + name + ",params=" + copy);
    }

    public void setUserProperty(String name, String value) {
        if (!validName("user property", name, 24)) {
            return;
        }
        if (value != null && value.length() > 36) {
            Log.e(TAG, "User property value is too long: " + name);
            return;
        }
        synchronized (this) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.v(TAG, "Setting user property: " + name + ", " + value);
    }

    /** Names are 1..max letters, digits and underscores, start with a letter, and are not reserved. */
    private static boolean validName(String kind, String name, int max) {
        if (name == null || name.length() > max || !name.matches("[a-zA-Z][a-zA-Z0-9_]*")
                || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.e(TAG, "Invalid " + kind + " name: " + name);
            return false;
        }
        return true;
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
    }
}
