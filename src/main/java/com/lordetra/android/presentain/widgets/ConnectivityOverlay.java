/*
 * Shows one rounded button whose label follows a three-state connection status, and passes its
 * clicks to a Callback only while the status is Online. Construction inflates the layout, wires
 * the button and reads the online text (android:text) and the offlineText attribute. Each status
 * change goes through setStatus, which picks the stored label for the new state. The online and
 * offline text setters also repaint the button at once when their state is current. On each size
 * change the button width is reset to two-thirds of the overlay width.
 */
package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.lordetra.android.presentainapp.R;

public class ConnectivityOverlay extends RelativeLayout {

	public enum Status {
		Online, Offline, Reconnecting;

		public boolean isOnline() {
			return this == Online;
		}
	}

	/**
	 * Used only to defer the button relayout requested from onSizeChanged.
	 */
	Handler mHandler = new Handler();
	private Callback mCallback;
	private RoundBorderedButton mButton;
	private String mOfflineText;
	private String mOnlineText;
	private String mReconnectingText;
	/**
	 * Starts null, so isOnline() is false until a status is set.
	 */
	private Status mStatus;

	/**
	 * Callback interface
	 */
	public interface Callback {
		void onButtonClick(ConnectivityOverlay overlay);
	}

	public ConnectivityOverlay(Context context) {
		super(context);
		init(context, null);
	}

	public ConnectivityOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ConnectivityOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		inflate(context, R.layout.connectivity_overlay, this);
		// A clickable overlay consumes touches, so they do not fall through to the views beneath
		// it.
		setClickable(true);

		mButton = (RoundBorderedButton) findViewById(R.id.button);
		mButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeClickCallback();
			}
		});
		applyAttrs(context, attrs);

	}

	private void applyAttrs(Context context, AttributeSet attrs) {

		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ConnectivityOverlay, 0, 0);
		try {

			String text = ta.getString(R.styleable.ConnectivityOverlay_android_text);
			// The status is still null at this point, so only the offline text reaches the button,
			// and the label reads the offline text until a status is set.
			setOnlineText(text);

			text = ta.getString(R.styleable.ConnectivityOverlay_offlineText);
			setOfflineText(text);

		} finally {
			ta.recycle();
		}
	}

	/**
	 * Clicks are dropped when no callback is set or the status is Offline, Reconnecting or not yet
	 * set.
	 */
	public void invokeClickCallback() {
		if (mCallback != null) {
			if (isOnline()) {
				mCallback.onButtonClick(this);
			}
		}
	}

	public boolean isOnline() {
		return mStatus == Status.Online;
	}

	public void setOnline(boolean isOnline) {
		if (isOnline) {
			setStatus(Status.Online);
		} else {
			setStatus(Status.Offline);
		}
	}

	public void setOnline() {
		setStatus(Status.Online);
	}

	public void setOffline() {
		setStatus(Status.Offline);
	}

	public void setReconnecting() {
		setStatus(Status.Reconnecting);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	private void updateLabelText() {

		String text = "";
		switch (mStatus) {
		case Offline:
			text = getOfflineText();
			break;
		case Online:
			text = getOnlineText();
			break;
		case Reconnecting:
			text = getReconnectingText();
			break;

		}
		mButton.setText(text);

	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
		updateLabelText();
	}

	public String getOfflineText() {
		return mOfflineText;
	}

	public void setOfflineText(String offlineText) {
		this.mOfflineText = offlineText;
		if (!isOnline()) {
			mButton.setText(this.mOfflineText);
		}
	}

	public String getOnlineText() {
		return mOnlineText;
	}

	public void setOnlineText(String onlineText) {
		this.mOnlineText = onlineText;
		if (isOnline()) {
			mButton.setText(this.mOnlineText);
		}
	}

	public String getReconnectingText() {
		return mReconnectingText;
	}

	public void setReconnectingText(String reconnectingText) {
		this.mReconnectingText = reconnectingText;
	}

	public void setButtonGravity(int gravity) {

		// The button sits in this RelativeLayout: its centring rule gives way to the layout's gravity.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
		params.addRule(CENTER_IN_PARENT, 0);
		setGravity(gravity);
		requestLayout();
	}

	/**
	 * Replaces only the top padding and keeps the other three sides, as setPaddingBottom does for
	 * the bottom.
	 */
	public void setPaddingTop(int paddingTop) {
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		setPadding(left, paddingTop, right, bottom);
	}

	public void setPaddingBottom(int paddingBottom) {
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int top = getPaddingTop();
		setPadding(left, top, right, paddingBottom);
	}
	
	public float getTextSizePx()
	{
		return mButton.getTextSize();
	}
	
	public void setTextSizePx(float textSize)
	{
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	/**
	 * The size is taken in scaled pixels, so it does not undo getTextSizePx, which returns pixels;
	 * use setTextSizePx to restore a value read from there.
	 */
	public void setTextSize(float textSize)
	{
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}
	

	public void setTypeface(Typeface tf)
	{
		mButton.setTypeface(tf);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mButton.getLayoutParams();
		// Two-thirds of the overlay width, so a 600 px wide overlay gives a 400 px button.
		params.width = w*4/6;
	
		// The relayout is posted so that it runs after the current layout pass rather than inside
		// it.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mButton.requestLayout();
				
			}
		});
	}

}
