/*
 * First step of phone-number entry, shared by signup, data transfer, in-app registration and
 * number updates, with TelSetType choosing which controls and texts appear. The user picks a
 * country in CountryCodeSelectFragment, whose callback fills mCountry and the label, then types a
 * number. OK joins the country code and number and pushes CertifyPhoneNumberFragment with the same
 * type. In SIGNUP_REGIST the back key is swallowed, and a cancel button, after confirmation, goes
 * straight to MainActivity.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class SetPhoneNumberFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Each constant carries a string key exposed by getmType(); here the constants themselves
	 * drive the branches and are passed on to the next fragments.
	 */
	public enum TelSetType{
		SIGNUP_REGIST("signup_regist"),//初回登録
		SIGNUP_TRANSFER("signup_transfer"),//初回データ移行
		APP_REGIST("app_regist"),//登録(登録なしでファイル送信した時、初回データ移行以外でMainActivityからの登録)
		APP_TRANSFER("app_transfer"),//データ移行
		APP_UPDATE_TEL("app_update_tel");//電話番号更新
		private String mType;
		private TelSetType(String type){
			mType = type;
		}
		public String getmType(){
			return mType;
		}
	}
	private EditText phoneNumberEdit;
	private TextView countryCode;
	protected CountryCodeSelectFragment.Country mCountry = null;
	private View contentView;
	private TelSetType mType;

	/**
	 * The type is fixed per instance and passed unchanged to the country-select and certify
	 * fragments.
	 */
	public SetPhoneNumberFragment(TelSetType type){
		mType = type;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.set_phone_number_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);
		// The three APP_ types hide the layout's title bar and set the inherited title;
		// SIGNUP_TRANSFER instead shows a back button; SIGNUP_REGIST gets neither.
		if(mType == TelSetType.APP_REGIST || mType == TelSetType.APP_TRANSFER || mType == TelSetType.APP_UPDATE_TEL){
			title_res_id = R.string.input_tel_number_title;
			contentView.findViewById(R.id.title_bar).setVisibility(View.GONE);
		}else if(mType == TelSetType.SIGNUP_TRANSFER){
			ImageView backBtn = (ImageView) contentView.findViewById(R.id.back_btn);
			backBtn.setOnClickListener(this);
			backBtn.setVisibility(View.VISIBLE);
		}
		if(mType == TelSetType.SIGNUP_REGIST){
			// Reaching this screen during first signup stores false for the first_login_singup
			// flag through DataStoreUtil.
			DataStoreUtil.getInstance(activity).setDataBooleanDb("first_login_singup", false);
		}
		return contentView;
	}
	private void initComponent(View mContextView) {
		// Views are found through the contentView field rather than the parameter; both are the
		// same view because onCreateView assigns the field before calling here.
		countryCode = (TextView) contentView.findViewById(R.id.phonenumber_set_country_code);
		phoneNumberEdit = (EditText) contentView.findViewById(R.id.phonenumber_set_number);
		contentView.findViewById(R.id.phonenumber_ok_btn).setOnClickListener(this);
		View cancelBtn = contentView.findViewById(R.id.phonenumber_cancel_btn);
		TextView text1 = (TextView) contentView.findViewById(R.id.set_tel_number_text1);
		cancelBtn.setOnClickListener(this);
		countryCode.setOnClickListener(this);
		// Only SIGNUP_REGIST shows the cancel (skip) button; transfer and update types replace the
		// intro text.
		switch (mType) {
		case SIGNUP_REGIST:
			cancelBtn.setVisibility(View.VISIBLE);
			break;
		case SIGNUP_TRANSFER:
		case APP_TRANSFER:
		case APP_UPDATE_TEL:
			text1.setText(R.string.transfer_movedata_tel_text1);
			break;
		case APP_REGIST:
			// APP_REGIST appends the extra text to the layout's default text rather than replacing
			// it.
			text1.setText(text1.getText() + activity.getResources().getString(R.string.setting_set_phone_text2));
			break;
		default:
			break;
		}
		// The root view must be focusable and hold focus for its key listener to receive the back
		// key.
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		contentView.setOnKeyListener( new View.OnKeyListener(){
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				// Back is consumed only in SIGNUP_REGIST; every other type returns false so back
				// is handled as usual.
				if( keyCode == KeyEvent.KEYCODE_BACK ){
					if( mType==TelSetType.SIGNUP_REGIST ){
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
		switch (v.getId()) {
		case R.id.phonenumber_ok_btn:
			// Needs both a chosen country and a non-empty number; the code and number are joined
			// with nothing between, e.g. code "81" and "9012345678" become "819012345678".
			if(mCountry != null && !TextUtils.isEmpty(phoneNumberEdit.getText())){
				jumpFragment(new CertifyPhoneNumberFragment(mCountry.code + phoneNumberEdit.getText().toString(), mType),"SetPhoneNumberFragment");
			}else{
				MATAlertDialog.showAlertDialog(activity,R.string.tel_certify_error_number_error);
			}
			break;
		case R.id.back_btn:
			activity.onBackPressed();
			break;
		case R.id.phonenumber_set_country_code:
			// mCountry, null until the first pick, is passed along; the callback updates it and
			// the label when a country is chosen.
			jumpFragment(new CountryCodeSelectFragment(new CountryCodeSelectFragment.Callback() {
				@Override
				public void call(CountryCodeSelectFragment.Country country) {
					mCountry = country;
					countryCode.setText(country.name + "  " + country.code);
				}
			},mType,mCountry),null);
			break;
		case R.id.phonenumber_cancel_btn:
			// The positive button skips number entry and launches MainActivity; the negative one
			// only dismisses.
			MATAlertDialog.showAlertDialog(activity, null, getResources().getString(R.string.tel_certify_skip), null, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent();
							MainActivity.launch(activity, intent);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}, getResources().getString(R.string.singin_select_ok), getResources().getString(R.string.singin_not_do));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adds rather than replaces, so this fragment stays underneath, and the back-stack entry lets
	 * back remove the added one. A null tag adds it untagged.
	 */
	private void jumpFragment(Fragment fragment,String tag) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		if(tag == null){
			trans.add(R.id.main_content_area, fragment) ;
		}else{
			trans.add(R.id.main_content_area, fragment, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}
}
