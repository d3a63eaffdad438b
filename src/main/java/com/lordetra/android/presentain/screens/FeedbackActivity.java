/*
 * Lists the suggestions of the first forum returned by the feedback API and lets the user open one
 * or add a new one. Every onResume starts LoadSuggestionsTask, which on a worker thread fetches
 * the forums list into forumsList and then fetches the suggestions of forumsList.get(0).
 * onPostExecute puts the result, or an empty vector, into sugList, attaches the adapter and
 * item-click listener, shows the empty view when there are no rows and toasts when the task's
 * failed flag is set. forumsList is shared with the action button's click handler, which needs it
 * non-empty to pass a forum id to FeedbackAddNewActivity. onItemClick sends the tapped
 * suggestion's id and forum id to DetailedFeedbackActivity.
 */
package com.lordetra.android.presentain.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.activities.BaseListActivity;
import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.objects.ForumObject;
import com.lordetra.android.presentain.objects.SuggestionObject;
import com.lordetra.android.presentain.widgets.LoadingIndicator;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;
import com.tylersmith.net.RequestMethod;
import com.tylersmith.net.RestClient;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener {

	private Vector<SuggestionObject> sugList;
	private EasyListAdapter adapter;
	/**
	 * Written by the background task and read by the action button's handler on the UI thread;
	 * stays null until a forums response with at least one forum has been parsed.
	 */
	Vector<ForumObject> forumsList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setDisplayHomeAsUpEnabled(true);
		initializeView();
	}

	@Override
	protected void updateActionBar() {
		super.updateActionBar();
		// The click handler for this button is attached in initializeView.
		showActionButton1(R.drawable.ic_feedback);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task runs on every resume, so coming back from the add or detail screens fetches
		// the list again.
		new LoadSuggestionsTask().execute();
	}

	@Override
	protected String getScreenName() {
		return "Feedback - ideas list";
	}

	@Override
	public void updateFontsOnView() {
	}

	private void initializeView() {
		findViewById(R.id.action_btn_1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(FeedbackActivity.this,
								FeedbackAddNewActivity.class);

						// Connectivity is checked at click time, separately from the check made
						// when loading.
						if (!ConnectionHelper.isOnline()) {
							new MessageBox(FeedbackActivity.this)
									.showNoInternetAlert();
						} else {
							// Until at least one forum has loaded there is no forum id to pass, so
							// the user gets a toast and no screen is opened.
							if (forumsList != null && forumsList.size() != 0) {
								intent.putExtra("forum_id", forumsList.get(0)
										.getId());
								startActivity(intent);
							} else {
								Toast.makeText(
										FeedbackActivity.this,
										"Wait until all data will be loaded",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes sugList, the same vector the adapter serves, so the tapped row and the
		// looked-up suggestion match.
		final Intent intent = new Intent(this, DetailedFeedbackActivity.class);
		intent.putExtra("suggestion_id", sugList.get(position).getId());
		intent.putExtra("forum_id", sugList.get(position).getForumId());
		startActivity(intent);
	}

	private void showEmptyView() {
		// This is called from onPostExecute, which already runs on the UI thread, and in that case
		// runOnUiThread runs the runnable at once.
		runOnUiThread(new Runnable() { // update view controls on ui thread

					@Override
					public void run() {
						final View v = findViewById(R.id.empty_view);
						// The view is looked up by id and left alone if the layout has none.
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}

					}
				});
	}

	private void hideEmptyView() {
		runOnUiThread(new Runnable() { // update view controls on ui thread

					@Override
					public void run() {
						final View v = findViewById(R.id.empty_view);
						if (v != null) {
							v.setVisibility(View.GONE);
						}

					}
				});
	}

	/**
	 * The first call creates the adapter and later calls return it after notifying it of new data;
	 * sugList must be set first because getCount reads it.
	 */
	protected ListAdapter getAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new EasyListAdapter(this) {

				@Override
				public SuggestionObject getItem(int position) {
					return sugList.get(position);
				}

				@Override
				public int getCount() {
					return sugList.size();
				}

				@Override
				protected View inflateItem(int position, View convertView,
						ViewGroup parent) {
					// The holder is created only for freshly inflated rows; recycled rows reuse
					// the one stored in their tag.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.suggestion, null);

						SuggestionViewHolder holder = new SuggestionViewHolder();

						holder.title = (TextView) convertView
								.findViewById(R.id.sug_title);
						holder.mainText = (TextView) convertView
								.findViewById(R.id.sug_main_text);
						holder.status = (TextView) convertView
								.findViewById(R.id.sug_status);
						holder.votes = (TextView) convertView
								.findViewById(R.id.sug_votes);

						convertView.setTag(holder);
					}

					SuggestionObject suggestion = sugList.get(position);
					if (suggestion != null) {
						SuggestionViewHolder holder = (SuggestionViewHolder) convertView
								.getTag();

						holder.title.setText(suggestion.getTitle());
						holder.mainText.setText(suggestion.getMainText());

						// A status of null or only whitespace hides the label, e.g. "  " trims to
						// "" and gives GONE. Visibility is set in both branches because a recycled
						// row may carry the other state.
						if (suggestion.getStatus() != null
								&& !suggestion.getStatus().trim().equals("")) {
							holder.status.setVisibility(View.VISIBLE);
							holder.status.setText(suggestion.getStatus());
						} else {
							holder.status.setVisibility(View.GONE);
						}
						holder.votes.setText("" + suggestion.getVotesCount());

					}
					return convertView;
				}
			};
		}
		return adapter;
	}

	static class SuggestionViewHolder {
		TextView title;
		TextView mainText;
		TextView status;
		TextView votes;
	}

	private class LoadSuggestionsTask extends
			AsyncTask<Void, Void, Vector<SuggestionObject>> {

		/** Set when a request fails or its response can't be read. */
		private boolean failed;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			LoadingIndicator.showLoadingIndicator(FeedbackActivity.this);
		}

		@Override
		protected Vector<SuggestionObject> doInBackground(Void... params) {
			// When offline, failed stays false, so the user sees only the no-connection toast and
			// not the request-failed toast.
			if (!ConnectionHelper.isOnline()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ConnectionHelper
								.noInternetConnectionToast(FeedbackActivity.this);
					}
				});
				return null;
			} else {
				final String url = "https://test.feedback.example/api/v1/forums.json?client=YOUR_CLIENT_KEY";

				final RestClient restClient = new RestClient(url);

				try {
					restClient.execute(RequestMethod.GET);
					// A non-200 forums response neither sets failed nor changes forumsList.
					if (restClient.getResponseCode() == 200) {
						JSONObject jo = new JSONObject(
								restClient.getResponse());
						JSONArray jsonArray = null;
						if (!jo.isNull("forums")) {
							jsonArray = new JSONArray(jo.optString("forums"));
						}

						if (jsonArray != null && jsonArray.length() > 0) {

							// forumsList is replaced only when the response holds at least one
							// forum; otherwise it keeps whatever an earlier load stored.
							forumsList = new Vector<ForumObject>(
									jsonArray.length());
							for (int i = 0; i < jsonArray.length(); i++) {
								forumsList.add(ForumObject
										.unloadJSON((JSONObject) jsonArray
												.get(i)));
							}

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}

				// The suggestions request runs only when forumsList has a forum, and it always
				// uses the first one's id.
				if (forumsList != null && forumsList.size() != 0) {
					final String url2 = "https://test.feedback.example/api/v1/forums/"
							+ forumsList.get(0).getId()
							+ "/suggestions.json?client=YOUR_CLIENT_KEY";

					final RestClient restClient2 = new RestClient(url2);

					try {
						restClient2.execute(RequestMethod.GET);
						if (restClient2.getResponseCode() == 200) {
							final JSONObject jo2 = new JSONObject(
									restClient2.getResponse());

							JSONArray jsonArray2 = null;
							if (!jo2.isNull("suggestions")) {
								jsonArray2 = new JSONArray(
										jo2.optString("suggestions"));
							}

							// A missing or empty suggestions array falls through to the null
							// return, which onPostExecute shows as the empty view.
							if (jsonArray2 != null && jsonArray2.length() > 0) {
								Vector<SuggestionObject> sugs = new Vector<SuggestionObject>(
										jsonArray2.length());
								for (int i = 0; i < jsonArray2.length(); i++) {
									sugs.add(SuggestionObject
											.unloadJSON((JSONObject) jsonArray2
													.get(i)));
								}

								return sugs;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						// The flag is also set when parsing a suggestion throws, not only when the
						// request does.
						failed = true;
					}
				}
			}

			return null;

		}

		@Override
		public void onPostExecute(Vector<SuggestionObject> result) {
			super.onPostExecute(result);
			if (result != null) {
				sugList = result;
			} else {
				sugList = new Vector<SuggestionObject>(0);
			}
			// The adapter is attached on every load; after the first load getAdapter hands back
			// the same instance, already notified of the new sugList.
			getListView().setAdapter(getAdapter());
			getListView().setOnItemClickListener(FeedbackActivity.this);
			LoadingIndicator.hideLoadingIndicator(FeedbackActivity.this);
			// failed belongs to this task instance, and each resume creates a new task, so an
			// earlier failure does not carry over.
			if (failed) {
				Toast.makeText(FeedbackActivity.this, R.string.request_failed,
						Toast.LENGTH_SHORT).show();
			}
			// The empty view depends on the result alone, so a failed load shows both the toast
			// and the empty view.
			if (result != null && result.size() > 0) {
				hideEmptyView();
			} else {
				showEmptyView();
			}
		}
	}

}
