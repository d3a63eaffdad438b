// Stand-in for Crashlytics (com.crashlytics.android, not served): crash reporting is only logged.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "started for " + context.getPackageName());
    }
}
