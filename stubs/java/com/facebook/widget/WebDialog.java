// Stand-in for the Facebook SDK 3 (widget.WebDialog): the feed dialog of the Facebook stand-in. A
// plain dialog showing the story; once shown it posts the story to "me/feed" through the Request
// stand-in for the signed-in account and reports the post id, or reports a cancel when nobody is
// signed in.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters);
		}
	}

	private final Session session;
	private final Bundle parameters;
	private OnCompleteListener listener;

	WebDialog(Context context, Session session, Bundle parameters) {
		super(context);
		this.session = session;
		this.parameters = parameters != null ? parameters : new Bundle();
		TextView text = new TextView(context);
		text.setText(this.parameters.getString("name", "") + "\n" + this.parameters.getString("description", ""));
		setContentView(text);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				post();
			}
		});
	}

	private void post() {
		if (session == null || !session.isOpened()) {
			complete(null, new FacebookOperationCanceledException());
			return;
		}
		new Request(session, "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					complete(null, new FacebookException(response.getError().getErrorMessage()));
				} else {
					Bundle values = new Bundle();
					values.putString("post_id", (String) response.getGraphObject().getProperty("id"));
					complete(values, null);
				}
			}
		}).executeAsync();
	}

	/**
	 * The dialog stays shown after reporting, whereas the SDK's dialog dismisses itself once it is
	 * done.
	 */
	private void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
