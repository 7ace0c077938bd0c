/*
 * Lets a user send a contact message and a reply email address to the server, and puts an FAQ link
 * inside the intro text. init connects the email and message fields, the send button and the
 * header back area to a shared listener. It also turns part of the intro string into a clickable,
 * underlined grey link. sendContact validates the input and posts it, and ContactResponse shows a
 * success dialog whose button goes back. FAQClickableSpan opens the FAQ page in a web view
 * fragment, with the language taken from the device locale.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.startup2.MATWebviewFragmentOnSingUp;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class ContactFragment extends BaseFragment{

	EditText contactEmailEt;
	EditText contactMessageEt;
	
	/**
	 * Set in onCreate from getActivity, so onCreateView and the listeners rely on onCreate having
	 * run first.
	 */
	StartActivity mActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (StartActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(mActivity).inflate(R.layout.login_contact_layout, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}
	
	private void init(View mContextView) {
		contactEmailEt = (EditText) mContextView.findViewById(R.id.contact_email);
		contactEmailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Clears any error mark set by setError once the user returns to the field.
					contactEmailEt.setError(null);
				}
			}
		});
		contactMessageEt = (EditText) mContextView.findViewById(R.id.contact_message);
		mContextView.findViewById(R.id.contact_send_mail).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
		
		TextView titleView = (TextView) mContextView.findViewById(R.id.contact_text);
		titleView.setText(R.string.login_contact_text1);
		// The span offsets below are character positions in R.string.login_contact_text1 and
		// differ between the Japanese text and the other text. If that text changes, the offsets
		// must move with it, because an end past the string length makes setSpan throw
		// IndexOutOfBoundsException.
		SpannableString ss = new SpannableString(titleView.getText());
		if(DeviceUtil.isJa(activity)) {
			ss.setSpan(new FAQClickableSpan(), 23, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), 23, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 23, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else {
			ss.setSpan(new FAQClickableSpan(), 39, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), 39, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 39, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		titleView.setText(ss);
		// LinkMovementMethod routes taps on the ClickableSpan to FAQClickableSpan.onClick. Without
		// it the link is drawn but does nothing.
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void sendContact() {
		String email = contactEmailEt.getText().toString().trim();
		String message = contactMessageEt.getText().toString().trim();
		// An empty or badly formed email is reported before the message is checked, so each tap
		// shows only one alert.
		if(email == null || email.isEmpty() || !FormatCheckUtil.isEmail(email)) {
			MATAlertDialog.showAlertDialog(activity, R.string.contact_email_format_false);
			return;
		}
		if(message == null || message.isEmpty()) {
			MATAlertDialog.showAlertDialog(activity, R.string.contact_message_null);
			return;
		}
		if(FormatCheckUtil.isEmail(email)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("email", email);
			map.put("content", message);
			// The message text is sent under the key content.
			mActivity.postData(new ContactResponse(), "contact/mail", map);	
		}
		else {
			contactEmailEt.setError("please input a email.");
		}
	}

	class ContactResponse implements ResponseListener {
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result,Response.class);
			// Only an OK status shows the dialog, and its positive button, labelled OK, calls
			// back() to leave this screen. Any other reply shows nothing.
			if(res != null && res.getStatus().equals(Response.STATUS_OK))
				MATAlertDialog.showAlertDialog(mActivity, null, R.string.contact_successful, 
						Gravity.NO_GRAVITY, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                            	mActivity.back();
                            }
						}, null,"OK",null);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_head_area:
				mActivity.back();
				break;
			case R.id.contact_send_mail:
				sendContact();
				break;
			}
		}
	};
	
	private class FAQClickableSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			// The language query value is 2 on a Japanese device and 1 otherwise, and it is
			// appended to MATConfig.URL.
			mActivity.addFragment(new MATWebviewFragmentOnSingUp(R.string.account_top_faq_str, MATConfig.URL + "faq/top?language="+ (DeviceUtil.isJa(activity)? 2 : 1) + "" ));
		}
	}
}
