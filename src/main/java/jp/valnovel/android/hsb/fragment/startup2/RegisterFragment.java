/*
 * Drives the sign-up screen. On view creation it reads the stored user id, token and transfer id.
 * If all three are present, it copies them into MATConfig and launches MainActivity; otherwise it
 * reports an unregistered-startup event to the analytics tracker. Tapping continue checks the
 * agreement checkbox and the name, then posts to "user/regist" with RegisterResponse as listener.
 * On an OK status, that listener stores the returned credentials and swaps in
 * SetPhoneNumberFragment in signup mode. Clickable spans in the policy text open the terms or
 * privacy web page, with character ranges that depend on the device language.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

import jp.valnovel.android.hsb.GCMRegisterUtil;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TextUtil;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class RegisterFragment extends BaseFragment {
	
	private CheckBox mCheckBox;
	EditText registerEt;
	
	/**
	 * Assigned in onCreate by casting the host activity, so this fragment must be hosted by
	 * StartActivity or the cast throws ClassCastException; onCreateView and every dialog call rely
	 * on it being set.
	 */
	StartActivity mActivity=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=(StartActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflates through mActivity with a null parent, so no layout params from the container
		// are applied to the root view.
		View mContextView = LayoutInflater.from(mActivity).inflate(R.layout.register_layout, null,false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}
	
	private void init(View mContextView){
		mContextView.findViewById(R.id.register_continue).setOnClickListener(clickListener);
		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
		mCheckBox=(CheckBox) mContextView.findViewById(R.id.register_checkbox);
		registerEt=(EditText) mContextView.findViewById(R.id.register_create_user);
		initWordIntroduceStyle(mContextView);
		
		// The three keys read here are the same ones RegisterResponse writes after a successful
		// registration.
		String userId = DataStoreUtil.getInstance(mActivity).getDataFromDb("tag_userid", null);
		String userToken = DataStoreUtil.getInstance(mActivity).getDataFromDb("tag_usertoken", null);
		String tansferId = DataStoreUtil.getInstance(mActivity).getDataFromDb("tag_transfer_id", null);
		// A missing value for any one of the three keys counts as unregistered; registration is
		// skipped only when all three exist.
		if (userId == null || userToken == null || tansferId == null) {
			Tracker t = MATConfig.TRACKER;
			t.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.ga_event_startup))
				.setAction(getString(R.string.ga_action_unregisterd))
				.setLabel(null)
				.build());
		} else {
			MATConfig.USER_ID = userId;
			MATConfig.USER_TOKEN = userToken;
			MATConfig.TRANSFER_ID = tansferId;
		
			/* ユーザー情報があるので、MATユーザ情報画面にいく*/
			Intent intent = new Intent();
			// The empty intent is passed through unchanged, and this method still lets
			// onCreateView return the register view afterwards.
			MainActivity.launch(mActivity, intent);
		}
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The header area acts as a back button by forwarding to the activity's back handling.
			case R.id.ll_head_area:
				activity.onBackPressed();
				break;
			case R.id.register_continue:
				// Trimming means leading and trailing spaces are not seen by the name check in
				// register.
				String username = registerEt.getText().toString().trim();
				register(username);
				break;
			default:
				break;
			}
		}
	};
	

	private void initWordIntroduceStyle(View mContextView){
		
		final DTextView tvSendMailIntroduce = (DTextView) mContextView.findViewById(R.id.register_private_policy);
		
		/* 设置富文本*/
		SpannableString ss = new SpannableString(tvSendMailIntroduce.getText());
		// Offsets are character indices into the layout's policy text with an exclusive end. For
		// Japanese, 0..4 is the terms link and 5..15 is the privacy link; otherwise 11..23 and
		// 28..42 are used. Changing that string requires updating these numbers, and an index past
		// its length makes setSpan throw IndexOutOfBoundsException.
		if (isJa()) {
			/* 利用点击实现标签*/
			ss.setSpan(new WordTermsOfUseClickableSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			/* 下划线标签*/
			ss.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			/* 标签颜色*/
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			ss.setSpan(new WordPrivacyPolicyClickableSpan(), 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			/* 利用点击实现标签*/
			ss.setSpan(new WordTermsOfUseClickableSpan(), 11, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			/* 下划线标签*/
			ss.setSpan(new UnderlineSpan(), 11, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			/* 标签颜色*/
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 11, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			ss.setSpan(new WordPrivacyPolicyClickableSpan(), 28, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), 28, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 28, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		tvSendMailIntroduce.setText(ss);
		// Without LinkMovementMethod, taps on the text are never dispatched to the ClickableSpan
		// onClick methods.
		tvSendMailIntroduce.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
// 利用点击实现标签
private class WordTermsOfUseClickableSpan extends ClickableSpan {
		
		@Override
		public void onClick(View widget) {
			// The URL parameter is chosen by DeviceUtil.isJa, not by this class's isJa; on a
			// Japanese device it ends in "instruction/terms?language=jp", otherwise "language=en".
			mActivity.addFragment(new MATWebviewFragmentOnSingUp(R.string.account_top_terms_of_use_str, MATConfig.URL+"instruction/terms?language="+(DeviceUtil.isJa(activity)?"jp":"en"))) ;
		}
	}
// 利用点击实现标签
	private class WordPrivacyPolicyClickableSpan extends ClickableSpan {
		
		@Override
		public void onClick(View widget) {
			// Same pattern as the terms span, ending in "instruction/privacy?language=jp" or
			// "language=en".
			mActivity.addFragment(new MATWebviewFragmentOnSingUp(R.string.account_top_privacy_policy_str, MATConfig.URL+"instruction/privacy?language="+(DeviceUtil.isJa(activity)?"jp":"en"))) ;
		}
	}
	private boolean isJa(){
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		MATLog.d(Valnovel_Test_P2.TAG, language);
		// A language code of "ja" matches, and so would any code that merely ends in "ja"; "en"
		// returns false.
		if(language.endsWith("ja")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 注册用户
	 * @param contentName	用户名
	 */
	private void register(String contentName){
		/*判断是否选中*/
		if(!mCheckBox.isChecked()){
			// The checkbox is tested first, so an unchecked box shows this alert without
			// validating the name.
			MATAlertDialog.showAlertDialog(mActivity, R.string.register_create_not_alow_p3);
		}else if(TextUtil.isNameOk(contentName)){
			HashMap<String, String> map = new HashMap<String, String>();
		    map.put("user_name", contentName);
		    map.put("os_version", getosVersion());
		    map.put("device_type", "2");
		    // The device token is whatever registration id GCMRegisterUtil returns at this moment.
		    map.put("device_token", new GCMRegisterUtil(mActivity).getRegistrationId());
			// The reply arrives as a raw string in RegisterResponse.onResponse.
			mActivity.postData(new RegisterResponse((BaseActivity) getActivity()), "user/regist", map);
		}else{
			/*提示名字长度有问题*/
			MATAlertDialog.showAlertDialog(mActivity, R.string.register_username_length_limit);
		}
	}
	
	private String getosVersion(){
        return Build.VERSION.RELEASE;
        
	}
	
	/**
	 * Parses the registration reply and branches on its status string.
	 */
	class  RegisterResponse implements ResponseListener{
		private BaseActivity base;
		public RegisterResponse(BaseActivity base) {
			this.base=base;
		}
		
		@Override
		public void onResponse(String result) {
			//处理回应
			UserRegistResponse res=GsonUtils.string2Obj(result, UserRegistResponse.class);
			// A reply that fails to parse yields null and is ignored with no message; a status
			// matching none of the four branches also shows nothing.
			if(res!=null){
				// The status must be non-null here, because equals is called on it directly.
				if(res.getStatus().equals(Response.STATUS_OK)){
					/* 初回登録*/
					MATConfig.USER_ID = res.getUser_id();
					MATConfig.USER_TOKEN = res.getUser_token();
					MATConfig.TOP_IMAGE_URL = res.getTop_img_url();
					MATConfig.TRANSFER_ID = res.getTransfer_id();
					// MATConfig is updated regardless, but values are persisted only when both id
					// and token are non-null. The transfer id is written even if it is null.
					if(MATConfig.USER_ID != null && MATConfig.USER_TOKEN != null){
						DataStoreUtil ds = DataStoreUtil.getInstance(base);
						ds.setDataInDb("tag_userid", MATConfig.USER_ID);
						ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
						ds.setDataInDb("tag_transfer_id", MATConfig.TRANSFER_ID);
					}
					
					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					// Replacing the content area means back navigation does not return to this
					// sign-up view unless the activity adds it elsewhere.
					ft.replace(R.id.main_content_area,new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.SIGNUP_REGIST));
					ft.commit();
					
				}else if(res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)){
					MATAlertDialog.showAlertDialog(mActivity, R.string.user_not_exit);
				}else if(res.getStatus().equals(Response.STATUS_PASSWORD_ERROR)){
					// パスワードの不正が検出されました。
					MATAlertDialog.showAlertDialog(mActivity, R.string.password_error);
				}else if(res.getStatus().equals(Response.STATUS_HAVE_NGCODE)){
					MATAlertDialog.showAlertDialog(mActivity, R.string.ng_word_tip);
				}
			}
		}
	}
}
