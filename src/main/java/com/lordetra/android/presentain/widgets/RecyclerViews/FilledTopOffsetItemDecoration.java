/*
 * Adds a gap of mOffsetPx before the first list item and fills it with a drawable. getItemOffsets
 * reserves the gap above or left of adapter position 0 and stores the layout orientation. onDraw
 * reads that stored orientation to choose a direction, so it follows from an earlier offset pass.
 * Each draw paints the drawable in the strip just before the leading edge of the first attached
 * child.
 */
package com.lordetra.android.presentain.widgets.RecyclerViews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FilledTopOffsetItemDecoration extends RecyclerView.ItemDecoration {

    private int mOffsetPx; // offset [px]
    private Drawable mBackgroundDrawable;
    /**
     * Written only in getItemOffsets when position 0 is measured, then read by onDraw.
     */
    private int mOrientation;

    public FilledTopOffsetItemDecoration(int offsetPx, Drawable backgroundDrawable) {
        mOffsetPx = offsetPx;
        mBackgroundDrawable = backgroundDrawable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // only the item at position 0 is at the beginning of the list; a removed item has no position
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            // The cast requires a LinearLayoutManager, and any other layout manager throws
            // ClassCastException here.
            mOrientation = ((LinearLayoutManager)parent.getLayoutManager()).getOrientation();
            // set the first item offset for top or left, depending on orientation
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                outRect.left = mOffsetPx;
            } else if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.top = mOffsetPx;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            drawHorizontalOffset(c, parent);
        } else if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawVerticalOffset(c, parent);
        }
    }

    private void drawHorizontalOffset(Canvas c, RecyclerView parent) {
        // With no attached children there is no edge to anchor the strip to, so nothing is drawn.
        if(parent.getChildCount() == 0) return;
        View first = parent.getChildAt(0);
        int right = first.getLeft();
        // The strip ends at the first child's left edge, so a left of 40 with an offset of 16
        // spans 24 to 40.
        int left = right - mOffsetPx;
        // The strip's height stays inside the parent's top and bottom padding.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        mBackgroundDrawable.setBounds(left, top, right, bottom);
        mBackgroundDrawable.draw(c);
    }

    private void drawVerticalOffset(Canvas c, RecyclerView parent) {
        if(parent.getChildCount() == 0) return;
        View first = parent.getChildAt(0);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int bottom = first.getTop();
        // For example, a first child top of 40 with an offset of 16 fills 24 to 40.
        int top = bottom - mOffsetPx;
        mBackgroundDrawable.setBounds(left, top, right, bottom);
        mBackgroundDrawable.draw(c);
    }
}
