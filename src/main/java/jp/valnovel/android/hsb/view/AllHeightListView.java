/*
 * Makes a ListView report the height of all its rows, so a parent ScrollView scrolls the whole
 * list. The height Integer.MAX_VALUE >> 2 is used because MeasureSpec keeps only 30 bits for the
 * size.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView as tall as all its rows, for lists inside a ScrollView.
 */
public class AllHeightListView extends ListView {

	public AllHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge height makes the list measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
