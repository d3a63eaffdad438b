/*
 * Signs up, opens the payments tab and checks that the plans are listed, that setting up billing
 * and a purchase both report errors, and that the plan stays free both on screen and on the
 * server. The payments endpoint is read through SettingsTest's get helper, and the alert texts
 * through latestAlert.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15: the payments tab shows the plans; a purchase through the billing stand-in is not paid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * When no alert dialog was shown, String.valueOf turns the null into "null", so a failed
     * assertion reports that instead of throwing.
     */
    private static String latestAlert() {
        return String.valueOf(ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void plansShownAndUnpaidPurchaseKeepsPlan() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        // Tab 4 is the payments tab.
        SettingsTest.openTab(main, 4);
        RecyclerView plans = (RecyclerView) main.findViewById(R.id.plan_list);
        // Waits until the plan list has an adapter with at least one item.
        AppHost.waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() > 0);
        AppHost.idleFor(500);
        TextView current = (TextView) main.findViewById(R.id.plan_title);
        assertEquals("Free", current.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.empty_plan).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.plan_info).getVisibility());
        // Two plans are offered, and the current plan's box is shown rather than the empty one.
        assertEquals(2, plans.getAdapter().getItemCount());
        // no store on this device: setting up billing reports it
        assertEquals("Error: " + main.getString(R.string.error_billing_setup, 3), latestAlert());

        View row = plans.getChildAt(0);
        assertEquals("Pro, monthly", ((TextView) row.findViewById(R.id.title_plan)).getText().toString());
        // The first plan is not the current one, so its check mark is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.check_mark).getVisibility());
        // Tapping the plan starts a purchase, which fails with the purchase_failed alert.
        row.findViewById(R.id.plan_item).performClick();
        AppHost.idleFor(500);
        assertEquals("Error: " + main.getString(R.string.purchase_failed, 3), latestAlert());
        // After the failure the progress view is hidden and the current plan still reads "Free".
        assertEquals(View.GONE, main.findViewById(R.id.plan_progress).getVisibility());
        assertEquals("Free", current.getText().toString());
        String plansNow = SettingsTest.get("https://api.example/api/v3/payments?access_token="
                + PreferenceHelper.getAuthToken() + "&owner_type=User");
        // The server agrees: its current plan id for the user is still "free".
        assertTrue(plansNow, plansNow.contains("\"current_plan_id\":\"free\""));
    }
}
