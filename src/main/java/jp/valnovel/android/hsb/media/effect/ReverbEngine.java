/*
 * Drives an EnvironmentalReverb as an auxiliary effect of a MediaPlayer from five scale values
 * kept in a ReverbSetting. setupReverb must run first: it stores the player, builds the reverb,
 * resets all scales to 0 and leaves the effect off. Each setter records its scale and converts it
 * into one or two reverb parameters, and those setters need the reverb to exist. enableEffect
 * attaches or detaches the reverb by its id and sets the player's send level to match.
 */
package jp.valnovel.android.hsb.media.effect;

import android.media.MediaPlayer;
import android.media.audiofx.EnvironmentalReverb;
import android.util.Log;

public class ReverbEngine {

	/**
	 * Kept for send-level and attach calls; clear and enableEffect fail if setupReverb has not
	 * stored it.
	 */
	private MediaPlayer mMediaPlayer;
	private ReverbSetting revSetting = new ReverbSetting();

	private class InternalReverb extends EnvironmentalReverb {

		public InternalReverb(int priority, int audioSession)
				throws IllegalArgumentException,
				UnsupportedOperationException,
				RuntimeException {
			super(priority, audioSession);
		}

	}

	/**
	 * Id passed to attachAuxEffect; 0 means detached.
	 */
	private int mId = 0;
	private int mSessionId = 0;
	private boolean mEnableEffect = false;
	private InternalReverb mReverb = null;

	public void setupReverb(MediaPlayer mediaPlayer) {

		this.mMediaPlayer = mediaPlayer;

		if (mReverb == null) {// 初回の設定時はここ。

			mReverb = build();

		} else if (mSessionId != mMediaPlayer.getAudioSessionId()) {// 再生プレイヤが変更された時はいったんクリアしてから作り直し。

			clear();

			mReverb = build();

		}

		if (mReverb != null) {

			// resetSetting ends by enabling the effect, so the call below is what leaves it off.
			resetSetting();

			enableEffect(false);
			mSessionId = mMediaPlayer.getAudioSessionId();
		}

	}

	public void clear() {

		// Detaches the player first, so it no longer points at an effect about to be released.
		mMediaPlayer.setAuxEffectSendLevel(0);
		mMediaPlayer.attachAuxEffect(0);
		if (mReverb != null) {
			mReverb.setEnabled(false);
			mReverb.release();
			mReverb = null;
		}
		mEnableEffect = false;

	}

	/**
	 * リバーブをビルドする。
	 * 
	 * @return ここで作られたリバーブ
	 */
	private InternalReverb build() {

		// Session 0 is the output mix, which an auxiliary effect attached through attachAuxEffect
		// requires, so the player's own session is not used here.
		InternalReverb reverb = new InternalReverb(0, 0);

		return reverb;

	}

	/**
	 * @return the mPredelayScale
	 */
	public float getmPredelayScale() {
		return revSetting.mPredelayScale;
	}

	/**
	 * @param mPredelayScale
	 *            the mPredelayScale to set
	 */
	public void setmPredelayScale(float mPredelayScale) {

		revSetting.mPredelayScale = mPredelayScale;

		// Scale 0.5 gives a 150 ms delay and a level of -9000 + 5000 = -4000.
		mReverb.setReflectionsDelay((int) (300 * mPredelayScale));// リフレクトの遅延
		mReverb.setReflectionsLevel((short) (-9000 + (mPredelayScale * 10000)));

	}

	/**
	 * @return the mSizeScale
	 */
	public float getmSizeScale() {
		return revSetting.mSizeScale;
	}

	/**
	 * @param mSizeScale
	 *            the mSizeScale to set
	 */
	public void setmSizeScale(float mSizeScale) {
		revSetting.mSizeScale = mSizeScale;
		// Example: a scale of 0.5 gives a 50 ms reverb delay.
		mReverb.setReverbDelay((int) (100 * mSizeScale));
	}

	/**
	 * @return the mDampScale
	 */
	public float getmDampScale() {
		return revSetting.mDampScale;
	}

	/**
	 * @param mDampScale
	 *            the mDampScale to set
	 */
	public void setmDampScale(float mDampScale) {
		revSetting.mDampScale = mDampScale;
		// A scale of 0 gives an HF ratio of 100 and a 100 ms decay; a scale of 1 gives 2000 and
		// 20000 ms.
		mReverb.setDecayHFRatio((short) (100 + (1900 * mDampScale)));
		mReverb.setDecayTime((int) (100 + (19900 * mDampScale)));
	}

