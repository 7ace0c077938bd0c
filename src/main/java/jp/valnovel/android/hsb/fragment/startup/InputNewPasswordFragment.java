/*
 * Lets a user set a new password for the email passed to the constructor. onCreate caches the
 * hosting activity, and onCreateView inflates the form and wires the head area and the submit
 * button to one click listener. Submitting validates both fields and posts the email and password
 * to the reset endpoint, and a reply whose status is OK moves to a success fragment.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class InputNewPasswordFragment extends BaseFragment{

	private BaseActivity mActivity = null;
	private EditText mEtChangePwd = null;
	private EditText mEtChangePwd2 = null;
	private String email = null;
	
	public InputNewPasswordFragment(String email) {
		this.email = email;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the host is a BaseActivity; this reference inflates the layout, sends the
		// request and is later cast to StartActivity.
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(mActivity).inflate(R.layout.login_changepas_fragment_layout,null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}
	
	private void init(View mContextView) {
		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
		mEtChangePwd = (EditText) mContextView.findViewById(R.id.et_change_pwd);
		// Moving focus down from the first field lands on the confirmation field.
		mEtChangePwd.setNextFocusDownId(R.id.et_change_pwd2);
		mEtChangePwd2 = (EditText) mContextView.findViewById(R.id.et_change_pwd2);
		mContextView.findViewById(R.id.change_password_btn).setOnClickListener(clickListener);
	}
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_head_area:
				((StartActivity)activity).setPhotoTool(null);
				((StartActivity)activity).back();
				break;
			case R.id.change_password_btn:
				changePassword();
				break;
			}
		}
	};
	
	
	/*
	 *修改密码 
	 * */
	protected void changePassword() {
		// Both values are trimmed, so whitespace-only input counts as empty, and "abc " matches
		// "abc".
		String pass1 = mEtChangePwd.getText().toString().trim();
		String pass2 = mEtChangePwd2.getText().toString().trim();
		// Checks run in order and return at the first failure, so only one debug toast shows per
		// tap.
		if(pass1.isEmpty()) {
			MATHelper.showDebugToastMsg(activity, "pass1 is null!");
			return;
		}
		if(pass2.isEmpty()) {
			MATHelper.showDebugToastMsg(activity, "pass2 is null!");
			return;
		}
		if(!pass1.equals(pass2)) {
			MATHelper.showDebugToastMsg(activity, "password can not match!");
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		// pass2 equals pass1 at this point, so either could be sent.
		map.put("password", pass2);
		mActivity.postData(new ChangePsdHandler(), "user/reset_password", map);
	}
	
	protected void setUserImage() {
	}
	
	@SuppressWarnings("unused")
	private class ChangePsdHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			UserRegistResponse res = GsonUtils.string2Obj(result, UserRegistResponse.class);
			// An unparsable reply, giving null, or any non-OK status leaves the user on this form
			// with no message.
			if(res != null && res.getStatus().equals(Response.STATUS_OK)) {
				gotoChangePsdSuccess();
			}
			
		}
	}
	
	private void gotoChangePsdSuccess() {
		((StartActivity)mActivity).turnToNextFragment(new ChangePsdSuccessFragment());
	}
	
}
