/*
 * Maps index 0 to minValue and counts up from there, formatting each number with at least two
 * digits; Locale.US keeps the digits ASCII.
 */
package jp.valnovel.android.hsb.view.wheel;

import java.util.Locale;

/**
 * The numbers minValue..maxValue for a WheelView, shown with two digits ("07").
 */
public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		return String.format(Locale.US, "%02d", minValue + index);
	}
}
