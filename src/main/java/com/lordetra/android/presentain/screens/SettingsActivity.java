/*
 * Shows the settings screen: buttons that open the users' files list, unlink the device and
 * restart the tutorial, check boxes that write rotation and vibration preferences straight to
 * PreferenceHelper, and a connection indicator. onCreate attaches a left sliding menu, wires the
 * action-bar menu icon and then builds the views. The view setup ends by starting a ping, whose
 * outcome is read from PingTask's static fields to pick one of four status displays. A 15-second
 * UI-thread timer cancels a ping that is still running and shows a bad connection instead. Back
 * first closes an open sliding menu before leaving the screen.
 */
package com.lordetra.android.presentain.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.tasks.PingTask;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

public class SettingsActivity extends BaseActivity {
    private Button changeScreen;
    private Button unlink;
    private Class prevActivity;
    public static String EXTRA_PREV_ACT = "prev_activity";
    private SlidingMenu menu;
    private TextView textConnection;
    private ImageView imgConnection;
    private ProgressBar updConnection;
    /**
     * Set true in the ping's onPreExecute and false in its onPostExecute.
     */
    private boolean taskInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // The sliding menu is built in code; SLIDING_WINDOW attaches it to the whole window, and
        // full-screen touch mode lets a swipe anywhere on the content open it.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setMenu(R.layout.menu);


        // The previous activity arrives as a Class extra under EXTRA_PREV_ACT, and the cast holds
        // only if the sender stored a Class there.
        if (getIntent() != null)
            prevActivity = (Class) getIntent().getExtras().get(EXTRA_PREV_ACT);


        // The menu must already exist here, because the listener set in actionBarClicks toggles
        // it.
        actionBarClicks();

