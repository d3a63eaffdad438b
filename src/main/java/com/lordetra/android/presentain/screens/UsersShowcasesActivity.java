/*
 * Shows the showcases of the user named by the "username_files" intent extra. onCreate reads that
 * extra and calls initializeViews, which shows a loading indicator, fetches the showcases on a
 * background thread, then on the UI thread stores them, sets a new adapter and hides the
 * indicator. While the screen is resumed, a broadcast receiver reruns the same load whenever the
 * upload-done action arrives. The adapter reads the userShowcases field by position.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lordetra.android.presentain.activities.BaseListActivity;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.widgets.ShowcaseWidget;
import com.lordetra.android.presentainapp.R;

import java.util.List;

public class UsersShowcasesActivity extends BaseListActivity {

	/**
	 * Replaced as a whole on the UI thread by each load, so the adapter never sees it change
	 * mid-layout.
	 */
	private List<ShowcaseEntity> userShowcases;
	private String username;
	private EasyListAdapter adapter;
	/**
	 * Registered only between onResume and onPause, so an upload that finishes while the screen is
	 * paused triggers no reload.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // reload the list once an upload has finished
			  initializeViews();
		  }
		};

	/*
	 *
	 * ACTIVITY LIFE CYCLE
	 *
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_showcases);
		setDisplayHomeAsUpEnabled(true);

		// getStringExtra gives null when the extra is absent; the value is passed unchanged to the
		// database query.
		username = getIntent().getStringExtra("username_files");

		initializeViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter("com.lordetra.android.presentain.DONE_UPLOADING");
		// Matched by the unregister in onPause, so each resume adds exactly one registration.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected String getScreenName() {
		return "User files - user presentcasts";
	}

	@Override
	public void updateFontsOnView()
	{
	}

	@Override
	public void onPause(){

		super.onPause();

		unregisterReceiver(mReceiver);
	}

	/*
	 *
	 * PRIVATE METHODS
	 *
	 */

	private void initializeViews(){

		showLoadingIndicator();

		// The database call runs off the UI thread; only the finished list is handed back through
		// runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				PresentainApi.getShowcasesFromDB(UsersShowcasesActivity.this, username);
				// The DB call fills the shared static VarConst._dbShowECollection. The field
				// userShowcases takes that list on the UI thread, where the adapter reads it.
				final List<ShowcaseEntity> showcases = VarConst._dbShowECollection;

				// remove loading indicator
				UsersShowcasesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						userShowcases = showcases;
						// Each load builds a fresh adapter instead of notifying the old one.
						getListView().setAdapter(getAdapter());

						hideLoadingIndicator();
					}
				});
			}
		}).start();
	}

	protected ListAdapter getAdapter() {
		// Every call replaces the adapter field with a new instance.
		adapter = new EasyListAdapter(UsersShowcasesActivity.this) {

			@Override
			public ShowcaseEntity getItem(int position) {
				return userShowcases.get(position);
			}

			@Override
			public int getCount() {
				return userShowcases.size();
			}

			@Override
			protected View inflateItem(int position, View convertView,
					ViewGroup parent) {
				View rowView = convertView;

				// Only ShowcaseWidget rows are created here, so the cast below holds; each reused
				// row is reinitialised with the entity at its position.
				if (rowView == null) {
					rowView = new ShowcaseWidget(context);
				}

				ShowcaseEntity showcaseEntity = userShowcases.get(position);
				((ShowcaseWidget) rowView).initShowcase(UsersShowcasesActivity.this, showcaseEntity);

				return rowView;
			}

		};

		return adapter;
	}

	private void hideLoadingIndicator() {

		// Posted to the UI thread so it may be called from any thread; it reverses
		// showLoadingIndicator.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				View v = findViewById(R.id.loading_indicator);
				// The null checks let a layout without either id pass without error.
				if (v!=null)
					v.setVisibility(View.GONE);

				v = findViewById(R.id.pull_refresh_list);
				if (v!=null)
					v.setVisibility(View.VISIBLE);

			}
		});
	}

	public void showLoadingIndicator() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				View v = findViewById(R.id.loading_indicator);
				if (v!=null)
				{
					v.setVisibility(View.VISIBLE);
					// Keeps the indicator drawn above sibling views.
					v.bringToFront();
				}

				v = findViewById(R.id.pull_refresh_list);
				if (v!=null)
					v.setVisibility(View.GONE);
			}
		});
	}
}
