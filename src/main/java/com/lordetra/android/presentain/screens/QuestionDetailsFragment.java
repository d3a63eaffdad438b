/*
 * Edits one poll question and its answers against the server through RequestManager's Retrofit
 * calls. The host sets an id and title before onActivityCreated; with an id the question is
 * fetched, without one the screen waits for the first save to create it. Every create or fetch
 * result goes through processNewQuestion, which stores it in mQuestion and copies it into the
 * title, type spinner and "other" switch. Field listeners then call updateSaveButtonState, which
 * compares the fields with mQuestion to show or hide the save item. Answer add, rename and delete
 * each send a request, and showAnswersOrEmptyView decides whether the list, an explanatory text or
 * the progress view is visible.
 */
package com.lordetra.android.presentain.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.activities.QuestionDetailsActivity;
import com.lordetra.android.presentain.adapters.AnswersAdapter;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.Answer;
import com.lordetra.android.presentain.widgets.ExtendedEditText;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionDetailsFragment extends Fragment {
    private static final String TAG = "Presentain";

    /**
     * Besides showing progress, its visibility works as a busy flag: the add-answer button ignores
     * taps while it is shown.
     */
    private View mProgressView;
    private TextView mEmptyView;
    private RecyclerView mAnswersListView;
    private EditText mTitleTextfield;
    private ExtendedEditText mAnswerTextfield;
    private View mAnswerPanel;
    private SwitchCompat mOtherSwitch;
    private FloatingActionButton mAddAnswerBtn;
    private Toolbar mToolbar;
    private Spinner mTypeSpinner;
    /**
     * Null means the question has not been created yet. It decides the screen title, whether the
     * delete item is shown and how isChanged behaves. It is set by setQuestionId before setup or
     * by processNewQuestion from a server reply.
     */
    private String mCurrentQuestionId;
    private AnswersAdapter mAnswersAdapter;
    private MenuItem mRecycleMenuItem;
    private MenuItem mSaveMenuItem;
    /**
     * Last question returned by the server; null until a create or fetch succeeds. It is the
     * baseline isChanged compares against, and its answer list backs the answers adapter and the
     * popup lookup by position.
     */
    private PollEntity mQuestion;
    /**
     * Title handed in by the host, shown in the title field while the full question is still
     * loading.
     */
    private String mCurrentTitle;
    /**
     * The same list instance is passed to TypeSpinnerAdapter, so its order is the spinner's order
     * and the index used by processNewQuestion.
     */
    private List<QuestionType> mQuestionTypes = new ArrayList<>();
    private TypeSpinnerAdapter mTypeSpinnerAdapter;
    /**
     * True only while processNewQuestion writes server values into the fields, so listeners fired
     * by those writes don't recompute the save state from half-updated fields.
     */
    private boolean mIsUpdatingFields = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Filled before inflating so the list is ready when onActivityCreated builds the spinner
        // adapter from it.
        initQuestionTypes();
        View answersView = inflater.inflate(R.layout.fragment_question_details, container, false);
        mToolbar = (Toolbar) answersView.findViewById(R.id.answers_toolbar);
        mEmptyView = (TextView) answersView.findViewById(R.id.empty_answers);
        mTitleTextfield = (EditText) answersView.findViewById(R.id.et_title);
        mOtherSwitch = (SwitchCompat) answersView.findViewById(R.id.other_switcher);
        mTypeSpinner = (Spinner) answersView.findViewById(R.id.type_spinner);
        mAnswersListView = (RecyclerView) answersView.findViewById(R.id.answers_list);
        mProgressView = answersView.findViewById(R.id.answers_progress);
        mAnswerPanel = answersView.findViewById(R.id.new_answer_layout);
        ImageView saveAnswerBtn = (ImageView) answersView.findViewById(R.id.save_new_answer);
        saveAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAnswerTextfield is assigned a few lines below, which is fine because the field
                // is only read when the button is tapped.
                validateAnswer(mAnswerTextfield.getText().toString());
            }
        });
        mAnswerTextfield = (ExtendedEditText) answersView.findViewById(R.id.answer_edit_text);
        mAnswerTextfield.setOnEditTextImeBackListener(new ExtendedEditText.ExtendedEditTextListener() {
            @Override
            public void onImeBack(ExtendedEditText ctrl, String text) {
                // Closing the keyboard with back also hides the new-answer panel and clears its
                // text.
                toggleNewAnswerMenu(false);
            }
        });
        mAnswerTextfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Either the keyboard's send action or a hardware Enter press submits. Only the
                // key-down event counts, so one Enter press submits once; returning true consumes
                // the event.
                if (actionId== EditorInfo.IME_ACTION_SEND || (event!=null && event.getAction()==KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    validateAnswer(mAnswerTextfield.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        mAddAnswerBtn = (FloatingActionButton) answersView.findViewById(R.id.add_answer_fab);
        mAddAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a request is running or before the question exists, because
                // addAnswer reads mQuestion's answers and needs the question id.
                if ((mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) ||
                        (mQuestion == null)) {
                    return;
                }
                toggleNewAnswerMenu(true);
            }
        });
        return answersView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast means this fragment only works inside QuestionDetailsActivity; any other host
        // throws ClassCastException here.
        QuestionDetailsActivity activity = (QuestionDetailsActivity) getActivity();
        activity.setSupportActionBar(mToolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.setTitle(mCurrentQuestionId != null ? getString(R.string.edit_question) : getString(R.string.new_question));
        }
        // Needed for onCreateOptionsMenu to run, which is where the save and delete items are
        // looked up.
        setHasOptionsMenu(true);
        // The adapter is built with mQuestion, which may still be null; processNewQuestion and
        // addItemToList hand it the question later.
        setupAnswersList();
        mTypeSpinnerAdapter = new TypeSpinnerAdapter(getActivity(), R.layout.spinner_item_collapsed, mQuestionTypes);
        mTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Tints a new drawable made from the background's constant state white and sets it as the
        // spinner background.
        Drawable spinnerDrawable = mTypeSpinner.getBackground().getConstantState().newDrawable();
        spinnerDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mTypeSpinner.setBackground(spinnerDrawable);
        mTypeSpinner.setAdapter(mTypeSpinnerAdapter);
        mTypeSpinner.setPrompt("Type");
        // Existing question: show the known title at once, then fetch the rest. New question:
        // focus the title, hide the add button since answers need a saved question, and show the
        // save prompt.
        if (mCurrentQuestionId != null) {
            mTitleTextfield.setText(mCurrentTitle);
            getQuestionDetails();
        } else {
            mTitleTextfield.requestFocus();
            Util.showKeyboard(getActivity(), mTitleTextfield);
            mAddAnswerBtn.setVisibility(View.GONE);
            showSaveQuestionView();
        }
        // These listeners are attached after the initial setText, so filling in the passed title
        // does not trigger a save-state check.
        mOtherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButtonState();
            }
        });
        mTitleTextfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSaveButtonState();
                // Switching type can enable or disable the "other" switch and add button and
                // change which empty text is shown.
                updateUIForSelectedQuestionType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clearing first keeps the list at four entries when the view is created again.
     */
    private void initQuestionTypes() {
        mQuestionTypes.clear();
        // The POLL_TYPE_ codes are the type codes sent to the server and compared with
        // PollEntity.getType(). List order is the spinner order. Position 0 is the default for a
        // new question and the fallback for an unknown type. isNewStarted treats any position
        // above 0 as a user choice.
        mQuestionTypes.add(new QuestionType(getString(R.string.question_type_single_choice), PollEntity.POLL_TYPE_SINGLE));
        mQuestionTypes.add(new QuestionType(getString(R.string.question_type_multiple_choice), PollEntity.POLL_TYPE_MULTIPLE));
        mQuestionTypes.add(new QuestionType(getString(R.string.question_type_short_text), PollEntity.POLL_TYPE_SHORT_TEXT));
        mQuestionTypes.add(new QuestionType(getString(R.string.question_type_long_text), PollEntity.POLL_TYPE_LONG_TEXT));
    }

    /**
     * Sends a new question; on success the reply takes the same path as a fetched question.
     * Progress is hidden only after processNewQuestion so showAnswersOrEmptyView sees the new
     * mQuestion. The isAdded checks stop callbacks that arrive after the fragment is detached from
     * touching views or resources.
     */
    private void createQuestion(String title, int type, boolean isOther) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);

        AnalyticsHelper.trackEvent(getActivity(), AnalyticsHelper.Events.CreatePoll);
        Call<PollEntity> call = RequestManager.getDefault().createQuestion(
                PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getAuthToken(),
                title, type, isOther);
        call.enqueue(new Callback<PollEntity>() {
            @Override
            public void onResponse(Call<PollEntity> call, Response<PollEntity> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        processNewQuestion(response.body());
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                    setShowProgress(false);
                }
            }

            @Override
            public void onFailure(Call<PollEntity> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * Loads the question named by mCurrentQuestionId. Besides the first load, this is how the list
     * is refreshed after an answer is renamed or deleted. A null body leads processNewQuestion to
     * tell the user the item is gone and close the screen.
     */
    private void getQuestionDetails() {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        Call<PollEntity> call = RequestManager.getDefault().getPollById(
                mCurrentQuestionId,
                PreferenceHelper.getAuthToken(),
                PreferenceHelper.getCurrentUserType()
        );
        call.enqueue(new Callback<PollEntity>() {
            @Override
            public void onResponse(Call<PollEntity> call, Response<PollEntity> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        processNewQuestion(response.body());
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                    setShowProgress(false);
                }
            }

            @Override
            public void onFailure(Call<PollEntity> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * Only an empty string is rejected; a text of spaces passes. The panel is closed, and its text
     * cleared, before the request is sent.
     */
    private void validateAnswer(String text) {
        if (text.length() < 1) {
            mAnswerTextfield.setError(getString(R.string.minimum_1_character));
        } else {
            toggleNewAnswerMenu(false);
            addAnswer(text);
        }
    }

    private void addAnswer(final String answer) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        // The new answer's order is the current answer count, so it goes last: with 3 answers the
        // order sent is 3, and with no answer list it is 0.
        int order = mQuestion.getAnswers() != null ? mQuestion.getAnswers().size() : 0;
        Call<Answer> call = RequestManager.getDefault().addAnswer(
                mCurrentQuestionId, answer, order,
                PreferenceHelper.getAuthToken(),
                PreferenceHelper.getCurrentUserType());
        call.enqueue(new Callback<Answer>() {
            @Override
            public void onResponse(Call<Answer> call, Response<Answer> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        // Added locally from the reply instead of reloading the whole question.
                        addItemToList(response.body());
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                    setShowProgress(false);
                }
            }

            @Override
            public void onFailure(Call<Answer> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * Renames an answer, sending its existing order unchanged. On success progress stays visible
     * and the full reload that follows hides it when it finishes; only an error response hides it
     * here.
     */
    private void updateAnswer(String answerId, final String answer, int order) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        Call<Boolean> call = RequestManager.getDefault().updateAnswer(
                answerId, answerId, answer, order,
                PreferenceHelper.getAuthToken(),
                PreferenceHelper.getCurrentUserType());
        call.enqueue(new retrofit2.Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        getQuestionDetails();
                    } else {
                        showMessage(getString(R.string.error_unknown));
                        setShowProgress(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * On success the sent values are copied into mQuestion instead of reloading, so the fields
     * match it again and updateSaveButtonState hides the save item. The parameters are final
     * because the callback reads them.
     */
    private void updateQuestion(String id, final String title, final int type, final boolean isOther) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        Call<Boolean> call = RequestManager.getDefault().updateQuestion(
                id, id,
                PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getAuthToken(),
                title, type, isOther);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        mQuestion.setTitle(title);
                        mQuestion.setOther(isOther);
                        mQuestion.setType(type);
                        updateSaveButtonState();
                        // The new type takes no predefined answers, so the local list is emptied
                        // to match.
                        if (!mQuestion.supportsPredefinedAnswers()) {
                            mQuestion.clearAnswers();
                            mAnswersAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(getActivity(), R.string.question_toast_saved, Toast.LENGTH_LONG).show();
                    } else {
                        showMessage(getString(R.string.error_unknown));
                    }
                    // Hiding progress last lets showAnswersOrEmptyView pick the view from the
                    // updated type and answers.
                    setShowProgress(false);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * On success the whole question is fetched again to rebuild the answer list; progress is left
     * to that reload.
     */
    private void deleteAnswer(String answerId) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        Call<Boolean> call = RequestManager.getDefault().deleteAnswer(
                answerId, answerId,
                PreferenceHelper.getAuthToken(),
                PreferenceHelper.getCurrentUserType());
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        getQuestionDetails();
                    } else {
                        showMessage(getString(R.string.error_unknown));
                        setShowProgress(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * On success the activity is closed, so progress is only hidden on error or failure.
     */
    private void deleteQuestion(String questionId) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        setShowProgress(true);
        Call<Boolean> call = RequestManager.getDefault().deleteQuestion(
                questionId, questionId,
                PreferenceHelper.getCurrentUserType(),
                PreferenceHelper.getAuthToken());
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    if (response.isSuccessful()) {
                        getActivity().finish();
                    } else {
                        setShowProgress(false);
                        showMessage(getString(R.string.error_unknown));
                    }
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if (QuestionDetailsFragment.this.isAdded()) {
                    setShowProgress(false);
                    Log.i(TAG, t.toString());
                    showMessage(getString(R.string.request_failed));
                }
            }
        });
    }

    /**
     * The items are kept for later toggling; setBtnSaveVisibility and processNewQuestion check
     * them for null because they can run before this. Delete is hidden until a question exists,
     * and processNewQuestion shows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.answers_menu, menu);
        mRecycleMenuItem = menu.findItem(R.id.mi_delete);
        mSaveMenuItem = menu.findItem(R.id.mi_save);
        if (mCurrentQuestionId == null) {
            mRecycleMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                getActivity().onBackPressed();
                break;
            case R.id.mi_delete:
                confirmDeleteQuestion();
                break;
            case R.id.mi_save:
                // The title needs at least 3 characters: "ab" shows the error, "abc" is saved.
                if (mTitleTextfield.getText().length() > 2) {
                    mTitleTextfield.setError(null);
                    // Focus moves to the answer field before the keyboard is hidden, taking it off
                    // the title field.
                    mAnswerTextfield.requestFocus();
                    Util.hideKeyboard(mAnswerTextfield);
                    QuestionType typeItem = mTypeSpinnerAdapter.getItem(mTypeSpinner.getSelectedItemPosition());
                    int questionType = typeItem.getValue();
                    String questionTitle = mTitleTextfield.getText().toString();
                    boolean hasOtherOption = false;
                    // For types without predefined answers the "other" flag is always sent as
                    // false, whatever the switch shows.
                    if (PollEntity.typeSupportsPredefinedAnswers(questionType)) {
                        hasOtherOption = mOtherSwitch.isChecked();
                    }
                    // No stored question means this is the first save, so it creates; after that
                    // the same item updates.
                    if (mQuestion == null) {
                        createQuestion(questionTitle, questionType, hasOtherOption);
                    } else {
                        updateQuestion(mQuestion.getId(), questionTitle, questionType, hasOtherOption);
                    }
                } else {
                    mTitleTextfield.setError(getString(R.string.minimum_3_chars));
                    mTitleTextfield.requestFocus();
                }
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void setupAnswersList() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mAnswersListView.setLayoutManager(llm);
        mAnswersListView.setHasFixedSize(true);
        // With no item animator, notifyDataSetChanged redraws the list without animation.
        mAnswersListView.setItemAnimator(null);
        mAnswersAdapter = new AnswersAdapter(getActivity(), mQuestion);
        mAnswersListView.setAdapter(mAnswersAdapter);
        mAnswersAdapter.setOnItemClickListener(new AnswersAdapter.OnItemClickListener() {
            @Override
            public void onItemMenu(View itemView, int position) {
                // The tapped position is looked up in mQuestion's answer list, so adapter
                // positions must match that list's order.
                showContextPopup(itemView, mQuestion.getAnswers().get(position));
            }
        });
    }

    /**
     * Single entry point for a question from the server, used by create and fetch alike. It stores
     * the question and id, switches the title to edit mode, hides save since the fields are about
     * to match, and syncs every input field.
     */
    private void processNewQuestion(PollEntity question) {
        if (question == null) {
            // A successful reply with no body is treated as the question having been removed.
            showMessageToFinish();
            return;
        }
        mIsUpdatingFields = true;
        mQuestion = question;
        mCurrentQuestionId = question.getId();
        getActivity().setTitle(getString(R.string.edit_question));
        setBtnSaveVisibility(false);

        // Runs with the spinner's selection as it is before setSelection below; the spinner's
        // selection listener runs it again when the selection changes.
        updateUIForSelectedQuestionType();

        mTitleTextfield.setText(question.getTitle());
        int selectedPosition = -1;
        // Finds the spinner index whose code equals the question's type; a type matching none of
        // the four entries falls back to 0, single choice.
        for (int i = 0; i < mQuestionTypes.size(); i++) {
            if (mQuestionTypes.get(i).getValue() == question.getType()) {
                selectedPosition = i;
            }
        }
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        mTypeSpinner.setSelection(selectedPosition);
        mOtherSwitch.setChecked(question.isOther());
        if (mRecycleMenuItem != null) {
            mRecycleMenuItem.setVisible(true);
        }
        if (mAnswersAdapter != null) {
            mAnswersAdapter.setQuestion(question);
            mAnswersAdapter.notifyDataSetChanged();
        }
        // Listeners that fire after this point update the save state normally.
        mIsUpdatingFields = false;
    }

    /**
     * Appends the answer from the server and rebinds the adapter. Refreshing the view matters for
     * the first answer, which switches the "no answers" text to the list.
     */
    private void addItemToList(Answer answer) {
        mQuestion.addAnswer(answer);
        if (mAnswersAdapter != null) {
            mAnswersAdapter.setQuestion(mQuestion);
            mAnswersAdapter.notifyDataSetChanged();
        }
        showAnswersOrEmptyView();
    }

    /**
     * Plain dialog with one OK button that just closes it.
     */
    private void showMessage(String messageText) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(messageText)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Per-answer menu. Only rename and delete are reported as handled; any other item id returns
     * false.
     */
    private void showContextPopup(View v, final Answer answer) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.questions_details_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.menu_rename:
                        updateTitle(answer);
                        handled = true;
                        break;
                    case R.id.menu_delete:
                        confirmDeleteAnswer(answer.getId());
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        popup.show();
    }

    /**
     * The online check applies to hiding as well as showing, so offline the panel stays as it is.
     * Showing swaps the add button for the panel and opens the keyboard; hiding swaps them back,
     * clears any text and closes the keyboard.
     */
    private void toggleNewAnswerMenu(boolean isToShow) {
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            return;
        }
        if (isToShow) {
            mAddAnswerBtn.setVisibility(View.GONE);
            mAnswerPanel.setVisibility(View.VISIBLE);
            mAnswerTextfield.requestFocus();
            Util.showKeyboard(getActivity(), mAnswerTextfield);
        } else {
            mAddAnswerBtn.setVisibility(View.VISIBLE);
            mAnswerPanel.setVisibility(View.GONE);
            if (mAnswerTextfield.length() > 0) {
                mAnswerTextfield.getText().clear();
            }
            Util.hideKeyboard(mAnswerTextfield);
        }
    }

    /**
     * The OK listener is set through getButton after show(), replacing the builder's one that
     * always dismisses, so an empty name keeps the dialog open with an error. getButton returns
     * null before show(), which is why this order is needed.
     */
    private void updateTitle(final Answer answer) {
        final EditText textView = new EditText(getActivity());
        textView.setText(answer.getAnswer());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(getResources().getString(R.string.rename) + ":")
                .setView(textView, 24, 0, 24, 0)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textView.getText().length() < 1) {
                    textView.setError(getString(R.string.minimum_1_character));
                }else {
                    dialog.dismiss();
                    updateAnswer(answer.getId(), textView.getText().toString(), answer.getOrder());
                }
            }
        });
    }

    private void confirmDeleteQuestion() {
        AlertDialog.Builder ad=new AlertDialog.Builder(getActivity());
        ad.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirm_delete_question))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read when the user confirms, not when the dialog is built.
                        deleteQuestion(mCurrentQuestionId);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Public so the host can ask before leaving; discarding closes the activity without saving.
     */
    public void confirmClose() {
        AlertDialog.Builder ad=new AlertDialog.Builder(getActivity());
        ad.setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * The id is captured when the dialog is built and sent on confirm.
     */
    private void confirmDeleteAnswer(final String id) {
        AlertDialog.Builder ad=new AlertDialog.Builder(getActivity());
        ad.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirm_delete_answer))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAnswer(id);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * The "other" switch and the add button are enabled only for types whose codes PollEntity
     * reports as taking predefined answers. For a new question the add button can become visible
     * here, but its click guard ignores taps until mQuestion exists.
     */
    private void updateUIForSelectedQuestionType() {
        if (uiSupportsPredefinedAnswers()) {
            mOtherSwitch.setEnabled(true);
            mAddAnswerBtn.setEnabled(true);
            mAddAnswerBtn.setVisibility(View.VISIBLE);
        } else {
            mOtherSwitch.setEnabled(false);
            mAddAnswerBtn.setEnabled(false);
            mAddAnswerBtn.setVisibility(View.GONE);
        }
        showAnswersOrEmptyView();
    }

    /**
     * For a new question isChanged is true, so save stays visible. While a question is still
     * loading (id set, mQuestion null), isChanged is false and nothing is hidden, because
     * mQuestion is null.
     */
    private void updateSaveButtonState() {
        if (mIsUpdatingFields) {
            return;
        }
        if (isChanged()) {
            setBtnSaveVisibility(true);
        } else {
            if (mQuestion != null) {
                setBtnSaveVisibility(false);
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item.
     */
    private void setBtnSaveVisibility(boolean isToShow) {
        if (mSaveMenuItem != null) {
            if (isToShow) {
                mSaveMenuItem.setVisible(true);
            } else {
                mSaveMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Three cases: new question (both null) is always changed; loading (id set, mQuestion null) is
     * never changed; loaded compares title, switch and type. Example: saved title "Color?" with
     * "Colour?" typed returns true. The switch counts only while enabled, so toggling it under a
     * text-only type is not a change.
     */
    public boolean isChanged() {
        boolean isChanged = false;
        if (mQuestion != null || mCurrentQuestionId == null) {
            boolean isSaved = mQuestion != null ? true : false;
            if (isSaved) {
                if (!mQuestion.getTitle().equals(mTitleTextfield.getText().toString())) {
                    isSaved = false;
                }
            }
            if (isSaved) {
                if (mOtherSwitch.isEnabled()) {
                    if (mOtherSwitch.isChecked() != mQuestion.isOther()) {
                        isSaved = false;
                    }
                }
            }
            if (isSaved) {
                isSaved = isSameType();
            }
            isChanged = !isSaved;
        }
        return isChanged;
    }

    /**
     * True once the user has typed any title, turned the switch on or picked a type other than the
     * default first one.
     */
    public boolean isNewStarted() {
        return (mTitleTextfield.length() > 0 ||
                mOtherSwitch.isChecked() ||
                mTypeSpinner.getSelectedItemPosition() > 0);
    }

    /**
     * A missing spinner item yields false, which isChanged counts as a change.
     */
    private boolean isSameType() {
        QuestionType item = mTypeSpinnerAdapter.getItem(mTypeSpinner.getSelectedItemPosition());
        return item != null && mQuestion.getType() == item.getValue();
    }

    /**
     * Based on the spinner's current selection, not on the stored question, so it reflects unsaved
     * type changes; a missing item counts as not supported.
     */
    private boolean uiSupportsPredefinedAnswers() {
        boolean supportsPredefined = false;
        QuestionType item = mTypeSpinnerAdapter.getItem(mTypeSpinner.getSelectedItemPosition());
        if (item != null) {
            int selectedType = item.getValue();
            supportsPredefined = PollEntity.typeSupportsPredefinedAnswers(selectedType);
        }
        return supportsPredefined;
    }

    /**
     * Unsaved question: "save question" text for types with predefined answers, otherwise "not
     * supported". Saved question of such a type: the list if it has answers, else "no answers".
     * Other types: "not supported" whatever answers exist. Example: a saved single-choice question
     * with zero answers shows the "no answers" text.
     */
    private void showAnswersOrEmptyView() {
        boolean supportsPredefined = uiSupportsPredefinedAnswers();
        if (mQuestion == null) {
            if (supportsPredefined) {
                showSaveQuestionView();
            } else {
                showAnswersNotSupportedView();
            }
            return;
        }
        if (supportsPredefined) {
            if (mQuestion.hasAnswers()) {
                showAnswersList();
            } else {
                showNoAnswersView();
            }
            return;
        }
        showAnswersNotSupportedView();
    }

    private void showAnswersNotSupportedView() {
        mEmptyView.setText(R.string.question_no_predefined_answers_type);
        showEmptyView();
    }

    private void showNoAnswersView() {
        mEmptyView.setText(R.string.no_answers);
        showEmptyView();
    }

    private void showSaveQuestionView() {
        mEmptyView.setText(R.string.save_question);
        showEmptyView();
    }

    /**
     * Each of these view setters assigns all three views, so exactly one of list, empty text and
     * progress is visible.
     */
    private void showEmptyView() {
        mAnswersListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    private void showAnswersList() {
        mAnswersListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Hiding progress does not pick the next view itself; showAnswersOrEmptyView chooses it from
     * the current state.
     */
    private void setShowProgress(boolean show) {
        if (show) {
            mAnswersListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mProgressView.setVisibility(View.GONE);
            showAnswersOrEmptyView();
        }
    }

    /**
     * Pairs a display name with a type code; toString returns the name, which ArrayAdapter uses as
     * the text of each collapsed spinner row.
     */
    private class QuestionType {
        private String mName;
        private int mValue;

        @Override
        public String toString() {
            return mName;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        public QuestionType(String name, int value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * Inner class because the drop-down rows read the fragment's spinner and activity. The
     * collapsed view comes from ArrayAdapter using the layout given at construction, which must be
     * a TextView.
     */
    public class TypeSpinnerAdapter extends ArrayAdapter<QuestionType> {
        public TypeSpinnerAdapter(Context context, int textViewResourceId, List<QuestionType> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused; the four-item
            // list keeps this small.
            View row = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            CheckedTextView label = (CheckedTextView) row.findViewById(android.R.id.text1);
            QuestionType item = getItem(position);
            label.setText(item.getName());
            // The currently selected type is shown in blue, the rest in black.
            if (position == mTypeSpinner.getSelectedItemPosition()) {
                label.setTextColor(Color.BLUE);
            } else {
                label.setTextColor(Color.BLACK);
            }
            return row;
        }
    }

    /**
     * Must be called before onActivityCreated for the question to be loaded; later it is
     * overwritten by processNewQuestion.
     */
    public void setQuestionId(String questionId) {
        mCurrentQuestionId = questionId;
    }

    /**
     * Only shown while loading when an id was also set.
     */
    public void setQuestionTitle(String title) {
        mCurrentTitle = title;
    }

    /**
     * Not cancelable, so the user must press OK, which closes the activity.
     */
    private void showMessageToFinish() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setMessage(R.string.item_removed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
