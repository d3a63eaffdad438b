/*
 * Extends EditText so a listener hears when the back key is released while the soft keyboard is
 * up, and receives the field's current text.
 */
package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ExtendedEditText extends EditText {

	private ExtendedEditTextListener mOnImeBack;

	public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedEditText(Context context) {
		super(context);
	}

	public void setOnEditTextImeBackListener(ExtendedEditTextListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is only reported on its release, so each press notifies once. The result stays
		// false, so the key is not consumed and can still close the keyboard.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			if (mOnImeBack != null)
				mOnImeBack.onImeBack(ExtendedEditText.this, getText().toString());
		} else {
			handled = super.onKeyPreIme(keyCode, event);
		}

		return handled;
	}

	public interface ExtendedEditTextListener {
		public void onImeBack(ExtendedEditText ctrl, String text);
	};
}
