/*
 * Turns horizontal swipes into page changes of a two-child ViewSwitcher, sliding the incoming view
 * in from the side the finger moved away from. onTouchEvent records the press position, tracks the
 * horizontal offset while moving and decides on release; showNext and showPrevious set the
 * matching slide animations just before switching.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ViewSwitcher;

import jp.valnovel.android.hsb.R;

abstract public class SlideViewSwitcher extends ViewSwitcher {

	private BaseAdapter mAdapter;
	private float startX;
	private float deltaX;
	private int mRows;
	private int mColumns;

	public SlideViewSwitcher(Context context) {
		super(context);
	}

	abstract public SlideViewSwitcher init();

	@Override
	public void showNext() {
		setInAnimation(getContext(), R.anim.slide_from_right_in);
		setOutAnimation(getContext(), R.anim.slide_to_left_out);
		super.showNext();
	}

	@Override
	public void showPrevious() {
		setInAnimation(getContext(), R.anim.slide_from_left_in);
		setOutAnimation(getContext(), R.anim.slide_to_right_out);
		super.showPrevious();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			deltaX = event.getX() - startX;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Example: pressed at x=300 and released after moving to x=220 gives deltaX -80, a
			// leftward swipe past 50 pixels, so the next view slides in from the right; a move of
			// only 30 pixels switches nothing.
			if (Math.abs(deltaX) >= 50) { // minimum horizontal swipe distance
				if (deltaX < 0) {
					showNext();
				} else {
					showPrevious();
				}
			}
			// Both are reset so a later tap with no move sees deltaX 0 and does not switch.
			startX = 0;
			deltaX = 0;
		} else {
			result = false;
		}
		return result;
	}
}
