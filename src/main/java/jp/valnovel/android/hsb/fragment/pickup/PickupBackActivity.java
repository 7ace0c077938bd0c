/*
 * Base activity for the pickup screens. It inflates the shared layout with back_container and the
 * top image, and sends both the hardware back key and the header back buttons through
 * dealBackClicked, so every back plays a sound first. The first fragment is placed without a back
 * stack entry.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;

public class PickupBackActivity extends BaseActivity{
	protected ImageView topImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans instead of resizing when the keyboard opens; a subclass may set another mode after
		// calling super.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
				// 键盘显示方式
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.pickup_back_main);
		topImage = (ImageView) findViewById(R.id.top_image);
		// Null-checked in case the layout lacks top_image; the image is loaded here without any
		// blur.
		if (topImage != null) {
			ImageLoader.getInstance().displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions);
		}
	}
	
	protected void dealBackClicked() {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
		// Pops the fragment back stack, or finishes the activity when the stack is empty.
		super.onBackPressed();
	}
	
	protected void startActivityAnim(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.keep);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dealBackClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void replaceContent(int containerViewId, Fragment newFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// No back stack entry is added, so this fragment is the root at which a back press
		// finishes the activity.
		transaction.replace(R.id.back_container, newFragment);
		transaction.commit();
	}
}
