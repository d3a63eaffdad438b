/*
 * Runs the presenter's side of a live seminar. Slide changes from the thumbnail gallery or the
 * prev/next buttons are sent through a seminar controller, and matching remote messages registered
 * in addConnectorCallbacks update the same state. While audio is recording, each segment goes to
 * its own numbered file, and every slide change, presented question, poll result and stop is
 * appended as a timed JSON event to eventsArray; the serialized log is copied onto the showcase
 * object and written through DBHelper. The QR, profile, polls and questions panels replace one
 * another, and a connectivity overlay pauses recording when the link drops. Stopping either
 * deletes the showcase locally and on the server, or saves it, merges several audio segments and
 * uploads it through UploadingService before finishing.
 */
package com.lordetra.android.presentain.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lordetra.android.presentain.TransparentDialog;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.Constants;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.faye.IRemoteCallback;
import com.lordetra.android.presentain.faye.SeminarFayeController;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.ConnectivityOverlayUtil;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.QuestionFae;
import com.lordetra.android.presentain.objects.QuestionObject;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentain.tasks.CacheImagesTask;
import com.lordetra.android.presentain.tasks.MergeShowcaseAudioTask;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentain.widgets.PollsWidget;
import com.lordetra.android.presentain.widgets.QuestionsWidget;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mbanje.kurt.fabbutton.FabButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Receives onMergeShowcaseAudioComplete once MergeShowcaseAudioTask has joined several audio
 * segments. When a merge was needed, that callback, not the stop dialog, does the upload and
 * finishes the activity.
 */
public class SeminarActivity extends BaseActivity implements MergeShowcaseAudioTask.MergeShowcaseAudioCallback {

    /**
     * Base for the slide-number fade in ImageAdapter. Fading out waits 300 ms and runs 300 ms (500
     * * 3 / 5); fading in runs 100 ms (500 / 5).
     */
    private static final int ANIM_DURATION = 500;
    /**
     * Used both as the smooth-scroll length and as how long the prev and next buttons stay
     * disabled after a scroll starts, so a second tap cannot land mid-scroll.
     */
    private static final int SMOOTH_SCROLL_DURATION = 200;
    /**
     * Period of mShowcaseTimeRunnable, which refreshes the time label and the stored duration once
     * per tick.
     */
    private static final int UPDATES_TIMER_INTERVAL = 1000;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult to pick
     * out the microphone request.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 553;
    /**
     * Keys of the stored event JSON. The outer object holds the event array under CLICKS with
     * VERSION 2. Each event carries TIME and TYPE, plus INDEX for slides, QUESTION_ID and TEXT for
     * questions, or POLL_RESULT_ID for polls.
     */
    private static final String CLICKS = "clicks";
    private static final String VERSION = "version";
    private static final String INDEX = "index";
    private static final String TIME = "time";
    private static final String TYPE = "type";
    private static final String QUESTION_ID = "question_id";
    private static final String POLL_RESULT_ID = "poll_result_id";
    private static final String TEXT = "text";
    /**
     * Static, so it outlives a single activity instance. onResume switches orientation only when
     * the rotation preference and this flag disagree, and onDestroy resets it to false.
     */
    private static boolean rotated = false;
    /**
     * Set in onCreate and cleared in onDestroy so ShutdownReceiver can reach the running activity.
     */
    private static SeminarActivity sInstance;
    /**
     * Holds the seminar, showcase, controller and slide-position state that nearly every method
     * reads; setupSelfObject fills it in.
     */
    private final Self _self = new Self();
    private HListView gallery;
    private ImageAdapter mSlidesAdapter;
    private PollsWidget pollsWidget;
    private QuestionsWidget questionsWidget;
    /**
     * Becomes true only inside the runnable posted by showPollsView, so it can lag a tap by up to
     * 500 ms.
     */
    private boolean pollsVisible;
    private Button pollsButton;
    private View qCountHolder;
    private TextView qCount;

    private AQuery aq;
    private ImageView btnNext;
    private ImageView btnPrev;
    private Handler handler;
    private RelativeLayout rlQR;
    private ConnectivityOverlay mConnectionOverlay;

    /**
     * Width of one gallery thumbnail, sized so two items and three margins fill the screen. It is
     * set in onCreate and used by the adapter, image loading and snapping.
     */
    private int itemWidth;
    /**
     * True while a delayed snappingRunnable is queued, so an idle scroll state does not post a
     * second snap; snappingRunnable clears it.
     */
    private boolean snapIsPanding;
    /**
     * Set by scrollToSlide when the jump covers more than one thumbnail; it tells the scroll
     * listener to delay the next snap by 250 ms.
     */
    private boolean snappingDelayed;
    private TransparentDialog stopDialog;
    private TransparentDialog progressDialog;
    private FabButton indeterminate;
    /**
     * Set by ShutdownReceiver before it calls stopSeminar, which then skips stopping the recorder.
     */
    private boolean isActionShutdown;
    /**
     * Keeps uploadSeminar from starting UploadingService twice; the DONE_UPLOADING broadcast
     * clears it.
     */
    private boolean uploading;
    /**
     * Set by the stop dialog's upload action, so onMergeShowcaseAudioComplete knows to upload once
     * merging ends.
     */
    private boolean needUpload;
    private boolean vibrate;
    private boolean vibrateQuestion;
    private Vibrator vibrator;
    private Animation pulseAnimation;
    private Animation growAnimation;
    /**
     * Ordered log of recorded events. addEventToArray appends to it and reserializes it into
     * clicksArrayString and the showcase clicks.
     */
    private JSONArray eventsArray;
    private List<QuestionObject> allQuestions;
    private RelativeLayout rlProfile;
    /**
     * Empty while eventsArray is empty, otherwise the serialized event JSON. The
     * updateShowcaseDuration methods store a duration of zero while it is empty.
     */
    private String clicksArrayString;
    private PowerManager.WakeLock wl;
    /**
     * Order matters here. startInitialPollIfNeeded starts the first entry, and findPollInList
     * returns positions into this list for result-id lookups.
     */
    List<PollEntity> selectedPollsList;
    /**
     * Questions answered during this showcase, saved as the showcase's questions on stop.
     * startSeminar rebuilds it from allQuestions, ordered by stop time.
     */
    private List<QuestionObject> recordedQuestions = new ArrayList<>();
    /**
     * Set in onAnswer and read in onAnswered, which relies on onAnswer having run first for the
     * same question.
     */
    private QuestionObject currentQuestion;
    /**
     * One file path per recording segment, in recording order; its size gives the index of the
     * next segment file in beginRecording.
     */
    private List<String> audioFilesList;
    private boolean quesitonsVisible;
    /**
     * Stays -1 until the gallery reports its first scroll state; until then the adapter does not
     * animate slide numbers.
     */
    private int mScrollState = -1;
    private boolean stopVisible;
    /**
     * Time the last user pause began; resumeRecording and stopSeminar add the span from here to
     * now into pauseDelta.
     */
    private long pauseTimestamp = 0;
    /**
     * Wall-clock millis when recording first started; getDuration measures from here.
     */
    private long start_time = 0;
    /**
     * Total millis spent paused by the user, subtracted in getDuration.
     */
    private long pauseDelta = 0;
    /**
     * True only when updateConnectivityOverlay paused recording because the link dropped; the
     * overlay button resumes recording only in that case.
     */
    private boolean mConnectivityOverlayPausedRecording = false;

    /**
     * Returns null before any instance has run onCreate and after the running instance has been
     * destroyed.
     */
    public static SeminarActivity getInstance() {
        return sInstance;
    }

    /**
     * Builds the screen and the seminar state. setupSelfObject has to run before initializeViews
     * and the controller callbacks, because both read the seminar, showcase and controller it
     * fills in. The seminar then starts at once, or after its slides are reloaded from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so ShutdownReceiver can reach this instance.
        sInstance = SeminarActivity.this;
        aq = PresentainApp.getInstance().getAQ();
        handler = new Handler();
        eventsArray = new JSONArray();
        allQuestions = new ArrayList<>();
        clicksArrayString = "";
        selectedPollsList = new ArrayList<>();

        setContentView(R.layout.seminar_control);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrate = PreferenceHelper.getVibrationMode();
        vibrateQuestion = PreferenceHelper.getVibrationQuestionMode();
        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_center);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int dimen = getResources().getDimensionPixelSize(R.dimen.gallery_margin);
        // Two thumbnails share the width left after three margins. For example, a 1080-pixel
        // screen with 20-pixel margins gives (1080 - 60) / 2 = 510.
        itemWidth = (displayMetrics.widthPixels - 3 * dimen) / 2;
        btnPrev = (ImageView) findViewById(R.id.prev_slide);
        btnNext = (ImageView) findViewById(R.id.next_slide);
        PreferenceHelper.completeTutorial(true);

        qCountHolder = findViewById(R.id.questions_count_holder);
        qCount = (TextView)findViewById(R.id.questions_count);
        // The adapter is created here but first queried when setupGallery attaches it, after
        // setupSelfObject has loaded the seminar that its getCount reads.
        mSlidesAdapter = new ImageAdapter();
        gallery = (HListView) findViewById(R.id.gallery);
        pollsButton = (Button) findViewById(R.id.polls_seminar);
        rlQR = (RelativeLayout) findViewById(R.id.rl_container_qr_code);
        rlProfile = (RelativeLayout) findViewById(R.id.rl_container_profile);
        pollsWidget = (PollsWidget) findViewById(R.id.polls_widget);

        // initialize list of selected polls from extras
        List<PollEntity> polls = getIntent().getParcelableArrayListExtra("com.lordetra.android.presentain.EXTRA_POLLS");
        if(polls != null) {
            selectedPollsList.addAll(polls);
        }

        setupSelfObject();
        initializeViews();
        // adding faye callbacks AFTER views, because they use methods from initializeViews()
        addConnectorCallbacks();
        PreferenceHelper.clearShowedPollIdList();
        setupConnectivityOverlay();

        // check if we should load seminar from server at first
        boolean shouldLoadSeminar = getIntent().getBooleanExtra("should_load_seminar", false);
        // Loading is asynchronous. Its success callback calls startSeminarWithTutorial; on failure
        // the seminar is not started.
        if(shouldLoadSeminar) {
            loadSeminar();
        } else {
            startSeminarWithTutorial();
        }

        // A reused session already has its questions and poll ids from the database. The questions
        // go straight into the widget and the polls are fetched again by id. A new session builds
        // its poll map from the intent's polls and stores it.
        if(_self.isReusingSession) {
            if(allQuestions.size() > 0) {
                questionsWidget.loadQuestions(allQuestions);
            }
            loadSelectedPolls();
        } else {
            initPollsData(selectedPollsList);
            saveShowcasePollsData();
        }
        startInitialPollIfNeeded();
    }

    /**
     * Acts only in poll mode with at least one selected poll: it opens the polls panel and starts
     * the first selected poll.
     */
    private void startInitialPollIfNeeded() {
        if(_self.isPollMode && selectedPollsList.size() > 0) {
            showPollsView();
            pollsWidget.startInitialPoll(selectedPollsList.get(0).getId());
        }
    }

