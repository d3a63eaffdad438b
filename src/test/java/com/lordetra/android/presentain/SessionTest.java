/*
 * Drives the presenter's app under Robolectric from the presentation list to a live session, and
 * checks each step against a Bayeux client subscribed to the seminar's two channels. Each test
 * signs up a fresh user, uploads a deck, opens the session preferences with openPreferences and
 * passes the pin screen with startFromPin. Messages the app publishes pile up in Audience.received
 * until an await removes the first one that matches, so each await consumes one message. The
 * Microphone shadow writes a small MPEG-4 file on every recorder stop and counts those stops in
 * the static runs, which the @Before method resets; the recording test then reads the saved file's
 * boxes to see how the runs were joined.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.screens.DetailedSeminarActivity;
import com.lordetra.android.presentain.screens.NewSessionPreferencesActivity;
import com.lordetra.android.presentain.screens.PincodeActivity;
import com.lordetra.android.presentain.screens.SelectPollsActivity;
import com.lordetra.android.presentain.screens.SeminarActivity;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentainapp.R;

import com.google.gson.JsonParser;

import it.sephiroth.android.library.widget.HListView;

import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** J9, J10: preparing a live session and running it against the stand-in's Bayeux relay. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Frames by the looper's clock: the session's record button pulses for as long as it records.
     * The microphone's runs count from 1 in each test.
     */
    @Before
    public void displayFrames() {
        AppHost.displayFrames();
        Microphone.runs = 0;
    }

    @Test
    public void preferencesPollsAndPinLeadToTheSession() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        // Audience must be connected before upload, because upload subscribes it to the new
        // seminar's channels and only messages sent after that reach received.
        Audience audience = new Audience();
        String seminarId = audience.upload(3);
        String pollTitle = createPoll("Best colour?", "Red", "Blue").getTitle();
        Activity prefs = openPreferences();

        prefs.findViewById(R.id.recording_switch).performClick();
        grantAsked(prefs);
        // Enabling recording needs the microphone, so the switch asks for it and the preference is
        // only set once grantAsked has granted it.
        assertTrue(PreferenceHelper.isRecordingEnabled());
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.auto_record_block).getVisibility());

        prefs.findViewById(R.id.use_polls_switch).performClick();
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.select_polls).getVisibility());
        // Next with polls on and none picked opens the picker first, with its explanation
        prefs.findViewById(R.id.action_btn_3).performClick();
        // true: the picker was opened by Next rather than by the select button, so it first shows
        // the explanation dialog.
        pickFirstPoll(prefs, true);
        ViewGroup rows = prefs.findViewById(R.id.polls_container);
        assertEquals(pollTitle, text(rows.getChildAt(0), R.id.poll_name));

        Activity pin = AppHost.next(prefs);
        assertEquals(PincodeActivity.class, pin.getClass());
        String ourUrl = pin.getString(R.string.our_url);
        // \Q and \E quote the URL so its dots match literally; the pin code that follows the slash
        // is six digits, which appear only once the server has answered.
        AppHost.waitUntil(() -> text(pin, R.id.presentors_url).matches("\\Q" + ourUrl + "\\E/\\d{6}"));
        assertTrue(text(pin, R.id.text_pin_code).startsWith(ourUrl + "/"));

        Activity seminar = startFromPin(pin);
        assertEquals(SeminarActivity.class, seminar.getClass());
        // The slide count comes from upload(3), the three pages of the uploaded deck.
        assertEquals("3", text(seminar, R.id.max_slides));
        // Opening the session announces it on the slides channel with the text "Start Presenting".
        audience.await("/seminars/" + seminarId, m -> "Start Presenting".equals(m.get("text")));
        audience.close();
    }

    @Test
    @Config(shadows = SessionTest.Microphone.class)
    public void sessionMovesSlidesRunsPollTakesQuestionRecordsAndStops() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        Audience audience = new Audience();
        String id = audience.upload(3);
        PollEntity poll = createPoll("Best colour?", "Red", "Blue");
        Activity prefs = openPreferences();
        prefs.findViewById(R.id.recording_switch).performClick();
        grantAsked(prefs);
        prefs.findViewById(R.id.use_polls_switch).performClick();
        // the picker that Next opened is cancelled: polls picked then with the select button wait for Next
        prefs.findViewById(R.id.action_btn_3).performClick();
        // Cancelling the picker returns RESULT_CANCELED with no data, which leaves the preferences
        // screen on the polls step.
        shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        prefs.findViewById(R.id.select_polls).performClick();
        pickFirstPoll(prefs, false);
        // Picking through the select button only fills the list; the screen does not move on until
        // Next is clicked again.
        assertFalse(prefs.isFinishing());
        prefs.findViewById(R.id.action_btn_3).performClick();
        // The helper next skips any tutorial screen started on the way and waits for the pin
        // screen.
        Activity seminar = startFromPin(next(prefs, PincodeActivity.class));
        String slides = "/seminars/" + id, service = "/seminars_service/" + id;
        audience.await(slides, m -> "Start Presenting".equals(m.get("text")));

        // next, previous, and the third slide from the strip
        seminar.findViewById(R.id.next_slide).performClick();
        // num turns a missing or non-numeric value into -1, so such a message never matches; the
        // slide value counts from 0, so Next from the first slide sends 1.
        audience.await(slides, m -> "Next".equals(m.get("text")) && num(m.get("value")) == 1);
        // Lets the slide change settle before the next click.
        AppHost.idleFor(300);
        seminar.findViewById(R.id.prev_slide).performClick();
        audience.await(slides, m -> "Previous".equals(m.get("text")) && num(m.get("value")) == 0);
        // The screen counts slides from 1: value 0 after Previous is shown as "1".
        AppHost.waitUntil(() -> "1".equals(text(seminar, R.id.current_slide)));
        AppHost.idleFor(300);
        HListView strip = seminar.findViewById(R.id.gallery);
        // Clicking the strip's third child jumps to slide index 2, which is published as Next with
        // value 2 and shown as "3".
        strip.performItemClick(strip.getChildAt(2), 2, 2);
        audience.await(slides, m -> "Next".equals(m.get("text")) && num(m.get("value")) == 2);
        assertEquals("3", text(seminar, R.id.current_slide));

        // the poll picked before: started, voted on by the audience, its results shown
        seminar.findViewById(R.id.polls_seminar).performClick();
        AppHost.idleFor(600);
        // row waits until the panel's list shows a row titled with the poll.
        View row = row(seminar.findViewById(R.id.selected_polls_list), R.id.poll_title, poll.getTitle());
        row.findViewById(R.id.start).performClick();
        Map<String, Object> shown = audience.await(service, m -> "poll-show".equals(m.get("value")));
        assertEquals(poll.getId(), shown.get("pollId"));
        // The entity returned by createPoll holds no answers, so they are read back from the
        // server; index 1 is the second answer added.
        String answerId = pollNow(poll).getAnswers().get(1).getId();
        audience.publish(service, "text", "Polls", "value", "poll-answer", "pollId", poll.getId(), "answerId", answerId);
        // The vote reaches the server asynchronously, so the count is polled until it reads 1.
        AppHost.waitUntil(() -> pollNow(poll).getAnswers().get(1).getAnswersCount() == 1);
        row.findViewById(R.id.show_chart_button).performClick();
        assertEquals(true, audience.await(service, m -> "poll-show-results".equals(m.get("value"))).get("showChart"));
        row.findViewById(R.id.close_poll_button).performClick();
        audience.await(service, m -> "poll-close".equals(m.get("value")));
        seminar.onBackPressed();
        AppHost.idleFor(600);
        // run again with its chart shown, then closed with the panel: opened again, it offers the chart
        seminar.findViewById(R.id.polls_seminar).performClick();
        AppHost.idleFor(600);
        row = row(seminar.findViewById(R.id.selected_polls_list), R.id.poll_title, poll.getTitle());
        row.findViewById(R.id.start).performClick();
        // Restarting then showing the chart leaves the chart on when the panel is closed with back
        // below.
        row.findViewById(R.id.restart_poll_button).performClick();
        row.findViewById(R.id.show_chart_button).performClick();
        seminar.onBackPressed();
        AppHost.idleFor(600);
        seminar.findViewById(R.id.polls_seminar).performClick();
        AppHost.idleFor(600);
        row = row(seminar.findViewById(R.id.selected_polls_list), R.id.poll_title, poll.getTitle());
        // Reopened, the row's button reads show_chart again rather than keeping the state it had
        // when the panel closed.
        assertEquals(seminar.getString(R.string.show_chart), text(row, R.id.show_chart_button));
        seminar.onBackPressed();
        AppHost.idleFor(600);

        // an audience question: counted, answered on the screen, dismissed
        audience.publish(service, "text", "Questions", "value", "question", "question", "Why blue?", "questionId", "q1");
        // The counter goes up when the app receives the question on the service channel.
        AppHost.waitUntil(() -> "1".equals(text(seminar, R.id.questions_count)));
        seminar.findViewById(R.id.question_layout).performClick();
        AppHost.idleFor(600);
        View question = row(seminar.findViewById(R.id.questions_list), R.id.qi_text, "Why blue?");
        question.findViewById(R.id.qi_answer).performClick();
        assertEquals("Why blue?", audience.await(service, m -> "question-show".equals(m.get("value"))).get("question"));
        // Gives the list time to redraw before its row is looked up again for the close button.
        AppHost.idleFor(100);
        row(seminar.findViewById(R.id.questions_list), R.id.qi_text, "Why blue?").findViewById(R.id.close_button).performClick();
        audience.await(service, m -> "question-close".equals(m.get("value")));
        seminar.onBackPressed();
        AppHost.idleFor(600);
        // another, dismissed with the panel's close button; closing the panel later answers it no more
        audience.publish(service, "text", "Questions", "value", "question", "question", "Why red?", "questionId", "q2");
        // After the first question was dismissed, the counter again reads 1 for the new one.
        AppHost.waitUntil(() -> "1".equals(text(seminar, R.id.questions_count)));
        seminar.findViewById(R.id.question_layout).performClick();
        AppHost.idleFor(600);
        row(seminar.findViewById(R.id.questions_list), R.id.qi_text, "Why red?").findViewById(R.id.qi_answer).performClick();
        audience.await(service, m -> "question-show".equals(m.get("value")));
        seminar.findViewById(R.id.question_close).performClick();
        AppHost.idleFor(600);
        seminar.findViewById(R.id.question_layout).performClick();
        AppHost.idleFor(600);
        // Closing the panel a second time must not publish a new question-show for the already
        // dismissed question.
        seminar.findViewById(R.id.question_close).performClick();
        AppHost.idleFor(600);

        // recorded in two runs (record, pause, resume), then stopped and saved; under Robolectric
        // every frame of the pulsing record button costs much, so no time is let pass meanwhile
        View record = seminar.findViewById(R.id.record_seminar);
        // First click starts recording, second pauses, third resumes; the Microphone shadow counts
        // each recorder stop, which numbers the runs.
        record.performClick();
        assertEquals(seminar.getString(R.string.pause), text(seminar, R.id.record_pause));
        record.performClick();
        assertEquals(seminar.getString(R.string.resume), text(seminar, R.id.record_pause));
        record.performClick();
        seminar.findViewById(R.id.stop_seminar).performClick();
        Dialog stop = ShadowDialog.getLatestDialog();
        // The stop-and-upload choice publishes Stop on the slides channel and finishes the session
        // screen.
        stop.findViewById(R.id.seminar_stop_updload).performClick();
        audience.await(slides, m -> "Stop".equals(m.get("text")));
        AppHost.waitUntil(seminar::isFinishing);
        audience.close();
        // the stop request took the seminar off the air
        AppHost.waitUntil(() -> seminarNow(id).getViewStatus() == 0);

        List<ShowcaseEntity> saved = DBHelper.getInstance(seminar).getShowcasesBySeminarId(id);
        assertEquals(1, saved.size());
        ShowcaseEntity showcase = saved.get(0);
        // The stored timestamps are JSON text; a "type":4 entry must be among them.
        assertTrue(showcase.getTimestamp(), showcase.getTimestamp().contains("\"type\":4"));
        assertTrue(showcase.getQuestions(), showcase.getQuestions().contains("Why blue?"));
        // Splitting with limit -1 keeps empty trailing parts, so exactly one occurrence gives 2
        // parts: the second question is stored once.
        assertEquals(showcase.getQuestions(), 2, showcase.getQuestions().split("Why red", -1).length);
        // the two runs joined into the first part's file: both runs' samples, one after the other,
        // ending its mdat; both runs' durations
        byte[] audio = Files.readAllBytes(Paths.get(FileUtils.getShowcaseAudioPath(id, showcase.getLocalId(), 0)));
        assertFalse(new File(FileUtils.getShowcaseAudioPath(id, showcase.getLocalId(), 1)).exists());
        ByteBuffer file = ByteBuffer.wrap(audio);
        // mdat is the start of the mdat box (its type sits 4 bytes after its size field); stco's
        // first chunk offset lies 12 bytes past its type, after version and flags and the entry
        // count.
        int mdat = indexOf(audio, "mdat") - 4, data = file.getInt(indexOf(audio, "stco") + 12);
        // The mdat box ends exactly where both runs' samples end: 2 runs of 4 samples of 10 bytes
        // give data + 80.
        assertEquals(mdat + file.getInt(mdat), data + 2 * Microphone.SAMPLES * Microphone.SIZE);
        // Samples of the first run are filled with 1, those of the second with 2, 40 bytes further
        // on.
        assertEquals(1, audio[data]);
        assertEquals(2, audio[data + Microphone.SAMPLES * Microphone.SIZE]);
        // stsz's sample count sits 12 bytes past its type, after version and flags and the shared
        // sample size (0); two runs of 4 samples give 8.
        assertEquals(2 * Microphone.SAMPLES, file.getInt(indexOf(audio, "stsz") + 12));
        // mdhd's duration lies 20 bytes past its type, after version and flags, both times and the
        // timescale; each run lasts 4000 at timescale 1000.
        assertEquals(2 * 4000, file.getInt(indexOf(audio, "mdhd") + 20));

        // then published: the system runs the upload service that the stop started (after those the app started)
        Intent upload;
        do {
            // Services started earlier by the app are drained from the queue until the
            // UploadingService intent comes up.
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!new ComponentName(RuntimeEnvironment.getApplication(), UploadingService.class).equals(upload.getComponent()));
        // The service is run by hand, as Robolectric does not start it; flags 0 and start id 1.
        Robolectric.buildService(UploadingService.class, upload).create().startCommand(0, 1);
        // The showcase row is flagged uploaded once the service has finished sending it.
        AppHost.waitUntil(() -> DBHelper.getInstance(seminar).getShowcasesBySeminarId(id).get(0).isUploaded());
        URL onServer = new URL("https://api.example/api/v3/showcases/" + showcase.getShowcaseId() + ".json");
        try (InputStreamReader in = new InputStreamReader(onServer.openStream(), StandardCharsets.UTF_8)) {
            // The server's record of the showcase must hold as many audio bytes as the local file.
            assertEquals(audio.length, JsonParser.parseReader(in).getAsJsonObject().get("audio_bytes").getAsLong());
        }
    }

    /** Auto-record asks for the microphone taken back; a restart stops the recorder. */
    @Test
    @Config(shadows = SessionTest.Microphone.class)
    public void autoRecordWithoutMicrophoneAndRestart() throws Exception {
        AppHost.signUp(AppHost.newEmail());
        AppHost.uploadPresentation("deck.pdf", 1);
        Activity prefs = openPreferences();
        prefs.findViewById(R.id.recording_switch).performClick();
        grantAsked(prefs);
        prefs.findViewById(R.id.auto_record_switch).performClick();
        prefs.findViewById(R.id.action_btn_3).performClick();
        Activity pin = next(prefs, PincodeActivity.class);

        // Denied after the preferences granted it, so the session must ask for the microphone
        // again before auto-recording can begin.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity seminar = startFromPin(pin);
        // Auto-recording cannot start while permission is denied, so the button does not yet read
        // pause.
        assertFalse(seminar.getString(R.string.pause).equals(text(seminar, R.id.record_pause)));
        grantAsked(seminar);
        assertEquals(seminar.getString(R.string.pause), text(seminar, R.id.record_pause));

        seminar.findViewById(R.id.stop_seminar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.seminar_restart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.restart).performClick();
        // Restarting from the stop dialog stops the running recorder once, which the shadow's
        // counter records.
        assertEquals(1, Microphone.runs); // the recorder was stopped
    }

    // ---------------------------------------------------------------- the way to a session

    /** The main screen again from the launcher, the first presentation's details, its play button. */
    private static Activity openPreferences() {
        // Storage permissions are granted up front so the presentation list and its files can be
        // read without dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's battery, read by the preferences screen
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100));
        // what the first main screen started (the tutorial) is behind us
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Activity main = AppHost.next(AppHost.launch());
        AppHost.waitUntil(() -> main.findViewById(R.id.lv_presentations) != null);
        AdapterView<?> list = main.findViewById(R.id.lv_presentations);
        // Both checks are needed: the adapter may have items before the list has laid out any
        // child to click.
        AppHost.waitUntil(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity details = next(main, DetailedSeminarActivity.class);
        assertEquals(DetailedSeminarActivity.class, details.getClass());
        details.findViewById(R.id.btn_play).performClick();
        Activity prefs = AppHost.next(details);
        assertEquals(NewSessionPreferencesActivity.class, prefs.getClass());
        return prefs;
    }

    /** The polls picker the preferences started: picks its first poll and hands it back with Done. */
    private static void pickFirstPoll(Activity prefs, boolean explained) {
        ShadowActivity.IntentForResult started = shadowOf(prefs).getNextStartedActivityForResult();
        // The picker is built from the parcelled intent, so it reads its extras as it would after
        // a real start.
        Activity picker = Robolectric.buildActivity(SelectPollsActivity.class, parceled(started.intent)).setup().get();
        if (explained) {
            Dialog info = ShadowDialog.getLatestDialog();
            // The explanation is the dialog's standard message view, found through its decor view.
            assertEquals(picker.getString(R.string.select_polls_dialog_message), text(info.getWindow().getDecorView(), android.R.id.message));
            info.dismiss();
        }
        AdapterView<?> list = picker.findViewById(R.id.list);
        AppHost.waitUntil(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(R.id.action_btn_3).performClick();
        // Done must finish the picker, else its result would not be final when it is handed back.
        assertTrue(picker.isFinishing());
        // The result intent is parcelled too, so the preferences screen unmarshals it as the
        // system would deliver it.
        shadowOf(prefs).receiveResult(started.intent, shadowOf(picker).getResultCode(), parceled(shadowOf(picker).getResultIntent()));
        // Lets the preferences screen redraw its polls list from the result.
        AppHost.idleFor(100);
    }

    /** An intent as it reaches another activity: written to a parcel and read back, as the system does. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start from position 0, where writing began; otherwise createFromParcel
        // would read past the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras holding the app's parcelable classes need a class loader that knows them to be
        // unmarshalled.
        copy.setExtrasClassLoader(SessionTest.class.getClassLoader());
        return copy;
    }

    /** Without a projector: the pin screen starts the seminar on the server, then Start opens the session. */
    private static Activity startFromPin(Activity pin) {
        pin.findViewById(R.id.no_projector_button).performClick();
        // The start button's container appears only once the server has started the seminar.
        AppHost.waitUntil(() -> pin.findViewById(R.id.start_presentation_container).getVisibility() == View.VISIBLE);
        pin.findViewById(R.id.btn_start).performClick();
        return AppHost.next(pin);
    }

    /** The next activity started, of this type: the tutorial screens the app opens on the way are passed by. */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        AppHost.waitUntil(() -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            // A started activity of another type is taken off the queue and the wait goes on; one
            // of the wanted type is left at its head for AppHost.next.
            if (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return intent != null;
        });
        return AppHost.next(from);
    }

    /** The user accepts the app's explanation and the system's permission request. */
    private static void grantAsked(Activity activity) {
        // No request recorded yet means the app showed its own explanation first; accepting it
        // makes the app ask the system.
        if (shadowOf(activity).getLastRequestedPermission() == null) {
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant goes to the application's shadow too, so later permission checks pass, not
        // only the callback below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Every requested permission is reported as granted, in the same order as requested.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppHost.idleFor(100);
    }

    private static void click(Dialog dialog, int which) {
        // The app may show either the support library's dialog or the platform's, and the two have
        // separate getButton methods.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppHost.idleFor(100);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Returns null when the view is missing, so wait conditions that compare text simply stay
     * false instead of throwing.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? null : String.valueOf(view.getText());
    }

    /** A question with answers, made through the app's own Retrofit calls (as the questions screen does). */
    private static PollEntity createPoll(String title, String... answers) throws IOException {
        // Both the token and the user type are those of the user signed up at the start of the
        // test.
        String token = PreferenceHelper.getAuthToken(), owner = PreferenceHelper.getCurrentUserType();
        // The returned poll is the create call's body, made before any answer was added.
        PollEntity poll = RequestManager.getDefault().createQuestion(owner, token, title, 1, false).execute().body();
        for (int i = 0; i < answers.length; i++) {
            // Each answer gets its index as its position: for "Red", "Blue" they are 0 and 1.
            RequestManager.getDefault().addAnswer(poll.getId(), answers[i], i, token, owner).execute();
        }
        return poll;
    }

    private static int num(Object value) {
        // Numbers in parsed messages may arrive as any Number type, so they are compared through
        // intValue.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /** The list row whose text view shows the given text, once the list shows it. */
    private static View row(ViewGroup list, int textId, String text) {
        // A one-element array lets the lambda hand its result back, as lambdas may only read
        // effectively final locals.
        View[] found = new View[1];
        AppHost.waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The loop does not stop at a match, so when several rows show the same text, the
                // last one is returned.
                if (text.equals(text(list.getChildAt(i), textId))) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static SeminarObject seminarNow(String id) {
        try {
            // Wrapping the IOException in an AssertionError fails the test on a network error and
            // lets this be called inside wait conditions.
            return RequestManager.getDefault().getSeminarById(id, id, PreferenceHelper.getAuthToken()).execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The poll as the server has it now. */
    private static PollEntity pollNow(PollEntity poll) {
        try {
            // The same wrapping as seminarNow; the result is a fresh poll with its answers and
            // counts.
            return RequestManager.getDefault().getPollById(poll.getId(), PreferenceHelper.getAuthToken(),
                    PreferenceHelper.getCurrentUserType()).execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int indexOf(byte[] bytes, String type) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        // Returns the first position of the four-byte type, or -1; only four bytes are compared,
        // so types must be four characters long.
        for (int i = 0; i + t.length <= bytes.length; i++) {
            if (bytes[i] == t[0] && bytes[i + 1] == t[1] && bytes[i + 2] == t[2] && bytes[i + 3] == t[3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The device's microphone and encoder: Robolectric's recorder writes nothing, so on stop this
     * one writes what a recorder writes, an MPEG-4 file with one AAC audio track of 4 s (its samples
     * filled with the run's number, 1 for the first).
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Each run writes 4 samples of 10 bytes, 40 bytes in all; the recording test checks the
         * joined file against these sizes.
         */
        static final int SAMPLES = 4, SIZE = 10;
        /**
         * Counts recorder stops across the test; reset to 0 before each test, so the first run's
         * samples are filled with 1.
         */
        static int runs;

        @Implementation
        @Override
        protected void stop() {
            // The superclass keeps Robolectric's recorder state; the file is written after it.
            super.stop();
            byte[] data = new byte[SAMPLES * SIZE];
            Arrays.fill(data, (byte) ++runs);
            byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), ints(0), "isom".getBytes(StandardCharsets.ISO_8859_1));
            // The timescale is 1000 and each duration 4000, giving 4 s; stts gives 4 samples of
            // 1000 each, and stsz gives the 4 sizes of 10 bytes.
            byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 4000), new byte[80]),
                    box("trak", box("tkhd", ints(0, 0, 0, 1, 0, 4000), new byte[60]),
                            box("mdia", box("mdhd", ints(0, 0, 0, 1000, 4000, 0)), box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.ISO_8859_1), ints(0, 0, 0)),
                                    box("minf", box("stbl", box("stsd", ints(0, 1), box("mp4a", new byte[28])), box("stts", ints(0, 1, SAMPLES, 1000)),
                                            box("stsc", ints(0, 1, 1, SAMPLES, 1)), box("stsz", ints(0, 0, SAMPLES, SIZE, SIZE, SIZE, SIZE)),
                                            box("stco", ints(0, 1, ftyp.length + 8)))))));
            // The file goes to the path the app gave the recorder, replacing whatever was there.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(ftyp);
                // mdat comes between ftyp and moov, so the stco offset computed above is correct.
                out.write(box("mdat", data));
                out.write(moov);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        private static byte[] box(String type, byte[]... parts) {
            // The size counts the 8-byte header of size and type: an mdat around 40 bytes of
            // samples is 48.
            int size = 8;
            for (byte[] part : parts) {
                size += part.length;
            }
            ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.ISO_8859_1));
            for (byte[] part : parts) {
                box.put(part);
            }
            return box.array();
        }

        private static byte[] ints(int... values) {
            // Big-endian, ByteBuffer's default, which matches the box format.
            ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
            for (int value : values) {
                buffer.putInt(value);
            }
            return buffer.array();
        }
    }

    // ---------------------------------------------------------------- the other side of the relay

    /** A Bayeux client of the audience's (and projector's) side, on the stand-in's relay. */
    private static final class Audience {
        /**
         * The Bayeux listener adds from its own thread while await iterates and removes, which a
         * copy-on-write list allows without ConcurrentModificationException.
         */
        final List<Object[]> received = new CopyOnWriteArrayList<>();
        final HttpClient http = new HttpClient(new SslContextFactory());
        final BayeuxClient client;

        Audience() throws Exception {
            http.start();
            client = new BayeuxClient("https://messages.service.example:443/faye", LongPollingTransport.create(null, http));
            // The handshake runs asynchronously; construction fails unless the client is connected
            // within 10 s.
            client.handshake();
            assertTrue(client.waitFor(10000, BayeuxClient.State.CONNECTED));
        }

        void subscribe(String channel) {
            // Each message is stored with its channel id so await can tell the slides and service
            // channels apart.
            client.getChannel(channel).subscribe((c, m) -> received.add(new Object[] {c.getId(), m.getDataAsMap()}));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> await(String channel, Predicate<Map<String, Object>> test) {
            Object[][] found = new Object[1][];
            AppHost.waitUntil(() -> {
                for (Object[] m : received) {
                    // The first matching message is removed, so a later await with the same
                    // condition needs a newer message.
                    if (m[0].equals(channel) && test.test((Map<String, Object>) m[1])) {
                        found[0] = m;
                        received.remove(m);
                        return true;
                    }
                }
                return false;
            });
            // waitUntil returns only once found holds a match.
            return (Map<String, Object>) found[0][1];
        }

        void publish(String channel, Object... keyValues) {
            Map<String, Object> data = new HashMap<>();
            // Arguments alternate key and value, so their count must be even: "text", "Polls"
            // becomes text=Polls.
            for (int i = 0; i < keyValues.length; i += 2) {
                data.put((String) keyValues[i], keyValues[i + 1]);
            }
            client.getChannel(channel).publish(data);
        }

        /** Uploads a presentation of the given pages and, once processed, listens on its channels. */
        String upload(int pages) throws Exception {
            String id = AppHost.uploadPresentation("deck.pdf", pages).getId();
            // Subscribing right after upload means messages from the session started later are
            // caught.
            subscribe("/seminars/" + id);
            subscribe("/seminars_service/" + id);
            return id;
        }

        void close() throws Exception {
            // Waits up to 1 s for the disconnect, then stops the HTTP client the transport uses.
            client.disconnect(1000);
            http.stop();
        }
    }
}
