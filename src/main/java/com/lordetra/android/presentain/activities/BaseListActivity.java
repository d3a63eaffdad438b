/*
 * Base for list screens. On create and on every resume it sends the user to sign-in and ends the
 * process when the session check fails, and it reports lifecycle and screen views to Google
 * Analytics through EasyTracker. On resume it also rebuilds a custom action bar: it hides all
 * three action buttons, so a subclass must show the ones it needs afterwards. Subclasses supply
 * the analytics screen name and a font hook that runs after each setContentView(int).
 */
package com.lordetra.android.presentain.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;

public abstract class BaseListActivity extends ListActivity {
    /**
     * Read only by updateActionBar, so a change takes effect on the next resume or the next
     * explicit updateActionBar call.
     */
    private boolean showHomeAsUp;

    protected abstract String getScreenName();

    public abstract void updateFontsOnView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The boolean result is ignored here; on failure the sign-in screen is started and the
        // process exits before tracking starts.
        isAppRestarted();

        EasyTracker.getInstance(this).activityStart(this);
    }

    protected void updateActionBar() {
        final View container = findViewById(R.id.actionbar);
        // Layouts without the actionbar container are left untouched.
        if (container != null) {
            final TextView title = (TextView) findViewById(R.id.activity_title);
            final ImageView back = (ImageView) findViewById(R.id.home_img);

            try {
                // hide buttons @see subclass to show any
                findViewById(R.id.action_btn_1).setVisibility(View.GONE);
                findViewById(R.id.action_btn_2).setVisibility(View.GONE);
                findViewById(R.id.action_btn_3).setVisibility(View.GONE);

                ActivityInfo ai = getPackageManager().getActivityInfo(
                        getComponentName(), PackageManager.GET_META_DATA);
                // A labelRes of 0 means the manifest gives the activity no label of its own, so
                // the app name is used.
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
                    // With the back arrow visible, the title gets no left padding; without it, the
                    // left padding below takes the arrow's place.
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

    protected void showActionButton1(int drawableResId) {
        final ImageButton btn = (ImageButton) findViewById(R.id.action_btn_1);
        btn.setImageResource(drawableResId);
        btn.setVisibility(View.VISIBLE);
    }

    protected void showActionButton2(int drawableResId) {
        final ImageButton btn = (ImageButton) findViewById(R.id.action_btn_2);
        btn.setImageResource(drawableResId);
        btn.setVisibility(View.VISIBLE);
    }

    protected void showActionTextButton(int text) {
        showActionTextButton(text, 0);
    }

    protected void showActionTextButton(int text, int drawableBackgroundId) {
        final Button btn = (Button) findViewById(R.id.action_btn_3);
        // Zero, the default of the one-argument overload, keeps whatever background the button
        // already has.
        if (drawableBackgroundId > 0)
            btn.setBackgroundResource(drawableBackgroundId);

        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
    }

    protected void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        this.showHomeAsUp = showHomeAsUp;
    }

    public boolean isAppRestarted() {
        String useremail = PreferenceHelper.getUserEmail();

        // TextUtils.isEmpty also covers a null email, so the equals call never sees null; the
        // literal "false" counts as signed out too.
        if (!VarConst.appIsRunning || TextUtils.isEmpty(useremail) ||
                useremail.equals("false")) {
            Intent intent = new Intent(this, SignInActivity.class);
            // NEW_TASK with CLEAR_TOP starts sign-in in a fresh task and removes activities above
            // it if it is already on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
            System.exit(0);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, not only on create, so returning to a screen after the
        // session ends also leads to sign-in.
        isAppRestarted();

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

        // Pairs with activityStart in onCreate.
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void sendEvent(Category category, String action) {
        // Delegates with value 0, so every event carries a numeric value.
        sendEvent(category, action, 0);
    }

    public void sendEvent(Category category, String action, int value) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent(category.description(), action, "", (long) value)
                .build()
        );
    }

    public void updateFontForButtons(ArrayList<Button> arrayList) {
        // The typeface is loaded from the asset on each call; an empty list loads it and changes
        // nothing.
        Typeface fontCustom = Typeface.createFromAsset(this.getAssets(),
                "fonts/Roboto-Light.ttf");

        for (Button btn : arrayList) {
            btn.setTypeface(fontCustom);
        }
    }

    public void updateFontForTextView (ArrayList<TextView> arrayList) {
        Typeface fontCustom = Typeface.createFromAsset(this.getAssets(),
                "fonts/Roboto-Light.ttf");

        for (TextView tw : arrayList) {
            tw.setTypeface(fontCustom);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Runs right after inflation, so subclasses can find their views inside updateFontsOnView;
        // only this int overload triggers it.
        updateFontsOnView();
    }
}
