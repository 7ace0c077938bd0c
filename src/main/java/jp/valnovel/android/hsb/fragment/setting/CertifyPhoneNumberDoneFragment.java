/*
 * Shows the final confirmation after a phone-number step, with message and button text chosen by
 * the TelSetType. The type is given through the package-private constructor and saved under
 * "tel_set_type" in the instance state. onCreate restores it because the framework re-creates the
 * fragment through the no-argument constructor. The back key is swallowed, and the done button
 * opens MainActivity for each listed type.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment.TelSetType;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class CertifyPhoneNumberDoneFragment extends BaseFragment implements View.OnClickListener {
	private TextView doneText;
	private View contentView;
	private TelSetType mType;
	 /**
	  * Only this constructor sets mType. A fragment re-created through the public constructor gets
	  * its type solely from the saved state.
	  */
	 CertifyPhoneNumberDoneFragment(TelSetType mType){
		this.mType = mType;
	}
	public CertifyPhoneNumberDoneFragment() {
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tel_set_type", mType);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type is restored only when the saved state holds a value under that key.
		if (savedInstanceState != null && savedInstanceState.getSerializable("tel_set_type") != null) {
			mType = (TelSetType) savedInstanceState.getSerializable("tel_set_type");
		}
		title_res_id = R.string.account_pass_title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.done_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);
		// The view takes focus so that its key listener receives the back key.
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		contentView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					
					// Returning true consumes every back-key event, so the user cannot step back
					// into the phone-number flow from here.
					return true;
				}
				
				return false;
			}
		});
		return contentView;
	}
	
	private void initComponent(View mContextView) {
		// Views are found through the contentView field rather than the parameter, so this must
		// run after onCreateView assigns it.
		doneText = (TextView) contentView.findViewById(R.id.done_text1);
		contentView.findViewById(R.id.done_btn).setOnClickListener(this);
		TextView doneBtnText = (TextView) contentView.findViewById(R.id.done_btn_text);
		// Signup types get the signup button text, and app registration, transfer and
		// number-change types get a plain "OK". Any other type leaves the layout's default text.
		switch (mType) {
		case SIGNUP_REGIST:
			doneText.setText(R.string.done_with_singup_regist_text);
			doneBtnText.setText(R.string.done_with_singup_btn_text);
			break;
		case SIGNUP_TRANSFER:
			doneText.setText(R.string.done_with_singup_movedata_text);
			doneBtnText.setText(R.string.done_with_singup_btn_text);
			break;
		case APP_REGIST:
			doneText.setText(R.string.done_with_app_regist_text);
			doneBtnText.setText("OK");
			break;
		case APP_TRANSFER:
			doneText.setText(R.string.done_with_app_movedata_text);
			doneBtnText.setText("OK");
			break;
			
		case APP_UPDATE_TEL:
			doneText.setText(R.string.done_with_change_number_text);
			doneBtnText.setText("OK");
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
		switch (v.getId()) {
		case R.id.done_btn:
			// All five listed types launch MainActivity with an empty Intent, so any other type
			// leaves the button with no effect.
			switch (mType) {
			case SIGNUP_REGIST:
			case SIGNUP_TRANSFER:
			case APP_REGIST:
			case APP_TRANSFER:
			case APP_UPDATE_TEL:
				Intent intent = new Intent();
				MainActivity.launch(activity, intent);
				break;

			default:
				break;
			}
			
			
			break;
		default:
			break;
		}
	}
}
