/*
 * Shows the details of one feedback suggestion fetched from a web API. onCreate reads the
 * suggestion and forum ids from the intent and binds the views, in that order, then runs
 * LoadSuggestionTask. The task shows an overlay, fetches JSON on a worker thread and, on success,
 * stores the result in suggestion and fills the views. The comments row opens the comments screen
 * only after a suggestion with at least one comment has loaded.
 */
package com.lordetra.android.presentain.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.objects.SuggestionObject;
import com.lordetra.android.presentain.widgets.DetailedSuggestionItem;
import com.lordetra.android.presentain.widgets.LoadingIndicator;
import com.lordetra.android.presentainapp.R;
import com.tylersmith.net.RequestMethod;
import com.tylersmith.net.RestClient;

import org.json.JSONObject;

public class DetailedFeedbackActivity extends BaseActivity {

    private int suggestionId;
    private int forumId;
    private RelativeLayout rrBack;

    private TextView votesCount;
    private TextView title;
    private TextView mainText;
    private DetailedSuggestionItem dsiStatus;
    private DetailedSuggestionItem dsiComments;
    private DetailedSuggestionItem dsiSmthMore;
    private DetailedSuggestionItem dsiCategory;

    private SuggestionObject suggestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_feedback);
        setDisplayHomeAsUpEnabled(true);
        initializeSuggestion();
        initializeView();
        new LoadSuggestionTask().execute();

    }

    @Override
    protected String getScreenName() {
        return "Feedback - idea details";
    }

    @Override
    public void updateFontsOnView() {

    }

    private void initializeSuggestion() {
        if (getIntent() != null) {
            // A missing extra defaults to -1, and that value still goes into the request URL.
            suggestionId = getIntent().getIntExtra("suggestion_id", -1);
            forumId = getIntent().getIntExtra("forum_id", -1);
            // The ids are copied into fields before the extras are cleared, so later reads of this
            // intent no longer find them.
            getIntent().getExtras().clear();
        }
    }

    private void initializeView() {
        rrBack = (RelativeLayout) findViewById(R.id.rr_df);
        votesCount = (TextView) findViewById(R.id.sug_votes);
        title = (TextView) findViewById(R.id.sug_title);
        mainText = (TextView) findViewById(R.id.sug_main_text);
        dsiStatus = (DetailedSuggestionItem) findViewById(R.id.dsi_status);
        dsiComments = (DetailedSuggestionItem) findViewById(R.id.dsi_comments);
        dsiSmthMore = (DetailedSuggestionItem) findViewById(R.id.dsi_smth_more);
        dsiCategory = (DetailedSuggestionItem) findViewById(R.id.dsi_category);

        dsiStatus.setLeftText(getString(R.string.status));
        dsiComments.setLeftText(getString(R.string.comments));
        dsiSmthMore.setLeftText(getString(R.string.smth_more));
        dsiCategory.setLeftText(getString(R.string.category));
        dsiComments.setClickable(true);
        dsiComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // suggestion stays null until the task returns a result, so until then any tap
                // shows the no-comments toast.
                if (suggestion != null && suggestion.getCommentsCount() > 0) {
                    Intent intent = new Intent(DetailedFeedbackActivity.this, DetailedFeedbackCommentsActivity.class);
                    intent.putExtra("suggestion_id", suggestion.getId());
                    intent.putExtra("forum_id", suggestion.getForumId());
                    startActivity(intent);
                } else {
                    Toast.makeText(DetailedFeedbackActivity.this, getString(R.string.no_comments), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Called only after a non-null result has been stored in suggestion. The counts are joined
     * with "" so setText receives text rather than an int, which it would treat as a resource id.
     */
    private void updateViewData() {
        ((TextView)findViewById(R.id.activity_title)).setText(suggestion.getTitle());
        votesCount.setText("" + suggestion.getVotesCount());
        title.setText(suggestion.getTitle());
        mainText.setText(suggestion.getMainText());
        dsiStatus.setRightText(suggestion.getStatus());
        dsiComments.setRightText("" + suggestion.getCommentsCount());
        dsiSmthMore.setRightText(suggestion.getState());
        dsiCategory.setRightText(suggestion.getCategory());
    }

    private class LoadSuggestionTask extends AsyncTask<Void, Void, SuggestionObject> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The rr_df overlay and the loading indicator stay up until onPostExecute, whether or
            // not the load succeeds.
            rrBack.setVisibility(View.VISIBLE);
            LoadingIndicator.showLoadingIndicator(DetailedFeedbackActivity.this);
        }

        @Override
        protected SuggestionObject doInBackground(Void... params) {
            SuggestionObject object = null;

            // doInBackground runs on a worker thread, so the offline toast is posted to the UI
            // thread. The method then returns null.
            if (!ConnectionHelper.isOnline()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionHelper.noInternetConnectionToast(DetailedFeedbackActivity.this);
                    }
                });
            } else {
                // The request path combines forumId and suggestionId.
                String url = "http://feedback.example/api/v1/forums/" + forumId + "/suggestions/" + suggestionId + ".json" +
                        "?client=YOUR_CLIENT_KEY";
                RestClient restClient = new RestClient(url);
                try {
                    restClient.execute(RequestMethod.GET);
                    // Only a 200 response is parsed, and only its "suggestion" object is passed to
                    // SuggestionObject.unloadJSON. Any exception, whether from the network or the
                    // JSON, is printed and leaves the result null.
                    if (restClient.getResponseCode() == 200) {
                        object = SuggestionObject.unloadJSON(new JSONObject(restClient.getResponse()).getJSONObject("suggestion"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return object;
        }

        @Override
        public void onPostExecute(SuggestionObject result) {
            super.onPostExecute(result);
            // A null result leaves the views unfilled and suggestion unset, but the overlay and
            // indicator are still hidden.
            if (result != null) {
                suggestion = result;
                updateViewData();
            }
            rrBack.setVisibility(View.GONE);
            LoadingIndicator.hideLoadingIndicator(DetailedFeedbackActivity.this);
        }
    }

}
