/*
 * Plays back a recorded presentation: a local audio recording runs alongside a slide show whose
 * slide changes, questions and embedded video slides are driven by recorded timestamps. The
 * Loading task parses the timestamps into Slide entries, maps each entry to an image URL or a
 * resolved video stream URL, and caches images; playback starts only after that. A wall-clock
 * timer (updateTimeRunnable) derives the playback position every 10 ms and pushes it into the seek
 * bar, whose change handler picks the slide and posts showSlideRunnable. showSlideRunnable either
 * shows an image and re-syncs the audio, or loads a video into the second MediaPlayer, freezing
 * audio and clock behind a dialog until the video has prepared and seeked. All runnables share one
 * Handler on the UI thread, so every state change runs on that thread.
 */
package com.lordetra.android.presentain.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.objects.QuestionObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.objects.Slide;
import com.lordetra.android.presentain.widgets.AutoResizeTextView;
import com.lordetra.android.presentain.widgets.PlayerLinesView;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts two players: mediaPlayer for the recorded audio and surfacePlayer for video slides; the
 * listener and MediaPlayerControl callbacks all refer to surfacePlayer.
 */
public class ShowRecordedPresentationActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private ImageButton play_prev;
    private ImageButton play_next;

    private ImageView slideImageView;
    private AutoResizeTextView slideQuestionView;
    private LinearLayout questionsPanel;

    private SeekBar playerTimeSB;
    private TextView showcaseTime;
    private TextView currentSlide;
    private TextView allSlides;
    private PlayerLinesView playerLinesView;

    /**
     * Read from the launching intent in onCreate; its clicks, slides and questions strings are the
     * only inputs for the timeline.
     */
    private ShowcaseObject showcaseObject;
    /**
     * Timeline entries in recorded order, each with a start time in milliseconds relative to the
     * recording start; filled by the parse methods.
     */
    private Vector<Slide> slides;
    /**
     * Slide image URLs from getAllSlidesFromJson, in order; showSlideRunnable treats any slide URL
     * found here as an image and any other as a video.
     */
    private Vector<String> imgPresentain = new Vector<String>();
    private List<QuestionObject> questions;
    private AQuery aq = PresentainApp.getInstance().getAQ();

    private boolean isPlaying;
    /**
     * Playback position in milliseconds from the recording start; frozen while no timer is
     * running, so pause and video loading resume from it.
     */
    private long currentTime;
    /**
     * Holds two meanings: during parsing the absolute first timestamp, during playback the
     * wall-clock time minus currentTime, so currentTime can be recomputed as now minus startTime.
     */
    private long startTime;
    private int currentPosition = 0;
    /**
     * Index of the last slide entry (slides.size() - 1), not the count; reaching this index ends
     * playback.
     */
    private int slidesCount = 0;
    /**
     * Start time of the last slide entry; the timer stops playback once currentTime reaches it.
     */
    private long endTime;
    /**
     * True until the first play and again after stopPlayingShowcase; while true, resumeAll reloads
     * the audio from the file start instead of resuming, and the bars never auto-hide.
     */
    private boolean wasKilled = true;
    private long diffTime;
    /**
     * Keeps the seek bar handler inert until resumeAll first starts playback; stopPlayingShowcase
     * sets it again.
     */
    private boolean timerSeekBarLock = true;
    private boolean barsVisible = true;
    /**
     * Delay in milliseconds before the top and bottom panels slide away after the last
     * interaction.
     */
    private static int HIDE_BARS_TIME = 5000;
    private final Handler mHandler = new Handler();

    private ProgressDialog progresDialog;
    /**
     * Set by onPause and stopPlayingShowcase and cleared by onResume; Loading.onPostExecute reads
     * it to know the screen was paused during loading.
     */
    private boolean onPause;
    /**
     * Becomes true at the end of Loading.onPostExecute; until then onPause does not try to pause
     * players that may not exist yet.
     */
    private boolean finishLoading;
    /**
     * Absolute time of the first v1 timestamp, used to turn v1 question times into offsets.
     */
    private long initStartTime;

    // PowerManager
    private PowerManager.WakeLock wakeLock;

    // Video
    private SurfaceView slideSurfaceView;
    private FrameLayout slideFrameLayout;
    /**
     * True while the user is dragging the seek bar, which distinguishes drags from the timer's own
     * setProgress calls.
     */
    private boolean sliderLocked;
    MediaPlayer surfacePlayer;
    SurfaceHolder surfaceHolder;
    private ProgressDialog videoDialog;
    /**
     * True while the video loading dialog is up; the audio is paused and the clock display is held
     * during that time.
     */
    private boolean videoLoading;
    private boolean videoPlaying;
    /**
     * Offset in milliseconds into the current video slide, applied by seekTo once the video is
     * prepared.
     */
    private int videoPosition;
    /**
     * URL last loaded into surfacePlayer; a slide with the same URL only seeks, any other rebuilds
     * the player. Cleared in onResume and on image slides to force a reload.
     */
    private String prevVideoUrl = "";
    /**
     * Set when play resumes after a pause, so showSlideRunnable restarts the existing video before
     * seeking.
     */
    private boolean fromResume;

    private MediaPlayer mediaPlayer;

    private RelativeLayout topPanel;
    private RelativeLayout bottomPanel;
    private String endTimeStr;
    private String timeStamps;
    /**
     * Format of the clicks string: 1 for a JSON array of [index, time] pairs, 2 for a JSON object
     * holding a "clicks" array.
     */
    private int versionOfTimestamps = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_presentation);

        if (getIntent() != null) {
            showcaseObject = getIntent().getParcelableExtra("com.lordetra.android.presentain.extra_showcase");
            timeStamps = showcaseObject.getClicks();
            // A leading brace means the v2 object format; anything else is parsed as the v1 array.
            if (timeStamps.startsWith("{")) {
                versionOfTimestamps = 2;
            }
        }

        // The wake lock keeps the screen on during playback; it is acquired in onResume and
        // released in onPause.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        // The view must be set up before Loading runs, because its onPreExecute builds the
        // progress dialog and onPostExecute fills these views.
        initializeView();
        new Loading().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        wakeLock.acquire();

        // Panels hidden before leaving the screen are brought back, with any pending hide
        // cancelled.
        if (!barsVisible) {
            mHandler.removeCallbacks(hideBarsRunnable);
            mHandler.postDelayed(showBarsRunnable, 0);
        }
        // After returning, playback is paused, so the play button is offered.
        playBtn.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.INVISIBLE);
        onPause = false;
        // Clearing the remembered video URL makes the next video slide build a fresh player
        // instead of seeking a stale one.
        prevVideoUrl = "";
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        playBtn.setVisibility(View.INVISIBLE);
        pauseBtn.setVisibility(View.VISIBLE);
        // Before loading has finished there is nothing to pause.
        if (finishLoading) {
            pauseAll();
        }

        onPause = true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Timers go first so no posted runnable touches the players after they are released.
        removeAllCallbacks();
        stopPlayingRecording();
        killMediaPlayer();
        if (surfacePlayer != null) {
            surfacePlayer.release();
        }
        onPause = true;
    }

    private void setCurSlide() {
        // The label is 1-based, so position 0 shows "1".
        currentSlide.setText("" + (currentPosition + 1));
    }

    /**
     * Posts showSlideRunnable only when the slide index actually changes, so the many seek bar
     * updates within one slide do not reload its image or video.
     */
    private void setCurSlide(int position) {
        int oldPos = currentPosition;
        currentPosition = position;
        if (oldPos != currentPosition) {
            mHandler.postDelayed(showSlideRunnable, 0);
        }
        currentSlide.setText("" + (position + 1));
    }

    /**
     * Moves the clock to the start of the slide at currentPosition; reaching the last entry (index
     * slidesCount) ends playback instead, since its start time is endTime.
     */
    private void setCurSlideStartTime() {
        if (currentPosition == slidesCount) {
            stopPlayingShowcase();
        } else {
            currentTime = slides.get(currentPosition).getStartTime();
            // Rebasing startTime makes the timer continue from the slide start, e.g. a start time
            // of 12000 puts currentTime at 12000 on the next tick.
            startTime = System.currentTimeMillis() - currentTime;
            setCurSlide();
        }

    }

    private void initializeView() {
    	// Makes the hardware volume keys control the music stream used by both players.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        topPanel = (RelativeLayout) findViewById(R.id.top_panel);
        bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);

        playBtn = (ImageButton) findViewById(R.id.player_play);
        pauseBtn = (ImageButton) findViewById(R.id.player_pause);
        play_prev = (ImageButton) findViewById(R.id.player_prev);
        play_next = (ImageButton) findViewById(R.id.player_next);

        slideImageView = (ImageView) findViewById(R.id.img_show_presentation);
        slideSurfaceView = (SurfaceView) findViewById(R.id.video_show_presentation);
        slideFrameLayout = (FrameLayout) findViewById(R.id.vide_frame_layout);
        slideQuestionView = (AutoResizeTextView) findViewById(R.id.question_show_presentation);
        questionsPanel = (LinearLayout) findViewById(R.id.questions_panel);

        currentSlide = (TextView) findViewById(R.id.current_slide);
        allSlides = (TextView) findViewById(R.id.max_slides);

        showcaseTime = (TextView) findViewById(R.id.player_time);
        playerTimeSB = (SeekBar) findViewById(R.id.player_psb);

        playerLinesView = (PlayerLinesView) findViewById(R.id.view_lines);

        TextView title = (TextView) findViewById(R.id.player_title);
        title.setText(showcaseObject.getTitle());

        initializeVideoPlayer();
        initializePlayPause();
        initializePrevNext();
        initializeSlideImageView();
        initializeTimeSeekBar();
    }

    /**
     * Play and pause are ignored while the bars are hidden: view animations move only the drawing,
     * so the buttons would still receive taps in their old place.
     */
    private void initializePlayPause() {
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (barsVisible) {
                    resumeAll();

                    playBtn.setVisibility(View.INVISIBLE);
                    pauseBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (barsVisible) {
                    pauseAll();

                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Both buttons first cancel any pending video load, resuming the audio, then act only while
     * playback runs; each clears the timers, jumps the clock with setCurSlideStartTime and posts
     * them again.
     */
    private void initializePrevNext() {
        play_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoDialog != null && videoDialog.isShowing()) {
                    resumePlayingRecording();
                    videoLoading = false;
                    videoDialog.hide();
                }

                if (barsVisible && (mediaPlayer != null) && (isPlaying)) {
                    mHandler.removeCallbacks(hideBarsRunnable);
                    mHandler.removeCallbacks(showSlideRunnable);
                    mHandler.removeCallbacks(updateTimeRunnable);

                    // Previous stays on the first slide, so at position 0 it restarts that slide.
                    if (currentPosition != 0) {
                        currentPosition--;
                    }

                    setCurSlideStartTime();
                    mHandler.postDelayed(updateTimeRunnable, 0);
                    mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
                    mHandler.postDelayed(showSlideRunnable, 0);
                }
            }
        });

        play_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoDialog != null && videoDialog.isShowing()) {
                    resumePlayingRecording();
                    videoLoading = false;
                    videoDialog.hide();
                }

                // Next stops at slidesCount; stepping onto it makes setCurSlideStartTime end
                // playback.
                if (barsVisible && (mediaPlayer != null) && (isPlaying) && (currentPosition < slidesCount)) {
                    mHandler.removeCallbacks(hideBarsRunnable);
                    mHandler.removeCallbacks(showSlideRunnable);
                    mHandler.removeCallbacks(updateTimeRunnable);

                    currentPosition++;

                    setCurSlideStartTime();
                    mHandler.postDelayed(updateTimeRunnable, 0);
                    mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
                    mHandler.postDelayed(showSlideRunnable, 0);
                }
            }
        });
    }

    /**
     * A tap on the slide image or video toggles the panels; showing them also schedules the
     * automatic hide after HIDE_BARS_TIME.
     */
    private void initializeSlideImageView() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barsVisible) {
                    mHandler.removeCallbacks(showBarsRunnable);
                    mHandler.removeCallbacks(hideBarsRunnable);
                    mHandler.postDelayed(hideBarsRunnable, 0);
                } else {
                    mHandler.removeCallbacks(showBarsRunnable);
                    mHandler.postDelayed(showBarsRunnable, 0);
                    mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
                }
            }
        };
        slideImageView.setOnClickListener(listener);
        slideImageView.setClickable(true);
        slideSurfaceView.setOnClickListener(listener);
        slideSurfaceView.setClickable(true);
    }

    /**
     * The seek bar stays disabled until resumeAll first starts playback.
     */
    private void initializeTimeSeekBar() {
        playerTimeSB.setClickable(false);
        playerTimeSB.setEnabled(false);
        playerTimeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sliderLocked = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderLocked = true;
            }

            // Called for both user drags and the timer's own setProgress calls; only a drag with
            // the bars visible moves the clock, while every call re-derives the slide from
            // currentTime and lets setCurSlide post a change.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress past the last slide start is ignored, since that range has no slide to
                // show.
                if (progress <= endTime) {
                    if (!videoLoading && (mediaPlayer != null)
                            && (currentPosition != (slidesCount + 1))
                            && (!timerSeekBarLock)) {
                        if (sliderLocked && barsVisible) {
                            mHandler.removeCallbacks(hideBarsRunnable);
                            mHandler.removeCallbacks(showSlideRunnable);
                            mHandler.removeCallbacks(updateTimeRunnable);

                            // A drag to 30000 sets currentTime to 30000 and rebases startTime, so
                            // the timer continues from there.
                            currentTime = progress;
                            startTime = System.currentTimeMillis() - currentTime;
                            setCurSlide();
                        }

                        // The timers are stopped around this step during a drag, so the slide
                        // change and the clock jump land together before the timers restart.
                        int on_slide = calculateSlidePosition(currentTime);
                        setCurSlide(on_slide);

                        if (sliderLocked && barsVisible) {
                            mHandler.postDelayed(updateTimeRunnable, 0);
                            mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
                            mHandler.postDelayed(showSlideRunnable, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands the timeline to the custom view, which draws markers for the slides along the seek
     * bar.
     */
    private void initializeSlidesVertLines() {
        playerLinesView.setLines(slides);
    }

    /**
     * Creates a fresh video player with this activity as every listener; it is called again for
     * each new video URL.
     */
    private void initializeVideoPlayer() {
        surfacePlayer = new MediaPlayer();
        surfacePlayer.setOnCompletionListener(this);
        surfacePlayer.setOnErrorListener(this);
        surfacePlayer.setOnInfoListener(this);
        surfacePlayer.setOnPreparedListener(this);
        surfacePlayer.setOnSeekCompleteListener(this);
        surfacePlayer.setOnVideoSizeChangedListener(this);
        surfacePlayer.setOnBufferingUpdateListener(this);

        surfaceHolder = slideSurfaceView.getHolder();
        // Push-buffer surfaces are needed for MediaPlayer video on old platform versions and
        // ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Surface creation triggers surfaceCreated, which attaches the display and starts async
        // preparation.
        surfaceHolder.addCallback(this);
    }

    /**
     * Starts or resumes playback from currentTime; the first play after loading or a stop creates
     * the audio player from the file start, later ones resume the paused audio.
     */
    private void resumeAll() {
        isPlaying = true;
        startTime = System.currentTimeMillis() - currentTime;

        if (wasKilled) {
            timerSeekBarLock = false;
            playerTimeSB.setClickable(true);
            playerTimeSB.setEnabled(true);
            playRecording();
            wasKilled = false;
            // With currentPosition at slidesCount this still posts, and showSlideRunnable then
            // stops playback.
            if (currentPosition < slides.size()) {
                mHandler.postDelayed(showSlideRunnable, 0);
            }
        } else {
            // Tells showSlideRunnable to restart the paused video before seeking it.
            fromResume = true;
            if (currentPosition < slides.size()) {
                mHandler.postDelayed(showSlideRunnable, 0);
            }
            resumePlayingRecording();
        }
        mHandler.postDelayed(updateTimeRunnable, 0);
        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
    }

    /**
     * Stops both players and every timer; currentTime keeps its last tick, which resumeAll
     * continues from.
     */
    private void pauseAll() {
        pausePlayingRecording();
        pausePlayingVideo();
        removeAllCallbacks();
        isPlaying = false;
    }

    /**
     * MediaPlayerControl methods delegate to the video player; the buffer percentage and audio
     * session id are fixed at 0.
     */
    @Override
    public void start() {
        surfacePlayer.start();
    }

    @Override
    public void pause() {
        if (surfacePlayer.isPlaying()) {
            surfacePlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        return surfacePlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return surfacePlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        surfacePlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return surfacePlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Parses one "index,time" string split at the first comma; Integer.decode and Long.decode also
     * accept hex and octal prefixes, and a string without a comma throws
     * StringIndexOutOfBoundsException.
     */
    private void parceStemp(String _sTimeStemp) {
        long Time = 0;
        int index;
        int i = _sTimeStemp.indexOf(',');
        index = Integer.decode(_sTimeStemp.substring(0, i)).intValue();
        Time = Long.decode(_sTimeStemp.substring(i + 1, _sTimeStemp.length())).longValue();

        // Index -1 starts a new timeline and sets its base time, e.g. "-1,1000" then "3,4500"
        // yields Slide(-1, 0) and Slide(3, 3500).
        if (index == -1) {
            initStartTime = Time;
            startTime = Time;
            slides = new Vector<Slide>();
        }

        Time -= startTime;

        slides.add(new Slide(index, Time));
    }

    /**
     * Parses v2 clicks, whose times are seconds as doubles, into slides and questions in
     * milliseconds; v2 questions come only from here.
     */
    private void parseTimeStempV2() {
        String clicks = showcaseObject.getClicks();
        try {
            JSONArray array = new JSONObject(clicks).optJSONArray("clicks");
            slides = new Vector<Slide>();
            questions = new ArrayList<QuestionObject>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                final int type = obj.optInt("type");
                // Seconds to milliseconds, e.g. 2.5 becomes 2500.
                double time = obj.optDouble("time") * 1000;
                switch (type) {
                    case 1:
                        // v2 indexes are 0-based; adding one matches the 1-based numbering that
                        // Loading turns back into an image index, e.g. index 0 becomes Slide(1,
                        // ...).
                        int index = obj.optInt("index") + 1;
                        slides.add(new Slide(index, (long) time));
                        break;
                    // A question is shown from its own time until the time of the next entry, so
                    // it must be followed by another entry in the array.
                    case 2:
                        QuestionObject qo = new QuestionObject();
                        qo.setText(obj.optString("text"));
                        qo.setStart((long) time);
                        qo.setStop((long) (array.optJSONObject(i + 1).optDouble("time") * 1000));
                        questions.add(qo);
                        break;
                    // Becomes a slide with index 0, which Loading maps to the previous slide's
                    // image.
                    case 4:
                        slides.add(new Slide(0, (long) time));
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The last entry's start marks the end of playback; with no slides endTime stays 0.
        if (slides != null && slides.size() > 0) {
            endTime = slides.get(slides.size() - 1).getStartTime();
        }

        endTimeStr = convertTime(endTime);
    }

    /**
     * Parses v1 clicks, a JSON array of [index, absoluteTime] pairs, making every time relative to
     * the first, e.g. [[-1,1000],[1,3000]] gives Slide(-1, 0) and Slide(1, 2000).
     */
    private void parseTimeStemp() {
        JSONArray array = null;
        String clicks = showcaseObject.getClicks();

        try {
            array = new JSONArray(clicks);
            slides = new Vector<Slide>();
            for (int i = 0; i < array.length(); i++) {
                JSONArray object = (JSONArray) array.get(i);
                int index = object.optInt(0);
                long time = object.optLong(1);

                if (i == 0) {
                    initStartTime = time;
                    startTime = time;
                }

                time -= startTime;

                slides.add(new Slide(index, time));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (slides != null && slides.size() > 0) {
            endTime = slides.get(slides.size() - 1).getStartTime();
        }

        endTimeStr = convertTime(endTime);
    }

    /**
     * Reads image URLs where element i is an object keyed by its own position, e.g.
     * [{"0":"a.jpg"},{"1":"b.jpg"}]; a missing key adds an empty string, and a parse failure
     * leaves the list empty.
     */
    private void getAllSlidesFromJson() {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(showcaseObject.getSlides());
        } catch (JSONException e) {
        }
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                imgPresentain.add(object.optString(String.valueOf(i)));
            }
        }
    }

    /**
     * v1 questions are stored separately with absolute times; this must run after parseTimeStemp
     * so initStartTime is set for the conversion to offsets.
     */
    private void getAllQuestionsFromJson() {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(showcaseObject.getQuestions());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null && jsonArray.length() > 0) {
            questions = new ArrayList<QuestionObject>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonArray.getJSONObject(i);

                    QuestionObject qo = QuestionObject.fromJSON(obj);
                    qo.convertFromLongValue(initStartTime);
                    questions.add(qo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    /**
     * Preparation starts as soon as the surface exists; exceptions such as calling prepareAsync in
     * the wrong player state are only logged.
     */
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        surfacePlayer.setDisplay(surfaceholder);

        try {
            surfacePlayer.prepareAsync();
        } catch (Exception Error) {
            Log.e("PLAYER_ERROR", Error.toString());
        }
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    public void onCompletion(MediaPlayer mediaplayer) {
    }

    /**
     * A video that fails while loading closes the loading dialog, which resumes the audio and the
     * clock. Returning false makes MediaPlayer call onCompletion, which does nothing here.
     */
    public boolean onError(MediaPlayer mp, int whatError, int extra) {
        // Only two error kinds are logged by name; the dialog handling below covers every error.
        if (whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.v("", "Media Error, Server Died " + extra);
        } else if (whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.v("", "Media Error, Error Unknown " + extra);
        }
        if (videoLoading) {
            hideVideoDialog();
        }
        return false;
    }

    /**
     * Only logs known info codes; returning false reports the info as not handled.
     */
    public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
        if (whatInfo == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            Log.v("", "Media Info, Media Info Bad Interleaving " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            Log.v("", "Media Info, Media Info Not Seekable " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            Log.v("", "Media Info, Media Info Unknown " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            Log.v("", "MediaInfo, Media Info Video Track Lagging " + extra);
        } else if (whatInfo == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.v("", "MediaInfo, Media Info Metadata Update " + extra);
        }

        return false;
    }

    /**
     * Starts the video only if playback is running, then seeks to the slide offset; onSeekComplete
     * then closes the dialog and resumes the audio and clock.
     */
    public void onPrepared(MediaPlayer mp) {
        slideSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        if (isPlaying) {
            mp.start();
        }

        mp.seekTo(videoPosition);
    }

    public void onSeekComplete(MediaPlayer mp) {
        hideVideoDialog();
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        slideSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Slides the top panel up and the bottom panel down by their own heights over one second;
     * fillAfter keeps them off screen. Skipped before first play or after a stop, so the bars stay
     * visible then.
     */
    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!wasKilled) {
                barsVisible = false;

                TranslateAnimation moveUp = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, -topPanel.getHeight());
                moveUp.setDuration(1000);
                moveUp.setFillAfter(true);

                TranslateAnimation moveDown = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, bottomPanel.getHeight());
                moveDown.setDuration(1000);
                moveDown.setFillAfter(true);

                topPanel.startAnimation(moveUp);
                bottomPanel.startAnimation(moveDown);
            }
        }
    };

    /**
     * Reverses the hide animation, moving both panels back from their off-screen offsets to their
     * place.
     */
    private Runnable showBarsRunnable = new Runnable() {
        @Override
        public void run() {
            barsVisible = true;

            TranslateAnimation moveUp = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, -topPanel.getHeight(),
                    TranslateAnimation.ABSOLUTE, 0.0f);
            moveUp.setDuration(1000);
            moveUp.setFillAfter(true);

            TranslateAnimation moveDown = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, bottomPanel.getHeight(),
                    TranslateAnimation.ABSOLUTE, 0.0f);
            moveDown.setDuration(1000);
            moveDown.setFillAfter(true);

            topPanel.startAnimation(moveUp);
            bottomPanel.startAnimation(moveDown);
        }
    };

    /**
     * Shows the slide at currentPosition, or stops playback once it reaches slidesCount.
     */
    private Runnable showSlideRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentPosition < slidesCount) {
                Slide curSlide = slides.get(currentPosition);
                String imgUrl = curSlide.getImgUrl();

                // An image slide stops any video and re-syncs the audio to the clock before
                // showing the cached bitmap or letting AQuery load it.
                if (imgPresentain.contains(imgUrl)) {  // one of the image URLs -> it's not youtube
                    stopPlayingVideo();
                    if (mediaPlayer != null && !wasKilled) {
                        if (!mediaPlayer.isPlaying() && isPlaying) {
                            mediaPlayer.start();
                        }
                        mediaPlayer.seekTo((int) currentTime);
                    }

                    prevVideoUrl = "";
                    slideSurfaceView.setVisibility(View.GONE);
                    Bitmap img = aq.getCachedImage(imgUrl);
                    if (img == null) {
                        aq.id(R.id.img_show_presentation).image(imgUrl);
                    } else {
                        slideImageView.setImageBitmap(img);
                    }
                } else {
                    // Offline devices get a placeholder image instead of the video.
                    if (!ConnectionHelper.isOnline()) {
                        slideSurfaceView.setVisibility(View.GONE);
                        slideImageView.setImageResource(R.drawable.youtube_img);
                    } else if (videoDialog == null || !videoDialog.isShowing()) {
                        // Offset into the video, e.g. a clock at 65000 on a slide starting at
                        // 60000 gives 5000.
                        videoPosition = (int) (currentTime - curSlide.getStartTime());
                        slideImageView.setImageResource(R.color.black);

                        // While paused nothing is loaded; resumeAll posts this runnable again.
                        if (isPlaying) {
                            showVideoDialog();

                            // The same video is only sought; onSeekComplete then closes the
                            // dialog.
                            if (imgUrl.equals(prevVideoUrl)) {
                                if (fromResume) {
                                    fromResume = false;
                                    surfacePlayer.start();
                                }

                                surfacePlayer.seekTo(videoPosition);

                                // Only URLs containing "rtsp" are played; any other shows an
                                // unavailable notice and resumes at once.
                                if (!imgUrl.contains("rtsp")) {
                                    hideVideoDialog();

                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.vidoe_unavailable),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A different video tears the old player down and builds a new one
                                // before loading the URL.
                                slideSurfaceView.setVisibility(View.GONE);

                                if (surfacePlayer != null) {
                                    stopPlayingVideo();
                                    resetVideo();
                                    surfacePlayer.release();
                                }

                                initializeVideoPlayer();
                                prevVideoUrl = imgUrl;

                                if (!imgUrl.contains("rtsp")) {
                                    hideVideoDialog();

                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.vidoe_unavailable),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Making the surface visible creates it, which runs
                                    // surfaceCreated and prepares the video set here.
                                    try {
                                        surfacePlayer.setDataSource(imgUrl);
                                        slideSurfaceView.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        Log.e("PLAYER_ERROR", e.toString());
                                        hideVideoDialog();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                stopPlayingShowcase();
            }
        }
    };

    /**
     * Formats milliseconds as HH:MM:SS with hours wrapping at 24, e.g. 3723000 gives "01:02:03".
     */
    private String convertTime(long time) {
        long ismillis = time;
        long iseconds = ismillis / 1000;
        iseconds = iseconds % 60;
        long iminutes = ismillis / (1000 * 60);
        iminutes = iminutes % 60;
        long ihours = ismillis / (1000 * 60 * 60);
        ihours = ihours % 24;
        return String.format("%02d:%02d:%02d", ihours, iminutes, iseconds);
    }

    /**
     * Linear scan returning the first slide whose start and end times contain the position, or
     * slides.size() if none does; a time matching one slide's end and the next's start picks the
     * earlier slide.
     */
    private int calculateSlidePosition(long position) {
        int i = 0;

        for (Slide slide : slides) {
            long slide_start = slide.getStartTime();
            long slide_end = slide.getEndTime();

            if ((slide_start <= position) && (position <= slide_end)) {
                break;
            }

            i++;
        }

        return i;
    }

    /**
     * Shows a modal loading dialog and freezes the presentation: audio paused, clock and panel
     * timers removed, until hideVideoDialog runs.
     */
    private void showVideoDialog() {
        videoDialog = ProgressDialog.show(
                this, "Please wait ...",
                "Retrieving data ...", true);
        videoLoading = true;
        pausePlayingRecording();

        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.removeCallbacks(updateTimeRunnable);
        mHandler.removeCallbacks(showBarsRunnable);
    }

    /**
     * Rebasing startTime on the frozen currentTime resumes the clock where it stopped, so loading
     * time does not count as playback.
     */
    private void hideVideoDialog() {
        startTime = System.currentTimeMillis() - currentTime;

        if (videoDialog != null && videoDialog.isShowing()) {
            videoDialog.dismiss();
        }

        // The audio is restarted and sought to the clock so it matches the slide again.
        if (isPlaying && (mediaPlayer != null) && !wasKilled) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

            mediaPlayer.seekTo((int) currentTime);
        }

        if (barsVisible) {
            mHandler.postDelayed(hideBarsRunnable, HIDE_BARS_TIME);
        }

        mHandler.postDelayed(updateTimeRunnable, 0);

        videoLoading = false;
    }

    /**
     * Runs on the UI thread because BaseActivity may call it from elsewhere; it shows the views
     * hidden during loading.
     */
    @Override
    protected void hideLoadingIndicator() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                View v = findViewById(R.id.img_show_presentation);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                v = findViewById(R.id.top_panel);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called from onPreExecute on the UI thread, where runOnUiThread runs at once, so the progress
     * dialog exists before onPreExecute sets its progress.
     */
    @Override
    protected void showLoadingIndicator() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgressDialog();

                View v = findViewById(R.id.img_show_presentation);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = findViewById(R.id.top_panel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Cancel or the first Back press closes the dialog and finishes the activity; returning false
     * leaves the key to the dialog's own handling.
     */
    private void showProgressDialog() {
        progresDialog = new ProgressDialog(this);
        progresDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progresDialog.setProgressNumberFormat(null);
        progresDialog.setMessage(getResources().getString(R.string.loading));
        progresDialog.setButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progresDialog.dismiss();
                        finish();
                    }
                });
        progresDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    progresDialog.dismiss();
                    finish();
                }
                return false;
            }
        });
        progresDialog.show();
    }

    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the showcase's local audio file synchronously and starts it from the beginning;
     * failures are printed and leave the player unstarted.
     */
    private void playRecording() {
        killMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            final String filePath = FileUtils.getShowcaseAudioPath(showcaseObject.getSeminarId(), showcaseObject.getLocalId(), 0);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the following player helpers swallow exceptions, e.g. from calls in the wrong
     * player state.
     */
    private void stopPlayingRecording() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {

            }
        }
    }

    private void stopPlayingVideo() {
        if (surfacePlayer != null) {
            try {
                surfacePlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    private void resetVideo() {
        if (surfacePlayer != null) {
            try {
                surfacePlayer.reset();
            } catch (Exception e) {
            }
        }
    }

    private void pausePlayingRecording() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {

            }
        }
    }

    private void pausePlayingVideo() {
        if (surfacePlayer != null) {
            try {
                surfacePlayer.pause();
            } catch (Exception e) {

            }
        }
    }

    private void resumePlayingRecording() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Ticks every 10 ms while playing: recomputes currentTime from the wall clock, updates the
     * time text and seek bar, and shows a visible question.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            currentTime = System.currentTimeMillis() - startTime;

            // During a video load it only keeps ticking, without touching the display or the end
            // check.
            if (videoLoading) {
                mHandler.postDelayed(updateTimeRunnable, 10);

            } else {
                // Reaching endTime resets everything, so the text below shows 00:00:00 and, with
                // isPlaying false, the timer stops.
                if (currentTime >= endTime) {
                    stopPlayingShowcase();
                }

                final String timeSTR = convertTime(currentTime) + "/" + endTimeStr;
                showcaseTime.setText(timeSTR);

                if (isPlaying) {
                    // This setProgress drives onProgressChanged, which chooses the slide for the
                    // new time.
                    playerTimeSB.setProgress((int) currentTime);
                    mHandler.postDelayed(updateTimeRunnable, 10);

                    if (questions == null || questions.size() == 0) {
                        return;
                    }

                    // The first question visible at currentTime is shown and the scan ends; if
                    // none is, each pass hides the panel.
                    for (QuestionObject qObj : questions) {
                        if (qObj.isVisible(currentTime)) {
                            questionsPanel.setVisibility(View.VISIBLE);
                            slideQuestionView.setText(qObj.getText());
                            slideQuestionView.setMinTextSize(20);
                            slideQuestionView.setMaxTextSize(300);
                            slideQuestionView.resizeText();
                            return;
                        } else {
                            questionsPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    private void removeAllCallbacks() {
        mHandler.removeCallbacks(updateTimeRunnable);
        mHandler.removeCallbacks(showSlideRunnable);
        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.removeCallbacks(showBarsRunnable);
    }

    /**
     * Resets to the start: timers and both players stopped, audio released, clock and slide back
     * to 0, seek bar disabled and the bars shown. wasKilled makes the next play reload the audio.
     */
    private void stopPlayingShowcase() {
        isPlaying = false;
        timerSeekBarLock = true;
        playerTimeSB.setClickable(false);
        playerTimeSB.setEnabled(false);
        removeAllCallbacks();
        stopPlayingRecording();
        stopPlayingVideo();
        killMediaPlayer();
        onPause = true;
        wasKilled = true;
        startTime = 0;
        currentTime = 0;

        currentPosition = 0;

        playerTimeSB.setProgress(0);
        setCurSlide();
        mHandler.postDelayed(showSlideRunnable, 0);

        playBtn.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.INVISIBLE);

        final String timeSTR = convertTime(0) + "/" + endTimeStr;
        showcaseTime.setText(timeSTR);

        if (!barsVisible) {
            mHandler.postDelayed(showBarsRunnable, 0);
        }
    }

    /**
     * Prepares the timeline off the UI thread, reporting progress to the dialog built in
     * onPreExecute.
     */
    private class Loading extends AsyncTask<Void, Integer, Integer> {

        private int percent;

        @Override
        protected void onPreExecute() {
            showLoadingIndicator();

            percent = 1;
            progresDialog.setProgress(percent);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (versionOfTimestamps == 1) {
                parseTimeStemp();
                getAllQuestionsFromJson();
            } else {
                parseTimeStempV2();
            }

            getAllSlidesFromJson();

            if (slides != null && slides.size() > 0) {
                // Stores the index of the last entry; with no slides it stays 0.
                slidesCount = slides.size() - 1;
            }

            // Maps each entry's 1-based index to a 0-based image index: -1 gives 0, 0 repeats the
            // previous slide's image, others subtract one; e.g. indexes -1, 1, 2, 0 give images 0,
            // 0, 1, 1.
            for (int i = 0; i <= slidesCount; i++) {
                int num = slides.get(i).getIndex();

                if (num == -1) {
                    num = 0;
                } else if (num == 0) {
                    if (i > 0) {
                        int prev_num = slides.get(i - 1).getIndex();
                        if (prev_num > 0) {
                            num = prev_num - 1;
                        }
                    }
                } else {
                    num -= 1;
                }

                String imgUrl = imgPresentain.get(num);

                // A slide's duration is the gap to the next start, set when the next entry is
                // reached, so the last entry keeps its default.
                if (i > 0) {
                    slides.get(i - 1).setDuration(
                            slides.get(i).getStartTime()
                                    - slides.get(i - 1).getStartTime());
                }

                // The stream lookup runs here because it needs the network, which this background
                // thread allows.
                if (!imgUrl.contains(".")) {  // YouTube id: resolve its RTSP stream URL
                    final String srcPath = InternetUtil.getInstance(ShowRecordedPresentationActivity.this).getUrlVideoRTSP("http://www.youtube.com/watch?v=" + imgUrl);
                    slides.get(i).setImgUrl(srcPath);

                } else {
                    slides.get(i).setImgUrl(imgUrl);

                    // Cache Image
                    File file = aq.getCachedFile(imgUrl);
                    if (file == null) {
                        aq.cache(imgUrl, 0);
                    }

                    // Maps progress to 1..99, e.g. slide 2 of slidesCount 4 gives 2 / 4 * 98 + 1 =
                    // 50; only image slides report.
                    publishProgress((int) ((i / (float) (slidesCount) * 98) + percent));
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progresDialog.setProgress(progress[0]);
        }

        /**
         * Fills the labels and seek bar range, shows the first slide's image, closes the dialog
         * and allows pausing; play then waits for the user.
         */
        @Override
        protected void onPostExecute(Integer result) {
            initializeSlidesVertLines();
            setCurSlide();
            // Shows slidesCount, so the last entry, which marks the end, is not counted.
            allSlides.setText("" + slidesCount);

            final String timeSTR = convertTime(0) + "/"
                    + convertTime(endTime);
            showcaseTime.setText(timeSTR);
            playerTimeSB.setMax((int) showcaseObject.getShowcaseDuration());

            // A pause during loading keeps wasKilled set, so the first play still loads the audio
            // from the start.
            if (onPause) {
                wasKilled = true;
            }

            aq.id(slideImageView.getId()).image(slides.get(0).getImgUrl());

            percent = 100;
            progresDialog.setProgress(percent);
            hideLoadingIndicator();
            progresDialog.dismiss();
            finishLoading = true;

            // Posting showSlideRunnable also starts the first video's loading if that slide is a
            // video and playback is running.
            mHandler.postDelayed(showSlideRunnable, 0);
        }
    }

}
