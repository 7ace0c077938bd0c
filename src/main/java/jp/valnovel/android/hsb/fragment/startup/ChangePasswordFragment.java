/*
 * Collects the email address for a forgotten password and passes it to CheckEmailResultFragment
 * through StartActivity. The header area goes back instead. onCreateView inflates the layout, and
 * init connects both clickable views to one shared listener, so init must run before any tap
 * reaches toSendMailResultFg, which reads loginEmailEt.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class ChangePasswordFragment extends BaseFragment{

	private EditText loginEmailEt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(getActivity()).inflate(R.layout.login_changepsd_layout, null,false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}
	
	private void init(View mContextView) {
		loginEmailEt = (EditText) mContextView.findViewById(R.id.et_login_email);
		mContextView.findViewById(R.id.iv_send_mail).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
	}
	
	private void toSendMailResultFg() {
		String email = loginEmailEt.getText().toString().trim();
		// A blank or all-space entry is empty after trim, so it stops here with a debug toast. Any
		// other text is passed on without a format check.
		if(email == null || email.isEmpty()) {
			MATHelper.showDebugToastMsg(activity, "email is null");
			return;
		}
		((StartActivity)getActivity()).turnToNextFragment(new CheckEmailResultFragment(email));
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves both views and picks the action by view id. Other ids do
			// nothing.
			switch (v.getId()) {
			case R.id.ll_head_area:
				((StartActivity)getActivity()).back();
				break;
			case R.id.iv_send_mail:
				toSendMailResultFg();
				break;
			}
		}
	};
	
	
	
}
