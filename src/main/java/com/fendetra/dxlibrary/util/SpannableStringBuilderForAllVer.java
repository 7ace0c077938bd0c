/*
 * Appending null text adds nothing and returns the builder unchanged. append_2 appends text and
 * sets one span over exactly the appended range. Both return the builder so calls can be chained.
 */
package com.fendetra.dxlibrary.util;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;

/**
 * SpannableStringBuilder，拼接时忽略为null的文字
 */
public class SpannableStringBuilderForAllVer extends SpannableStringBuilder {

	public SpannableStringBuilderForAllVer() {
		super("");
	}

	public SpannableStringBuilderForAllVer(CharSequence text) {
		super(text, 0, text.length());
	}

	public SpannableStringBuilderForAllVer(CharSequence text, int start, int end) {
		super(text, start, end);
	}

	@Override
	public SpannableStringBuilderForAllVer append(CharSequence text) {
		SpannableStringBuilderForAllVer ssb = this;
		if (text != null) {
			int end = length();
			ssb = (SpannableStringBuilderForAllVer) replace(end, end, text, 0, text.length());
		}
		return ssb;
	}

	@SuppressLint("Override")
	public SpannableStringBuilderForAllVer append_2(CharSequence text, Object what, int flags) {
		if (text != null) {
			// The start is read before appending, so the span covers only the new text; null text
			// adds neither text nor span.
			int start = length();
			append(text);
			setSpan(what, start, length(), flags);
		}
		return this;
	}

}
