package com.lordetra.android.presentain.uservoice;

import android.content.Context;

/**
 * The feedback forum session of the user. No UserVoice SDK is linked; its per-user data lives in
 * the private "uservoice" preferences, which sign-out and unlink wipe.
 */
public class UservoiceHandler {

    private static final String PREFS_NAME = "uservoice";

    /**
     * Touches no views, so it can run on a worker thread.
     */
    public static void clearAuthToken(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
