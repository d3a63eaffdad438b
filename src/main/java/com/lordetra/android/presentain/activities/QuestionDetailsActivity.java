package com.lordetra.android.presentain.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lordetra.android.presentain.screens.QuestionDetailsFragment;
import com.lordetra.android.presentainapp.R;

/**
 * Hosts the question editor. With the extras "question_id" and "title" it edits that question,
 * without them it creates a new one. The fragment makes its toolbar the action bar, so this
 * activity needs a theme without one.
 */
public class QuestionDetailsActivity extends AppCompatActivity {

    private QuestionDetailsFragment mFragment;
    private String mQuestionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_details);

        mQuestionId = getIntent().getStringExtra("question_id");

        // A restored fragment loses its fields, so the id and title are passed again; this runs
        // before the fragment's onActivityCreated either way.
        mFragment = (QuestionDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.question_details_container);
        if (mFragment == null) {
            mFragment = new QuestionDetailsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.question_details_container, mFragment)
                    .commit();
        }
        mFragment.setQuestionId(mQuestionId);
        mFragment.setQuestionTitle(getIntent().getStringExtra("title"));
    }

    /**
     * Asks before unsaved changes are dropped. A new question counts as changed until it is
     * saved, so for one that was never edited Back just closes.
     */
    @Override
    public void onBackPressed() {
        if (mFragment.isChanged() && (mQuestionId != null || mFragment.isNewStarted())) {
            mFragment.confirmClose();
        } else {
            super.onBackPressed();
        }
    }
}
