package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lordetra.android.presentain.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: signing up by e-mail opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void signUpOpensMainScreen() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        assertEquals(MainActivity.class, main.getClass());
    }
}
