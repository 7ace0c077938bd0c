/*
 * Binds an email address to the current account through account/bind_email, reusing the forgot-ID
 * layout with its texts swapped. A button tap trims the input and rejects an empty or malformed
 * address locally. Otherwise it sends the app name, the email and the device language code.
 * BindResponse remembers the submitted email so that an OK reply can store it in
 * MATConfig.USER_EMAIL and lock the field.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class SendTransferIDFragment extends BaseFragment implements View.OnClickListener{

    private EditText emailEt;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited title resource before the view is created.
        title_res_id = R.string.forgot_id_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.forgot_id_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent(contentView);
        return contentView;
    }
    
    private void initComponent(View mContextView) {
    	// Inside MainActivity the layout's own title bar is hidden.
    	if(getActivity() instanceof MainActivity) {
    		mContextView.findViewById(R.id.title_bar).setVisibility(View.GONE);
    	}
        emailEt = (EditText) mContextView.findViewById(R.id.forgot_id_edittext);
        DTextView descriptionTv = (DTextView) mContextView.findViewById(R.id.forgot_id_description);
        // The forgot-ID layout is reused, so its description and button label are replaced here
        // with the save-email texts.
        descriptionTv.setText(R.string.account_save_transfer_id);
        TextView textView =  (TextView) mContextView.findViewById(R.id.email_send_btn_text);
        textView.setText(R.string.account_save_email);
        mContextView.findViewById(R.id.forgot_id_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    	HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
    	switch (v.getId()) {
		case R.id.forgot_id_btn:
			String email = emailEt.getText().toString().trim();
			saveEmail(email);
			break;
		default:
			break;
		}
    }

    private void saveEmail(String email) {
	    // The null and empty checks run first, so FormatCheckUtil.isEmail only ever receives a
	    // non-empty string.
	    if (email == null || email.isEmpty() || !FormatCheckUtil.isEmail(email)) {
	        MATAlertDialog.showAlertDialog(activity, R.string.transfer_setting_email_format_error);
	        return;
	    }
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("app_name", getResources().getString(R.string.app_name));
	    map.put("email", email);
		// Only the language part of the locale is sent, e.g. "ja" for Japanese, not the country.
		map.put("language", getResources().getConfiguration().locale.getLanguage());
	    activity.getData(new BindResponse(email),"account/bind_email", map);
	}

	/**
	 * Carries the submitted email, so the value saved on success is the one that was sent even if
	 * the field changes meanwhile.
	 */
	class BindResponse implements ResponseListener {
		String email;

		public BindResponse(String email) {
			this.email = email;
		}

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			if (res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {
				    MATConfig.USER_EMAIL = email;
					// After a successful bind the field can no longer take focus, and nothing in
					// this class makes it focusable again.
					emailEt.setFocusable(false);
					MATAlertDialog.showAlertDialog(activity,
							R.string.transfer_setting_id_saved);
				} else if (res.getStatus().equals(Response.EMAIL_IN_USE)) {
					// Any status other than OK or EMAIL_IN_USE, or an unparsable reply, shows no
					// dialog.
					MATAlertDialog.showAlertDialog(activity,
							R.string.transfer_setting_email_already_use);
				}
			}
		}
	}

}
