/*
 * Robolectric tests that drive the recorded-sessions list of the main screen and the showcase
 * widgets of the presentation details screen, from listing and playback to publishing, renaming,
 * sharing and removal. Each test signs up a fresh user through AppHost, uploads a presentation,
 * and seeds showcases with record(), which stores a DB entity, writes synthetic MP4 audio parts
 * and registers a 4 s duration with ShadowMediaPlayer. The UI is then driven through openSessions,
 * row, choose and text. Results are checked in the database through stored() and on the server
 * through showcaseOnServer(). Any tap that binds UploadingService must be preceded by
 * serviceForNextBind so the bind reaches a created service.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.screens.DialogActivity;
import com.lordetra.android.presentain.screens.ShowRecordedPresentationActivity;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J11: recorded sessions in the main screen's sessions tab: list, play, publish, rename, remove, share. */
@RunWith(RobolectricTestRunner.class)
public class RecordedSessionsTest {

    /**
     * Index of the sessions tab in main_tabs; index 0 is the presentations tab that openDetails
     * selects.
     */
    private static final int TAB_SESSIONS = 2;
    /** Two slides shown for 2 s each, then the stop: the clicks as SeminarActivity saves them. */
    private static final String CLICKS = "{\"clicks\":[{\"index\":0,\"time\":0,\"type\":1},"
            + "{\"index\":1,\"time\":2,\"type\":1},{\"time\":4,\"type\":4}],\"version\":2}";

