package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.view.View;

import com.lordetra.android.presentainapp.R;

/**
 * Both methods post to the UI thread, so they can be called from worker threads. Any of the three
 * views missing from the layout is skipped.
 */
public class LoadingIndicator {

	public static void hideLoadingIndicator(final Activity activity) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				View loadingView = activity.findViewById(R.id.loading_indicator);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				loadingView = activity.findViewById(android.R.id.list);
				if (loadingView != null) {
					loadingView.setVisibility(View.VISIBLE);
				}
				loadingView = activity.findViewById(R.id.empty_view);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public static void showLoadingIndicator(final Activity activity) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				View loadingView = activity.findViewById(R.id.loading_indicator);
				if (loadingView != null) {
					loadingView.setVisibility(View.VISIBLE);
					// Raised so it draws over its sibling views.
					loadingView.bringToFront();
				}
				loadingView = activity.findViewById(android.R.id.list);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				loadingView = activity.findViewById(R.id.empty_view);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
}
