package jp.valnovel.android.hsb.util;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * Serializable rectangle (left, top, right, bottom), kept in the message frame styles.
 */
public class DRect implements Serializable {
	private static final long serialVersionUID = 1L;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public DRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public Rect toRect() {
		return new Rect(left, top, right, bottom);
	}
}
