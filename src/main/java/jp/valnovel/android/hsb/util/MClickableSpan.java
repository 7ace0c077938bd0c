/*
 * Gives MATClickableSpan a no-argument constructor by passing null for both of its arguments.
 */
package jp.valnovel.android.hsb.util;

/**
 * MATClickableSpan with no text, listener or link mask: it draws like one and a click does
 * nothing.
 */
public class MClickableSpan extends MATClickableSpan {

	public MClickableSpan() {
		super(null, null);
	}
}
