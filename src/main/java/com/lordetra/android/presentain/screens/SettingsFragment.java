/*
 * Shows the settings screen, where three switches save their values through PreferenceHelper, and
 * there are buttons to unlink the device and to restart the tutorial. A rating bar sends high
 * ratings to the app store page and lower ones to the feedback screen. Each resume starts a
 * PingTask: onPreExecute shows the checking state, and onPostExecute calls getConnectionStatus,
 * which reads the static PingTask results and picks a status code for updateConnectionStatus. A
 * handler posted at the same time marks the connection bad if the task is still running when
 * CONNECTION_TIMEOUT runs out. Every path that touches the views first checks isAdded.
 */
package com.lordetra.android.presentain.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.tasks.PingTask;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

public class SettingsFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    /**
     * Status codes for updateConnectionStatus. Its switch matches them by value, so each must stay
     * distinct.
     */
    private static final int CONNECTION_GOOD = 0;
    private static final int CONNECTION_BAD = 1;
    private static final int CONNECTION_CHECKING = 2;
    private static final int CONNECTION_NO_INTERNET = 3;

    /**
     * The status views are bound in onCreateView, and only updateConnectionStatus changes them.
     */
    private ImageView imgConnection;
    private ProgressBar updConnection;
    private TextView textConnection;

    /**
     * Given in milliseconds, because it is passed straight to Handler.postDelayed.
     */
    private static final int CONNECTION_TIMEOUT = 15000;// 15 sec

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Each switch is set to its saved value before its listener is attached, so restoring the
        // value does not call onCheckedChanged and write the value back.
        settingsView.findViewById(R.id.btn_unlink).setOnClickListener(this);
        ((TextView)settingsView.findViewById(R.id.linked_to)).setText(PreferenceHelper.getUserEmail());
        SwitchCompat switchBtn = (SwitchCompat)settingsView.findViewById(R.id.rotation_switch);
        switchBtn.setChecked(PreferenceHelper.getRotationMode());
        switchBtn.setOnCheckedChangeListener(this);
        // The same local variable is reused for each switch; only the view id and the preference
        // getter change.
        switchBtn = (SwitchCompat)settingsView.findViewById(R.id.vibr_btn_on_off);
        switchBtn.setChecked(PreferenceHelper.getVibrationMode());
        switchBtn.setOnCheckedChangeListener(this);
        switchBtn = (SwitchCompat)settingsView.findViewById(R.id.vibr_btn_question_on_off);
        switchBtn.setChecked(PreferenceHelper.getVibrationQuestionMode());
        switchBtn.setOnCheckedChangeListener(this);
        imgConnection = (ImageView)settingsView.findViewById(R.id.img_connection);
        updConnection = (ProgressBar)settingsView.findViewById(R.id.upd_connection);
        textConnection = (TextView)settingsView.findViewById(R.id.txt_connection);

        settingsView.findViewById(R.id.btn_restart_tut).setOnClickListener(this);
        RatingBar ratingBar = (RatingBar) settingsView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The score is split at 4, so 4.0 and 5.0 open the store page, while for example
                // 3.5 opens FeedbackAddNewActivity.
                if (rating >= 4) {
                    openGooglePlay(getActivity(), "market://details?id=" + getActivity().getApplicationInfo().packageName);
                } else {
                    startActivity(new Intent(getActivity(), FeedbackAddNewActivity.class));
                }
            }
        });

        return settingsView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen starts a new ping and a new timeout.
        updateConnectionTask();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.settings);
    }

    /**
     * Called from onPostExecute, which can run after the fragment has been detached, so it checks
     * isAdded before doing anything. A connection counts as good when fewer than PACKETS_LOST_MAX
     * packets were lost and pingResult is not above PING_BEST. A pingResult equal to PING_BEST
     * therefore still counts as good.
     */
    private void getConnectionStatus() {
        if (isAdded()) {
            if (InternetUtil.getInstance(getActivity()).isOnline()) {
                if (PingTask.packetsLost < PingTask.PACKETS_LOST_MAX && !(PingTask.pingResult > PingTask.PING_BEST)) {
                    updateConnectionStatus(CONNECTION_GOOD);
                } else {
                    updateConnectionStatus(CONNECTION_BAD);
                }
            } else {
                updateConnectionStatus(CONNECTION_NO_INTERNET);
            }
        }
    }

    /**
     * Ignored when the fragment is detached, because getActivity() and getString() need a host.
     * A value that is no status code leaves the views unchanged.
     */
    private void updateConnectionStatus(int status) {

        if (isAdded()) {
            switch (status) {
                case CONNECTION_GOOD:
                    imgConnection.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_good_connection));
                    imgConnection.setVisibility(View.VISIBLE);
                    updConnection.setVisibility(View.GONE);
                    textConnection.setText(getString(R.string.set_conn_good));
                    textConnection.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_color));
                    break;

                case CONNECTION_BAD:
                    imgConnection.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bad_connection));
                    imgConnection.setVisibility(View.VISIBLE);
                    updConnection.setVisibility(View.GONE);
                    textConnection.setText(getString(R.string.set_conn_bad));
                    textConnection.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_color));
                    break;

                case CONNECTION_CHECKING:
                    imgConnection.setVisibility(View.GONE);
                    updConnection.setVisibility(View.VISIBLE);
                    textConnection.setText(getString(R.string.set_conn_upd));
                    textConnection.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    break;

                case CONNECTION_NO_INTERNET:
                    imgConnection.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bad_connection));
                    imgConnection.setVisibility(View.VISIBLE);
                    updConnection.setVisibility(View.GONE);
                    textConnection.setText(getString(R.string.no_internet_connection));
                    textConnection.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_color));
                    break;
            }
        }
    }

    private void updateConnectionTask() {
        // AsyncTask calls onPreExecute and onPostExecute on the UI thread, so both may update
        // views directly.
        final PingTask pingTask = new PingTask(null) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();

                updateConnectionStatus(CONNECTION_CHECKING);
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);

                getConnectionStatus();
            }
        };
        pingTask.execute();

        // The Handler is created in onResume, on the main thread, so the timeout check also runs
        // there, where it can safely change views and cancel the task.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a task still RUNNING is cancelled. A task that already finished has set the
                // status itself. 999 is above the 200 limit, so later reads of pingResult also
                // count as bad.
                if (pingTask.getStatus() == AsyncTask.Status.RUNNING) {
                    pingTask.cancel(true);
                    PingTask.pingResult = 999;
                    updateConnectionStatus(CONNECTION_BAD);
                }

            }
        }, CONNECTION_TIMEOUT);



    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Matches the switch by view id and saves its new state to the matching preference. An id
        // that is not listed is ignored.
        switch (buttonView.getId()) {
            case R.id.rotation_switch:
                PreferenceHelper.setRotationMode(isChecked);
                break;
            case R.id.vibr_btn_on_off:
                PreferenceHelper.setVibrationMode(isChecked);
                break;
            case R.id.vibr_btn_question_on_off:
                PreferenceHelper.setVibrationQuestionMode(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_unlink:
                MessageBox.createUnlinkDeviceMessageBox(getActivity());
                break;
            // After resetting the tutorial, the fragment asks the host to open the presentations
            // screen; the cast needs the host to be a MainActivity.
            case R.id.btn_restart_tut:
                TutorialHelper.restartTutorial();
                ((MainActivity)getActivity()).openPresentations();
                break;
        }
    }

    private void openGooglePlay(Context context, String link) {
        if (context != null) {
            if (!TextUtils.isEmpty(link)) {
                Uri webpage = Uri.parse(link);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, webpage);

                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(link.replace("market://", "https://play.google.com/store/apps/"))));
                }

            }
        }
    }
}
