/*
 * Shows the user's presentations in a pull-to-refresh list that fetches more pages as the user
 * scrolls, and lets the user upload a file, rename or delete an entry, open its details or rejoin
 * its recording session. Pages are fetched on background threads into a shared collection, and
 * updateUi then rebinds the adapter, footer and listeners on the UI thread. An upload goes through
 * a bound service whose callback adds the new row and subscribes a shared processing connector,
 * and that connector's status events update the row until every slide is processed. Actions that
 * need storage, phone state or audio access first pass a runtime permission check, and the
 * permission result resumes the pending action. A one-time coach mark can cover the first row and
 * hold back its tap until the tutorial completes.
 */
package com.lordetra.android.presentain.screens;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.lordetra.android.presentain.adapters.PresentationsAdapter;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.IProcessingCallback;
import com.lordetra.android.presentain.helpers.IUploadPresentationCallback;
import com.lordetra.android.presentain.helpers.OpenFileDialog;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.helpers.ProcessingConnector;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.ProcessingProgress;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.ProfilesCollection;
import com.lordetra.android.presentain.objects.SeminarCollection;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.TutorialObject;
import com.lordetra.android.presentain.services.AddPresentationService;
import com.lordetra.android.presentain.tasks.CacheImagesTask;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentain.widgets.TutorialWidget;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the swipe layout's refresh listener in onActivityCreated. onResume registers the
 * connectivity receiver and onPause unregisters it and detaches the processing connector, so the
 * two callbacks must stay paired.
 */