    @Test
    public void listShowsEmptyViewThenRecordedShowcases() throws Exception {
        // signUp returns the main activity of a newly registered user, so every test starts with
        // no showcases.
        Activity main = AppHost.signUp(AppHost.newEmail());
        // With nothing recorded, the adapter still holds one row, the empty-message row, so the
        // count is 1 rather than 0.
        ListView list = openSessions(main);
        assertEquals(1, list.getAdapter().getCount());
        View empty = row(list, 0);
        assertEquals(main.getString(R.string.no_sessions_yet),
                ((TextView) empty.findViewById(R.id.title_empty_message)).getText().toString());

        // The two recordings below share this presentation; each record call stores a one-part
        // showcase.
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        record(main, seminar, "First talk", null, 1);
        record(main, seminar, "Second talk", null, 1);
        // The list opened above was built before these recordings, so openSessions is called again
        // to get a new fragment that reads them.
        list = openSessions(main);
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the order of recording, so the second recording is at position 1.
        View second = row(list, 1);
        assertEquals("Second talk", text(second, R.id.dsi_title));
        // record sets 4000 ms both as the showcase duration and as the media info of part 0, which
        // shows as 00:00:04.
        assertEquals("00:00:04", text(second, R.id.dsi_length));
        // the saved time is shown up to its ';'
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()), text(second, R.id.dsi_date));
        // The uploaded mark stays hidden until the showcase is published.
        assertEquals(View.GONE, second.findViewById(R.id.dis_uploaded).getVisibility());
    }

    @Test
    public void playFollowsRecordedClicksWithPauseAndSeek() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        ShowcaseEntity talk = record(main, seminar, "Talk", null, 1);
        // Zero parts writes no audio file, though record still registers media info for the part-0
        // path.
        ShowcaseEntity silent = record(main, seminar, "Silent", null, 0);
        // The cleared timestamp is saved back through DBHelper before openSessions, so the new
        // list reads the changed entity.
        silent.setTimestamp("");
        DBHelper.getInstance(main).updateShowcaseEntity(silent);
        ListView list = openSessions(main);

        // a session without clicks can't be played: a notice instead
        list.performItemClick(row(list, 1), 1, 0);
        // The notice is the newest dialog, so getLatestDialog finds it without searching windows.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_clicks), text(notice.getWindow().getDecorView(), android.R.id.message));
        // peek leaves the queue untouched; null shows that no player activity was started.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Dismissed so that later getLatestDialog calls do not return this notice.
        notice.dismiss();

        list.performItemClick(row(list, 0), 0, 0);
        // AppHost.next yields the activity the main screen started, here the player.
        Activity player = AppHost.next(main);
        assertEquals(ShowRecordedPresentationActivity.class, player.getClass());
        // Slides load asynchronously, so the test waits until the slide count shows 2 before
        // reading the other fields.
        AppHost.waitUntil(() -> "2".equals(text(player, R.id.max_slides)));
        assertEquals("Talk", text(player, R.id.player_title));
        assertEquals("1", text(player, R.id.current_slide));
        // The time reads elapsed/total, formatted as hh:mm:ss.
        assertEquals("00:00:00/00:00:04", text(player, R.id.player_time));

        // Play swaps its button for the pause button.
        player.findViewById(R.id.player_play).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_pause).getVisibility());
        // In CLICKS, slide index 1 starts at time 2, so after 2.5 s of wall time the 1-based
        // counter shows 2 and the clock shows 00:00:02.
        runFor(2500);
        assertEquals("2", text(player, R.id.current_slide));
        assertEquals("00:00:02/00:00:04", text(player, R.id.player_time));

        // While paused, 1.5 s of wall time pass without moving the clock from 2 s.
        player.findViewById(R.id.player_pause).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_play).getVisibility());
        runFor(1500);
        assertEquals("00:00:02/00:00:04", text(player, R.id.player_time));

        // dragging the timeline back into the first slide
        SeekBar timeline = (SeekBar) player.findViewById(R.id.player_psb);
        // The listener is called directly in the order a real drag produces: start tracking,
        // progress change, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(timeline).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(timeline);
        // A progress of 1000 shows as 00:00:01 and falls before the slide change at time 2, so
        // slide 1 is shown again.
        timeline.setProgress(1000);
        drag.onStopTrackingTouch(timeline);
        AppHost.idleFor(100);
        assertEquals("1", text(player, R.id.current_slide));
        assertEquals("00:00:01/00:00:04", text(player, R.id.player_time));

        // played on to the end, it goes back to the start
        player.findViewById(R.id.player_play).performClick();
        // From 1 s, another 3.5 s passes the 4 s end, after which the player resets to 0 s and
        // slide 1 and shows play again.
        runFor(3500);
        assertEquals("1", text(player, R.id.current_slide));
        assertEquals("00:00:00/00:00:04", text(player, R.id.player_time));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_play).getVisibility());
    }

    @Test
    public void playTakesAVideoSlideToTheVideoPlayer() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        // the second slide a YouTube video, whose stream can't be had here
        seminar.setSlides("[{\"0\":\"" + seminar.getImgPresentain().get(0) + "\"},{\"1\":\"dQw4w9WgXcQ\"}]");
        // record is given the seminar after its slides were replaced, so the stored showcase
        // refers to the video slide.
        record(main, seminar, "Video talk", null, 1);
        ListView list = openSessions(main);
        list.performItemClick(row(list, 0), 0, 0);
        Activity player = AppHost.next(main);
        AppHost.waitUntil(() -> "2".equals(text(player, R.id.max_slides)));
        player.findViewById(R.id.player_play).performClick();
        // After 2.5 s playback reaches the video slide, which cannot be loaded in the test, so the
        // vidoe_unavailable toast appears.
        runFor(2500);
        assertEquals("2", text(player, R.id.current_slide));
        assertEquals(player.getString(R.string.vidoe_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishUploadsWithProgressAndMarksPublished() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        // one recorded in a session started on the server, one (in two parts) whose id is still to get
        String liveId = RequestManager.getDefault().startSeminarDirectly(seminar.getId(),
                PreferenceHelper.getAuthToken(), PreferenceHelper.getCurrentUserType())
                .execute().body().getAsJsonObject().get("showcase_id").getAsString();
        // This showcase carries the server id returned by startSeminarDirectly, so its upload
        // targets that record.
        ShowcaseEntity live = record(main, seminar, "Live talk", liveId, 1);
        // With no id and two parts, this showcase needs its audio joined and an id from the
        // server.
        ShowcaseEntity parts = record(main, seminar, "Resumed talk", null, 2);
        String liveAudio = FileUtils.getShowcaseAudioPath(seminar.getId(), live.getLocalId(), 0);
        String audio0 = FileUtils.getShowcaseAudioPath(seminar.getId(), parts.getLocalId(), 0);
        String audio1 = FileUtils.getShowcaseAudioPath(seminar.getId(), parts.getLocalId(), 1);
        // Each part holds 20 samples of 200 bytes, so the two files together carry the same 4 s of
        // audio as the single live file.
        long partsSize = new File(audio0).length() + new File(audio1).length();
        ListView list = openSessions(main);

        // Registered just before the tap, because publishing binds UploadingService.
        serviceForNextBind(main);
        // The menu title states the audio size in kilobytes, rounded down by integer division by
        // 1024.
        assertEquals(main.getString(R.string.publish) + " (" + new File(liveAudio).length() / 1024 + "Kb)",
                choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_publish));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // one main-thread task at a time: the upload's start shows it, its end removes it
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.publishing_session), progress.tickerText.toString());
        // The custom content view is inflated with apply so its text view can be read; the prefix
        // string is joined to the title with no separator.
        assertEquals(main.getString(R.string.uploading_presentation) + "Live talk",
                text(progress.contentView.apply(main, null), R.id.text));
        // Tapping the progress notification opens DialogActivity; the cancel test uses this
        // intent.
        assertEquals("com.lordetra.android.presentain.screens.DialogActivity",
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
        // stored re-reads the entity from the database on each check, so the wait ends once the
        // uploaded flag is saved.
        AppHost.waitUntil(() -> stored(main, live).isUploaded());
        // Leaves time for the list to refresh its row after the upload ends.
        AppHost.idleFor(1500);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.dis_uploaded).getVisibility());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The server record must hold the local name, the clicks JSON exactly as saved, and as
        // many audio bytes as the local file.
        JsonObject onServer = showcaseOnServer(liveId);
        assertTrue(onServer.get("uploaded").getAsBoolean());
        assertEquals("Live talk", onServer.get("name").getAsString());
        assertEquals(CLICKS, onServer.get("clicks_json").getAsString());
        assertEquals(new File(liveAudio).length(), onServer.get("audio_bytes").getAsLong());

        // two parts: joined into the first, then uploaded under the id the server gives
        serviceForNextBind(main);
        // The size shown is that of both parts together, measured before they are joined.
        assertEquals(main.getString(R.string.publish) + " (" + partsSize / 1024 + "Kb)",
                choose(row(list, 1).findViewById(R.id.dis_upload), R.id.menu_publish));
        AppHost.waitUntil(() -> stored(main, parts).isUploaded());
        // Joining keeps part 0 and deletes part 1.
        assertFalse(new File(audio1).exists());
        // In the file, the int at 20 bytes past the start of the text "mvhd" is the movie
        // duration: 4 bytes reach the payload, and the duration sits 16 bytes into it (see
        // writeAudio). Two parts of 2000 ms give 4000. ISO-8859-1 maps each byte to one char, so
        // indexOf yields a byte offset.
        assertEquals(4000, ByteBuffer.wrap(Files.readAllBytes(new File(audio0).toPath()))
                .getInt(new String(Files.readAllBytes(new File(audio0).toPath()), "ISO-8859-1").indexOf("mvhd") + 20));
        // The id the server assigned is saved on the entity that had none.
        String newId = stored(main, parts).getShowcaseId();
        assertNotNull(newId);
        onServer = showcaseOnServer(newId);
        assertTrue(onServer.get("uploaded").getAsBoolean());
        assertEquals("Resumed talk", onServer.get("name").getAsString());
        // The uploaded byte count matches the joined file, not the pre-join sum.
        assertEquals(new File(audio0).length(), onServer.get("audio_bytes").getAsLong());
    }

    @Test
    public void publishEndsWellAfterARowAboveIsRemovedOrTheScreenLeft() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        record(main, seminar, "First talk", null, 1);
        ShowcaseEntity second = record(main, seminar, "Second talk", null, 1);
        ShowcaseEntity parts = record(main, seminar, "Resumed talk", null, 2);
        ListView list = openSessions(main);
        // the upload's work (and the joining of parts) is held until the user has gone on
        List<Runnable> uploads = new ArrayList<>();
        // From here on, AsyncTask work is added to this list and runs only when the test calls run
        // on an entry.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);

        serviceForNextBind(main);
        // Publishes row 1, Second talk, while First talk sits above it.
        choose(row(list, 1).findViewById(R.id.dis_upload), R.id.menu_publish);
        AppHost.idleFor(100);
        // Cancels whatever dialog the publishing opened, so the row menu can be reached again.
        ShadowDialog.getLatestDialog().cancel();
        // Removing row 0 shifts the publishing showcase to position 0 before its held work runs.
        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The held upload runs only after the list has changed under it.
        uploads.remove(0).run();
        AppHost.waitUntil(() -> stored(main, second).isUploaded());
        AppHost.idleFor(1500);
        // The mark appears on row 0, the row the published showcase moved to.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.dis_uploaded).getVisibility());

        // a recording in parts: the row above removed while they are joined
        serviceForNextBind(main);
        // After the removal above, rows are Second talk (0) and Resumed talk (1).
        choose(row(list, 1).findViewById(R.id.dis_upload), R.id.menu_publish);
        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Two held tasks run in turn: the test expects the first to be the joining of parts and
        // the second the upload.
        uploads.remove(0).run();
        AppHost.idleFor(100);
        uploads.remove(0).run();
        AppHost.waitUntil(() -> stored(main, parts).isUploaded());
        AppHost.idleFor(1500);

        // published again, and the presentations tab chosen before it ends
        serviceForNextBind(main);
        // Resumed talk is now the only row and is published again.
        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_publish);
        AppHost.idleFor(100);
        ShadowDialog.getLatestDialog().cancel();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // Switching to the presentations tab before the upload ends leaves no sessions fragment to
        // update.
        AppHost.idleFor(500);
        uploads.remove(0).run();
        // UploadingService.uploading is a static flag, so the test can wait on it with no view of
        // the screen.
        AppHost.waitUntil(() -> !UploadingService.uploading.get());
        AppHost.idleFor(1500);
        assertTrue(stored(main, parts).isUploaded());
    }

    @Test
    public void renameShareAndRemoveFromTheRowMenu() throws Exception {
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        // One part with a given server id, used for the share link; the second showcase has two
        // parts and no id.
        ShowcaseEntity first = record(main, seminar, "First talk", "4711", 1);
        ShowcaseEntity second = record(main, seminar, "Second talk", null, 2);
        String secondAudio = FileUtils.getShowcaseAudioPath(seminar.getId(), second.getLocalId(), 1); // its last part
        ListView list = openSessions(main);

        // The rename dialog opens filled with the current title.
        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by type, searching from the window's decor view.
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        assertEquals("First talk", name.getText().toString());
        name.setText("Keynote");
        ((android.support.v7.app.AlertDialog) rename).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
        // The new name shows in the row and is also saved in the database.
        assertEquals("Keynote", text(row(list, 0), R.id.dsi_title));
        assertEquals("Keynote", stored(main, first).getTitle());

        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_share);
        // The share intent is the next activity the main screen started.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the showcase's server id.
        assertEquals("https://slides.example/showcases/4711", share.getStringExtra(Intent.EXTRA_TEXT));

        // Deletes row 1, the two-part showcase, after a confirmation.
        choose(row(list, 1).findViewById(R.id.dis_upload), R.id.menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_delete_session), text(confirm.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
        // One row remains, the renamed showcase.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Keynote", text(row(list, 0), R.id.dsi_title));
        // stored returns null once the entity is gone from the database.
        assertNull(stored(main, second));
        // Deletion also removed the last audio part from disk.
        assertFalse(new File(secondAudio).exists());

        // the last one removed: the empty view again
        choose(row(list, 0).findViewById(R.id.dis_upload), R.id.menu_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Once the last showcase is removed, row 0 is the empty-message row again.
        AppHost.idleFor(100);
        assertEquals(main.getString(R.string.no_sessions_yet), text(row(list, 0), R.id.title_empty_message));
    }

    @Test
    public void presentationDetailsPublishAndRemoveThroughTheShowcaseDialog() throws Exception {
        // Storage read and write permissions are granted to the application before the details
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        ShowcaseEntity kept = record(main, seminar, "Kept talk", null, 1);
        ShowcaseEntity dropped = record(main, seminar, "Dropped talk", null, 2);
        // openDetails returns the details activity of the first presentation, which lists both
        // showcases just recorded.
        Activity details = openDetails(main);
        ViewGroup widgets = (ViewGroup) details.findViewById(R.id.showcases_list);
        // Two showcases give four children here; the test reads the showcases at children 0 and 2.
        AppHost.waitUntil(() -> widgets.getChildCount() == 4);
        assertEquals("Kept talk", text(widgets.getChildAt(0), R.id.dsi_title));

        // remove: the confirmation, then the list reloads on SHOWCASE_REMOVED
        widgets.getChildAt(2).findViewById(R.id.dis_upload).performClick();
        // The showcase dialog's remove opens a confirmation dialog, whose own remove button
        // performs the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.remove).performClick();
        AppHost.idleFor(100);
        assertNull(stored(main, dropped));
        assertFalse(new File(FileUtils.getShowcaseAudioPath(seminar.getId(), dropped.getLocalId(), 1)).exists());
        // After the reload, only Kept talk's two children remain.
        assertEquals(2, widgets.getChildCount());

        // Bound from the details activity, which is where the publish tap happens.
        serviceForNextBind(details);
        widgets.getChildAt(0).findViewById(R.id.dis_upload).performClick();
        TextView publish = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.publish);
        // The publish label carries the size in parentheses, as in the sessions menu.
        assertTrue(publish.getText().toString().startsWith(main.getString(R.string.publish) + " ("));
        publish.performClick();
        AppHost.waitUntil(() -> stored(main, kept).isUploaded());
        AppHost.idleFor(100);
        // Child 0 is Kept talk's widget, which now shows the uploaded mark.
        assertEquals(View.VISIBLE, widgets.getChildAt(0).findViewById(R.id.dis_uploaded).getVisibility());
        assertTrue(showcaseOnServer(stored(main, kept).getShowcaseId()).get("uploaded").getAsBoolean());
    }

    /** Cancel from the notification of the publishing a session's stop starts, while it waits: it is over. */
    @Test
    public void cancelFromTheNotificationEndsThePublishing() throws Exception {
        // The showcase is recorded and its entity kept; the service receives it as a
        // ShowcaseObject.
        Activity main = AppHost.signUp(AppHost.newEmail());
        ShowcaseEntity talk = record(main, AppHost.uploadPresentation("Talk", 2), "Talk", null, 1);
        // as SeminarActivity starts it; its work waits for a thread
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // The flag is set before the start command, as the caller that starts the service does.
        UploadingService.uploading.set(true);
        // create and startCommand post the progress notification, while the upload work waits on
        // the paused executor.
        Robolectric.buildService(UploadingService.class, new Intent(main, UploadingService.class).putExtra(
                "com.lordetra.android.presentain.extra_showcase", ShowcaseEntity.createShowcaseObject(talk))).create().startCommand(0, 1);
        Notification progress = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // DialogActivity is built from the notification's saved intent, as a tap on it would start
        // it.
        Activity dialog = Robolectric.buildActivity(DialogActivity.class, shadowOf(progress.contentIntent).getSavedIntent()).setup().get();
        dialog.findViewById(R.id.cancel_upload_yes).performClick();
        AppHost.idleFor(100);
        // The flag is cleared although the held work never ran, so the cancel path alone ends the
        // publishing.
        assertFalse(UploadingService.uploading.get());
    }

    @Test
    public void presentationDetailsUploadAllCanBeTriedAgainAfterAFailure() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = AppHost.signUp(AppHost.newEmail());
        SeminarObject seminar = AppHost.uploadPresentation("Talk", 2);
        // its session is not on the server, so its upload fails
        record(main, seminar, "Lost talk", "4711", 1);
        Activity details = openDetails(main);
        View uploadAll = details.findViewById(R.id.detail_upload_all);
        serviceForNextBind(details);
        // The first tap starts an upload that fails; the flag drops once it ends.
        uploadAll.performClick();
        AppHost.waitUntil(() -> !UploadingService.uploading.get());
        AppHost.idleFor(100);
        // failed: a second tap starts the upload again
        serviceForNextBind(details);
        uploadAll.performClick();
        // Checked right after the tap: the flag is already set again, so a new attempt started.
        assertTrue(UploadingService.uploading.get());
        // Waits for the second attempt to end as well.
        AppHost.waitUntil(() -> !UploadingService.uploading.get());
    }

    // ---------------------------------------------------------------- the host's part

    /** Runs the main looper for this long in real time: the player's clock is the wall clock. */
    private static void runFor(long millis) throws InterruptedException {
        // Each round idles the looper 20 ms and sleeps 20 ms, so both Robolectric's clock and the
        // wall clock move; there are at most millis/20 rounds, 125 for 2500.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppHost.idleFor(20);
            Thread.sleep(20);
        }
    }

    /** The app binds UploadingService: the system makes it and hands its binder to the connection. */
    private static void serviceForNextBind(Activity main) {
        // The binder is registered for this intent, so the next bindService with an equal intent
        // connects to this service.
        Intent intent = new Intent(main, UploadingService.class);
        // create runs the service's onCreate before its binder is handed out.
        UploadingService service = Robolectric.buildService(UploadingService.class, intent).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(main, UploadingService.class), service.onBind(intent));
    }

    /**
     * Returns a freshly read copy matched by local id, or null if the showcase was removed.
     */
    private static ShowcaseEntity stored(Context context, ShowcaseEntity entity) {
        // Searches only the showcases of the entity's user.
        for (ShowcaseEntity e : DBHelper.getInstance(context).getShowcasesByUsername(entity.getUsername())) {
            if (e.getLocalId().equals(entity.getLocalId())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Fetches the server's JSON for the showcase; a failed request throws IOException to the test.
     */
    private static JsonObject showcaseOnServer(String id) throws IOException {
        URL url = new URL("https://api.example/api/v3/showcases/" + id + ".json");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The sessions tab, then the presentations tab again (a new list of the recordings just made), and its first row's details. */
    private static Activity openDetails(Activity main) {
        // Going through the sessions tab first makes the presentations tab build a new list when
        // it is chosen again.
        openSessions(main);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // Waits until the presentations list has a laid-out row backed by a non-null item.
        AppHost.waitUntil(() -> {
            ListView presentations = (ListView) main.findViewById(R.id.lv_presentations);
            return presentations != null && presentations.getChildCount() > 0 && presentations.getAdapter().getItem(0) != null;
        });
        ListView presentations = (ListView) main.findViewById(R.id.lv_presentations);
        presentations.performItemClick(presentations.getChildAt(0), 0, 0);
        // The details screen is the activity started by that click.
        return AppHost.next(main);
    }

    /** Selects the sessions tab (again), which shows a new SessionsFragment; returns its list. */
    private static ListView openSessions(Activity main) {
        // the first start also opened the tutorial; not followed here
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // For example, with the sessions tab selected the next line picks tab 0 and the one after
        // it tab 2; from tab 0 both lines pick tab 2, so each call ends with a switch onto the
        // sessions tab.
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        tabs.getTabAt(TAB_SESSIONS == tabs.getSelectedTabPosition() ? 0 : TAB_SESSIONS).select();
        tabs.getTabAt(TAB_SESSIONS).select();
        // Leaves time for the new fragment to load its list.
        AppHost.idleFor(500);
        return (ListView) main.findViewById(R.id.sessions_list);
    }

    private static View row(ListView list, int position) {
        // Measuring and laying out at 1080x1920 makes the ListView create child views. Child
        // indices count from the first row laid out, so they match adapter positions while the
        // list is at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        // Same as the Activity overload, but searches below the given root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Taps the anchor that opens a popup menu, then the popup's item with this id, as the user
     * would; returns the item's title as shown.
     */
    private static String choose(View anchor, int itemId) {
        // Idling after the tap lets the popup window attach before the windows are searched.
        anchor.performClick();
        AppHost.idleFor(100);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every attached root window is searched; in each, the first ListView found is taken as
        // the popup's list.
        for (String name : windows.getViewRootNames()) {
            ListView menu = find(windows.getRootView(name), ListView.class);
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
                Object item = menu.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    // Child i is clicked, so the item must be laid out; popup menus here are short
                    // enough for that.
                    menu.performItemClick(menu.getChildAt(i), i, i);
                    return ((MenuItem) item).getTitle().toString();
                }
            }
        }
        // Reached only when no window holds a menu item with this id.
        throw new AssertionError("no popup menu item " + itemId);
    }

    /**
     * Depth-first search that checks the root before its children; returns the first match or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A showcase as a live session stores it (DBHelper.createShowcase with the session's
     * ShowcaseObject, the saved time, clicks and duration), with its audio in as many recorded
     * parts as given, 4 s in all, where FileUtils puts them. showcaseId: the server's, if the
     * session was started there.
     */
    private static ShowcaseEntity record(Context context, SeminarObject seminar, String title,
            String showcaseId, int parts) throws IOException {
        // The last update uses "dd MMM yyyy; HH:mm:ss", and the list shows this text up to the
        // ';'.
        seminar.setLastUpdate(new SimpleDateFormat("dd MMM yyyy; HH:mm:ss").format(new Date()));
        ShowcaseObject showcase = new ShowcaseObject(seminar, title);
        showcase.setId(showcaseId);
        showcase.setClicks(CLICKS);
        showcase.setShowcaseDuration(4000);
        // createShowcase returns the stored entity; the local id used for the paths is read from
        // the ShowcaseObject.
        ShowcaseEntity entity = DBHelper.getInstance(context).createShowcase(showcase);
        // With zero parts no file is written; callers use that for a session with no audio.
        for (int i = 0; i < parts; i++) {
            String path = FileUtils.getShowcaseAudioPath(seminar.getId(), showcase.getLocalId(), i);
            new File(path).getParentFile().mkdirs();
            // Integer division spreads 40 samples (4 s) over the parts: 1 part gives 40 samples, 2
            // parts give 20 each, and 3 would give 13 each for 3.9 s in all.
            writeAudio(path, 40 / parts);
        }
        // the device decodes the recording: 4 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                FileUtils.getShowcaseAudioPath(seminar.getId(), showcase.getLocalId(), 0)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The returned entity keeps its values as created; tests use stored to see later changes.
        return entity;
    }

    /**
     * A finished recording as MediaRecorder writes it: ftyp, mdat, then moov with one audio track
     * of the given number of 100 ms samples (200 bytes each) in one chunk.
     */
    private static void writeAudio(String path, int samples) throws IOException {
        // The ftyp payload is major brand, minor version 0 and two compatible brands: 24 bytes
        // with the header.
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0), "isommp42".getBytes());
        // With timescale 1000, the duration is in milliseconds: 40 samples give 4000.
        int duration = samples * 100;
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        // In mvhd version 0, version/flags, creation and modification times fill the first 12
        // bytes; the timescale is at 12 and the duration at 16.
        mvhd.putInt(12, 1000).putInt(16, duration);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        // In tkhd, the duration follows version/flags, the two times, the track id and a reserved
        // word, at offset 20.
        tkhd.putInt(20, duration);
        ByteBuffer mdhd = ByteBuffer.allocate(24);
        // mdhd uses the same offsets as mvhd for timescale and duration.
        mdhd.putInt(12, 1000).putInt(16, duration);
        // stsz holds version/flags, a sample size of 0 (sizes listed per sample), the sample
        // count, then one 200-byte size for each sample.
        int[] stsz = new int[samples + 3];
        stsz[2] = samples;
        for (int i = 0; i < samples; i++) {
            stsz[i + 3] = 200;
        }
        // stts holds one run of samples of 100 each; stsc puts all samples in chunk 1 with
        // description 1; stco's single offset, ftyp.length + 8 = 32, is the first payload byte of
        // mdat, which directly follows ftyp.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("mp4a", new byte[28])),
                box("stts", ints(0, 1, samples, 100)), box("stsc", ints(0, 1, 1, samples, 1)),
                box("stsz", ints(stsz)), box("stco", ints(0, 1, ftyp.length + 8)));
        // moov nests mvhd and one sound track: trak > mdia > (mdhd, hdlr, minf > stbl).
        byte[] moov = box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array()),
                box("mdia", box("mdhd", mdhd.array()), box("hdlr", ints(0, 0), "soun".getBytes(), ints(0, 0, 0)),
                        box("minf", stbl))));
        // The order is ftyp, mdat, moov; the stco offset above relies on mdat coming right after
        // ftyp.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ftyp);
            // The sample data is zeros: 40 samples give an 8000-byte payload.
            out.write(box("mdat", new byte[samples * 200]));
            out.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The size counts the 8-byte header plus all payloads: for example, a 12-byte payload
        // gives 20.
        int size = 8;
        for (byte[] p : payload) {
            size += p.length;
        }
        // DataOutputStream writes the size big-endian, and writeBytes writes the low byte of each
        // char, so a four-letter type takes 4 bytes.
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] p : payload) {
            out.write(p);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) {
        // ByteBuffer writes big-endian by default, 4 bytes per value.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }
}
