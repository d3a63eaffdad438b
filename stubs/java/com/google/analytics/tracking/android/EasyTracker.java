// Stand-in for EasyTracker of Google Analytics for Android v3 (not served): one tracker that logs
// the activities it is told about and the hits it is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EasyTracker();
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activity start: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activity stop: " + activity.getClass().getName());
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "hit: " + hit);
    }
}
