/*
 * Robolectric tests that sign up a fresh account through AppHost, then build each older screen
 * directly from an explicit intent and check what it shows, stores and starts. The server side is
 * reached for real: the app's own requests go out while the screens load, and the helpers http and
 * suggestion call the forum and account APIs directly to seed or check data. Recordings are
 * written straight into the local database by record, bypassing any live session. Sign-up must run
 * first in every test, because open, record and the URL builders read the auth token and current
 * user name it leaves in PreferenceHelper.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.screens.AllSessionsActivity;
import com.lordetra.android.presentain.screens.DetailedFeedbackActivity;
import com.lordetra.android.presentain.screens.DetailedFeedbackCommentsActivity;
import com.lordetra.android.presentain.screens.DetailedSeminarActivity;
import com.lordetra.android.presentain.screens.FeedbackActivity;
import com.lordetra.android.presentain.screens.FeedbackAddNewActivity;
import com.lordetra.android.presentain.screens.PresentationsActivity;
import com.lordetra.android.presentain.screens.SettingsActivity;
import com.lordetra.android.presentain.screens.ShowRecordedPresentationActivity;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentain.screens.UsersFilesActivity;
import com.lordetra.android.presentain.screens.UsersShowcasesActivity;
import com.lordetra.android.presentainapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** J19: the screens of the older version, each started by its intent after sign-up. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Forum 1's suggestions endpoint: suggestion appends ".json", the comments test appends
     * "/<id>/comments.json", and the detail screens are opened with forum_id 1 to match.
     */
    private static final String FORUMS = "https://test.feedback.example/api/v1/forums/1/suggestions";

    /** Frames by the looper's clock: these screens spin loading indicators while PresentationsActivity's tutorial re-posts itself. */
    @Before
    public void displayFrames() {
        // Runs before every test method in this class, so each screen below is created with frames
        // already being driven.
        AppHost.displayFrames();
    }

    @Test
    public void presentationsListsUploadedPresentationAndOpensIt() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        // The nanoTime suffix makes the title unique, so the contains check below can only match
        // this upload.
        String name = "Quarterly review " + System.nanoTime();
        SeminarObject seminar = AppHost.uploadPresentation(name, 1);

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { // the sign-up's
        }
        // The controller is kept rather than only the activity, so that pause().resume() further
        // down can make the screen reload.
        ActivityController<PresentationsActivity> controller = Robolectric.buildActivity(
                PresentationsActivity.class, intent(PresentationsActivity.class, null)).setup();
        Activity screen = controller.get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The list's rows are polled as one flattened text until the uploaded name appears.
        AppHost.waitUntil(() -> shown(list).contains(name));
        // On a fresh account this upload is the only presentation, so row 0 is it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(DetailedSeminarActivity.class.getName(), started(screen).getComponent().getClassName());
        // The tap leaves the chosen seminar in VarConst._Seminar; its name proves the right row
        // was opened.
        assertEquals(name, VarConst._Seminar.getName());

        // a session recorded there counts on the row once the user is back
        record(seminar, "Rehearsal");
        // Pausing and resuming makes the screen re-read, so the row picks up the recording just
        // written to the database.
        controller.pause().resume();
        AppHost.waitUntil(() -> shown(list).endsWith("Recordings:|1|"));
    }

    /** Presentations beyond the free plan come after one upgrade row, however many pages they take. */
    @Test
    public void presentationsPagesShowOneUpgradeRow() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        List<Callable<SeminarObject>> uploads = new ArrayList<>();
        // 21 uploads: 10 within the plan, then 11 locked ones that the list pages in over two
        // loads.
        for (int i = 1; i <= 21; i++) { // the plan's 10, then two pages of locked ones
            String name = "Deck " + i;
            uploads.add(() -> AppHost.uploadPresentation(name, 1));
        }
        // One thread per upload, so all 21 run at once; invokeAll returns only when every task is
        // done.
        ExecutorService pool = Executors.newFixedThreadPool(uploads.size());
        for (Future<SeminarObject> upload : pool.invokeAll(uploads)) {
            // get() rethrows a failed upload as an ExecutionException, so the test fails rather
            // than counting too few rows.
            upload.get();
        }
        pool.shutdown();
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // the user scrolls by touch
        ListView list = (ListView) open(PresentationsActivity.class, null).findViewById(android.R.id.list);
        // Each poll jumps to the last item, which makes the list fetch its next page; the wait
        // ends once more than 21 items are present and the loading footer is gone.
        AppHost.waitUntil(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() > 21 && list.getFooterViewsCount() == 0;
        });
        // 21 presentations plus exactly one upgrade row gives 22, so the locked ones spread over
        // two pages still got a single banner.
        assertEquals(22, list.getCount());
    }

    @Test
    public void allSessionsListsRecordingsOpensAndRemovesOne() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        record(AppHost.uploadPresentation("Deck", 1), "Monday talk");
        Activity screen = open(AllSessionsActivity.class, null);
        ListView list = (ListView) screen.findViewById(R.id.sessions_list);
        AppHost.waitUntil(() -> shown(list).startsWith("Monday talk|"));
        // "00:01:05" is the 65000 ms duration record sets: 65 s is 1 min 5 s.
        assertTrue(shown(list).endsWith("|00:01:05|"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // AppHost.next gives the activity the row's tap started.
        Activity player = AppHost.next(screen);
        assertEquals(ShowRecordedPresentationActivity.class, player.getClass());
        // The player starts at position zero of the 65 s recording.
        AppHost.waitUntil(() -> shown(player.findViewById(R.id.player_time)).equals("00:00:00/00:01:05|"));
        assertEquals("1|", shown(player.findViewById(R.id.max_slides)));

        // The row's own button opens the remove dialog rather than the list's item click.
        list.getChildAt(0).findViewById(R.id.dis_upload).performClick();
        // The latest dialog is fetched again before the second click, so that click reaches
        // whichever dialog is newest after the first remove.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        AppHost.waitUntil(() -> shown(list).contains(screen.getString(R.string.no_sessions_yet)));
        // The database check shows the removal reached local storage, not only the list's rows.
        assertTrue(DBHelper.getInstance(screen).getShowcasesByUsername(PreferenceHelper.getCurrentDBUserName()).isEmpty());
    }

    @Test
    public void usersShowcasesListsTheUsersRecordingsAndPlaysOne() {
        AppHost.signUp(AppHost.newEmail());
        // This overload records against a seminar with id "7" that was never uploaded; the screen
        // lists it by user name alone.
        record("Board meeting");
        Activity screen = open(UsersShowcasesActivity.class,
                new Intent().putExtra("username_files", PreferenceHelper.getCurrentDBUserName()));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        AppHost.waitUntil(() -> shown(list).contains("Board meeting"));

        // The tap goes to the dsi_rl_main view inside the row, not to the list's item click.
        list.getChildAt(0).findViewById(R.id.dsi_rl_main).performClick();
        assertEquals(ShowRecordedPresentationActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    /** With the profiles out of reach (the device unlinked elsewhere), the screen shows no rows. */
    @Test
    public void usersFilesShowsNoRowsWithoutProfiles() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        record("One");
        // Unlinking through the API with the current token leaves the app still signed in locally
        // but without access to the profiles; the null form sends a POST with no body.
        http("POST", "https://service.example/api/v2/users/unlink.json?auth_token=" + PreferenceHelper.getAuthToken(), null);
        Activity screen = open(UsersFilesActivity.class, null);
        AppHost.waitUntil(() -> screen.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void usersFilesListsProfilesWithFilesAndKeepsTheUsersOwn() {
        // the e-mail's local part ("Ana.Silva") is not the server's short name the recordings are stored under
        AppHost.signUp("Ana.Silva@faro" + System.nanoTime() + ".example");
        record("One");
        record("Two");
        Activity screen = open(UsersFilesActivity.class, null);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // "Test User" is the profile's name and "2" is its file count, from the two recordings
        // above.
        AppHost.waitUntil(() -> shown(list).contains("Test User|2|"));

        // Tapping the profile opens its recordings in AllSessionsActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity sessions = AppHost.next(screen);
        assertEquals(AllSessionsActivity.class, sessions.getClass());
        ListView recordings = (ListView) sessions.findViewById(R.id.sessions_list);
        // The regex requires "One" to come before "Two", each followed by its other row texts.
        AppHost.waitUntil(() -> shown(recordings).matches("One\\|.*\\|Two\\|.*"));

        // The delete item of the row's context menu: the signed-in user's own files stay.
        list.getChildAt(0).performLongClick();
        // The long click's context menu is a dialog; idling lets it be shown before it is fetched.
        AppHost.idleFor(500);
        Dialog menu = ShadowDialog.getLatestDialog();
        // This menu is a framework AlertDialog, unlike the support-library dialog in the settings
        // test.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        // Item 0 is the delete item.
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppHost.idleFor(500);
        assertEquals(screen.getString(R.string.ufa_del_cur_user), ShadowToast.getTextOfLatestToast());
        // Both recordings are still stored under the user's name, so the delete was refused and
        // not merely hidden.
        assertEquals(2, DBHelper.getInstance(screen).getShowcasesByUsername(PreferenceHelper.getCurrentDBUserName()).size());
    }

    @Test
    public void settingsSwitchesChecksConnectionAndUnlinks() throws Exception {
        String email = AppHost.newEmail();
        AppHost.signUp(email);
        String token = PreferenceHelper.getAuthToken();
        // EXTRA_PREV_ACT carries an activity class; PresentationsActivity is given.
        Activity screen = open(SettingsActivity.class,
                new Intent().putExtra(SettingsActivity.EXTRA_PREV_ACT, PresentationsActivity.class));
        // The linked account shown is the e-mail used to sign up.
        assertEquals(email, ((TextView) screen.findViewById(R.id.linked_to)).getText().toString());

        CheckBox rotation = (CheckBox) screen.findViewById(R.id.btn_on_off);
        boolean before = PreferenceHelper.getRotationMode();
        // One tap on the switch must flip the stored rotation mode, whichever value it started
        // from.
        rotation.performClick();
        assertEquals(!before, PreferenceHelper.getRotationMode());

        TextView connection = (TextView) screen.findViewById(R.id.txt_connection);
        // The connection line first shows the "updating" text; the wait ends when any other text
        // replaces it.
        AppHost.waitUntil(() -> !connection.getText().toString().equals(screen.getString(R.string.set_conn_upd)));
        String status = connection.getText().toString();
        // Either outcome passes, since the result depends on the network the test runs on; only a
        // text other than these two fails.
        assertTrue(status, status.equals(screen.getString(R.string.set_conn_good))
                || status.equals(screen.getString(R.string.set_conn_bad)));

        screen.findViewById(R.id.btn_unlink).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the unlink sends the user to sign-in and clears local authentication.
        assertEquals(SignInActivity.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(PreferenceHelper.isAuthenticated());
        // The old token is checked against the server too; optBoolean returns false both for a
        // false response and for a missing key.
        assertFalse(http("GET", "https://service.example/api/v2/users/validate.json?auth_token=" + token, null)
                .optBoolean("response"));
    }

    @Test
    public void feedbackListsTheForumAndAddsASuggestion() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        // The controller is kept so the list can be reloaded after the new suggestion is posted.
        ActivityController<FeedbackActivity> controller =
                Robolectric.buildActivity(FeedbackActivity.class, intent(FeedbackActivity.class, null)).setup();
        Activity screen = controller.get();
        // A GONE loading indicator marks the end of the first load.
        AppHost.waitUntil(() -> screen.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);

        String title = "Dark theme " + System.nanoTime();
        // action_btn_1 opens the add-new screen.
        screen.findViewById(R.id.action_btn_1).performClick();
        Activity add = AppHost.next(screen);
        assertEquals(FeedbackAddNewActivity.class, add.getClass());
        post(add, title);
        controller.pause().resume();

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // A row shows the suggestion's title followed by the text post sends ("Please add it").
        AppHost.waitUntil(() -> shown(list).contains(title + "|Please add it"));
        // The test expects the new suggestion as the first row; the id check below confirms it
        // was.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = started(screen);
        assertEquals(DetailedFeedbackActivity.class.getName(), details.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison instead of matching.
        assertEquals(suggestion(title).getInt("id"), details.getIntExtra("suggestion_id", -1));
    }

    /** J19: when the forum can't be reached, the screen says so rather than showing no suggestions. */
    @Test
    public void feedbackSaysSoWhenTheForumFails() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        // An array, so the selector's method can see the path prefix the test changes later: the
        // lambda-free inner class needs an effectively final reference.
        String[] unreachable = {"/api/v1/forums"}; // first the forums, later only their suggestions
        // The JVM's own selector is kept to route every other URI and to be restored afterwards.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Paths starting with the prefix go through an HTTP proxy at a local address,
                // which the test expects to fail; "/api/v1/forums" matches both the forums list
                // and the suggestions, while "/api/v1/forums/" later matches only paths under a
                // forum.
                return uri.getPath().startsWith(unreachable[0])
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))) : system.select(uri);
            }

            // Left empty: a failed proxy needs no bookkeeping here.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ActivityController<FeedbackActivity> controller =
                    Robolectric.buildActivity(FeedbackActivity.class, intent(FeedbackActivity.class, null)).setup();
            Activity screen = controller.get();
            AppHost.waitUntil(() -> screen.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
            // The first load fails at the forums list, and the screen reports it with the
            // request_failed toast.
            assertEquals(screen.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());

            // Cleared so the second assertion sees a toast from the reload, not the one just
            // checked.
            ShadowToast.reset();
            unreachable[0] = "/api/v1/forums/";
            // With the prefix narrowed, the reload gets past the forums list and fails only at the
            // suggestions.
            controller.pause().resume();
            AppHost.waitUntil(() -> screen.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
            assertEquals(screen.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so later tests in the same JVM reach the network directly even
            // if an assertion failed.
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void detailedFeedbackShowsASuggestionWithoutComments() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        String title = "Bigger fonts " + System.nanoTime();
        // The add-new screen is opened on its own here; post returns once it is finishing.
        post(open(FeedbackAddNewActivity.class, null), title);
        JSONObject suggestion = suggestion(title);

        Activity screen = open(DetailedFeedbackActivity.class, new Intent()
                .putExtra("suggestion_id", suggestion.getInt("id")).putExtra("forum_id", 1));
        AppHost.waitUntil(() -> ((TextView) screen.findViewById(R.id.sug_title)).getText().toString().equals(title));
        // "|0|" is the comment count among the row texts.
        assertTrue(shown(screen.findViewById(R.id.dsi_comments)).contains("|0|"));
        assertTrue(shown(screen.findViewById(R.id.dsi_smth_more)).contains("published"));
        screen.findViewById(R.id.dsi_comments).performClick();
        // With no comments, the tap shows a toast instead of opening the comments screen.
        assertEquals(screen.getString(R.string.no_comments), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailedFeedbackCommentsListsTheComments() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        String title = "Offline mode " + System.nanoTime();
        post(open(FeedbackAddNewActivity.class, null), title);
        int id = suggestion(title).getInt("id");
        // A visitor of the forum's web page comments on it.
        http("POST", FORUMS + "/" + id + "/comments.json?client=YOUR_CLIENT_KEY", "comment[name]=Ann&comment[text]=Yes+please");

        Activity details = open(DetailedFeedbackActivity.class,
                new Intent().putExtra("suggestion_id", id).putExtra("forum_id", 1));
        // The count reaching 1 shows the screen loaded the comment added above.
        AppHost.waitUntil(() -> shown(details.findViewById(R.id.dsi_comments)).contains("|1|"));
        details.findViewById(R.id.dsi_comments).performClick();
        Activity screen = AppHost.next(details);
        assertEquals(DetailedFeedbackCommentsActivity.class, screen.getClass());
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The row shows the commenter, a count of 0, the age, then the comment's text.
        AppHost.waitUntil(() -> shown(list).contains("Ann|0|0 days ago|Yes please|"));
    }

    // ---------------------------------------------------------------- helpers

    private static Intent intent(Class<? extends Activity> type, Intent extras) {
        // An explicit intent for the given activity; extras, when given, are copied onto it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Builds the activity through create, start and resume, after emptying the queue of started
     * activities.
     */
    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        // The activities that the sign-up started are not followed here.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return Robolectric.buildActivity(type, intent(type, extras)).setup().get();
    }

    private static Intent started(Activity from) {
        // Waits for the activity to start another, then takes that intent off the queue so the
        // next call sees a later one.
        AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The texts of the shown views under root, in order, each followed by "|". */
    private static String shown(View root) {
        // Assertions match against this flattened text, for example "Monday talk|...|00:01:05|"
        // for a session row.
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // isShown is false when any ancestor is hidden, so a hidden subtree adds nothing.
        if (!v.isShown()) {
            return;
        }
        // Buttons, check boxes and edit texts extend TextView, so their texts are collected too.
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            // Children are visited in index order, depth first, which fixes the order of the
            // texts.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static void record(String title) {
        SeminarObject seminar = new SeminarObject();
        // A seminar made locally with id "7" and name "Deck", for recordings that need no uploaded
        // presentation.
        seminar.setId("7");
        seminar.setName("Deck");
        record(seminar, title);
    }

    /** A recording of 65 s on the first slide of the seminar, stored as a live session stores it. */
    private static void record(SeminarObject seminar, String title) {
        // The last update is set to now, formatted with the default locale.
        seminar.setLastUpdate(new SimpleDateFormat("dd MMM yyyy; HH:mm:ss").format(new Date()));
        ShowcaseObject showcase = new ShowcaseObject(seminar, title);
        // Two click events: the first on slide index 0 at time 0, the second at time 65, matching
        // the 65000 ms duration set next.
        showcase.setClicks("{\"clicks\":[{\"index\":0,\"time\":0,\"type\":1},{\"time\":65,\"type\":4}],\"version\":2}");
        showcase.setShowcaseDuration(65000);
        Context context = RuntimeEnvironment.getApplication();
        // Written directly through DBHelper, so it shows up without any network call.
        DBHelper.getInstance(context).createShowcase(showcase);
    }

    /** Sends a suggestion through the add-new screen; it closes once the forum took it. */
    private static void post(Activity add, String title) {
        ((EditText) add.findViewById(R.id.feedback_title)).setText(title);
        ((EditText) add.findViewById(R.id.feedback_text)).setText("Please add it");
        // action_btn_3 sends the suggestion; the wait ends when the screen starts finishing.
        add.findViewById(R.id.action_btn_3).performClick();
        AppHost.waitUntil(add::isFinishing);
    }

    /** The forum's newest suggestion with this title, as the server has it. */
    private static JSONObject suggestion(String title) throws Exception {
        // Lists the forum's suggestions from the server and returns the first one with an equal
        // title.
        JSONArray all = http("GET", FORUMS + ".json?client=YOUR_CLIENT_KEY", null).getJSONArray("suggestions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("title").equals(title)) {
                return all.getJSONObject(i);
            }
        }
        // Failing with an AssertionError makes a missing suggestion fail the test where it is
        // looked up.
        throw new AssertionError("no suggestion " + title);
    }

    private static JSONObject http(String method, String url, String form) throws Exception {
        // A plain HttpURLConnection, independent of the app's own network code.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Only a non-null form makes the request carry a form-encoded body.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Responses of 400 and above are read from the error stream, so an error body is parsed as
        // JSON too; a body that is not a JSON object makes the JSONObject constructor throw.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
