/*
 * First startup screen, offering either to register or to transfer existing data. Each time the
 * view is created, it stores the current version name, fills the intro text with the app name and
 * wires the two choices. A click adds the matching fragment over the main content area and puts it
 * on the back stack.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.AppCheckUtil;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class LoginSelectFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = inflater
				.inflate(R.layout.select_login_type_layout, null);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);

		// Stores the current version name under "valnovel_ver" every time this view is created.
		DataStoreUtil.getInstance(activity).setDataInDb(
				"valnovel_ver",
				getString(R.string.version_name));
		return mContextView;
	}

	private void init(View mContextView) {

		TextView ta = (TextView) mContextView
				.findViewById(R.id.login_select_text1);
		// Every "###" in the intro string is replaced with the app name.
		ta.setText(getResources().getString(R.string.singin_select_text1)
				.replace("###", getResources().getString(R.string.app_name)));
		mContextView.findViewById(R.id.select_login_regist).setOnClickListener(
				clickListener);
		mContextView.findViewById(R.id.select_login_transfer)
				.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A transaction is begun for every click, including ids that match no case.
			FragmentTransaction transaction = activity
					.getSupportFragmentManager().beginTransaction();
			switch (v.getId()) {
			case R.id.select_login_regist:
				// Register mode is set in AppCheckUtil before RegisterFragment is added.
				AppCheckUtil.setToMainFragmentMode(AppCheckUtil.REGISTER);
				transaction.add(R.id.main_content_area, new RegisterFragment());
				break;
			case R.id.select_login_transfer:
				transaction.add(R.id.main_content_area,
						new MoveDataSelectFragment());
				break;
			default:
				break;
			}
			// Fragments are added rather than replaced, so this screen stays underneath, and the
			// back stack entry lets Back remove the added one. For an unmatched id an empty
			// transaction is still committed.
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};
}
