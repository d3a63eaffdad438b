/*
 * Robolectric tests that sign up a new account through AppHost, step on to the tutorial activity
 * and drive it with clicks. The first test goes from the cover page through every pager page to
 * the finish button. The second leaves at once by the skip button. Both check which controls are
 * enabled or shown at each step, and that PreferenceHelper's tutorial-shown flag is set by
 * finishing and left unset by skipping.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.screens.TutorialActivity;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the tutorial a new account sees after signing up. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void pagesLeadToFinish() {
        Activity main = AppHost.signUp(AppHost.newEmail());
        Activity tutorial = AppHost.next(main);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        View cover = tutorial.findViewById(R.id.tutorialCoverPage);
        TextView title = (TextView) cover.findViewById(R.id.titleLabel);
        // The cover title must contain the username PreferenceHelper holds right after the
        // sign-up.
        assertTrue(title.getText().toString().contains(PreferenceHelper.getCurrentUserUsername()));
        Button discover = (Button) cover.findViewById(R.id.buttonDiscover);
        // the fonts under assets/fonts load as faces of their own
        assertNotEquals(Typeface.DEFAULT, discover.getTypeface());
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());

        // The discover button hides the cover and uncovers the pager with its left and right
        // buttons.
        discover.performClick();
        assertEquals(View.INVISIBLE, cover.getVisibility());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pagesContainer);
        View left = tutorial.findViewById(R.id.buttonLeft);
        View right = tutorial.findViewById(R.id.buttonRight);
        // On the first page there is nothing to go back to, so left starts disabled and a click on
        // it keeps the pager at index 0.
        assertFalse(left.isEnabled());
        left.performClick();
        assertEquals(0, pager.getCurrentItem());
        // Four clicks on right reach indices 1 to 4, so the pager has five pages. After each
        // click, left must be enabled again.
        for (int i = 1; i < 5; i++) {
            right.performClick();
            AppHost.idleFor(500);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(left.isEnabled());
        }
        // On the last page right is disabled and the indicators are hidden, so a further click
        // leaves the pager at index 4.
        assertFalse(right.isEnabled());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.indicatorContainer).getVisibility());
        right.performClick();
        assertEquals(4, pager.getCurrentItem());

        // Checking the flag is false here proves that the true below comes from the finish button.
        assertFalse(PreferenceHelper.getDidShowTutorial());
        // The finish button is looked up inside the pager, on its last page.
        pager.findViewById(R.id.finishButton).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(PreferenceHelper.getDidShowTutorial());
    }

    @Test
    public void skipClosesWithoutMarkingShown() {
        Activity tutorial = AppHost.next(AppHost.signUp(AppHost.newEmail()));
        // Skip is clicked straight from the cover page, before any page is turned.
        tutorial.findViewById(R.id.buttonSkip).performClick();
        assertTrue(tutorial.isFinishing());
        // Unlike finishing in the test above, skipping closes the tutorial but leaves the flag
        // unset.
        assertFalse(PreferenceHelper.getDidShowTutorial());
    }
}
