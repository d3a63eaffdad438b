/*
 * Lets the user pick polls from a paged server list and hands the picks back to the calling screen
 * as the activity result. onCreate reads the preselected polls from the intent, wires the list,
 * and requests page 1; loadPolls fetches pages of 10, updateLocalData merges them into
 * pollsCollection, and updateUI refreshes the list and its loading footer. Scrolling to the bottom
 * asks for the next page while pollsCollection reports more. A broadcast receiver, registered only
 * between onResume and onPause, drives a connectivity overlay from socket status broadcasts.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.ConnectivityOverlayUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.PollsCollection;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectPollsActivity extends BaseActivity {

    /**
     * Holds every page loaded so far; the adapter reads its item list directly, so it must change
     * only on the UI thread before notifyDataSetChanged.
     */
    private PollsCollection pollsCollection = new PollsCollection();

    private PollsAdapter adapter;

    /**
     * The current selection, replaced in onCreate by the list passed in by the caller; getView
     * reads it to check boxes and the done button returns it.
     */
    private ArrayList<PollEntity> mSelectedPolls = new ArrayList<PollEntity>();

    private View loadingView;

    private ListView list;

    /**
     * True while a page request is in flight, so scroll events don't start a second request for
     * the same page.
     */
    private boolean loading;

    /**
     * Last requested page number, set at the start of loadPolls; updateLocalData reads it to tell
     * a fresh first page from an appended one.
     */
    private int page = 1;

    private ConnectivityOverlay mConnectionOverlay;

    /**
     * Maps the three socket status broadcasts to overlay states; any other action falls through
     * the switch and changes nothing.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
         public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.moc.android.presentain.faye_connected":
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_polls_activity);

        // Footer row shown under the list while more pages remain; updateUI adds and removes this
        // one instance.
        loadingView = getLayoutInflater().inflate(R.layout.list_item_loading, null);

        Intent i = getIntent();
        boolean showDialog = i.getBooleanExtra("com.lordetra.android.presentain.EXTRA_SHOW_DIALOG", false);

        // Polls already chosen by the caller start checked, because getView checks each row's box
        // by membership in this list.
        mSelectedPolls = i.getParcelableArrayListExtra("com.lordetra.android.presentain.EXTRA_POLLS");

        if (showDialog) {
            showInfoDialog();
        }

        TextView emptyMessage = (TextView) findViewById(R.id.empty_message);
        emptyMessage.setText(getString(R.string.no_polls_message));

        setupConnectivityOverlay();

        // The done button returns the current selection under the same extra key the caller used
        // to pass it in, then closes the screen.
        findViewById(R.id.action_btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                Bundle args = new Bundle();
                args.putParcelableArrayList("com.lordetra.android.presentain.EXTRA_POLLS", mSelectedPolls);
                i.putExtras(args);

                SelectPollsActivity.this.setResult(RESULT_OK, i);
                SelectPollsActivity.this.finish();
            }
        });

        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new PollsAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen; the zero checks skip the calls made before
                // the list has laid out any rows, and the loading flag blocks repeats while a page
                // is pending.
                if (!loading && visibleItemCount != 0 && (totalItemCount != 0) && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    if (pollsCollection.isHasNext()) {
                        loadPolls(page + 1);
                    }
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blocked polls can't be selected, so their taps are ignored before any state
                // changes.
                PollEntity poll = (PollEntity) parent.getItemAtPosition(position);
                if (poll.isBlocked()) {
                    return;
                }
                CheckBox cb = (CheckBox) view.findViewById(R.id.check_box);
                // The checkbox, the ListView's checked state and mSelectedPolls are flipped
                // together so the three stay in step; remove relies on PollEntity equality to find
                // the entry.
                cb.setChecked(!cb.isChecked());
                list.setItemChecked(position, cb.isChecked());
                if (cb.isChecked()) {
                    mSelectedPolls.add(poll);
                } else {
                    mSelectedPolls.remove(poll);
                }
            }
        });

        // The first page starts empty; the list fills when the response arrives.
        loadPolls(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are only handled while the
        // screen is in the foreground.
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("com.moc.android.presentain.faye_connected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_disconnected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_reconnecting");
        // Registered in onResume because onPause unregisters it, which keeps each register matched
        // by one unregister.
        registerReceiver(mConnectivityReceiver, connectivityFilter);
        // -- Update connectivity overlay state when the activity resumes
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        showActionTextButton(R.string.done);
    }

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
                // Closing the overlay is left to the user; no status change hides it again.
                overlay.setVisibility(View.GONE);
            }
        });
        // Starts hidden; updateConnectivityOverlay shows it only when the status is not online.
        mConnectionOverlay.setVisibility(View.GONE);
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    /**
     * The null check covers calls that come before setupConnectivityOverlay has found the view. An
     * offline or reconnecting status makes the overlay visible, an online status only updates its
     * text, so once shown it stays until its button is pressed.
     */
    private void updateConnectivityOverlay(ConnectivityOverlay.Status status) {
        if (mConnectionOverlay != null) {
            if (!status.isOnline() && mConnectionOverlay.getVisibility() != View.VISIBLE) {
                mConnectionOverlay.setVisibility(View.VISIBLE);
            }
            mConnectionOverlay.setStatus(status);
        }
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.select_polls_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Each call asks for ten items of the given page, using the stored token and user; the
     * response is handled on the main thread by the Retrofit callback.
     */
    private void loadPolls(int page) {
        this.page = page;

        loading = true;

        Call<JsonElement> call = RequestManager.getDefault().getPolls(
                PreferenceHelper.getAuthToken(),
                PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getCurrentUserId(),
                page, 10);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    PollsCollection collection = PollsCollection.fromGson(response.body());
                    // A body that parses to null leaves local data unchanged, but updateUI still
                    // runs.
                    updateLocalData(collection);
                    updateUI();
                } else {
                    showError();
                }
                // Cleared only after the UI update, so a scroll event fired by
                // notifyDataSetChanged can't trigger a request before the new page is merged.
                loading = false;
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loading = false;
                // Any failed page, not just the first, ends in the error dialog that closes the
                // screen.
                showError();
            }
        });
    }

    /**
     * Page 1 replaces everything, later pages append. For example page 1 with 10 items then page 2
     * with 4 gives 14 items, and hasNext takes page 2's value. The blocked-questions flag, once
     * set by any page, stays set until the next reset.
     */
    private void updateLocalData(PollsCollection receivedPolls) {
        if (receivedPolls != null) {
            if (page == 1) {
                resetLocalData();
            }
            pollsCollection.getItems().addAll(receivedPolls.getItems());
            pollsCollection.setHasNext(receivedPolls.isHasNext());

            if (receivedPolls.isBlocked_questions()) {
                pollsCollection.setBlocked_questions(true);
            }
        }
    }

    private void resetLocalData() {
        pollsCollection.getItems().clear();
        pollsCollection.setBlocked_questions(false);
        pollsCollection.setHasNext(false);
    }

    /**
     * An empty result shows the empty message and leaves the footer and adapter untouched;
     * otherwise the footer follows hasNext, so the spinner row disappears after the last page.
     */
    private void updateUI() {
        if (pollsCollection.getItems() == null || pollsCollection.getItems().size() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
            if (pollsCollection.isHasNext()) {
                if (list.getFooterViewsCount() == 0) {
                    // Added as non-selectable so tapping the spinner row never reaches the item
                    // click listener.
                    list.addFooterView(loadingView, null, false);
                }
            } else {
                if (list.getFooterViewsCount() > 0) {
                    list.removeFooterView(loadingView);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void showEmptyView() {
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.list).setVisibility(View.VISIBLE);
    }

    /**
     * The dialog can't be dismissed by back or outside taps, so its OK button, which finishes the
     * activity, is the only way out.
     */
    private void showError() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_no_polls)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectPollsActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Adapter over pollsCollection's items with two row layouts: ordinary selectable polls and,
     * for blocked polls, an info row with an upgrade button.
     */
    private class PollsAdapter extends BaseAdapter {

        private static final int ITEM_POLL = 0;
        private static final int ITEM_BLOCKED_INFO = 1;

        @Override
        public int getCount() {
            return pollsCollection.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return pollsCollection.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because polls have no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case ITEM_POLL:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.list_item_poll, parent, false);
                    }
                    CheckBox cb = (CheckBox) convertView.findViewById(R.id.check_box);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    PollEntity poll = (PollEntity) getItem(position);
                    title.setText(poll.getTitle());
                    // Rows are recycled, so the checkbox is reset from the selection list on every
                    // bind instead of keeping a stale state.
                    boolean contains = mSelectedPolls.contains(poll);
                    cb.setChecked(contains);
                    // Before Honeycomb the row background also marks selection, since older list
                    // rows don't show checked state themselves.
                    if (!Util.hasHoneycomb()) {
                        toggleItemSelection(convertView, contains);
                    }
                    if (poll.isBlocked()) {
                        cb.setVisibility(View.GONE);
                        convertView.setBackgroundResource(R.color.blocked_info_item_sub_bg);
                    } else {
                        cb.setVisibility(View.VISIBLE);
                        convertView.setBackgroundResource(R.drawable.list_item_selector);
                    }
                    break;
                case ITEM_BLOCKED_INFO:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.list_item_blocked_info, parent, false);
                    }
                    TextView infoMsg = (TextView) convertView.findViewById(R.id.info_message);
                    TextView blockedMsg = (TextView) convertView.findViewById(R.id.blocked_message);
                    infoMsg.setText(R.string.blocked_polls_message);
                    blockedMsg.setText(R.string.blocked_polls);
                    Button upgrade = (Button) convertView.findViewById(R.id.btn_upgrade);
                    // A new listener is set on every bind so a recycled row always opens the
                    // upgrade dialog for this activity.
                    upgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.showUpgradePlanDialog(SelectPollsActivity.this);
                        }
                    });
                    break;
            }
            return convertView;
        }

        private void toggleItemSelection(View container, boolean selected) {
            if (selected) {
                container.setBackgroundColor(ContextCompat.getColor(SelectPollsActivity.this, R.color.pressed));
            } else {
                container.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            PollEntity poll = (PollEntity) getItem(position);
            // A row is disabled only when its poll is blocked and its id is the string "-1"; a
            // blocked poll with id "7" stays enabled, and the click listener then ignores it.
            return !poll.isBlocked() || !String.valueOf(-1).equals(poll.getId());
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two constants returned by getItemViewType so the list keeps a
            // separate recycle pool per layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            PollEntity poll = (PollEntity) getItem(position);
            // The row layout is chosen from the poll itself, so every blocked poll gets the info
            // row rather than a checkbox row.
            return poll.isBlocked() ? ITEM_BLOCKED_INFO : ITEM_POLL;
        }
    }
}
