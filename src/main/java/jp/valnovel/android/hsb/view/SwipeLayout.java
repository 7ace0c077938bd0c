/*
 * Moves the content by scrolling the whole layout sideways: scrollX 0 shows the row, and scrollX
 * equal to the second child's measured width shows the button beside it. Touches on the layout
 * itself go to the listener set in the constructor, while onInterceptTouchEvent takes sideways
 * drags away from child views so they move the row too. isOpen holds the resting state, and
 * onLayout applies it again, so the row keeps its open or closed position across relayouts.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that swipes open to the left to reveal its delete button. The first child is the row
 * (contentView) and fills the layout; the second child, the delete button, is placed just right of
 * it, out of sight until the row is opened by a swipe or by changeStauts(true).
 */
public class SwipeLayout extends FrameLayout {

	public View contentView;

	private boolean isOpen = false;
	private final int touchSlop;
	private float downX;
	/**
	 * scrollX at touch down, so a drag on an already opened row continues from where it is.
	 */
	private int downScrollX;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The swipe is a touch listener, so a caller can turn swiping off with
		// setOnTouchListener(null) and keep taps.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downScrollX = getScrollX();
					break;
				case MotionEvent.ACTION_MOVE:
					// Dragging left raises the scroll. From closed, a 60 px leftward drag with a
					// 100 px button gives scrollX 60, clamped to 0..100.
					int x = downScrollX + (int) (downX - event.getX());
					scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(downX - event.getX()) < touchSlop) {
						// A tap keeps the current state, snapping back any small drag, and is then
						// reported as a click.
						changeStauts(isOpen);
						performClick();
					} else {
						// Released past half the button's width it stays open, otherwise it closes.
						changeStauts(getScrollX() > getMenuWidth() / 2);
					}
					break;
				}
				return true;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		contentView = getChildAt(0);
	}

	/**
	 * Opens (true) or closes (false) the row.
	 */
	public void changeStauts(boolean open) {
		isOpen = open;
		scrollTo(open ? getMenuWidth() : 0, 0);
	}

	private int getMenuWidth() {
		// With no second child the width is 0, so the row cannot open.
		return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A sideways drag over the row's own clickable views becomes a swipe of the whole row.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downScrollX = getScrollX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(downX - event.getX()) > touchSlop) {
				// Stops a parent list from claiming the drag as a vertical scroll once this row
				// has taken it.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() > 1) {
			View menu = getChildAt(1);
			int width = right - left;
			// Moves the button from FrameLayout's placement to the right edge, so it is just out
			// of view when the row is closed.
			menu.layout(width, menu.getTop(), width + menu.getMeasuredWidth(), menu.getBottom());
		}
		scrollTo(isOpen ? getMenuWidth() : 0, 0);
	}
}
