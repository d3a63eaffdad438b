package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the app starts through PresentainApp and its launcher shows the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSignInChoices() {
        Activity activity = AppHost.launch();
        assertEquals(SignInActivity.class, activity.getClass());
        assertNotNull(PresentainApp.getInstance().getDatabase());
        AppHost.idleFor(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_intermediary).getVisibility());
        assertNotNull(activity.findViewById(R.id.show_login_btn));
        assertNotNull(activity.findViewById(R.id.show_signup_btn));
    }
}
