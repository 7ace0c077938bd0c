/*
 * Shows a popup with retweet, quote and cancel choices for one status, added over the pickup
 * screen. show puts it into back_container on the back stack. Any click, including one on the
 * dimmed area, first calls dealBackClicked to close it before acting. Retweet passes the status id
 * to MyTwitter with the caller's handler. Quote opens the editor with the status's web address, so
 * it is posted as a quote.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MyTwitter;

import twitter4j.Status;

public class ReTweetPopupFragment extends BaseFragment implements View.OnClickListener {
	TextView retweet;
	TextView quote;
	TextView cancel;

	private View popupView;
	private Status twitterStatus;
	private LinearLayout mainLayer;
	private RelativeLayout background;
	private Handler handler;

	ReTweetPopupFragment(Status tStatus, Handler handler) {
		twitterStatus = tStatus;
		this.handler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		popupView = inflater.inflate(R.layout.retweet_popup_layout, null);

		retweet = (TextView) popupView.findViewById(R.id.retweet);
		quote = (TextView) popupView.findViewById(R.id.quote);
		cancel = (TextView) popupView.findViewById(R.id.cancel);
		// fade in but not fade out
		background = (RelativeLayout) popupView.findViewById(R.id.popup_background);
		background.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_background_in));
		// bottom to up
		mainLayer = (LinearLayout) popupView.findViewById(R.id.popup_main);
		mainLayer.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_enter));

		// All three buttons share one drawable resource. Each gets its own instance, set to level
		// 0, 1 or 2 to pick its look.
		Drawable retweetDrawable = getResources().getDrawable(R.drawable.selector_btn_bg);
		retweetDrawable.setLevel(0);
		retweet.setBackground(retweetDrawable);

		Drawable quoteDrawable = getResources().getDrawable(R.drawable.selector_btn_bg);
		quoteDrawable.setLevel(1);
		quote.setBackground(quoteDrawable);

		Drawable cancelDrawable = getResources().getDrawable(R.drawable.selector_btn_bg);
		cancelDrawable.setLevel(2);
		cancel.setBackground(cancelDrawable);

		retweet.setOnClickListener(this);
		quote.setOnClickListener(this);
		cancel.setOnClickListener(this);
		popupView.setOnClickListener(this);

		return popupView;
	}

	/**
	 * Added to the back stack so dealBackClicked can remove it again.
	 */
	public static void show(PickupActivity activity, Status tStatus, Handler handler) {
		activity.getSupportFragmentManager().beginTransaction().add(R.id.back_container, new ReTweetPopupFragment(tStatus, handler)).addToBackStack(null).commit();
	}

	@Override
	public void onClick(View v) {
		((PickupActivity)activity).dealBackClicked();
		switch (v.getId()) {
		case R.id.retweet:
			// action 7: retweet
			MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_RETWEET, twitterStatus.getId(), null, handler);
			break;
		case R.id.quote:
			((PickupActivity)activity).replace(new PickupEditFragment("https://twitter.com/" + twitterStatus.getUser().getScreenName() + "/status/" + twitterStatus.getId()));
			break;
		default:
			break;
		}
	}
}
