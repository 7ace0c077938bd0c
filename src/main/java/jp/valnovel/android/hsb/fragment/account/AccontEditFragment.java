/*
 * Edits either the user name or the self-introduction and saves it when the back key is pressed.
 * The constructor fixes the kind of field and the starting text, and initComponent shows that
 * text, limiting a description to 140 characters. MyCallbackForBackKey, registered in onCreate,
 * trims the input, validates a name and sends a request only when the text differs from the
 * original. ResponseHandler parses the reply according to its kind and passes the saved value to
 * the RefreshCallback set by setRefreshCall, if one was set.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UpdateDescriptionResponse;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.TextUtil;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * @ClassName: AccontEditFragment
 * @Description: ユーザー名・自己紹介の編集
 * 
 */
@SuppressLint("ValidFragment")
public class AccontEditFragment extends BaseFragment {
	/**
	 * Implemented by the caller to receive the saved name or description once the server reports
	 * success.
	 */
	public interface RefreshCallback {
		public void refreshUI(String name);
	}
	
	public final static int TYPE_USERNAME = 0;
	public final static int TYPE_DESCRIPTION = 1;
	public final static int TYPE_PROFILE = 2;

	private View contentView;
	private EditText accountEt;
	
	private RefreshCallback refreshCall;
	/**
	 * The text shown on open; it is the baseline used to skip a request when nothing changed.
	 */
	private String oriString;
	
	private int type;

	public void setRefreshCall(RefreshCallback refreshCall) {
		this.refreshCall = refreshCall;
	}

	public AccontEditFragment(int type, String oriString) {
		this.type = type;
		this.oriString = oriString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered in onCreate so that pressing back triggers the save logic in
		// MyCallbackForBackKey.
		setCallBackForBackKey(new MyCallbackForBackKey());
		
		title_res_id = R.string.account_setting_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.account_edit_fragment_layout,
				container, false);

		TouchDismissUtil.dismissTouchEvent(contentView);
		
		initComponent();
		return contentView;
	}

	private void initComponent() {
		accountEt = (EditText) contentView.findViewById(R.id.account_edittext);
		if (type == TYPE_DESCRIPTION) {
			accountEt.setHint(R.string.account_description_text);
			// Only descriptions get the 140-character input filter; a name has no filter and is
			// checked by TextUtil.isNameOk on back instead.
			accountEt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
		}
		accountEt.setText(oriString);
	}

	private void updateUserName(String name) {
		if (name != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_name", name);
			
			// The sent name travels with the handler because, on success, it is the sent value,
			// not the reply, that is passed to the callback.
			activity.getData(new ResponseHandler(name, TYPE_USERNAME),
					"account/update_username", params);
		}
	}

	private void updateDescription(String name) {
		if (name != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("description", name);

			activity.getData(new ResponseHandler(name, TYPE_DESCRIPTION),
					"account/update_description", params);
		}
	}

	/*
	 * 戻るキー押下時に変更内容を保存する
	 */
	private class MyCallbackForBackKey implements CallBackForBackKey {

		@Override
		public void callBack() {
			String newString;
			
			newString = accountEt.getText().toString().trim();
			
			switch (type) {
			case TYPE_USERNAME:
				// An invalid name shows the length alert and returns before any request is made.
				if (!TextUtil.isNameOk(newString)) {
					MATAlertDialog.showAlertDialog(activity, R.string.register_username_length_limit);
					return;
				}
				// Example: original "Taro" and input "  Taro  " trim to the same string, so
				// nothing is sent.
				if (!newString.equals(oriString)) {
					updateUserName(newString);
				}
				break;
			case TYPE_DESCRIPTION:
				if (newString != null && !newString.equals(oriString)) {
					updateDescription(newString);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Carries its own kind, shadowing the fragment's type, so that one listener class can parse
	 * both kinds of reply.
	 */
	class ResponseHandler implements ResponseListener {
		String value;
		int type;

		public ResponseHandler(String value, int type) {
			this.value = value;
			this.type = type;
		}

		@Override
		public void onResponse(String result) {
			if (type == TYPE_USERNAME) {
				Response res = GsonUtils.string2Obj(result, Response.class);
				// For a name, status OK passes the sent name to the callback, an NG-word status
				// shows the ng_word_tip alert, and any other status does nothing.
				if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
					if (refreshCall != null) {
						refreshCall.refreshUI(value);
					}
				} else if (res != null && res.getStatus().equals(Response.STATUS_HAVE_NGCODE)) {
					MATAlertDialog.showAlertDialog(activity, R.string.ng_word_tip);
				}
			} else if (type == TYPE_DESCRIPTION) {
				UpdateDescriptionResponse res = GsonUtils.string2Obj(result,
						UpdateDescriptionResponse.class);
				if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
					if (refreshCall != null) {
						// For a description, the value handed to the callback is the description
						// returned in the server reply, not the text that was sent.
						refreshCall.refreshUI(res.getDescription());
					}
				}
			}
		}
	}

}
