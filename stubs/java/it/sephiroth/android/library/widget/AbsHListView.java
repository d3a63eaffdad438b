// Stand-in for AbsHListView of sephiroth's HListView library (it.sephiroth.android.library, not
// served): the scroll listener and scroll state, the choice mode with its checked positions, and
// the layout params of the horizontal list.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    private int mChoiceMode = CHOICE_MODE_NONE;
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();
    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        mCheckStates.clear();
    }

    /**
     * In single choice mode checking a position unchecks the others. The shown items are bound
     * again, so the adapter can show the new state.
     */
    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode == CHOICE_MODE_NONE)
            return;
        // Any mode but NONE acts as single choice here: checking a position clears every other
        // one. The real HListView library, like Android's AbsListView, also has a multiple-choice
        // mode that keeps the other checks.
        if (value) {
            mCheckStates.clear();
            mCheckStates.put(position, true);
        } else {
            mCheckStates.delete(position);
        }
        requestLayout();
    }

    public boolean isItemChecked(int position) {
        return mCheckStates.get(position);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        invokeOnItemScrollListener();
    }

    protected void reportScrollState(int newState) {
        if (newState != mScrollState) {
            mScrollState = newState;
            if (mOnScrollListener != null)
                mOnScrollListener.onScrollStateChanged(this, newState);
        }
    }

    protected void invokeOnItemScrollListener() {
        if (mOnScrollListener != null) {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
