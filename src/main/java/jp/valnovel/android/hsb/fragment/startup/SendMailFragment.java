/*
 * Shows the sign-up screen. It takes an email address and hands it to SendMailResultFragment,
 * which sends the verification mail and waits for it to be confirmed. The screen also offers
 * Facebook sign-in, which builds the same "user/regist" request as LoginFragment, and a button
 * that returns to or opens the login screen. Its introduction text gets two fixed character ranges
 * turned into blue, underlined links that open the terms-of-use and privacy-policy screens.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.LoginResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyFacebook;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

public class SendMailFragment extends BaseFragment {
    /**
     * Set in onCreate by a cast, so hosting this fragment in anything other than StartActivity
     * throws ClassCastException there.
     */
    StartActivity mActivity = null;
    EditText loginEmailEt;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_send_mail:
                    toSendMailResultFg();
                    break;
                case R.id.iv_login_facebook:
                    facebookLogin();
                    break;
                case R.id.iv_login_tologin:
                    // 始めてログイン済み
                    boolean hasLogin =
                            DataStoreUtil.getInstance(mActivity).getBooleanFromDb("has_login",
                                    false);
                    // When the flag is set, LoginFragment is already behind this screen (its
                    // sign-up button pushes this one), so popping the stack is enough. Otherwise a
                    // new LoginFragment is pushed.
                    if (hasLogin) {
                        // back to login page
                        mActivity.back();
                        notifyDataChanged();
                    } else {
                        // next to login
                        mActivity.turnToNextFragment(new LoginFragment());
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (StartActivity) getActivity();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mContextView = LayoutInflater.from(mActivity).inflate(R.layout.login_send_mail_layout,
                null, false);
        TouchDismissUtil.dismissTouchEvent(mContextView);
        init(mContextView);
        return mContextView;
    }

    private void init(View mContextView) {
        mContextView.findViewById(R.id.iv_login_tologin).setOnClickListener(clickListener);
        mContextView.findViewById(R.id.iv_login_facebook).setOnClickListener(clickListener);
        loginEmailEt = (EditText) mContextView.findViewById(R.id.et_login_email);

        mContextView.findViewById(R.id.iv_send_mail).setOnClickListener(clickListener);
        initWordIntroduceStyle(mContextView);
    }

    private void initWordIntroduceStyle(View mContextView) {
        DTextView tvSendMailIntroduce =
                (DTextView) mContextView.findViewById(R.id.tv_send_mail_introduce);
        // The text is copied into a SpannableString so spans can be attached. The offsets below
        // are character positions in the layout's string, so editing that string means updating
        // them; an end past its length makes setSpan throw IndexOutOfBoundsException.
        SpannableString ss = new SpannableString(tvSendMailIntroduce.getText());

        // The range 45 to 57 has an exclusive end and covers 12 characters, which get a click
        // span, an underline and blue text. EXCLUSIVE_EXCLUSIVE keeps any text inserted at either
        // edge out of the span.
        ss.setSpan(new WordTermsOfUseClickableSpan(), 45, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 45, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), 45, 57,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second link covers 77 to 91, which is 14 characters, styled the same way as the
        // first.
        ss.setSpan(new WordPrivacyPolicyClickableSpan(), 77, 91,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 77, 91, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ff")), 77, 91,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvSendMailIntroduce.setText(ss);
        // LinkMovementMethod sends taps on the text to ClickableSpan.onClick; without it the spans
        // are drawn but do not react.
        tvSendMailIntroduce.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void facebookLogin() {
        // facebook login
        mActivity.fetch_fb_email(new MyFacebook.UserInfoCallback() {

            @Override
            public void obtainUserInfo(GraphUser user, String userToken) {
                // A null Graph user only shows a debug toast; no registration request is sent.
                if (user != null) {
                    fbLogin(user, userToken);
                } else {
                    MATHelper.showDebugToastMsg(mActivity, "facebook email is null!");
                }
            }
        });
    }

    private void fbLogin(GraphUser user, String userToken) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("regist_type", String.valueOf(1));
        map.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
        map.put("email", (String) user.getProperty("email"));
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("device_type", "2");
        map.put("password", "");
        map.put("user_name", "");
        map.put("facebook_token", userToken);
        map.put("facebook_id", user.getId());
        map.put("device_token", GCMRegistrar.getRegistrationId(mActivity));
        // Here LoginResponse gets the base fragment's activity and null as its third argument,
        // where LoginFragment passes its host and "".
        mActivity.postData(
                new LoginResponse(activity, (String) user.getProperty("email"), null),
                "user/regist", map,true);
    }
    private void toSendMailResultFg() {
        String email = loginEmailEt.getText().toString().trim();

        // getText().toString() never returns null, so the emptiness test is what matters. An empty
        // or all-space entry shows a debug toast and the screen stays. No email-format check is
        // made here.
        if (null != email && !email.isEmpty()) {
            mActivity.turnToNextFragment(new SendMailResultFragment(email));
        }else{
            MATHelper.showDebugToastMsg(activity, "email is null");
        }
    }

    /**
     * Each tap on a link pushes a new fragment instance, so repeated taps stack several copies.
     */
    private class WordTermsOfUseClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            mActivity.turnToNextFragment(new TermsOfUseFragment());
        }
    }

    private class WordPrivacyPolicyClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            mActivity.turnToNextFragment(new PrivacyPolicyFragment());
        }
    }
}
