/*
 * Runs the tutorial: a cover page lies over a ViewPager holding five TutorialPageFragments, each
 * built from its own layout. The left and right buttons and a circle indicator move through the
 * pages. onPageSelected dims the arrow buttons at either end and hides the indicator on the last
 * page. The cover's discover button hides the cover and its skip button closes the activity. The
 * finish button on a page reaches onTutorialFinishButtonClick through the page listener; that call
 * records that the tutorial was shown, then closes the activity.
 */
package com.lordetra.android.presentain.screens;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentainapp.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity implements TutorialPageFragment.TutorialPageInteractionListener, ViewPager.OnPageChangeListener {

    /**
     * Builds all five page fragments up front, in layout order, and getItem returns the same
     * stored instance for each position.
     */
    public static class TutorialPagesAdapter extends FragmentPagerAdapter {

        List<Fragment> mFragments = new ArrayList<>();

        public TutorialPagesAdapter(FragmentManager fm) {
            super(fm);

            int[] ids = new int[] {
                    R.layout.tutorial_page_1,
                    R.layout.tutorial_page_2,
                    R.layout.tutorial_page_3,
                    R.layout.tutorial_page_4,
                    R.layout.tutorial_page_5
            };

            for (int id : ids) {
                TutorialPageFragment f = TutorialPageFragment.getInstance(id);
                mFragments.add(f);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    private TutorialPagesAdapter mPagesAdapter;
    private View mTutorialCoverView;
    private View mIndicatorContainer;
    private ViewPager mViewPager;
    private ImageButton mButtonLeft;
    private ImageButton mButtonRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // The adapter has to be set on the pager before setupPageIndicator binds the indicator to
        // the pager.
        mPagesAdapter = new TutorialPagesAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pagesContainer);

        if (mViewPager != null) {
            mViewPager.setAdapter(mPagesAdapter);
            mViewPager.addOnPageChangeListener(this);
        }

        setupCoverView();
        setupPageIndicator();

        mViewPager.setCurrentItem(0);
        // setupPageIndicator assigns both arrow buttons, so this call has to come after it. It
        // sets up the first page directly: left is dimmed and right is enabled.
        adjustPagerButtonsForPosition(0);
    }

    private void setupPageIndicator() {
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pagesIndicator);
        if (pageIndicator != null) {
            pageIndicator.setViewPager(mViewPager);
        }

        mIndicatorContainer = findViewById(R.id.indicatorContainer);

        mButtonLeft = (ImageButton) findViewById(R.id.buttonLeft);
        if (mButtonLeft != null) {
            mButtonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewPager != null) {
                        // Moving left from page 0 gives -1, which fails the bounds check, so the
                        // pager does not move.
                        int position = mViewPager.getCurrentItem() - 1;
                        if (position >= 0 && position < mPagesAdapter.getCount()) {
                            mViewPager.setCurrentItem(position);
                        }
                    }
                }
            });
        }

        mButtonRight = (ImageButton) findViewById(R.id.buttonRight);
        if (mButtonRight != null) {
            mButtonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewPager != null) {
                        // Moving right from the last page gives getCount(), which fails the bounds
                        // check, so the pager does not move.
                        int position = mViewPager.getCurrentItem() + 1;
                        if (position >= 0 && position < mPagesAdapter.getCount()) {
                            mViewPager.setCurrentItem(position);
                        }
                    }
                }
            });
        }
    }

    private void setupCoverView() {
        mTutorialCoverView = findViewById(R.id.tutorialCoverPage);

        if (mTutorialCoverView != null) {
            // A clickable cover takes in touches, so swipes and taps do not reach the pager
            // beneath it while the cover is shown.
            mTutorialCoverView.setClickable(true);

            // Set user's name
            {
                TextView label = (TextView) mTutorialCoverView.findViewById(R.id.titleLabel);
                String username = PreferenceHelper.getCurrentUserUsername();
                // The current user's username is put into the title format string.
                String title = getResources().getString(R.string.tutorial_page_0_title, username);
                label.setText(title);
            }

            Button discoverButton = (Button) mTutorialCoverView.findViewById(R.id.buttonDiscover);
            if (discoverButton != null) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
                discoverButton.setTypeface(tf);

                discoverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding the cover shows the pager under it; the activity stays open.
                        mTutorialCoverView.setVisibility(View.INVISIBLE);
                    }
                });
            }

            Button skipButton = (Button) mTutorialCoverView.findViewById(R.id.buttonSkip);
            if (skipButton != null) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                skipButton.setTypeface(tf);

                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skipping closes the activity without calling setDidShowTutorial, unlike
                        // the finish button.
                        finish();
                    }
                });
            }

            final Typeface textTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");

            // Setup text
            {
                int[] labelIds = new int[] {R.id.titleLabel, R.id.messageLabel1, R.id.messageLabel2};
                for (int labelId : labelIds) {
                    TextView label = (TextView) mTutorialCoverView.findViewById(labelId);
                    if (label != null) {
                        label.setTypeface(textTypeFace);
                    }
                }
            }

            // Title label layout listener
            mTutorialCoverView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    TextView label = (TextView) view.findViewById(R.id.titleLabel);
                    if (label != null) {
                        String username = PreferenceHelper.getCurrentUserUsername();
                        String singleLineTitle = getResources().getString(R.string.tutorial_page_0_title, username);
                        String lineBreakTitle = getResources().getString(R.string.tutorial_page_0_title_newline, username);

                        CharSequence text = label.getText();

                        // Let's see if the full text will fit into the view
                        Paint paint = new Paint();
                        Rect bounds = new Rect();

                        paint.setTypeface(label.getTypeface());
                        paint.setTextSize(label.getTextSize());

                        paint.getTextBounds(singleLineTitle, 0, singleLineTitle.length(), bounds);

                        if (bounds.width() > label.getWidth()) {
                            // No, the full text does not fit the view anymore
                            if (text == null || !lineBreakTitle.equals(text)) {
                                label.setText(lineBreakTitle);
                            }
                        }
                        else {
                            if (text == null || !singleLineTitle.equals(text)) {
                                label.setText(singleLineTitle);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A disabled button is multiplied by half-transparent white, which keeps its colours but cuts
     * its opacity to about half. Enabling it removes the filter.
     */
    private void setPagerButtonEnabled(ImageButton btn, boolean enabled) {
        btn.setEnabled(enabled);

        if (enabled) {
            btn.clearColorFilter();
        } else {
            btn.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void adjustPagerButtonsForPosition(int position) {
        // With five pages, position 0 disables left, and position 4 disables right because 4 < 4
        // is false.
        setPagerButtonEnabled(mButtonLeft, (position != 0));
        setPagerButtonEnabled(mButtonRight, (position < mPagesAdapter.getCount() - 1));
    }

    @Override
    public void onTutorialFinishButtonClick() {
        // This is the only place in this activity that records the tutorial as shown.
        PreferenceHelper.setDidShowTutorial(true);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing
    }

    @Override
    public void onPageSelected(int position) {
        // The indicator is hidden only on the last page. INVISIBLE keeps its space, so the layout
        // does not shift.
        int visibility = (position == mPagesAdapter.getCount() - 1)?View.INVISIBLE:View.VISIBLE;
        mIndicatorContainer.setVisibility(visibility);
        adjustPagerButtonsForPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing
    }
}