        initializeView();
    }

    private void initializeView() {

        changeScreen = (Button) findViewById(R.id.btn_change_screen);

        changeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, UsersFilesActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });

        unlink = (Button) findViewById(R.id.btn_unlink);

        unlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.createUnlinkDeviceMessageBox(SettingsActivity.this);
            }
        });

        TextView linkedTo = (TextView) findViewById(R.id.linked_to);
        linkedTo.setText(PreferenceHelper.getUserEmail());

        CheckBox switchBtn = (CheckBox) findViewById(R.id.btn_on_off);

        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.setRotationMode(isChecked);
            }
        });

        // The listener is attached before setChecked, so restoring the saved value fires it and
        // writes the same value back; the two vibration boxes below follow the same order.
        switchBtn.setChecked(PreferenceHelper.getRotationMode());

        //vibration answer
        CheckBox vibeCB = (CheckBox) findViewById(R.id.vibr_btn_on_off);
        vibeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.setVibrationMode(isChecked);
            }
        });
        vibeCB.setChecked(PreferenceHelper.getVibrationMode());

        //vibration question
        CheckBox vibeQuestion = (CheckBox) findViewById(R.id.vibr_btn_question_on_off);
        vibeQuestion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.setVibrationQuestionMode(isChecked);
            }
        });
        vibeQuestion.setChecked(PreferenceHelper.getVibrationQuestionMode());

        imgConnection = (ImageView) findViewById(R.id.img_connection);
        updConnection = (ProgressBar) findViewById(R.id.upd_connection);
        textConnection = (TextView) findViewById(R.id.txt_connection);

        Button restartTutorial = (Button) findViewById(R.id.btn_restart_tut);
        restartTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bring back tutorial
                TutorialHelper.restartTutorial();

                // show tutorial in presentations activity
                Intent intent = new Intent(SettingsActivity.this, PresentationsActivity.class);
                // With CLEAR_TOP, an existing PresentationsActivity in the stack is brought
                // forward and the activities above it are dropped; finish then removes this screen
                // as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // remove current activity from the stack
                finish();
            }
        });

        // Started last, after the connection views are found, because the ping callbacks write to
        // them straight away.
        updateConnectionTask();
    }

    @Override
    protected String getScreenName() {
        return "Settings";
    }

    @Override
    public void updateFontsOnView() {
    }

    /**
     * Only the menu icon is wired; any other id reaching the listener falls to the default branch
     * and does nothing.
     */
    private void actionBarClicks() {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_img:
                        SettingsActivity.this.menu.toggle(true);
                        break;
                    default:
                        break;
                }
            }
        };
        findViewById(R.id.menu_img).setOnClickListener(click);
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        // The menu button is added after the base class has set up the action bar.
        showMenuButton();
    }

    public void closeMenu() {
        // Slides the menu shut with animation, showing the content again.
        this.menu.showContent(true);
    }

    @Override
    public void onBackPressed() {
        // An open menu absorbs the back press; only with the menu closed does back leave the
        // screen.
        if (menu.isMenuShowing())
            menu.showContent(true);
        else
            super.onBackPressed();
    }

    // PRIVATE HELPERS
    private void getConnectionStatus() {
        // Online state is checked first, and the ping figures matter only when online. Good needs
        // both fewer lost packets than PACKETS_LOST_MAX and a pingResult no greater than
        // PING_BEST; with no loss but a pingResult above PING_BEST the status is bad.
        if (InternetUtil.getInstance(this).isOnline()) {
            if (PingTask.packetsLost < PingTask.PACKETS_LOST_MAX && !(PingTask.pingResult > PingTask.PING_BEST)) {
                updateConnectionStatus(CONNECTION_STATUS_GOOD);
            } else {
                updateConnectionStatus(CONNECTION_STATUS_BAD);
            }
        } else {
            updateConnectionStatus(CONNECTION_STATUS_OFFLINE);
        }
    }

    /**
     * Status codes used only inside this activity to choose a display in updateConnectionStatus.
     */
    private static final int CONNECTION_STATUS_GOOD = 0;
    private static final int CONNECTION_STATUS_BAD = 1;
    private static final int CONNECTION_STATUS_UPD = 2;
    private static final int CONNECTION_STATUS_OFFLINE = 3;

    /**
     * Each status sets icon, spinner, text and colour together. GOOD, BAD and OFFLINE show the
     * icon and hide the spinner, UPD does the reverse; OFFLINE reuses the bad icon with the
     * no-internet text. An unknown code leaves the views as they were.
     */
    private void updateConnectionStatus(int status) {
        switch (status) {
            case CONNECTION_STATUS_GOOD:
                imgConnection.setImageDrawable(getResources().getDrawable(R.drawable.ic_good_connection));
                imgConnection.setVisibility(View.VISIBLE);
                updConnection.setVisibility(View.GONE);
                textConnection.setText(getString(R.string.set_conn_good));
                textConnection.setTextColor(getResources().getColor(R.color.green_color));
                break;

            case CONNECTION_STATUS_BAD:
                imgConnection.setImageDrawable(getResources().getDrawable(R.drawable.ic_bad_connection));
                imgConnection.setVisibility(View.VISIBLE);
                updConnection.setVisibility(View.GONE);
                textConnection.setText(getString(R.string.set_conn_bad));
                textConnection.setTextColor(getResources().getColor(R.color.red_color));
                break;

            case CONNECTION_STATUS_UPD:
                imgConnection.setVisibility(View.GONE);
                updConnection.setVisibility(View.VISIBLE);
                textConnection.setText(getString(R.string.set_conn_upd));
                textConnection.setTextColor(getResources().getColor(R.color.black));
                break;
            case CONNECTION_STATUS_OFFLINE:
                imgConnection.setImageDrawable(getResources().getDrawable(R.drawable.ic_bad_connection));
                imgConnection.setVisibility(View.VISIBLE);
                updConnection.setVisibility(View.GONE);
                textConnection.setText(getString(R.string.no_internet_connection));
                textConnection.setTextColor(getResources().getColor(R.color.red_color));
                break;
            default:
                break;
        }
    }

    private void updateConnectionTask() {
        // One ping per call; the anonymous subclass routes the task's lifecycle into the display:
        // the updating status while it runs, then a status derived from the ping figures.
        final PingTask pingTask = new PingTask(null) {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                taskInProgress = true;

                updateConnectionStatus(CONNECTION_STATUS_UPD);
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                taskInProgress = false;
                // The status comes from the static PingTask.packetsLost and pingResult, read
                // after the task has finished.
                getConnectionStatus();
            }
        };

        pingTask.execute();

        // Execution time of a thread is limited
        Handler handler = new Handler();
        // Handler() is bound to the UI thread that runs this method, so the runnable may touch
        // views. After 15000 ms (15 s), a task that is still running is cancelled. A cancelled
        // AsyncTask skips onPostExecute, so the bad status is set here directly. pingResult
        // becomes 999, above the 200 limit, so later reads also give bad.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Only a task still RUNNING is cancelled; one that already finished has set its
                // status in onPostExecute.
                if (pingTask.getStatus() == AsyncTask.Status.RUNNING) {
                    pingTask.cancel(true);
                    PingTask.pingResult = 999;
                    updateConnectionStatus(CONNECTION_STATUS_BAD);
                }
            }
        }, 15000);
    }
}