	/**
	 * @return the mWidthScale
	 */
	public float getmWidthScale() {
		return revSetting.mWidthScale;
	}

	/**
	 * @param mWidthScale
	 *            the mWidthScale to set
	 */
	public void setmWidthScale(float mWidthScale) {
		revSetting.mWidthScale = mWidthScale;

		// Example: a scale of 0.5 gives 500 for both density and diffusion.
		mReverb.setDensity((short) (1000 * mWidthScale));// 音の密度
		mReverb.setDiffusion((short) (1000 * mWidthScale));// 音の拡散

	}

	/**
	 * @return the mMixScale
	 */
	public float getmMixScale() {
		return revSetting.mMixScale;
	}

	/**
	 * @param mixScale
	 *            the mMixScale to set
	 */
	public void setmMixScale(float mixScale) {

		// Only the upper end is clamped; a negative scale passes through, for example -0.1 gives
		// -9570.
		if (mixScale > 1.0f) {
			mixScale = 1.0f;

		}

		revSetting.mMixScale = mixScale;

		// Scale 0.5 gives -4350 for both room levels.
		short tmp = (short) (-8700 + (8700 * mixScale));
		if (tmp >= 0) {
			tmp = 0;
		}
		mReverb.setRoomHFLevel(tmp);
		mReverb.setRoomLevel(tmp);

		Log.d("reverbTag", "" + mReverb.getRoomHFLevel());
		Log.d("reverbTag", "" + mReverb.getRoomLevel());

	}

	public void enableEffect(boolean isRev) {

		mEnableEffect = isRev;
		revSetting.isActive = isRev;
		// Reset here, so the disabled branch attaches id 0 and detaches the reverb.
		this.mId = 0;
		if (mEnableEffect) {

			// 送り側のエフェクトセンドレベルと
			this.mId = mReverb.getId();

			// A send level of 1.0 feeds the full signal to the reverb.
			mMediaPlayer.setAuxEffectSendLevel(1.0f);

			mReverb.setEnabled(true);

			Log.d("test", "Reverb is enable." + toString());

		} else {

			mMediaPlayer.setAuxEffectSendLevel(0);

			mReverb.setEnabled(false);

			Log.d("test", "Reverb is disable." + toString());

		}
		mMediaPlayer.attachAuxEffect(mId);

	}

	public boolean getReverbActive() {
		return mEnableEffect;
	}

	/**
	 * With all scales at 0 the reflections level is -9000, both room levels are -8700 and the
	 * decay is 100 ms; the effect then ends up enabled.
	 */
	public void resetSetting() {
		setmDampScale(0.0f);
		setmPredelayScale(0.0f);
		setmSizeScale(0.0f);
		setmWidthScale(0.0f);
		setmMixScale(0.0f);
		
		enableEffect(true);
	}

	public ReverbSetting getRevSetting() {

		return revSetting;

	}

	public void setRevSetting(ReverbSetting setting) {
		updateRevSetting(setting);
	}

	/**
	 * Applies every scale first and the on/off state last, so the player attaches an already
	 * configured reverb.
	 */
	public void updateRevSetting(ReverbSetting setting) {

		float value = setting.mDampScale;
		setmDampScale(value);

		value = setting.mPredelayScale;
		setmPredelayScale(value);

		value = setting.mSizeScale;
		setmSizeScale(value);

		value = setting.mWidthScale;
		setmWidthScale(value);

		value = setting.mMixScale;
		setmMixScale(value);
		
		enableEffect(setting.isActive);

	}

	@Override
	public String toString() {
		// Reads live values from mReverb, so it needs a built reverb; enableEffect logs it.
		return "getReflectionsDelay:" + mReverb.getReflectionsDelay()
				+ " getReflectionsLevel:" + mReverb.getReflectionsLevel()
				+ " getReverbDelay:" + mReverb.getReverbDelay()
				+ " getDecayHFRatio:" + mReverb.getDecayHFRatio()
				+ " getDecayHFRatio:" + mReverb.getDecayTime()
				+ " getDensity:" + mReverb.getDensity() + "getDiffusion:"
				+ mReverb.getDiffusion() + " getRoomHFLevel:"
				+ mReverb.getRoomHFLevel() + " getRoomLevel:"
				+ mReverb.getRoomLevel() + " getReverbLevel:"
				+ mReverb.getReverbLevel() + " getEnabled:"
				+ mReverb.getEnabled();
	}

}
