/*
 * Signs up a fresh account through AppHost, uploads a presentation and simulates the network by
 * setting Robolectric's active NetworkInfo and sending CONNECTIVITY_ACTION. One test stops and
 * restarts the backend with a shell script and watches DetailedSeminarActivity's overlay switch
 * from the offline or reconnecting text to the online text. Another checks that no
 * INET_CONNECTED_BRDCST goes out while the network is down. The last lays an overlay out at 900 by
 * 1600 and checks where its button ends up.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.presentain.receivers.ConnectionReceiver;
import com.lordetra.android.presentain.screens.DetailedSeminarActivity;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J17: the connectivity overlay follows the live connection; a connectivity change with a network up reloads the list. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void overlayShowsWhileServerIsLostAndHidesOnTapOnceBack() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        ListView list = main.findViewById(R.id.lv_presentations);
        // Waiting for the empty placeholder first lets the list's first load finish before the
        // upload, so the row awaited below can only come from a later reload.
        AppHost.waitUntil(() -> isVisible(main, R.id.empty_presentations));
        AppHost.uploadPresentation("Weekly sync", 1);
        // Reports Wi-Fi connected, which is the change that makes the list reload and pick up the
        // uploaded presentation.
        network(true);
        // the reload's row of the presentation, not the empty list's placeholder row
        AppHost.waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.seminar_title) != null
                && "Weekly sync".equals(((TextView) list.getChildAt(0).findViewById(R.id.seminar_title)).getText().toString()));
        // the first start also opened the tutorial; not followed here. Storage was granted before.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clicks row 0 with id 0. The queue of started activities was emptied above, so
        // AppHost.next returns the activity this click starts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity details = AppHost.next(main);
        assertEquals(DetailedSeminarActivity.class, details.getClass());
        View overlay = details.findViewById(R.id.connectivity_overlay);
        TextView label = overlay.findViewById(R.id.button);
        AppHost.idleFor(1000);
        // With the server reachable, the overlay must still be hidden after a second of idling;
        // this is the baseline for the stop below.
        assertEquals(View.GONE, overlay.getVisibility());

        String offline = details.getString(R.string.connectivity_overlay_offline_text);
        String reconnecting = details.getString(R.string.connectivity_overlay_reconnecting_text);
        try {
            server("stop");
            AppHost.waitUntil(() -> overlay.getVisibility() == View.VISIBLE);
            String shown = String.valueOf(label.getText());
            // Either text passes, and the text actually shown is the failure message.
            assertTrue(shown, shown.equals(offline) || shown.equals(reconnecting));
            // while not online a tap does not dismiss it
            label.performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
        } finally {
            // In finally, so the server is started again even when an assertion above fails.
            server("start");
        }
        String online = details.getString(R.string.connectivity_overlay_online_text);
        // Waits up to AppHost.waitUntil's 20 seconds for the online text. The overlay is still
        // visible then, and only the tap that follows hides it.
        AppHost.waitUntil(() -> online.equals(String.valueOf(label.getText())));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        label.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void connectivityChangeWithNoNetworkSendsNothing() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        AppHost.waitUntil(() -> isVisible(main, R.id.empty_presentations));
        network(false);
        AppHost.idleFor(1000);
        // Scans every broadcast the application sent, including the CONNECTIVITY_ACTION from
        // network(false), and fails if any carries the connected action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals(ConnectionReceiver.INET_CONNECTED_BRDCST, sent.getAction());
        }
    }

    @Test
    public void overlayButtonTakesTheGravityGiven() {
        ConnectivityOverlay overlay = new ConnectivityOverlay(AppHost.launch());
        overlay.setButtonGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // The overlay is measured and laid out by hand at exactly 900 by 1600 from the origin,
        // with no activity layout involved. With TOP gravity, the button's top must then be 0.
        overlay.layout(0, 0, 900, 1600);
        assertEquals(0, overlay.findViewById(R.id.button).getTop());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's network goes up or down: the system's state and its connectivity broadcast. */
    private static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi type, subtype 0 and available true. The detailed and the coarse state both follow
        // up, so the two never disagree.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 100 ms of looper time lets the registered receivers handle the broadcast before the
        // caller goes on.
        AppHost.idleFor(100);
    }

    /** Stops or starts the backend stand-in, as a lost and regained network would make it unreachable and back. */
    private static void server(String action) throws Exception {
        // inheritIO sends the script's output to the test console. waitFor blocks until the script
        // exits, and any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder("bash", "stubs/server.sh", action).inheritIO().start().waitFor());
    }

    private static boolean isVisible(Activity activity, int id) {
        // Returns false rather than throwing when the id is not in the current layout.
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
