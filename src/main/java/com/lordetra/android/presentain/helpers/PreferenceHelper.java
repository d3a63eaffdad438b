/*
 * Wraps one static SharedPreferences instance, giving each stored value its own getter and setter
 * with a fixed default. The values fall into four groups: sign-in and the current profile,
 * tutorial progress, session options, and screen settings. Every setter writes through apply, so
 * the new value can be read at once while the disk write finishes later. clearAuthentication is
 * the only method that drops several keys at once.
 */
package com.lordetra.android.presentain.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lordetra.android.presentain.objects.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Typed access to the app's default SharedPreferences. init must run once (the application does
 * it) before any other method.
 */
public class PreferenceHelper {

    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_SHORT_NAME = "user_short_name";
    private static final String KEY_CURRENT_USER_ID = "current_user_id";
    private static final String KEY_CURRENT_USER_TYPE = "current_user_type";
    private static final String KEY_CURRENT_USER_NAME = "current_user_name";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_TUTORIAL_COMPLETED = "tutorial_completed";
    /**
     * A prefix, not a full key: part name "intro" is stored under "tutorial_part_intro", so each
     * part is tracked on its own.
     */
    private static final String KEY_TUTORIAL_PART = "tutorial_part_";
    private static final String KEY_DID_SHOW_TUTORIAL = "did_show_tutorial";
    private static final String KEY_PRIVATE_SLIDECAST = "private_slidecast";
    private static final String KEY_RECORD_SLIDECAST = "record_slidecast";
    private static final String KEY_RECORDING_ENABLED = "recording_enabled";
    private static final String KEY_USE_POLLS = "use_polls";
    private static final String KEY_ROTATION = "rotation_mode";
    private static final String KEY_VIBRATION = "vibration_mode";
    private static final String KEY_VIBRATION_QUESTION = "vibration_question_mode";
    /**
     * Stored as a string set, so duplicates and order are lost: ids "7", "7", "3" come back as the
     * set {"7", "3"}.
     */
    private static final String KEY_SHOWED_POLL_IDS = "showed_poll_ids";

    /**
     * Stored in place of a missing e-mail or device token; callers compare with it.
     */
    private static final String NONE = "false";

    /**
     * Null until init runs; any getter or setter called earlier throws a NullPointerException.
     */
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        // The application context is used, so the preferences do not keep an Activity alive.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    //region user and authentication
    public static String getUserEmail() {
        return sPrefs.getString(KEY_USER_EMAIL, NONE);
    }

