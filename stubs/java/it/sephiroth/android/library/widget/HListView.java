// Stand-in for HListView of sephiroth's HListView library (it.sephiroth.android.library, not
// served): a list laid out left to right. It shows the adapter's views from the first position
// on, scrolls them by drag and fling, keeps the row against its ends, recycles the views that
// leave, reports item clicks, and scrolls smoothly to a position.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {

    private static final int SCROLL_MILLIS = 250;

    private ListAdapter mAdapter;
    /** Left edge of the first child, kept for the next full layout. */
    private int mFirstLeft;
    /** Views that left the screen, handed back to the adapter (single view type only). */
    private final List<View> mScrap = new ArrayList<>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    private final OverScroller mScroller;
    private int mScrollerLastX;
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            // The scroller's x grows as the row moves left.
            boolean atEnd = x != mScrollerLastX && trackMotionScroll(mScrollerLastX - x);
            mScrollerLastX = x;
            if (more && !atEnd) {
                postOnAnimation(this);
            } else {
                mScroller.forceFinished(true);
                reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    private final int mTouchSlop;
    private final int mMinFling;
    private final int mMaxFling;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(mObserver);
        mScrap.clear();
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        requestLayout();
    }

    /**
     * Shows the position as the first item, at the left edge.
     */
    public void setSelection(int position) {
        stopScroll();
        mFirstPosition = Math.max(0, position);
        mFirstLeft = getPaddingLeft();
        requestLayout();
    }

    /**
     * Scrolls just enough to show the whole item at the position.
     */
    public void smoothScrollToPosition(int position) {
        int count = getCount();
        if (getChildCount() == 0 || count == 0)
            return;
        position = Math.max(0, Math.min(count - 1, position));
        // An item out of sight is placed as if every item were as wide as the first child, and the
        // whole distance is fixed once here; the library's position scroller instead moves in
        // steps and checks where the target is on each frame.
        int left = itemLeft(position);
        int right = left + itemWidth(position);
        if (left < getPaddingLeft())
            startScroll(left - getPaddingLeft(), SCROLL_MILLIS);
        else if (right > getWidth() - getPaddingRight())
            startScroll(right - (getWidth() - getPaddingRight()), SCROLL_MILLIS);
    }

    /**
     * Scrolls the item at the position to offset pixels from the left edge in duration ms.
     */
    public void smoothScrollToPositionFromLeft(int position, int offset, int duration) {
        if (getChildCount() == 0 || getCount() == 0)
            return;
        position = Math.max(0, Math.min(getCount() - 1, position));
        startScroll(itemLeft(position) - getPaddingLeft() - offset, duration);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * Where the item is or would be; items out of sight are taken as wide as the first child.
     */
    private int itemLeft(int position) {
        int index = position - mFirstPosition;
        if (index >= 0 && index < getChildCount())
            return getChildAt(index).getLeft();
        return getChildAt(0).getLeft() + index * getChildAt(0).getWidth();
    }

    private int itemWidth(int position) {
        int index = position - mFirstPosition;
        return getChildAt(index >= 0 && index < getChildCount() ? index : 0).getWidth();
    }

    private void startScroll(int distance, int duration) {
        stopScroll();
        if (distance == 0)
            return;
        mScrollerLastX = 0;
        mScroller.startScroll(0, 0, distance, 0, duration);
        reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
        postOnAnimation(mScrollStep);
    }

    private void fling(int velocity) {
        stopScroll();
        mScrollerLastX = 0;
        mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
        postOnAnimation(mScrollStep);
    }

    private void stopScroll() {
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's own size comes from the measure specs alone, so a wrap_content width takes
        // all the width offered and an unspecified height gives the minimum height; the library's
        // list measures its items for these cases instead.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Binds the shown items again from the first position and its left edge.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = getChildCount() - 1; i >= 0; i--)
            recycle(getChildAt(i));
        removeAllViewsInLayout();
        int count = getCount();
        if (count > 0) {
            mFirstPosition = Math.min(mFirstPosition, count - 1);
            addItem(mFirstPosition, mFirstLeft, true);
            fill();
        } else {
            mFirstPosition = 0;
        }
        invalidate();
        invokeOnItemScrollListener();
    }

    /**
     * Gets the view for the position from the adapter, measures it and lays it out with its left
     * (toRight) or right edge at edge.
     */
    private View addItem(int position, int edge, boolean toRight) {
        View scrap = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
        View child = mAdapter.getView(position, scrap, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null)
            lp = generateDefaultLayoutParams();
        addViewInLayout(child, toRight ? -1 : 0, lp, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : lp.width == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        int left = toRight ? edge : edge - child.getMeasuredWidth();
        child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        return child;
    }

    private void recycle(View child) {
        // Scrap is kept only while the adapter has a single view type; with more types, getView
        // always receives null as the view to reuse, whereas the library's recycle bin keeps scrap
        // views for each view type.
        if (mAdapter != null && mAdapter.getViewTypeCount() == 1)
            mScrap.add(child);
    }

    private void fillRight() {
        View last = getChildAt(getChildCount() - 1);
        while (last.getRight() < getWidth() - getPaddingRight() && mFirstPosition + getChildCount() < getCount())
            last = addItem(mFirstPosition + getChildCount(), last.getRight(), true);
    }

    private void fillLeft() {
        View first = getChildAt(0);
        while (first.getLeft() > getPaddingLeft() && mFirstPosition > 0)
            first = addItem(--mFirstPosition, first.getLeft(), false);
    }

    /**
     * Fills the gaps at both sides, then moves the row back against its ends: the last item does
     * not leave a gap at the right, and the first item none at the left.
     */
    private void fill() {
        fillRight();
        fillLeft();
        int n = getChildCount();
        int gap = getWidth() - getPaddingRight() - getChildAt(n - 1).getRight();
        if (gap > 0 && mFirstPosition + n == getCount()) {
            offsetChildren(gap);
            fillLeft();
        }
        int over = getChildAt(0).getLeft() - getPaddingLeft();
        if (over > 0 && mFirstPosition == 0) {
            offsetChildren(-over);
            fillRight();
        }
        mFirstLeft = getChildAt(0).getLeft();
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).offsetLeftAndRight(dx);
    }

    /**
     * Moves the row by dx (right if positive). Returns true if it is already against that end.
     */
    private boolean trackMotionScroll(int dx) {
        int n = getChildCount();
        if (n == 0)
            return true;
        boolean atStart = mFirstPosition == 0 && getChildAt(0).getLeft() >= getPaddingLeft();
        boolean atEnd = mFirstPosition + n == getCount() && getChildAt(n - 1).getRight() <= getWidth() - getPaddingRight();
        // At either end the row just stops here, with no over-scroll; the library's list can show
        // an edge glow at its ends.
        if (dx > 0 ? atStart : atEnd)
            return true;
        offsetChildren(dx);
        fillRight();
        fillLeft();
        while (getChildCount() > 1 && getChildAt(0).getRight() <= getPaddingLeft()) {
            View child = getChildAt(0);
            removeViewInLayout(child);
            recycle(child);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth() - getPaddingRight()) {
            View child = getChildAt(getChildCount() - 1);
            removeViewInLayout(child);
            recycle(child);
        }
        fill();
        invalidate();
        invokeOnItemScrollListener();
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = ev.getX();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch stops a running scroll and holds the row.
                mDragging = !mScroller.isFinished();
                stopScroll();
                if (mDragging)
                    reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                int dx = (int) (ev.getX() - mLastX);
                if (mDragging && dx != 0) {
                    trackMotionScroll(dx);
                    mLastX += dx;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFling)
                        fling(velocity);
                    else
                        reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    // A tap only reports an item click; this stub has no pressed state and no long
                    // click, both of which the library's list handles.
                    clickAt(ev.getX());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                endTouch();
                break;
        }
        return true;
    }

    private void endTouch() {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private void clickAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = mFirstPosition + i;
            if (x >= child.getLeft() && x < child.getRight() && mAdapter.isEnabled(position))
                performItemClick(child, position, mAdapter.getItemId(position));
        }
    }
}
