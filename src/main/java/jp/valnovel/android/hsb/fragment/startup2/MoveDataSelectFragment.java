/*
 * Menu of data transfer options: phone-number sign-up transfer, transfer ID entry, forgotten ID
 * request, contact, and back. The first two choices set an AppCheckUtil mode first. Every choice
 * except back then stacks its fragment over the main content area through MoveTo, so Back returns
 * to this menu.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.fragment.startup.ContactFragment;
import jp.valnovel.android.hsb.util.AppCheckUtil;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class MoveDataSelectFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = inflater.inflate(R.layout.select_movedata_type_layout,
			null);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}

	private void init(View mContextView) {
		mContextView.findViewById(R.id.select_movedata_regist).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.select_movedata_transfer).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.select_movedata_transfer_forgat).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.select_movedata_contact).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.movedata_select_back_btn).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.select_movedata_regist:
				// Phone verification mode is set before SetPhoneNumberFragment opens in its
				// SIGNUP_TRANSFER setup.
				AppCheckUtil.setToMainFragmentMode(AppCheckUtil.VERIFY_MOBILE_NUMBER);
				MoveTo(new SetPhoneNumberFragment(
					SetPhoneNumberFragment.TelSetType.SIGNUP_TRANSFER));
				break;
			case R.id.select_movedata_transfer:
				// Transfer ID verification mode is set before MoveDataFragment opens.
				AppCheckUtil.setToMainFragmentMode(AppCheckUtil.VERIFY_TRANSFER_ID);
				MoveTo(new MoveDataFragment());
				break;
			case R.id.select_movedata_transfer_forgat:
				// The forgotten ID and contact screens open without changing the AppCheckUtil
				// mode.
				MoveTo(new ForgotIdFragment());
				break;
			case R.id.select_movedata_contact:
				MoveTo(new ContactFragment());
				break;
			case R.id.movedata_select_back_btn:
				// Back goes through the activity, so it pops the back stack entry that added this
				// menu.
				activity.onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adds rather than replaces, so this menu stays underneath; the back stack entry lets Back
	 * remove the added screen. Each call begins and commits its own transaction.
	 */
	private void MoveTo(Fragment fragment){
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.main_content_area, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
