/*
 * Shows the signed-in user's polls as a paged list fetched through RequestManager, with
 * pull-to-refresh, endless scrolling, a per-row popup to edit, delete or start a poll, and a
 * button to create one. loadQuestions fetches page 1 and loadMoreQuestions fetches later pages of
 * 10. Both pass the result to processLoadedQuestions, which merges it into questionCollection, and
 * then updateUi binds that collection to the list, footer and scroll listener. The fields loading,
 * page, questionCollection and isBlockedQuestions are shared across these callbacks. onResume
 * registers the connectivity receiver and starts a full reload, and onPause unregisters the
 * receiver.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordetra.android.presentain.activities.QuestionDetailsActivity;
import com.lordetra.android.presentain.adapters.QuestionsAdapter;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.PollsCollection;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnRefreshListener so that the swipe gesture on mPullRefreshLayout calls onRefresh.
 */
public class QuestionsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{

    private QuestionsAdapter adapter;
    /**
     * True while a page request from loadQuestions or loadMoreQuestions is in flight. The scroll
     * listener checks it so that only one page request runs at a time.
     */
    private boolean loading;
    private TextView emptyView;
    /**
     * Full-screen progress view. While it is visible, taps on the add button are ignored.
     */
    private View loadingIndicator;
    private ListView mListView;
    /**
     * The list shown on screen, holding every loaded page plus any "Banner" placeholder. It is
     * created lazily in processLoadedQuestions and shared with the adapter, so row positions index
     * this list and not the server's items.
     */
    private PollsCollection questionCollection;
    /**
     * Footer row that stays attached to the list while the server reports more pages.
     */
    private View loadingView;
    /**
     * Number of the last page that loaded successfully. It is 1 after a full reload.
     */
    private int page;
    /**
     * Copied from questionCollection in updateUi. When true, the add button shows an upgrade
     * message instead of opening the editor.
     */
    private boolean isBlockedQuestions;
    private SwipeRefreshLayout mPullRefreshLayout;
    FloatingActionButton addQuestionBtn;

