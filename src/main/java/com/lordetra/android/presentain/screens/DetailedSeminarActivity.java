/*
 * Shows one seminar: a horizontal snapping slide gallery tied to a seek bar and a slide label, the
 * seminar's locally stored showcases with an upload-all button, and a button that opens a new
 * session. On creation the seminar from the intent is fetched again from the server; on success
 * its slide data is merged in, the seek bar range is set, slide images are cached once storage
 * permission is granted, and only then is the session button enabled. Showcases are re-read from
 * DBHelper on each resume and on a removal broadcast, while an upload-finished broadcast only
 * refreshes the existing widgets. Uploads run through a bound UploadingService, guarded by the
 * binded flag and the service's shared uploading flag. Broadcast receivers are registered in
 * onResume and unregistered in onPause, so events are handled only while the screen is in the
 * foreground, and a staged tutorial is re-evaluated on each showcase list rebuild.
 */
package com.lordetra.android.presentain.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.Constants;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.ConnectivityOverlayUtil;
import com.lordetra.android.presentain.helpers.IUploadCallback;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.objects.TutorialObject;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentain.tasks.CacheImagesTask;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentain.widgets.GalleryItemView;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentain.widgets.RecyclerViews.SmoothCenterLayoutManager;
import com.lordetra.android.presentain.widgets.RecyclerViews.SnappingRecyclerView;
import com.lordetra.android.presentain.widgets.ShowcaseWidget;
import com.lordetra.android.presentain.widgets.TutorialWidget;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The intent must carry a SeminarObject under the seminar extra key, because onCreate passes
 * seminarObject.getId() to the fetch without a null check.
 */
public class DetailedSeminarActivity extends BaseActivity {

    /**
     * Seminar being shown. The server response is merged into this same object, and ImageAdapter
     * reads its slide list for the item count and URLs, so the gallery always reflects whatever
     * slide data it currently holds.
     */
    private SeminarObject seminarObject;

    private TextView galleryIndex;
    private ImageAdapter imgAdapter;
    private LinearLayout showcasesList;
    /**
     * Widgets keyed by showcase local id. The map is rebuilt together with the view list in
     * reloadShowcaseWidgetsList, and updateShowcases and the presentcast tutorial look widgets up
     * here. If two showcases share a local id, the later put replaces the earlier widget.
     */
    private HashMap<String, ShowcaseWidget> showcaseWidgetsMap = new HashMap<>();
    private TextView showcasesCountView;
    private Button remoteButton;
    private Button uploadAll;
    private LinearLayout ll_empty;
    private RelativeLayout rl_presentcasts_count;
    private SeekBar seekBar;
    /**
     * Number of slides, set by updateSeminarImgCount. It stays 0 until the server response
     * arrives, and it is used to clamp seek bar progress and as the total in the slide label.
     */
    private int seminarImgCount;
    private View progressView;
    private FabButton indeterminate;
    /**
     * Created during activity construction on the main thread, so every runnable posted here runs
     * on the UI thread: throttle resets, the delayed tutorial switch and hiding the progress view.
     */
    private Handler handler = new Handler();

    /**
     * Length of each throttle window: at most one seek bar sync per 200 ms while scrolling, and
     * separately one per 200 ms when scrolling ends.
     */
    private static final int SEEKBAR_UPDATES_THROTTLE_MILLIS = 200;

    /**
     * Showcase entities for this seminar from the database, replaced on each reloadShowcases; null
     * until the first reload.
     */
    List<ShowcaseEntity> showcases;
    private SnappingRecyclerView gallery;
    private TutorialObject tutorial;
    /**
     * Starts at -1 so the first setGalleryIndex call always writes the label, including for index
     * 0.
     */
    private int mCurrentSlideIndex = -1;
    /**
     * Created in uploadAllShowcases before bindService is called, so it is already set when
     * onServiceConnected registers it with the service.
     */
    private IUploadCallback callback;
    private UploadingService uploadService;
    private ServiceConnection mConnection;
    /**
     * True only between onServiceConnected and the unbind, not from the moment bindService is
     * called.
     */
    private boolean binded;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * request.
     */
    private static int MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE = 555;
    /**
     * Set after the first successful fetch. A connected broadcast uses it to choose between
     * repeating the whole fetch and only re-caching slide images.
     */
    private boolean presentationSlidesInfoLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same extra key is used by newSessionActivity when the seminar is forwarded.
        seminarObject = getIntent().getParcelableExtra("com.lordetra.android.presentain.extra_seminar");
        setContentView(R.layout.detailed_seminar);

        progressView = findViewById(R.id.saving_progress);

        setDisplayHomeAsUpEnabled(true);

