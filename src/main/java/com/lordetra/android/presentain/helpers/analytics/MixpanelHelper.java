/*
 * Sends user identity and events to Mixpanel, fetching the instance from MixpanelAPI.getInstance
 * for the context and project token on every call. The last user id, name and device token are
 * cached in static fields. The device token goes out as a super property, while id and name are
 * set on the People profile. identifyUser and aliasUser both identify the id before writing id,
 * token and name; aliasUser first links the id to the current distinct id through alias.
 */
package com.lordetra.android.presentain.helpers.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelHelper {

  private static String sUserId;
  private static String sUserName;
  private static String sDeviceToken;


  private static MixpanelAPI getMixpanel(Context context) {
    return MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
  }

  public static void init(Context context) {
    getMixpanel(context);
  }


  public static String getUserId() {
    return sUserId;
  }

  public static String getDeviceToken() { return sDeviceToken; }

  public static void setDeviceToken(Context context, String deviceToken) {
    setDeviceToken(getMixpanel(context), deviceToken);
  }

  private static void setDeviceToken(MixpanelAPI mixpanel, String deviceToken) {
    sDeviceToken = deviceToken;
    JSONObject prop = new JSONObject();
    try {
      // On Android's JSONObject a null value removes the key, so a null token registers an empty
      // object.
      prop.put(AnalyticsHelper.FIELD_DEVICE_TOKEN, sDeviceToken);
    } catch (JSONException e) { e.printStackTrace(); }
    mixpanel.registerSuperProperties(prop);
  }

  public static void setUserId(Context context, String userId) {
    setUserId(getMixpanel(context), userId);
  }

  private static void setUserId(MixpanelAPI mixpanel, String userId) {
    sUserId = userId;
    mixpanel.getPeople().set(AnalyticsHelper.FIELD_USER_ID, sUserId);
  }


  public static String getUserName() {
    return sUserName;
  }

  public static void setUserName(Context context, String userName) {
    setUserName(getMixpanel(context), userName);
  }

  private static void setUserName(MixpanelAPI mixpanel, String userName) {
    sUserName = userName;
    mixpanel.getPeople().set(AnalyticsHelper.FIELD_USER_NAME, sUserName);
  }


  public static void clearUserData(Context context) {
    clearUserData(getMixpanel(context));
  }

  private static void clearUserData(MixpanelAPI mixpanel) {
    sUserId = null;
    sUserName = null;
    sDeviceToken = null;
    // reset also drops Mixpanel's stored identity and super properties, including the device token
    // registered by setDeviceToken.
    mixpanel.reset();
  }


  public static void flush(Context context) {
    flush(getMixpanel(context));
  }

  private static void flush(MixpanelAPI mixpanel) {
    mixpanel.flush();
  }


  public static void alias(Context context,
                           String id, String original) {
    alias(getMixpanel(context), id, original);
  }

  private static void alias(MixpanelAPI mixpanel,
                           String id, String original) {
    // With a null original, as aliasUser passes, Mixpanel uses its current distinct id as the one
    // being aliased.
    mixpanel.alias(id, original);
    identify(mixpanel, id);
  }


  public static void identify(Context context,
                              String id) {
    identify(getMixpanel(context), id);
  }

  private static void identify(MixpanelAPI mixpanel,
                              String id) {
    // Sets the id both for tracked events and for People updates, so the People set calls that
    // follow in aliasUser and identifyUser go to this profile.
    mixpanel.identify(id);
    mixpanel.getPeople().identify(id);
  }



  public static void aliasUser(Context context,
                               String id, String deviceToken, String name){
    aliasUser(getMixpanel(context), id, deviceToken, name);
  }

  private static void aliasUser(MixpanelAPI mixpanel,
                               String id, String deviceToken, String name){
    alias(mixpanel, id, null);
    identify(mixpanel, id);
    setUserId(mixpanel, id);
    setDeviceToken(mixpanel, deviceToken);
    setUserName(mixpanel, name);
  }

  public static void identifyUser(Context context,
                               String id, String deviceToken, String name) {
    identifyUser(getMixpanel(context), id, deviceToken, name);
  }

  private static void identifyUser(MixpanelAPI mixpanel,
                               String id, String deviceToken, String name) {
    identify(mixpanel, id);
    setUserId(mixpanel, id);
    setDeviceToken(mixpanel, deviceToken);
    setUserName(mixpanel, name);
  }


  public static void trackEvent(Context context,
                                String eventName,
                                String... data) {
    JSONObject json = prepareEventJSON(data);
    // Example: Events.StartPoll is tracked as "Android Start poll".
    eventName = String.format("Android %s", eventName);
    getMixpanel(context).track(eventName, json);
  }

  public static void trackEvent(Context context,
                                AnalyticsHelper.Events event,
                                String... data) {
    trackEvent(context, event.toString(), data);
  }

  private static JSONObject prepareEventJSON(String... data) {
    JSONObject json = new JSONObject();

    // Reads data as key, value pairs and drops an odd trailing item. A pair that throws
    // JSONException is printed and skipped, and the rest are still added.
    for (int i = 0; i < data.length / 2; i++) {
      try {
        json.put(data[i * 2], data[i * 2 + 1]);
      } catch (JSONException e) { e.printStackTrace(); }
    }

    return json;
  }

}
