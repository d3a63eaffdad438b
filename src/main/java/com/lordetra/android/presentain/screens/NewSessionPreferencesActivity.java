/*
 * Collects the settings for a new presentation session and then hands off to the pincode screen.
 * onCreate reads the seminar and an optional session name from the intent, then binds the switches
 * to their stored values in PreferenceHelper; each toggle writes its value straight back. The Next
 * button runs checkAndStartPresentation, which may first open the poll picker and then goes
 * through the battery check to startPinActivity; the polls list is shared by the picker result,
 * the row remove buttons and the outgoing intent. Receivers registered in onResume track the
 * battery level and the connection state, and the connection state drives the overlay and whether
 * Next is enabled.
 */
package com.lordetra.android.presentain.screens;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.android.presentain.Intents;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.ConnectivityOverlayUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.TutorialObject;
import com.lordetra.android.presentain.tasks.PingTask;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentain.widgets.TutorialWidget;
import com.lordetra.android.presentainapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewSessionPreferencesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Not used by this screen except to pass it unchanged to the pincode screen.
	 */
	private SeminarObject mSeminar;
	private static final int REQUEST_POLLS = 3;
	/**
	 * Replaced by the picker's result, shrunk by each row's remove button, and sent to the pincode
	 * screen only when the use-polls preference is on.
	 */
	ArrayList<PollEntity> polls = new ArrayList<PollEntity>();
	private LinearLayout mContainerView;
	private EditText mSessionNameField;
	/**
	 * Kept in step with the name field by the text watcher, so it holds the trimmed text rather
	 * than what the field shows.
	 */
	private String mSessionName;
	private static int PERMISSION_PHONE_STATE_AND_AUDIO = 554;
	private View mAutoRecordBlock;
	private View mNextButton;
	private Button selectPollsButton;
	private SwitchCompat recordingSwitch, autoRecordSwitch, usePollsSwitch;
	private ConnectivityOverlay mConnectionOverlay;

    /**
     * True when Next opened the picker, so that a non-empty picker result carries on to the
     * battery check; opening the picker from its own button clears it so the result only fills the
     * list.
     */
    private boolean pollsOpenFromNext = false;

	private TutorialObject tutorial;

    /**
     * Maps the three connection broadcasts onto overlay statuses; any other action is ignored.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "com.moc.android.presentain.faye_connected":
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Online);
                        break;
                    case "com.moc.android.presentain.faye_disconnected":
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Offline);
                        break;
                    case "com.moc.android.presentain.faye_reconnecting":
                        updateConnectivityOverlay(ConnectivityOverlay.Status.Reconnecting);
                        break;
                }
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mSeminar = getIntent().getParcelableExtra("com.lordetra.android.presentain.extra_seminar");
        mSessionName = getIntent().getStringExtra("com.lordetra.android.presentain.extra_showcase_name");
        // Builds a default name only when none was passed in and the seminar has a name, as the
        // seminar name, a dash, and the current day, month, year, hour and minute.
        if (mSessionName == null
                && mSeminar != null
                && !TextUtils.isEmpty(mSeminar.getName())) {
            mSessionName = mSeminar.getName() + " - " + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date());
        }

		// The views must be looked up after this call, and updateScreenInfo below needs the name
		// field, polls switch and polls button already assigned.
		setContentView(R.layout.new_session);
		setDisplayHomeAsUpEnabled(true);

		mContainerView = (LinearLayout) findViewById(R.id.polls_container);
		mSessionNameField = (EditText) findViewById(R.id.session_name);
		mSessionNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a name of only spaces counts as empty in
                // checkAndStartPresentation.
                mSessionName = s.toString().trim();
            }
        });
		usePollsSwitch = (SwitchCompat) findViewById(R.id.use_polls_switch);
		selectPollsButton = (Button) findViewById(R.id.select_polls);
		mAutoRecordBlock = findViewById(R.id.auto_record_block);

		updateScreenInfo();

        setupConnectivityOverlay();
	}

	@Override
	protected void updateActionBar() {
		super.updateActionBar();

		// Assigned here rather than in onCreate, so updateConnectivityOverlay has to null-check it
		// in case it runs before the action bar is built.
		mNextButton = showActionTextButton(R.string.next, R.drawable.btn_flat_green);
	}

	/**
	 * Unregisters itself on the first delivery, so each resume takes a single reading; because the
	 * battery broadcast is sticky, that delivery comes straight after registering.
	 */
	private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				context.unregisterReceiver(this);
			} catch (Exception ignored) {
			}
			if (intent != null) {
				int rawLevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				if (rawLevel >= 0 && scale > 0) {
					// Scales the raw level to a percentage, for example a level of 37 on a scale
					// of 50 gives 74; a missing level or a zero scale leaves the old value.
					batteryLevel = (rawLevel * 100) / scale;
				}
			}
		}
	};

	/**
	 * Starts at 0 until the first reading arrives, and 0 fails the check in checkBatteryStatus, so
	 * the low-battery dialog appears.
	 */
	private int batteryLevel;

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryIntentFilter);

		// showing tutorial
		if (!TutorialHelper.isCompleted()) {
			// A tutorial is only built when the helper allows this screen to start one; once
			// built, the same object is started again on later resumes.
			if (TutorialHelper.canStart("NewSession"))
				tutorial = new NewSessionTutorial("NewSession");
			if (tutorial != null)
				tutorial.startTutorial();
		}

        // connectivity overlay.
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("com.moc.android.presentain.faye_connected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_disconnected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_reconnecting");
        registerReceiver(mConnectivityReceiver, connectivityFilter);

        // update display.
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Only the connection receiver is removed here, because the battery receiver removes
        // itself after its first reading.
        unregisterReceiver(mConnectivityReceiver);
	}

    /**
     * Connectivity overlay.
     */
    private void setupConnectivityOverlay() {
        mConnectionOverlay = (ConnectivityOverlay) findViewById(R.id.connectivity_overlay);
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        mConnectionOverlay.setTypeface(t);

        mConnectionOverlay.setOnlineText(getString(R.string.connectivity_overlay_online_text));
        mConnectionOverlay.setOfflineText(getString(R.string.connectivity_overlay_offline_text));
        mConnectionOverlay.setReconnectingText(getString(R.string.connectivity_overlay_reconnecting_text));

        mConnectionOverlay.setCallback(new ConnectivityOverlay.Callback() {
            @Override
            public void onButtonClick(ConnectivityOverlay overlay) {
                overlay.setVisibility(View.GONE);
            }
        });

        // Starts hidden, and updateConnectivityOverlay only ever makes it visible, for a status
        // that is not online; only the overlay's own button hides it again.
        mConnectionOverlay.setVisibility(View.GONE); // hide by default.

        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    /**
     * Does nothing before setupConnectivityOverlay has run. The status is applied whether or not
     * the overlay is showing, and Next is enabled only while the status is online.
     */
    private void updateConnectivityOverlay(ConnectivityOverlay.Status status) {
        if (mConnectionOverlay != null) {
            // Show if offline.
            if (!status.isOnline() && mConnectionOverlay.getVisibility() != View.VISIBLE) {
                mConnectionOverlay.setVisibility(View.VISIBLE);
            }

            // Update status.
            mConnectionOverlay.setStatus(status);

            // Enable the next button only while online.
            if (mNextButton != null) {
                mNextButton.setEnabled(status.isOnline());
            }
        }
    }

	/**
	 * Order matters here: the auto-record, private and polls switches are set before their
	 * listeners are attached, so loading them fires no callback. The recording switch gets its
	 * listener first, so if the stored value differs from the layout's state, onCheckedChanged
	 * runs and may start the permission flow.
	 */
	private void updateScreenInfo() {
		autoRecordSwitch = (SwitchCompat) findViewById(R.id.auto_record_switch);
		setAutoRecordingStatus(PreferenceHelper.isRecordSlidecast());
		autoRecordSwitch.setOnCheckedChangeListener(this);

		recordingSwitch = (SwitchCompat) findViewById(R.id.recording_switch);
		recordingSwitch.setOnCheckedChangeListener(this);
		recordingSwitch.setChecked(PreferenceHelper.isRecordingEnabled());

		SwitchCompat accessMode = (SwitchCompat) findViewById(R.id.private_slidecast_switch);
		accessMode.setChecked(PreferenceHelper.isPrivateSlidecast());
		accessMode.setOnCheckedChangeListener(this);

		mSessionNameField.setText(mSessionName);

		usePollsSwitch.setChecked(PreferenceHelper.isUsePolls());
		usePollsSwitch.setOnCheckedChangeListener(this);

		if (PreferenceHelper.isUsePolls()) {
			selectPollsButton.setVisibility(View.VISIBLE);
		} else {
			selectPollsButton.setVisibility(View.GONE);
		}
		// Only the polls button's visibility is restored here; the polls container keeps its
		// layout visibility until the switch is toggled.
		selectPollsButton.setOnClickListener(viewClicks);

		// This action-bar button is the Next button, and its clicks go through viewClicks to
		// checkAndStartPresentation.
		findViewById(R.id.action_btn_3).setOnClickListener(viewClicks);
	}

	/**
	 * Appends one row per poll after whatever rows already exist, so callers clear the container
	 * first.
	 */
	private void processSelectedPolls() {
		for (PollEntity poll : polls) {
			inflateEditRow(poll);
		}
	}

	/**
	 * An empty name puts focus and the keyboard on the name field and goes no further. With polls
	 * on but no poll rows, the picker opens in Next mode; otherwise the battery check runs.
	 */
	private void checkAndStartPresentation() {
		if (mSessionName.equals("")) {
			mSessionNameField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSessionNameField, InputMethodManager.SHOW_IMPLICIT);
		} else {
			if (usePollsSwitch.isChecked() && mContainerView.getChildCount() <= 0) {
				pollsOpenFromNext = true;
				startActivityForResult(Intents.getSelectPollsIntent(NewSessionPreferencesActivity.this, true, polls), REQUEST_POLLS);
			} else {
				checkBatteryStatus();
			}
		}
	}

	View.OnClickListener viewClicks = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.action_btn_3:
					checkAndStartPresentation();
					break;
				case R.id.select_polls:
					pollsOpenFromNext = false;
					startActivityForResult(Intents.getSelectPollsIntent(NewSessionPreferencesActivity.this, false, polls), REQUEST_POLLS);
					break;
			}
		}
	};

	/**
	 * Persists the choice and shows or hides both the picker button and the list of chosen polls
	 * to match it.
	 */
	private void usePollsClick(boolean isChecked) {
		PreferenceHelper.setUsePolls(isChecked);
		selectPollsButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		mContainerView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each row carries its poll as a tag, so the remove button can drop the view and then remove
	 * that same object from the list. This relies on the button being a direct child of the row.
	 */
	private void inflateEditRow(PollEntity poll) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rowView = inflater.inflate(R.layout.poll_item, mContainerView, false);

		ImageView removePoll = (ImageView) rowView.findViewById(R.id.remove_poll);
		TextView pollName = (TextView) rowView.findViewById(R.id.poll_name);

		pollName.setText(poll.getTitle());
		rowView.setTag(poll);

		removePoll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainerView.removeView((View) v.getParent());
				polls.remove(((View) v.getParent()).getTag());
			}
		});
		mContainerView.addView(rowView, mContainerView.getChildCount());
	}

	/**
	 * Removes only the rows; onActivityResult empties the polls list separately.
	 */
	private void clearSelectedPolls() {
		mContainerView.removeAllViews();
	}

	private void initializeStartRecording() {
		if (ConnectionHelper.isOnlineWithToast(this)) {
			if (PingTask.pingResult <= PingTask.PING_BEST && PingTask.packetsLost <= PingTask.PACKETS_LOST_MAX) {
				checkBatteryStatus();
			} else {
				showPingMessage();
			}
		}
	}

	/**
	 * The threshold is strict: 26 percent goes straight on, while 25 percent or lower asks for
	 * confirmation first.
	 */
	private void checkBatteryStatus() {
		if (batteryLevel > 25) {
			startPinActivity();
		} else {
			showBatteryMessage();
		}
	}

	private void showPingMessage() {
		new AlertDialog.Builder(this).setTitle(R.string.bad_connection).setMessage(String.format(getString(R.string.bad_connection_body), PingTask.pingResult, PingTask.packetsLost))
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkBatteryStatus();
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.ok, null).show();
	}

	/**
	 * OK continues to the pincode screen despite the low battery; Cancel just closes the dialog
	 * and stays on this screen.
	 */
	private void showBatteryMessage() {
		new AlertDialog.Builder(this).setTitle(R.string.low_battery_title).setMessage(R.string.low_battery_body).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPinActivity();
				dialog.dismiss();
			}

		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Checks the connection again, because the overlay only disables Next and the picker and
	 * dialog paths also end here. It finishes this screen so Back does not return to it.
	 */
	private void startPinActivity() {
		if (ConnectionHelper.isOnline()) {
			Intent in = new Intent(this, PincodeActivity.class);
			in.putExtra("com.lordetra.android.presentain.extra_seminar", mSeminar);
			in.putExtra("com.lordetra.android.presentain.extra_showcase_name", mSessionName);

			// Reads the stored preference, which usePollsClick keeps equal to the switch state.
			if (PreferenceHelper.isUsePolls()) { // put polls.
				Bundle args = new Bundle();
				args.putParcelableArrayList("com.lordetra.android.presentain.EXTRA_POLLS", polls);
				in.putExtras(args);
			}
			startActivity(in);
			finish();
		} else {
			ConnectionHelper.noInternetConnectionToast(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_POLLS:
				// The old rows and list are dropped before the result is examined, so a cancelled
				// or empty pick leaves no polls selected.
				clearSelectedPolls();
				polls.clear();
				if (resultCode == RESULT_OK && data != null) {
					ArrayList<PollEntity> selectedPolls = data.getParcelableArrayListExtra("com.lordetra.android.presentain.EXTRA_POLLS");
					if (selectedPolls != null && selectedPolls.size() > 0) {
						// The list arriving from the picker replaces the field, so later row
						// removals change this new list.
						polls = selectedPolls;
						processSelectedPolls();
                        // The flag is reset only on this path; after an empty or cancelled pick it
                        // stays set until the polls button clears it.
                        if (pollsOpenFromNext) {
                            pollsOpenFromNext = false;
                            checkBatteryStatus();
                        }
					}
				}
				break;
		}
	}

	/**
	 * Turning recording off needs no permission. Turning it on needs both audio and phone-state
	 * permission. When the system gives no reason to show a rationale for audio, this screen shows
	 * its own dialog first, whose cancel turns the switch back off. Otherwise the permissions are
	 * requested directly.
	 */
	private void setRecordingWithPermission(boolean value) {
		if (!value) {
			setRecordingStatus(false);
		} else {
			boolean phoneStatePermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? true : false;
			boolean recordAudioPermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ? true : false;

			if (phoneStatePermitted && recordAudioPermitted) {
				setRecordingStatus(true);
			} else {
				final boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
				if (!showExplanation) {

					Util.showPermissionsAlertWithCancel(this, getString(R.string.allow_access, getString(R.string.record_audio) + " \nand " + getString(R.string.phone_state)), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(NewSessionPreferencesActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
									PERMISSION_PHONE_STATE_AND_AUDIO);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setRecordingStatus(false);
						}
					});
				} else {
					ActivityCompat.requestPermissions(NewSessionPreferencesActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
							PERMISSION_PHONE_STATE_AND_AUDIO);
				}
			}
		}
	}

	/**
	 * An empty result array, as from an interrupted request, leaves the switch as it is. Otherwise
	 * both entries must be granted, and a denial switches recording off and offers the system
	 * settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length != 0) {
			if (requestCode == PERMISSION_PHONE_STATE_AND_AUDIO) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					setRecordingStatus(true);
				} else {
					setRecordingStatus(false);
					Util.showAlertWithSettings(this, getString(R.string.permission_denied, getString(R.string.record_audio) + " \nor " + getString(R.string.phone_state)));
				}
			}
		}
	}

	/**
	 * setChecked is called only when the state differs, which stops the switch callback from
	 * calling back into this method again; the preference is written either way.
	 */
	private void setAutoRecordingStatus(boolean value) {
		if (autoRecordSwitch.isChecked() != value) {
			autoRecordSwitch.setChecked(value);
		}

		PreferenceHelper.setRecordSlidecast(value);
	}

	/**
	 * Turning recording off also unchecks auto-record, and that change runs through
	 * onCheckedChanged, which stores auto-record as false. The auto-record controls are hidden
	 * while recording is off.
	 */
	private void setRecordingStatus(boolean isEnabled) {
		if (recordingSwitch.isChecked() != isEnabled) {
			recordingSwitch.setChecked(isEnabled);
		}
		if (!isEnabled) {
			autoRecordSwitch.setChecked(false);
		}

		PreferenceHelper.setRecordEnabled(isEnabled);

		mAutoRecordBlock.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
	}

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.recording_switch:
				if (isChecked) {
					// The event is tracked only when the switch is turned on, and before any
					// permission check, so the count includes attempts later denied.
					AnalyticsHelper.trackEvent(this, AnalyticsHelper.Events.RecordPresentation);
				}
				setRecordingWithPermission(isChecked);
				break;
			case R.id.auto_record_switch:
				setAutoRecordingStatus(isChecked);
				break;
			case R.id.private_slidecast_switch:
				PreferenceHelper.setPrivateSlidecast(isChecked);
				break;
			case R.id.use_polls_switch:
				usePollsClick(isChecked);
				break;
		}
	}

	/**
	 * tutorial
	 */
	private class NewSessionTutorial extends TutorialObject {

		/**
		 * Tutorial for this screen made of a single step: initViews binds the tutorial views in
		 * this screen's layout, and the step's next action marks the tutorial complete.
		 */
		public NewSessionTutorial(final String screenName) {
			super(screenName);
		}

		@Override
		protected void initViews() {
			tutorialWidget = (TutorialWidget) findViewById(R.id.tutorial_new_session);
			tutorialRL = (RelativeLayout) findViewById(R.id.rl_tutorial_new_session);
		}

		@Override
		protected void initTutorial() {
			setTutorialText(getString(R.string.tut_tn_new_session));

			setTutorialNextStep(new Runnable() {
				@Override
				public void run() {
					complete();
				}
			});
		}
	}
}
