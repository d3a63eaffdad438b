package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.IntercomHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentain.uservoice.UservoiceHandler;
import com.lordetra.android.presentainapp.R;

/**
 * Wraps either a custom Dialog (createDialog) or an AlertDialog builder (createAlert), and one of
 * them must be created before any setter. When both exist, the custom dialog wins in show,
 * setTitle and setMainText.
 */
public class MessageBox {
	
	private Context context;
	private Dialog dialog;
	private AlertDialog.Builder alert;
	
	public MessageBox(Context context){
		this.context = context;
	}
	
	/**
	 * Create alert dialog
	 */
	public MessageBox createAlert()
	{
		alert = new AlertDialog.Builder(context);
		return this;
	}
	
	/**
	 * Create custom dialog
	 */
	public MessageBox createDialog()
	{
		dialog = new Dialog(context, R.style.Theme_CustomDialog );
		dialog.setContentView(R.layout.message_box);
		return this;
	}

	/**
	 * @param title - dialog title
	 */
	public MessageBox setTitle(String title) {
		// Returns null rather than this when neither dialog nor builder exists, so a chained call
		// after it would hit null.
		if (dialog == null) 
		{
			
			if (alert == null)
				return null;
			alert.setTitle(title);
		}
		else
		{
			TextView tvTitle = (TextView)dialog.findViewById(R.id.mb_title);
			tvTitle.setText(title);
		}
		
		return this;
	}

	/**
	 * @param text - dialog main text
	 */
	public MessageBox setMainText(String text) {

		if (dialog == null) 
		{
			
			if (alert == null)
				return null;
			alert.setMessage(text);
		}
		else
		{
			TextView tvMainText = (TextView)dialog.findViewById(R.id.mb_main_text);
			tvMainText.setText(text);
		}
		return this;
	}

	/**
	 * @param text - dialog additional text
	 */
	public MessageBox setAdditionalText(String text) {
		// Custom dialog only. A null text hides the line instead of clearing it.
		if (dialog == null) return null;
		TextView tvAddText = (TextView)dialog.findViewById(R.id.mb_additional_text);
		if (text == null)
			tvAddText.setVisibility(View.GONE);
		else
			tvAddText.setText(text);
		
		return this;
	}
	/**
	 * Initialize left button
	 * @param leftText - test for left button
	 * @param listener - click listener
	 */
	public MessageBox initLeftButton(String leftText, View.OnClickListener listener) {
		if (dialog == null) return null;
		
		Button bLeft = (Button)dialog.findViewById(R.id.mb_left_text);
		bLeft.setText(leftText);
		bLeft.setOnClickListener(listener);
		return this;
	}
	
	/**
	 * Create positive button
	 * @param text - test for positive button
	 * @param listener - click listener
	 */
	public MessageBox setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		// Builder only, returning null without createAlert. If both exist, show() displays the
		// custom dialog instead, so these buttons never appear.
		if (alert == null) return null;
		alert.setPositiveButton(text, listener);

		return this;
	}
	
	/**
	 * Create negative button
	 * @param text - test for negative button
	 * @param listener - click listener
	 */
	public MessageBox setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		if (alert == null) return null;
		alert.setNegativeButton(text, listener);
		return this;
	}
	
	/**
	 * Initialize right button
	 * @param rightText - test for right button
	 * @param listener - click listener
	 */
	public MessageBox initRightButton(String rightText, View.OnClickListener listener) {
		if (dialog == null) return null;
		Button bRight = (Button)dialog.findViewById(R.id.mb_right_text);
		bRight.setText(rightText);
		bRight.setOnClickListener(listener);
		return this;
	}
	
	/**
	 * Initialize single button
	 * @param buttonText - test for the button
	 * @param listener - click listener
	 */
	public MessageBox initSingleButton(String buttonText, View.OnClickListener listener) {
		// Reuses the left button and hides the divider and the right button, leaving a single
		// button.
		if (dialog == null) return null;
		Button bLeft = (Button)dialog.findViewById(R.id.mb_left_text);
		bLeft.setText(buttonText);
		bLeft.setOnClickListener(listener);
		View vertLine = dialog.findViewById(R.id.mb_vert_line);
		vertLine.setVisibility(View.GONE);
		Button bRight = (Button)dialog.findViewById(R.id.mb_right_text);
		bRight.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * Set message box can close by 'back' button or not
	 * @param value
	 */
	public void setCancelable(boolean value) {
		// Needs createDialog first, since dialog is used without a null check.
		dialog.setCancelable(value);
	}
	
	/**
	 * Set action on dialog cancel - finish current activity
	 * @param activity - activity that we must set finish
	 */
	public void finishOnCancel(final Activity activity){
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Runs on Back and on close(), but not on dismiss().
				activity.finish();
			}
		});
		
	}
	
	
	/**
	 * Show message box
	 */
	public void show() {
		if (dialog != null) {
			dialog.show();
		}
		else if (alert != null) {
			// Each call builds and shows a new AlertDialog from the builder. close and dismiss
			// reach only the custom dialog.
			alert.show();
		}
		
	}
	
	/**
	 * Close message box
	 */
	public void close() {
		// cancel() fires the cancel listener, so after finishOnCancel the activity finishes too.
		// Use dismiss() to close without that.
		if (dialog != null)
			dialog.cancel();
	}

	/**
	 * Close message box
	 */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	//-----------------------Methods for creation common MessageBoxes-----------------------
	/**
	 * Show alert box about internet failure
	 */
	public void showNoInternetAlert() {
		// Replaces any builder set up earlier by createAlert.
		alert = new AlertDialog.Builder(context);
		alert.setMessage(context.getString(R.string.no_internet_connection))
			.setPositiveButton(context.getString(R.string.ok), null)
			.show();
	}
	
	/**
	 * Create and show unlink device message
	 * @param activity - calling activiy for listeners
	 */
	public static void createUnlinkDeviceMessageBox(final Activity activity) {

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(activity.getString(R.string.unlink_title))
				.setMessage(
						activity.getString(R.string.unlink_main_text) + " \"" + PreferenceHelper.getUserEmail()
								+ "\"")
				.setPositiveButton(activity.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								// Offline only shows a toast. The AlertDialog still closes after
								// the button click.
								if (!ConnectionHelper.isOnline())
								{
									Toast.makeText(activity, R.string.no_internet_connection_unlink, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Thread t = new Thread() {
										@Override
										public void run() {
											// Runs off the UI thread. The order keeps the event
											// tracked and the unlink sent before local user data
											// and authentication are cleared.
											AnalyticsHelper.trackEvent(activity,
													AnalyticsHelper.Events.UnlinkDevice);
											AnalyticsHelper.clearUserData(activity);
											IntercomHelper.resetIntercomUser();
											UservoiceHandler.clearAuthToken(activity);
											PresentainApi.unlink();
											PreferenceHelper.clearAuthentication();
											activity.runOnUiThread(new Runnable(){
												@Override
												public void run() {
													Intent intent = new Intent(activity,
															SignInActivity.class);
													// CLEAR_TOP drops activities above an existing
													// SignInActivity in the task, and this activity is
													// finished as well.
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													activity.startActivity(intent);
													activity.finish();
													dialog.dismiss();
												}
											});
											
										}
									};
									t.start();
								}
							
							}
						})
				.setNegativeButton(activity.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
