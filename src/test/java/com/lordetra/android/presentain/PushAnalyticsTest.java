/*
 * Checks that the manifest routes the two Firebase messaging intents to the app's own service
 * classes, that each service survives a create, start and destroy cycle, and that signing up both
 * identifies the user to Mixpanel and records a signup event. The event check reads Mixpanel's
 * local SQLite store directly and is polled through AppHost.waitUntil, so the test passes once the
 * event row shows up rather than at a fixed moment.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.services.PresentainFCMService;
import com.lordetra.android.presentain.services.PresentainFIIService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: the push services are declared and start; sign-up reaches Mixpanel through AnalyticsHelper. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest {

    /**
     * Returns false while the database file has not been created yet, so a caller that polls sees
     * "not yet" instead of an open failure.
     */
    private static boolean mixpanelHasEvent(Context context, String name) {
        if (!context.getDatabasePath("mixpanel").exists()) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                // Plain substring match on the stored JSON text, so it only hits when the event
                // name is written with exactly this spacing and quoting.
                if (c.getString(0).contains("\"event\":\"" + name + "\"")) {
                    return true;
                }
            }
            return false;
        } finally {
            // Runs after the try-with-resources has closed the cursor, on the true, false and
            // exception paths alike.
            db.close();
        }
    }

    @Test
    public void pushServicesDeclaredAndSignUpTracked() {
        Context app = RuntimeEnvironment.getApplication();
        String[][] declared = {
                {"com.google.firebase.MESSAGING_EVENT", PresentainFCMService.class.getName()},
                {"com.google.firebase.INSTANCE_ID_EVENT", PresentainFIIService.class.getName()}};
        // Each pair is an intent action and the service class expected to receive it; resolving
        // inside the app's own package keeps services of other packages out of the lookup.
        for (String[] d : declared) {
            ResolveInfo info = app.getPackageManager().resolveService(
                    new Intent(d[0]).setPackage(app.getPackageName()), 0);
            assertNotNull(d[0], info);
            assertEquals(d[1], info.serviceInfo.name);
        }
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(PresentainFCMService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(PresentainFIIService.class).create().startCommand(0, 1).destroy();

        AppHost.signUp(AppHost.newEmail());
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
        // Equality shows that sign-up handed the stored user id to Mixpanel as its distinct id.
        assertEquals(PreferenceHelper.getUserId(), mixpanel.getDistinctId());
        AppHost.waitUntil(() -> mixpanelHasEvent(app, "Android Signup"));
    }
}
