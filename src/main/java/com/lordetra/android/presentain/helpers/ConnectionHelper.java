package com.lordetra.android.presentain.helpers;

import android.content.Context;
import android.widget.Toast;

import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

/**
 * Static connection checks against the application context.
 */
public class ConnectionHelper {

    public static boolean isOnline() {
        return InternetUtil.getInstance(PresentainApp.getInstance()).isOnline();
    }

    /**
     * Shows the no-connection toast when offline.
     */
    public static boolean isOnlineWithToast(Context context) {
        boolean online = isOnline();
        if (!online) {
            noInternetConnectionToast(context);
        }
        return online;
    }

    /**
     * Must be called on the UI thread.
     */
    public static void noInternetConnectionToast(Context context) {
        Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }
}
