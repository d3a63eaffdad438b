/*
 * Static helpers that swap the loading indicator with the list and the empty view. They post to
 * the UI thread, so callers on any thread can use them.
 */
package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.view.View;

import com.lordetra.android.presentainapp.R;

public class LoadingIndicator {

	/**
	 * Any of the three views missing from the activity is skipped. The empty view ends up hidden
	 * in both helpers.
	 */
	public static void hideLoadingIndicator(final Activity activity) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				View view = activity.findViewById(R.id.loading_indicator);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				view = activity.findViewById(android.R.id.list);
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				view = activity.findViewById(R.id.empty_view);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public static void showLoadingIndicator(final Activity activity) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				View view = activity.findViewById(R.id.loading_indicator);
				if (view != null) {
					view.setVisibility(View.VISIBLE);
					// Raised above its siblings so overlapping content cannot cover it.
					view.bringToFront();
				}
				view = activity.findViewById(android.R.id.list);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				view = activity.findViewById(R.id.empty_view);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		});
	}
}
