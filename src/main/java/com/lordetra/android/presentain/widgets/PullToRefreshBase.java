package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Vertical layout of a header above a scrolling view. Pulling the view down while it is at its
 * top opens the header; releasing it once the header is fully open starts a refresh, which
 * lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;

    /**
     * The header opens by half the finger's travel.
     */
    private static final float FRICTION = 2.0f;

    private static final int HEADER_HEIGHT_DP = 60;

    private static final String PULL_LABEL = "Pull to refresh...";
    private static final String RELEASE_LABEL = "Release to refresh...";
    private static final String REFRESHING_LABEL = "Loading...";

    private T mAdapterView;
    private LinearLayout mHeader;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderText;
    /**
     * Height at which a release refreshes, and the header's height while refreshing.
     */
    private int mHeaderHeight;

    private int mState = PULL_TO_REFRESH;
    private boolean mPullable = false;
    private boolean mIsBeingDragged = false;
    private float mInitialY;

    private OnRefreshListener mOnRefreshListener;

    private final OnTouchListener mPullTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return onAdapterViewTouch(event);
        }
    };

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        mHeader.addView(mHeaderProgress);
        mHeaderText = new TextView(context);
        mHeaderText.setText(PULL_LABEL);
        mHeader.addView(mHeaderText);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mAdapterView = createAdapterView(context, attrs);
        addView(mAdapterView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        setPullToRefreshOnTouchListener();
    }

    /**
     * Creates the scrolling view, given this widget's layout attributes.
     */
    protected abstract T createAdapterView(Context context, AttributeSet attrs);

    /**
     * Whether the scrolling view shows its very top, so a pull down opens the header.
     */
    protected abstract boolean isReadyForPull();

    public final T getAdapterView() {
        return mAdapterView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * (Re)installs the pull handling as the scrolling view's touch listener, e.g. after a
     * tutorial replaced it.
     */
    public void setPullToRefreshOnTouchListener() {
        mAdapterView.setOnTouchListener(mPullTouchListener);
    }

    public void onRefreshComplete() {
        mState = PULL_TO_REFRESH;
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderText.setText(PULL_LABEL);
        setHeaderHeight(0);
    }

    private void setRefreshing() {
        mState = REFRESHING;
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderText.setText(REFRESHING_LABEL);
        setHeaderHeight(mHeaderHeight);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            mHeader.setLayoutParams(params);
        }
    }

    /**
     * Returns true for the events taken by the pull, which the scrolling view then does not get.
     * Raw coordinates are used because the view itself moves down as the header opens.
     */
    private boolean onAdapterViewTouch(MotionEvent event) {
        if (mState == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mPullable = isReadyForPull();
                mInitialY = event.getRawY();
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!mPullable) {
                    // The list scrolled up to its top during this gesture: the pull starts here.
                    if (!isReadyForPull()) {
                        return false;
                    }
                    mPullable = true;
                    mInitialY = event.getRawY();
                }
                float dy = event.getRawY() - mInitialY;
                if (dy > 0) {
                    if (!mIsBeingDragged) {
                        mIsBeingDragged = true;
                        // The view stops tracking this gesture, so it neither scrolls nor clicks.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        mAdapterView.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    int height = (int) (dy / FRICTION);
                    setHeaderHeight(height);
                    if (height >= mHeaderHeight && mState == PULL_TO_REFRESH) {
                        mState = RELEASE_TO_REFRESH;
                        mHeaderText.setText(RELEASE_LABEL);
                    } else if (height < mHeaderHeight && mState == RELEASE_TO_REFRESH) {
                        mState = PULL_TO_REFRESH;
                        mHeaderText.setText(PULL_LABEL);
                    }
                    return true;
                }
                if (mIsBeingDragged) {
                    // Pushed back above the start: the header closes and the view scrolls again.
                    mIsBeingDragged = false;
                    mPullable = false;
                    mState = PULL_TO_REFRESH;
                    mHeaderText.setText(PULL_LABEL);
                    setHeaderHeight(0);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == RELEASE_TO_REFRESH) {
                        setRefreshing();
                    } else {
                        setHeaderHeight(0);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }
}
