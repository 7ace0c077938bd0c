/*
 * Wraps a LoudnessEnhancer bound to a MediaPlayer's audio session and tracks a target gain and an
 * on/off flag. setuoEnhancer must run first: it creates the effect, or recreates it when the
 * session id changes, and then sets the gain to 0. After that, enabledEnhancer and setGain decide
 * what reaches the effect. While off, the gain is stored but the effect's target gain stays 0.
 */
package jp.valnovel.android.hsb.media.effect;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

@SuppressLint("NewApi")
public class EnhancerEngine {

	private boolean isEnhancer = false;
	private InternalEnhancer mEnhancer = null;
	private int mSessionId = 0;
	private int mGainValue = 0;

	/**
	 * Returns null on API level 18 or below and whenever construction throws; isSuppoted reports
	 * whether an effect exists.
	 */
	public InternalEnhancer build(int sessionId) {

		InternalEnhancer enhancer = null;

		if (Build.VERSION.SDK_INT <= 18) {

		} else {
			try {
				enhancer = new InternalEnhancer(sessionId);
			} catch (Exception e) {
			}

		}
		return enhancer;
	};

	/**
	 * ラウドネスエンハンサの設定を行う。
	 * 
	 * @param mediaPlayer
	 *            音声をセットするプレイヤ（音声の入力先）
	 */
	public void setuoEnhancer(MediaPlayer mediaPlayer) {

		if (mEnhancer == null) {// 初回の設定時はここ。

			mEnhancer = build(mediaPlayer.getAudioSessionId());

		} else if (mSessionId != mediaPlayer.getAudioSessionId()) {// 再生プレイヤが変更された時はいったんクリアしてから作り直し。

			clear();

			mEnhancer = build(mediaPlayer.getAudioSessionId());

		}

		// The effect stays enabled and "off" means a target gain of 0. The session id is recorded
		// only after a successful build.
		if (mEnhancer != null) {
			mEnhancer.setEnabled(true);
			// 一端OFFにする。
			enabledEnhancer(false);
			mSessionId = mediaPlayer.getAudioSessionId();
		}

	}

	/**
	 * The gain is stored only when an effect exists. While off it is stored without being applied,
	 * and enabledEnhancer(true) applies it later.
	 */
	public void setGain(int gain) {
		if (mEnhancer != null) {
			try {
				if (isEnhancer)
					mEnhancer.setTargetGain(gain);
			} catch (Exception e) {
			}
			mGainValue = gain;
		}
	}

	public int getGain() {
		return mGainValue;
	}

	public void enabledEnhancer(boolean active) {

		this.isEnhancer = active;
		if (mEnhancer != null) {
			if (isEnhancer) {
				mEnhancer.setTargetGain(mGainValue);
			} else {
				mEnhancer.setTargetGain(0);
			}
		}

	}

	/**
	 * Zeroes the gain but leaves the on/off flag as it is.
	 */
	public void resetSetting() {
		if (mEnhancer != null) {
			mEnhancer.setTargetGain(0);
			this.mGainValue = 0;
		}
	}

	/**
	 * Keeps mGainValue and isEnhancer, so the stored gain survives a rebuild.
	 */
	public void clear() {
		if (mEnhancer != null) {
			mEnhancer.setTargetGain(0);
			mEnhancer.release();
			mEnhancer = null;
		}
	}

	public boolean isActive() {
		return isEnhancer;
	}

	public boolean isSuppoted() {
		if (mEnhancer != null) {
			return true;
		} else {
			return false;
		}
	}

	private class InternalEnhancer extends LoudnessEnhancer {

		public InternalEnhancer(int audioSession)
				throws IllegalArgumentException,
				UnsupportedOperationException,
				RuntimeException {
			super(audioSession);
		}

	}

}
