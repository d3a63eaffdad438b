package com.lordetra.android.presentain.widgets.RecyclerViews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView for a LinearLayoutManager that can centre an item and, with snapping enabled,
 * centres the item nearest to its middle whenever a scroll comes to rest.
 */
public class SnappingRecyclerView extends RecyclerView {

    private boolean mSnapEnabled = false;

    public SnappingRecyclerView(Context context) {
        super(context);
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSnapEnabled(boolean enabled) {
        mSnapEnabled = enabled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (mSnapEnabled && state == SCROLL_STATE_IDLE) {
            View center = getCenterView();
            if (center != null) {
                int distance = distanceToCenter(center);
                // At either end the centre may be out of reach; no scroll is started then, so
                // the idle state is not reported again and again.
                if (distance != 0 && canScrollBy(distance)) {
                    if (isHorizontal()) {
                        smoothScrollBy(distance, 0);
                    } else {
                        smoothScrollBy(0, distance);
                    }
                }
            }
        }
    }

    public void center(int position) {
        center(position, true);
    }

    /**
     * Scrolls so that the item at position sits in the middle, with an animation if smooth.
     */
    public void center(final int position, boolean smooth) {
        if (smooth) {
            smoothScrollToPosition(position);
            return;
        }
        View child = getLinearLayoutManager().findViewByPosition(position);
        if (child != null && !isComputingLayout()) {
            scrollToCenter(child);
            return;
        }
        // The item is not laid out yet: bring it on screen first, then centre it after layout.
        getLinearLayoutManager().scrollToPosition(position);
        post(new Runnable() {
            @Override
            public void run() {
                View child = getLinearLayoutManager().findViewByPosition(position);
                if (child != null) {
                    scrollToCenter(child);
                }
            }
        });
    }

    /**
     * The child whose middle is nearest to the middle of this view, or null with no children.
     */
    public View getCenterView() {
        View nearest = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(distanceToCenter(child));
            if (distance < minDistance) {
                minDistance = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    public int getFirstVisiblePosition() {
        return getLinearLayoutManager().findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return getLinearLayoutManager().findLastVisibleItemPosition();
    }

    public int getFirstCompletelyVisiblePosition() {
        return getLinearLayoutManager().findFirstCompletelyVisibleItemPosition();
    }

    public int getLastCompletelyVisiblePosition() {
        return getLinearLayoutManager().findLastCompletelyVisibleItemPosition();
    }

    private LinearLayoutManager getLinearLayoutManager() {
        return (LinearLayoutManager) getLayoutManager();
    }

    private boolean isHorizontal() {
        return getLinearLayoutManager().getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    private boolean canScrollBy(int distance) {
        int direction = distance > 0 ? 1 : -1;
        return isHorizontal() ? canScrollHorizontally(direction) : canScrollVertically(direction);
    }

    private void scrollToCenter(View child) {
        int distance = distanceToCenter(child);
        if (isHorizontal()) {
            scrollBy(distance, 0);
        } else {
            scrollBy(0, distance);
        }
    }

    /**
     * Scroll distance that brings the child's middle to the middle of this view.
     */
    private int distanceToCenter(View child) {
        if (isHorizontal()) {
            int middle = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            return (child.getLeft() + child.getWidth() / 2) - middle;
        }
        int middle = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        return (child.getTop() + child.getHeight() / 2) - middle;
    }
}
