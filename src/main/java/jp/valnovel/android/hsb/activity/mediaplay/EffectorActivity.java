/*
 * Hosts the sound-effect screens and swaps one fragment at a time into the activity's content
 * area. onCreate builds every fragment up front and opens on easy mode. The enhancer fragment is
 * left null when the shared effector manager reports that engine as unsupported. Fragments call
 * back through EffectorListener: the mode button steps mCurrentEffectorMode through equalizer,
 * reverb, enhancer and system settings, and the easy and pro buttons switch between easy mode and
 * the last pro page. Turning the device to portrait leaves for the player screen.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.media.effect.EffectorManager;

public class EffectorActivity extends BackBaseActivity implements EffectorListener {

	private Context mContext;
	private Playlist mPlayList;
	/**
	 * Index of the pro page, 0 to 3, as mapped by getEffectType. Showing easy mode leaves it
	 * unchanged, so OnSelectProMode returns to the last pro page.
	 */
	private int mCurrentEffectorMode = 0;
	private EqualizerFragment mEqualizerFragment;
	private ReverbFragment mReverbFragment;
	private EnhancerFragment mEnhancerFragment;
	private SystemsetFragment mSystemsetFragment;
	private EasymodeFragment mEasymodeFragment;

	/**
	 * Puts the playlist in the "playlist" extra. FLAG_ACTIVITY_CLEAR_TOP clears any activities
	 * above an existing instance in the task.
	 */
	public static void launch(Context ctx, Playlist playLlist) {
		Intent intent = new Intent(ctx, EffectorActivity.class);
		intent.putExtra("playlist", playLlist);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	public PlayerEngine _getPlayerEngine() {
		return getPlayerEngine();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_effector);
		mEqualizerFragment = new EqualizerFragment(this, this);
		mReverbFragment = new ReverbFragment(this);

		Valnovel_Test_P2 appState = Valnovel_Test_P2.getInstance();
		EffectorManager effect = appState.getMyEffectorManager();
		// The enhancer page is built only when the enhancer engine reports support. A null
		// fragment here makes mode cycling skip that page.
		if (effect.getEnhancerEngine().isSuppoted()){
			mEnhancerFragment = new EnhancerFragment(this);
		}else{
			mEnhancerFragment = null;
		}
		mSystemsetFragment = new SystemsetFragment(this, this);
		mEasymodeFragment = new EasymodeFragment(this, this);
		OnSelectEasyMode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("test", "did call Effector onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Forwards touches to the equalizer fragment whenever the stored pro mode is the
		// equalizer, whichever fragment is on screen. The event is never reported as consumed.
		if (getEffectType(mCurrentEffectorMode) == EffectType.Equalizer){
			mEqualizerFragment.onTouch(null, event);
		}
		return false;
	}

	private void changeEffectFragment(EffectType effectType) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		switch (effectType)	{
		case Equalizer: //イコライザ
			transaction.replace(android.R.id.content, mEqualizerFragment);
			break;
		case Reverb:	//リバーブ
			transaction.replace(android.R.id.content, mReverbFragment);
			break;
		case Enhancer: //エンハンサー
			// With no enhancer fragment, the transaction commits without a replace, so the current
			// page stays.
			if (mEnhancerFragment != null){ //対応機種
				transaction.replace(android.R.id.content, mEnhancerFragment);
			}
			break;
		case SystemSet:	//システム設定
			transaction.replace(android.R.id.content, mSystemsetFragment);
			break;
		case EasyMode:	//イージーモード
			transaction.replace(android.R.id.content, mEasymodeFragment);
			break;
		}
		transaction.commit();
	}

	private EffectType getEffectType(int effectionMode){
		// Any value outside 0 to 3 falls back to Equalizer, and EasyMode is never returned.
		EffectType effectType = EffectType.Equalizer;
		switch (effectionMode)
		{
		case 0: //イコライザ
			effectType = EffectType.Equalizer;
			break;
		case 1: //リバーブ
			effectType = EffectType.Reverb;
			break;
		case 2: //エンハンサー
			effectType = EffectType.Enhancer;
			break;
		case 3: //システム設定
			effectType = EffectType.SystemSet;
			break;
		}
		return effectType;
	}

	enum EffectType
	{
		Equalizer,	//イコライザ
		Reverb,		//リバーブ
		Enhancer,	//エンハンサー
		SystemSet,	//システム設定
		EasyMode,	//イージーモード
	}

	@Override
	public void OnSelectEffectorMode() {
		// Example: from 1 (reverb) the mode becomes 2, and if the enhancer is unsupported it skips
		// to 3 (system settings). From 3 it reaches 4 and wraps to 0.
		mCurrentEffectorMode++;
		EffectType effectType = getEffectType(mCurrentEffectorMode);

		if (effectType == EffectType.Enhancer){ //エンハンサー
			if (mEnhancerFragment == null){
				mCurrentEffectorMode++;
			}
		}

		if (mCurrentEffectorMode > 3){ //0～SystemSet
			mCurrentEffectorMode = 0;
		}
		changeEffectFragment(getEffectType(mCurrentEffectorMode));
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("test", "did call Effector onConfigurationChanged()");

		// スクリーンの向きが変更された時に呼ばれる
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// プレイヤー画面へ戻る
			Log.d("test", "did change Configuration.ORIENTATION_PORTRAIT");
			// In portrait, goes back to the player with no playlist and finishes this activity.
			PlayerActivity.launch(this, null);
			this.finish();
		} else {
			Log.d("test", "did change Configuration.ORIENTATION_LANDSCAPE");
		}
	}

	@Override
	public void OnSelectEasyMode() {
		changeEffectFragment(EffectType.EasyMode);
	}

	@Override
	public void OnSelectProMode() {
		changeEffectFragment(getEffectType(mCurrentEffectorMode));
	}
}
