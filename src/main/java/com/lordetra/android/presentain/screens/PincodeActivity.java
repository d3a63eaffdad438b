/*
 * Shows a seminar's presenter pin code and share link, then waits until the presentation can be
 * started, either through Faye push messages or through a direct start request. initialize reads
 * the seminar, showcase name and poll mode from the launching intent. It fetches the pin, or takes
 * it from the intent in poll mode, and on a background thread registers two Faye callbacks. A
 * "seminar-started" message stores a showcase id and shows the progress panel; a "seminar-loaded"
 * message shows the start panel. The start button hands the stored showcase id to SeminarActivity,
 * or offers to request a new pin if none is stored. A broadcast receiver, registered between
 * onResume and onPause, mirrors the Faye connection state into an overlay.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.faye.AppFayeMonitor;
import com.lordetra.android.presentain.faye.IRemoteCallback;
import com.lordetra.android.presentain.faye.SeminarFayeController;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.ConnectivityOverlayUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.PinCode;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import retrofit2.Call;
import retrofit2.Response;

public class PincodeActivity extends BaseActivity implements View.OnClickListener{
	TextView mPinCode;
	TextView mShareLink;
	/**
	 * Parcelable seminar from the launching intent; its id goes into every server request and it
	 * is forwarded to the next screen.
	 */
	SeminarObject seminarObject;
	Button mStartButton;
	String pinCodeStr;
    Button mNoProjectorButton;

    String showcaseName;
    /**
     * Set either from a Faye "seminar-started" payload or from a direct-start response. Null means
     * no session exists, so the start button shows a retry dialog instead of navigating.
     */
    String showcaseId;

	View mAdminLinkView;
    View mStartPresentationView;
	View mProgressContainer;
	TextView mProgressMessage;
	SeminarFayeController mSeminarFayeController;
	
    /**
     * When true, the pin and owner path come from intent extras instead of the server, and back
     * does not reopen the preferences screen.
     */
    boolean mPollMode = false;

    private ConnectivityOverlay mConnectionOverlay;

    /**
     * Maps the three Faye broadcast actions to overlay states; any other action leaves the overlay
     * unchanged.
     */
    private BroadcastReceiver mConnectivityReceiver =  new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent != null) {
	            String action = intent.getAction();
	            if(action.equals("com.moc.android.presentain.faye_connected")){
	               updateConnectivityOverlay(ConnectivityOverlay.Status.Online);
	            } else if(action.equals("com.moc.android.presentain.faye_disconnected")){
	                updateConnectivityOverlay(ConnectivityOverlay.Status.Offline);
	            } else if(action.equals("com.moc.android.presentain.faye_reconnecting")) {
                    updateConnectivityOverlay(ConnectivityOverlay.Status.Reconnecting);
	            }
	        }
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pincode_new);
        setDisplayHomeAsUpEnabled(true);
		initialize();
        setupConnectivityOverlay();
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connection broadcasts are only handled while
        // the screen is in the foreground.
        unregisterReceiver(mConnectivityReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("com.moc.android.presentain.faye_disconnected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_connected");
        connectivityFilter.addAction("com.moc.android.presentain.faye_reconnecting");
        registerReceiver(mConnectivityReceiver, connectivityFilter);

        // Broadcasts sent while paused were missed, so the current Faye status is read directly on
        // every resume.
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
	}

    @Override   
    protected void onDestroy() {
    	super.onDestroy();
		// The controller is still null if the background thread has not created it yet. The lock
		// makes removal and connectToServer's guarded add mutually exclusive.
		synchronized (this) {
			if (mSeminarFayeController != null) {
				mSeminarFayeController.removeCallback("seminar-started", mMessageStartedCallback);
				mSeminarFayeController.removeCallback("seminar-loaded", mMessageLoadedCallback);
			}
		}
    }
	
	/**
	 * Must run after setContentView because it looks up the layout's views. The three panel fields
	 * and mProgressMessage have to be assigned before showAdminLinkView runs.
	 */
	private void initialize(){
		mAdminLinkView 			= findViewById(R.id.admin_link_container);
        mStartPresentationView  = findViewById(R.id.start_presentation_container);
		mProgressContainer 		= findViewById(R.id.progress_container);
		mPinCode 				= (TextView) findViewById(R.id.presentors_url);
		mShareLink 				= (TextView) findViewById(R.id.text_pin_code);
		
		findViewById(R.id.presentor_info).setOnClickListener(this);
		findViewById(R.id.audience_info).setOnClickListener(this);
		
		Intent intent 			= getIntent();
		seminarObject 			= intent.getParcelableExtra("com.lordetra.android.presentain.extra_seminar");

        showcaseName 	= intent.getStringExtra("com.lordetra.android.presentain.extra_showcase_name");

        mPollMode = intent.getBooleanExtra("com.lordetra.android.presentain.EXTRA_IS_POLL_MODE", false);

		mProgressMessage		= (TextView)mProgressContainer.findViewById(R.id.progress_message);
        // Starts on the admin link panel; the progress and start panels stay hidden until a server
        // or Faye event arrives.
        showAdminLinkView();
		
		mStartButton			= (Button)findViewById(R.id.btn_start);
		mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSeminarActivity();
            }
        });

        mNoProjectorButton = (Button) findViewById(R.id.no_projector_button);
        mNoProjectorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPresentationDirectly();
            }
        });
		//set pin code
        if(!mPollMode) {
		      getPinCode();
        } else {
            String pincode = intent.getStringExtra("com.lordetra.android.presentain.EXTRA_PINCODE");
            String ownerPath = intent.getStringExtra("com.lordetra.android.presentain.EXTRA_OWNER_PATH");
            updatePincode(pincode, ownerPath);
        }
        // connectToServer runs off the main thread, so its callbacks must switch back to the UI
        // thread through the ut* helpers before touching views.
        new Thread(new Runnable() {
			public void run() {
				connectToServer();
			}
		}).start();
	}
	
	@Override
	protected void updateActionBar() {
		super.updateActionBar();
		((TextView)findViewById(R.id.activity_title)).setText(seminarObject.getName());
	}

    private void setupConnectivityOverlay() {
        mConnectionOverlay = (ConnectivityOverlay) findViewById(R.id.connectivity_overlay);
        // The font is loaded from assets each time the overlay is set up, which happens once per
        // onCreate.
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        mConnectionOverlay.setTypeface(t);
        mConnectionOverlay.setOnlineText(getString(R.string.connectivity_overlay_online_text));
        mConnectionOverlay.setOfflineText(getString(R.string.connectivity_overlay_offline_text));
        mConnectionOverlay.setReconnectingText(getString(R.string.connectivity_overlay_reconnecting_text));
        mConnectionOverlay.setCallback(new ConnectivityOverlay.Callback() {
            @Override
            public void onButtonClick(ConnectivityOverlay overlay) {
                // The close button only hides the overlay; the next non-online status makes it
                // visible again.
                overlay.setVisibility(View.GONE);
            }
        });

        // Hidden at first, so the update below shows the overlay only when Faye is not online.
        mConnectionOverlay.setVisibility(View.GONE);
        updateConnectivityOverlay(ConnectivityOverlayUtil.getFayeStatusForOverlay());
    }

    private void updateConnectivityOverlay(ConnectivityOverlay.Status status) {
        if (mConnectionOverlay != null) {
            // Only a non-online status forces the overlay visible; an online status just updates
            // its text. Example: Offline shows the overlay with the offline text, and a later
            // Online keeps it visible with the online text until the user closes it.
            if(!status.isOnline() && mConnectionOverlay.getVisibility() != View.VISIBLE) {
                mConnectionOverlay.setVisibility(View.VISIBLE);
            }
            mConnectionOverlay.setStatus(status);
        }
    }

    /**
     * Path for starting without a projector: asks the server to start the seminar using the stored
     * auth token and user type. Success needs a 2xx response with a non-null, non-JSON-null
     * showcase_id, e.g. {"showcase_id": null} is treated as a failure.
     */
    private void startPresentationDirectly() {

        if(!ConnectionHelper.isOnline()) {

            new MessageBox(this).showNoInternetAlert();

        } else {
            // Switches to the progress panel while the request is pending; every outcome below
            // replaces it with either the start panel or the admin panel.
            showLoadingIndicator(getString(R.string.pincode_loading_message));

            Call<JsonElement> call = RequestManager.getDefault().startSeminarDirectly(seminarObject.getId(),
                    PreferenceHelper.getAuthToken(),
                    PreferenceHelper.getCurrentUserType());
            call.enqueue(new retrofit2.Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    boolean success = true;
                    if (response.isSuccessful()) {
                        JsonObject obj = response.body().getAsJsonObject();
                        JsonElement id = obj.get("showcase_id");
                        showcaseId = id == null || id.isJsonNull() ? null : id.getAsString();
                        if (showcaseId == null) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }

                    if (success) {
                        showStartPresentationView();
                    } else {
                        // Uses the server's parsed error text when there is one, otherwise a
                        // generic message, after returning to the admin panel.
                        String errorMessage = null;
                        RequestManager.ErrorResponse error = RequestManager.parseError(response);
                        if(error != null) {
                            errorMessage = error.getResponse();
                        }

                        showAdminLinkView();

                        if(errorMessage != null) {
                            showMessage(errorMessage);
                        } else {
                            showMessage(getString(R.string.error_unknown));
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // A network-level failure also returns to the admin panel so the user can
                    // retry.
                    showAdminLinkView();
                    showMessage(R.string.error_unknown, R.string.app_name);
                }
            });
        }
    }
	
	/**
	 * When offline, shows an alert and makes no request, leaving the pin fields unchanged. A
	 * response counts only if it is 2xx and carries a non-null pin; the short name becomes the
	 * share link.
	 */
	private void getPinCode() {
        if(!ConnectionHelper.isOnline()) {

            new MessageBox(this).showNoInternetAlert();

        } else {
            Call<PinCode> call = RequestManager.getDefault().getPinCode(seminarObject.getId(), PreferenceHelper.getAuthToken());
            call.enqueue(new retrofit2.Callback<PinCode>() {
                @Override
                public void onResponse(Call<PinCode> call, Response<PinCode> response) {
                    if (response.isSuccessful() && response.body().getPin() != null) {
                        updatePincode(response.body().getPin(), response.body().getShortName());
                    } else {
                        showMessage(R.string.error_unknown, R.string.app_name);
                    }
                }

                @Override
                public void onFailure(Call<PinCode> call, Throwable t) {
                    showMessage(R.string.error_unknown, R.string.app_name);
                }
            });
        }
    }

    /**
     * Both texts are built from the same base URL string resource; for example, pin "1234" gives
     * "<our_url>/1234" in mPinCode, and the owner name is appended the same way into mShareLink.
     */
    private void updatePincode(String code, String ownerName) {
        pinCodeStr = code;
        String presenterUrl = getString(R.string.our_url) + "/" + pinCodeStr;
        mPinCode.setText(presenterUrl);
        String owner = getString(R.string.our_url) + "/" + ownerName;
        mShareLink.setText(owner);
    }
	
	/**
	 * Runs on the background thread started by initialize.
	 */
	private void connectToServer() {
		AppFayeMonitor faye		= PresentainApp.getInstance().getAppFayeService();
		mSeminarFayeController	= faye.makeControllerForSeminar(seminarObject);
		// onDestroy removes the callbacks under the same lock, so none is added once it has run.
		synchronized (this) {
			if (isDestroyed()) return;
			// Both callbacks are registered under the same lock that onDestroy uses to remove
			// them.
			mSeminarFayeController.addCallback("seminar-started", mMessageStartedCallback);
			mSeminarFayeController.addCallback("seminar-loaded", mMessageLoadedCallback);
		}
	}
	
	/**
	 * A non-String payload clears showcaseId, so pressing start afterwards leads to the retry
	 * dialog instead of SeminarActivity.
	 */
	private IRemoteCallback mMessageStartedCallback = new IRemoteCallback() {

		public void OnMessage(Object message) {
            if(message instanceof String) {
                showcaseId = (String) message;
            } else {
                showcaseId = null;
            }
			utStartLoading();
		}
	};
	
	/**
	 * The payload is ignored; any "seminar-loaded" message enables starting.
	 */
	private IRemoteCallback mMessageLoadedCallback = new IRemoteCallback() {
		public void OnMessage(Object message) {
			utEnableToStart();
		}
	};
	
	/**
	 * Faye callbacks may arrive off the main thread, and runOnUiThread posts the view change to it
	 * (or runs it at once if already there).
	 */
	private void utStartLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				showLoadingIndicator(getString(R.string.pincode_loading_message));
			}
		});
	}

    /**
     * Each of the three panel helpers makes exactly one panel visible and hides the other two, so
     * the panels never overlap.
     */
    private void showAdminLinkView() {
        mAdminLinkView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
        mStartPresentationView.setVisibility(View.GONE);
    }

    private void showLoadingIndicator(String message) {
        mAdminLinkView.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);
        mStartPresentationView.setVisibility(View.GONE);
        mProgressMessage.setText(message);
    }

    private void showStartPresentationView() {
        mAdminLinkView.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mStartPresentationView.setVisibility(View.VISIBLE);
    }

	private void utEnableToStart() {
		runOnUiThread(new Runnable() {
			public void run() {
				enableToStart();
			}
		});
	}

    /**
     * Requires a showcase id first. The analytics event is recorded before the connectivity check,
     * so it is tracked even when the user is offline and stays on this screen.
     */
    private void goToSeminarActivity() {
        if(showcaseId != null) {
            AnalyticsHelper.trackEvent(PincodeActivity.this, AnalyticsHelper.Events.StartPresenting,
                    "seminar_id", seminarObject.getId());
            if(!ConnectionHelper.isOnline()){
                ConnectionHelper.noInternetConnectionToast(PincodeActivity.this);
            }else{
                Intent intent = new Intent(PincodeActivity.this, SeminarActivity.class);
                intent.putExtra("com.lordetra.android.presentain.extra_seminar", seminarObject);
                intent.putExtra("com.lordetra.android.presentain.extra_showcase_name", showcaseName);
                intent.putExtra("com.lordetra.android.presentain.extra_showcase_id", showcaseId);
                intent.putExtra("com.lordetra.android.presentain.EXTRA_IS_POLL_MODE", mPollMode);

                Intent ownIntent = getIntent();
                // Poll data is forwarded only if the launching intent carried it.
                if(ownIntent.hasExtra("com.lordetra.android.presentain.EXTRA_POLLS")){
                    intent.putExtra("com.lordetra.android.presentain.EXTRA_POLLS", ownIntent.getParcelableArrayListExtra("com.lordetra.android.presentain.EXTRA_POLLS"));
                }

                startActivity(intent);
                // Finishing removes this screen from the back stack once the presentation starts.
                finish();
            }

        } else {
            // Show retry dialog
            new AlertDialog.Builder(PincodeActivity.this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(R.string.pincode_no_session_id)
                    .setPositiveButton(R.string.pincode_request_new_pincode,
                            new DialogInterface.OnClickListener() {
                                // Returns to the admin panel and requests a fresh pin; showcaseId
                                // keeps its old value until a new Faye message or direct start
                                // sets it.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Switch to pincode view
                                    showAdminLinkView();
                                    getPinCode();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    }

	private void enableToStart() {
        showStartPresentationView();
	}
	
	private void showMessage(int messageId, int title) {
		 // Skips the dialog while the activity is finishing, so no dialog is attached to a closing
		 // window; async callbacks can call this late.
		 if(isFinishing()) return;
		 AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		 dialog.setTitle(title)
		 		.setMessage(messageId)
		 		.setPositiveButton(R.string.got_it, null)
		 		.show();
	}
	
	private void showMessage(String messageText) {
		if(isFinishing()) return;
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(messageText)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
	
	/**
	 * Outside poll mode, reopens the session preferences screen with the same seminar and showcase
	 * name. In both modes, it drops the seminar's Faye controller before the default back handling
	 * closes this screen.
	 */
	public void onBackPressed() {
        if(!mPollMode) {
            Intent intent = new Intent(this, NewSessionPreferencesActivity.class);
            intent.putExtra("com.lordetra.android.presentain.extra_seminar", seminarObject);
            intent.putExtra("com.lordetra.android.presentain.extra_showcase_name", showcaseName);
            startActivity(intent);
        }

		AppFayeMonitor faye = PresentainApp.getInstance().getAppFayeService();
		faye.removeControllerForSeminar(seminarObject);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {

		// Only the two info icons are registered with this listener; each shows its explanatory
		// dialog, and other ids are ignored.
		switch(v.getId()) {
		case R.id.presentor_info:
			showMessage(R.string.presentation_dialog_body, R.string.presentation_dialog_title);
			break;
		case R.id.audience_info:
			showMessage(R.string.presentation_dialog_link_body, R.string.presentation_dialog_link_title);
			break;
		}
	}
}
