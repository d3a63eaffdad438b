package com.lordetra.android.presentain.helpers;

import android.app.Application;
import android.util.Log;

/**
 * Keeps the identity of the signed-in user for in-app support. No support SDK is linked, so the
 * identity is held here and logged; sign-in sets it and sign-out or unlink resets it.
 */
public class IntercomHelper {

    private static final String TAG = "Presentain";

    private static String sUserId;
    private static String sUserEmail;
    private static String sUserName;

    /**
     * Runs before PreferenceHelper.init, so it must not read preferences. Without an SDK there is
     * nothing to set up, and no user is known until setIntercomUser.
     */
    public static void initIntercom(Application application) {
        resetIntercomUser();
    }

    /**
     * Takes the user from the stored sign-in data.
     */
    public static void setIntercomUser() {
        sUserId = PreferenceHelper.getUserId();
        sUserEmail = PreferenceHelper.getUserEmail();
        sUserName = PreferenceHelper.getUserName();
        Log.d(TAG, "support user set: " + sUserId);
    }

    /**
     * Safe on any thread.
     */
    public static void resetIntercomUser() {
        sUserId = null;
        sUserEmail = null;
        sUserName = null;
    }
}
