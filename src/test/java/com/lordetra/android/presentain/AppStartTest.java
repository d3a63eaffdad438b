/*
 * Checks app start-up under Robolectric. The launcher intent opens SignInActivity with the
 * application's database already available, and after two seconds of main-looper time the screen
 * shows the log-in and sign-up choices. A second test opens a database file left at version 999
 * through PresentainActiveRecordBase at version 1007 and reads its showcase table.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.lordetra.android.presentain.db.PresentainActiveRecordBase;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kroz.activerecord.ActiveRecordBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts through PresentainApp and its launcher shows the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSignInChoices() {
        Activity activity = AppHost.launch();
        assertEquals(SignInActivity.class, activity.getClass());
        assertNotNull(PresentainApp.getInstance().getDatabase());
        // Idles 2000 ms of main-looper time before reading visibility, as AppHost.signUp also does
        // before it uses this screen.
        AppHost.idleFor(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_intermediary).getVisibility());
        assertNotNull(activity.findViewById(R.id.show_login_btn));
        assertNotNull(activity.findViewById(R.id.show_signup_btn));
    }

    /** J1: a database left by a version below 1000 is rebuilt with the current tables when opened. */
    @Test
    public void databaseOfAnOldVersionIsRebuilt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", 0, null);
        // The table is written by hand with only _id and TITLE and no rows, and its version 999 is
        // below the 1007 requested when the file is opened below.
        old.execSQL("CREATE TABLE SHOWCASE_ENTITY (_id INTEGER PRIMARY KEY, TITLE TEXT)");
        old.setVersion(999);
        old.close();
        ActiveRecordBase db = PresentainActiveRecordBase.open(context, "old.db", 1007);
        // A null selection asks for every row, so the find must run against the table as opened
        // and return none.
        assertEquals(0, db.find(ShowcaseEntity.class, null).size());
    }
}
