// Stand-in for FirebaseAnalytics of firebase-analytics (the served versions need AndroidX, which
// clashes with the support library): keeps the user id and properties and logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private String mUserId;
    private final Map<String, String> mUserProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setUserId(String id) {
        mUserId = id;
        Log.d(TAG, "user id: " + id);
    }

    public void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
        Log.d(TAG, "user property " + name + ": " + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + " " + params + " (user " + mUserId + ", " + mUserProperties + ")");
    }
}
