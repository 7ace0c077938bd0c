/*
 * Turns plain text into tappable links. setUrlText scans the text with the platform's web-address
 * pattern and covers each match with a span that starts an ACTION_VIEW activity. It then installs
 * the link movement method so that taps reach those spans.
 */
package com.fendetra.dxlibrary.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * TextView whose web addresses are links: tapping one opens it in the browser.
 */
public class UrlTextView extends TextView {

	public UrlTextView(Context context) {
		super(context);
	}

	public UrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the text with every web address made a link that context opens with ACTION_VIEW.
	 * An address without a scheme gets "http://".
	 */
	public void setUrlText(final Context context, String text) {
		// A null text clears the view and skips the scan entirely.
		if (text == null) {
			setText(null);
			return;
		}
		SpannableString ss = new SpannableString(text);
		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find()) {
			final String url = m.group().contains("://") ? m.group() : "http://" + m.group();
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(ss);
		// Without this movement method the ClickableSpans get no touch events, and tapping them
		// does nothing.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
