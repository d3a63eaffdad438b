/*
 * The Send button calls send(), which checks both fields and connectivity before starting
 * PostSuggestionTask. On a worker thread the task first resolves the forum when none was given. It
 * stores the first listed forum's id in the forumId field, so later sends from this screen skip
 * that lookup, and then posts the title and text as a form. Back on the UI thread, onPostExecute
 * hides the loading indicator. It closes the screen on success or shows a toast on failure,
 * leaving the entered text for another try.
 */
package com.lordetra.android.presentain.screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.objects.ForumObject;
import com.lordetra.android.presentain.validation.PresenceValidator;
import com.lordetra.android.presentain.validation.ValidationForm;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts a new suggestion (title and text) to a feedback forum. The forum comes from the int extra
 * "forum_id"; without it the first forum the server lists is used, as on FeedbackActivity.
 */
public class FeedbackAddNewActivity extends BaseActivity {

    private static final String FEEDBACK_URL = "https://test.feedback.example/api/v1/forums";
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    private int forumId;
    private EditText titleView;
    private EditText textView;
    private ValidationForm validation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_add_new);
        setDisplayHomeAsUpEnabled(true);

        // -1 marks "no forum given"; doInBackground tests for exactly this value before fetching
        // the forum list.
        forumId = getIntent().getIntExtra("forum_id", -1);

        titleView = (EditText) findViewById(R.id.feedback_title);
        textView = (EditText) findViewById(R.id.feedback_text);

        validation = new ValidationForm();
        validation.addValidator(titleView, new PresenceValidator(getString(R.string.error_field_required)));
        validation.addValidator(textView, new PresenceValidator(getString(R.string.error_field_required)));

        findViewById(R.id.action_btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        showActionTextButton(R.string.feedback_send);
    }

    /**
     * An empty field shows its error and nothing is sent.
     */
    private void send() {
        if (!validation.validate()) {
            return;
        }
        if (!ConnectionHelper.isOnline()) {
            new MessageBox(this).showNoInternetAlert();
            return;
        }
        // The texts are read here on the UI thread and handed to the task, so doInBackground never
        // touches the views.
        new PostSuggestionTask(titleView.getText().toString(), textView.getText().toString()).execute();
    }

    /**
     * Yields true when the server accepted the suggestion (200 or 201). Any network or JSON error
     * yields false.
     */
    private class PostSuggestionTask extends AsyncTask<Void, Void, Boolean> {
        private final String title;
        private final String text;

        PostSuggestionTask(String title, String text) {
            this.title = title;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            showLoadingIndicator();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                // forumId is written on the worker thread. Once a forum is found, a retry after a
                // failed post reuses it and sends only the POST.
                if (forumId == -1) {
                    HttpResponse response = client.execute(
                            new HttpGet(FEEDBACK_URL + ".json?client=" + CLIENT_KEY));
                    String body = EntityUtils.toString(response.getEntity());
                    // A status other than 200 ends the task with false. An empty "forums" array
                    // makes getJSONObject(0) throw, and the catch below also turns that into
                    // false.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return false;
                    }
                    JSONArray forums = new JSONObject(body).getJSONArray("forums");
                    forumId = ForumObject.unloadJSON(forums.getJSONObject(0)).getId();
                }

                // For example, forumId 42 posts to FEEDBACK_URL + "/42/suggestions.json?client=" +
                // CLIENT_KEY.
                HttpPost post = new HttpPost(FEEDBACK_URL + "/" + forumId
                        + "/suggestions.json?client=" + CLIENT_KEY);
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                // The bracketed names nest both values under "suggestion" in the form body. The
                // entity is encoded as UTF-8, so non-ASCII text is sent intact.
                form.add(new BasicNameValuePair("suggestion[title]", title));
                form.add(new BasicNameValuePair("suggestion[text]", text));
                post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

                HttpResponse response = client.execute(post);
                int code = response.getStatusLine().getStatusCode();
                // Any other status, such as 422 or 500, yields false; the response body is not
                // read.
                return code == 200 || code == 201;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // This runs on every path, including the early return after a failed forum lookup,
                // and releases the client's connections.
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean posted) {
            hideLoadingIndicator();
            if (posted) {
                Toast.makeText(FeedbackAddNewActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                // Only success closes the screen; on failure the activity stays open with the
                // fields still filled.
                finish();
            } else {
                Toast.makeText(FeedbackAddNewActivity.this, R.string.feedback_send_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
