/*
 * An EditText that takes the shared TypefaceManager font at construction and reports two moments
 * to an optional listener: a finger lifting from the field, and the back key being released before
 * the input method acts on it. Both hooks only notify. They pass the event on to EditText
 * unchanged, so normal editing and the keyboard closing still happen.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import jp.valnovel.android.hsb.TypefaceManager;

/**
 * The app's EditText, in the app's font. It tells its ImeEventListener when a tap opens the soft
 * keyboard on it and when the back key closes the keyboard.
 */
public class DEditText extends EditText {

	public interface ImeEventListener {
		/** The back key was pressed while the keyboard was up; text is the current input. */
		void onImeBack(DEditText det, String text);

		/** The field was tapped, which brings up the keyboard. */
		void onImeOpen();
	}

	/**
	 * Null until set; both hooks check for null, so with no listener there are no callbacks.
	 */
	private ImeEventListener mImeEventListener;

	public DEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Typeface typeface = TypefaceManager.getInstance(context).getTypeface();
		if (typeface != null) {
			// Keeps the style already applied from attributes and uses NORMAL when no typeface is
			// set yet.
			setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
		}
	}

	public void setImeEventListener(ImeEventListener listener) {
		mImeEventListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Seen before the keyboard handles back and closes itself.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mImeEventListener != null) {
			// Only ACTION_UP triggers this, so one back press gives one callback, not one for down
			// and one for up.
			mImeEventListener.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fires on every tap release, even when the keyboard is already up.
		if (event.getAction() == MotionEvent.ACTION_UP && mImeEventListener != null) {
			mImeEventListener.onImeOpen();
		}
		return super.onTouchEvent(event);
	}
}
