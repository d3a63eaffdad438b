/*
 * Acts as the sign-in entry screen. It starts analytics, crash reporting and the Facebook SDK,
 * then shows the login layout. It stores the current app version and sets VarConst.appIsRunning.
 * Activity results with code 9001 and back presses are passed on to the LoginFragment in the
 * layout.
 */
package com.lordetra.android.presentain.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

public class SignInActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.init(this);

        Crashlytics.start(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);

        // When the stored version differs from APP_VER, the new version is saved. A stored value
        // other than 0 also marks the tutorial as complete, so an existing user is not shown the
        // tutorial again after an update; a stored 0 skips that step.
        float appVer = PreferenceHelper.getAppVersion();
        if (appVer != PresentainApp.APP_VER) {
            PreferenceHelper.setAppVersion(PresentainApp.APP_VER);

            if (appVer != 0) {
                TutorialHelper.completeTutorial();
            }
        }

        VarConst.appIsRunning = true;

    }

    @Override
    protected void onDestroy() {
        AnalyticsHelper.flush(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 9001 is forwarded to the login fragment; other codes go no further
        // than the superclass.
        if(requestCode == 9001) {
            // Pass the activity result to the Login Fragment
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.login_fragment);

        // When the fragment does not handle back itself, the task is sent to the background
        // instead of finishing the activity.
        if (!fragment.handleBackPressed())
            moveTaskToBack(true);
    }
}
