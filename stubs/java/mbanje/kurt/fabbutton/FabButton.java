// Stand-in for FabButton of the fabbutton library (mbanje.kurt:fabbutton, not served): a round
// image button that draws its icon, a turning progress ring while showProgress(true) is on, and a
// closed ring with a check mark once onProgressCompleted() is called, until resetIcon().
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FabButton extends ImageButton {

    private static final int TURN_MILLIS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();
    private final Path mCheck = new Path();
    private boolean mInProgress;
    private boolean mCompleted;
    private long mProgressStart;

    public FabButton(Context context) {
        this(context, null);
    }

    /**
     * The layout's attributes go only to ImageButton, and the ring takes the theme's colorAccent.
     * The library's own fbb_ attributes, such as the progress colour or the end bitmap, are never
     * read here.
     */
    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        mPaint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void showProgress(boolean show) {
        mInProgress = show;
        mCompleted = false;
        mProgressStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void onProgressCompleted() {
        mInProgress = false;
        mCompleted = true;
        invalidate();
    }

    public void resetIcon() {
        mInProgress = false;
        mCompleted = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        int w = getWidth();
        int h = getHeight();
        mRing.set(inset, inset, w - inset, h - inset);
        if (mCompleted) {
            canvas.drawOval(mRing, mPaint);
            mCheck.reset();
            mCheck.moveTo(w * 0.3f, h * 0.52f);
            mCheck.lineTo(w * 0.45f, h * 0.66f);
            mCheck.lineTo(w * 0.71f, h * 0.38f);
            canvas.drawPath(mCheck, mPaint);
            return;
        }
        super.onDraw(canvas);
        if (mInProgress) {
            long elapsed = SystemClock.uptimeMillis() - mProgressStart;
            float start = (elapsed % TURN_MILLIS) * 360f / TURN_MILLIS - 90;
            canvas.drawArc(mRing, start, 90, false, mPaint);
            postInvalidateOnAnimation();
        }
    }
}
