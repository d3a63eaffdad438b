/*
 * Robolectric tests of the presentations list, file uploads and the details screen, driving the
 * app as a user would: pull-to-refresh by touch events, popup menus found among the window
 * manager's views, and dialogs answered by their buttons. Data is seeded on the server directly
 * with OkHttp, and the tests wait until processing ends; afterwards the rows and the server's list
 * are both checked. Files are picked through a content provider nested here, Documents, whose
 * static maps give each file its type, display name and path; pdf writes the files' bytes.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.screens.NewSessionPreferencesActivity;
import com.lordetra.android.presentain.services.AddPresentationService;
import com.lordetra.android.presentainapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** J6-J8: the presentations list, uploading a presentation file, a presentation's details. */
@RunWith(RobolectricTestRunner.class)
public class PresentationsTest {
    /**
     * One client for all of the test's direct calls to the server.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** J6: pull to refresh shows what was uploaded elsewhere; a row's menu renames and deletes it. */
    @Test
    public void listRefreshesRenamesAndDeletes() throws Exception {
        Activity main = signedIn();
        uploadElsewhere(2, "Roadmap.pdf", "Budget.pdf");
        pullToRefresh(main);
        // Refreshing shows both uploads in this order.
        AppHost.waitUntil(() -> rows(main).equals(List.of("Budget.pdf", "Roadmap.pdf")));
        // Each upload had 2 pages, so the row shows 2 slides.
        assertEquals("2", text(row(main, 0), R.id.seminar_slides));
        assertTrue(row(main, 0).findViewById(R.id.seminar_img).isShown());

        Dialog rename = menu(main, 0, R.id.menu_rename);
        // The rename dialog's first EditText takes the new name.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Budget 2027");
        clickButton(rename, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitUntil(() -> rows(main).equals(List.of("Budget 2027", "Roadmap.pdf")));
        // The rename reaches the server too, not only the row.
        assertEquals(List.of("Budget 2027", "Roadmap.pdf"), serverNames());

        // Row 1 is Roadmap.pdf; its delete asks for confirmation first.
        Dialog confirm = menu(main, 1, R.id.menu_delete);
        assertEquals(main.getString(R.string.confirm_delete_presentation), message(confirm));
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        // The success toast comes first, then the row is gone.
        AppHost.waitUntil(() -> toasted(R.string.deleted_presentation_success));
        AppHost.waitUntil(() -> rows(main).equals(List.of("Budget 2027")));
        assertEquals(List.of("Budget 2027"), serverNames());
    }

    /** J6: the next page loads at the end of the list; presentations beyond the free plan come locked after a banner. */
    @Test
    public void listLoadsPagesAndLocksPresentationsBeyondThePlan() throws Exception {
        Activity main = signedIn();
        List<String> expected = new ArrayList<>();
        // The expected rows run from Deck 11 down to Deck 01, the reverse of the upload order
        // below.
        for (int i = 11; i >= 1; i--) {
            expected.add(String.format("Deck %02d.pdf", i));
        }
        String[] names = expected.toArray(new String[0]);
        Arrays.sort(names);
        // Sorted, the names upload as Deck 01 to Deck 11, one page each.
        uploadElsewhere(1, names);
        pullToRefresh(main);
        ListView list = main.findViewById(R.id.lv_presentations);
        // A footer appears while another page can be loaded.
        AppHost.waitUntil(() -> list.getFooterViewsCount() == 1);
        AppHost.waitUntil(() -> {
            // Each poll scrolls to the last presentation, which asks for the next page, until the
            // footer is gone.
            list.setSelection(list.getCount() - 2); // the last presentation, above the footer
            return list.getFooterViewsCount() == 0;
        });
        // From [11, 10, ..., 01], moving 11 to the end and inserting the banner at index 10 gives
        // [10, ..., 01, banner, 11].
        expected.add(expected.remove(0)); // the 11th is beyond the plan: locked, last, after a banner
        expected.add(10, "upgrade banner");
        assertEquals(expected, rows(main));
        while (shadowOf(main).getNextStartedActivity() != null) { // those started before, e.g. the tutorial
        }
        // Position 11 is the locked Deck 11, after the banner at position 10; tapping it starts
        // nothing.
        list.performItemClick(row(main, 11), 11, 0);
        AppHost.idleFor(500);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Adding a presentation when over the plan shows the upgrade message instead.
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.upgrade_plan_message), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * J6, J8: a presentation removed on another device can't be renamed, deleted or opened, and
     * the app says so; a name under 4 characters is refused; offline, refresh only tells so.
     */
    @Test
    public void actionsOnAPresentationRemovedElsewhereFail() throws Exception {
        Activity main = signedIn();
        uploadElsewhere(1, "Roadmap.pdf");
        pullToRefresh(main);
        AppHost.waitUntil(() -> rows(main).equals(List.of("Roadmap.pdf")));
        Dialog rename = menu(main, 0, R.id.menu_rename);
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        // "abc" has 3 characters, under the 4 required, so the field shows an error and the dialog
        // stays open.
        name.setText("abc");
        clickButton(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.minimum_4_chars), String.valueOf(name.getError()));
        assertTrue(rename.isShowing());

        // The only presentation is deleted on the server, behind the app's back.
        call(new Request.Builder().delete().url("https://api.example/api/v3/seminars/" + serverId()
                + ".json?access_token=" + PreferenceHelper.getAuthToken()));
        name.setText("Roadmap 2027");
        clickButton(rename, DialogInterface.BUTTON_POSITIVE);
        // The rename of the removed presentation fails with an unknown-error message, and the row
        // keeps its old name.
        ok(main.getString(R.string.error_unknown));
        assertEquals(List.of("Roadmap.pdf"), rows(main));

        // The delete fails the same way, with no success toast.
        clickButton(menu(main, 0, R.id.menu_delete), DialogInterface.BUTTON_POSITIVE);
        ok(main.getString(R.string.error_unknown));
        assertFalse(toasted(R.string.deleted_presentation_success));

        Activity details = openDetails(main, 0);
        ok(main.getString(R.string.error_unknown));
        // Opening it fails as well, and the details screen closes itself.
        assertTrue(details.isFinishing());

        // With no active network the app is offline; refresh only toasts so and stops refreshing.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullToRefresh(main);
        assertTrue(toasted(R.string.no_internet_connection));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.pull_refresh_layout)).isRefreshing());
    }

    /** J6: a rename made while the row above was removed elsewhere and the list reloaded renames its row. */
    @Test
    public void renameAfterTheListShrankRenamesItsRow() throws Exception {
        Activity main = signedIn();
        uploadElsewhere(1, "Roadmap.pdf", "Budget.pdf");
        pullToRefresh(main);
        AppHost.waitUntil(() -> rows(main).equals(List.of("Budget.pdf", "Roadmap.pdf")));
        // The rename dialog is opened for row 1, Roadmap.pdf, before the list changes.
        Dialog rename = menu(main, 1, R.id.menu_rename);
        // Deletes the server's first presentation; the next check expects Roadmap.pdf to remain.
        call(new Request.Builder().delete().url("https://api.example/api/v3/seminars/" + serverId()
                + ".json?access_token=" + PreferenceHelper.getAuthToken()));
        pullToRefresh(main);
        AppHost.waitUntil(() -> rows(main).equals(List.of("Roadmap.pdf")));
        find(rename.getWindow().getDecorView(), EditText.class).setText("Roadmap 2027");
        clickButton(rename, DialogInterface.BUTTON_POSITIVE);
        // The dialog, opened for row 1, renames Roadmap.pdf even though it now sits at row 0.
        AppHost.waitUntil(() -> rows(main).equals(List.of("Roadmap 2027")));
    }

    /** J7: a picked PDF is uploaded, shown while processed, and ready with one slide per page. */
    @Test
    public void uploadedPdfIsProcessedIntoSlides() {
        Activity main = signedIn();
        pick(main, "deck.pdf", "application/pdf", pdf(4));
        AppHost.waitUntil(() -> toasted(R.string.uploading_success));
        // Every poll records the row's date text until the presentation_added toast; at least one
        // poll must have seen "PROCESSING".
        Set<String> states = new java.util.HashSet<>();
        AppHost.waitUntil(() -> {
            states.add(text(row(main, 0), R.id.seminar_date));
            return toasted(R.string.presentation_added);
        });
        assertTrue(states.toString(), states.contains("PROCESSING"));
        // A 4-page PDF becomes 4 slides.
        AppHost.waitUntil(() -> "4".equals(text(row(main, 0), R.id.seminar_slides)));
        assertEquals(List.of("deck.pdf"), rows(main));
    }

    /**
     * J7: a file of another type is refused before upload, also when it has no name; a file without
     * extension is named after its type, also when it is on the device; a PDF without pages fails
     * processing, and the app says so and removes it.
     */
    @Test
    public void filesThatAreNoPresentationsAreRefused() throws Exception {
        AppHost.displayFrames(); // the list's progress spinner turns while each file uploads
        Activity main = signedIn();
        // A text file is refused before upload: no progress is shown and the server stays empty.
        pick(main, "notes.txt", "text/plain", "Notes".getBytes(StandardCharsets.UTF_8));
        AppHost.waitUntil(() -> ShadowToast.showedToast("Wrong FileType or FileName, please choose one of pdf/ppt/pptx files"));
        assertFalse(isVisible(main, R.id.presentations_progress_container));
        assertEquals(List.of(), serverNames());

        // A name without an extension, with a presentation MIME type, is listed as "slides.pptx".
        pick(main, "slides", "application/vnd.openxmlformats-officedocument.presentationml.presentation", pdf(1));
        AppHost.waitUntil(() -> toasted(R.string.presentation_added));
        AppHost.waitUntil(() -> rows(main).equals(List.of("slides.pptx")));

        // A PDF with no pages fails processing; the app reports it, then deletes the upload both
        // from the list and from the server.
        pick(main, "blank.pdf", "application/pdf", pdf(0));
        ok(main.getString(R.string.processing_failed));
        AppHost.waitUntil(() -> toasted(R.string.deleted_presentation_success));
        AppHost.waitUntil(() -> rows(main).equals(List.of("slides.pptx")));
        assertEquals(List.of("slides.pptx"), serverNames());

        // A null value under the key makes getOrDefault return null, so the provider gives this
        // file no display name.
        Documents.names.put("photo", null);
        pick(main, "photo", "image/png", new byte[] {1});
        AppHost.waitUntil(() -> "Wrong FileType or FileName, please choose one of pdf/ppt/pptx files".equals(ShadowToast.getTextOfLatestToast()));

        // A real file without an extension in the app's files directory; its path is served for
        // every column other than the display name.
        File handout = new File(RuntimeEnvironment.getApplication().getFilesDir(), "handout");
        Files.write(handout.toPath(), pdf(1));
        Documents.paths.put("handout", handout.getPath());
        pick(main, "handout", "application/pdf", pdf(1));
        // A file found on the device by its path is also named after its type: "handout.pdf".
        AppHost.waitUntil(() -> rows(main).contains("handout.pdf"));
    }

    /** J8: a presentation's details show its slides; tapping one selects it; the session starts from there. */
    @Test
    public void detailsShowSlidesAndStartASession() throws Exception {
        Activity main = signedIn();
        uploadElsewhere(4, "Roadmap.pdf");
        pullToRefresh(main);
        AppHost.waitUntil(() -> rows(main).equals(List.of("Roadmap.pdf")));
        Activity details = openDetails(main, 0);
        RecyclerView gallery = details.findViewById(R.id.gallery);
        View start = details.findViewById(R.id.btn_play);
        // Waits until all 4 slides are in the gallery and the play button is enabled.
        AppHost.waitUntil(() -> gallery.getAdapter().getItemCount() == 4 && start.isEnabled());
        View screen = details.getWindow().getDecorView();
        assertEquals("Roadmap.pdf", text(screen, R.id.activity_title));
        // The first slide is selected at first; positions count from 0, so tapping position 2
        // below selects "Slide 3 of 4".
        assertEquals("Slide 1 of 4", text(screen, R.id.gallery_selected));
        assertTrue(isVisible(details, R.id.rl_tutorial_gallery));
        gallery.scrollToPosition(2);
        // The view holder exists only once the scroll has laid out position 2.
        AppHost.waitUntil(() -> gallery.findViewHolderForAdapterPosition(2) != null);
        gallery.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Slide 3 of 4", text(screen, R.id.gallery_selected));

        start.performClick();
        AppHost.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent session = shadowOf(details).getNextStartedActivity();
        assertEquals(NewSessionPreferencesActivity.class.getName(), session.getComponent().getClassName());
        // The session screen gets the tapped presentation as a parcelable extra whose id is the
        // server's.
        SeminarObject seminar = session.getParcelableExtra("com.lordetra.android.presentain.extra_seminar");
        assertEquals(serverId(), seminar.getId());
    }

    // ---------------------------------------------------------------- helpers

    private static Activity signedIn() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        // A new account's list is empty, so the empty view marks the screen as ready.
        AppHost.waitUntil(() -> isVisible(main, R.id.empty_presentations));
        return main;
    }

    /** The row's tap, the permission the app asks for, and the details screen it starts. */
    private static Activity openDetails(Activity main, int position) {
        ListView list = main.findViewById(R.id.lv_presentations);
        // The row's tap, then the permission dialogs, then the details screen that was started.
        list.performItemClick(row(main, position), position, 0);
        grantAsked(main);
        return AppHost.next(main);
    }

    /** Picks a file in the system's picker: the app's add button, its permission, the chooser's result. */
    private static void pick(Activity main, String name, String type, byte[] content) {
        Application app = RuntimeEnvironment.getApplication();
        // The file's MIME type is registered under its name, which becomes the Uri's last path
        // segment.
        Documents.files.put(name, type);
        // Registers Documents under its authority, so the resolver's queries and type lookups
        // reach it.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Uri uri = Uri.parse("content://" + Documents.AUTHORITY + "/document/" + name);
        // The supplier makes a new stream for every open, so the bytes can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        // what the system does when the app binds the service: it creates it and hands its binder back
        Intent bind = new Intent(app, AddPresentationService.class);
        // The service is created here, and its binder is given to whoever binds with this intent.
        AddPresentationService service = Robolectric.buildService(AddPresentationService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AddPresentationService.class), service.onBind(bind));
        main.findViewById(R.id.fab).performClick();
        AppHost.idleFor(100);
        // A pick with no permission request recorded yet answers the explanation and permission
        // dialogs; once granted, later picks skip this.
        if (shadowOf(main).getLastRequestedPermission() == null) {
            grantAsked(main);
        }
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Entries with request code -1 were started without waiting for a result; they are skipped
        // until the chooser is reached.
        while (chooser.requestCode == -1) { // the activities started before, e.g. the tutorial
            chooser = shadowOf(main).getNextStartedActivityForResult();
        }
        // The chooser wraps the real picker intent in EXTRA_INTENT.
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/*", picker.getType());
        // Returns the file's Uri to the app as the picker's result.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The user accepts the app's explanation and the system's permission request. */
    private static void grantAsked(Activity activity) {
        // The explanation text is built from the same resources as the app's, so ok waits for
        // exactly that dialog.
        String explanation = activity.getString(R.string.allow_access, activity.getString(R.string.write_to_disk));
        ok(explanation);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted application-wide, then the activity is told about them with
        // every result set to granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppHost.idleFor(100);
    }

    /** Opens a row's menu and picks an item; returns the dialog that item shows. */
    private static Dialog menu(Activity main, int position, int item) throws Exception {
        row(main, position).findViewById(R.id.item_menu).performClick();
        AppHost.idleFor(100);
        // The window manager's list of views is read by reflection; its last entry is the newest
        // window, the popup menu.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView popup = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // The popup item whose id matches is clicked by position; no view is passed.
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == item) {
                popup.performItemClick(null, i, i);
            }
        }
        AppHost.idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    /** The user's pull on the list, far enough to refresh it. */
    private static void pullToRefresh(Activity main) {
        View layout = main.findViewById(R.id.pull_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // A press near the top, moves every 30 px down to 390 px, and a release at 400 px: a pull
        // long enough to start the refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // The pull must have started the refresh, or the test stops here.
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // the end of the spinner's animation, which the device reports from drawing and Robolectric doesn't
        AppHost.idleFor(300);
        View circle = ((ViewGroup) layout).getChildAt(0);
        // Child 0 is the spinner unless it is the list, in which case child 1 is; its
        // onAnimationEnd is called by reflection.
        ReflectionHelpers.callInstanceMethod(circle instanceof ListView ? ((ViewGroup) layout).getChildAt(1) : circle, "onAnimationEnd");
        AppHost.idleFor(100);
    }

    private static void clickButton(Dialog dialog, int which) {
        // Dialogs come both from the support library and from the framework; both have buttons by
        // the same constants.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling lets the click's effects run before the caller checks them.
        AppHost.idleFor(100);
    }

    /** Waits for the app's message and taps its OK. */
    private static void ok(String message) {
        // Waits until the newest dialog is showing this exact message, then presses its positive
        // button.
        AppHost.waitUntil(() -> isMessageShown(message));
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private static boolean isMessageShown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked; an older one with the same message does not count.
        return dialog != null && dialog.isShowing() && text.equals(message(dialog));
    }

    private static boolean toasted(int text) {
        // True when a toast with this text was shown at any point in the test so far.
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
    }

    private static boolean isVisible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as not visible.
        return view != null && view.isShown();
    }

    /** The rows of the list as the user sees them, scrolling through it: titles, or the upgrade banner. */
    private static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.lv_presentations);
        List<String> rows = new ArrayList<>();
        // Footer rows are not counted; each row is scrolled into view, since only visible rows
        // have views.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = row(main, i);
            // A row containing the upgrade button is the banner; others give their title.
            rows.add(row.findViewById(R.id.btn_upgrade) != null ? "upgrade banner" : text(row, R.id.seminar_title));
        }
        return rows;
    }

    private static View row(Activity main, int position) {
        ListView list = main.findViewById(R.id.lv_presentations);
        // Jumps to the position first, then nudges the list in 60 px steps, at most 50 times,
        // until the row is on screen.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppHost.idleFor(100);
        }
        for (int i = 0; i < 50 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
            list.scrollListBy(position < list.getFirstVisiblePosition() ? -60 : 60); // the user's swipe
            AppHost.idleFor(50);
        }
        // Child views are indexed from the first visible row; the result is null if the row never
        // came into view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        // Null in, or no view with that id, gives null rather than an exception.
        TextView text = parent == null ? null : parent.findViewById(id);
        return text == null ? null : String.valueOf(text.getText());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself, then each child in order; the first match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Uploads to the signed-in account made elsewhere (the web site), once processed. */
    private static void uploadElsewhere(int pages, String... names) throws Exception {
        for (String name : names) {
            // Each name is uploaded as a multipart form, with the file as "slides_source", using
            // the same token as the app.
            call(new Request.Builder().url("https://upload.example/").post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("slides_source", name, RequestBody.create(MediaType.parse("application/pdf"), pdf(pages)))
                    .addFormDataPart("name", name)
                    .addFormDataPart("access_token", PreferenceHelper.getAuthToken()).build()));
        }
        // Polls every 200 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        // Keeps waiting while fewer entries are listed than were uploaded, or while any entry
        // still has status 1 or 2.
        for (JSONArray list = serverList(); list.length() < names.length
                || list.toString().matches(".*\"status\":[12][,}].*"); list = serverList()) {
            assertTrue("processing timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    private static JSONArray serverList() throws Exception {
        // count=100 fetches the whole list in one call, enough for the test's uploads.
        return new JSONObject(call(new Request.Builder().url("https://service.example/api/v2/presentations.json?count=100&auth_token="
                + PreferenceHelper.getAuthToken()))).getJSONObject("response").getJSONArray("presentations");
    }

    private static String serverId() throws Exception {
        // The first entry in the server's list; tests that use it either have one presentation or
        // rely on its order.
        return serverList().getJSONObject(0).getJSONObject("seminar").getString("id");
    }

    private static List<String> serverNames() throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray list = serverList();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getJSONObject("seminar").getString("name"));
        }
        return names;
    }

    private static String call(Request.Builder request) throws IOException {
        // try-with-resources closes the response after its body is read.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** A PDF of the given number of blank pages, written out by hand. */
    private static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        // Object 1 is the catalog and object 2 the page tree; pages start at object 3. Two pages
        // give four objects and kids "3 0 R 4 0 R".
        String[] objects = new String[pages + 2];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        for (int i = 0; i < pages; i++) {
            kids.append(i + 3).append(" 0 R ");
            objects[i + 2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>";
        }
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table has one more entry than objects, for the free entry 0.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each object's offset is recorded before it is appended, padded to 10 digits.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // The table's start offset is written after startxref.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // ISO-8859-1 writes one byte per character, so the string lengths used as offsets are byte
        // offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The device's documents provider behind the picker's Uris (their bytes: the resolver's streams). */
    public static class Documents extends ContentProvider {
        /**
         * The authority the pick Uris are built with.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * MIME types by file name, filled by pick.
         */
        static final Map<String, String> files = new HashMap<>();
        /** Display names other than the file's (null: none) and local paths, by file. */
        static final Map<String, String> names = new HashMap<>(), paths = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String name = uri.getLastPathSegment();
                // The display name column gets the override from names, or the file's own name;
                // any other column gets its local path, or null.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? names.getOrDefault(name, name) : paths.get(name);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // An unregistered name has no type.
            return files.get(uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            // Always true, so the provider counts as created.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is ever inserted; the tests only query and read.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted; zero rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is ever updated; zero rows affected.
            return 0;
        }
    }
}
