/*
 * Shows a scrollable list of polls in two sections, "selected" polls (preselected or started here)
 * and "other" polls fetched from the server page by page, and lets the user start, close or
 * restart a poll and toggle its chart. Each such action is reported to an IPollUsage listener. Two
 * PollItem lists back the inner PollsAdapter, and the isShownPoll flag lets only one poll be
 * active at a time. setActivity must run before show, hide or any tap, because it loads the
 * animations and provides strings and back-press handling. setPollsListener must run before any
 * poll is started or closed. setPreselectedPolls and loadOtherPolls fill the lists.
 */
package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.PollsCollection;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollsWidget extends RelativeLayout {

    /**
     * Every poll action calls this listener without a null check, so it must be set before the
     * user can start or close a poll.
     */
    private IPollUsage pollsListener;

    private LinearLayout pLL;
    private ListView pList;
    private Button pButton;

    private Animation enterAnimation;
    private Animation exitAnimation;

    private Context context;
    private Activity activity;
    /**
     * Set while a poll is active; each start path returns early while it is true, which keeps a
     * second poll from starting.
     */
    private boolean isShownPoll = false;

    private EasyListAdapter adapter;

    private View.OnClickListener answeredListener;

    private int currentQ;

    /**
     * Rows of the selected section; addOtherPolls, setPreselectedPolls and tappedStartOtherPoll
     * keep each id in only one of these two lists.
     */
    private List<PollItem> mSelectedPolls = new ArrayList<>();
    private List<PollItem> mOtherPolls = new ArrayList<>();

    /**
     * Set when a page request starts and cleared in both callbacks, so repeated onScroll calls
     * don't send overlapping requests.
     */
    private boolean mIsLoadingPolls;
    /**
     * Last page that loaded successfully; the next scroll-triggered request asks for this value
     * plus one.
     */
    private int mCurrentPage;
    /**
     * Accumulates the entities of every loaded page for findPollEntityById; loadOtherPolls and
     * clearPolls leave it as is.
     */
    private PollsCollection mPollsCollection = new PollsCollection();

    /**
     * Ids in this list send a loaded poll to the selected section instead of the other section.
     */
    private List<PollEntity> mPreselectedPolls = new ArrayList<>();

    /**
     * View type ids handed to ListView; they must stay within 0..3 to match getViewTypeCount
     * returning 4.
     */
    private static int LIST_ITEM_LABEL_SELECTED = 0;
    private static int LIST_ITEM_POLL_SELECTED = 1;
    private static int LIST_ITEM_LABEL_OTHER = 2;
    private static int LIST_ITEM_POLL_OTHER = 3;

    public PollsWidget(Context context) {
        super(context);
        initViews(context);

    }

    public PollsWidget(Context context, AttributeSet attr){
        super(context, attr);
        initViews(context);
    }

    public PollsWidget(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
        initViews(context);
    }

    /**
     * Called from every constructor after super(). Field initializers such as closeAllListener and
     * the poll lists have already run at that point, so they are non-null here. The layout is
     * inflated straight into this view, and the action button and adapter are wired up.
     */
    public void initViews(Context context){
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.polls, this, true);
        pLL = (LinearLayout) findViewById(R.id.ll_polls_title);
        pList = (ListView) findViewById(R.id.selected_polls_list);
        pButton = (Button) findViewById(R.id.polls_action);
        pButton.setOnClickListener(closeAllListener);
        pLL.setVisibility(View.VISIBLE);
        pList.setVisibility(View.VISIBLE);

        adapter = new PollsAdapter(context);
        pList.setAdapter(adapter);
        pList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last row is visible: for example first 15 + visible
                // 5 >= total 20 triggers it. Zero counts skip calls made while the list is empty
                // or not yet laid out.
                if (!mIsLoadingPolls && visibleItemCount != 0 && totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // hasNext comes from the last page response, so paging stops once the server
                    // reports no further page.
                    if (mPollsCollection.isHasNext()) {
                        loadPolls(mCurrentPage + 1);
                    }
                }
            }
        });
    }

    /**
     * Needs the enter animation that setActivity loads.
     */
    public void show(){
        this.setVisibility(View.VISIBLE);
        this.startAnimation(enterAnimation);
    }

    /**
     * Closes the first selected poll. It clears the selection and chart state and marks results as
     * available, so a later Start shows results. It then resets the active flag and tells the
     * listener. If no poll is selected, nothing changes, not even isShownPoll.
     */
    public void closePoll(){
        if (mSelectedPolls == null || mSelectedPolls.size() == 0) {
            return;
        }
        for (PollItem pi : mSelectedPolls) {
            if (pi.isSelected()) {
                pi.setSelected(false);
                pi.setShowingChart(false);
                pi.setHasResults(true);
                isShownPoll = false;
                pollsListener.onClosePoll();
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Selects initial poll from list given by {@code pollId} and tells to listener about it
     *
     * @param pollId id of selected poll
     */
    public void startInitialPoll(String pollId) {
        if (isShownPoll) {
            // there is an active poll on screen
            return;
        }

        // Only the selected section is searched; an id found only among other polls, or not found
        // at all, leaves everything unchanged and the listener is not called.
        PollItem poll = null;
        for (int i = 0; i < mSelectedPolls.size(); i++) {
            PollItem item = mSelectedPolls.get(i);
            if (item.getId().equals(pollId)) {
                poll = item;
                break;
            }
        }

        if (poll != null) {
            isShownPoll = true;
            poll.setSelected(true);
            poll.setShown(true);
            pollsListener.onShowPoll(poll.getId());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the ids of every poll started in this session. Other polls started here were moved
     * into the selected list, so they are included. The view is then hidden through the exit
     * animation.
     */
    public void hide(){
        ArrayList<String> ids = new ArrayList<>();
        for (PollItem poll : mSelectedPolls) {
            if (poll.isShown()) {
                ids.add(poll.getId());
            }
        }
        PreferenceHelper.setShowedPollIdList(ids);
        this.startAnimation(exitAnimation);
    }

    /**
     * Requests one page of 10 polls using the stored auth token, user type and user id. On success
     * the entities are appended to the collection, hasNext and the page number are updated, and
     * the polls are routed into the sections.
     */
    private void loadPolls(int page) {
        mIsLoadingPolls = true;
        Call<JsonElement> call = RequestManager.getDefault().getPolls(
                PreferenceHelper.getAuthToken(), PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getCurrentUserId(), page, 10);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // An unsuccessful response leaves mCurrentPage unchanged, so the next scroll to
                // the end retries the same page.
                if (response.isSuccessful()) {
                    PollsCollection collection = PollsCollection.fromGson(response.body());
                    mPollsCollection.getItems().addAll(collection.getItems());
                    mPollsCollection.setHasNext(collection.isHasNext());
                    mCurrentPage = page;
                    // Preselected ids among the new entities go to the selected section; the rest
                    // go to the other section.
                    addOtherPolls(collection.getItems());
                    adapter.notifyDataSetChanged();
                }
                // Cleared on success and on error responses alike, and also in onFailure, so
                // paging can resume.
                mIsLoadingPolls = false;
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                mIsLoadingPolls = false;
            }
        });
    }

    /**
     * The activity is kept for string lookups and the back press; the animations loaded here are
     * used by show and hide.
     */
    public void setActivity(Activity act){
        this.activity = act;
        enterAnimation = AnimationUtils.loadAnimation(activity, R.anim.dialog_enter);
        exitAnimation = AnimationUtils.loadAnimation(activity, R.anim.dialog_exit);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // The view becomes GONE only after the exit animation ends, so hide visibly slides
                // out before it stops taking space.
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }
        });
    }

    public void setPollsListener(IPollUsage listener){
        this.pollsListener = listener;
    }

    /**
     * The action button leaves through the activity's back handling; it needs setActivity to have
     * run.
     */
    private OnClickListener closeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    };

    /**
     * Skips blocked polls and ids already in either section. Because the id sets grow inside the
     * loop, duplicates within one batch are skipped too: with preselected {A} and input A, B, B, A
     * goes to selected and B goes to other once. A non-null result id marks the poll as having
     * results.
     */
    public void addOtherPolls(List<PollEntity> otherPolls) {
        if (otherPolls == null || otherPolls.size() <= 0) {
            return;
        }

        // Snapshots of the current ids, extended as polls are added below.
        Set<String> selectedIds = selectedIds();
        Set<String> otherIds = otherIds();

        for (PollEntity entity : otherPolls) {
            if (entity.isBlocked() || selectedIds.contains(entity.getId()) || otherIds.contains(entity.getId())) {
                continue;
            }

            PollItem pi = new PollItem(entity.getTitle(), entity.getId());
            if (entity.getPollResultId() != null) {
                pi.setHasResults(true);
            }
            if (preselectedIds().contains(pi.getId())) {
                mSelectedPolls.add(pi);
                selectedIds.add(pi.getId());
            } else {
                mOtherPolls.add(pi);
                otherIds.add(pi.getId());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the preselected list, appends every missing preselected poll to the selected
     * section and removes those ids from the other section. Selected polls absent from the new
     * list stay where they are. polls must not be null, since ArrayList.addAll throws on null.
     */
    public void setPreselectedPolls(List<PollEntity> polls) {

        mPreselectedPolls.clear();
        mPreselectedPolls.addAll(polls);

        Set<String> selectedIds = selectedIds();

        //iterate over preselected polls and add polls which are not added yet
        for (PollEntity entity : mPreselectedPolls) {
            if (!selectedIds.contains(entity.getId())) {
                PollItem pi = new PollItem(entity.getTitle(), entity.getId());
                if (entity.getPollResultId() != null) {
                    pi.setHasResults(true);
                }
                mSelectedPolls.add(pi);
                selectedIds.add(pi.getId());
            }
        }

        //iterate over other polls and delete those which in selected polls
        Iterator<PollItem> iterator = mOtherPolls.iterator();
        while(iterator.hasNext()){
            PollItem item = iterator.next();
            if (selectedIds.contains(item.getId())) {
                iterator.remove();
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh set on each call, so callers that add to the returned set don't change the
     * lists.
     */
    private Set<String> selectedIds() {
        Set<String> selectedIds = new HashSet<>();
        for (PollItem pi : mSelectedPolls) {
            selectedIds.add(pi.getId());
        }
        return selectedIds;
    }

    /**
     * Rebuilt from the preselected entities on each call; addOtherPolls calls it once per entity.
     */
    private Set<String> preselectedIds() {
        Set<String> selectedIds = new HashSet<>();
        for (PollEntity pi : mPreselectedPolls) {
            selectedIds.add(pi.getId());
        }
        return selectedIds;
    }

    /**
     * Fresh set of the other section's ids, built the same way as selectedIds.
     */
    private Set<String> otherIds() {
        Set<String> otherIds = new HashSet<>();
        for (PollItem pi : mOtherPolls) {
            otherIds.add(pi.getId());
        }
        return otherIds;
    }

    /**
     * Clears only the other section and reloads from page 1. The selected polls are kept, so
     * addOtherPolls filters their ids out of the new results.
     */
    public void loadOtherPolls() {
        mOtherPolls.clear();
        adapter.notifyDataSetChanged();
        loadPolls(1);
    }

    /**
     * Empties both sections and ends any active poll. The preselected list and loaded collection
     * remain, so later addOtherPolls calls still route preselected ids into the selected section.
     */
    public void clearPolls() {
        isShownPoll = false;
        if (mSelectedPolls != null) {
            mSelectedPolls.clear();
        }

        if (mOtherPolls != null) {
            mOtherPolls.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search over all loaded entities; returns null when the id never arrived in a loaded
     * page.
     */
    private PollEntity findPollEntityById(String id) {
        PollEntity result = null;
        for (PollEntity pe : mPollsCollection.getItems()) {
            if (pe.getId().equals(id)) {
                result = pe;
                break;
            }
        }
        return result;
    }

    /**
     * Per-row state: isSelected marks the active poll, isShowingChart holds the chart toggle,
     * hasResults chooses results over a new run, and isShown records a start during this session
     * for hide.
     */
    private class PollItem {
        private String text;
        private String id;
        private boolean isSelected;
        private boolean isShowingChart;
        private boolean hasResults;
        private boolean isShown;

        public PollItem(String text, String id) {
            this.text = text;
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isShown() {
            return isShown;
        }

        public void setShown(boolean value) {
            isShown = value;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public boolean isShowingChart() {
            return isShowingChart;
        }

        public void setShowingChart(boolean showingChart) {
            isShowingChart = showingChart;
        }

        public boolean hasResults() {
            return hasResults;
        }

        public void setHasResults(boolean hasResults) {
            this.hasResults = hasResults;
        }
    }

    /**
     * Flattens both lists into one ListView. With no other polls there are no labels and the rows
     * are just the selected polls. Otherwise the order is label, selected polls, label, other
     * polls.
     */
    private class PollsAdapter extends EasyListAdapter {

        public PollsAdapter(Context context) {
            super(context);
        }

        /**
         * Example with 2 selected and 3 other polls: position 0 is a label (null), 1–2 map to
         * selected 0–1, 3 is a label (null), and 4–6 map to other 0–2, so position 5 gives 5-2-2 =
         * 1. Callers must handle null for labels.
         */
        @Override
        public PollItem getItem(int position) {
            PollItem item = null;
            if (mOtherPolls.size() == 0) {
                item = mSelectedPolls.get(position);
            } else {
                if (position == 0) {

                } else if (position <= mSelectedPolls.size()) { //has label
                    item = mSelectedPolls.get(position - 1);
                } else if (position == mSelectedPolls.size() + 1) {

                } else {
                    item = mOtherPolls.get(position - mSelectedPolls.size() - 2);
                }
            }
            return item;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getCount() {
            // 2 selected and 0 other give 2 rows; 2 and 3 give 3+2+2 = 7. With no selected polls
            // but some other ones, both labels still appear.
            return mOtherPolls.size() == 0 ? mSelectedPolls.size() : mOtherPolls.size() + mSelectedPolls.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same boundaries as getItem; selected rows are positions 1 through
            // mSelectedPolls.size().
            return mOtherPolls.size() == 0 ? LIST_ITEM_POLL_SELECTED :
                    position == 0 ? LIST_ITEM_LABEL_SELECTED :
                            position < mSelectedPolls.size() + 1 ? LIST_ITEM_POLL_SELECTED :
                                    position == mSelectedPolls.size() + 1 ? LIST_ITEM_LABEL_OTHER :
                                            LIST_ITEM_POLL_OTHER;
        }

        /**
         * Inflates only when there is no recycled view. The holder and its click listener are
         * created once and kept as the view's tag. Since getItemViewType sorts recycled views by
         * layout, the tag always has the holder type that matches.
         */
        private View getOtherPollItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.seminar_other_poll_item, parent, false);
                OtherPollItemHolder holder = new OtherPollItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.poll_title);
                holder.startButton = (Button) convertView.findViewById(R.id.start);
                holder.assignListeners();
                convertView.setTag(holder);
            }
            return convertView;
        }

        private void updateOtherPollItemView(View convertView, int position) {
            OtherPollItemHolder holder = (OtherPollItemHolder) convertView.getTag();
            PollItem poll = getItem(position);
            if (poll == null) {
                return;
            }
            holder.title.setText(poll.getText());
            // Refreshed on every bind, so the reused listener resolves the poll now shown in this
            // row.
            holder.itemPosition = position;
        }

        private View getPollItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.seminar_poll_item, parent, false);
                PollItemHolder holder = new PollItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.poll_title);
                holder.start = (Button) convertView.findViewById(R.id.start);
                holder.itemContent = convertView.findViewById(R.id.poll_item_content);
                holder.pollActionsButtons = convertView.findViewById(R.id.poll_action_buttons);
                holder.showChartButton = (Button) convertView.findViewById(R.id.show_chart_button);
                holder.closePollButton = (Button) convertView.findViewById(R.id.close_poll_button);
                holder.pollResultsActionButtons = convertView.findViewById(R.id.poll_action_buttons_2);
                holder.restartPollButton = (Button) convertView.findViewById(R.id.restart_poll_button);
                holder.closeResultsButton = (Button) convertView.findViewById(R.id.close_results_button);

                holder.assignListeners();

                convertView.setTag(holder);
            }
            return convertView;
        }

        private void updatePollItemView(View convertView, int position) {
            PollItemHolder holder = (PollItemHolder) convertView.getTag();
            PollItem poll = getItem(position);
            if (poll == null) {
                return;
            }
            holder.title.setText(poll.getText());
            holder.itemPosition = position;
            // Applies the poll's selected, results and chart state to the row's buttons.
            holder.updateViewState(poll, isShownPoll);
        }

        private View getPollSectionHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_poll_section_header, parent, false);
                PollSectionHeaderHolder holder = new PollSectionHeaderHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            return convertView;
        }

        /**
         * Picks the layout by view type; both label types share the header layout and differ only
         * in their text.
         */
        @Override
        protected View inflateItem(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == LIST_ITEM_POLL_SELECTED) {
                convertView = getPollItemView(position, convertView, parent);
                updatePollItemView(convertView, position);
            } else if (viewType == LIST_ITEM_POLL_OTHER) {
                convertView = getOtherPollItemView(position, convertView, parent);
                updateOtherPollItemView(convertView, position);
            } else if (viewType == LIST_ITEM_LABEL_OTHER) {
                convertView = getPollSectionHeaderView(position, convertView, parent);
                PollSectionHeaderHolder holder = (PollSectionHeaderHolder) convertView.getTag();
                holder.text.setText(R.string.seminar_polls_section_other);
            } else if (viewType == LIST_ITEM_LABEL_SELECTED) {
                convertView = getPollSectionHeaderView(position, convertView, parent);
                PollSectionHeaderHolder holder = (PollSectionHeaderHolder) convertView.getTag();
                holder.text.setText(R.string.seminar_polls_section_selected);
            }
            return convertView;
        }
    }

    class PollSectionHeaderHolder {
        TextView text;
    }

    /**
     * The listener is created once per holder and reads itemPosition when the tap happens, not
     * when the listener is created.
     */
    class OtherPollItemHolder {
        int itemPosition;
        TextView title;
        Button startButton;

        void assignListeners() {
            if (startButton != null){
                startButton.setOnClickListener(mOnClickListener);
            }
        }

        OnClickListener mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedStartOtherPoll(OtherPollItemHolder.this);
            }
        };
    }

    /**
     * Moves the poll from 'other' section into 'selected' and starts it
     */
    private void tappedStartOtherPoll(OtherPollItemHolder holder) {
        if (isShownPoll) {
            // There is active poll on screen
            return;
        }
        // itemPosition comes from the last bind, which points at an other-section row.
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        // Looked up before the move; it is null if the poll never came from a loaded page, and is
        // passed on to onSelectOtherPoll as it is.
        final PollEntity entity = findPollEntityById(poll.getId());
        isShownPoll = true;
        poll.setSelected(true);
        mSelectedPolls.add(poll);
        mOtherPolls.remove(poll);
        // Example: selected grows from 2 to 3, so position 3 is the last selected row below its
        // label. If no other polls remain, the labels vanish and that row moves to position 2.
        int position = mSelectedPolls.size();
        if (position > 0 && mOtherPolls.size() == 0) {
            // we deleted the last item, scroll to the previous one
            position--;
        }
        pList.smoothScrollToPosition(position);
        // The listener hears about the selection before it is asked to show the poll.
        pollsListener.onSelectOtherPoll(entity);
        pollsListener.onShowPoll(poll.getId());
        poll.setShown(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes one visible row without a full notifyDataSetChanged. The child index is the
     * position minus the first visible position, for example 7 - 5 = 2. Labels, other rows and
     * off-screen rows, where getChildAt returns null, are skipped.
     */
    private void updatePollItemViewAtPosition(int position) {
        if (position < 0) {
            return;
        }
        int viewType = adapter.getItemViewType(position);
        if (viewType != LIST_ITEM_POLL_SELECTED) {
            return;
        }
        PollItem poll = (PollItem) adapter.getItem(position);
        if (poll == null) {
            return;
        }
        int firstListItemPosition = pList.getFirstVisiblePosition();
        int childIndex = position - firstListItemPosition;
        View v = pList.getChildAt(childIndex);
        if (v != null) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof PollItemHolder) {
                ((PollItemHolder) tag).updateViewState(poll, isShownPoll);
            }
        }
    }

    private class PollItemHolder {
        int itemPosition;
        TextView title;
        Button start;
        View itemContent;
        View pollActionsButtons;
        Button showChartButton;
        Button closePollButton;
        View pollResultsActionButtons;
        Button restartPollButton;
        Button closeResultsButton;


        /**
         * Shows one of three button groups, then sets the chart label from isShowingChart and
         * labels Start as results when the poll has results.
         */
        void updateViewState(PollItem poll, boolean isPollShowing) {
            setContentVisibility(poll);
            showChartButton.setText(poll.isShowingChart() ? R.string.hide_chart : R.string.show_chart);
            //start button
            if (poll.hasResults()) {
                start.setText(activity.getString(R.string.poll_results));
            } else {
                start.setText(activity.getString(R.string.start));
            }
        }

        /**
         * Not selected shows the normal row content. Selected with results shows the results
         * buttons, and selected without results shows the running-poll buttons.
         */
        void setContentVisibility(PollItem poll) {
            if (!poll.isSelected()) {
                showItemContent();
            } else if (poll.hasResults()) {
                showPollResultsActionButtons();
            } else {
                showPollActionButtons();
            }
        }

        /**
         * Listeners are attached once per inflated view; the null checks skip any button the
         * layout lacks.
         */
        void assignListeners() {
            if (start != null){
                start.setOnClickListener(onStartButtonTapped);
            }
            if (showChartButton != null) {
                showChartButton.setOnClickListener(onShowChartButtonTapped);
            }
            if (restartPollButton != null) {
                restartPollButton.setOnClickListener(onRestartPollButtonTapped);
            }
            if (closePollButton != null) {
                closePollButton.setOnClickListener(onClosePollButtonTapped);
            }
            if (closeResultsButton != null) {
                closeResultsButton.setOnClickListener(onCloseResultsButtonTapped);
            }
        }

        void showPollActionButtons() {
            itemContent.setVisibility(GONE);
            pollResultsActionButtons.setVisibility(GONE);
            pollActionsButtons.setVisibility(VISIBLE);
        }

        void showPollResultsActionButtons() {
            itemContent.setVisibility(GONE);
            pollResultsActionButtons.setVisibility(VISIBLE);
            pollActionsButtons.setVisibility(GONE);
        }

        void showItemContent() {
            itemContent.setVisibility(VISIBLE);
            pollResultsActionButtons.setVisibility(GONE);
            pollActionsButtons.setVisibility(GONE);
        }

        View.OnClickListener onStartButtonTapped = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedStartButton(PollItemHolder.this);
            }
        };

        View.OnClickListener onShowChartButtonTapped = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedShowChartButton(PollItemHolder.this);
            }
        };

        View.OnClickListener onRestartPollButtonTapped = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedRestartPollButton(PollItemHolder.this);
            }
        };

        View.OnClickListener onClosePollButtonTapped = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedClosePollButton(PollItemHolder.this);
            }
        };

        View.OnClickListener onCloseResultsButtonTapped = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tappedCloseResultsButton(PollItemHolder.this);
            }
        };
    }

    /**
     * This function call when user has tapped "Start" button
     */
    private void tappedStartButton(PollItemHolder holder) {
        if (isShownPoll) {
            // There is active poll on screen
            return;
        }
        // Resolves the poll from the position of the last bind.
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        isShownPoll = true;
        poll.setSelected(true);
        // Updates the holder's views directly instead of rebinding through the adapter. A poll
        // with results opens its charts, and one without results starts a new run.
        if (poll.hasResults()) {
            holder.showPollResultsActionButtons();
            pollsListener.onShowPollCharts(poll.getId());
        } else {
            holder.showPollActionButtons();
            pollsListener.onShowPoll(poll.getId());
        }
        // Recorded so hide stores this id.
        poll.setShown(true);
    }

    /**
     * This function call when user has tapped "Show/Hide chart" button
     */
    private void tappedShowChartButton(PollItemHolder holder) {
        // Toggles the chart whether or not a poll is active, keeping the flag, label and listener
        // call in step.
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        if (poll.isShowingChart()) {
            // hide
            poll.setShowingChart(false);
            holder.showChartButton.setText(R.string.show_chart);
            pollsListener.onHidePollCharts(poll.getId());
        } else {
            poll.setShowingChart(true);
            // show
            holder.showChartButton.setText(R.string.hide_chart);
            pollsListener.onShowPollCharts(poll.getId());
        }
    }

    /**
     * This function call when user has tapped "Restart" button
     */
    private void tappedRestartPollButton(PollItemHolder holder) {
        // Runs the poll again and clears hasResults so the row shows the running-poll buttons;
        // isShownPoll stays set.
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        pollsListener.onShowPoll(poll.getId());
        poll.setHasResults(false);
        holder.showPollActionButtons();
    }

    /**
     * This function call when user has tapped "Close" button
     */
    private void tappedClosePollButton(PollItemHolder holder) {
        // Ends the active poll and marks it as having results, so the next Start shows charts. The
        // chart toggle and its label are reset here.
        isShownPoll = false;
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        poll.setSelected(false);
        poll.setHasResults(true);
        pollsListener.onClosePoll();
        poll.setShowingChart(false);
        holder.showChartButton.setText(R.string.show_chart);
        adapter.notifyDataSetChanged();
    }

    /**
     * This function call when user has tapped "Close" (x) button
     */
    private void tappedCloseResultsButton(PollItemHolder holder) {
        // Same as closing a poll, except the chart state and its label are left unchanged.
        isShownPoll = false;
        PollItem poll = (PollItem) adapter.getItem(holder.itemPosition);
        poll.setSelected(false);
        poll.setHasResults(true);
        pollsListener.onClosePoll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Callbacks through which the host reacts to poll actions in this widget.
     */
    public interface IPollUsage {
        public void onSelectOtherPoll(PollEntity poll);

        public void onShowPoll(String pollId);

        public void onClosePoll();

        public void onShowPollCharts(String pollId);

        public void onHidePollCharts(String pollId);

        public void onHide();
    }
}