    public static void setUserEmail(String email) {
        // putString with null removes the key in SharedPreferences, so after setUserEmail(null)
        // getUserEmail returns "false".
        sPrefs.edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public static String getAuthToken() {
        return sPrefs.getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(String token) {
        sPrefs.edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    public static boolean isAuthenticated() {
        // Only checks that a token is stored, not that the server accepts it; even an empty token
        // counts as signed in.
        return getAuthToken() != null;
    }

    /**
     * Forgets the token and everything stored about the user and the current profile. The device
     * token, the app version and the screen options stay.
     */
    public static void clearAuthentication() {
        // All removals go in one editor, so they take effect together in memory; afterwards
        // isAuthenticated is false and getUserEmail returns "false".
        sPrefs.edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_USER_SHORT_NAME)
                .remove(KEY_CURRENT_USER_ID)
                .remove(KEY_CURRENT_USER_TYPE)
                .remove(KEY_CURRENT_USER_NAME)
                .apply();
    }

    public static String getUserId() {
        return sPrefs.getString(KEY_USER_ID, null);
    }

    public static void setUserId(String id) {
        sPrefs.edit().putString(KEY_USER_ID, id).apply();
    }

    public static String getUserName() {
        return sPrefs.getString(KEY_USER_NAME, null);
    }

    public static void setUserName(String name) {
        sPrefs.edit().putString(KEY_USER_NAME, name).apply();
    }

    /**
     * Written under the same key that getCurrentDBUserName reads, so this sets which user the
     * local database files seminars and showcases under.
     */
    public static void setUserShortName(String shortName) {
        sPrefs.edit().putString(KEY_USER_SHORT_NAME, shortName).apply();
    }

    /**
     * The name the local database files the user's seminars and showcases under: the short name
     * of the signed-in user, or null before sign-in.
     */
    public static String getCurrentDBUserName() {
        return sPrefs.getString(KEY_USER_SHORT_NAME, null);
    }

    /**
     * The current profile is the owner (the user or a team) whose assets the app shows; its id
     * and type go with requests as owner_id and owner_type.
     */
    public static void updateCurrentUser(Profile profile) {
        // The three values go in one apply; a null id, type or name removes that key instead of
        // storing it.
        sPrefs.edit()
                .putString(KEY_CURRENT_USER_ID, profile.getId())
                .putString(KEY_CURRENT_USER_TYPE, profile.getOwnerType())
                .putString(KEY_CURRENT_USER_NAME, profile.getName())
                .apply();
    }

    public static String getCurrentUserId() {
        return sPrefs.getString(KEY_CURRENT_USER_ID, null);
    }

    public static String getCurrentUserType() {
        return sPrefs.getString(KEY_CURRENT_USER_TYPE, null);
    }

    public static String getCurrentUserUsername() {
        return sPrefs.getString(KEY_CURRENT_USER_NAME, null);
    }

    public static String getDeviceToken() {
        // Returns "false" until generateDeviceToken has stored a token.
        return sPrefs.getString(KEY_DEVICE_TOKEN, NONE);
    }

    /**
     * Makes a new random token for this installation, stores it and returns it.
     */
    public static String generateDeviceToken(Context context) {
        // Each call replaces any stored token, so a second call changes what getDeviceToken
        // returns from then on.
        String token = UUID.randomUUID().toString();
        sPrefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
        return token;
    }

    /**
     * 0 when no version was stored yet.
     */
    public static float getAppVersion() {
        return sPrefs.getFloat(KEY_APP_VERSION, 0);
    }

    public static void setAppVersion(float version) {
        sPrefs.edit().putFloat(KEY_APP_VERSION, version).apply();
    }
    //endregion

    //region tutorial
    public static boolean isTutorialCompleted() {
        return sPrefs.getBoolean(KEY_TUTORIAL_COMPLETED, false);
    }

    public static void completeTutorial(boolean completed) {
        sPrefs.edit().putBoolean(KEY_TUTORIAL_COMPLETED, completed).apply();
    }

    public static boolean getTutorialPart(String name) {
        // The key is the prefix plus the part name; a part never saved reads as not completed.
        return sPrefs.getBoolean(KEY_TUTORIAL_PART + name, false);
    }

    public static void saveTutorialPart(String name, boolean completed) {
        sPrefs.edit().putBoolean(KEY_TUTORIAL_PART + name, completed).apply();
    }

    /**
     * Whether the tutorial pages were shown once; the main screen opens them until then.
     */
    public static boolean getDidShowTutorial() {
        return sPrefs.getBoolean(KEY_DID_SHOW_TUTORIAL, false);
    }

    public static void setDidShowTutorial(boolean didShow) {
        sPrefs.edit().putBoolean(KEY_DID_SHOW_TUTORIAL, didShow).apply();
    }
    //endregion

    //region session options
    public static boolean isPrivateSlidecast() {
        return sPrefs.getBoolean(KEY_PRIVATE_SLIDECAST, false);
    }

    public static void setPrivateSlidecast(boolean value) {
        sPrefs.edit().putBoolean(KEY_PRIVATE_SLIDECAST, value).apply();
    }

    public static boolean isRecordSlidecast() {
        return sPrefs.getBoolean(KEY_RECORD_SLIDECAST, false);
    }

    public static void setRecordSlidecast(boolean value) {
        sPrefs.edit().putBoolean(KEY_RECORD_SLIDECAST, value).apply();
    }

    public static boolean isRecordingEnabled() {
        return sPrefs.getBoolean(KEY_RECORDING_ENABLED, false);
    }

    public static void setRecordEnabled(boolean value) {
        sPrefs.edit().putBoolean(KEY_RECORDING_ENABLED, value).apply();
    }

    public static boolean isUsePolls() {
        return sPrefs.getBoolean(KEY_USE_POLLS, false);
    }

    public static void setUsePolls(boolean value) {
        sPrefs.edit().putBoolean(KEY_USE_POLLS, value).apply();
    }

    public static void setShowedPollIdList(ArrayList<String> ids) {
        // Copies the list into a HashSet because SharedPreferences stores sets, not lists; a null
        // list throws here.
        sPrefs.edit().putStringSet(KEY_SHOWED_POLL_IDS, new HashSet<String>(ids)).apply();
    }

    public static void clearShowedPollIdList() {
        sPrefs.edit().remove(KEY_SHOWED_POLL_IDS).apply();
    }
    //endregion

    //region settings
    public static boolean getRotationMode() {
        return sPrefs.getBoolean(KEY_ROTATION, false);
    }

    public static void setRotationMode(boolean value) {
        sPrefs.edit().putBoolean(KEY_ROTATION, value).apply();
    }

    public static boolean getVibrationMode() {
        // Defaults to true, unlike the other flags, so vibration is on until the user turns it
        // off.
        return sPrefs.getBoolean(KEY_VIBRATION, true);
    }

    public static void setVibrationMode(boolean value) {
        sPrefs.edit().putBoolean(KEY_VIBRATION, value).apply();
    }

    public static boolean getVibrationQuestionMode() {
        // Also defaults to true when nothing is stored.
        return sPrefs.getBoolean(KEY_VIBRATION_QUESTION, true);
    }

    public static void setVibrationQuestionMode(boolean value) {
        sPrefs.edit().putBoolean(KEY_VIBRATION_QUESTION, value).apply();
    }
    //endregion
}
