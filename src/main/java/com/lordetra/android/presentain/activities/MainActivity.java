package com.lordetra.android.presentain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.screens.PaymentsFragment;
import com.lordetra.android.presentain.screens.PresentationsFragment;
import com.lordetra.android.presentain.screens.QuestionsFragment;
import com.lordetra.android.presentain.screens.SessionsFragment;
import com.lordetra.android.presentain.screens.SettingsFragment;
import com.lordetra.android.presentain.screens.TutorialActivity;
import com.lordetra.android.presentainapp.R;

/**
 * The main screen: a row of tabs switches the one fragment shown below it. Each fragment sets
 * the activity title, which the toolbar shows as the action bar (the theme must have none).
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private static final int TAB_PRESENTATIONS = 0;
    private static final int TAB_POLLS = 1;
    private static final int TAB_SESSIONS = 2;
    private static final int TAB_SETTINGS = 3;
    private static final int TAB_PAYMENTS = 4;

    private static final String STATE_TAB = "tab";

    private TabLayout mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        // The order of the tabs is the order of the TAB_ constants.
        mTabs = (TabLayout) findViewById(R.id.main_tabs);
        mTabs.addTab(mTabs.newTab().setText(R.string.presentations));
        mTabs.addTab(mTabs.newTab().setText(R.string.polls));
        mTabs.addTab(mTabs.newTab().setText(R.string.sessions));
        mTabs.addTab(mTabs.newTab().setText(R.string.settings));
        mTabs.addTab(mTabs.newTab().setText(R.string.upgrade_plan));

        if (savedInstanceState != null) {
            // The fragment manager has restored the fragment; only its tab is selected again.
            mTabs.getTabAt(savedInstanceState.getInt(STATE_TAB)).select();
        }
        // Added after the tabs, so adding and restoring them shows no fragment.
        mTabs.addOnTabSelectedListener(this);

        if (savedInstanceState == null) {
            showFragment(TAB_PRESENTATIONS);

            if (!PreferenceHelper.getDidShowTutorial()) {
                startActivity(new Intent(this, TutorialActivity.class));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, mTabs.getSelectedTabPosition());
    }

    /**
     * Shows the presentations list, for example after the tutorial was restarted from the
     * settings.
     */
    public void openPresentations() {
        mTabs.getTabAt(TAB_PRESENTATIONS).select();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showFragment(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Replaces the fragment shown with a new one for the tab at this position.
     */
    private void showFragment(int position) {
        Fragment fragment;
        switch (position) {
            case TAB_POLLS:
                fragment = new QuestionsFragment();
                break;
            case TAB_SESSIONS:
                fragment = new SessionsFragment();
                break;
            case TAB_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case TAB_PAYMENTS:
                fragment = new PaymentsFragment();
                break;
            default:
                fragment = new PresentationsFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow is started with the activity, so its result comes here and not to
        // the payments fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof PaymentsFragment
                && ((PaymentsFragment) fragment).isIabResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