        galleryIndex = (TextView) findViewById(R.id.gallery_selected);
        gallery = (SnappingRecyclerView) findViewById(R.id.gallery);
        seekBar = (SeekBar) findViewById(R.id.gallery_seekbar);
        // Tapping a slide centers it and moves the seek bar. Progress set from code reaches
        // onProgressChanged with fromUser false, so the label updates without centering the
        // gallery a second time.
        imgAdapter = new ImageAdapter(this, new IViewHolderClicks() {
            @Override
            public void onClick(View caller, int position) {
                gallery.center(position);
                seekBar.setProgress(position);
            }
        });

        remoteButton = (Button) findViewById(R.id.btn_play);
        uploadAll = (Button) findViewById(R.id.detail_upload_all);

        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        rl_presentcasts_count = (RelativeLayout) findViewById(R.id.rl_presentcasts_count);

        showcasesList = (LinearLayout) findViewById(R.id.showcases_list);

        showcasesCountView = (TextView) findViewById(R.id.detail_prsnt_count);

        // Must run after the views above are found and imgAdapter is created, because it wires
        // listeners and the adapter onto them.
        initializeView();

        // Stays disabled until the CacheImagesTask started by reloadSlides finishes.
        remoteButton.setEnabled(false);

        // If the device is offline this only shows an alert; the connected broadcast then repeats
        // the fetch because presentationSlidesInfoLoaded is still false.
        getPresentationSlidesInfo(seminarObject.getId());

        setupConnectivityOverlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume keeps the list in step with the database each time the screen
        // returns.
        reloadShowcases();
        // Upload-finished events only refresh upload icons on existing widgets; removal events
        // below rebuild the whole list from the database.
        IntentFilter intentFilter = new IntentFilter("com.lordetra.android.presentain.DONE_UPLOADING");
        registerReceiver(mReceiver, intentFilter);

        IntentFilter intentFilterShowRem = new IntentFilter("com.lordetra.android.presentain.SHOWCASE_REMOVED");
        registerReceiver(mReceiverShowRem, intentFilterShowRem);

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("com.moc.android.presentain.faye_connected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_disconnected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_reconnecting");
        registerReceiver(mConnectivityReceiver, connectivityFilter);

        // Broadcasts sent while paused were missed, so the overlay is brought up to date with the
        // current status on each resume.
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    public void onPause() {
        super.onPause();
        // Each unregister pairs with a register in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two methods must stay paired.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverShowRem);
        unregisterReceiver(mConnectivityReceiver);
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the upload service if an upload is still bound when the screen goes away. The
        // flag prevents a second unbind, which would throw for a connection that is no longer
        // bound.
        if (binded) {
            unbindService(mConnection);
            binded = false;
        }
        // The image cache clean-up runs only when this activity is the root of its task.
        if (isTaskRoot()) {
            AQUtility.cleanCacheAsync(this);
        }
    }

