/*
 * Creates an Equalizer on a MediaPlayer's audio session, records its level range and preset names,
 * and gives access to bands, presets and properties. setupEqualizer must run before the other
 * methods that use mEqualizer, since they dereference it without a null check. setBandLevel is
 * bounded by a separate clamp range that setup sets to ±1000 and setEQBorder can change. The
 * per-band flags here are only stored and read back; they are never applied to the effect.
 */
package jp.valnovel.android.hsb.media.effect;

import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

public class EqualizerEngine {

	private final String TAG = "MAT_EQ";

	/**
	 * Caches the device level range and preset count, which build fills in.
	 */
	private class InternalEqualizer extends Equalizer {
		public short mMinEQLevel = 0;
		public short mMaxEQLevel = 0;
		public short mMaxPresets = 0;

		public InternalEqualizer(int priority, int session)
				throws IllegalStateException,
				IllegalArgumentException,
				UnsupportedOperationException, RuntimeException {
			super(priority, session);
		}

	}

	private int mSessionID = -1;
	/**
	 * Placeholder limits until setupEqualizer or setEQBorder sets real ones.
	 */
	private short mCurrentMaxEQLevel = 5;
	private short mCurrentMinEQLevel = 5;

	private SparseBooleanArray mBandActive = new SparseBooleanArray();
	private SparseIntArray mBandValue = new SparseIntArray();

	private InternalEqualizer mEqualizer = null;

	private short mCurrentPreset = 0;

	public EqualizerEngine() {
		mEqualizer = null;
		mSessionID = 0;
	}

	/**
	 * イコライザーの設定を行う。
	 * 
	 * @param mediaPlayer
	 *            音声をセットするプレイヤ（音声の入力先）
	 */
	public void setupEqualizer(MediaPlayer mediaPlayer) {

		if (mEqualizer == null) {// 初回の設定時はここ。

			mEqualizer = build(mediaPlayer.getAudioSessionId());

		} else if (mSessionID != mediaPlayer.getAudioSessionId()) {// 再生プレイヤが変更された時はいったんクリアしてから作り直し。

			clear();

			mEqualizer = build(mediaPlayer.getAudioSessionId());

		}

		// Equalizer levels are in millibels, so ±1000 allows ±10 dB.
		if (mEqualizer != null) {

			mCurrentMaxEQLevel = 1000;
			mCurrentMinEQLevel = -1000;

		}

	}

	/**
	 * イコライザの境界値を設定します。
	 */
	public void setEQBorder(short s) {
		// The sign of s is dropped: 1500 and -1500 both give a range of -1500..1500.
		mCurrentMaxEQLevel = (short) Math.abs(s);
		mCurrentMinEQLevel = (short) -Math.abs(s);
	}

	/**
	 * イコライザの作成とプリセット名の記録
	 */
	private InternalEqualizer build(int mSessionID) {
		// Recorded so that setupEqualizer can detect a player change.
		this.mSessionID = mSessionID;

		// インスタンス生成
		InternalEqualizer eq = new InternalEqualizer(0, this.mSessionID);
		// Created disabled; setAllBandActive(true) turns it on.
		eq.setEnabled(false);

		// イコライザーの数値設定を作成
		short i;
		short eqNum = eq.getNumberOfBands();

		Log.d(TAG, "NumberOfBands: " + eqNum);
		eq.mMinEQLevel = eq.getBandLevelRange()[0];
		eq.mMaxEQLevel = eq.getBandLevelRange()[1];
		Log.d(TAG, "minEQLevel: " + String.valueOf(eq.mMinEQLevel));
		Log.d(TAG, "maxEQLevel: " + String.valueOf(eq.mMaxEQLevel));

		for (i = 0; i < eqNum; i++) {
			// Integer midpoint of the device range, for example -1500 and 1500 give 0.
			eq.setBandLevel(i, (short) ((eq.mMinEQLevel + eq.mMaxEQLevel) / 2));
			mBandActive.put(i, true);
			mBandValue.put(i, (eq.mMinEQLevel + eq.mMaxEQLevel) / 2);
		}

		eq.mMaxPresets = eq.getNumberOfPresets();
		Log.d(TAG, "preset max" + eq.mMaxPresets);

		for (i = 0; i < eq.mMaxPresets; i++) {

			// Keyed by short index and never cleared, so a rebuild overwrites names at the same
			// indexes.
			presetName.put(i, eq.getPresetName(i));

			Log.d(TAG, "preset:" + i + "\n name" + eq.getPresetName(i));
		}

		return eq;
	};