    /**
     * Rebuilds _self.pollsData as a map from poll id to poll result id. A null list gives an empty
     * object, and a repeated poll id keeps the last entry's result id.
     */
    private void initPollsData(List<PollEntity> polls) {
        Map<String, String> ids = new HashMap<>();
        if(polls != null) {
            for(PollEntity entity: polls) {
                ids.put(entity.getId(), entity.getPollResultId());
            }
        }
        _self.pollsData = new JSONObject(ids);
    }

    /**
     * Starts a fresh timing base at now with no pause offset, starts the one-second timer, and
     * starts the seminar as a first start rather than a restart.
     */
    private void startSeminarWithTutorial() {
        setStartTimestamp(System.currentTimeMillis());
        setDiffTime(0);
        handler.postDelayed(mShowcaseTimeRunnable, UPDATES_TIMER_INTERVAL);
        startSeminar(false);
    }

    /**
     * Snaps the gallery to a thumbnail boundary once scrolling stops. If the first visible item is
     * at least half scrolled out, it moves forward; otherwise it goes back to that item. With
     * itemWidth 510 and a left edge of -300, 255 <= 300, so it scrolls toward index + 2.
     */
    final private Runnable snappingRunnable = new Runnable() {

        @Override
        public void run() {
            final int index = gallery.getFirstVisiblePosition();
            final View view = gallery.getChildAt(0);
            if (view != null) {
                final int left = view.getLeft();
                if (itemWidth / 2 <= Math.abs(left)) {
                    gallery.smoothScrollToPosition(index + 2);
                } else {
                    gallery.smoothScrollToPosition(index);
                }

            }
            // Refreshes the thumbnails so the checked marker and number fades match, and clears
            // the pending flag so the next idle state may snap again.
            mSlidesAdapter.notifyDataSetChanged();
            snapIsPanding = false;
        }
    };

    /**
     * Reposts itself every second until it is removed. It updates the label, the stored duration
     * and the database row only while recording and not temporarily paused.
     */
    private Runnable mShowcaseTimeRunnable = new Runnable() {

        @Override
        public void run() {
            if (getIsRecording() && !isTempPaused()) {
                long time_passed = getDuration();
                updateShowcaseTimeLabel(time_passed);
                updateShowcaseDuration(time_passed);
                DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
            }
            handler.postDelayed(this, UPDATES_TIMER_INTERVAL); // Repeat thread at init period
        }
    };

    /**
     * isFirstRecordClick stays true until the first recording start sets the timing base;
     * isTempPaused marks a recording suspended between onPause and onResume.
     */
    private boolean isFirstRecordClick = true;
    private boolean isTempPaused = false;

    /**
     * Undoes what onResume set up: releases the wake lock, suspends an active recording and
     * unregisters both receivers, which onResume registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        tempPauseRecording();
        unregisterReceiver(mIntentReceiver);
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * isRecording is the one recording flag behind getIsRecording; firstStart tells the first
     * onResume apart from later ones.
     */
    private boolean isRecording = false;
    private boolean firstStart = true;
    /**
     * Acquires the wake lock made in initializeViews for as long as the activity is in front. It
     * then applies the rotation preference, handles recording, registers the receivers and syncs
     * the overlay with the current connection status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wl.acquire();

        if(PreferenceHelper.getRotationMode() && !rotated){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            rotated = true;
        } else if (rotated && !PreferenceHelper.getRotationMode()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rotated = false;
        }
        // On later resumes, a temporarily paused recording continues. On the first resume,
        // recording starts by itself when the slidecast preference asks for it, and the microphone
        // permission is requested first if needed.
        if(!firstStart) {
            tempResumeRecording();
        } else if(PreferenceHelper.isRecordSlidecast()) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                onStartRecordSeminarClick();
            } else {
                resumeRecordingWithPermission();
            }
        }
        firstStart = false;

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.lordetra.android.presentain.DONE_UPLOADING");
        registerReceiver(mIntentReceiver, intentToReceiveFilter);
        IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction("com.moc.android.presentain.faye_disconnected");
        connectivityIntentFilter.addAction("com.moc.android.presentain.faye_connected");
        connectivityIntentFilter.addAction("com.moc.android.presentain.faye_reconnecting");
        registerReceiver(mConnectivityReceiver, connectivityIntentFilter);
        // Connection changes that happened while paused were not received, so the overlay is
        // brought up to date from the stored status.
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    /**
     * Resets the rotation flag and drops the static instance only if it still points here. It then
     * stops the timer, detaches the controller and releases the recorder.
     */
    @Override
    protected void onDestroy() {
        rotated = false;
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }

        handler.removeCallbacks(mShowcaseTimeRunnable);
        if (stopDialog != null && stopDialog.isShowing())
            stopDialog.dismiss();

        _self.seminarController.clearCallbacks();
        PresentainApp.getInstance().getAppFayeService().removeControllerForSeminar(_self.seminarObject);
        killMediaRecorder();

