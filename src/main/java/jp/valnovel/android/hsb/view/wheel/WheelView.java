/*
 * Draws the adapter's items in rows around the middle and turns drags into steps of currentItem.
 * The part of an item not yet stepped is kept in offset. A drag moves whole items into currentItem
 * once offset passes half an item, each draw shifts every row by the rest, and release or
 * setCurrentItem clears offset. setAdapter re-clamps the current item, but setCyclic does not.
 */
package jp.valnovel.android.hsb.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel picker: the items of its adapter stacked up and down, the current one in the middle
 * between two lines. Drag it up or down to turn it; on release it settles on the item nearest the
 * middle. When cyclic, the last item is followed by the first again.
 */
public class WheelView extends View {

	/** Text colours of the themes: 0 night (light text), 1 daylight (dark text). */
	private static final int[] THEME_COLORS = { 0xffffffff, 0xff202020 };

	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/** How far the wheel is dragged from currentItem, in pixels; positive moves items down. */
	private float offset = 0;
	private float lastY;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				getResources().getDisplayMetrics()));
		setTheme(1);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		setCurrentItem(currentItem);
		requestLayout();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setTheme(int theme) {
		// Any value but 0 picks index 1, so no theme value indexes past the array.
		int color = THEME_COLORS[theme == 0 ? 0 : 1];
		textPaint.setColor(color);
		linePaint.setColor(color);
		// setColor also sets the alpha from the colour, so the half alpha for the lines has to
		// come after it.
		linePaint.setAlpha(0x80);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			currentItem = 0;
		} else if (cyclic) {
			// The double modulo wraps negatives too: with 12 items, -1 becomes 11 and 13 becomes
			// 1.
			currentItem = ((index % count) + count) % count;
		} else {
			currentItem = Math.max(0, Math.min(index, count - 1));
		}
		offset = 0;
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		return (int) (textPaint.getTextSize() * 1.8f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Twice the width of two digits, which leaves margin around the numbers; resolveSize lets
		// the parent's spec override both sizes.
		int width = (int) textPaint.measureText("00") * 2 + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Only the change since the last event is added, so lastY must be refreshed on every
			// move.
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Each item height dragged moves the current item by one.
			int itemHeight = getItemHeight();
			// Example with an item height of 60: an offset of 100 is past 30, so the wheel steps
			// to the previous item and offset becomes 40, then steps again and offset becomes -20.
			// Dragging down brings earlier items to the middle.
			while (offset > itemHeight / 2f && (cyclic || currentItem > 0)) {
				offset -= itemHeight;
				currentItem = cyclic ? (currentItem - 1 + getItemsCount()) % getItemsCount() : currentItem - 1;
			}
			while (offset < -itemHeight / 2f && (cyclic || currentItem < getItemsCount() - 1)) {
				offset += itemHeight;
				currentItem = cyclic ? (currentItem + 1) % getItemsCount() : currentItem + 1;
			}
			// At either end of a wheel that is not cyclic it moves at most half an item further.
			offset = Math.max(-itemHeight / 2f, Math.min(offset, itemHeight / 2f));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release snaps to currentItem at once; the item chosen while dragging stays.
			offset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (count == 0) {
			return;
		}
		// One row past the visible count on each side, so a row sliding in at an edge is already
		// drawn.
		int half = visibleItems / 2 + 1;
		// Shifts the text so that its vertical centre, not its baseline, sits on the row centre.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		int alpha = textPaint.getAlpha();
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight + offset;
			// Items fade towards the top and bottom edges.
			float distance = Math.min(1f, Math.abs(y - centerY) / (centerY + 1));
			textPaint.setAlpha((int) (alpha * (1f - 0.7f * distance)));
			canvas.drawText(adapter.getItem(index), centerX, y + baseline, textPaint);
		}
		// Restoring the base alpha lets the next draw fade from the theme's full value again.
		textPaint.setAlpha(alpha);
	}
}
