/*
 * Builds a row of two TextViews in init, which both constructors call before any setter can run.
 * The caption takes whatever width is left over and the value stays as wide as its text, so the
 * value sits against the right edge.
 */
package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the suggestion details: a caption on the left and its value on the right.
 */
public class DetailedSuggestionItem extends LinearLayout {

    private TextView mLeftText;
    private TextView mRightText;

    public DetailedSuggestionItem(Context context) {
        super(context);
        init(context);
    }

    public DetailedSuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mLeftText = new TextView(context);
        // Width 0 with weight 1 gives the caption only the space the value leaves, so a long
        // caption cannot push the value out of the row.
        addView(mLeftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRightText = new TextView(context);
        mRightText.setGravity(Gravity.RIGHT);
        // Added second, so the value is laid out to the right of the caption.
        addView(mRightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftText(String text) {
        mLeftText.setText(text);
    }

    public void setRightText(String text) {
        mRightText.setText(text);
    }
}
