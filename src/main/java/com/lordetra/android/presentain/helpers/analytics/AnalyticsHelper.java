/*
 * Forwards analytics calls to the Firebase and Mixpanel helpers, with each backend gated by a
 * static flag. As the flags are set here, only Mixpanel receives calls. Events gives each tracked
 * event a display name that becomes the event name. The data varargs are read as alternating key
 * and value strings.
 */
package com.lordetra.android.presentain.helpers.analytics;

import android.content.Context;

public class AnalyticsHelper {

  public static final String FIELD_USER_ID = "user_id";
  public static final String FIELD_USER_NAME = "name";
  public static final String FIELD_DEVICE_TOKEN = "device_token";
  public static final String FIELD_SEMINAR_ID = "seminar_id";
  public static final String FIELD_QUESTION_ID = "question_id";
  public static final String FIELD_POLL_ID = "poll_id";

  public enum Events {
    UnlinkDevice ("Unlink device"),
    Login ("Login"),
    Signup ("Signup"),
    NewSession ("New session"),
    StartPresenting ("Start presenting"),
    RecordPresentation ("Record presentation"),
    UploadPresentation ("Upload presentation"),
    CreatePoll ("Create poll"),
    StartPoll ("Start poll"),
    ShowQuestion ("Show question"),
    SaveSlidecast ("Save slidecast"),
    UploadSlidecast ("Upload slidecast");

    private final String mName;

    Events (String name) {
      mName = name;
    }

    /**
     * The display name is what both backends receive, and it is the key FirebaseAnalyticsHelper
     * uses in its name map.
     */
    public String toString() {
      return mName;
    }
  }


  private static boolean sMixpanelEnabled = true;
  private static boolean sFirebaseAnalyticsEnabled = false;



  public static void init(Context context) {

    if (sFirebaseAnalyticsEnabled)
      FirebaseAnalyticsHelper.init(context);
    if (sMixpanelEnabled)
      MixpanelHelper.init(context);
  }



  public static void trackEvent(Context context,
                                Events event,
                                String... data) {

    if (sFirebaseAnalyticsEnabled)
      FirebaseAnalyticsHelper.trackEvent(context, event, data);
    if (sMixpanelEnabled)
      MixpanelHelper.trackEvent(context, event, data);
  }

  public static void trackEvent(Context context,
                                String eventName,
                                String... data) {

    if (sFirebaseAnalyticsEnabled)
      FirebaseAnalyticsHelper.trackEvent(context, eventName, data);
    if (sMixpanelEnabled)
      MixpanelHelper.trackEvent(context, eventName, data);
  }


  public static void setUserData(Context context,
                          String id, String deviceToken, String name,
                          boolean isLogin) {

    if (sFirebaseAnalyticsEnabled)
      FirebaseAnalyticsHelper.setUserData(context, id, deviceToken, name);
    // The else binds to the inner if: a login identifies the user, any other call aliases the id,
    // and neither runs when Mixpanel is disabled.
    if (sMixpanelEnabled)
      if (isLogin) {
        MixpanelHelper.identifyUser(context, id, deviceToken, name);
      } else {
        MixpanelHelper.aliasUser(context, id, deviceToken, name);
      }
  }



  public static void clearUserData(Context context) {

    if (sFirebaseAnalyticsEnabled)
      FirebaseAnalyticsHelper.clearUserData(context);
    if (sMixpanelEnabled)
      MixpanelHelper.clearUserData(context);
  }

  public static void flush(Context context) {

    // Only Mixpanel is flushed here.
    if (sMixpanelEnabled)
      MixpanelHelper.flush(context);
  }


}