    // reloads the questions when the internet connection is restored
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while the fragment is not attached, and loadQuestions
            // touches its views and the network.
            if (isAdded()) {
                loadQuestions(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // loadingView is inflated against the list only to get matching layout params.
        // attachToRoot is false, so updateUi adds it as a footer later.
        View questionsView = inflater.inflate(R.layout.fragment_questions, container, false);
        mPullRefreshLayout = (SwipeRefreshLayout) questionsView.findViewById(R.id.pull_refresh_questions_list);
        mPullRefreshLayout.setOnRefreshListener(this);
        mPullRefreshLayout.setColorSchemeResources(R.color.app_blue);

        mListView = (ListView) questionsView.findViewById(R.id.lv_questions);
        emptyView = (TextView) questionsView.findViewById(R.id.empty_questions);
        loadingView = inflater.inflate(R.layout.list_item_loading, mListView, false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter is assigned only in updateUi, and rows exist only once it has been set
                // on the list.
                goToQuestion(adapter.getItem(position));
            }
        });
        addQuestionBtn = (FloatingActionButton) questionsView.findViewById(R.id.fab_questions);
        addQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goToQuestion(null) opens the details screen with no extras, which creates a new
                // poll.
                if (loadingIndicator == null || loadingIndicator.getVisibility() != View.VISIBLE) {
                    if(isBlockedQuestions){
                        showMessage(getString(R.string.upgrade_plan_message));
                    } else {
                        goToQuestion(null);
                    }
                }
            }
        });
        loadingIndicator = questionsView.findViewById(R.id.questions_progress);
        return questionsView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.polls);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced. Each return to
        // the screen reloads page 1 with the full-screen progress view.
        getActivity().registerReceiver(connectionReceiver, new IntentFilter("com.moc.android.presentain.inet_connected"));
        loadQuestions(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectionReceiver);
    }

    /**
     * When offline, processLoadedQuestions(null, true) clears the list. updateUi then hides both
     * the empty text and the add button, so the user sees an empty list.
     */
    private void loadQuestions(boolean isToShowProgress) {

        if (!ConnectionHelper.isOnline()) {
            mPullRefreshLayout.setRefreshing(false);
            processLoadedQuestions(null, true);
            updateUi();
        } else {
            if (isToShowProgress) {
                showLoadingIndicator();
            }
            // page is reset before the request so that the next scroll asks loadMoreQuestions for
            // page 2.
            page = 1;
            loading = true;
            Call<PollsCollection> call = RequestManager.getDefault().getQuestions(
                    PreferenceHelper.getAuthToken(),
                    PreferenceHelper.getCurrentUserType(),
                    PreferenceHelper.getCurrentUserId(), page, 10);

            call.enqueue(new Callback<PollsCollection>() {
                @Override
                public void onResponse(Call<PollsCollection> call, Response<PollsCollection> response) {
                    // The callback can arrive after the fragment is detached, and getString and
                    // the view calls need an attached fragment.
                    if (isAdded()){
                        loading = false;
                        if (response.isSuccessful()){
                            processLoadedQuestions(response.body(), true);
                            updateUi();
                        } else {
                            // On a failed response the list keeps its previous contents, and only
                            // the spinners are reset.
                            mPullRefreshLayout.setRefreshing(false);
                            hideLoadingIndicator();
                            showMessage(getString(R.string.error_unknown));
                        }
                    }
                }

                @Override
                public void onFailure(Call<PollsCollection> call, Throwable t) {
                    if (isAdded()){
                        loading = false;
                        mPullRefreshLayout.setRefreshing(false);
                        hideLoadingIndicator();
                        Log.i("Presentain", t.toString());
                        showMessage(getString(R.string.request_failed));

                    }
                }
            });
        }
    }

    /**
     * The page parameter shadows the field. The field changes only when the response succeeds.
     */
    private void loadMoreQuestions(int page) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            // loading is cleared so that a later scroll to the end can try again.
            loading = false;
        } else {
            loading = true;

            Call<PollsCollection> call = RequestManager.getDefault().getQuestions(
                    PreferenceHelper.getAuthToken(),
                    PreferenceHelper.getCurrentUserType(),
                    PreferenceHelper.getCurrentUserId(), page, 10);

            call.enqueue(new Callback<PollsCollection>() {
                @Override
                public void onResponse(Call<PollsCollection> call, Response<PollsCollection> response) {
                    if (isAdded()){
                        loading = false;
                        if (response.isSuccessful()){
                            // The qualified name is needed because of the shadowing parameter. For
                            // example, when page 2 arrives the field becomes 2, so the next scroll
                            // requests page 3.
                            QuestionsFragment.this.page = page;
                            // isStart is false, so the new items are appended to the list instead
                            // of replacing it.
                            processLoadedQuestions(response.body(), false);
                            updateUi();
                        } else {
                            hideLoadingIndicator();
                            showMessage(getString(R.string.error_unknown));
                        }
                    }
                }

                @Override
                public void onFailure(Call<PollsCollection> call, Throwable t) {
                    if (isAdded()){
                        loading = false;
                        hideLoadingIndicator();
                        Log.i("Presentain", t.toString());
                        showMessage(getString(R.string.request_failed));
                    }
                }
            });

        }
    }





    /**
     * Deletes one poll. The same id is passed as both of the first two arguments of the request.
     */
    private void deleteQuestion(String id) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
        } else {
            showLoadingIndicator();

            Call<Boolean> call = RequestManager.getDefault().deleteQuestion(id, id,
                    PreferenceHelper.getCurrentUserType(),
                    PreferenceHelper.getAuthToken());

            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    if (isAdded()){
                        if (response.isSuccessful()){
                            // After a delete, page 1 is reloaded so that positions and paging
                            // start fresh. The progress view stays up until updateUi hides it.
                            loadQuestions(true);
                        } else {
                            showMessage(getString(R.string.error_unknown));
                            hideLoadingIndicator();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    if (isAdded()){
                        hideLoadingIndicator();
                        Log.i("Presentain", t.toString());
                        showMessage(getString(R.string.request_failed));

                    }

                }
            });

        }
    }

    /**
     * Needs questionCollection to be non-null. Every call to updateUi follows
     * processLoadedQuestions, which creates the collection. The adapter is built once and later
     * fed through updateContent.
     */
    private void updateUi() {
        if (isAdded()) {
            mPullRefreshLayout.setRefreshing(false);
            isBlockedQuestions = questionCollection.isBlocked_questions();
            if (adapter == null) {
                // The popup listener reads questionCollection.get(position), so positions include
                // any Banner item.
                adapter = new QuestionsAdapter(getActivity(),questionCollection);
                adapter.setOnMenuClickListener(new QuestionsAdapter.OnMenuClickListener() {
                    @Override
                    public void onMenuClick(View itemView, int position) {
                        showContextPopup(itemView, questionCollection.get(position));
                    }
                });
            } else {
                adapter.updateContent(questionCollection);

            }

            if (questionCollection.isHasNext()) {
                // Checking the footer count keeps the footer from being added twice. The footer is
                // added as not selectable, so tapping it opens nothing.
                if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(loadingView, null, false);
                }
            } else {
                if (mListView.getFooterViewsCount() > 0){
                    mListView.removeFooterView(loadingView);
                }

            }
            // setAdapter runs on every update. Saving the list state and restoring it after the
            // call keeps the scroll position.
            Parcelable state = mListView.onSaveInstanceState();
            mListView.setAdapter(adapter);
            mListView.onRestoreInstanceState(state);
            // A new listener replaces the previous one on each update. It reads the fields
            // directly, so it always sees the current page and loading values.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible row reaches the end of the list. totalItemCount
                    // includes the footer and any Banner row. For example, 10 items plus the
                    // footer gives 11; with the first visible row at 3 and 8 rows visible, 3+8=11
                    // ≥ 11, so the next page is requested.
                    if (!loading && visibleItemCount != 0 && totalItemCount != 0 &&
                            (firstVisibleItem + visibleItemCount >= totalItemCount) && questionCollection.isHasNext()) {
                            // The page number grows once the page has arrived, so a failed page is
                            // asked for again. loadQuestions sets it back to 1 on every full reload.
                            loadMoreQuestions(page + 1);
                    }
                }
            });
            updateEmptyViewVisibility();
            updateFloatingButtonVisibility();
            hideLoadingIndicator();
        }
    }

    /**
     * The empty text shows only when the device is online and the list is empty. When offline it
     * stays hidden even if there are no items.
     */
    private void updateEmptyViewVisibility(){
        if ( (questionCollection != null && questionCollection.size() !=0 ) || !ConnectionHelper.isOnline()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button follows the connectivity seen at the last updateUi. It does not track later
     * changes on its own.
     */
    private void updateFloatingButtonVisibility(){
        if (ConnectionHelper.isOnline()) {
            addQuestionBtn.setVisibility(View.VISIBLE);
        } else {
            addQuestionBtn.setVisibility(View.GONE);
        }
    }


    /**
     * The rename item is relabelled "edit" at runtime and opens the details screen. Delete asks
     * for confirmation first, and start launches the poll. Returning true marks the click as
     * handled.
     */
    private void showContextPopup(View v, final PollEntity pollEntity) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.questions_list_item_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_rename:
                        goToQuestion(pollEntity);
                        return true;
                    case R.id.menu_delete:
                        confirmDeleteQuestion(pollEntity.getId());
                        return true;

                    case R.id.menu_start:
                        startPoll(pollEntity);
                        return true;

                    default:
                        return false;
                }
            }
        });
        Menu menu = popup.getMenu();
        MenuItem renameItem = menu.findItem(R.id.menu_rename);
        renameItem.setTitle(R.string.edit);
        popup.show();
    }



    /**
     * No connectivity check or progress view comes before this request. On success, the response
     * must be a JSON object holding pin, profile_url and seminar.
     */
    private void startPoll(final PollEntity pollEntity){
        Call<JsonElement> call = RequestManager.getDefault().startPollAsSeminar(pollEntity.getId(),
                PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getAuthToken());

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()){
                    JsonElement jsonElement = response.body();
                    JsonObject info = jsonElement.getAsJsonObject();
                    if (info != null) {
                        String pin;
                        String profileUrl;
                        JsonElement seminarElement;
                        SeminarObject pollSeminar;
                        // If a key is absent, Gson's get returns null and getAsString then throws.
                        // The catch turns that, or any parsing error, into the generic error
                        // message.
                        try {
                            pin = info.get("pin").getAsString();
                            profileUrl = info.get("profile_url").getAsString();
                            seminarElement = info.get("seminar");
                            Gson parser = new Gson();
                            pollSeminar = parser.fromJson(seminarElement, SeminarObject.class);
                            pollSeminar.convertSlidesFromJson();
                            goToPinActivityForPoll(pollEntity, pollSeminar, pin, profileUrl);
                        }catch (Exception e){

                            showMessage(getString(R.string.error_unknown));
                        }

                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                } else {

                    String errorMessage = null;
                    // A message parsed from the server's error body is preferred. The generic
                    // string is used only when none can be read.
                    RequestManager.ErrorResponse error = RequestManager.parseError(response);
                    if (error != null) {
                        errorMessage = error.getResponse();
                    }

                    hideLoadingIndicator();

                    if (errorMessage != null) {
                        showMessage(errorMessage);
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (isAdded()) {
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }


    /**
     * Builds the showcase name as the poll title, a space, then the current local time as
     * day-month-year and 24-hour hours:minutes.
     */
    private void goToPinActivityForPoll(PollEntity pollEntity, SeminarObject pollSeminar, String pin, String profileUrl){
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        String dateString = format.format(new Date());
        String showcaseName = String.format("%s %s", pollEntity.getTitle(), dateString);
        Intent intent = new Intent(getActivity(), PincodeActivity.class);
        intent.putExtra("com.lordetra.android.presentain.extra_seminar", pollSeminar);
        intent.putExtra("com.lordetra.android.presentain.extra_showcase_name", showcaseName);
        intent.putExtra("com.lordetra.android.presentain.EXTRA_PINCODE", pin);
        intent.putExtra("com.lordetra.android.presentain.EXTRA_OWNER_PATH", profileUrl);
        List<PollEntity> pollList = new ArrayList<>();
        pollList.add(pollEntity);
        // The cast selects the Serializable overload of putExtra, since List itself is not
        // Serializable. The list holds only this one poll.
        intent.putExtra("com.lordetra.android.presentain.EXTRA_POLLS", (ArrayList<PollEntity>) pollList);
        intent.putExtra("com.lordetra.android.presentain.EXTRA_IS_POLL_MODE", true);
        startActivity(intent);
    }

    /**
     * A null poll opens an empty editor. A blocked poll does nothing, with no message. Offline,
     * the no-internet alert is shown instead.
     */
    private void goToQuestion(PollEntity pollEntity) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
        } else if (pollEntity == null || !pollEntity.isBlocked())  {
            Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
            if (pollEntity != null) {
                intent.putExtra("question_id", pollEntity.getId());
                intent.putExtra("title", pollEntity.getTitle());
            }
            startActivity(intent);
        }

    }

    /**
     * Hiding the whole swipe layout and the empty text makes the spinner take the list's place.
     * bringToFront draws it above its sibling views.
     */
    protected void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.bringToFront();
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if(mPullRefreshLayout != null){
            mPullRefreshLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The empty text is not restored here, because updateUi sets it through
     * updateEmptyViewVisibility.
     */
    protected void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        if(mPullRefreshLayout != null){
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cancel button has a null listener, so it only closes the dialog.
     */
    private void confirmDeleteQuestion(final String id) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirm_delete_question))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteQuestion(id);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * A null page is treated as empty, which the offline path relies on. When isStart is true, the
     * items, hasNext and the blocked flag are reset, so a reload can insert the banner again.
     */
    private void processLoadedQuestions(PollsCollection pollsCollection, boolean isStart) {
        if (pollsCollection == null){
            pollsCollection = new PollsCollection();
        }
        if(questionCollection == null) {
            questionCollection = new PollsCollection();
        }
        if (isStart) {
            questionCollection.getItems().clear();
            questionCollection.setHasNext(false);
            questionCollection.setBlocked_questions(false);
        }
        List<PollEntity> newItems = pollsCollection.getItems();
        List<PollEntity> items = questionCollection.getItems();

        // For example, a page of [A, B blocked, C blocked] becomes [A, Banner, B, C] and sets the
        // flag. Blocked polls on later pages add no second banner.
        for (PollEntity pe : newItems) {
            // a "Banner" placeholder item goes before the first blocked poll
            if (pe.isBlocked() && !questionCollection.isBlocked_questions()) {
                PollEntity emptyQuestion = new PollEntity();
                emptyQuestion.setId("Banner");
                items.add(emptyQuestion);
                questionCollection.setBlocked_questions(true);
            }
            items.add(pe);
        }
        // hasNext always comes from the latest page received. It controls both the footer and
        // further scroll loads.
        questionCollection.setHasNext(pollsCollection.isHasNext());
    }

    @Override
    public void onRefresh() {
        loadQuestions(false);
    }
}
