/*
 * Shows the comments posted on one feedback suggestion as a list. onCreate copies the suggestion
 * and forum ids from the launching intent into fields, then starts LoadCommentsTask, which builds
 * the request URL from those ids, downloads the comments JSON on a worker thread and turns each
 * array element into a CommentObject. onPostExecute stores the result, or an empty vector, in
 * commentsList before attaching the adapter, because the adapter's getCount and getItem read that
 * field directly. A loading indicator stays up from onPreExecute until onPostExecute.
 */
package com.lordetra.android.presentain.screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lordetra.android.presentain.activities.BaseListActivity;
import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.objects.CommentObject;
import com.lordetra.android.presentain.widgets.LoadingIndicator;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;
import com.tylersmith.net.RequestMethod;
import com.tylersmith.net.RestClient;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailedFeedbackCommentsActivity extends BaseListActivity {

	private EasyListAdapter adapter;
	private AQuery aq;
	private Vector<CommentObject> commentsList;
	private int forumId;
	private int suggestionId;

	public DetailedFeedbackCommentsActivity() {
		// The shared AQuery instance comes from the application object and is used only to load
		// avatar images into list rows.
		aq = PresentainApp.getInstance().getAQ();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		setDisplayHomeAsUpEnabled(true);

		// The ids must be in the fields before the task starts, since doInBackground builds the
		// request path from them.
		initializeSuggestion();

		initializeView();

		new LoadCommentsTask().execute();
	}

	@Override
	protected String getScreenName() {
		return "Feedback - idea comments";
	}

	@Override
	public void updateFontsOnView() {
	}

	private void initializeSuggestion() {
		if (getIntent() != null) {
			// A missing extra leaves the id at -1, and the request is still sent with -1 in the
			// path.
			suggestionId = getIntent().getIntExtra("suggestion_id", -1);
			forumId = getIntent().getIntExtra("forum_id", -1);
			// The extras are cleared only after both ids have been copied into fields; the task
			// reads the fields, not the intent.
			getIntent().getExtras().clear();
		}
	}

	private void initializeView() {
	}

	/**
	 * The first call creates the adapter and later calls return the same one after notifying it of
	 * new data. It must not be called before commentsList is set, because getCount reads that
	 * vector.
	 */
	protected ListAdapter getAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new EasyListAdapter(this) {

				@Override
				public CommentObject getItem(int position) {
					return commentsList.get(position);
				}

				@Override
				public int getCount() {
					return commentsList.size();
				}

				@Override
				protected View inflateItem(int position, View convertView,
						ViewGroup parent) {
					// The holder is built only for freshly inflated rows; recycled rows already
					// carry it as their tag, so the findViewById lookups run once per row view.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.comment_item, null);

						CommentViewHolder holder = new CommentViewHolder();

						holder.name = (TextView) convertView
								.findViewById(R.id.com_author_name);
						holder.photo = (ImageView) convertView
								.findViewById(R.id.com_author_img);
						holder.date = (TextView) convertView
								.findViewById(R.id.com_last_upd);
						holder.text = (TextView) convertView
								.findViewById(R.id.com_text);
						holder.karma = (TextView) convertView
								.findViewById(R.id.com_auth_karma);

						convertView.setTag(holder);
					}
					CommentObject comment = commentsList.get(position);

					if (comment != null) {
						CommentViewHolder holder = (CommentViewHolder) convertView
								.getTag();

						holder.name.setText(comment.getName());

						long date = comment.getUpdatedAt().getTime();
						long now = System.currentTimeMillis();

						// There are 86,400,000 ms in a day and the division truncates, so a
						// comment updated 36 hours ago gives 129,600,000 / 86,400,000 = 1 and
						// shows "1 days ago".
						long daysAgo = ((now - date) / (24 * 3600 * 1000));

						holder.date.setText(daysAgo + " days ago");
						holder.text.setText(comment.getText());
						holder.karma.setText("" + comment.getKarma());

						// AQuery fetches the image at the avatar URL and places it in this row's
						// photo view.
						aq.id(holder.photo).image(comment.getAvatarURL());

					}
					return convertView;
				}
			};
		}
		return adapter;
	}

	static class CommentViewHolder {
		ImageView photo;
		TextView name;
		TextView date;
		TextView text;
		TextView karma;
	}

	private class LoadCommentsTask extends
			AsyncTask<Void, Void, Vector<CommentObject>> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			LoadingIndicator
					.showLoadingIndicator(DetailedFeedbackCommentsActivity.this);
		}

		@Override
		protected Vector<CommentObject> doInBackground(Void... params) {
			// doInBackground runs off the UI thread, so the toast is posted through runOnUiThread;
			// returning null makes onPostExecute show an empty list.
			if (!ConnectionHelper.isOnline()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ConnectionHelper
								.noInternetConnectionToast(DetailedFeedbackCommentsActivity.this);
					}
				});
				return null;
			} else {
				final String url = "https://test.feedback.example/api/v1/forums/"
						+ forumId + "/suggestions/" + suggestionId
						+ "/comments.json?client=YOUR_CLIENT_KEY";

				final RestClient restClient = new RestClient(url);

				try {
					restClient.execute(RequestMethod.GET);
					// Only a 200 response is parsed; any other code, and any exception below, ends
					// in the null return.
					if (restClient.getResponseCode() == 200) {
						JSONObject jo = new JSONObject(
								restClient.getResponse());
						JSONArray jsonArray = null;
						// If the "comments" key is missing or JSON null, no array is built and the
						// task returns null.
						if (!jo.isNull("comments")) {
							jsonArray = new JSONArray(jo.optString("comments"));
						}

						if (jsonArray != null && jsonArray.length() > 0) {
							Vector<CommentObject> comments = new Vector<CommentObject>(
									jsonArray.length());
							for (int i = 0; i < jsonArray.length(); i++) {
								comments.add(CommentObject
										.unloadJSON((JSONObject) jsonArray
												.get(i)));
							}

							return comments;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		@Override
		public void onPostExecute(Vector<CommentObject> result) {
			super.onPostExecute(result);
			// Null from the background step becomes an empty vector, so the adapter reports zero
			// rows instead of reading a null field.
			if (result != null) {
				commentsList = result;
			} else {
				commentsList = new Vector<CommentObject>(0);
			}
			getListView().setAdapter(getAdapter());
			getListView().setDivider(
					getResources().getDrawable(R.drawable.seminar_horiz_line));
			LoadingIndicator
					.hideLoadingIndicator(DetailedFeedbackCommentsActivity.this);

		}
	}
}
