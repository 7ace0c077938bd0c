/*
 * Shows a screen with a blurred top image and three buttons: phone verification, membership and
 * cancel. initComponents starts an asynchronous image load whose callbacks write a blurred bitmap
 * back into the same ImageView. It then hides one section when MATConfig.user_certify_status is 1
 * and registers this fragment as the buttons' click listener. onClick either pushes a new fragment
 * into main_content_area through jumpFragment, with a back-stack entry, or hands cancel to the
 * activity's back handling.
 */
package jp.valnovel.android.hsb.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.account.AccountMemberFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;

public class UnpayUserFragment extends BaseFragment implements View.OnClickListener{
    private View contentView;
    
	private TextView telCertifyBtn;
	private TextView mMemberBtn;
	private TextView cancelBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    contentView = inflater.inflate(R.layout.unpay_user_layout, container, false);
	    
	    initComponents();
		return contentView;
	}
	private void initComponents() {
		// Declared final so the anonymous loading listener can write the blurred result into this
		// view.
		final ImageView topImage = (ImageView)contentView.findViewById(R.id.top_background);
		ImageLoader.getInstance().displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				MATLog.d("PickupActivity", "onLoadingStarted");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				MATLog.d("PickupActivity", "onLoadingFailed");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				MATLog.d("PickupActivity", "onLoadingComplete");
				// The loaded bitmap is blurred with radius 25f and replaces what the loader
				// displayed in the view.
				topImage.setImageBitmap(BitmapUtil.blurBitmap(activity, loadedImage, 25f));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				MATLog.d("PickupActivity", "onLoadingCancelled");
				// On cancel, the drawable the view already holds is blurred instead, if there is
				// one; the cast expects it to be a BitmapDrawable.
				if (topImage.getDrawable() != null) {
					topImage.setImageBitmap(BitmapUtil.blurBitmap(activity, ((BitmapDrawable)topImage.getDrawable()).getBitmap(), 25f));
				}
			}
		});
		
		telCertifyBtn = (TextView) contentView.findViewById(R.id.unpay_tel_btn);
		mMemberBtn = (TextView) contentView.findViewById(R.id.unpay_mmember_btn);
		cancelBtn = (TextView) contentView.findViewById(R.id.cancel);
		
		// A status of "1" hides unpay_layout1; an empty status, or any other number, leaves it
		// visible.
		if (!TextUtils.isEmpty(MATConfig.user_certify_status) && Integer.parseInt(MATConfig.user_certify_status) == 1) {
			contentView.findViewById(R.id.unpay_layout1).setVisibility(View.GONE);
		}
		
		telCertifyBtn.setOnClickListener(this);
		mMemberBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	/**
	 * add keeps this fragment underneath the new one, and addToBackStack(null) lets a back press
	 * remove the new fragment and return here. A null tag adds the fragment without a tag.
	 */
	private void jumpFragment(Fragment fragment, String tag){
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		if(tag== null){
			trans.add(R.id.main_content_area, fragment);
		}else{
			trans.add(R.id.main_content_area, fragment, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unpay_tel_btn:
			SetPhoneNumberFragment phone = new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_REGIST);
			jumpFragment(phone,null);
			break;
		case R.id.unpay_mmember_btn:
			AccountMemberFragment accountFragment = new AccountMemberFragment();
			// Only the membership screen is added with a tag, so the fragment manager can look it
			// up by "account_member_fragment".
			jumpFragment(accountFragment, "account_member_fragment");
			break;
		case R.id.cancel:
			activity.onBackPressed();
			break;
		default:
			break;
		}
	}


}
