// Stand-in for SlidingMenu of jfeinstein's SlidingMenu library (com.jeremyfeinstein.slidingmenu,
// not served): takes the activity's window content, lays the menu layout out behind its left side
// and slides the content right to show the menu (toggle, showContent, dragging, a tap on the
// content while the menu is open), with a shadow along the content's edge and a fade on the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private static final int SLIDE_MILLIS = 250;

    private View mMenu;
    private View mContent;
    private int mTouchModeAbove;
    private int mShadowWidth;
    private Drawable mShadow;
    private int mBehindOffset;
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();

    /** Left edge of the content: 0 with the menu closed, the menu's width with it open. */
    private int mOffset;
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public SlidingMenu(Activity activity) {
        super(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mFadePaint.setColor(Color.BLACK);
    }

    /**
     * The menu is always behind the left side: LEFT is the only mode.
     */
    public void setMode(int mode) {
    }

    /**
     * With TOUCHMODE_FULLSCREEN a sideways drag anywhere on the content opens the menu.
     */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    /**
     * How much of the content stays in sight while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * How dark the menu is while it is covered, from 0 (not at all) to 1 (black).
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    /**
     * SLIDING_WINDOW: the decor view's content, action bar included, becomes the sliding content.
     * It gets the window background, so the menu does not show through it.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            content.setBackground(a.getDrawable(0));
            a.recycle();
        }
        if (mContent != null)
            removeView(mContent);
        mContent = content;
        addView(content);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        if (mMenu != null)
            removeView(mMenu);
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        addView(mMenu, 0);
        mMenu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle(boolean animate) {
        slideTo(!mMenuShowing, animate);
    }

    public void showContent(boolean animate) {
        slideTo(false, animate);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void slideTo(boolean open, boolean animate) {
        mMenuShowing = open;
        if (mAnimator != null)
            mAnimator.cancel();
        int target = open ? menuWidth() : 0;
        if (!animate || getWidth() == 0) {
            setOffset(target);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target).setDuration(SLIDE_MILLIS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int offset) {
        mOffset = offset;
        if (mMenu != null)
            mMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        if (mContent != null)
            mContent.offsetLeftAndRight(offset - mContent.getLeft());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null)
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        if (mMenu != null)
            mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAnimator == null || !mAnimator.isRunning())
            mOffset = mMenuShowing ? menuWidth() : 0;
        if (mMenu != null)
            mMenu.layout(0, 0, mMenu.getMeasuredWidth(), b - t);
        if (mContent != null)
            mContent.layout(mOffset, 0, mOffset + r - l, b - t);
    }

    /**
     * Over the uncovered part of the menu: the fade, lighter the further the menu is open; then the
     * shadow left of the content's edge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOffset <= 0)
            return;
        int menuWidth = menuWidth();
        if (mFadeDegree > 0 && menuWidth > 0) {
            mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - (float) mOffset / menuWidth)));
            canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
        }
        if (mShadow != null) {
            mShadow.setBounds(mOffset - mShadowWidth, 0, mOffset, getHeight());
            mShadow.draw(canvas);
        }
    }

    private boolean canDrag() {
        return mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // While the menu is open, a touch on the content is ours: it closes the menu.
                return mMenuShowing && ev.getX() >= mOffset;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (canDrag() && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    mLastX = ev.getX();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return canDrag();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canDrag() && Math.abs(ev.getX() - mDownX) > mTouchSlop)
                    mDragging = true;
                int dx = (int) (ev.getX() - mLastX);
                if (mDragging && dx != 0) {
                    if (mAnimator != null)
                        mAnimator.cancel();
                    setOffset(Math.max(0, Math.min(menuWidth(), mOffset + dx)));
                    mLastX += dx;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging)
                    slideTo(mOffset > menuWidth() / 2, true);
                else if (mMenuShowing && ev.getX() >= mOffset)
                    showContent(true);
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    slideTo(mMenuShowing, true);
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
