/*
 * Lets the user request their transfer ID by email. A tap on the send button plays a click sound,
 * trims the typed address and validates it; an empty or malformed address shows a format-error
 * alert and nothing is sent. A valid address is posted with the app name and device language to
 * "user/forget_transfer_id" through the host activity's getData. EmailTransferIdResponse then
 * turns the reply into either a success dialog that navigates back or a user-not-found alert.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Locale;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class SendMailFragment extends BaseFragment {

	private BaseActivity mActivity = null;
	private EditText emailEt;
	private String email;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_res_id = R.string.account_mail_setting_title;
		// Kept as BaseActivity because getTransferId sends its request through that type's
		// getData; onCreate runs before onCreateView, so the field is set by the time the view is
		// built.
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.account_sendmail_fragment_layout, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
	
		init(mContextView);
		return mContextView;
	}

	private void init(View mContextView) {
		emailEt = (EditText) mContextView.findViewById(R.id.forgot_id_edittext);
		ImageView emailIdBtn = (ImageView) mContextView.findViewById(R.id.forgot_id_btn);
		emailIdBtn.setOnClickListener(clickListener);
		// Locales whose language code ends in "ja" get the Japanese button image; every other
		// language gets the default one.
		if(!isJa()){
			emailIdBtn.setImageResource(R.drawable.email_transfer_id_btn);
		}else{
			emailIdBtn.setImageResource(R.drawable.email_transfer_id_btn_jp);
		}

	}
	private boolean isJa() {
		Locale locale = this.getResources().getConfiguration().locale; 
		String lang = locale.getLanguage();
		MATLog.d(Valnovel_Test_P2.TAG, lang);
		return lang.endsWith("ja");
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.forgot_id_btn:
				email = emailEt.getText().toString().trim();
				getTransferId(email);
				break;
			default:
				break;
			}

		}

	};
	
	private void getTransferId(String email) {
		// The null and empty checks run first, so the format check only ever sees non-empty text.
		if(email == null || email.isEmpty() || !FormatCheckUtil.isEmail(email)){
			MATAlertDialog.showAlertDialog(mActivity, R.string.transfer_setting_email_format_error);
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		map.put("app_name", getString(R.string.app_name));
		map.put("language", getResources().getConfiguration().locale.getLanguage());
		mActivity.getData(new EmailTransferIdResponse(),
				"user/forget_transfer_id", map);
	}

	class EmailTransferIdResponse implements ResponseListener{

		@Override
		public void onResponse(String result) {
			// A reply that fails to parse to a Response, or any status other than OK or the
			// email-not-found code, leaves the screen without any dialog.
			Response res = GsonUtils.string2Obj(result, Response.class);
			if(res != null){
				if(res.getStatus().equals(Response.STATUS_OK)){
					// Pressing OK on the success dialog calls MainActivity.back, so the cast
					// requires the host activity to be a MainActivity.
					MATAlertDialog.showAlertDialog(mActivity, null, R.string.forgot_id_send_success,
							0, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((MainActivity)activity).back();
								}
							}, null, "OK", null);
				}else if(res.getStatus().equals(Response.EMAIL_NOT_EXIT)){
					MATAlertDialog.showAlertDialog(activity, R.string.user_not_exit);
				}

			}

		}
	}
}