        // If the seminar was started but no stop path has saved it, this flushes the events,
        // clicks and duration to the database once and marks them saved.
        if (!clicksArrayStringSave) {
            updateClicksArrayString();
            updateShowcaseClicks();
            updateShowcaseDuration();
            DBHelper.getInstance(getApplicationContext()).updateShowcase(_self.showcaseObject);
            clicksArrayStringSave = true;
        }
    }

    /**
     * Duration to store: zero while no event has been recorded, otherwise the live getDuration
     * value.
     */
    private void updateShowcaseDuration() {
        long duration = clicksArrayString.equals("") ? 0 : getDuration();
        _self.showcaseObject.setShowcaseDuration(duration);
    }

    /**
     * Same rule, but takes a duration the caller has already computed, as the timer does.
     */
    private void updateShowcaseDuration(long time) {
        long duration = clicksArrayString.equals("") ? 0 : time;
        _self.showcaseObject.setShowcaseDuration(duration);
    }

    private void updateShowcaseClicks() {
        _self.showcaseObject.setClicks(clicksArrayString);
    }

    private boolean qrVisible;
    /**
     * Tapping again while the panel is shown hides it. Showing closes the other three panels. A
     * local change (fromServer false) sends the QR message, while a change that came from the
     * controller is not echoed back; sendShowQR is sent both for showing and for hiding.
     */
    private synchronized void showQRView(boolean fromServer) {
        if (!qrVisible) {
            hideProfileView(false);
            hidePollsView();
            hideQuestionsView();
            qrVisible = true;
            rlQR.setVisibility(View.VISIBLE);

            if (!fromServer)
                sendShowQR();
        } else {
            hideQRView(false);
        }
    }

    /**
     * Hides only when shown; a local hide sends the same controller message as a local show.
     */
    private synchronized void hideQRView(boolean fromServer) {
        if (qrVisible) {
            qrVisible = false;
            rlQR.setVisibility(View.GONE);

            if (!fromServer)
                sendShowQR();
        }
    }

    private boolean profileVisible;
    /**
     * Works like showQRView for the profile panel. A repeat call hides it, showing closes the
     * other panels, and only local changes are sent to the controller.
     */
    private synchronized void showProfileView(boolean fromServer) {
        if (!profileVisible) {
            hideQRView(false);
            hidePollsView();
            hideQuestionsView();
            profileVisible = true;
            rlProfile.setVisibility(View.VISIBLE);

            if (!fromServer)
                sendShowProfile();
        } else {
            hideProfileView(false);
        }
    }

    /**
     * Hides only when shown; a local hide notifies the controller through sendShowProfile.
     */
    private synchronized void hideProfileView(boolean fromServer) {
        if (profileVisible) {
            profileVisible = false;
            rlProfile.setVisibility(View.GONE);

            if (!fromServer)
                sendShowProfile();
        }
    }

    /**
     * When the questions panel was open, the polls panel appears 500 ms later, so the questions
     * hide runs first. pollsVisible is set only inside the delayed runnable.
     */
    private synchronized void showPollsView() {
        if (!pollsVisible) {
            final boolean needDelay = quesitonsVisible;
            hideQRView(false);
            hideProfileView(false);
            hideQuestionsView();
            pollsWidget.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollsVisible = true;
                    pollsWidget.show();
                }
            }, needDelay ? 500 : 0);
        } else {
            hidePollsView();
        }
    }

    /**
     * Closes any open poll before hiding the panel.
     */
    private synchronized void hidePollsView() {
        if (pollsVisible) {
            pollsVisible = false;
            pollsWidget.closePoll();
            pollsWidget.hide();
        }
    }

    /**
     * Mirror of showPollsView: it waits 500 ms when the polls panel was open, and sets
     * quesitonsVisible only when the delayed runnable runs.
     */
    private synchronized void showQuestionsView() {
        if (!quesitonsVisible) {
            final boolean needDelay = pollsVisible;
            hideQRView(false);
            hideProfileView(false);
            hidePollsView();
            questionsWidget.postDelayed(new Runnable() {
                @Override
                public void run() {
                    quesitonsVisible = true;
                    questionsWidget.show();
                }
            }, needDelay ? 500 : 0);
        } else {
            hideQuestionsView();
        }
    }

    private synchronized void hideQuestionsView() {
        if (quesitonsVisible) {
            quesitonsVisible = false;
            questionsWidget.hide();
        }
    }

    /**
     * Uses local hides, so a visible QR or profile panel also sends its controller message.
     */
    private void hideAllInfoViews() {
        hideQRView(false);
        hideProfileView(false);
        hidePollsView();
        hideQuestionsView();
    }

    /**
     * Resets the recording to an empty state and starts again at slide 1. It clears events and
     * timers, deletes the old database row on a background thread, stops the recorder and resets
     * the recording flags. startSeminar(true) then creates a new row, raises the showcase count
     * again and deletes the old audio. Callers check that the device is online first.
     */
    private void restartSeminar() {
        eventsArray = new JSONArray();

        hideAllInfoViews();

        setPreviousDuration(0);
        setDiffTime(0);
        updateShowcaseTimeLabel(0);
        handler.removeCallbacks(mShowcaseTimeRunnable);

        // Set before selectSlide, so the controller message below and the counters show slide 1
        // even when selectSlide returns early because the device is offline or a change is
        // pending.
        _self.curSlide = 1;
        selectSlide(0);
        _self.seminarController.nextSlide(_self.curSlide);

        handler.postDelayed(mShowcaseTimeRunnable, UPDATES_TIMER_INTERVAL);
        updateNavCount();

        new Thread(new Runnable() {
            @Override
            public void run() {
                DBHelper.getInstance(SeminarActivity.this).deleteShowcaseById(_self.showcaseObject.getLocalId());
            }
        }).start();

        _self.seminarObject.decShowcasesCount();

        // Lets startSeminar run its first-start block again, which sends the restart to the
        // controller and reposts the timer.
        _self.isFirstClickStart = true;
        stopRecording();
        setIsRecording(false);
        isFirstRecordClick = true;
        setPauseDelta(0);

        startSeminar(true);
        toggleRecordingAnimation(false);
        // Without auto-recording, the button goes back to its initial label instead of the resume
        // label set by toggleRecordingAnimation.
        if(!PreferenceHelper.isRecordSlidecast()) {
            ((TextView) findViewById(R.id.record_pause)).setText(R.string.record);
        }
        startInitialPollIfNeeded();
    }

    private void initializeStopDialog() {
        showStopDialog();
    }

    private long tempPauseTimestamp;
    /**
     * Stops the recorder on onPause, then sets the recording flag back to true. stopRecording
     * clears the flag, and tempResumeRecording only acts while it is set.
     */
    private void tempPauseRecording() {
        if(getIsRecording() && recorder != null) {
            setTempPaused(true);
            stopRecording();

            setIsRecording(true);
            setTempPauseTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Starts a new audio segment and adds the paused span to diffTime, so getDuration skips it.
     * Pausing at 10,000 ms and resuming at 25,000 ms adds 15,000.
     */
    private void tempResumeRecording() {
        if(getIsRecording() && recorder != null) {
            setTempPaused(false);
            beginRecording();
            setDiffTime(getDiffTime() + System.currentTimeMillis() - getTempPauseTimestamp());
        }
    }

    /**
     * Builds the stop dialog with delete, upload, restart and cancel actions. stopVisible stays
     * true while it or a follow-up confirmation is open, which keeps onBackPressed from opening it
     * twice; the cancel paths set it back to false.
     */
    private void showStopDialog() {
        stopVisible = true;
        hideAllInfoViews();
        stopDialog = new TransparentDialog(this);
        stopDialog.setContentView(R.layout.seminar_dialog);
        stopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopVisible = false;
            }
        });
        TextView stopDelete = (TextView) stopDialog.findViewById(R.id.seminar_stop_delete);
        stopDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDontSaveConfirmDialog();
                stopDialog.dismiss();
            }
        });
        TextView stopUpload = (TextView) stopDialog.findViewById(R.id.seminar_stop_updload);
        stopUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.trackEvent(SeminarActivity.this, AnalyticsHelper.Events.SaveSlidecast,
                        "seminar_id", _self.seminarObject.getId());
                // Set before stopping so that, if stopSeminar starts an audio merge,
                // onMergeShowcaseAudioComplete uploads afterwards.
                needUpload = true;
                stopSeminarAndUpload();
            }
        });
        TextView restart = (TextView) stopDialog.findViewById(R.id.seminar_restart);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestartConfirmDialog();
                stopDialog.dismiss();
            }
        });
        stopDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVisible = false;
                stopDialog.dismiss();
            }
        });


        stopDialog.show();
    }

    /**
     * Confirming stops the seminar and deletes the showcase. The activity then finishes right away
     * unless a merge is running, in which case onMergeShowcaseAudioComplete finishes it.
     */
    private void showDontSaveConfirmDialog() {
        final Dialog dialog = new TransparentDialog(this);
        dialog.setContentView(R.layout.dont_save_confirm_dialog);
        dialog.findViewById(R.id.dont_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopSeminarAndDelete();
                if (!waitFileConvertion) {
                    finishActivity();
                }
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVisible = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Restart needs a connection. Offline, a toast is shown and the dialog stays open; online, the
     * seminar restarts and the dialog closes.
     */
    private void showRestartConfirmDialog() {
        final Dialog dialog = new TransparentDialog(this);
        dialog.setContentView(R.layout.restart_confirm_dialog);
        dialog.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ConnectionHelper.isOnline()) {
                    Toast.makeText(SeminarActivity.this, getString(R.string.no_internet_connection_restart), Toast.LENGTH_SHORT).show();
                } else {
                    restartSeminar();
                    stopVisible = false;
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVisible = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Registers handlers for controller messages. The slide, QR and profile handlers switch to the
     * UI thread with runOnUiThread before touching views. The QR and profile handlers act only
     * when the remote state differs from the local one, and they pass fromServer true so nothing
     * is sent back.
     */
    private void addConnectorCallbacks() {
        _self.seminarController.addCallback("QR-code", new IRemoteCallback() {
            @Override
            public void OnMessage(Object msg) {
                if (msg != null) {
                    final boolean visible = (Boolean) msg;
                    if (visible != qrVisible) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (visible)
                                    showQRView(true);
                                else
                                    hideQRView(true);
                            }
                        });
                    }
                }
            }
        });

        _self.seminarController.addCallback("Profile", new IRemoteCallback() {
            @Override
            public void OnMessage(Object msg) {
                if (msg != null) {
                    final boolean visible = (Boolean) msg;
                    if (visible != profileVisible) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (visible)
                                    showProfileView(true);
                                else
                                    hideProfileView(true);
                            }
                        });
                    }
                }
            }
        });

        _self.seminarController.addCallback("seminar-loaded", new IRemoteCallback() {
            @Override
            public void OnMessage(Object message) {
                // When the controller reports the seminar loaded, it is told the current slide
                // again.
                _self.seminarController.startAtPosition(_self.curSlide);
            }
        });

        // Shared by Next and Previous. The message carries a zero-based slide index, so adding 1
        // gives the one-based curSlide (message "4" becomes slide 5). The handler clears
        // mPendingSlideChange set by prev or next, records a click event, saves the showcase and
        // moves the gallery.
        IRemoteCallback nextprev = new IRemoteCallback() {
            @Override
            public void OnMessage(Object message) {
                if(message != null) {
                    final int index = Integer.valueOf(message.toString()) + 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _self.curSlide = index;
                            mPendingSlideChange = false;

                            addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                            DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);

                            updateNavCount();
                            gallery.setItemChecked(_self.curSlide, true);
                            scrollToSlide(_self.curSlide - 1);
                        }
                    });
                }
            }
        };
        _self.seminarController.addCallback("Next", nextprev);
        _self.seminarController.addCallback("Previous", nextprev);

        _self.seminarController.addCallback("Questions", new IRemoteCallback() {
            @Override
            public void OnMessage(Object obj) {
                if(obj != null) {
                    QuestionFae qf = (QuestionFae) obj;
                    questionsWidget.addQuestion(qf);
                }
            }
        });
    }

    /**
     * Maps each controller connection broadcast to an overlay status; an unknown action maps to -1
     * and leaves the overlay as it is. Any received broadcast clears mPendingSlideChange, so
     * navigation that was waiting on an unconfirmed slide change is released after a drop or
     * reconnect.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            int status = 0;
            mPendingSlideChange = false;
            switch (action) {
                case "com.moc.android.presentain.faye_disconnected":
                    status = 1;
                    break;
                case "com.moc.android.presentain.faye_connected":
                    status = 0;
                    break;
                case "com.moc.android.presentain.faye_reconnecting":
                    status = 2;
                    break;
                default:
                    status = -1;
                    break;
            }
            switch (status) {
                case 0:
                    updateConnectivityOverlay(ConnectivityOverlay.Status.Online);
                    break;
                case 1:
                    updateConnectivityOverlay(ConnectivityOverlay.Status.Offline);
                    break;
                case 2:
                    updateConnectivityOverlay(ConnectivityOverlay.Status.Reconnecting);
                    break;
            }
        }
    };

    /**
     * Sets up the overlay hidden, then shows it if the stored status is not online. Its button
     * hides it and resumes recording only when the overlay was what paused it.
     */
    private void setupConnectivityOverlay() {
        mConnectionOverlay = (ConnectivityOverlay) findViewById(R.id.connectivity_overlay);
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        mConnectionOverlay.setTypeface(t);
        mConnectionOverlay.setOnlineText(getString(R.string.connectivity_overlay_online_text));
        mConnectionOverlay.setOfflineText(getString(R.string.connectivity_overlay_presentation_paused));
        mConnectionOverlay.setReconnectingText(getString(R.string.connectivity_overlay_reconnecting_text));
        mConnectionOverlay.setCallback(new ConnectivityOverlay.Callback() {
            @Override
            public void onButtonClick(ConnectivityOverlay overlay) {
                overlay.setVisibility(View.GONE);
                if(mConnectivityOverlayPausedRecording) {
                    resumeRecordingWithPermission();
                }
            }
        });
        mConnectionOverlay.setVisibility(View.GONE);
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    /**
     * Wires the buttons and panels, creates the wake lock that onResume acquires, attaches the
     * gallery, and connects the questions and polls widgets to this activity. When recording is
     * disabled, the record button gets no click listener and its red circle is tinted and
     * disabled.
     */
    private void initializeViews() {
        Button stopButton = (Button) findViewById(R.id.stop_seminar);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializeStopDialog();
            }

        });
        Button showLinkButton = (Button) findViewById(R.id.show_link_button);
        showLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQRView(false);
            }
        });
        View questions = findViewById(R.id.question_layout);
        questions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestionsView();
            }
        });
        rlQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideQRView(false);
            }
        });
        rlProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProfileView(false);
            }
        });
        // FULL_WAKE_LOCK keeps the screen fully on while held; onResume acquires it and onPause
        // releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        updateNavCount();
        setupGallery();
        QuestionsWidget.IQuestionUsage listener = new QuestionsWidget.IQuestionUsage() {

            // Linear search of allQuestions by question id; returns null when the question has not
            // been seen.
            private QuestionObject getQuestionObject(QuestionFae qf) {
                QuestionObject qo = null;
                for(QuestionObject o: allQuestions) {
                    if(o.getQuestionId().equals(qf.getId())) {
                        qo = o;
                        break;
                    }
                }
                return qo;
            }
            // New record for a question, stamped with getFullDuration as its start time.
            private QuestionObject makeQuestionObject(QuestionFae qf) {
                QuestionObject qo = new QuestionObject(qf.getText(), getFullDuration());
                qo.setQuestionId(qf.getId());
                return qo;
            }

            // Adds the new record to allQuestions, so later lookups for the same id reuse it
            // instead of making a duplicate.
            private QuestionObject getOrMakeQuestionObject(QuestionFae qf) {
                QuestionObject qo = getQuestionObject(qf);
                if(qo == null) {
                    qo = makeQuestionObject(qf);
                    allQuestions.add(qo);
                }
                return qo;
            }

            // Shows the unread badge only when the count is above zero; a count of zero hides both
            // the number and its holder.
            private void updateUI(int count) {
                qCount.setText(String.valueOf(count));
                qCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                qCountHolder.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
            }

            // Updates the unread badge and vibrates only when the setting is on and nothing is
            // recording. A non-null question is added to allQuestions if it is new, and the full
            // question list is saved.
            @Override
            public void onNew(int notReaded, QuestionFae qf) {
                updateUI(notReaded);
                if(vibrateQuestion && !getIsRecording()) {
                    vibrator.vibrate(100);
                }
                if(qf != null) {
                    getOrMakeQuestionObject(qf);
                    updateShowcaseObjectAllQuestions();
                    DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                }
            }

            // Presenting a question: the text is sent to the controller and the question becomes
            // currentQuestion. While recording, a type-2 event with its id, time and text is
            // logged.
            @Override
            public void onAnswer(QuestionFae qf) {
                AnalyticsHelper.trackEvent(SeminarActivity.this, AnalyticsHelper.Events.ShowQuestion,
                        "seminar_id", _self.seminarObject.getId(),
                        "question_id", qf.getId());
                showQuestionsWithText(qf.getText());
                currentQuestion = getOrMakeQuestionObject(qf);
                if(getIsRecording()) {
                    addEventToArray(createQuestionObject(qf.getId(), getTimeInSeconds(), qf.getText()));
                    DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                }
            }

            // Closing a presented question: the controller is told to hide it, its stop time and
            // answered flag are set, and it joins recordedQuestions. While recording, a click for
            // the current slide is logged, so the event log returns to that slide after the
            // question.
            @Override
            public void onAnswered(QuestionFae qf) {
                sendHideQuestion();
                currentQuestion.setStop(getFullDuration());
                currentQuestion.setAnswered(true);
                recordedQuestions.add(currentQuestion);

                if(getIsRecording()) {
                    addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                }
                updateShowcaseObjectAllQuestions();
                DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
            }

            // Reading all questions, like cancelling, only tells the controller to hide the shown
            // question.
            @Override
            public void onReadAll() {
                sendHideQuestion();

            }

            @Override
            public void onCancel() {
                sendHideQuestion();
            }

            // Syncs the badge with the unread count after the widget loads its questions.
            @Override
            public void onQuestionsLoaded(int notRead) {
                updateUI(notRead);
            }
        };
        questionsWidget = (QuestionsWidget) findViewById(R.id.questions_widget);
        questionsWidget.setActivity(this);
        questionsWidget.setQuestionListener(listener);

        pollsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPollsView();
            }
        });
        pollsButton.setEnabled(true);

        setupPollsWidget();

        bindClickListeners();
        FrameLayout recordSeminarBtn = (FrameLayout) findViewById(R.id.record_seminar);
        // The record button switches between resuming (with a permission check) and pausing, based
        // on the recording flag.
        if (PreferenceHelper.isRecordingEnabled()) {
            recordSeminarBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!getIsRecording())
                        resumeRecordingWithPermission();
                    else
                        pauseRecording();
                }
            });
        } else {
            ImageView redCircle = (ImageView) findViewById(R.id.red_circle);
            recordSeminarBtn.setBackground(null);
            Drawable drawable = redCircle.getDrawable();
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK, -7161887));
            redCircle.setEnabled(false);
        }
    }

    /**
     * Serializes every known question, answered or not, onto the showcase; callers save the
     * showcase afterwards.
     */
    private void updateShowcaseObjectAllQuestions() {
        String json = QuestionObject.createJSONFromArray(allQuestions);
        _self.showcaseObject.setAllQuestions(json);
    }

    /**
     * Appends the questions stored with a reused showcase; a null value leaves the list as it is.
     */
    private void loadShowcaseQuestions() {
        String json = _self.showcaseObject.getAllQuestions();
        if(json != null) {
            allQuestions.addAll(QuestionObject.fromJSONArrayString(json));
        }
    }

    /**
     * Connects poll widget actions to controller messages and to the event log. Poll-chart events
     * look up the poll's stored result id, so the poll must be in selectedPollsList. Closing a
     * poll, hiding its chart and hiding the panel each log a click for the current slide while
     * recording, returning the event log to the slide.
     */
    private void setupPollsWidget() {
        PollsWidget.IPollUsage pollsListener = new PollsWidget.IPollUsage() {
            @Override
            public void onSelectOtherPoll(PollEntity poll) {
                // A poll already in the list, by equals, is not added again.
                if(!selectedPollsList.contains(poll)) {
                    selectedPollsList.add(poll);
                }
            }

            @Override
            public void onShowPoll(String pollId) {
                sendShowPoll(pollId);
            }

            @Override
            public void onClosePoll() {
                sendClosePoll();
                if(getIsRecording()) {
                    addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                    DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                }
            }

            @Override
            public void onShowPollCharts(String pollId) {
                sendShowPollResult(pollId);
                if(getIsRecording()) {
                    addEventToArray(createPollObject(selectedPollsList.get(findPollInList(pollId)).getPollResultId(), getTimeInSeconds()));
                    DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                }
            }

            @Override
            public void onHidePollCharts(String pollId) {
                sendHidePollChart(pollId);
                if(getIsRecording()) {
                    addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                    DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                }
            }

            @Override
            public void onHide() {
                onClosePoll();
            }
        };
        pollsWidget.setActivity(this);
        pollsWidget.setPollsListener(pollsListener);
        pollsWidget.setPreselectedPolls(selectedPollsList);
        pollsWidget.loadOtherPolls();
    }

    /**
     * Stores pollsData, the map from poll id to result id, on the showcase and saves it at once.
     */
    private void saveShowcasePollsData() {
        String json = _self.pollsData.toString();
        _self.showcaseObject.setPollsIds(json);
        DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
    }

    /**
     * Single-choice mode lets the checked item mark the current slide. On an idle state after a
     * long jump, the snap waits 250 ms and is marked pending; otherwise it snaps at once unless a
     * snap is already queued. Any non-idle state refreshes the thumbnails so slide numbers fade
     * back in, and the state is kept for the adapter.
     */
    private void setupGallery() {
        gallery.setChoiceMode(HListView.CHOICE_MODE_SINGLE);
        gallery.setAdapter(mSlidesAdapter);
        gallery.setOnScrollListener(new HListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (snappingDelayed) {
                        snappingDelayed = false;
                        snapIsPanding = true;
                        handler.postDelayed(snappingRunnable, 250);
                    } else if (!snapIsPanding) {
                        handler.post(snappingRunnable);
                    }
                } else {
                    mSlidesAdapter.notifyDataSetChanged();
                }
                mScrollState = scrollState;

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        gallery.setOnItemClickListener(new HListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gallery positions are zero-based; selectSlide turns them into the one-based
                // slide number.
                selectSlide(position);
            }
        });
    }

    /**
     * Reads the seminar and flags from the intent and builds the showcase. A reused session
     * reloads the last local showcase for its session id, together with its saved time, audio
     * files, events and questions; otherwise a new showcase takes its id from the intent. A
     * database entity is created when none was found, and the stored duration becomes
     * previousDuration so the clock continues. Finally a controller is made and configured for the
     * seminar.
     */
    private void setupSelfObject() {
        Intent intent = getIntent();
        _self.seminarObject = intent.getParcelableExtra("com.lordetra.android.presentain.extra_seminar");
        _self.recordingSessionID = _self.seminarObject.getRecordingSessionID();
        _self.isReusingSession = intent.getBooleanExtra("com.lordetra.android.presentain.EXTRA_IS_RECONNECTING", false);
        _self.isPollMode = intent.getBooleanExtra("com.lordetra.android.presentain.EXTRA_IS_POLL_MODE", false);

        ShowcaseObject showcase = null;
        String name = getIntent().getStringExtra("com.lordetra.android.presentain.extra_showcase_name");
        if (_self.isReusingSession) {
            _self.mShowcaseEntity = DBHelper.getInstance(this).findLastLocalShowcaseByShowcaseID(_self.recordingSessionID);
            if (_self.mShowcaseEntity != null) {
                showcase = ShowcaseEntity.createShowcaseObject(_self.mShowcaseEntity);
                // The saved time becomes the seminar's last update; if the seminar still has none,
                // the current time is used.
                if (_self.mShowcaseEntity.getSavedTime() != null)
                    _self.seminarObject.setLastUpdate(_self.mShowcaseEntity.getSavedTime());
            }
            if (_self.seminarObject.getLastUpdate() == null)
                updateSeminarLastUpdate();
        }

        // create new showcase if either not reusing session or cannot retrieve from db (nothing saved yet)
        if (showcase == null) {
            showcase = new ShowcaseObject(_self.seminarObject, name);
        } else {
            showcase.setSeminar(_self.seminarObject);
        }
        _self.showcaseObject = showcase;
        if (_self.isReusingSession) {
            // A reused showcase keeps the recording session id as its id.
            _self.showcaseObject.setId(_self.recordingSessionID);
            collectExistingAudioFiles();
            loadClickStringData(_self.showcaseObject.getClicks());
            loadShowcaseQuestions();
        } else {
            // set new showcase (not local id) id from intent
            String id = getIntent().getStringExtra("com.lordetra.android.presentain.extra_showcase_id");
            showcase.setId(id);
        }

        if(_self.mShowcaseEntity == null) {
            _self.mShowcaseEntity = DBHelper.getInstance(this).createShowcase(_self.showcaseObject);
        } else {
            _self.mShowcaseEntity.setShowcaseId(showcase.getId());
        }
        setPreviousDuration(_self.showcaseObject.getShowcaseDuration());
        _self.maxSlide = _self.seminarObject.getSlideCount();
        _self.curSlideText = (TextView) findViewById(R.id.current_slide);
        _self.maxSlideText = (TextView) findViewById(R.id.max_slides);
        _self.slideTime = (TextView) findViewById(R.id.slide_time);
        _self.authToken = PreferenceHelper.getAuthToken();
        _self.userId = PreferenceHelper.getUserId();
        _self.ownerType = PreferenceHelper.getCurrentUserType();
        if (getIntent().hasExtra("com.lordetra.android.presentain.extra_current_slide")) {
            // The extra is zero-based, so an extra of 4 makes curSlide 5.
            _self.curSlide = getIntent().getIntExtra("com.lordetra.android.presentain.extra_current_slide", 0) + 1;
        }
        _self.seminarController = PresentainApp.getInstance().getAppFayeService().makeControllerForSeminar(_self.seminarObject);
        _self.seminarController.setShowcaseName(name);
        _self.seminarController.setAuthToken(_self.authToken);
        _self.seminarController.setPrivate(PreferenceHelper.isPrivateSlidecast());
        _self.seminarController.setShowcaseId(_self.showcaseObject.getId());
    }

    /**
     * Called by the first onResume when the slidecast preference starts recording and permission
     * is already granted. The first call sets the timing base and logs a click for the current
     * slide, unless this is a reused session that was started from this device.
     */
    private void onStartRecordSeminarClick() {
        beginRecording();

        if (isFirstRecordClick) {
            isFirstRecordClick = false;
            setIsRecording(true);
            setStartTimestamp(System.currentTimeMillis());
            setDiffTime(0);

            if (!_self.isReusingSession || !_self.seminarObject.isStartedFromDevice()) {
                addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
            }
        }
        toggleRecordingAnimation(true);
        showRecordingStartedPopup(false);
    }

    /**
     * Without the permission, the app's own alert is shown before the system request when no
     * rationale is due; otherwise the request is made directly, and the outcome arrives in
     * onRequestPermissionsResult. With the permission, recording resumes at once.
     */
    private void resumeRecordingWithPermission() {
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                Util.showPermissionsAlert(this, getString(R.string.allow_access, getString(R.string.record_audio)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SeminarActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        } else {
            resumeRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // An empty result array means the request did not complete, so nothing happens. Only
            // the first result is checked, since a single permission was asked for.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumeRecording();
            } else {
                Util.showAlertWithSettings(this, getString(R.string.permission_recording_denied));
            }
        }
    }

    /**
     * Starts a new segment and sets the recording flag. The first start sets the timing base; a
     * later one adds the pause to pauseDelta, so pausing at 60,000 ms and resuming at 75,000 ms
     * adds 15,000. Both log a click for the current slide, so replay resumes on it.
     */
    private void resumeRecording() {
        mConnectivityOverlayPausedRecording = false;

        beginRecording();
        setIsRecording(true);

        if (isFirstRecordClick) {
            showRecordingStartedPopup(false);
            isFirstRecordClick = false;
            setStartTimestamp(System.currentTimeMillis());
            setDiffTime(0);
            addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
        } else {
            showRecordingStartedPopup(true);
            long currentTimestamp = System.currentTimeMillis();
            setPauseDelta(getPauseDelta() + currentTimestamp - pauseTimestamp);
            addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
        }
        toggleRecordingAnimation(true);
    }

    /**
     * Ends the current segment and remembers when the pause began. It clears the overlay flag,
     * which updateConnectivityOverlay sets again after calling this.
     */
    private void pauseRecording() {
        mConnectivityOverlayPausedRecording = false;

        stopRecording();
        setPauseTimestamp(System.currentTimeMillis());
        toggleRecordingAnimation(false);
        setIsRecording(false);
    }

    /**
     * The label names what the button will do next: pause while recording, resume after.
     */
    private void toggleRecordingAnimation(boolean animate) {
        View darkShadow = findViewById(R.id.dark_shadow);
        View redShadow = findViewById(R.id.red_shadow);
        TextView recordText = (TextView) findViewById(R.id.record_pause);
        if (animate) {
            darkShadow.startAnimation(pulseAnimation);
            redShadow.startAnimation(pulseAnimation);
            darkShadow.setVisibility(View.VISIBLE);
            redShadow.setVisibility(View.VISIBLE);
            recordText.setText(R.string.pause);
        } else {
            darkShadow.clearAnimation();
            redShadow.clearAnimation();
            darkShadow.setVisibility(View.GONE);
            redShadow.setVisibility(View.GONE);
            recordText.setText(R.string.resume);
        }
    }

    /**
     * The popup hides itself after two seconds.
     */
    private void showRecordingStartedPopup(boolean isResumed) {
        findViewById(R.id.start_stop_container).setVisibility(View.VISIBLE);
        View popup = findViewById(R.id.circle_popup);
        popup.startAnimation(growAnimation);
        TextView textView = (TextView) findViewById(R.id.start_stop_text);
        textView.setText(isResumed ? getString(R.string.recording_resumed) : getString(R.string.recording_started));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.start_stop_container).setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * One listener serves both buttons and picks the action from the view id.
     */
    private void bindClickListeners() {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.next_slide:
                        next();
                        break;
                    case R.id.prev_slide:
                        prev();
                        break;
                }
            }
        };
        findViewById(R.id.prev_slide).setOnClickListener(l);
        findViewById(R.id.next_slide).setOnClickListener(l);

    }

    /**
     * Tells the controller to stop, closes the event log with a stop event, and stops the recorder
     * unless the device is shutting down. If the seminar was not yet saved, it fills in the
     * showcase, deletes its local row and lowers the showcase count. Audio files are removed and
     * the server is asked to delete the showcase; only a failure is logged.
     */
    private void stopSeminarAndDelete() {
        _self.seminarController.stopSeminar(_self.curSlide);
        if (eventsArray.length() > 0) {
            addEventToArray(createStopObject(getTimeInSeconds()));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
        }
        if (!isActionShutdown && getIsRecording()) {
            stopRecording();
        }

        if (!clicksArrayStringSave) {
            updateClicksArrayString();
            updateShowcaseClicks();
            updateShowcaseDuration();
            _self.showcaseObject.setSeminarId(_self.seminarObject.getId());
            _self.showcaseObject.setQuestions(QuestionObject.createJSONFromArray(recordedQuestions));
            DBHelper.getInstance(this).deleteShowcaseById(_self.showcaseObject.getLocalId());
            _self.seminarObject.decShowcasesCount();
            clicksArrayStringSave = true;
        }

        _self.isFirstClickStart = true;
        deleteAudioFiles();

        Call<Boolean> call = RequestManager.getDefault().deleteShowcase(_self.showcaseObject.getId(),
                _self.authToken, _self.ownerType);
        call.enqueue(new retrofit2.Callback<Boolean>() {

            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * False from startSeminar until a stop path or onDestroy has saved the showcase; checking it
     * makes that save happen only once.
     */
    private boolean clicksArrayStringSave = true;
    /**
     * Stops the controller and the timer, brings pause accounting up to now, closes the event log
     * and saves the showcase with its questions once. It then starts merging audio when there are
     * several segments. ShutdownReceiver also calls it.
     */
    private void stopSeminar() {
        _self.seminarController.stopSeminar(_self.curSlide);
        handler.removeCallbacks(mShowcaseTimeRunnable);

        long time = System.currentTimeMillis();
        // Recording has started but is paused by the user, so the pause still running counts too.
        // Paused at 200,000 ms and stopped at 230,000 ms adds 30,000 to pauseDelta.
        if (!isFirstRecordClick && !getIsRecording()) {
            setPauseDelta(getPauseDelta() + time - getPauseTimestamp());
        }

        if (eventsArray.length() > 0) {
            addEventToArray(createStopObject(getTimeInSeconds()));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
        }

        if (!isActionShutdown && getIsRecording()) {
            stopRecording();
        }

        if (!clicksArrayStringSave) {
            if(questionsWidget != null) {
                // Questions the widget still holds unanswered are saved after the answered ones.
                recordedQuestions.addAll(questionsWidget.getNotAnsweredQuestions());
            }
            updateClicksArrayString();
            updateShowcaseClicks();
            updateShowcaseDuration();
            _self.showcaseObject.setSeminarId(_self.seminarObject.getId());
            _self.showcaseObject.setQuestions(QuestionObject.createJSONFromArray(recordedQuestions));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
            clicksArrayStringSave = true;
        }
        _self.isFirstClickStart = true;
        convertAudioFilesIfNeeded();
    }

    /**
     * Uploads now when no merge started; otherwise needUpload makes onMergeShowcaseAudioComplete
     * upload later.
     */
    private void stopSeminarAndUpload() {
        stopSeminar();
        if (!waitFileConvertion) {
            uploadSeminar();
        }
    }

    /**
     * When online and not yet uploading, it marks the upload started, shows a non-cancelable
     * progress dialog and starts UploadingService with the showcase; the DONE_UPLOADING broadcast
     * ends that. A repeat call finishes the activity unless a merge is running. Offline, only an
     * alert is shown.
     */
    private void uploadSeminar() {

        if (InternetUtil.getInstance(this).isOnline()) {

            if (!uploading) {
                uploading = true;
                showProgressDialog(true);
                UploadingService.uploading.set(true);
                Intent service = new Intent(this, UploadingService.class);
                service.putExtra("com.lordetra.android.presentain.extra_showcase", _self.showcaseObject);
                startService(service);
            } else {
                if (!waitFileConvertion) {
                    finishActivity();
                }
            }
        } else {
            new MessageBox(this).showNoInternetAlert();
        }
    }

    private boolean waitFileConvertion;
    /**
     * Merging is needed only with two or more segments. With one or none, waitFileConvertion stays
     * false and the caller carries straight on.
     */
    private void convertAudioFilesIfNeeded() {
        if(audioFilesList != null && audioFilesList.size() > 1) {
            waitFileConvertion = true;
            new MergeShowcaseAudioTask(audioFilesList, this, this).execute();
        }
    }

    /**
     * Dismisses the upload dialog if one was made and resets the seminar's view status before
     * finishing.
     */
    private void finishActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        _self.seminarObject.setViewStatus(0);
        finish();
    }

    /**
     * Each send helper first checks ConnectionHelper.isOnlineWithToast. When that reports offline,
     * the helper returns false without contacting the controller; otherwise it forwards the
     * message and returns true.
     */
    private boolean sendShowQR() {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.showQR();
            return true;
        }
    }

    private boolean sendShowProfile() {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.showProfile();
            return true;
        }
    }

    private boolean showQuestionsWithText(String text) {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.showQuestions(text);
            return true;
        }
    }

    private boolean sendHideQuestion() {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.hideQuestions();
            return true;
        }
    }

    /**
     * The controller delivers the poll's result id later, through ReceiveResultId. The callback
     * logs a poll event while recording, writes the result id onto the matching selected poll and
     * into pollsData, and saves pollsData. It relies on pollId being in selectedPollsList.
     */
    private boolean sendShowPoll(String pollId) {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            // analytics of poll show
            AnalyticsHelper.trackEvent(this, AnalyticsHelper.Events.StartPoll,
                    "seminar_id", _self.seminarObject.getId(), "poll_id", pollId);

            _self.seminarController.showPoll(pollId, new SeminarFayeController.ReceiveResultId() {
                @Override
                public void sendResultId(String pollResult, String pollId) {
                    if(getIsRecording()) {
                        addEventToArray(createPollObject(pollResult, getTimeInSeconds()));
                        DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
                    }

                    int position = findPollInList(pollId);
                    PollEntity poll = selectedPollsList.get(position);
                    poll.setPollResultId(pollResult);
                    try {
                        _self.pollsData.put(pollId, pollResult);
                        saveShowcasePollsData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    selectedPollsList.set(position, poll);
                }
            });
            return true;
        }
    }

    /**
     * Index of the first poll whose id equals pollId, or -1 when none does.
     */
    private int findPollInList(String pollId) {
        for(int i = 0; i < selectedPollsList.size(); i++) {
            if(selectedPollsList.get(i).getId().equals(pollId)) {
                return i;
            }
        }
        return -1;
    }

    private boolean sendShowPollResult(String pollId) {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.showPollChart(pollId);
            return true;
        }
    }

    private boolean sendHidePollChart(String pollId) {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.hidePollChart(pollId);
            return true;
        }
    }

    private boolean sendClosePoll() {
        if (!ConnectionHelper.isOnlineWithToast(this)) {
            return false;
        } else {
            _self.seminarController.closePoll();
            return true;
        }
    }

    /**
     * Stamps the seminar's last update with the current time: day, short month name and four-digit
     * year, then 24-hour time, in the default locale.
     */
    private void updateSeminarLastUpdate() {
        final DateFormat df = new SimpleDateFormat("dd MMM yyyy; HH:mm:ss");
        final String dateString = df.format(new Date());
        _self.seminarObject.setLastUpdate(dateString);
    }

    /**
     * Starts or restarts the showcase. New sessions and restarts stamp the last update and raise
     * the showcase count. The database row is updated on a first start and created on a restart.
     * Offline, it refreshes the overlay and returns before the controller is told anything.
     * Otherwise it rebuilds recordedQuestions, marks the showcase unsaved, and once per start
     * tells the controller, posts the timer and selects the current slide.
     */
    private void startSeminar(boolean restarted) {
        if (!_self.isReusingSession || restarted) {
            updateSeminarLastUpdate();
            _self.seminarObject.incShowcasesCount();
        }
        if(!restarted && _self.mShowcaseEntity != null) {
            _self.mShowcaseEntity.updateWithObject(_self.showcaseObject, false);
            DBHelper.getInstance(this).saveEntity(_self.mShowcaseEntity);
        } else {
            _self.mShowcaseEntity = DBHelper.getInstance(this).createShowcase(_self.showcaseObject);
        }
        if (!ConnectionHelper.isOnline()) {
            updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
            return;
        }
        // A restart drops earlier questions and stops treating the session as reused.
        if(restarted) {
            allQuestions.clear();
            _self.isReusingSession = false;
        }
        recordedQuestions = new ArrayList<>();
        if(allQuestions.size() > 0) {
            List<QuestionObject> answered = new ArrayList<>();
            for(QuestionObject qo: allQuestions) {
                if (qo.isAnswered()) {
                    answered.add(qo);
                }
            }
            // Answered questions are ordered by stop time, earliest first. Comparing the values
            // instead of subtracting them avoids overflow on long values.
            Collections.sort(answered, new Comparator<QuestionObject>() {
                @Override
                public int compare(QuestionObject lhs, QuestionObject rhs) {
                    long leftStop = lhs.getStop();
                    long rightStop = rhs.getStop();
                    return leftStop < rightStop ? -1 : (leftStop == rightStop ? 0 : 1);
                }
            });
            recordedQuestions.addAll(answered);
        }
        clicksArrayStringSave = false;
        updateShowcaseTimeLabel(getDuration());

        if (_self.isFirstClickStart) {
            _self.isFirstClickStart = false;

            // A new session starts presenting. A reused session not started from this device
            // resumes at the current slide, while a reused session started here sends nothing. A
            // restart sends the restart message.
            if (!restarted) {
                if(!_self.isReusingSession) {
                    _self.seminarController.startPresenting();
                } else if(!_self.seminarObject.isStartedFromDevice()) {
                    _self.seminarController.startAtPosition(_self.curSlide);
                }
            } else {
                _self.seminarController.restartSeminar();
            }

            handler.postDelayed(mShowcaseTimeRunnable, UPDATES_TIMER_INTERVAL);

            // The checked position is the one-based slide number, matching the adapter's
            // isItemChecked(position + 1), while the scroll target is zero-based.
            gallery.setItemChecked(_self.curSlide, true);
            gallery.setSelection(_self.curSlide - 1);
            updateNavCount();
            if(restarted) {
                deleteAudioFiles();
            }
        }
    }

    /**
     * Deletes every listed segment file that exists and empties the list, so the next segment
     * starts at index 0.
     */
    private void deleteAudioFiles() {
        if(audioFilesList != null && audioFilesList.size() > 0) {
            for(String file: audioFilesList) {
                File outFile = new File(file);
                if(outFile.exists()) {
                    outFile.delete();
                }
            }
            audioFilesList.clear();
        }
    }

    // whole seconds, as the duration is divided before widening
    private double getTimeInSeconds() {
        return getDuration() / 1000;
    }

    /**
     * Slide event, type 1, with the zero-based slide index: slide 3 is stored as index 2. Types 2,
     * 3 and 4 below are question, poll and stop events.
     */
    public JSONObject createClickObject(int slide, double time) {
        JSONObject click = new JSONObject();
        try {
            click.put(INDEX, slide - 1);
            click.put(TIME, time);
            click.put(TYPE, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return click;
    }

    /**
     * Question event, type 2, with the question id and the text shown.
     */
    public JSONObject createQuestionObject(String questionId, double time, String text) {
        JSONObject question = new JSONObject();
        try {
            question.put(QUESTION_ID, questionId);
            question.put(TIME, time);
            question.put(TEXT, text);
            question.put(TYPE, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return question;
    }

    /**
     * Poll event, type 3; the parameter holds a poll result id, not a poll id.
     */
    public JSONObject createPollObject(String pollId, double time) {
        JSONObject poll = new JSONObject();
        try {
            poll.put(POLL_RESULT_ID, pollId);
            poll.put(TIME, time);
            poll.put(TYPE, 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return poll;
    }

    /**
     * Stop event, type 4, carrying only its time.
     */
    public JSONObject createStopObject(double time) {
        JSONObject stop = new JSONObject();
        try {
            stop.put(TIME, time);
            stop.put(TYPE, 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stop;
    }

    /**
     * Updates the log, its string and the showcase clicks but does not save them; callers call
     * updateShowcase when they want the change persisted.
     */
    public void addEventToArray(JSONObject object) {
        eventsArray.put(object);
        updateClicksArrayString();
        updateShowcaseClicks();
    }

    /**
     * Loads the events stored with a reused showcase from the CLICKS array of the stored JSON; a
     * null string gives an empty log.
     */
    private void loadClickStringData(String clicksString) {
        if(clicksString == null) {
            eventsArray = new JSONArray();
        } else {
            try {
                JSONObject obj = new JSONObject(clicksString);
                eventsArray = null;
                eventsArray = obj.getJSONArray(CLICKS);
                if(eventsArray == null) {
                    eventsArray = new JSONArray();
                }
                updateClicksArrayString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the log as an object with the array under CLICKS and VERSION 2; an empty log gives an
     * empty string instead.
     */
    public void updateClicksArrayString() {
        JSONObject allClicks = new JSONObject();
        try {
            allClicks.put(CLICKS, eventsArray);
            allClicks.put(VERSION, 2);
            if (eventsArray.length() == 0)
                clicksArrayString = "";
            else
                clicksArrayString = allClicks.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean getIsRecording() {
        return isRecording;
    }

    private void setIsRecording(boolean recording) {
        isRecording = recording;
    }

    private long getStartTimestamp() {
        return start_time;
    }

    private void setStartTimestamp(long start_time) {
        this.start_time = start_time;
    }

    private long getDiffTime() {
        return diffTime;
    }

    private void setDiffTime(long diffTime) {
        this.diffTime = diffTime;
    }

    /**
     * Moves to a zero-based gallery position. It does nothing offline, where the overlay is
     * refreshed instead, or while a prev or next is waiting for confirmation. It logs a click
     * while recording, sends the slide, and vibrates only when the setting is on and nothing is
     * recording.
     */
    private void selectSlide(int slide) {
        if (!ConnectionHelper.isOnline()) {
            updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
            return;
        }
        if (mPendingSlideChange)
            return;

        _self.curSlide = slide + 1;
        if(getIsRecording()) {
            addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
            DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
        }
        _self.seminarController.nextSlide(_self.curSlide);
        updateNavCount();
        if (vibrate && !getIsRecording()) {
            vibrator.vibrate(100);
        }
        gallery.setItemChecked(_self.curSlide, true);
        scrollToSlide(_self.curSlide - 1);
    }

    /**
     * Set by prev and next until the controller's Next or Previous message, or any connectivity
     * broadcast, clears it; while it is set, further slide changes are ignored.
     */
    private boolean mPendingSlideChange = false;

    /**
     * Steps back one slide when not already on slide 1, locking navigation until the controller
     * confirms.
     */
    private void prev() {
        if (!ConnectionHelper.isOnline()) {
            updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
            return;
        }
        if (mPendingSlideChange)
            return;
        if (_self.curSlide > 1) {
            mPendingSlideChange = true;
            _self.curSlide--;
            _self.seminarController.prevSlide(_self.curSlide);
            updateNavCount();
            if(getIsRecording()) {
                addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                DBHelper.getInstance(SeminarActivity.this).updateShowcase(_self.showcaseObject);
            }
            if (vibrate && !getIsRecording()) {
                // Two 100 ms pulses 200 ms apart, starting at once; -1 plays the pattern once
                // without repeating.
                long[] pattern = {
                        0, 100, 200, 100
                };
                vibrator.vibrate(pattern, -1);
            }
            gallery.setItemChecked(_self.curSlide, true);
            scrollToSlide(_self.curSlide - 1);
        }
    }

    /**
     * Steps forward while below the slide count. The gallery is checked and scrolled even on the
     * last slide, where nothing else changes.
     */
    private void next() {
        if (!ConnectionHelper.isOnline()) {
            updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
            return;
        }
        if (mPendingSlideChange)
            return;
        if (_self.curSlide < _self.maxSlide) {
            mPendingSlideChange = true;
            _self.curSlide++;
            if(getIsRecording()) {
                addEventToArray(createClickObject(_self.curSlide, getTimeInSeconds()));
                DBHelper.getInstance(this).updateShowcase(_self.showcaseObject);
            }
            _self.seminarController.nextSlide(_self.curSlide);
            updateNavCount();
            if (vibrate && !getIsRecording()) {
                vibrator.vibrate(100);
            }
        }
        gallery.setItemChecked(_self.curSlide, true);
        scrollToSlide(_self.curSlide - 1);
    }

    private void updateNavCount() {
        _self.curSlideText.setText(String.valueOf(_self.curSlide));
        _self.maxSlideText.setText(String.valueOf(_self.maxSlide));
    }

    /**
     * Disables both buttons for the scroll time and scrolls the target to the left edge.
     * viewsToTravel decides the snap delay: first visible 2 and target 7 gives 2 - 7 + 1 = -4,
     * more than one view, so the next idle state waits 250 ms before snapping. First visible 5 and
     * target 5 gives 1, so it snaps at once.
     */
    private void scrollToSlide(int slide){
        btnPrev.setEnabled(false);
        btnNext.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnPrev.setEnabled(true);
                btnNext.setEnabled(true);
            }
        }, SMOOTH_SCROLL_DURATION);
        int viewsToTravel = gallery.getFirstVisiblePosition() - slide + 1;
        this.snappingDelayed = Math.abs(viewsToTravel) > 1;
        gallery.smoothScrollToPositionFromLeft(slide, 0, SMOOTH_SCROLL_DURATION);
        mSlidesAdapter.notifyDataSetChanged();
    }

    private long getPreviousDuration() {
        return previousDuration;
    }

    private void setPreviousDuration(long previousDuration) {
        this.previousDuration = previousDuration;
    }

    /**
     * Time recorded by an earlier session of the same showcase, added to every duration so the
     * clock continues.
     */
    private long previousDuration;
    /**
     * Time suspended by temporary pauses around onPause and onResume, subtracted in getDuration
     * like pauseDelta.
     */
    private long diffTime;

    private boolean isTempPaused() {
        return isTempPaused;
    }

    private void setTempPaused(boolean tempPaused) {
        isTempPaused = tempPaused;
    }

    private long getTempPauseTimestamp() {
        return tempPauseTimestamp;
    }

    private void setTempPauseTimestamp(long tempPauseTimestamp) {
        this.tempPauseTimestamp = tempPauseTimestamp;
    }

    private long getPauseTimestamp() {
        return pauseTimestamp;
    }

    private void setPauseTimestamp(long pauseTimestamp) {
        this.pauseTimestamp = pauseTimestamp;
    }

    /**
     * Recorded time is now minus the start, minus temporary and user pauses, plus the earlier
     * session's time. With start 100,000, now 160,000, diffTime 5,000, pauseDelta 10,000 and
     * previousDuration 30,000, it returns 75,000 ms, which getTimeInSeconds turns into 75.
     */
    private long getDuration() {
        long start_time = getStartTimestamp();
        long cur_time = System.currentTimeMillis();
        long time_diff = getDiffTime();
        return cur_time - start_time - time_diff - getPauseDelta() + getPreviousDuration();
    }

    /**
     * Subtracts neither start_time nor pauseDelta, so its values follow the wall clock; it stamps
     * question start and stop times.
     */
    private long getFullDuration() {
        long cur_time = System.currentTimeMillis();
        long time_diff = getDiffTime();
        return cur_time - time_diff + getPreviousDuration();
    }

    public long getPauseDelta() {
        return pauseDelta;
    }

    public void setPauseDelta(long pauseDelta) {
        this.pauseDelta = pauseDelta;
    }

    /**
     * Restores the selected polls of a reused showcase from the stored map of ids to result ids.
     * An empty map does nothing. Otherwise the polls are fetched by comma-joined ids. On success
     * the list is replaced, each poll gets its stored result id (a JSON null becomes null),
     * pollsData is rebuilt and the widget is updated. Failures are only logged.
     */
    private void loadSelectedPolls() {
        String pollsIdsJson = _self.showcaseObject.getPollsIds();
        if(pollsIdsJson != null) {
            try {
                final JSONObject pollsData = new JSONObject(pollsIdsJson);
                if (pollsData.length() == 0) {
                    return;
                }
                final List<String> ids = new ArrayList<>();
                JSONArray idsJSON = pollsData.names();
                for(int i = 0; i < idsJSON.length(); i++) {
                    ids.add(idsJSON.getString(i));
                }
                if(ids.size() > 0) {
                    String idsString = TextUtils.join(",", ids);
                    Call<List<PollEntity>> call = RequestManager.getDefault().getPollsByIds(idsString);
                    call.enqueue(new retrofit2.Callback<List<PollEntity>>() {
                        @Override
                        public void onResponse(Call<List<PollEntity>> call, Response<List<PollEntity>> response) {
                            if(response.isSuccessful()) {
                                List<PollEntity> polls = response.body();
                                selectedPollsList.clear();
                                if(polls != null) {
                                    selectedPollsList.addAll(polls);
                                }
                                for(PollEntity p: selectedPollsList) {
                                    final String id = p.getId();
                                    try {
                                        if(pollsData.isNull(id)) {
                                            p.setPollResultId(null);
                                            continue;
                                        }
                                        p.setPollResultId(pollsData.getString(id));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                initPollsData(selectedPollsList);

                                pollsWidget.setPreselectedPolls(selectedPollsList);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<PollEntity>> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                } else {
                    initPollsData(selectedPollsList);
                    pollsWidget.setPreselectedPolls(selectedPollsList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes slide data from the server, stores it and starts the seminar. On an error response
     * or failure the loading indicator is hidden and a toast is shown, and the seminar is not
     * started.
     */
    private void loadSeminar() {
        showLoadingIndicator();
        String seminarId = _self.seminarObject.getId();
        Call<SeminarObject> call = RequestManager.getDefault().getSeminarById(seminarId, seminarId, _self.authToken);
        call.enqueue(new retrofit2.Callback<SeminarObject>() {

            @Override
            public void onResponse(Call<SeminarObject> call, Response<SeminarObject> response) {
                if (response.isSuccessful()) {
                    SeminarObject seminarObject = response.body();
                    seminarObject.convertSlidesFromJson();
                    _self.seminarObject.updateSlidesDataWithSeminarObject(seminarObject);
                    _self.showcaseObject.setSlides(_self.seminarObject.getSlides());
                    DBHelper.getInstance(getApplicationContext()).updateShowcase(_self.showcaseObject);
                    // Slide images are cached only while online.
                    if(ConnectionHelper.isOnline()) {
                        new CacheImagesTask(SeminarActivity.this, _self.seminarObject, mSlidesAdapter, null).execute();
                    }
                    // Starting the seminar touches views, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingIndicator();
                            startSeminarWithTutorial();
                        }
                    });
                } else {
                    hideLoadingIndicator();
                    Toast.makeText(SeminarActivity.this, R.string.error_couldnt_load_seminar_slides, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SeminarObject> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingIndicator();
                        Toast.makeText(SeminarActivity.this, R.string.error_couldnt_load_seminar_slides, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Creates the seminar's folder, with its parents, when nothing or a non-directory exists at
     * that path.
     */
    private void createDirectory() {
        String path = FileUtils.getSeminarDirectoryPath(_self.seminarObject.getId());
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Adds the segment files already on disk for this showcase, so new segments continue their
     * numbering.
     */
    private void collectExistingAudioFiles() {
        List<String> files = FileUtils.getAudioPathsForShowcase(_self.seminarObject.getId(), _self.showcaseObject.getLocalId());
        if(audioFilesList == null) {
            audioFilesList = new ArrayList<>();
        }
        audioFilesList.addAll(files);
    }

    /**
     * Each call opens a new segment. The old recorder is released, the next path is numbered by
     * the list size (two existing segments give index 2), and any file already at that path is
     * removed. A fresh recorder is then prepared and started, and the recording flag is set only
     * when start succeeds.
     */
    private void beginRecording() {
        killMediaRecorder(); // if you are using MediaRecorder, release it first
        createDirectory();
        if(audioFilesList == null) {
            audioFilesList = new ArrayList<>();
        }
        String audioFilePath = FileUtils.getShowcaseAudioPath(_self.seminarObject.getId(), _self.showcaseObject.getLocalId(), audioFilesList.size());
        audioFilesList.add(audioFilePath);
        File outFile = new File(audioFilePath);
        if (outFile.exists()) {
            outFile.delete();
        }

        createMediaRecorder();

        recorder.setOutputFile(audioFilePath);

        try {
            recorder.prepare();
            recorder.start(); // Recording is now started

            setIsRecording(true);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on an existing recorder while the flag is set, and clears the flag only when stop
     * returns normally.
     */
    private void stopRecording() {
        if (recorder != null && getIsRecording()) {
            try {
                recorder.stop();
                setIsRecording(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException stopException) {
                stopException.printStackTrace();
            }
        }
    }

    private MediaRecorder recorder;

    /**
     * Releases the recorder's resources before a new MediaRecorder is made for the next segment or
     * the activity goes away.
     */
    private void killMediaRecorder() {
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Mono microphone input: AAC in MPEG-4 when Constants.AAC_SUPPORTED is set, otherwise AMR
     * narrowband in 3GPP. MediaRecorder requires the source to be set before the output format,
     * and the format before the encoder.
     */
    private void createMediaRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioChannels(1);
        if (Constants.AAC_SUPPORTED) {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    /**
     * Formats millis as hh:mm:ss, with hours wrapping at 24: 3,725,000 ms gives 01:02:05.
     */
    private void updateShowcaseTimeLabel(long time_passed) {

        long s = (time_passed / 1000) % 60;
        long m = (time_passed / (1000 * 60)) % 60;
        long h = (time_passed / (1000 * 60 * 60)) % 24;
        String time_passed_str = String.format("%02d:%02d:%02d", h, m, s);

        _self.slideTime.setText(time_passed_str);
    }

    /**
     * Back closes the first open panel in the order QR, profile, polls, questions. With none open,
     * it shows the stop dialog unless that is already up.
     */
    @Override
    public void onBackPressed() {
        if (qrVisible) {
            hideQRView(false);
        } else if(profileVisible) {
            hideProfileView(false);
        } else if (pollsVisible) {
            hidePollsView();
        } else if (quesitonsVisible) {
            hideQuestionsView();
        } else if(!stopVisible){
            initializeStopDialog();
        }
    }

    /**
     * Called when merging ends. It uploads if the stop dialog asked for it, then finishes.
     */
    @Override
    public void onMergeShowcaseAudioComplete() {
        if (this.needUpload) {
            this.needUpload = false;
            uploadSeminar();
        }
        finishActivity();
    }

    /**
     * On DONE_UPLOADING, clears the uploading flag and hands over to showProgressDialog(false),
     * which completes the progress and closes the activity.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.lordetra.android.presentain.DONE_UPLOADING")) {
                uploading = false;
                showProgressDialog(false);
            }
        }
    };

    /**
     * Either shows a non-cancelable progress dialog, or on completion ends the progress animation.
     * In the second case, one second later it dismisses the stop dialog and finishes unless a
     * merge is running.
     */
    private void showProgressDialog(boolean isVisible) {
        if (isVisible) {
            progressDialog = new TransparentDialog(this);
            progressDialog.setContentView(R.layout.progress_layout);
            indeterminate = (FabButton) progressDialog.findViewById(R.id.indeterminate);

            if (indeterminate != null) {
                indeterminate.resetIcon();
                indeterminate.showProgress(true);
            }

            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (indeterminate != null) {
                indeterminate.onProgressCompleted();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stopDialog != null)
                        stopDialog.dismiss();
                    if (!waitFileConvertion) {
                        finishActivity();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Shows the overlay for any offline status and passes the status on, but does not hide it
     * here; its button does that. An offline status also pauses an active recording and marks the
     * pause as made by the overlay.
     */
    private void updateConnectivityOverlay(ConnectivityOverlay.Status status) {
        if (mConnectionOverlay != null) {
            if (!status.isOnline() && mConnectionOverlay.getVisibility() != View.VISIBLE)
                mConnectionOverlay.setVisibility(View.VISIBLE);
            mConnectionOverlay.setStatus(status);
            if(getIsRecording() && !status.isOnline()) {
                pauseRecording();
                mConnectivityOverlayPausedRecording = true;
            }
        }
    }

    /**
     * State shared across the activity. curSlide is one-based, from 1 to maxSlide (the seminar's
     * slide count), and pollsData maps poll ids to result ids. isFirstClickStart lets
     * startSeminar's first-start block run once per start or restart.
     */
    private class Self {
        SeminarObject seminarObject;
        ShowcaseObject showcaseObject;
        ShowcaseEntity mShowcaseEntity;
        String authToken;
        String userId;
        String ownerType;
        String recordingSessionID;
        SeminarFayeController seminarController;
        boolean isReusingSession;
        boolean isFirstClickStart = true;
        boolean isPollMode;
        int curSlide = 1;
        int maxSlide = 0;

        JSONObject pollsData = new JSONObject();
        // UI
        TextView curSlideText, maxSlideText, slideTime;
    }

    /**
     * One thumbnail per slide image plus a final end card, each itemWidth wide.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra item is the end card.
            return _self.seminarObject.getImgPresentain().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the given view. For real slides it loads the slide's video url in place of the
         * image url when one exists, through AQuery at itemWidth; the end card uses a local
         * drawable. The triangle marks the checked item, looked up at slideNumber because the
         * gallery checks one-based slide numbers. Once a scroll state has been seen, numbers fade
         * out when idle and in otherwise.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View result = view;
            if (result == null)
                result = getLayoutInflater().inflate(R.layout.list_item_slide, parent, false);
            ImageView image = (ImageView) result.findViewById(R.id.image);
            TextView number = (TextView) result.findViewById(R.id.number);
            final View triangle = result.findViewById(R.id.triangle);
            final int size = _self.seminarObject.getImgPresentain().size();

            if (position < size) {
                String imgUrl = _self.seminarObject.getImgPresentain().get(position);
                String videoUrl = _self.seminarObject.getVideoUrl(position);
                if(videoUrl != null) {
                    imgUrl = videoUrl;
                }

                aq.id(image).image(imgUrl, true, true, itemWidth, 0);
            } else {
                image.setImageResource(R.drawable.seminar_end);
            }

            int slideNumber = position + 1;
            number.setText(String.valueOf(slideNumber));

            HListView.LayoutParams lp = new HListView.LayoutParams(itemWidth, HListView.LayoutParams.MATCH_PARENT);
            result.setLayoutParams(lp);
            boolean itemChecked = gallery.isItemChecked(slideNumber);
            triangle.setVisibility(itemChecked ? View.VISIBLE : View.GONE);

            if (mScrollState != -1) {
                startAnimation(number, mScrollState == AbsHListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            return result;
        }

        /**
         * Hiding waits 300 ms, fades over 300 ms and then removes the view; showing fades in over
         * 100 ms and makes the view visible at the end.
         */
        private void startAnimation(final View view, boolean hide) {
            if (hide) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewPropertyAnimator.animate(view).alpha(0f).setDuration(ANIM_DURATION * 3 / 5).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                            }
                        });
                    }
                }, ANIM_DURATION * 3 / 5);
            } else {
                ViewPropertyAnimator.animate(view).alpha(1.0f).setDuration(ANIM_DURATION / 5).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * The end card cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return position != getCount() - 1;
        }
    }

    /**
     * On a system shutdown broadcast, stops the running seminar with isActionShutdown set, so
     * stopSeminar does not stop the recorder.
     */
    public static class ShutdownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                SeminarActivity seminarActivity = SeminarActivity.getInstance();
                if(seminarActivity != null) {
                    seminarActivity.isActionShutdown = true;
                    seminarActivity.stopSeminar();
                }
            }
        }
    }

}
