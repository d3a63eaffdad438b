package com.lordetra.android.presentain.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;

/**
 * Base for the app's activities. On resume it records the screen view and rebuilds the custom
 * action bar (the ids actionbar, activity_title, home_img, menu_img, action_btn_1..3), when the
 * layout has one. Unlike BaseListActivity it does not check the session, because the sign-in and
 * tutorial screens extend it too.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean showHomeAsUp;

    /**
     * The name recorded for the screen view; the class name unless a subclass names it.
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Called after every setContentView; subclasses set their fonts here.
     */
    public void updateFontsOnView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Does nothing when the layout has no actionbar view. Every call hides the menu button and
     * all three action buttons, and onResume calls it, so subclasses show theirs after that.
     */
    protected void updateActionBar() {
        final View container = findViewById(R.id.actionbar);
        if (container != null) {
            final TextView title = (TextView) findViewById(R.id.activity_title);
            final ImageView back = (ImageView) findViewById(R.id.home_img);

            try {
                // hide buttons @see subclass to show any
                findViewById(R.id.menu_img).setVisibility(View.GONE);
                findViewById(R.id.action_btn_1).setVisibility(View.GONE);
                findViewById(R.id.action_btn_2).setVisibility(View.GONE);
                findViewById(R.id.action_btn_3).setVisibility(View.GONE);

                // The title comes from this activity's own manifest label, or the app name when
                // it has none.
                ActivityInfo ai = getPackageManager().getActivityInfo(
                        getComponentName(), PackageManager.GET_META_DATA);
                if (ai.labelRes == 0) {
                    title.setText(R.string.app_name);
                } else {
                    title.setText(ai.labelRes);
                }

                final int bottom = getResources().getDimensionPixelOffset(R.dimen.actionbar_bottom_padding);
                if (showHomeAsUp) {
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                    back.setClickable(true);
                    back.setVisibility(View.VISIBLE);
                    title.setPadding(0, 0, 0, bottom);
                } else {
                    back.setOnClickListener(null);
                    back.setClickable(false);
                    back.setVisibility(View.GONE);
                    title.setPadding(getResources().getDimensionPixelOffset(R.dimen.actionbar_left_padding),
                            0, 0, bottom);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                title.setText(R.string.app_name);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The subclass sets the button's click listener.
     */
    protected void showMenuButton() {
        findViewById(R.id.menu_img).setVisibility(View.VISIBLE);
    }

    protected void showActionButton1(int drawableResId) {
        final ImageButton btn = (ImageButton) findViewById(R.id.action_btn_1);
        btn.setImageResource(drawableResId);
        btn.setVisibility(View.VISIBLE);
    }

    protected void showActionTextButton(int text) {
        showActionTextButton(text, 0);
    }

    /**
     * A drawable id of 0 or below keeps the button's current background. Returns the button.
     */
    protected View showActionTextButton(int text, int drawableBackgroundId) {
        final Button btn = (Button) findViewById(R.id.action_btn_3);
        if (drawableBackgroundId > 0)
            btn.setBackgroundResource(drawableBackgroundId);

        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
        return btn;
    }

    /**
     * Read only by updateActionBar. Set it before onResume for it to apply to the first display.
     */
    protected void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        this.showHomeAsUp = showHomeAsUp;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Layouts without a
     * loading_indicator view are left alone.
     */
    protected void showLoadingIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.loading_indicator);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    v.bringToFront();
                }
            }
        });
    }

    protected void hideLoadingIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.loading_indicator);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    public void showMessageToFinish(final Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createAppView()
                .set(Fields.SCREEN_NAME, getScreenName())
                .build()
        );

        updateActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with activityStart in onCreate.
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * The label is always empty and the value 0.
     */
    public void sendEvent(Category category, String action) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent(category.description(), action, "", 0L)
                .build()
        );
    }

    /**
     * The typeface is loaded from assets again on each call.
     */
    public void updateFontForButtons(ArrayList<Button> arrayList) {
        Typeface fontCustom = Typeface.createFromAsset(this.getAssets(),
                "fonts/Roboto-Light.ttf");

        for (Button btn : arrayList) {
            btn.setTypeface(fontCustom);
        }
    }

    public void updateFontForTextView(ArrayList<TextView> arrayList) {
        Typeface fontCustom = Typeface.createFromAsset(this.getAssets(),
                "fonts/Roboto-Light.ttf");

        for (TextView tw : arrayList) {
            tw.setTypeface(fontCustom);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Runs on every setContentView, so updateFontsOnView sees only the layout just set.
        updateFontsOnView();
    }
}
