/*
 * Tracks progress through an ordered tutorial whose overall and per-part flags are stored by
 * PreferenceHelper. init must fill the ordered name list before restartTutorial or canStart can
 * see any part. A part may start only when the part before it is completed and it is not.
 */
package com.lordetra.android.presentain.helpers;

import android.content.Context;

import com.lordetra.android.presentain.objects.TutorialObject;

import java.util.ArrayList;
import java.util.Collections;

public class TutorialHelper {

  private static final ArrayList<String> tutList = new ArrayList<String>(12);

  public static TutorialObject curTutorial;

  private static Context mContext;

  public static final String TN_PRESENTATION = "PresentainList";
  public static final String TN_GALLERY = "DetailedGallery";
  public static final String TN_REMOTE = "DetailedRemote";
  public static final String TN_NEW_SESSION = "NewSession";
  public static final String TN_CONTROLLER = "SeminarFayeController";
  public static final String TN_QUESTIONS = "SeminarQuestions";
  public static final String TN_POLLS = "SeminarPolls";
  public static final String TN_SAY = "SeminarSay";
  public static final String TN_RECORD = "SeminarRecord";
  public static final String TN_STOP = "SeminarStop";
  public static final String TN_PRESENTCASTS = "DetailedPresentcasts";
  public static final String TN_PRESENTCAST_VIEW = "DetailedPresentcastView";
  public static final String TN_FINISH = "Finish";

  public static void init(Context context) {

    mContext = context;

    // This order is the sequence canStart checks: each name's predecessor is the name listed just
    // before it.
    Collections.addAll(tutList, TN_PRESENTATION, TN_GALLERY, TN_REMOTE, TN_NEW_SESSION,
            TN_CONTROLLER, TN_QUESTIONS, TN_POLLS, TN_SAY, TN_RECORD, TN_STOP,
            TN_PRESENTCAST_VIEW, TN_FINISH);
  }

  public static boolean isCompleted() {
    return PreferenceHelper.isTutorialCompleted();
  }

  public static void completeTutorial() {
    PreferenceHelper.completeTutorial(true);
  }

  public static void restartTutorial() {
    PreferenceHelper.completeTutorial(false);
    for (String tutName : tutList) {
      PreferenceHelper.saveTutorialPart(tutName, false);
    }
  }

  public static void completePart(String name) {
    PreferenceHelper.saveTutorialPart(name, true);
  }

  public static boolean isPartCompleted(String name) {
    // True for every part once the whole tutorial is completed; otherwise the stored flag for that
    // part decides.
    return isCompleted() ||
            !isCompleted() && PreferenceHelper.getTutorialPart(name);
  }

  public static boolean canStart(String name) {
    int index = tutList.indexOf(name);
    // Index 0 (the first part) and -1 (a name not in the list) can always start. Example:
    // DetailedGallery is index 1, so it can start once PresentainList is completed and
    // DetailedGallery is not. After the whole tutorial is completed, every part past the first
    // returns false.
    return index <= 0 ||
            isPartCompleted(tutList.get(index - 1)) && !isPartCompleted(name);
  }
}
