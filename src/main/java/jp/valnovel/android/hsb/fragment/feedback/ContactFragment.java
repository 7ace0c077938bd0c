/*
 * Contact form that sends a message together with the user's email address to the feedback
 * endpoint. initComponent builds the privacy-policy and FAQ links as clickable spans and prefills
 * the email field. Pressing submit validates the email with checkMail, refuses a blank message,
 * appends the device model and OS release, and posts through a DataLoader whose reply lands in
 * feedBackHandler. On an OK reply a success dialog is shown and its button closes the activity.
 * Both spans open a web page fragment over back_container and rely on the host activity being
 * FeedBackMainActivity.
 */
package jp.valnovel.android.hsb.fragment.feedback;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.MATWebviewFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Holds the email address; its text is validated by checkMail and sent as the email parameter.
	 */
	private EditText itemsView;
	private TextView titleView;
	private EditText contentEditView;
	private Button sendButton;
	private DTextView privacyPolicyTv;
	private View contentView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.feedback_top_title;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.contact_fragment_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent();

		return contentView;
	}

	private void initComponent() {
		
	    privacyPolicyTv = (DTextView) contentView.findViewById(R.id.tv_privacy_policy);
	    // Both branches style the whole privacy-policy text as one link: clickable, underlined,
	    // coloured and sized 60 pixels.
	    SpannableString policyText = new SpannableString(privacyPolicyTv.getText());
	    int ppLen = privacyPolicyTv.getText().length();
	    if (DeviceUtil.isJa(activity)) {
            policyText.setSpan(new PPClickableSpan(), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new UnderlineSpan(), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new ForegroundColorSpan(Color.rgb(57, 207, 244)), 0, ppLen,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new AbsoluteSizeSpan(60), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            policyText.setSpan(new PPClickableSpan(), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new UnderlineSpan(), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new ForegroundColorSpan(Color.rgb(57, 207, 244)), 0, ppLen,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyText.setSpan(new AbsoluteSizeSpan(60), 0, ppLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
	    privacyPolicyTv.setText(policyText);
	    // LinkMovementMethod is needed for taps to reach the ClickableSpan; without it the text
	    // does not react to clicks.
	    privacyPolicyTv.setMovementMethod(LinkMovementMethod.getInstance()); 
	    
		sendButton = (Button) contentView.findViewById(R.id.feedback_submit_button);
		sendButton.setOnClickListener(this);

		titleView = (TextView) contentView.findViewById(R.id.feedback_content_title);
		// The span offsets below index into this string resource, so changing its wording means
		// moving them.
		titleView.setText(R.string.contact_content_title_text);

		// 日文与其他语言的文案不同，FAQ链接的位置需要区别对待
        SpannableString ss = new SpannableString(titleView.getText());
        if (DeviceUtil.isJa(activity)) {
            // In Japanese the link covers characters 9 to 11, since the end index 12 is exclusive;
            // the offsets must stay within the text length or setSpan throws.
            ss.setSpan(new FAQClickableSpan(), 9, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 9, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(57, 207, 244)), 9, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(60), 9, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Other languages link characters 56 to 58 instead.
            ss.setSpan(new FAQClickableSpan(), 56, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 56, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(57, 207, 244)), 56, 59,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(60), 56, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

		titleView.setText(ss);
		titleView.setMovementMethod(LinkMovementMethod.getInstance()); 
		
		itemsView = (EditText) contentView.findViewById(R.id.feedback_items_text);
		contentEditView = (EditText) contentView.findViewById(R.id.feedback_content_edit_view);

		// Prefills the email field with the configured contact address only while it is still
		// empty.
		if(TextUtils.isEmpty(itemsView.getText())){
			itemsView.setText(MATConfig.CONTACT_EMAIL);
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_submit_button:
			// An email that fails checkMail shows the unsuccessful alert and sends nothing.
			if(checkMail(itemsView.getText().toString())){
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				showConfirmDialogAndSendRequest();
			}else {
				MATAlertDialog.showAlertDialog(activity,
						null, R.string.contact_unsuccessful, 0, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, null, "OK", null);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Whitespace-only messages count as empty and are refused with an alert before any request is
	 * made.
	 */
	private void showConfirmDialogAndSendRequest() {
        // 判断消息内容是否为空 为空则不发送数据 并提示
        if (MATHelper.isEmpty(contentEditView.getText().toString().trim())) {
            MATAlertDialog.showAlertDialog(activity, R.string.contact_message_null);
            return;
        }

        // Device model and OS release are appended on their own lines so the sent content carries
        // the device details.
        String newString = contentEditView.getText().toString() + "\nmobile:"
                + DeviceUtil.getDeviceModel() + "\nOS:" + Build.VERSION.RELEASE;

        performRequest(newString);
    }

	/**
	 * 处理发送结果
	 */
	Handler feedBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a success message with a non-empty body that parses to OK status shows the
			// success dialog; any other reply shows nothing.
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null) {
                // 判断result有无数据 且是否正常
                if (!MATHelper.isEmpty(msg.obj.toString())) {
					Response res = GsonUtils.string2Obj(msg.obj.toString(),
							Response.class);
					if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
						HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_WORD);
						MATAlertDialog.showAlertDialog(activity, null, R.string.contact_successful, 0,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Finishing the activity ends the whole contact flow after
										// a successful send.
										getActivity().finish();
									}
								}, null, "OK", null);
					}
				}

			}
		}
	};

	/**
	 * 发请求
	 * 
	 * @param newString
	 */
	private void performRequest(String newString) {
        // Parameters are joined as key=value pairs after the token string, and the loader is
        // switched to POST before execute.
        String params = getUserTokenInfo() + "&content=" + newString
                + "&app_name=" + activity.getString(R.string.app_name)
                + "&email=" + itemsView.getText().toString();
		DataLoader dataLoader = new DataLoader(activity,
				MATConfig.FEEDBACK_CONTACT, feedBackHandler);
		dataLoader.setPost(true);
		dataLoader.execute(params);
	}

	private boolean checkMail(String mail){
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}
	
	/**
     * 打开FAQ页面
     */
    private class FAQClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            // The language parameter is 2 for Japanese and 1 otherwise; the page is added over
            // back_container and put on the back stack so Back returns to the form.
            Fragment target_fragment = new MATWebviewFragment(R.string.app_name, new StringBuilder(
                    MATConfig.URL).append("faq/top?language=")
                    .append(DeviceUtil.isJa(activity) ? 2 : 1).toString());
            FragmentTransaction trans = activity.getSupportFragmentManager()
                    .beginTransaction();
            trans.add(R.id.back_container, target_fragment);
            trans.addToBackStack(null);
            trans.commit();
            ((FeedBackMainActivity) activity).showBackBtn();
            ((FeedBackMainActivity) activity).setTitle("FAQ");
        }

    }
    
    private class PPClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            Fragment policyFragment;
            // The privacy page is requested with language jp or en, chosen by the device language.
            if (DeviceUtil.isJa(activity)) {
                policyFragment = new MATWebviewFragment(
                        R.string.account_top_privacy_policy_str, new StringBuilder(MATConfig.URL)
                                .append("instruction/privacy?language=jp").toString());
            } else {
                policyFragment = new MATWebviewFragment(
                        R.string.account_top_privacy_policy_str, new StringBuilder(MATConfig.URL)
                                .append("instruction/privacy?language=en").toString());
            }
            FragmentTransaction trans = ContactFragment.this.activity.getSupportFragmentManager()
                    .beginTransaction();
            trans.add(R.id.back_container, policyFragment);
            trans.addToBackStack(null);
            // The casts after commit throw ClassCastException unless the host activity is
            // FeedBackMainActivity.
            trans.commit();
            ((FeedBackMainActivity) activity).showBackBtn();
            ((FeedBackMainActivity) activity).setTitle("Privacy Policy");
        }

    }
}