public class PresentationsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * This request code and the two below are passed to requestPermissions, and
     * onRequestPermissionsResult compares against each one to decide whether to resume file
     * picking, reconnecting or opening details.
     */
    private static int MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE = 557;
    private static int PERMISSIONS_REQUEST_TO_RECONNECT = 551;
    private static int PERMISSIONS_REQUEST_TO_DETAILS = 550;
    /**
     * Sent as EXTRA_MIME_TYPES only when the system content picker is used without a vendor pick
     * action, narrowing the generic application type to PDF and presentation formats.
     */
    private final String[] mimeTypes = {
            "application/pdf","application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.google-apps.presentation" };
    FloatingActionButton addFilesBtn;
    private SwipeRefreshLayout pullRefreshLayout;
    private ListView mListView;
    private TextView emptyView;
    // ////////////////////////////// Coach Marks
    // ////////////////////////////////
    private TutorialWidget tutorialWidgetPresentations;
    private RelativeLayout tutorialRLPresentations;
    private PresentationTutorial tutorial;
    /**
     * Created at field initialisation, so it posts to the thread that built the fragment; it
     * schedules tutorialRunnable, which touches views.
     */
    private Handler mHandler = new Handler();
    /**
     * Polls the coach-mark overlay so it follows the first row while the list moves. It stops
     * rescheduling once the tutorial is null or complete, and item clicks and tutorial start also
     * remove it explicitly.
     */
    private final Runnable tutorialRunnable = new Runnable() {

        @Override
        public void run() {
            if (tutorial != null) {
                if (!tutorial.isComplete()) {
                    // Realigns the overlay before rescheduling, so each pass uses the row's
                    // current position; at 100 ms intervals that is about ten updates per second.
                    tutorial.updateTutorialPosition();
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };
    /**
     * Mirrors seminarsCollection's item list, but updateUi sets it to null when that list is
     * empty, so every reader must check for null before using size or get.
     */
    private Vector<SeminarObject> seminars;
    private PresentationsAdapter adapter;
    private SeminarCollection seminarsCollection;
    // //////////////////// Infinite scroll //////////////////////////
    private View loadingView;
    /**
     * Set before any page request starts and cleared only in finishLoading on the UI thread, so
     * onScroll cannot launch a second page load while one is in flight.
     */
    private boolean loading;
    /**
     * Reset to 1 by loadSeminars and incremented by onScroll before each loadMoreSeminars call, so
     * it always names the last page requested.
     */
    private int page = 1;
    // //////////////////// Processing //////////////////////////
    private View loadingIndicatorContainer;
    private TextView loadingMessage;
    private AddPresentationService uploadService;
    /**
     * Held across the asynchronous bindService call until onServiceConnected passes it to upload.
     * It is null when onActivityCreated rebinds for an upload that is already running.
     */
    private Uri uploadingUri;
    /**
     * Copied from the collection on every updateUi. When true, the add button shows the upgrade
     * message instead of opening a file picker.
     */
    private boolean isBlockedPresentations;
    /**
     * Reloads the list with the pull spinner shown whenever the connectivity broadcast arrives.
     * The isAdded check skips the reload if the fragment has been detached but not yet paused.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                loadSeminars(true);
            }
        }
    };
    /**
     * Row opened in details or reconnect. onResume rebinds just that row, so changes made on the
     * other screen show without a full reload, then resets it to -1.
     */
    private int mViewedPresentationPosition = -1;
    /**
     * Row whose open action is waiting on a permission dialog, read back in
     * onRequestPermissionsResult. -1 means none, and goToDetailedScreen and reconnectSession do
     * nothing for -1.
     */
    private int mOpenForPermissionPosition = -1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_presentations, container, false);
        pullRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.pull_refresh_layout);
        mListView = (ListView) fragmentView.findViewById(R.id.lv_presentations);
        // Inflated with the list as parent for layout params but not attached, so updateUi can add
        // or remove it as a non-selectable footer when the server reports more pages.
        loadingView = inflater.inflate(R.layout.list_item_loading, mListView, false);
        loadingIndicatorContainer = fragmentView.findViewById(R.id.presentations_progress_container);
        loadingMessage = (TextView) fragmentView.findViewById(R.id.presentations_progress_message);
        emptyView = (TextView) fragmentView.findViewById(R.id.empty_presentations);
        tutorialWidgetPresentations = (TutorialWidget) fragmentView.findViewById(R.id.tutorial);
        tutorialRLPresentations = (RelativeLayout) fragmentView.findViewById(R.id.rl_tutorial);
        addFilesBtn = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        addFilesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible loading indicator means a load, rename, delete or upload is running,
                // so the tap is dropped to avoid starting a second action over it.
                if (loadingIndicatorContainer == null || loadingIndicatorContainer.getVisibility() != View.VISIBLE) {
                    if (isBlockedPresentations) {
                        showMessage(getString(R.string.upgrade_plan_message));
                    } else {
                        chooseFileWithPermission();
                    }
                }
            }
        });
        return fragmentView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.presentations);
        setHasOptionsMenu(true);
        makeAdapter(getActivity());
        pullRefreshLayout.setOnRefreshListener(this);
        pullRefreshLayout.setColorSchemeResources(R.color.app_blue);
        if (TutorialHelper.canStart(PresentationTutorial.COACH_MARK_PRESENTAINS_LIST)) {
            tutorial = new PresentationTutorial(PresentationTutorial.COACH_MARK_PRESENTAINS_LIST);
        }
        // An upload flagged as running is picked up by binding to the service again, here with no
        // Uri; the service receives that null in upload.
        if (VarConst.isUploading) {
            startUploadingService(null);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(connectionReceiver,
                new IntentFilter("com.moc.android.presentain.inet_connected"));
        if (mViewedPresentationPosition >= 0) {
            View v = Util.getVisibleListViewItemByPosition(mViewedPresentationPosition, mListView);
            if (v != null) {
                adapter.getView(mViewedPresentationPosition, v, mListView);
            }
            mViewedPresentationPosition = -1;
        }
        // Every resume hides the list behind the indicator and reloads page one without the pull
        // spinner; updateUi hides the indicator again when the data arrives.
        showLoadingIndicator();
        loadSeminars(false);
    }
    @Override
    public void onPause() {
        super.onPause();
        detachConnector();
        getActivity().unregisterReceiver(connectionReceiver);
    }
    /**
     * The detach runs on a new thread, so the UI thread does not run it. It is a no-op when no
     * connector has been created yet.
     */
    private void detachConnector() {
        if (VarConst._Processing_Connector != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VarConst._Processing_Connector.detach();
                }
            }).start();
        }
    }
    /**
     * Resets paging to the first page, then on a background thread stores the first profile as
     * current user if none is set, fetches the first page and inserts one placeholder with id
     * "Banner" before the first blocked seminar. Example: [A, B(blocked), C(blocked)] becomes [A,
     * Banner, B, C]. finishLoading then hands the collection to the UI thread.
     */
    private void loadSeminars(boolean isToShowProgress) {
        if (isToShowProgress) {
            pullRefreshLayout.setRefreshing(true);
        }
        page = 1;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PreferenceHelper.getCurrentUserId() == null) {
                    ProfilesCollection profiles = PresentainApi.getProfiles();
                    // Only the first profile is used, and only when it has an email; otherwise the
                    // stored user stays unset and the list is still fetched.
                    if (profiles != null && profiles.getItem(0).getEmail() != null) {
                        Profile user = profiles.getItem(0);
                        PreferenceHelper.setUserEmail(user.getEmail());
                        PreferenceHelper.updateCurrentUser(user);
                    }
                }
                seminarsCollection = PresentainApi.getSeminarItems(getActivity());
                if (seminarsCollection.getItems() != null) {
                    for (int i = 0; i < seminarsCollection.getItems().size(); i++) {
                        SeminarObject seminar = seminarsCollection.getItems().get(i);
                        if (seminar.isBlocked()) {
                            SeminarObject emptySeminar = new SeminarObject();
                            emptySeminar.setId("Banner");
                            seminarsCollection.getItems().add(i, emptySeminar);
                            // Stopping after the first insertion keeps a single placeholder;
                            // without the break the loop would reach the shifted blocked item
                            // again at the next index and keep inserting.
                            break;
                        }
                    }
                }
                finishLoading();
            }
        }).start();
    }
    /**
     * The parameter shadows the page field and carries the value onScroll already incremented. The
     * new items, hasNext and blocked flag are merged into the existing collection rather than
     * replacing it.
     */
    private void loadMoreSeminars(final int page) {
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SeminarCollection additionalItems = PresentainApi.updateSeminarItems(getActivity(), page);
                // The adapter shows seminarsCollection's list, so it is changed on the UI thread only.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        seminarsCollection.addAll(additionalItems.getItems());
                        seminarsCollection.setHasNext(additionalItems.isHasNext());
                        seminarsCollection.setBlocked_presentations(additionalItems.isBlocked_presentations());
                        if (seminarsCollection.getItems() != null) {
                            for (int i = 0; i < seminarsCollection.getItems().size(); i++) {
                                SeminarObject seminar = seminarsCollection.getItems().get(i);
                                // The scan stops at an existing placeholder, so a merge never adds
                                // a second one. If none exists yet, the first blocked item among
                                // old and new rows gets one. Example: page one [A, B] and page two
                                // [C(blocked)] give [A, B, Banner, C].
                                if ("Banner".equals(seminar.getId())) {
                                    break;
                                }
                                if (seminar.isBlocked()) {
                                    SeminarObject emptySeminar = new SeminarObject();
                                    emptySeminar.setId("Banner");
                                    seminarsCollection.getItems().add(i, emptySeminar);
                                    break;
                                }
                            }
                        }
                        finishLoading();
                    }
                });
            }
        }).start();
    }
    /**
     * Clears the loading flag and the pull spinner on the UI thread, then rebuilds the view. The
     * isAdded check drops results that arrive after the fragment is gone, in which case loading
     * stays true until the next loadSeminars.
     */
    private void finishLoading() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    pullRefreshLayout.setRefreshing(false);
                    updateUi();
                }
            });
        }
    }
    private void makeAdapter(Context context) {
        adapter = new PresentationsAdapter(context, seminars);
        adapter.setOnMenuClickListener(new PresentationsAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(View itemView, final int position) {
                // Reads the seminars field at click time, so the popup works on the current list
                // rather than the list present when the adapter was built.
                showContextPopup(itemView, position, seminars.get(position));
            }
        });
    }
    /**
     * Must run on the UI thread; finishLoading is its only caller here. It starts a processing
     * subscription if any row is still processing. The list state is saved before setAdapter and
     * restored after it, because setAdapter resets the scroll position.
     */
    public void updateUi() {
        seminars = seminarsCollection.getItems();
        // An empty result is turned into null so the adapter and empty view see one "no data"
        // value.
        if (seminars.size() == 0) {
            seminars = null;
        }
        isBlockedPresentations = seminarsCollection.isBlocked_presentations();
        connectToProcessing(getIdIfProcessing());
        if (getActivity() != null) {
            if (adapter == null) {
                makeAdapter(getActivity());
            } else {
                adapter.updateContent(seminars);
            }
            // save index and top position
            Parcelable state = mListView.onSaveInstanceState();
            // The footer is changed before setAdapter, the order older ListView versions require
            // for addFooterView. The count check keeps at most one loading footer.
            if (seminarsCollection.isHasNext()) {
                if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(loadingView, null, false);
                }
            } else {
                if (mListView.getFooterViewsCount() > 0) {
                    mListView.removeFooterView(loadingView);
                }
            }
            mListView.setAdapter(adapter);
            // restore index and position
            mListView.onRestoreInstanceState(state);
            // // /////////////// On Item Click ///////////////////////////
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    SeminarObject item = adapter.getItem(position);
                    if (item != null && !item.isBlocked() && item.isOpenStatus()) {
                        // During the coach mark, a tap on row 0 is deferred: the action runs in
                        // the tutorial's complete runnable, which also stops the polling. The
                        // tutorial field is cleared so later taps take the direct path.
                        if (tutorial != null && position == 0 && tutorial.isInTutorial()) {
                            tutorial.setCompleteRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.removeCallbacks(tutorialRunnable);
                                    SeminarObject seminar = adapter.getItem(position);
                                    // Rows that can still rejoin a session go through the
                                    // reconnect permission flow; all others open details after the
                                    // storage check.
                                    if (seminar.canReconnect()) {
                                        reconnectWithPermissions(position);
                                    } else {
                                        goToDetailsWithPermission(position);
                                    }
                                }
                            });
                            tutorial.complete();
                            tutorial = null;
                        } else {
                            SeminarObject seminar = adapter.getItem(position);
                            if (seminar.canReconnect()) {
                                reconnectWithPermissions(position);
                            } else {
                                goToDetailsWithPermission(position);
                            }
                        }
                    }
                }
            });
            // // //////////////////// END /////////////////////////
            // // /////////////// On Scroll Listener ////////////////////////
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!loading && visibleItemCount != 0 && totalItemCount != 0) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount && seminarsCollection.isHasNext()) {
                            // lazy loading
                            page++;
                            loadMoreSeminars(page);
                        }
                    }
                }
            });
            // // //////////////////// END /////////////////////////
            updateEmptyViewVisibility();
            updateFloatingButtonVisibility();
            hideLoadingIndicator();
            // Started here because the overlay needs laid-out rows to measure;
            // initPresentationTutorial itself checks that rows exist.
            if (tutorial != null && !tutorial.isComplete()) {
                tutorial.initPresentationTutorial();
            }
        }
    }
    private void updateEmptyViewVisibility() {
        // Offline, the empty message stays hidden even with no rows, so an empty list is not
        // reported while the fetch could not reach the server.
        if (seminars == null || seminars.size() == 0) {
            if (ConnectionHelper.isOnline()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
    private void updateFloatingButtonVisibility() {
        // Uploading needs the network, so the add button is shown only while online; it is
        // re-evaluated on each updateUi.
        if (ConnectionHelper.isOnline()) {
            addFilesBtn.setVisibility(View.VISIBLE);
        } else {
            addFilesBtn.setVisibility(View.GONE);
        }
    }
    private void chooseFile() {
        if (!ConnectionHelper.isOnline()) {
            MessageBox box = new MessageBox(getActivity());
            box.showNoInternetAlert();
        } else {
            // KitKat and newer use the system content picker, whose result arrives in
            // onActivityResult. Older devices use the in-app file dialog, which starts the upload
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                openWithASF();
            } else {
                openFileDialogForPreKitKat();
            }
        }
    }
    private void chooseFileWithPermission() {
        // Asks for write and read storage access together under one request code. When the
        // platform reports no rationale is needed, which is true before the first request and
        // after "don't ask again", the app's own alert explains first; otherwise the system dialog
        // is shown directly.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Util.showPermissionsAlert(getActivity(), getString(
                        R.string.allow_access, getString(R.string.write_to_disk)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE },
                                MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE);
                    }
                });
            } else {
                requestPermissions(new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE },
                        MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE);
            }
        } else {
            // Access already granted, so the picker opens straight away.
            chooseFile();
        }
    }
    private void goToDetailsWithPermission(final int position) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Stored before asking so the permission result can reopen the same row; only write
            // access is requested here.
            mOpenForPermissionPosition = position;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Util.showPermissionsAlert(getActivity(), getString(
                        R.string.allow_access, getString(R.string.write_to_disk)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PERMISSIONS_REQUEST_TO_DETAILS);
                    }
                });
            } else {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSIONS_REQUEST_TO_DETAILS);
            }
        } else {
            goToDetailedScreen(position);
        }
    }
    private void reconnectWithPermissions(final int position) {
        // The required set depends on the recording preference: storage alone, or phone state,
        // storage and audio together when recording is enabled.
        boolean isRecordingEnabled = PreferenceHelper.isRecordingEnabled();
        boolean phoneStatePermitted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean storagePermitted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean recordAudioPermitted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissions = storagePermitted;
        if (isRecordingEnabled) {
            hasPermissions = phoneStatePermitted && storagePermitted && recordAudioPermitted;
        }
        if (!hasPermissions) {
            mOpenForPermissionPosition = position;
            List<String> permissionMessages = new ArrayList<>();
            String[] permissionList;
            if (isRecordingEnabled) {
                permissionList = new String[] {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO};
                permissionMessages.add(getString(R.string.phone_state));
                permissionMessages.add(getString(R.string.write_to_disk));
                permissionMessages.add(getString(R.string.record_audio));
            } else {
                permissionList = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                permissionMessages.add(getString(R.string.write_to_disk));
            }
            // One permission with a false rationale flag is enough to show the app's explanation
            // first, in the same way as the storage-only flows.
            boolean shouldShowExplanation = false;
            for (String permission : permissionList) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    shouldShowExplanation = true;
                    break;
                }
            }
            if (shouldShowExplanation) {
                // An empty separator concatenates the permission names directly into the
                // allow_access text.
                String permissionsMessagesString = TextUtils.join("", permissionMessages);
                String permissionMessageText = getString(R.string.allow_access, permissionsMessagesString);
                final String[] permissionArray = permissionList;
                Util.showPermissionsAlert(getActivity(), permissionMessageText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissionArray, PERMISSIONS_REQUEST_TO_RECONNECT);
                    }
                });
            } else {
                requestPermissions(permissionList, PERMISSIONS_REQUEST_TO_RECONNECT);
            }
        } else {
            reconnectSession(position);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the platform returns when the request is interrupted, does
        // nothing. Only the first entry is checked, so the outcome follows write access even
        // though read was requested too.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_TO_STORAGE) {
            if (grantResults.length == 0) { // EMPTY
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseFile();
            } else {
                Util.showAlertWithSettings(getContext(), getString(R.string.permission_storage_denied));
            }
        } else if (requestCode == PERMISSIONS_REQUEST_TO_RECONNECT) {
            // The array follows the requested order, so index 0 is phone state when recording is
            // on and storage when it is off. The preference is read again at result time to decide
            // whether entries 1 and 2 are checked.
            if (grantResults.length == 0) { // EMPTY
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    (!PreferenceHelper.isRecordingEnabled() ||
                            (grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[2] == PackageManager.PERMISSION_GRANTED))) {
                reconnectSession(mOpenForPermissionPosition);
            } else {
                // A denial clears the pending row so a later result cannot reopen it, then offers
                // the settings screen.
                mOpenForPermissionPosition = -1;
                Util.showAlertWithSettings(getActivity(), getString(R.string.required_permission_denied));
            }
        }  else if (requestCode == PERMISSIONS_REQUEST_TO_DETAILS) {
            if (grantResults.length == 0) { // EMPTY
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goToDetailedScreen(mOpenForPermissionPosition);
            } else {
                mOpenForPermissionPosition = -1;
                Util.showAlertWithSettings(getContext(), getString(R.string.permission_storage_denied));
            }
        }
    }
    //// Choose file methods
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openWithASF() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to content the app can open as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //Special intent for Samsung file manager
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent chooserIntent;
        // When the device offers the vendor pick action, the chooser is built around it and the
        // generic picker is added as an extra choice accepting any type. Otherwise only the
        // generic picker is used, narrowed to the MIME list.
        if (getActivity().getPackageManager().resolveActivity(sIntent, 0) != null){
            // it is device with samsung file manager
            intent.setType("*/*");
            chooserIntent = Intent.createChooser(sIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent});
        }
        else {
            intent.setType("application/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            chooserIntent = Intent.createChooser(intent, "Open file");
        }
        try {
            // Request code 42 is matched in onActivityResult. A missing handler is reported with a
            // toast instead of crashing.
            startActivityForResult(chooserIntent, 42);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }
    private void openFileDialogForPreKitKat() {
        // Regular expressions matched against file names, so only names ending in .pdf, .ppt or
        // .pptx are offered.
        String[] extensions = {".*\\.pdf",".*\\.ppt",".*\\.pptx"};
        OpenFileDialog fileDialog = new OpenFileDialog(this.getActivity())
                .setFilter(extensions)
                .setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
                    @Override
                    public void OnSelectedFile(String fileName) {
                        // The chosen path becomes a file Uri and starts the upload directly,
                        // without going through onActivityResult.
                        startUploadingService(Uri.fromFile(new File(fileName)));
                    }
                });
        fileDialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked: a cancel usually comes back with null data and is
        // skipped by the null check, and the isAdded check skips a fragment that is no longer
        // attached.
        switch (requestCode) {
            case 42:
                if (data != null) {
                    Uri fileUri = data.getData();
                    if (isAdded()) {
                        startUploadingService(fileUri);
                        Log.i("Presentain", "Uri: " + fileUri.toString());
                    }
                }
                break;
        }
    }
    private void stopProgressWithMessage(final String message) {
        // Posted to the UI thread because the upload service callback may not run on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingIndicator();
                showToast(message);
            }
        });
    }
    private void addProcessingItem(SeminarObject object) {
        // Subscribes to the new seminar's status channel before the row is added, so progress
        // events can update the row the adapter receives next.
        connectToProcessing(object.getId());
        adapter.addProcessingItem(object);
    }
    /**
     * A null id, meaning nothing is processing, does nothing. An attached shared connector just
     * subscribes to the extra channel; otherwise a new connector is built. Both paths run on new
     * threads.
     */
    private void connectToProcessing(final String seminarId) {
        if (seminarId != null) {
            if (VarConst._Processing_Connector != null && VarConst._Processing_Connector.isAttached()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VarConst._Processing_Connector.subscribeToChannel(seminarId);
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startProcessingConnection(seminarId);
                    }
                }).start();
            }
        }
    }
    private void startProcessingConnection(String seminarId) {
        // Replaces the app-wide connector in VarConst, so the previous instance is no longer
        // referenced here. Attach must come before subscribe and callback registration.
        VarConst._Processing_Connector = new ProcessingConnector();
        VarConst._Processing_Connector.attach();
        VarConst._Processing_Connector.subscribeToChannel(seminarId);
        VarConst._Processing_Connector.addCallback("status", new IProcessingCallback() {
            @Override
            public void onProgress(final ProcessingProgress progress) {
                // Progress is dropped while the fragment is not added; otherwise it is moved to
                // the UI thread because it changes list views.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateListItem(progress);
                        }
                    });
                }
            }
        });
    }
    private void updateListItem(final ProcessingProgress progress) {
        // Any status other than "failed" updates the row. When processed equals total, for example
        // 12 of 12, the list reloads, the connector detaches and a toast confirms.
        if (!"failed".equals(progress.getStatus())) {
            if (adapter != null) {
                adapter.updateItemProgress(progress);
            }
            if (progress.getSlidesCount() == progress.getSlidesProcessed()) {
                loadSeminars(true);
                detachConnector();
                showToast(getString(R.string.presentation_added));
            }
        } else {
            // A failed processing run shows a message, deletes the presentation on the server,
            // which also reloads the list on success, and detaches the connector.
            showMessage(getString(R.string.processing_failed));
            deletePresentation(progress.getSeminarId());
            detachConnector();
        }
    }
    /**
     * Returns the id of the first row in the processing state, or null when the list is null,
     * empty or has none, so only one seminar is watched per updateUi.
     */
    private String getIdIfProcessing() {
        String processingSeminarId = null;
        if (seminars != null && seminars.size() > 0) {
            for (SeminarObject seminar : seminars) {
                // status 2 marks a presentation that is still being processed
                if (seminar.getStatus() == SeminarObject.STATUS_PROCESSING) {
                    processingSeminarId = seminar.getId();
                    break;
                }
            }
        }
        return processingSeminarId;
    }
    private void reconnectSession(final int position) {
        // -1 means no pending row and is ignored.
        if (position != -1) {
            SeminarObject seminar = adapter.getItem(position);
            if (seminar != null) {
                String showcaseId = seminar.getRecordingSessionID();
                // Without a recording session id there is nothing to rejoin, so the dialog offers
                // the details screen instead, going through its storage check.
                if (showcaseId == null) {
                    showMessageWithActions(getString(R.string.error_showcase_loading_error),
                            getString(R.string.error_showcase_loading_message_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    goToDetailsWithPermission(position);
                                }
                            });
                } else {
                    // The viewed position is recorded before the request so onResume can refresh
                    // the row, and the seminar is stored in the shared VarConst field as well as
                    // in the intent.
                    showLoadingIndicator();
                    mOpenForPermissionPosition = -1;
                    mViewedPresentationPosition = position;
                    VarConst._Seminar = seminar;
                    final Intent intent = new Intent(getActivity(), SeminarActivity.class);
                    intent.putExtra("should_load_seminar", true);
                    intent.putExtra("com.lordetra.android.presentain.extra_seminar", seminar);
                    intent.putExtra("com.lordetra.android.presentain.EXTRA_IS_RECONNECTING", true);
                    AsyncHttpClient.JSONObjectCallback showcaseNameCallback = new AsyncHttpClient.JSONObjectCallback() {
                        @Override
                        public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                            // A network error or missing body hides the indicator and offers the
                            // details screen. Both this branch and the success branch post their
                            // view work to the UI thread.
                            if (e != null || jsonObject == null) {
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoadingIndicator();
                                            showMessageWithActions(
                                                    getString(R.string.error_showcase_loading_error),
                                                    "Open Presentation Details",
                                                    new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                goToDetailedScreen(position);
                                                            }
                                                        });
                                        }
                                    });
                                }
                            } else {
                                // The name defaults to null and the slide to 0 when absent. A
                                // parse error is only logged, and the activity still starts with
                                // whatever extras were set before it.
                                String name = null;
                                try {
                                    if (jsonObject.has("name")) {
                                        name = jsonObject.getString("name");
                                    }
                                    intent.putExtra("com.lordetra.android.presentain.extra_showcase_name", name);
                                    int slide = 0;
                                    if (jsonObject.has("current_slide")) {
                                        slide = jsonObject.getInt("current_slide");
                                    }
                                    intent.putExtra("com.lordetra.android.presentain.extra_current_slide", slide);
                                } catch (JSONException parseException) {
                                    parseException.printStackTrace();
                                }
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(intent);
                                            hideLoadingIndicator();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // The session id is substituted for the {id} placeholder to form the showcase
                    // endpoint, fetched as a GET that returns a JSON object.
                    String urlString = "https://service.example/api/v3/showcases/{id}.json".replace("{id}", showcaseId);
                    AsyncHttpRequest httpRequest = new AsyncHttpRequest(Uri.parse(urlString), "GET");
                    AsyncHttpClient.getDefaultInstance().executeJSONObject(httpRequest, showcaseNameCallback);
                }
            }
        }
    }
    /**
     * Clears the pending permission row and records the viewed row for onResume. Slide images are
     * cached in the background only while online, then the details screen opens with the seminar
     * also stored in VarConst.
     */
    private void goToDetailedScreen(int position) {
        if (position != -1) {
            mOpenForPermissionPosition = -1;
            mViewedPresentationPosition = position;
            SeminarObject seminar = adapter.getItem(position);
            if (seminar != null) {
                VarConst._Seminar = seminar;
                if (ConnectionHelper.isOnline()) {
                    new CacheImagesTask(getActivity(), VarConst._Seminar, null, null).execute();
                }
                Intent intent = new Intent(getActivity(), DetailedSeminarActivity.class);
                intent.putExtra("com.lordetra.android.presentain.extra_seminar", seminar);
                startActivity(intent);
            }
        }
    }
    protected void showLoadingIndicator() {
        showLoadingIndicator(null);
    }
    /**
     * Posted to the UI thread so it can be called from background callbacks. It hides the whole
     * refresh layout and the empty message while shown; a null text clears the message line.
     */
    protected void showLoadingIndicator(final String text) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PresentationsFragment.this.loadingIndicatorContainer != null) {
                        PresentationsFragment.this.loadingIndicatorContainer.setVisibility(View.VISIBLE);
                        PresentationsFragment.this.loadingIndicatorContainer.bringToFront();
                    }
                    if (PresentationsFragment.this.loadingMessage != null) {
                        PresentationsFragment.this.loadingMessage.setText(text);
                    }
                    if (PresentationsFragment.this.emptyView != null) {
                        PresentationsFragment.this.emptyView.setVisibility(View.GONE);
                    }
                    if (PresentationsFragment.this.pullRefreshLayout != null) {
                        PresentationsFragment.this.pullRefreshLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    /**
     * After posting the hide, it re-shows the indicator with the upload message when an upload is
     * still flagged. Both posts run in order on the UI thread, so the indicator stays up for the
     * whole upload.
     */
    protected void hideLoadingIndicator() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PresentationsFragment.this.loadingIndicatorContainer != null) {
                        PresentationsFragment.this.loadingIndicatorContainer.setVisibility(View.GONE);
                    }
                    if (PresentationsFragment.this.pullRefreshLayout != null) {
                        PresentationsFragment.this.pullRefreshLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (VarConst.isUploading) {
                showLoadingIndicator(getString(R.string.presentations_import_upload_spinner_message));
            }
        }
    }
    private void showContextPopup(View v, final int position, final SeminarObject seminar) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.presentations_list_item_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unknown menu items return false so the menu can handle them elsewhere; rename
                // and delete consume the click.
                switch (item.getItemId()) {
                    case R.id.menu_rename:
                        updateTitle(position, seminar.getId());
                        break;
                    case R.id.menu_delete:
                        confirmDeletePresentation(seminar.getId());
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        // Delete is offered for open rows and for rows flagged for deletion; rename only for open
        // rows.
        if (seminar.isOpenStatus() || seminar.isDelete()) {
            popup.getMenu().findItem(R.id.menu_delete).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_delete).setVisible(false);
        }
        if (seminar.isOpenStatus()) {
            popup.getMenu().findItem(R.id.menu_rename).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_rename).setVisible(false);
        }
        popup.show();
    }
    /**
     * The position indexes seminarsCollection's items, the same list the adapter shows,
     * placeholders included, so it matches the row the popup came from.
     */
    private void updateTitle(final int position, final String id) {
        final SeminarObject entity = seminarsCollection.getItems().get(position);
        final EditText textView = new EditText(getActivity());
        textView.setText(entity.getName());
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.rename) + ":")
                .setView(textView, 24, 0, 24, 0)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button's listener is replaced after show, because getButton returns null
        // before then and the default listener would close the dialog even on invalid input.
        Button positiveButton = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names shorter than four characters keep the dialog open with an error; for
                // example "abc" (3) is rejected and "abcd" (4) is sent.
                if (textView.getText().length() < 4) {
                    textView.setError(getString(R.string.minimum_4_chars));
                } else {
                    dialog.dismiss();
                    updatePresentationName(textView.getText().toString(), position, id);
                }
            }
        });
    }
    /**
     * Updates only the local row after the server accepted the rename, so no reload is needed.
     */
    private void updateNameOnList(final String seminarId, int position, String name) {
        if (adapter != null) {
            adapter.updateItemName(seminarId, position, name);
        }
    }
    /**
     * Offline, only the no-internet alert is shown. The id is passed twice, as the delete call's
     * signature takes it. On success the list reloads with the spinner; a non-success response or
     * failure hides the indicator and shows a message.
     */
    private void deletePresentation(final String id) {
        if (!ConnectionHelper.isOnline()) {
            MessageBox box = new MessageBox(getActivity());
            box.showNoInternetAlert();
        } else {
            showLoadingIndicator();
            Call<Boolean> call = RequestManager.getDefault().deletePresentation(
                    id, id, PreferenceHelper.getCurrentUserType(), PreferenceHelper.getAuthToken());
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    if (response.isSuccessful()) {
                        loadSeminars(true);
                        showToast(getString(R.string.deleted_presentation_success));
                    } else {
                        showMessage(getString(R.string.error_unknown));
                        hideLoadingIndicator();
                    }
                }
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    hideLoadingIndicator();
                    Log.i("Presentain", t.toString());
                    showMessage(getString(R.string.deleted_presentation_failed));
                }
            });
        }
    }
    /**
     * Same request pattern as delete, but success renames the row locally instead of reloading,
     * and the indicator is hidden before either outcome is shown.
     */
    private void updatePresentationName(final String name, final int position, final String seminarId) {
        if (!ConnectionHelper.isOnline()) {
            MessageBox box = new MessageBox(getActivity());
            box.showNoInternetAlert();
        } else {
            showLoadingIndicator();
            Call<Boolean> call = RequestManager.getDefault().updatePresentation(seminarId,
                    seminarId,
                    PreferenceHelper.getCurrentUserType(),
                    PreferenceHelper.getAuthToken(),
                    name);
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    hideLoadingIndicator();
                    if (response.isSuccessful()) {
                        updateNameOnList(seminarId, position, name);
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                }
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    hideLoadingIndicator();
                    Log.i("Presentain", t.toString());
                    showMessage(getString(R.string.update_presentation_failed));
                }
            });
        }
    }
    private void startUploadingService(Uri uri) {
        if (!ConnectionHelper.isOnline()) {
            MessageBox box = new MessageBox(getActivity());
            box.showNoInternetAlert();
        } else {
            showLoadingIndicator(getString(R.string.presentations_import_upload_spinner_message));
            // Stored before binding because the Uri is only read in onServiceConnected, which runs
            // after bindService returns.
            uploadingUri = uri;
            Intent intent = new Intent(getActivity(), AddPresentationService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running; the binding lasts
            // until unbindConnection.
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Clears the stored Uri and hides the indicator, which re-shows the upload message if the
     * upload flag is still set. It then releases the service binding.
     */
    private void unbindConnection() {
        uploadingUri = null;
        hideLoadingIndicator();
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
        }
    }
    /**
     * Casts the binder to the service's local binder, which works only for a service in the same
     * process. It registers result callbacks, records the analytics event, then starts the upload
     * with the stored Uri.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AddPresentationService.LocalBinder binder = (AddPresentationService.LocalBinder) service;
            uploadService = binder.getService();
            uploadService.addCallback(new IUploadPresentationCallback() {
                @Override
                public void onFailed(String reason) {
                    if (isAdded()) {
                        stopProgressWithMessage(reason);
                        unbindConnection();
                    }
                }
                @Override
                public void onUploadedSuccess(SeminarObject seminarObject) {
                    if (isAdded()) {
                        showToast(getString(R.string.uploading_success));
                        // With a returned seminar the new row is added and watched for processing;
                        // without one the whole list is reloaded to show it.
                        if (seminarObject != null) {
                            addProcessingItem(seminarObject);
                        } else {
                            loadSeminars(true);
                        }
                        unbindConnection();
                    }
                }
            });
            AnalyticsHelper.trackEvent(getActivity(), AnalyticsHelper.Events.UploadPresentation);
            uploadService.upload(uploadingUri);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service stops unexpectedly; the binding itself stays until
            // unbindConnection.
            uploadService = null;
        }
    };
    /**
     * The delete request runs only after the user confirms; cancel just closes the dialog.
     */
    private void confirmDeletePresentation(final String id) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirm_delete_presentation))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deletePresentation(id);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
    @Override
    public void onRefresh() {
        // Online, the list reloads without forcing the spinner, since the swipe gesture already
        // shows it; offline, the spinner is stopped and a toast comes from the connection helper.
        if (ConnectionHelper.isOnlineWithToast(getActivity())) {
            loadSeminars(false);
        } else {
            pullRefreshLayout.setRefreshing(false);
        }
    }
    //////////////////////// Tutorial ///////////////////////////////
    private class PresentationTutorial extends TutorialObject {
        public static final String COACH_MARK_PRESENTAINS_LIST = "PresentainList";

        public PresentationTutorial(String name) {
            super(name);
        }

        @Override
        public void initViews() {
            tutorialWidget = tutorialWidgetPresentations;
            tutorialRL = tutorialRLPresentations;
        }

        @Override
        public void initTutorial() {
            setTutorialText(getString(R.string.tut_tn_presentation));
            // Если есть след этап на данном View
            setTutorialNextStep(new Runnable() {
                @Override
                public void run() {
                    mListView.performItemClick(adapter.getView(0, null, null), 0, 0);
                    mListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });
                }
            });
            // Skipping also removes the touch blocking, but does not run the deferred row action.
            tutorialWidget.setSkipRunnable(new Runnable() {
                @Override
                public void run() {
                    mListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });
                }
            });
        }

        public void initPresentationTutorial() {
            // Nothing starts on an empty list, since the overlay needs a first row to point at.
            if (seminars != null && seminars.size() > 0) {
                startTutorial();
                if (isInTutorial()) {
                    mHandler.removeCallbacks(tutorialRunnable);
                    // Passes only down and up events to the list and consumes the rest, so a tap
                    // still reaches the row while drags cannot scroll it. The polling starts after
                    // 50 ms and then repeats every 100 ms.
                    mListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return motionEvent.getAction() != MotionEvent.ACTION_DOWN
                                    && motionEvent.getAction() != MotionEvent.ACTION_UP;
                        }
                    });
                    updateTutorialPosition();
                    mHandler.postDelayed(tutorialRunnable, 50);
                }
            }
        }

        public void updateTutorialPosition() {
            // getChildAt takes an index among the visible children, found here by subtracting the
            // header count from the first visible adapter position.
            int firstPosition = PresentationsFragment.this.mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            View wantedView = PresentationsFragment.this.mListView.getChildAt(firstPosition);
            if (wantedView != null) {
                final Rect locRect = new Rect();
                // The margin is the visible height of that row in its own coordinates, placing the
                // overlay just below it. Example: a 120 px row fully shown gives 0..120, a margin
                // of 120; half scrolled off it gives 60..120, a margin of 60.
                wantedView.getLocalVisibleRect(locRect);
                int top = locRect.bottom - locRect.top;
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) tutorialRL
                        .getLayoutParams();
                params.setMargins(0, top, 0, 0);
                tutorialRL.setLayoutParams(params);
            }
        }
    }
}
