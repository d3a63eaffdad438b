/*
 * Drives the settings tab of a freshly signed-up main screen and checks what each control does.
 * The rotation and vibration switches are stored through PreferenceHelper and still show their
 * values when the tab is shown again. The connection label follows the shadowed network state, and
 * unlinking only goes through when the device is online. The tutorial button resets the tutorial
 * and returns to the first tab, and the rating bar leads to the store listing or to the feedback
 * form. The static helpers openTab, setOnline and get are package-visible, and settings() is the
 * starting point most tests share.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.objects.ForumObject;
import com.lordetra.android.presentain.screens.FeedbackAddNewActivity;
import com.lordetra.android.presentain.screens.PresentationsFragment;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentainapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J13 settings and J14 feedback, from the settings tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the main screen's tab at this position, as the user does. */
    static void openTab(Activity main, int position) {
        // The strip's first child is the ViewGroup that holds one view per tab. Clicking the child
        // at the given position therefore goes through the same listener a real tap would.
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        // Gives the work queued by the tab change time to run, so callers can look up the new
        // tab's views right away.
        AppHost.idleFor(500);
    }

    /** Sets the device's network state. */
    static void setOnline(boolean online) {
        // Robolectric's shadow of this service lets the test replace the active NetworkInfo. The
        // app then sees that value when it asks for the active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, subtype 0, isAvailable true and
        // isConnected equal to online. Passing false therefore gives a Wi-Fi network that exists
        // but is disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /**
     * Makes a plain GET and returns the whole body decoded as UTF-8. An HTTP error status surfaces
     * as the IOException thrown by openStream.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each call signs up a new address, so no two tests share a signed-in account. Position 3 is
     * the tab the tests treat as settings.
     */
    private static Activity settings() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        openTab(main, 3);
        return main;
    }

    @Test
    public void switchesAreStoredAndReadBack() {
        // The current values are recorded first instead of assuming defaults, so the test holds
        // whichever way the switches start.
        Activity main = settings();
        boolean rotation = PreferenceHelper.getRotationMode();
        boolean vibration = PreferenceHelper.getVibrationMode();
        main.findViewById(R.id.rotation_switch).performClick();
        main.findViewById(R.id.vibr_btn_on_off).performClick();
        assertEquals(!rotation, PreferenceHelper.getRotationMode());
        assertEquals(!vibration, PreferenceHelper.getVibrationMode());

        // Leaving the tab and coming back means the asserts below check the switches as shown
        // again, which must match the stored values.
        openTab(main, 0);
        openTab(main, 3);
        assertEquals(!rotation, ((SwitchCompat) main.findViewById(R.id.rotation_switch)).isChecked());
        assertEquals(!vibration, ((SwitchCompat) main.findViewById(R.id.vibr_btn_on_off)).isChecked());
    }

    @Test
    public void connectionCheckShowsItsResult() throws Exception {
        Activity main = settings();
        TextView status = (TextView) main.findViewById(R.id.txt_connection);
        // ping finds no route to its host here, so the check ends as a poor connection
        AppHost.waitUntil(() -> !status.getText().toString().equals(main.getString(R.string.set_conn_upd)));
        assertEquals(main.getString(R.string.set_conn_bad), status.getText().toString());

        // Going offline and showing the tab again starts a new check, and its result must now be
        // the no-internet message.
        setOnline(false);
        openTab(main, 0);
        openTab(main, 3);
        // The label is looked up again because the tab was shown anew.
        TextView offline = (TextView) main.findViewById(R.id.txt_connection);
        AppHost.waitUntil(() -> !offline.getText().toString().equals(main.getString(R.string.set_conn_upd)));
        assertEquals(main.getString(R.string.no_internet_connection), offline.getText().toString());
    }

    @Test
    public void unlinkGoesBackToSignIn() throws Exception {
        Activity main = settings();
        String token = PreferenceHelper.getAuthToken();
        // Offline, confirming the dialog must only show a toast, and the auth token stays stored.
        setOnline(false);
        main.findViewById(R.id.btn_unlink).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(500);
        assertEquals(main.getString(R.string.no_internet_connection_unlink), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceHelper.getAuthToken() != null);

        setOnline(true);
        // Empties the record of started activities, so that nothing started earlier is mistaken
        // for the one the online unlink starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.btn_unlink).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity signIn = AppHost.next(main);
        assertEquals(SignInActivity.class, signIn.getClass());
        // The main screen must finish, not just sit under the sign-in screen.
        assertTrue(main.isFinishing());
        assertEquals(null, PreferenceHelper.getAuthToken());
        // the server no longer knows the device's token
        java.net.HttpURLConnection validate = (java.net.HttpURLConnection) new URL(
                "https://service.example/api/v2/users/validate.json?auth_token=" + token).openConnection();
        // A 401 from the validate call shows the server rejects the old token. The token was
        // therefore revoked, not only removed from the device.
        assertEquals(401, validate.getResponseCode());
    }

    /** J14: a feedback forum as the app reads it keeps its welcome text. */
    @Test
    public void forumKeepsItsWelcome() throws Exception {
        // The JSON gives only id, name and welcome, so the assertion checks just that the welcome
        // text is carried into the object.
        ForumObject forum = ForumObject.unloadJSON(new JSONObject("{\"id\":1,\"name\":\"Ideas\",\"welcome\":\"Tell us\"}"));
        assertEquals("Tell us", forum.getWelcome());
    }

    @Test
    public void restartTutorialOpensPresentations() {
        Activity main = settings();
        // Completing the tutorial first makes the assertFalse below meaningful, since it can only
        // pass if the button reset it.
        TutorialHelper.completeTutorial();
        main.findViewById(R.id.btn_restart_tut).performClick();
        AppHost.idleFor(500);
        assertFalse(TutorialHelper.isCompleted());
        assertEquals(0, ((TabLayout) main.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        assertTrue(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.main_container) instanceof PresentationsFragment);
    }

    @Test
    public void ratingOpensStoreOrFeedback() throws Exception {
        Activity main = settings();
        // Clears earlier starts, so the next recorded intent is the one triggered by the rating.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        RatingBar rating = (RatingBar) main.findViewById(R.id.rating_bar);
        rating.setRating(5);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // a device with no store app: the listing's web page, in the browser
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A made-up browser activity registered for VIEW and DEFAULT with only the https scheme. A
        // market: intent still resolves to nothing, while the web listing does.
        ComponentName browser = new ComponentName("org.browser.example", "org.browser.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        // A rating of 4 also takes the store path, so together with the case below, 2 opens the
        // form while 4 and 5 open the listing.
        rating.setRating(4);
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());

        // J14: a low rating opens the suggestion form; an empty field is refused
        rating.setRating(2);
        Activity feedback = AppHost.next(main);
        assertEquals(FeedbackAddNewActivity.class, feedback.getClass());
        EditText title = (EditText) feedback.findViewById(R.id.feedback_title);
        EditText text = (EditText) feedback.findViewById(R.id.feedback_text);
        // nanoTime makes the subject unique, so the final server lookup cannot match a suggestion
        // left by an earlier run.
        String subject = "Idea " + System.nanoTime();
        title.setText(subject);
        // With only the title filled, sending must put the required-field error on the text field
        // and keep the form open.
        feedback.findViewById(R.id.action_btn_3).performClick();
        assertEquals(feedback.getString(R.string.error_field_required), String.valueOf(text.getError()));
        assertFalse(feedback.isFinishing());

        text.setText("Please add dark slides");
        feedback.findViewById(R.id.action_btn_3).performClick();
        // Sending goes over the network, so the test waits for the form to close before reading
        // the toast.
        AppHost.waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        // The raw body of the forum's suggestion list must contain the new subject.
        assertTrue(get("https://test.feedback.example/api/v1/forums/1/suggestions.json?client=x").contains(subject));
    }
}
