/*
 * Signs up a fresh account through AppHost to reach the main screen. One test clicks TabLayout
 * tabs by reaching into the tab strip and checks, after each click, which fragment fills
 * main_container and that both the activity title and the action-bar title match. The other test
 * pages through the tutorial and finishes it, then relaunches the app and expects MainActivity
 * with nothing further started.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.screens.PaymentsFragment;
import com.lordetra.android.presentain.screens.PresentationsFragment;
import com.lordetra.android.presentain.screens.QuestionsFragment;
import com.lordetra.android.presentain.screens.SessionsFragment;
import com.lordetra.android.presentain.screens.SettingsFragment;
import com.lordetra.android.presentain.screens.TutorialActivity;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the main screen moves between its five fragments; the tutorial opens on the first run. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsMoveBetweenTheFragments() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        AppHost.idleFor(1000);
        assertShown(main, PresentationsFragment.class, R.string.presentations);
        Class<?>[] fragments = {QuestionsFragment.class, SessionsFragment.class, SettingsFragment.class,
                PaymentsFragment.class, PresentationsFragment.class};
        int[] titles = {R.string.polls, R.string.sessions, R.string.settings, R.string.upgrade_plan, R.string.presentations};
        // fragments, titles and tabs are parallel arrays: step i clicks tabs[i] and expects
        // fragments[i] titled titles[i]. For example, step 0 clicks tab 1 and expects
        // QuestionsFragment titled polls. The last step returns to tab 0, so each of the five tabs
        // is clicked once.
        int[] tabs = {1, 2, 3, 4, 0};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]).performClick();
            AppHost.idleFor(2000);
            assertShown(main, fragments[i], titles[i]);
        }
        // restarting the tutorial from the settings goes back to the presentations
        tab(main, 3).performClick();
        AppHost.idleFor(1000);
        main.findViewById(R.id.btn_restart_tut).performClick();
        AppHost.idleFor(1000);
        assertShown(main, PresentationsFragment.class, R.string.presentations);
        // The selected tab must move back to position 0 too, not only the fragment.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.main_tabs)).getSelectedTabPosition());
    }

    @Test
    public void tutorialOpensUntilFinished() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        // The first activity started after sign-up must be the tutorial.
        Activity tutorial = AppHost.next(main);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // Four right-button clicks, each followed by 500 ms of idling, come before the finish
        // button is clicked.
        for (int i = 0; i < 4; i++) {
            tutorial.findViewById(R.id.buttonRight).performClick();
            AppHost.idleFor(500);
        }
        tutorial.findViewById(R.id.finishButton).performClick();
        assertEquals(true, tutorial.isFinishing());
        // the next start (the device still linked) opens the main screen alone
        Activity again = AppHost.next(AppHost.launch());
        assertEquals(MainActivity.class, again.getClass());
        AppHost.idleFor(1000);
        // peek leaves the queue untouched. Null after a second of idling means the main screen
        // started no tutorial this time.
        assertNull(shadowOf(again).peekNextStartedActivity());
    }

    private static android.view.View tab(Activity main, int position) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // The first child of the TabLayout is the strip holding the tab views, so position counts
        // tabs from the left.
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
    }

    private static void assertShown(Activity main, Class<?> type, int title) {
        Fragment shown = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(type, shown.getClass());
        assertEquals(main.getString(title), main.getTitle().toString());
        // The same string must also appear as the support action bar's title, not only as the
        // activity's.
        assertEquals(main.getString(title), ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
    }
}
