/*
 * Draws a clickable span as black underlined text. When tapped, it either hands its text to a
 * registered listener or opens an activity chosen by the auto-link mask. The init methods return
 * this, so they can be chained after the constructor.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;

public class MATClickableSpan extends ClickableSpan {

	private String text;
	private IClickableSpanTouchListener listener;
	private Context context;
	private int autoLinkMask;
	
	public MATClickableSpan(Context c, String text) {
		this.text = text;
		context = c;
	}
	
	public MATClickableSpan initClickableSpanTouchListener(IClickableSpanTouchListener l) {
		listener = l;
		return this;
	}
	
	public MATClickableSpan initAutoLinkMask(int mask) {
		autoLinkMask = mask;
		return this;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.BLACK);
		ds.setUnderlineText(true);
	}
	
	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onClick(text);
		} else {
			String action = "";
			String urlStr = "";
			// The mask is matched by equality, so a combined mask such as WEB_URLS |
			// PHONE_NUMBERS, or the default 0, matches no case and leaves action empty. With
			// PHONE_NUMBERS, the text 12345 dials tel:12345.
			switch(autoLinkMask) {
			case Linkify.WEB_URLS:
				action = "android.intent.action.VIEW";
				urlStr = text;
				break;
			case Linkify.PHONE_NUMBERS:
				action = Intent.ACTION_DIAL;
				urlStr = "tel:" + text;
				break;
			case Linkify.EMAIL_ADDRESSES:
				action = "android.intent.action.SENDTO";
				urlStr = text;
				break;
			}
			
			if (!MATHelper.isEmpty(action)) {
				Uri uri = Uri.parse(urlStr);
				Intent it = new Intent(action, uri);
				context.startActivity(it);
			}
		}
	}
	
	public interface IClickableSpanTouchListener {
		public void onClick(String text);
	}
}
