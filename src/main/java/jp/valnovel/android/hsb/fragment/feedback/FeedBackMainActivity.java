/*
 * Hosts a feedback screen with two tabs, one for ContactFragment and one for FeedBackFragment. The
 * activity puts FeedBackMainFragment in its container and manages the title, back and menu
 * buttons. That fragment styles two adjoining buttons as a segmented switch, swapping fill and
 * text colours with the theme colour, and swaps the matching child fragment into its content area.
 * Each child is created once and reused, so its instance state survives switching. The first time
 * the screen is ever opened, a tutorial is shown and a stored flag stops it showing again.
 */
package jp.valnovel.android.hsb.fragment.feedback;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;

public class FeedBackMainActivity extends BackBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed top-level title; dealBackClicked restores the same text.
		title.setText("Feedback");
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		BaseFragment all_fragment = new FeedBackMainFragment();
		this.replaceContent(R.id.back_container, all_fragment);
	}
	public void setTitle(String titleStr){
		title.setText(titleStr);
	}
	@Override
	public void dealBackClicked() {
		// After the base back handling, restores the top-level header: menu shown, back hidden,
		// title reset.
		super.dealBackClicked();
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		title.setText("Feedback");
	}
	public void showBackBtn(){
		backButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
	}
	public static class FeedBackMainFragment extends BaseFragment {
		BaseActivity mActivity = null;
		View mContextView = null;
		LayoutInflater mLayoutInflater = null;
		DTextView mTvFeedBack = null;
		DTextView mTvContact = null;
		/**
		 * Radii come in pairs for top-left, top-right, bottom-right and bottom-left;
		 * {0,0,10,10,10,10,0,0} rounds only the right corners, so the feedback button is drawn as
		 * the right half of the switch and contact, with cornersLeft, as the left half.
		 */
		float[] cornersRight = {0, 0, 10, 10, 10, 10, 0, 0};
		float[] cornersLeft = {10, 10, 0, 0, 0, 0, 10, 10};
		private Fragment feedBackFragment = null;
		private Fragment contactFragment = null;
		/**
		 * Starts true even though nothing is shown yet, so the first contact click from init
		 * passes its guard and loads ContactFragment.
		 */
		private boolean isFeedBack = true;
		/**
		 * Remembers the last chosen tab, true for feedback; init replays it by clicking that
		 * button.
		 */
		private boolean taggle;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity) getActivity();
			taggle = false;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mLayoutInflater = LayoutInflater.from(mActivity);
			mContextView = mLayoutInflater.inflate(
					R.layout.feedback_main_fragment_layout, null, false);
			init();
			// Defaults to true when the flag was never stored, so only the first open shows the
			// tutorial.
			if (DataStoreUtil.getInstance(activity).getBooleanFromDb(
					"first_open_feedback", true)) {
				TutorialActivity.ShowTutorial(activity,
						TutorialActivity.FirstAction.FEEDBACK_FIREST_OPEN);
				DataStoreUtil.getInstance(activity).setDataBooleanDb(
						"first_open_feedback", false);
			}
			return mContextView;
		}

		private void init() {
			mContextView.findViewById(R.id.head_menu_2_layout).setBackgroundColor(ThemeHelper.getInstance().getMenuBgColor());
			
			mTvFeedBack = (DTextView) mContextView.findViewById(R.id.tv_btn_feedback_event);
			mTvContact = (DTextView) mContextView.findViewById(R.id.tv_btn_contact);
			mTvFeedBack.setOnClickListener(clickListener);
			mTvContact.setOnClickListener(clickListener);
			if (taggle) {
				mTvFeedBack.performClick();
			} else {
				mTvContact.performClick();
			}
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				switch (v.getId()) {
				case R.id.tv_btn_contact:
					onContactEventClicked();
					taggle = false;
					break;
				case R.id.tv_btn_feedback_event:
					onFeedBackEventClicked();
					taggle = true;
					break;
				default:
					break;
				}
			}
		};

		private void onFeedBackEventClicked() {
			// The guard makes a click on the already selected tab do nothing, so styling and the
			// fragment swap run only on a change.
			if (!isFeedBack) {
				int width = (int) mActivity.getResources().getDimension(
						R.dimen.button_border_stroke_width);

				GradientDrawable gdAllEvent = new GradientDrawable();
				gdAllEvent.setColor(ThemeHelper.getInstance().getThemeColor());
				gdAllEvent.setCornerRadii(cornersRight);
				gdAllEvent.setStroke(width, ThemeHelper.getInstance()
						.getThemeColor());
				mTvFeedBack.setBackgroundDrawable(gdAllEvent);
				mTvFeedBack.setTextColor(ThemeHelper.getInstance().getMenuTextColor());

				GradientDrawable gdMyFavo = new GradientDrawable();
				// Zero alpha makes the inactive button transparent, leaving only its themed
				// border.
				gdMyFavo.setColor(Color.parseColor("#00ffffff"));
				gdMyFavo.setCornerRadii(cornersLeft);
				gdMyFavo.setStroke(width, ThemeHelper.getInstance().getThemeColor());
				mTvContact.setBackgroundDrawable(gdMyFavo);
				mTvContact.setTextColor(ThemeHelper.getInstance().getThemeColor());
				isFeedBack = true;

				Fragment fragment;
				// Creates the child once and reuses it, so the typed text and loaded categories
				// are kept across tab switches.
				if (feedBackFragment == null) {
					fragment = new FeedBackFragment();
					feedBackFragment = fragment;
				} else {
					fragment = feedBackFragment;
				}
				ShowAs(fragment);
			}
		}

		private void onContactEventClicked() {
			if (isFeedBack) {
				int width = (int) mActivity.getResources().getDimension(
						R.dimen.button_border_stroke_width);

				GradientDrawable gdAllEvent = new GradientDrawable();
				gdAllEvent.setColor(Color.parseColor("#00ffffff"));
				gdAllEvent.setCornerRadii(cornersRight);
				gdAllEvent.setStroke(width, ThemeHelper.getInstance()
						.getThemeColor());
				mTvFeedBack.setBackgroundDrawable(gdAllEvent);
				mTvFeedBack.setTextColor(ThemeHelper.getInstance().getThemeColor());

				GradientDrawable gdMyFavo = new GradientDrawable();
				gdMyFavo.setColor(ThemeHelper.getInstance().getThemeColor());
				gdMyFavo.setCornerRadii(cornersLeft);
				gdMyFavo.setStroke(width, ThemeHelper.getInstance()
						.getThemeColor());
				mTvContact.setBackgroundDrawable(gdMyFavo);
				mTvContact.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
				isFeedBack = false;

				Fragment fragment;
				if (contactFragment == null) {
					fragment = new ContactFragment();
					contactFragment = fragment;
				} else {
					fragment = contactFragment;
				}
				ShowAs(fragment);
			}
		}

		private void ShowAs(Fragment target_fragment) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			// Tab switches are not recorded on the back stack, and any existing back stack entry
			// is popped before the new fragment replaces the content.
			trans.disallowAddToBackStack();
			if (fm.getBackStackEntryCount() != 0) {
				fm.popBackStack();
			}

			trans.replace(R.id.contentview_layout, target_fragment);
			trans.commit();
		}

	}
}
