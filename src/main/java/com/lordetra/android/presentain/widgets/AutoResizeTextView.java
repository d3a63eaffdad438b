package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size (in px) is set by resizeText() to the largest size between the min and
 * max sizes at which the whole text fits its bounds. Until the view has a size, the resize waits
 * for the next layout.
 */
public class AutoResizeTextView extends TextView {

    private float mMinTextSize;
    private float mMaxTextSize;
    private boolean mNeedsResize = false;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMinTextSize = getTextSize();
        mMaxTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
    }

    public void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: onLayout resizes once the view has a size.
            mNeedsResize = true;
            return;
        }
        mNeedsResize = false;
        CharSequence text = getText();

        // Binary search over whole px sizes; the min size is used when nothing larger fits.
        int low = (int) mMinTextSize;
        int high = (int) mMaxTextSize;
        int best = low;
        while (low <= high) {
            int mid = (low + high) / 2;
            if (fits(text, mid, width, height)) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        if (getTextSize() != best) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mNeedsResize && right > left && bottom > top) {
            resizeText();
        }
    }
}