	public short getBandLevel(short index) {
		return mEqualizer.getBandLevel(index);
	}

	public void setAllBandActive(boolean isActive) {
		mEqualizer.setEnabled(isActive);
	}

	/**
	 * 指定したバンドの音量を、現在の境界値の範囲に収めて設定します。
	 * 
	 * @param band
	 * @param level
	 */
	public void setBandLevel(short band, short level) {
		// Example with a border of 1000: level 1500 becomes 1000 and -1200 becomes -1000. The
		// device range is not checked here.
		if (level > mCurrentMaxEQLevel) {
			level = mCurrentMaxEQLevel;
		}
		else if (level < mCurrentMinEQLevel) {
			level = mCurrentMinEQLevel;
		}

		mEqualizer.setBandLevel(band, level);
		return;
	}

	/**
	 * 指定したバンドの音量をリセットします。
	 * 
	 * @param band
	 */
	public void resetBaldLevel(short band) {
		// Uses the device range midpoint, not the clamp range set by setEQBorder.
		mEqualizer.setBandLevel(band,
				(short) ((mEqualizer.mMinEQLevel + mEqualizer.mMaxEQLevel) / 2));
	}

	/**
	 * すべてのバンドを中央値にリセットする。
	 */
	public void resetAllBandLevel() {
		for (int i = 0; i < mEqualizer.getNumberOfBands(); i++) {
			resetBaldLevel((short) i);
		}
	}

	/**
	 * プリセット名のマッピングを行うマップ。
	 */
	private Map<Short, String> presetName = new HashMap<Short, String>();

	/**
	 * プリセット名を返す。
	 * 
	 * @param position
	 * @return
	 */
	public String getPresetString(short position) {
		// 1)プリセットが標準より多かったら、カスタムで返す
		if (mEqualizer.mMaxPresets > position) {
			return presetName.get(position);
		}
		// A position at or above the preset count gives "Custom"; a negative position passes the
		// check and gets null from the map.
		return "Custom";
	}

	/**
	 * プリセットの設定を行う。
	 * 
	 * @param position
	 */
	public void setPreset(short position) {
		// 1)カスタム設定が選ばれたらpresetを飛ばす
		if (position < 0 || mEqualizer.mMaxPresets <= position) {
			// Out-of-range positions leave the effect unchanged but are still recorded, so
			// getCurrentPresetString then returns "Custom".
			switch (position) {

			}
		} else {
			mEqualizer.usePreset(position);
		}

		Log.d(TAG, "currentPresetName:" + getPresetString(position));
		mCurrentPreset = position;
	}

	public boolean searchPresetName(String value) {
		return presetName.containsValue(value);
	}

	/**
	 * 片付け。
	 */
	public void clear() {
		if (mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
	}

	public Equalizer.Settings getEqSetting() {
		return mEqualizer.getProperties();
	}

	public short getMaxPresets() {
		return mEqualizer.mMaxPresets;
	}

	public short getMaxEQLevel() {
		return mEqualizer.mMaxEQLevel;
	}

	public short getMinEQLevel() {
		return mEqualizer.mMinEQLevel;
	}

	public float getBandHz(short band) {
		// getCenterFreq returns milliHertz, and the integer division truncates to whole Hz before
		// widening to float, for example 60000 gives 60.0.
		return mEqualizer.getCenterFreq(band) / 1000;
	}

	public String getCurrentPresetString() {
		return getPresetString(mCurrentPreset);
	}

	public void setPropetry(Equalizer.Settings setting) {
		// Applies every level at once without the setBandLevel clamp.
		mEqualizer.setProperties(setting);
	}

	public void setBandActive(int band, boolean active) {
		this.mBandActive.put(band, active);
	}

	public boolean getBandActive(int band) {
		return mBandActive.get(band);
	}

	public int getCurrentEQMax() {
		return this.mCurrentMaxEQLevel;
	}

	public int getCurrentEQMin() {
		return this.mCurrentMinEQLevel;
	}

}
