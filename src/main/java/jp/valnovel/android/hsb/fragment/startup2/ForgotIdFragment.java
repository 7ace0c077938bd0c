/*
 * Asks the server to send the user's transfer ID to an entered email address. A button press trims
 * the field, validates the address and issues a request to user/forget_transfer_id with the email,
 * app name and device language. The head area goes back a step. EmailTransferIdResponse shows a
 * success dialog whose button goes back, or a user-not-found alert for an unknown email. Any other
 * status gives no feedback.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * Forgotten transfer ID request
 */
public class ForgotIdFragment extends Fragment {
	private BaseActivity mActivity = null;
	/**
	 * Last submitted address, overwritten on each button press before validation.
	 */
	private String email;
	private EditText emailEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.forgot_id_layout, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}

	private void init(View mContextView) {
		emailEt = (EditText) mContextView.findViewById(R.id.forgot_id_edittext);
		mContextView.findViewById(R.id.forgot_id_btn).setOnClickListener(
				clickListener);

		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(
				clickListener);
	}

	private void getTransferId(String email) {

		// Null, empty and malformed addresses all show the same format error and stop before any
		// request is made.
		if (email == null || email.isEmpty()
				|| !FormatCheckUtil.isEmail(email)) {
			MATAlertDialog.showAlertDialog(mActivity,
					R.string.transfer_setting_email_format_error);
			return;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		map.put("app_name", getString(R.string.app_name));
		// Language code of the current configuration locale, for example "ja" or "en".
		map.put("language", getResources().getConfiguration().locale
				.getLanguage());
		mActivity.getData(new EmailTransferIdResponse(),
				"user/forget_transfer_id", map);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.forgot_id_btn:
				email = emailEt.getText().toString().trim();
				getTransferId(email);
				break;
			case R.id.ll_head_area:
				((StartActivity) getActivity()).back();
				break;
			default:
				break;
			}
		}
	};

	class EmailTransferIdResponse implements ResponseListener {

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			// A reply that does not parse shows nothing.
			if (res == null) {
				return;
			}

			if (res.getStatus().equals(Response.STATUS_OK)) {
				MATAlertDialog.showAlertDialog(mActivity,
						R.string.forgot_id_send_success,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Dismissing the success dialog goes back from this screen, as the
								// system Back key would.
								getActivity().onBackPressed();
							}
						});
			} else if (res.getStatus().equals(Response.EMAIL_NOT_EXIT)) {
				// EMAIL_NOT_EXIT shows the user-not-found alert; any other non-OK status falls
				// through with no message.
				MATAlertDialog.showAlertDialog(mActivity,
						R.string.user_not_exit);
			}
		}
	}
}
