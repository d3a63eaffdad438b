package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lordetra.android.presentainapp.R;

public class RoundBorderedButton extends Button {

	private float mCenterX;
	private float mCenterY;
	private float mRadius;
	private Paint mFillPaint;
	private int mFillColor;

	private Paint mBorderPaint;
	private float mBorderWidth;
	private int mBorderColor;

	public RoundBorderedButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RoundBorderedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RoundBorderedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setBackgroundColor(Color.TRANSPARENT);
		applyAttrs(context, attrs);
		makePaints();
		updateBorderPaint();
		updateFillPaint();
		calculateCircleParams();
		updateTextPaddings();
	}

	private void applyAttrs(Context context, AttributeSet attrs) {
		TypedArray attributes = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.RoundBorderedButton, 0, 0);
		try {
			mFillColor = attributes.getColor(
					R.styleable.RoundBorderedButton_rbFillColor,
					Color.parseColor("#7f548bda"));
			mBorderColor = attributes.getColor(
					R.styleable.RoundBorderedButton_rbStrokeColor,
					Color.parseColor("#ffffff"));
			mBorderWidth = attributes.getDimension(
					R.styleable.RoundBorderedButton_rbStrokeWidth,
					pxFromDp(context, 8));
		} finally {
			attributes.recycle();
		}
	}

	private void makePaints() {
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);

		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	private void updateFillPaint() {
		mFillPaint.setColor(mFillColor);
	}

	private void updateBorderPaint() {
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	private static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
		updateBorderPaint();
		invalidate();
	}

	public int getFillColor() {
		return mFillColor;
	}

	public void setFillColor(int fillColor) {
		mFillColor = fillColor;
		updateFillPaint();
		invalidate();
	}

	public float getBorderWidth() {
		return mBorderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.mBorderWidth = borderWidth;
		updateBorderPaint();
		updateTextPaddings();
		invalidate();
	}

	private void calculateCircleParams() {
		int availableWidth = getWidth();
		int availableHeight = getHeight();
		int minSize = Math.min(availableHeight, availableWidth);
		mRadius = minSize / 2.0f;
		mCenterX = availableWidth / 2;
		mCenterY = availableHeight / 2;
	}

	private void updateTextPaddings() {
		float contentRadius = mRadius - mBorderWidth;
		float sqSide = 2 * contentRadius * 0.6f;
		float sqDiag = 2 * contentRadius;
		float sqHeight = (float) Math.sqrt(sqDiag * sqDiag - sqSide * sqSide);

		int horizontalPadding = (int) ((getWidth() - sqSide) / 2);
		int verticalPadding = (int) ((getHeight() - sqHeight) / 2);

		setPadding(horizontalPadding, verticalPadding, horizontalPadding,
				verticalPadding);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		calculateCircleParams();
		updateTextPaddings();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mFillPaint);
		canvas.drawCircle(mCenterX, mCenterY, mRadius - mBorderWidth / 2,
				mBorderPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int upperBoundWidth = getMaxWidth();
		int upperBoundHeight = getMaxHeight();
		int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

		int actualWidthSpec = requestedWidth;
		int actualHeightSpec = requestedHeight;

		if (upperBoundWidth > 0 && upperBoundWidth < requestedWidth) {
			actualWidthSpec = upperBoundWidth;
		}

		if (upperBoundHeight > 0 && upperBoundHeight < requestedHeight) {
			actualHeightSpec = upperBoundHeight;
		}

		int size;
		if (actualWidthSpec == 0 || actualHeightSpec == 0) {
			if (actualWidthSpec != 0) {
				size = actualWidthSpec;
			} else {
				size = actualHeightSpec;
			}
		} else {
			size = Math.min(actualWidthSpec, actualHeightSpec);
		}

		setMeasuredDimension(size, size);
	}

}