    /**
     * Handles upload-finished broadcasts by refreshing the widgets from the current showcase list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateShowcases();
        }
    };
    /**
     * Handles showcase-removed broadcasts by re-reading showcases from the database and rebuilding
     * the list.
     */
    private BroadcastReceiver mReceiverShowRem = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadShowcases();
        }
    };

    /**
     * Shows the seminar name as the title when a seminar with a name is present; otherwise the
     * title is left unchanged.
     */
    protected void updateActionBar() {
        super.updateActionBar();
        if (seminarObject != null && seminarObject.getName() != null){
            ((TextView) findViewById(R.id.activity_title)).setText(seminarObject.getName());
        }
    }

    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private ConnectivityOverlay mConnectionOverlay;

    /**
     * On connect, a seminar whose first fetch never succeeded (for example one opened offline) is
     * fetched again; otherwise only the slide images are cached again. Every status change is also
     * sent to the overlay.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.moc.android.presentain.faye_connected":
                        if (!presentationSlidesInfoLoaded) {
                            getPresentationSlidesInfo(seminarObject.getId());
                        } else {
                            reloadSlidesWithPermission();
                        }
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Online);
                        break;
                    case "com.moc.android.presentain.faye_disconnected":
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Offline);
                        break;
                    case "com.moc.android.presentain.faye_reconnecting":
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Reconnecting);
                        break;
                }
            }
        }
    };

    /**
     * The overlay starts hidden and its button only hides it. The closing
     * updateConnectivityOverlay call shows it straight away if the current status is not online.
     */
    private void setupConnectivityOverlay() {
        mConnectionOverlay = (ConnectivityOverlay) findViewById(R.id.connectivity_overlay);
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        mConnectionOverlay.setTypeface(t);
        mConnectionOverlay.setOnlineText(getString(R.string.connectivity_overlay_online_text));
        mConnectionOverlay.setOfflineText(getString(R.string.connectivity_overlay_offline_text));
        mConnectionOverlay.setReconnectingText(getString(R.string.connectivity_overlay_reconnecting_text));
        mConnectionOverlay.setCallback(new ConnectivityOverlay.Callback() {
            @Override
            public void onButtonClick(ConnectivityOverlay overlay) {
                overlay.setVisibility(View.GONE);
            }
        });
        mConnectionOverlay.setVisibility(View.GONE);

        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    private void initializeView() {

        gallery.setSnapEnabled(true);

        // Whenever the adapter's items change, the gallery jumps back to the first slide without
        // animation.
        LinearLayoutManager lm = new SmoothCenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onItemsChanged(RecyclerView recyclerView) {
                super.onItemsChanged(recyclerView);
                gallery.center(0, false);
            }

        };

        gallery.setLayoutManager(lm);

        gallery.setAdapter(imgAdapter);

        gallery.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first scroll event in a window updates the seek bar, sets the flag and
                // schedules its reset after 200 ms; events in between are dropped. Example: events
                // at 0, 50, 150 and 250 ms give updates at 0 and 250 ms, since the flag is cleared
                // at 200 ms.
                synchronized (this) {
                    if (!mSeekbarUpdateThrottleLimitReached) {
                        mSeekbarUpdateThrottleLimitReached = true;
                        updateSeekbar();
                        handler.postDelayed(mSeekbarUpdateThrottleRunnable, SEEKBAR_UPDATES_THROTTLE_MILLIS);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Uses its own flag so the final resting position is synced even when a scroll
                // update already ran within the last 200 ms.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    synchronized (this) {
                        if (!mSeekbarScrollEndThrottleLimitReached) {
                            mSeekbarScrollEndThrottleLimitReached = true;
                            updateSeekbar();
                            handler.postDelayed(mSeekbarScrollEndThrottleRunnable, SEEKBAR_UPDATES_THROTTLE_MILLIS);
                        }
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Prevent possible index out of bounds exception
                int index = progress;
                // Progress is clamped to a valid slide index. Example: with 5 slides a progress of
                // 7 becomes 4; with 0 slides the limit is -1, which is raised to 0.
                if (index > seminarImgCount - 1) {
                    index = seminarImgCount - 1;
                    if (index < 0) {
                        index = 0;
                    }
                }

                setGalleryIndex(index);

                // Only drags by the user move the gallery. Progress set by updateSeekbar during a
                // scroll must not center the gallery again, or it would work against the scroll.
                if (fromUser) {
                    gallery.center(index, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        remoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the remote tutorial is active, a press completes that tutorial instead of
                // tracking the event and opening the session directly.
                if (tutorial instanceof RemoteTutorial && tutorial.isInTutorial()) {
                    tutorial.complete();
                } else {
                    AnalyticsHelper.trackEvent(DetailedSeminarActivity.this, AnalyticsHelper.Events.NewSession, "seminar_id", seminarObject.getId());
                    newSessionActivity();
                }
            }
        });

        uploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the overlay is updated with the current status instead of
                // uploading; a toast is shown if an upload is already running.
                if (ConnectionHelper.isOnline()) {
                    if (UploadingService.uploading.get()) {
                        Toast.makeText(DetailedSeminarActivity.this, getString(R.string.uploading_pr), Toast.LENGTH_SHORT).show();
                    } else {
                        uploadAllShowcases();
                    }
                } else {
                    updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
                }
            }
        });
    }

    private void updateSeminarImgCount() {
        // The max is count - 1 so that progress values are zero-based slide indexes; 10 slides
        // give progress 0 to 9.
        seminarImgCount = seminarObject.getImgPresentain().size();
        seekBar.setMax(seminarImgCount - 1);
    }

    private void updateShowcasesView() {
        // Finds the same count view as onCreate, then shows either the empty-state layout or the
        // count row, depending on whether any showcases exist.
        showcasesCountView = (TextView) findViewById(R.id.detail_prsnt_count);
        int showcasesCount = showcases != null ? showcases.size() : 0;
        showcasesCountView.setText(getString(R.string.brackets, showcasesCount));
        if (showcases == null || showcases.size() == 0) {
            ll_empty.setVisibility(View.VISIBLE);
            rl_presentcasts_count.setVisibility(View.GONE);

        } else {
            rl_presentcasts_count.setVisibility(View.VISIBLE);

            ll_empty.setVisibility(View.GONE);

        }
        reloadShowcaseWidgetsList();
    }

    /**
     * Throws away all widgets and builds one per showcase, each followed by a 1 px divider, while
     * counting the ones not yet uploaded.
     */
    private void reloadShowcaseWidgetsList() {
        showcaseWidgetsMap.clear();
        showcasesList.removeAllViews();
        int uploadCount = 0;
        if (showcases != null) {
            for (ShowcaseEntity showcase : showcases) {
                ShowcaseWidget shView = new ShowcaseWidget(this);
                shView.initShowcase(this, showcase);
                showcasesList.addView(shView);
                showcaseWidgetsMap.put(showcase.getLocalId(), shView);

                View line = new View(this);
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundResource(R.drawable.seminar_horiz_line);
                showcasesList.addView(line);

                if (!showcase.isUploaded()) {
                    uploadCount++;
                }
            }
        }

        // Upload-all is shown only while at least one showcase is not uploaded; INVISIBLE keeps
        // its space in the layout.
        if (uploadCount == 0) {
            uploadAll.setVisibility(View.INVISIBLE);
        } else {
            uploadAll.setVisibility(View.VISIBLE);
        }

        // Every rebuild (resume, removal, fetch) re-evaluates which tutorial step can start.
        initTutorials();
    }

    /**
     * Nothing is loaded without a seminar, and the views keep their previous state.
     */
    private void reloadShowcases() {
        if (seminarObject != null) {
            showcases = DBHelper.getInstance(this).getShowcasesBySeminarId(seminarObject.getId());
            updateShowcasesView();
        }
    }

    /**
     * Does not re-read the database. It relies on the entities and widgets from the last rebuild,
     * so every entity in showcases must have a widget under its local id.
     */
    private void updateShowcases() {
        int count = 0;
        for (ShowcaseEntity showcase : showcases) {
            ShowcaseWidget view = showcaseWidgetsMap.get(showcase.getLocalId());
            view.updateUploadImage();

            if (!showcase.isUploaded()) {
                count++;
            }
        }

        if (count > 0) {
            uploadAll.setVisibility(View.VISIBLE);
        } else {
            uploadAll.setVisibility(View.INVISIBLE);
        }
    }

    private void uploadAllShowcases() {
        // While bound to the service, further taps do nothing. The connection is released when
        // the upload ends, or when this screen is destroyed.
        if (!binded) {
            // Only showcases not yet uploaded are converted to ShowcaseObject for the service. The
            // list is final so the connection callback can read it.
            final ArrayList<ShowcaseObject> uploadArray = new ArrayList<>();
            for (ShowcaseEntity showcase : showcases) {
                if (!showcase.isUploaded()) {
                    uploadArray.add(ShowcaseEntity.createShowcaseObject(showcase));
                }
            }
            // If nothing is left to upload, the button is hidden and no service is bound.
            if (uploadArray.size() == 0) {
                uploadAll.setVisibility(View.INVISIBLE);
            } else {
                // The upload starts only once the binding completes: the progress view is shown,
                // the list is handed over, the callback is registered and the bound flag is set.
                mConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        showSavingProgress(true);
                        uploadService = ((UploadingService.LocalBinder) service).getService();
                        uploadService.uploadAll(uploadArray);
                        uploadService.addCallback(callback);
                        binded = true;
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        uploadService = null;
                        binded = false;
                    }
                };

                // Registered with the service in onServiceConnected and called when the upload
                // ends.
                callback = new IUploadCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        // Only a successful upload hides the button. The connection is released and
                        // the progress view is hidden in either case.
                        if (binded) {
                            unbindService(mConnection);
                            binded = false;
                        }
                        if (success) {
                            uploadAll.setVisibility(View.INVISIBLE);
                        }
                        showSavingProgress(false);
                    }
                };

                // The shared flag is set before binding, so a tap that arrives while the upload
                // runs shows the in-progress toast instead of starting another upload.
                UploadingService.uploading.set(true);
                // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
                // runs later on the main thread, not during this call.
                bindService(new Intent(DetailedSeminarActivity.this, UploadingService.class), mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts the first part that can start, in the order gallery, remote, presentcast view,
     * finish; the finish part shows a dialog instead of creating a tutorial object. When no part
     * can start, tutorial keeps its previous value and startTutorial is called on it again if it
     * is set.
     */
    private void initTutorials() {
        if (!TutorialHelper.isCompleted()) {
            if (TutorialHelper.canStart("DetailedGallery")) {
                tutorial = new GalleryTutorial("DetailedGallery");
            } else if (TutorialHelper.canStart("DetailedRemote")) {
                tutorial = new RemoteTutorial("DetailedRemote");
            } else if (TutorialHelper.canStart("DetailedPresentcastView")) {
                tutorial = new PresentcastViewTutorial("DetailedPresentcastView");
            } else if (TutorialHelper.canStart("Finish")) {
                finishTutorialDialog();
            }

            if (tutorial != null) {
                // An elevation of 30 dp, converted to pixels.
                tutorial.setElevation(Util.dpToPx(this, 30));
                tutorial.startTutorial();
            }
        }
    }

    /**
     * First tutorial step. It highlights the area below the gallery and, on next, completes itself
     * and hands over to the remote step.
     */
    private class GalleryTutorial extends TutorialObject {
        private RelativeLayout rrGallery;

        public GalleryTutorial(String name) {
            super(name);
        }

        @Override
        public void initViews() {
            tutorialWidget = (TutorialWidget) DetailedSeminarActivity.this.findViewById(R.id.tutorial_gallery);
            tutorialRL = (RelativeLayout) DetailedSeminarActivity.this.findViewById(R.id.rl_tutorial_gallery);

            final View mainRL = findViewById(R.id.main_rl);
            rrGallery = (RelativeLayout) findViewById(R.id.rr_gallery);
            // Retry until the layout has been measured
            mainRL.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tutorial area fills the space below the gallery: with a main layout 1200
                    // px tall and a gallery 400 px tall it becomes 800 px, placed below the
                    // gallery. A height of 0 means the views are not measured yet, so it tries
                    // again after 50 ms.
                    int height = mainRL.getHeight() - rrGallery.getHeight();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    params.addRule(RelativeLayout.BELOW, rrGallery.getId());
                    tutorialRL.setLayoutParams(params);

                    if(height == 0){
                        mainRL.postDelayed(this, 50);
                    }
                }
            }, 50);
        }

        @Override
        public void initTutorial() {
            setTutorialText(getString(R.string.tut_tn_gallery));
            // After completing, the remote step is started after the tutorial animation duration,
            // and the tutorial field is set directly rather than through initTutorials.
            setTutorialNextStep(new Runnable() {
                @Override
                public void run() {
                    GalleryTutorial.this.complete();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tutorial = new RemoteTutorial("DetailedRemote");
                            tutorial.setElevation(Util.dpToPx(DetailedSeminarActivity.this, 30));
                            tutorial.startTutorial();
                        }
                    }, Constants.TUTORIAL_ANIM_DURATION);
                }
            });
        }
    };

    /**
     * Second tutorial step, pointing at the remote button. Its next step presses that button and
     * its completion opens a new session.
     */
    private class RemoteTutorial extends TutorialObject {

        public RemoteTutorial(String name) {
            super(name);
        }

        @Override
        public void initViews() {
            tutorialWidget = (TutorialWidget) DetailedSeminarActivity.this.findViewById(R.id.tutorial_remote);
            tutorialRL = (RelativeLayout) DetailedSeminarActivity.this.findViewById(R.id.rl_tutorial_remote);

            final View mainRL = findViewById(R.id.main_rl);
            final View topView = findViewById(R.id.tutorial_remote_top);
            // Positions are computed at once if the layout is measured; otherwise it checks again
            // every 50 ms until the main layout has a height.
            if (mainRL.getHeight() != 0) {
                initPositions(mainRL, topView);
            } else {
                topView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainRL.getHeight() == 0) {
                            topView.postDelayed(this, 50);
                        } else {
                            initPositions(mainRL, topView);
                        }
                    }
                }, 50);
            }
        }

        /**
         * The top view covers the gallery, with a bottom margin equal to the button's height plus
         * its margins, and the remote container takes the rest. Example: main 1200, gallery 400,
         * button 100 with margins 16 and 16 gives 132, so the container is 1200 - 400 - 132 = 668
         * px tall.
         */
        private void initPositions(View mainRL, View topView) {
            RelativeLayout rrGallery = (RelativeLayout) findViewById(R.id.rr_gallery);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) remoteButton.getLayoutParams();
            int remoteButtonHeight = remoteButton.getHeight() + lp.bottomMargin + lp.topMargin;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rrGallery.getHeight());
            params.bottomMargin = remoteButtonHeight;
            topView.setLayoutParams(params);

            int height = mainRL.getHeight() - rrGallery.getHeight() - remoteButtonHeight;
            RelativeLayout.LayoutParams remoteParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            remoteParam.addRule(RelativeLayout.BELOW, topView.getId());
            RelativeLayout remoteContainer = (RelativeLayout) findViewById(R.id.rl_tutorial_remote_container);
            remoteContainer.setLayoutParams(remoteParam);
        }

        @Override
        public void initTutorial() {
            setTutorialText(getString(R.string.tut_tn_remote));
            setTutorialNextStep(new Runnable() {
                @Override
                public void run() {
                    // The button is enabled only after slides are cached, so before that "next"
                    // does nothing. When enabled, the click handler sees this tutorial active and
                    // completes it.
                    if (remoteButton.isEnabled()) {
                        remoteButton.performClick();
                    }
                }
            });

            // Completing the remote step opens the new session screen.
            setCompleteRunnable(new Runnable() {
                @Override
                public void run() {
                    newSessionActivity();
                }
            });
        }
    }

    /**
     * Third tutorial step. Completing it either plays the first showcase or goes straight to the
     * finish dialog when there are none.
     */
    public class PresentcastViewTutorial extends TutorialObject {

        public PresentcastViewTutorial(String name) {
            super(name);
        }

        @Override
        public void initViews() {
            tutorialWidget = (TutorialWidget) DetailedSeminarActivity.this.findViewById(R.id.tutorial_view);
            tutorialRL = (RelativeLayout) DetailedSeminarActivity.this.findViewById(R.id.rl_tutorial_view);
        }

        @Override
        public void initTutorial() {
            setTutorialText(getString(R.string.tut_tn_presentcast_view));
            setTutorialNextStep(new Runnable() {
                @Override
                public void run() {
                    PresentcastViewTutorial.this.complete();
                }
            });

            setCompleteRunnable(new Runnable() {
                @Override
                public void run() {
                    // With no showcase widgets there is nothing to play, so the tutorial jumps to
                    // the finish dialog.
                    if (showcaseWidgetsMap == null || showcaseWidgetsMap.size() <= 0) {
                        finishTutorialDialog();
                        return;
                    }

                    if (showcases != null && showcases.size() > 0) {
                        // The list and the map are filled together in reloadShowcaseWidgetsList,
                        // so the first entity has a widget under its local id.
                        ShowcaseEntity showcaseEntity = showcases.get(0);
                        ShowcaseWidget sw = showcaseWidgetsMap.get(showcaseEntity.getLocalId());
                        sw.playVideo();
                    }
                }
            });
        }
    }

    /**
     * Completes the active tutorial first if it is still running, then shows a dialog that cannot
     * be cancelled. Only its done button closes it, marking both the finish part and the whole
     * tutorial as complete.
     */
    private void finishTutorialDialog() {
        if (tutorial != null && !tutorial.isComplete()) {
            tutorial.complete();
        }
        final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(R.layout.complete_tutorial);
        dialog.setCancelable(false);
        Button done = (Button) dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TutorialHelper.completePart("Finish");
                TutorialHelper.completeTutorial();
                dialog.dismiss();
            }
        });
        dialog.show();

        // The size is set after show(), at 90% of display width and 80% of height; 1080×1920 gives
        // 972×1536.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dialog.getWindow().setLayout((int) (display.getWidth() * .9f), (int) (display.getHeight() * .8f));
    }

    /**
     * The label shows a 1-based position out of the total: index 0 of 12 slides passes 1 and 12 to
     * the format string. An unchanged index skips the resource lookup and the text update.
     */
    private void setGalleryIndex(int index) {
        if (index != mCurrentSlideIndex) {
            mCurrentSlideIndex = index;
            String labelText = getResources().getString(
                    R.string.new_session_slider_label_text,
                    index + 1,
                    seminarImgCount);
            galleryIndex.setText(labelText);
        }
    }

    /**
     * Set while a scroll-event sync is within its throttle window; cleared by the runnable below
     * after the window.
     */
    private boolean mSeekbarUpdateThrottleLimitReached = false;
    private Runnable mSeekbarUpdateThrottleRunnable = new Runnable() {
        @Override
        public void run() {
            mSeekbarUpdateThrottleLimitReached = false;
        }
    };

    /**
     * Same throttle as above, used for the idle-state sync so it does not depend on the
     * scroll-event window.
     */
    private boolean mSeekbarScrollEndThrottleLimitReached = false;
    private Runnable mSeekbarScrollEndThrottleRunnable = new Runnable() {
        @Override
        public void run() {
            mSeekbarScrollEndThrottleLimitReached = false;
        }
    };

    /**
     * Example: with 10 slides, if the last fully visible position is 9 the progress becomes 9 even
     * when another view sits closer to the center.
     */
    private void updateSeekbar() {
        int pos;
        int completelyVisible = gallery.getFirstCompletelyVisiblePosition();
        // Snaps to the first or the last slide when it is fully visible. Otherwise the adapter
        // position of the centered view is used.
        if (completelyVisible == 0) {
            pos = 0;
        } else {
            completelyVisible = gallery.getLastCompletelyVisiblePosition();
            if (completelyVisible == imgAdapter.getItemCount() - 1) {
                pos = imgAdapter.getItemCount() - 1;
            } else {
                View v = gallery.getCenterView();
                pos = gallery.getChildAdapterPosition(v);
            }
        }
        // -1 means the chosen view has no adapter position; the progress is then left as it is.
        if (pos != -1) {
            seekBar.setProgress(pos);
        }
    }

    /**
     * Picks a position from the centered view, or else from the first fully visible item; if none
     * is fully visible it takes the middle of the visible range, so with first 3 and last 6 the
     * result is (3 + 6) / 2 = 4.
     */
    private void updateSeekbar(boolean byCenterView) {
        int pos;
        if (byCenterView) {
            View v = gallery.getCenterView();
            pos = gallery.getChildAdapterPosition(v);
        } else {
            // Try to obtain a completely visible item first
            pos = gallery.getFirstCompletelyVisiblePosition();
            // If there is no completely visible item (it happens on small items and/or tablets)
            // use the one in the middle of visible items
            if (pos == -1) {
                int first = gallery.getFirstVisiblePosition();
                if (first != -1) {
                    int last = gallery.getLastVisiblePosition();
                    pos = (first + last) / 2;
                }
            }
        }

        seekBar.setProgress(pos);
    }

    /**
     * Forwards the current seminar, including any merged slide data, under the same extra key this
     * screen reads.
     */
    private void newSessionActivity() {
        Intent intent = new Intent(this, NewSessionPreferencesActivity.class);
        intent.putExtra("com.lordetra.android.presentain.extra_seminar", seminarObject);
        startActivity(intent);
    }

    /**
     * Showing resets the button icon and starts its indeterminate progress. Hiding marks the
     * progress complete and keeps the view on screen for one more second before removing it.
     */
    private void showSavingProgress(boolean value) {
        if (value) {
            progressView.setVisibility(View.VISIBLE);

            indeterminate = (FabButton) findViewById(R.id.indeterminate);
            if (indeterminate != null) {
                indeterminate.resetIcon();
                indeterminate.showProgress(true);
            }
        } else {
            if (indeterminate != null) indeterminate.onProgressCompleted();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Offline, only an alert is shown and no request is made. Retrofit delivers enqueue callbacks
     * on the Android main thread, so the views can be updated directly in them.
     */
    private void getPresentationSlidesInfo(String id) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(this).showNoInternetAlert();
        } else {
            showLoadingIndicator();
            // The seminar id is passed as both of the first two arguments, together with the
            // stored auth token.
            Call<SeminarObject> call = RequestManager.getDefault().getSeminarById(id, id, PreferenceHelper.getAuthToken());
            call.enqueue(new retrofit2.Callback<SeminarObject>() {
                @Override
                public void onResponse(Call<SeminarObject> call, Response<SeminarObject> response) {
                    hideLoadingIndicator();
                    if (response.isSuccessful()) {
                        SeminarObject loadedSeminar = response.body();
                        // A successful response with no body is reported to the user as an item
                        // that was removed.
                        if (loadedSeminar == null) {
                            showMessageToFinish(DetailedSeminarActivity.this, getString(R.string.item_removed));
                        } else {
                            // Order matters: the slides are converted and merged first, then the
                            // count and seek bar max are set from them, before images are loaded
                            // and the showcase view is rebuilt.
                            presentationSlidesInfoLoaded = true;
                            loadedSeminar.convertSlidesFromJson();
                            seminarObject.updateSlidesDataWithSeminarObject(loadedSeminar);
                            updateSeminarImgCount();
                            loadSeminarImages();
                            updateShowcasesView();
                        }
                    } else {
                        showMessageToFinish(DetailedSeminarActivity.this, getString(R.string.error_unknown));
                    }
                }

                @Override
                public void onFailure(Call<SeminarObject> call, Throwable t) {
                    hideLoadingIndicator();
                    // A failure while offline shows the no-internet alert instead of the error
                    // message, so the connected broadcast can still retry.
                    if (!ConnectionHelper.isOnline()) {
                        new MessageBox(DetailedSeminarActivity.this).showNoInternetAlert();
                    } else {
                        String message = getString(R.string.error_unknown);
                        showMessageToFinish(DetailedSeminarActivity.this, message);
                    }
                }
            });
        }
    }

    private void loadSeminarImages() {
        // Caching needs a connection, so offline this does nothing; the connected broadcast
        // reloads the slides later.
        if (ConnectionHelper.isOnline())
            reloadSlidesWithPermission();
    }

    /**
     * Statuses that are not online force the overlay visible. An online status only updates its
     * content and leaves visibility alone, so the user hides it with its button. The null check
     * covers calls made before setupConnectivityOverlay.
     */
    private void updateConnectivityOverlay(ConnectivityOverlay.Status status) {
        if (mConnectionOverlay != null) {
            if (!status.isOnline()) {
                if (mConnectionOverlay.getVisibility() != View.VISIBLE) {
                    mConnectionOverlay.setVisibility(View.VISIBLE);
                }
            }
            mConnectionOverlay.setStatus(status);
        }
    }

    private void enableSessionButton() {
        remoteButton.setEnabled(true);
    }

    private void reloadSlides() {

        // The task caches the seminar's slide images through the adapter. onPostExecute runs on
        // the UI thread, so the session button is enabled only after caching finishes.
        CacheImagesTask task = new CacheImagesTask(this, seminarObject, null, imgAdapter) {
            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                enableSessionButton();
            }
        };
        task.execute();
    }

    private void reloadSlidesWithPermission() {
        // With permission already granted, slides are cached at once. Otherwise, when no rationale
        // is due, the app's own alert is shown first and its button makes the request; when a
        // rationale is due, the request is made directly. Both ask for write and read access with
        // the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            boolean shouldShowRationale;
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!shouldShowRationale) {
                Util.showPermissionsAlert(this, getString(R.string.allow_access,
                        getString(R.string.write_to_disk)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(DetailedSeminarActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE);
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE);
            }
        } else {
            reloadSlides();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reloadSlides();
            } else {
                Util.showAlertWithSettings(DetailedSeminarActivity.this, getString(R.string.permission_storage_denied));
            }
        }
    }

    /**
     * Each item is a GalleryItemView whose width follows its content. Item margins are
     * recalculated whenever an item is bound or its width changes, so the first and last slides
     * can sit in the center.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
        private Context mContext;
        private IViewHolderClicks mClicksListener;
        /**
         * Set when the adapter is attached and used for width calculations when binding and
         * setting margins; it is null before attachment.
         */
        RecyclerView mRecyclerView;

        Handler mHandler = new Handler();

        /**
         * Forwards taps with the holder's current adapter position, which can be
         * RecyclerView.NO_POSITION while a layout update is pending.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public IViewHolderClicks mListener;

            public ViewHolder(View v, IViewHolderClicks listener) {
                super(v);

                mListener = listener;
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v, getAdapterPosition());
                }
            }
        }

        public ImageAdapter(Context context) {
            mContext = context;
        }

        public ImageAdapter(Context context, IViewHolderClicks listener) {
            mContext = context;
            mClicksListener = listener;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            mRecyclerView = recyclerView;
        }

        /**
         * For the first or last item, half the free width is added to its outer margin. Example:
         * available 1000, item 400, spacing 20 each side gives delta (1000 - 400 - 40) / 2 = 280,
         * so the first item's left margin is 300 and it spans 300 to 700, centered. With a single
         * item both sides get the delta.
         */
        private void updateItemMargins(View view, int position) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int r = rightSpaceForItem();
            int l = leftSpaceForItem();

            // First and last items have different item spacing to keep them
            // both in center of the RecyclerView.
            if (position == 0 || position == getItemCount() - 1) {
                int available = mRecyclerView.getWidth() - mRecyclerView.getPaddingRight() -
                        mRecyclerView.getPaddingLeft();
                int delta = (available - view.getWidth() - l - r) / 2;
                if (position == 0) {
                    l += delta;
                }
                if (position == getItemCount() - 1) {
                    r += delta;
                }
            }

            p.setMargins(l, p.topMargin, r, p.bottomMargin);
        }

        /**
         * Called from {@link GalleryItemView#onSizeChanged(int, int, int, int)}.
         */
        protected void onItemSizeChange(View view, int w, int h, int oldw, int oldh) {
            // Ignore if width hasn't changed
            if (w == oldw) return;

            // A view not yet tied to an adapter position has no margins to compute.
            int pos = gallery.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            // Each item's size is dependent on its content so when item's size changed
            // we need to readjust item margins and request relayout
            updateItemMargins(view, pos);
            // Posted so that the relayout is requested after the current layout pass rather than
            // from inside onSizeChanged.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.requestLayout();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the slide URLs in the seminar, so the count changes when server slide data is
            // merged into seminarObject.
            return seminarObject.getImgPresentain().size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Overrides size changes so that each new width recalculates that item's margins.
            final View v = new GalleryItemView(mContext) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    ImageAdapter.this.onItemSizeChange(this, w, h, oldw, oldh);
                }
            };

            // Width follows content and height fills the gallery, with the gallery margin above
            // and below; side margins are set later when the item is bound.
            ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int t = getResources().getDimensionPixelSize(R.dimen.gallery_margin);
            p.setMargins(0, t, 0, t);
            v.setLayoutParams(p);

            return new ViewHolder(v, mClicksListener);
        }

        /**
         * Both sides currently read the same dimension, so equal spacing is left and right of
         * every item.
         */
        private int rightSpaceForItem() {
            return getResources().getDimensionPixelSize(R.dimen.galery_items_padding);
        }

        private int leftSpaceForItem() {
            return getResources().getDimensionPixelSize(R.dimen.galery_items_padding);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            GalleryItemView galleryItem = (GalleryItemView) holder.itemView;

            String imgUrl = seminarObject.getImgPresentain().get(position);
            String videoUrl = seminarObject.getVideoUrl(position);
            if (videoUrl != null) {
                // Video slides use the video URL as their image source
                imgUrl = videoUrl;
            }
            // For video slides both arguments are the video URL.
            galleryItem.setImage(videoUrl, imgUrl);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) galleryItem.getLayoutParams();

            int r = rightSpaceForItem();
            int l = leftSpaceForItem();

            // The widest an item may be is the gallery's content width minus its side spacing, so
            // one item and its spacing always fit: 1080 - 0 padding - 20 - 20 = 1040 px.
            int availableWidth = mRecyclerView.getWidth() - mRecyclerView.getPaddingLeft()
                    - mRecyclerView.getPaddingRight() - r - l;

            galleryItem.setMaxWidth(availableWidth);

            updateItemMargins(galleryItem, position);
        }
    }

    /**
     * Receives taps on gallery items together with their adapter position.
     */
    public interface IViewHolderClicks {
        void onClick(View caller, int position);
    }
}
