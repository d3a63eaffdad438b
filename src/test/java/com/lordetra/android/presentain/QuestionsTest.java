/*
 * Drives the questions (polls) tab of MainActivity and the question editor under Robolectric,
 * while seeding and checking data with direct HTTP calls made with the token and user type the app
 * saved at sign-up. Every test starts with openPolls, which signs up a new account, so no test
 * sees another's questions. Asynchronous results are awaited with AppHost.waitUntil and idleFor.
 * Toolbar menus, popup menus and dialogs are reached through the toolbar's Menu, the window
 * manager's root views and ShadowDialog, and the helpers at the end wrap each of these paths.
 */
package com.lordetra.android.presentain;

import static com.lordetra.android.presentain.AppHost.idleFor;
import static com.lordetra.android.presentain.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.screens.PincodeActivity;
import com.lordetra.android.presentainapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

/** J12: the questions (polls) list, its item menu, and the question editor, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /** List: empty view, refresh, paging, the banner before blocked questions and the add button then. */
    @Test
    public void listPagesRefreshesAndShowsEmptyView() throws Exception {
        Activity main = openPolls();
        ListView list = main.findViewById(R.id.lv_questions);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_questions).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        // 12 questions on the free plan (10): the two newest are locked
        for (int i = 1; i <= 12; i++) {
            // Titles run Q1 to Q12 in creation order, so the titles asserted below show how the
            // list sorts them.
            api("POST", "/api/v3/polls.json?type=1&title=Q" + i);
        }
        pullToRefresh(main.findViewById(R.id.pull_refresh_questions_list));
        // One footer means the first page is shown and the list expects more to load.
        waitUntil(() -> list.getFooterViewsCount() == 1);
        assertEquals(View.GONE, main.findViewById(R.id.empty_questions).getVisibility());
        // The 12 questions split into 10 on this page and 2 beyond the plan's limit.
        assertEquals(11, list.getAdapter().getCount()); // 10 rows and the loading footer
        assertEquals("Q10", rowText(list, 0, R.id.question_title));

        scrollToEnd(list); // the next page loads
        // The footer goes away once the last page has come in: 10 open rows, the banner row and 2
        // blocked rows give the 13 items.
        waitUntil(() -> list.getFooterViewsCount() == 0);
        assertEquals(13, list.getAdapter().getCount());
        // Scrolling again brings positions 10 and 11 into view; row() returns null for positions
        // that have no child view.
        scrollToEnd(list);
        assertNotNull(row(list, 10).findViewById(R.id.btn_upgrade));
        assertEquals("Q12", rowText(list, 11, R.id.question_title));
        assertEquals(View.GONE, row(list, 11).findViewById(R.id.item_menu).getVisibility());
        // A blocked row hides its item menu and reports itself disabled, so it cannot be tapped.
        assertFalse(list.getAdapter().isEnabled(11));

        // With blocked questions present, the add button shows the upgrade dialog and starts no
        // activity.
        main.findViewById(R.id.fab_questions).performClick();
        assertEquals(main.getString(R.string.upgrade_plan_message), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A question's answers as the list reads them: an entry that is no object is skipped. */
    @Test
    public void answersThatAreNoObjectsAreSkipped() throws Exception {
        PollEntity poll = PollEntity.fromJson(new JSONObject(
                "{\"id\":\"7\",\"title\":\"Lunch?\",\"blocked\":false,\"answers\":[\"Pizza\",{\"id\":\"1\",\"answer\":\"Soup\"}]}"));
        assertEquals(1, poll.getAnswers().size());
        assertEquals("Soup", poll.getAnswers().get(0).getAnswer());
    }

    /** Editor: a new question of each type; answers added, renamed and deleted; the rules on empty texts. */
    @Test
    public void newQuestionsOfEachTypeWithAnswers() throws Exception {
        Activity main = openPolls();
        Activity details = null;
        // spinner positions: single choice (1), multiple choice (3), short text (5), long text (6)
        int[][] cases = {{2, 5}, {3, 6}, {0, 1}, {1, 3}};
        for (int[] c : cases) {
            main.findViewById(R.id.fab_questions).performClick();
            details = AppHost.next(main);
            idleFor(200);
            assertEquals(details.getString(R.string.new_question), details.getTitle().toString());
            assertFalse(menuItem(details, R.id.mi_delete).isVisible());
            EditText title = details.findViewById(R.id.et_title);
            // Only the first case checks the title rule: "Hi" has 2 characters, below the minimum
            // of 3, so saving shows an error and nothing reaches the server.
            if (c[0] == 2) {
                title.setText("Hi");
                menuClick(details, R.id.mi_save);
                assertEquals(details.getString(R.string.minimum_3_chars), title.getError().toString());
                assertNull(serverPoll("Hi"));
                details.onBackPressed(); // typed but not saved: asks
                assertEquals(details.getString(R.string.discard_changes), dialogMessage());
                // The negative button of the discard dialog keeps the editor open with the typed
                // text.
                dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                idleFor(100);
                assertFalse(details.isFinishing());
            }
            title.setText("Question " + c[1]);
            ((Spinner) details.findViewById(R.id.type_spinner)).setSelection(c[0]);
            idleFor(200);
            // Positions 0 and 1 are the choice types; the others take no predefined answers, and
            // for them the "other" switch is disabled.
            boolean choice = c[0] < 2;
            assertEquals(choice, details.findViewById(R.id.other_switcher).isEnabled());
            assertEquals(details.getString(choice ? R.string.save_question : R.string.question_no_predefined_answers_type),
                    text(details, R.id.empty_answers));
            // Only the single choice case turns "other" on, so is_other must be true only for
            // position 0.
            if (c[0] == 0) {
                ((SwitchCompat) details.findViewById(R.id.other_switcher)).setChecked(true);
            }
            menuClick(details, R.id.mi_save);
            // Effectively final copy of the variable, so the lambda can use it.
            Activity d = details;
            // A successful save switches the editor to edit mode: delete shows, save hides and the
            // title changes.
            waitUntil(() -> menuItem(d, R.id.mi_delete).isVisible());
            assertEquals(details.getString(R.string.edit_question), details.getTitle().toString());
            assertFalse(menuItem(details, R.id.mi_save).isVisible());
            assertEquals(choice ? View.VISIBLE : View.GONE, details.findViewById(R.id.add_answer_fab).getVisibility());
            JSONObject saved = serverPoll("Question " + c[1]);
            assertEquals(c[1], saved.getInt("type"));
            assertEquals(c[0] == 0, saved.getBoolean("is_other"));
            // Every case except multiple choice closes with Back, and since nothing is left
            // unsaved no discard dialog appears.
            if (c[0] != 1) {
                details.onBackPressed(); // saved: no question asked
                assertTrue(details.isFinishing());
            }
        }

        // answers of the multiple choice question
        RecyclerView answers = details.findViewById(R.id.answers_list);
        View progress = details.findViewById(R.id.answers_progress);
        assertEquals(details.getString(R.string.no_answers), text(details, R.id.empty_answers));
        details.findViewById(R.id.add_answer_fab).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.new_answer_layout).getVisibility());
        EditText answer = details.findViewById(R.id.answer_edit_text);
        // An empty answer is rejected with the minimum-one-character error and is not sent.
        details.findViewById(R.id.save_new_answer).performClick();
        assertEquals(details.getString(R.string.minimum_1_character), answer.getError().toString());
        answer.setText("Red");
        details.findViewById(R.id.save_new_answer).performClick();
        // Waits for the new row and for the progress indicator to hide before the next action.
        waitUntil(() -> answers.getAdapter().getItemCount() == 1 && progress.getVisibility() == View.GONE);
        details.findViewById(R.id.add_answer_fab).performClick();
        answer.setText("Blue");
        // The keyboard's send action submits the answer just as the save button does.
        answer.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(() -> answers.getAdapter().getItemCount() == 2 && progress.getVisibility() == View.GONE);
        idleFor(200);
        assertEquals("Blue", rowText(answers, 1, R.id.answer_title));

        // Child 1 is the "Blue" row added second.
        answers.getChildAt(1).findViewById(R.id.answer_menu).performClick();
        clickPopupItem(R.id.menu_rename);
        AlertDialog rename = dialog();
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        assertEquals("Blue", name.getText().toString());
        // An empty new name leaves the rename dialog open and shows the error on its field.
        name.setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(rename.isShowing());
        assertEquals(details.getString(R.string.minimum_1_character), name.getError().toString());
        name.setText("Green");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> answers.getChildCount() == 2 && "Green".equals(rowText(answers, 1, R.id.answer_title)));

        // Deletes "Red"; the server then holds only "Green" and still reports order 1 for it.
        answers.getChildAt(0).findViewById(R.id.answer_menu).performClick();
        clickPopupItem(R.id.menu_delete);
        assertEquals(details.getString(R.string.confirm_delete_answer), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> answers.getAdapter().getItemCount() == 1 && progress.getVisibility() == View.GONE);
        JSONArray saved = serverPoll("Question 3").getJSONArray("answers");
        assertEquals(1, saved.length());
        assertEquals("Green", saved.getJSONObject(0).getString("answer"));
        assertEquals(1, saved.getJSONObject(0).getInt("order"));

        // An editor opened and left without typing closes at once, with no discard dialog.
        main.findViewById(R.id.fab_questions).performClick();
        Activity blank = AppHost.next(main);
        blank.onBackPressed(); // nothing typed: closes at once
        assertTrue(blank.isFinishing());
    }

    /** Editing from the list: title and type saved, Back asks about unsaved changes, delete from the menu. */
    @Test
    public void editSavesAsksBeforeDiscardingAndDeletes() throws Exception {
        Activity main = openPolls();
        // The title is URL-encoded here: %3F is the question mark in "Capital?".
        String id = ((JSONObject) api("POST", "/api/v3/polls.json?type=1&title=Capital%3F")).getString("id");
        api("POST", "/api/v3/polls/create_answer.json?order=0&answer=Paris&id=" + id);
        api("POST", "/api/v3/polls/create_answer.json?order=1&answer=Rome&id=" + id);
        ListView list = main.findViewById(R.id.lv_questions);
        pullToRefresh(main.findViewById(R.id.pull_refresh_questions_list));
        waitUntil(() -> list.getAdapter().getItem(0) != null);
        idleFor(200);
        row(list, 0).findViewById(R.id.item_menu).performClick();
        // In the list's item menu the entry with the rename id is titled "Edit" and opens the
        // editor.
        assertEquals(main.getString(R.string.edit), clickPopupItem(R.id.menu_rename).getTitle().toString());
        Activity details = AppHost.next(main);
        EditText title = details.findViewById(R.id.et_title);
        assertEquals("Capital?", title.getText().toString());
        RecyclerView answers = details.findViewById(R.id.answers_list);
        // The answers load after the editor opens, so wait for both of them.
        waitUntil(() -> answers.getAdapter().getItemCount() == 2);
        idleFor(200);
        assertEquals(details.getString(R.string.edit_question), details.getTitle().toString());
        assertFalse(menuItem(details, R.id.mi_save).isVisible());

        title.setText("Capital of Italy?");
        // The save item appears as soon as the title differs from the saved one.
        assertTrue(menuItem(details, R.id.mi_save).isVisible());
        details.onBackPressed();
        assertEquals(details.getString(R.string.discard_changes), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(details.isFinishing());
        menuClick(details, R.id.mi_save);
        // The toast count grows with each save in this test: 1 after the title save, 2 after the
        // type save.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(details.getString(R.string.question_toast_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(menuItem(details, R.id.mi_save).isVisible());
        assertEquals("Capital of Italy?", ((JSONObject) api("GET", "/api/v3/polls/" + id + ".json")).getString("title"));

        // a type without predefined answers: the answers leave the screen
        ((Spinner) details.findViewById(R.id.type_spinner)).setSelection(2);
        idleFor(200);
        menuClick(details, R.id.mi_save);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(5, ((JSONObject) api("GET", "/api/v3/polls/" + id + ".json")).getInt("type"));
        assertEquals(0, answers.getAdapter().getItemCount());
        assertEquals(details.getString(R.string.question_no_predefined_answers_type), text(details, R.id.empty_answers));

        // unsaved changes dropped on request
        title.setText("Changed");
        // The toolbar's home button asks about unsaved changes just as Back does; the positive
        // button discards, and the server keeps the last saved title.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(details.getString(R.string.discard_changes), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(details.isFinishing());
        assertEquals("Capital of Italy?", ((JSONObject) api("GET", "/api/v3/polls/" + id + ".json")).getString("title"));

        // a tap on the row opens it too; delete from its menu after confirming
        list.performItemClick(row(list, 0), 0, 0);
        Activity again = AppHost.next(main);
        // Delete is used only after edit mode is on and the answers have finished loading.
        waitUntil(() -> menuItem(again, R.id.mi_delete).isVisible()
                && again.findViewById(R.id.answers_progress).getVisibility() == View.GONE);
        menuClick(again, R.id.mi_delete);
        assertEquals(again.getString(R.string.confirm_delete_question), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(again::isFinishing);
        assertNull(serverPoll("Capital of Italy?"));
    }

    /** Item menu of the list: delete after confirming, start as a session (pin code screen), the server's refusal. */
    @Test
    public void listMenuDeletesAndStartsSession() throws Exception {
        Activity main = openPolls();
        api("POST", "/api/v3/polls.json?type=1&title=Poll%20A");
        String idB = ((JSONObject) api("POST", "/api/v3/polls.json?type=1&title=Poll%20B")).getString("id");
        api("POST", "/api/v3/polls.json?type=1&title=Poll%20C");
        ListView list = main.findViewById(R.id.lv_questions);
        pullToRefresh(main.findViewById(R.id.pull_refresh_questions_list));
        waitUntil(() -> list.getAdapter().getItem(0) != null);
        idleFor(200);
        // Poll C, created last, heads the list.
        assertEquals("Poll C", rowText(list, 0, R.id.question_title));

        row(list, 0).findViewById(R.id.item_menu).performClick();
        clickPopupItem(R.id.menu_delete);
        assertEquals(main.getString(R.string.confirm_delete_question), dialogMessage());
        // The negative button cancels, so Poll C stays on the server.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(serverPoll("Poll C"));
        row(list, 0).findViewById(R.id.item_menu).performClick();
        clickPopupItem(R.id.menu_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the adapter and the visible children both show the two remaining rows.
        waitUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertNull(serverPoll("Poll C"));
        assertEquals("Poll B", rowText(list, 0, R.id.question_title));

        // deleted elsewhere meanwhile: the server's message is shown
        api("DELETE", "/api/v3/polls/" + serverPoll("Poll A").getString("id") + ".json");
        row(list, 1).findViewById(R.id.item_menu).performClick();
        clickPopupItem(R.id.menu_start);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Question not found", dialogMessage());
        dialog().dismiss();

        // Starting Poll B opens the pin code screen. Its intent carries the pin code, a session
        // name beginning with the poll's title and a one-item poll list holding Poll B's id.
        row(list, 0).findViewById(R.id.item_menu).performClick();
        clickPopupItem(R.id.menu_start);
        Activity pin = AppHost.next(main);
        assertEquals(PincodeActivity.class, pin.getClass());
        String code = pin.getIntent().getStringExtra("com.lordetra.android.presentain.EXTRA_PINCODE");
        assertTrue(code.length() > 0);
        // The shown link is the app's URL string, a slash and the pin code.
        assertEquals(pin.getString(R.string.our_url) + "/" + code, text(pin, R.id.presentors_url));
        assertEquals("Poll B", text(pin, R.id.activity_title));
        assertTrue(pin.getIntent().getStringExtra("com.lordetra.android.presentain.extra_showcase_name").startsWith("Poll B "));
        assertEquals(idB, ((PollEntity) pin.getIntent().getParcelableArrayListExtra(
                "com.lordetra.android.presentain.EXTRA_POLLS").get(0)).getId());

        // started, and another tab chosen before the answer: the answer opens nothing
        row(list, 0).findViewById(R.id.item_menu).performClick();
        clickPopupItem(R.id.menu_start);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // the tab's fragment change runs now, before the looper can deliver the answer
        ((MainActivity) main).getSupportFragmentManager().executePendingTransactions();
        // waitUntil serves as a fixed wait of about two seconds: its condition turns true only
        // once the clock passes the deadline, which leaves time for the reply to be handled.
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private static MenuItem menuItem(Activity details, int id) {
        // The editor's actions live on the answers toolbar's menu, so they are looked up there.
        return ((Toolbar) details.findViewById(R.id.answers_toolbar)).getMenu().findItem(id);
    }

    /**
     * Fires the item as a tap would, then idles so its posted work runs before the caller checks
     * anything.
     */
    private static void menuClick(Activity details, int id) {
        ((Toolbar) details.findViewById(R.id.answers_toolbar)).getMenu().performIdentifierAction(id, 0);
        idleFor(200);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The signed-in user's question with this title on the server, or null. */
    private static JSONObject serverPoll(String title) throws Exception {
        // Reads up to 50 of the user's questions and returns the first whose title matches
        // exactly, so titles should be unique within a test.
        JSONArray polls = ((JSONObject) api("GET", "/api/v3/questions/list.json?count=50")).getJSONArray("polls");
        for (int i = 0; i < polls.length(); i++) {
            if (title.equals(polls.getJSONObject(i).getString("title"))) {
                return polls.getJSONObject(i);
            }
        }
        return null;
    }

    /** Signs a new account up and opens the Polls tab; waits for its first load. */
    private static Activity openPolls() {
        // A fresh account each time, so the list starts empty.
        Activity main = AppHost.signUp(AppHost.newEmail());
        assertEquals(MainActivity.class, main.getClass());
        // Drops the tutorial started after sign-up, so later checks of started activities see only
        // what the test triggered.
        shadowOf(main).clearNextStartedActivities(); // the tutorial
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        idleFor(200);
        ListView list = main.findViewById(R.id.lv_questions);
        // Ready once the adapter is attached and the loading indicator is hidden.
        waitUntil(() -> list.getAdapter() != null
                && main.findViewById(R.id.questions_progress).getVisibility() == View.GONE);
        return main;
    }

    /** A finished pull-down gesture ends in the layout calling its refresh listener. */
    private static void pullToRefresh(View layout) throws Exception {
        // Reads the private listener field by reflection, marks the layout as refreshing as a real
        // pull would, then calls the listener directly. This depends on the support library
        // keeping the field name mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void scrollToEnd(ListView list) {
        // Twenty steps of 200 pixels each, 4000 in all, each followed by a short idle so scroll
        // callbacks and paging can run.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(200);
            idleFor(20);
        }
    }

    private static View row(ListView list, int position) {
        // A ListView only has children for visible rows, so the child index is the adapter
        // position minus the first visible position; with row 3 shown first, position 11 is child
        // 8.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(ViewGroup list, int position, int id) {
        // Other view groups, such as the RecyclerView of answers, are indexed by child directly.
        View row = list instanceof ListView ? row((ListView) list, position) : list.getChildAt(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the item with this id in the popup menu shown last; returns it. */
    private static MenuItem clickPopupItem(int id) {
        // Idles first so the popup shown by the previous click is attached.
        idleFor(200);
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are walked from the last one added back toward the first, so the newest popup is
        // searched first. In each window only the first ListView found is checked, and only
        // adapter items that are MenuItems with the matching id count.
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView list = find(roots.get(r), ListView.class);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).getItemId() == id) {
                    MenuItem item = (MenuItem) adapter.getItem(i);
                    // The click goes through the list by position, so no row view is needed.
                    list.performItemClick(null, i, 0);
                    return item;
                }
            }
        }
        fail("no popup item " + id);
        // Never reached, because fail throws; it is there only because the method must return a
        // value.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children, so the view itself wins when it already has the
        // type.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        // The most recently created dialog; the assertion fails when it is not showing, and the
        // cast fails when it is not an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String dialogMessage() {
        // The message text of an AlertDialog sits in the platform's android.R.id.message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Calls the stand-in as the signed-in user; returns the JSON answer. */
    private static Object api(String method, String pathAndQuery) throws Exception {
        // Adds the user type and token as query parameters, using "?" or "&" depending on whether
        // the path already has a query: "/api/v3/polls/7.json" gets "?owner_type=…", while
        // "/api/v3/polls.json?type=1" gets "&owner_type=…".
        String auth = (pathAndQuery.contains("?") ? "&" : "?") + "owner_type="
                + URLEncoder.encode(PreferenceHelper.getCurrentUserType(), "UTF-8")
                + "&access_token=" + URLEncoder.encode(PreferenceHelper.getAuthToken(), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example" + pathAndQuery + auth).openConnection();
        c.setRequestMethod(method);
        // Status codes of 400 and above are read from the error stream, so the server's refusal
        // body can still be parsed.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\A" delimiter makes the whole stream a single token, so the full body is read at
        // once.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The first character decides the type: a JSON array, a JSON object, or the raw string for
        // anything else.
        return body.startsWith("[") ? new JSONArray(body) : body.startsWith("{") ? new JSONObject(body) : body;
    }
}
