/*
 * Sends user identity and events to Firebase Analytics, fetching the shared instance from
 * FirebaseAnalytics.getInstance on every call. The last user id, name and device token are cached
 * in static fields. Each public method takes a Context and delegates to a private overload that
 * takes the instance, so setUserData applies id, token and name to one instance. Event names are
 * normalised and prefixed before logging.
 */
package com.lordetra.android.presentain.helpers.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsHelper {

  private static String sUserId;
  private static String sUserName;
  private static String sDeviceToken;

  private static final Map<String,String> sEventKeys;

  static {
    // Precomputes the Firebase name for each Events display name; for example, "Start presenting"
    // maps to "start_presenting".
    Map<String,String> map = new HashMap<>();
    for (AnalyticsHelper.Events e : AnalyticsHelper.Events.values()) {
      String faName = e.toString().toLowerCase().replace(" ", "_");
      map.put(e.toString(), faName);
    }
    sEventKeys = map;
  }


  private static FirebaseAnalytics getFA(Context context) {
    return FirebaseAnalytics.getInstance(context);
  }

  public static void init(Context context) {
    getFA(context);
  }


  public static String getUserId() {
    return sUserId;
  }

  public static String getDeviceToken() { return sDeviceToken; }

  public static void setDeviceToken(Context context, String deviceToken) {
    setDeviceToken(getFA(context), deviceToken);
  }

  private static void setDeviceToken(FirebaseAnalytics fa, String deviceToken) {
    sDeviceToken = deviceToken;
    fa.setUserProperty(AnalyticsHelper.FIELD_DEVICE_TOKEN, sDeviceToken);
  }

  public static void setUserId(Context context, String userId) {
    setUserId(getFA(context), userId);
  }

  private static void setUserId(FirebaseAnalytics fa, String userId) {
    sUserId = userId;
    fa.setUserId(userId);
  }


  public static String getUserName() {
    return sUserName;
  }

  public static void setUserName(Context context, String userName) {
    setUserName(getFA(context), userName);
  }

  private static void setUserName(FirebaseAnalytics fa, String userName) {
    sUserName = userName;
    fa.setUserProperty(AnalyticsHelper.FIELD_USER_NAME, sUserName);
  }


  public static void setUserData(Context context,
                                 String id, String deviceToken, String name) {
    setUserData(getFA(context), id, deviceToken, name);
  }

  private static void setUserData(FirebaseAnalytics fa,
                                 String id, String deviceToken, String name) {
    setUserId(fa, id);
    setDeviceToken(fa, deviceToken);
    setUserName(fa, name);
  }

  public static void clearUserData(Context context) {
    clearUserData(getFA(context));
  }

  /**
   * Clears the three cached values and the Firebase user id; the name and device token user
   * properties are not touched here.
   */
  private static void clearUserData(FirebaseAnalytics fa) {
    sUserId = null;
    sUserName = null;
    sDeviceToken = null;
    fa.setUserId(null);
  }


  public static void trackEvent(Context context,
                                String eventName,
                                String... data) {
    Bundle params = prepareEventBundle(data);
    String faEvent = sEventKeys.get(eventName);
    // A name outside the map gets the same lower-case, underscore conversion, so custom names
    // follow the Events naming.
    if (faEvent == null)
      faEvent = eventName.toLowerCase().replace(" ", "_");
    // Example: "Start presenting" is logged as "android_start_presenting".
    faEvent = String.format("android_%s", faEvent);
    getFA(context).logEvent(faEvent, params);
  }


  public static void trackEvent(Context context,
                                AnalyticsHelper.Events event,
                                String... data) {
    trackEvent(context, event.toString(), data);
  }


  private static Bundle prepareEventBundle(String... data) {
    Bundle params = new Bundle();

    // data holds key, value pairs, and an odd trailing item is dropped. For example, five items
    // give numKeys 2 and data[4] is ignored, while no items give an empty bundle.
    int numKeys = data.length / 2;
    for (int i = 0; i < numKeys; i++) {
      params.putString(data[i * 2], data[i * 2 + 1]);
    }

    return params;
  }


}
