/*
 * Drives the audio effects on one MediaPlayer's audio session: equalizer, visualizer, enhancer,
 * reverb and a cheer track. It also keeps named effect presets in a SQLite table. create builds
 * the manager, attaches each engine to the player, and loads the stored presets, rebuilding five
 * default rows when the table does not hold them. It then applies either the user setting or the
 * current easy mode. Most setters change an engine and then copy its state back into the static
 * mEffectorSetting, so getters and getSettingString read what the engines hold. The preset index,
 * that setting, the all-active flag and the cheer engine are static and shared by every instance.
 */
package jp.valnovel.android.hsb.media.effect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class EffectorManager {

	private static final String TAG = "MAT_EQ_ST";

	private static final String DB_NAME = "maturidroid";
	private static final String TABLE_EFFECTOR_SETTING = "effector_setting";
	private static final String COLUMN_ID = "effector_setting_id";
	private static final String COLUMN_EFFECTOR_NAME = "effector_setting_name";
	private static final String COLUMN_EQ_SETTING = "effector_setting_eq_setting";

	/**
	 * Both constants are negative, so they never clash with engine preset numbers (0 up to
	 * getMaxPresets()-1) or with indexes into eqSettingName.
	 */
	public static final short PRESET_FLAT = -1;
	public static final short PRESET_USER = -2;

	/**
	 * Starts at -3, which is neither PRESET_FLAT, PRESET_USER nor a list index. A first create
	 * therefore takes the easy-mode branch, and getCurrrentEqSettingName reports "Custom".
	 */
	private static short mCurrentPreset = -3;

	/**
	 * Set from the player's int session id, narrowed to short by the cast in create.
	 */
	private short mSessionID = -1;

	private static EffectorSetting mEffectorSetting = null;
	private EqualizerEngine mEqEngine = null;
	private VisualizerEngine mVisEngine = null;
	private EnhancerEngine mEnhancerEngine = null;
	private ReverbEngine mReverbEngine = null;

	private EasyModeEffectSetting mEasymodeSetting = null;

	/**
	 * Only records the all-effects toggle; setAllEffectActiveButton is the path that also switches
	 * the engines.
	 */
	static boolean isAllActive = false;

	/**
	 * Static but reassigned in every constructor, so the newest manager's cheer engine replaces
	 * any earlier one.
	 */
	private static CheerEngine mCheerEngine = null;

	/**
	 * Holds preset names in ascending row-id order; mCurrentPreset indexes into this list. A name
	 * saved twice appears twice here but only once in settingList, so the two sizes then differ.
	 */
	private List<String> eqSettingName = new ArrayList<String>();
	/**
	 * Maps a preset name to its parsed setting and row id. Every DB method below updates it
	 * together with eqSettingName.
	 */
	private Map<String, EffectorSetting> settingList = new HashMap<String, EffectorSetting>();

	private EffectorManager() {
		mEqEngine = new EqualizerEngine();
		mVisEngine = new VisualizerEngine();

		// The enhancer is optional. If its constructor throws IllegalArgumentException the field
		// stays null, and every enhancer call in this class checks for null first.
		try {
			mEnhancerEngine = new EnhancerEngine();
		} catch (IllegalArgumentException e) {
			mEnhancerEngine = null;
		}

		mReverbEngine = new ReverbEngine();

		mCheerEngine = new CheerEngine();

		mEasymodeSetting = new EasyModeEffectSetting();

		// The table is created here so the queries in loadEffectorSetting and the save, override
		// and delete methods always find it. getDb opens a fresh connection on each call, so it is
		// closed right away.
		SQLiteDatabase db = getDb();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EFFECTOR_SETTING
				+ " ("
				+ COLUMN_ID
				+ " integer primary key autoincrement, "
				+ COLUMN_EFFECTOR_NAME
				+ " VARCHAR, "
				+ COLUMN_EQ_SETTING + " VARCHAR);");

		db.close();
	}

	/**
	 * 静的コンストラクタ
	 *
	 * @param mediaPlayer
	 *            音声再生情報
	 * @return EffectorManager
	 */
	public static EffectorManager create(MediaPlayer mediaPlayer) {
		EffectorManager ref = new EffectorManager();
		ref.mSessionID = (short) mediaPlayer.getAudioSessionId();

		ref.setupEqualizer(mediaPlayer);
		ref.setupVisualizer(mediaPlayer);

		ref.setupEnhancer(mediaPlayer);

		ref.setupReverb(mediaPlayer);

		// Must run before the default below, because loading fills eqSettingName and settingList.
		// mEffectorSetting is static, so only the first create in a process builds the "Flat"
		// default.
		ref.loadEffectorSetting();

		// 未設定の場合は初期値で生成
		if (mEffectorSetting == null) {
			mEffectorSetting = new EffectorSetting(0, "Flat",
					ref.mEqEngine.getEqSetting(), ref.mReverbEngine
							.getRevSetting(), 0, 1000);
		}

		// PRESET_USER is only reached if setPreset(PRESET_USER) ran earlier in the process,
		// because mCurrentPreset is static and starts at -3.
		if (mCurrentPreset == PRESET_USER) {
			// EQ初期化
			for (int i = 0; i < mEffectorSetting.getEqualizerSetting().numBands; i++) {
				ref.mEqEngine.setBandLevel((short) i,
						mEffectorSetting.getEqualizerSetting().bandLevels[i]);
				ref.getEqEngine().setEQBorder((short) mEffectorSetting.getEqMax());
			}

			// リバーブ初期化
			ref.mReverbEngine.setmMixScale(mEffectorSetting.getReverbSetting().mMixScale);
			ref.mReverbEngine.setmDampScale(mEffectorSetting.getReverbSetting().mDampScale);
			ref.mReverbEngine.setmPredelayScale(mEffectorSetting.getReverbSetting().mPredelayScale);
			ref.mReverbEngine.setmSizeScale(mEffectorSetting.getReverbSetting().mSizeScale);
			ref.mReverbEngine.setmWidthScale(mEffectorSetting.getReverbSetting().mWidthScale);
			ref.mReverbEngine.enableEffect(mEffectorSetting.getReverbSetting().isActive);

			// エンハンサー初期化
			if (ref.mEnhancerEngine != null) {
				ref.mEnhancerEngine.setGain(mEffectorSetting.getEnhancerGain());
				ref.mEnhancerEngine.enabledEnhancer(mEffectorSetting.getEnhancerActive());
			}
		} else {
			// Otherwise the easy-mode preset is applied, which also overwrites the EQ, reverb and
			// enhancer gain held in mEffectorSetting.
			ref.setCurrentEasyMode(ref.mEasymodeSetting.getCurrentMode());
		}

		// Brings the easy-mode flag and the cheer engine in line with the stored easy-mode state.
		ref.mEasymodeSetting.setActive(ref.getEasymodeActive());
		ref.setCheerActive(ref.getEasymodeActive());

		// Active flags are applied after the levels so the engines end up matching
		// mEffectorSetting on either branch.
		ref.mEqEngine.setAllBandActive(mEffectorSetting.isAllBandActive());

		// エンハンサー初期化
		if (ref.mEnhancerEngine != null) {
			ref.mEnhancerEngine.enabledEnhancer(mEffectorSetting.getEnhancerActive());
		}

		ref.mReverbEngine.enableEffect(mEffectorSetting.getReverbSetting().isActive);

		return ref;
	}

	/**
	 * Appends every stored row to the two caches. On a fresh manager both caches start empty.
	 */
	public void loadEffectorSetting() {
		SQLiteDatabase db = getDb();

		String[] columns = { COLUMN_ID, COLUMN_EFFECTOR_NAME,
				COLUMN_EQ_SETTING };
		Cursor c = db.query(TABLE_EFFECTOR_SETTING, columns, null, null, null,
				null, COLUMN_ID + " ASC");

		if (c != null) {
			// With zero rows the cursor is already after the last row, so the loop body never
			// runs.
			c.moveToFirst();

			MATLog.d(Valnovel_Test_P2.TAG, "++Load ["+c.getCount()+"] item settings!+++");

			while (!c.isAfterLast()) {
				int columnId = c.getColumnIndex(COLUMN_ID);
				int columnIdstr = c.getColumnIndex(COLUMN_EFFECTOR_NAME);
				int columnIdEq = c.getColumnIndex(COLUMN_EQ_SETTING);

				settingList.put(c.getString(columnIdstr),
						new EffectorSetting(c.getInt(columnId), c
								.getString(columnIdstr), c
								.getString(columnIdEq)));
				eqSettingName.add(c.getString(columnIdstr));
				MATLog.d(Valnovel_Test_P2.TAG, "++ name : " + c.getString(columnIdstr)+";  setting :"+c.getString(columnIdEq));
				
				c.moveToNext();
			}
		}

		// 無しの場合は生成も
		boolean isFirst = false;
		// The table must hold exactly five rows, each named with "Preset No.". For example, five
		// rows where one is called "Mine" sets isFirst, and all rows are replaced.
		if (settingList.size() != 5 || eqSettingName.size() != 5) {
			isFirst = true;
		} else {
			for (String s : eqSettingName) {
				if (s.indexOf("Preset No.") == -1) {
					isFirst = true;
				}
			}
		}

		if (isFirst) {
			// Iterates over a copy because deleteEffectorSetting removes names from eqSettingName;
			// removing during a direct iteration would throw ConcurrentModificationException.
			for (String s : new ArrayList<String>(eqSettingName)) {
				deleteEffectorSetting(s);
			}
			for (int i = 1; i <= 5; i++) {
				// Rows are stored as "Preset No. 1" to "Preset No. 5", which passes the check
				// above on the next load. Each row holds the engines' current EQ and reverb.
				saveEffectorSetting("Preset No. " + i, (new EffectorSetting(0,
						"PresetNo." + i, mEqEngine.getEqSetting(), mReverbEngine
								.getRevSetting(), 0, 1000)).getSettingString());
			}
		}

		c.close();
		db.close();
	}

	public void searchEffectorSettingName() {

	}

	public List<String> getEqSettingName() {
		return this.eqSettingName;
	}

	/**
	 * Negative values give "Custom": PRESET_FLAT, PRESET_USER, the initial -3, and the -1 that
	 * setEffectorSetting stores for an unknown name.
	 */
	public String getCurrrentEqSettingName() {
		if (mCurrentPreset >= 0
				&& mCurrentPreset < eqSettingName.size()) {
			return eqSettingName.get(mCurrentPreset);
		} else {
			return "Custom";
		}
	}

	/**
	 * Effectorセッティング保存(DB内)
	 */
	public void saveEffectorSetting(String name, String effectSetting) {
		SQLiteDatabase db = getDb();

		ContentValues values = new ContentValues();
		values.put(COLUMN_EFFECTOR_NAME, name);
		values.put(COLUMN_EQ_SETTING, effectSetting);

		long ret = -1;
		try {

			ret = db.insert(TABLE_EFFECTOR_SETTING, null, values);
		} finally {
			db.close();
		}

		// insert returns -1 on failure. Only a stored row is cached, under the new row id it
		// returned.
		if (ret != -1) {
			eqSettingName.add(name);
			settingList.put(name, new EffectorSetting((int) ret, name,
					effectSetting));
		}
	}

	/**
	 * Effectorセッティング上書き(DB内)
	 */
	public void overrideEffectorSetting(String name, String effectSetting) {
		// The name must already be in settingList. Otherwise get returns null and getID throws
		// NullPointerException. The cached entry keeps its row id and takes the new setting
		// string.
		SQLiteDatabase db = getDb();
		long ret;
		ContentValues values = new ContentValues();
		values.put(COLUMN_EFFECTOR_NAME, name);
		values.put(COLUMN_EQ_SETTING, effectSetting);
		try {
			ret = db.update(TABLE_EFFECTOR_SETTING, values, COLUMN_ID + "="
					+ settingList.get(name).getID(), null);
		} finally {
			db.close();
		}

		if (ret != -1) {
			settingList.put(
					name,
					new EffectorSetting(settingList.get(name).getID(), name,
							effectSetting));
		}
	}

	/**
	 * Effectorセッティング削除(DB内)
	 */
	public void deleteEffectorSetting(String name) {
		// With an unknown name no row is deleted and ret stays 0. The cached entries are then
		// dropped for any name.
		SQLiteDatabase db = getDb();

		long ret = 0;
		try {
			if (settingList.containsKey(name)) {
				ret = db.delete(TABLE_EFFECTOR_SETTING, COLUMN_ID + "="
						+ settingList.get(name).getID(), null);
			}
		} finally {
			db.close();
		}

		if (ret != -1) {
			if (eqSettingName.contains(name)) {
				eqSettingName.remove(name);
			}
			if (settingList.containsKey(name)) {
				settingList.remove(name);
			}
		}
	}

	/**
	 * Steps through the list and wraps at both ends. With five presets, current 4 and shift +1
	 * gives 5 and wraps to 0; current 0 and shift -1 gives -1 and wraps to 4. The list must not be
	 * empty, or get(-1) throws.
	 */
	public void shiftEffectorSetting(short shift) {
		shift += mCurrentPreset;

		if (shift < 0) {
			shift = (short) (eqSettingName.size() - 1);
		} else if ((short) eqSettingName.size() <= shift) {
			shift = 0;
		}

		String eqName = eqSettingName.get(shift);
		setEffectorSetting(eqName);
	}

	public void setEffectorSetting(String name) {
		Equalizer.Settings eqSetting = null;
		ReverbSetting revSetting = null;
		int enhancerGain = 0;
		boolean enhActive = false;

		// indexOf gives -1 for a name not in the list, and -1 equals PRESET_FLAT. The else branch
		// below then asks the engine for the flat preset.
		mCurrentPreset = (short) eqSettingName.indexOf(name);

		if (settingList.containsKey(name)) {

			// プリセットの初期化
			mEqEngine.setPreset(PRESET_FLAT);

			eqSetting = settingList.get(name).getEqualizerSetting();

			for (int i = 0; i < eqSetting.numBands; i++) {
				mEqEngine.setBandActive((short)i,settingList.get(name).isBandActive(i));
			}

			mEqEngine.setEQBorder((short) settingList.get(name).getEqMax());

			setAllBandActive(settingList.get(name).isAllBandActive());

			try {
				// The reverb setting is cloned, so the engine never shares the object held in the
				// cache. If cloning fails, revSetting stays null.
				revSetting = settingList.get(name).getReverbSetting().clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			enhancerGain = settingList.get(name).getEnhancerGain();
			enhActive = settingList.get(name).getEnhancerActive();
		} else {

			// In this branch the EQ border falls back to 1000, the enhancer gain to 0, and
			// enhActive stays false, which turns the enhancer off.
			mEqEngine.setPreset(mCurrentPreset);
			eqSetting = mEqEngine.getEqSetting();

			mEqEngine.setEQBorder((short) 1000);

			revSetting = new ReverbSetting();
			try {
				revSetting = mReverbEngine.getRevSetting().clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			enhancerGain = 0;
		}

		// max and cumax are equal here, so each level passes through unscaled: 300/1000*1000 =
		// 300. Going through setEqualizerBandLevel means inactive bands are only stored, not sent
		// to the engine.
		for (int i = 0; i < eqSetting.numBands; i++) {
			setEqualizerBandLevel((short) i, eqSetting.bandLevels[i],
					mEqEngine.getCurrentEQMax(), mEqEngine.getCurrentEQMax());
		}

		Log.d("reverv",revSetting.toString()+revSetting.hashCode());

		getReverbEngine().setRevSetting(revSetting);

		if (mEnhancerEngine != null) {
			mEnhancerEngine.setGain(enhancerGain);
		}

		setEnhancerActive(enhActive);

		// The shared setting is refreshed from the engines last, so it reflects what was actually
		// applied.
		mEffectorSetting.updateEqSetting(mEqEngine.getEqSetting());
		mEffectorSetting.updateRevSetting(revSetting);

		if (mEnhancerEngine != null) {
			mEffectorSetting.setEnhancerGain(mEnhancerEngine.getGain());
		}
	}

	/**
	 * Changes levels, reverb parameters and enhancer gain only. The band flags and enhancer on/off
	 * state are left as they were.
	 */
	public void setEffectorSettingEasy(EasyModeEffectSetting.EFFECT_MODE type) {
		// reset effect
		mEqEngine.setPreset(PRESET_FLAT);

		Equalizer.Settings eqSetting = null;
		ReverbSetting revSetting = null;
		int enhancerGain = 0;

		eqSetting = mEasymodeSetting.getEasyModePreset(type).getEqualizerSetting();
		mEqEngine.setEQBorder((short) mEasymodeSetting.getEasyModePreset(type)
				.getEqMax());

		try {
			revSetting = mEasymodeSetting.getEasyModePreset(type)
					.getReverbSetting().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		enhancerGain = mEasymodeSetting.getEasyModePreset(type)
				.getEnhancerGain();

		// Keeps the engine's current reverb on/off state, so picking an easy mode never switches
		// reverb on or off.
		revSetting.isActive = getReverbEngine().getReverbActive();

		for (int i = 0; i < eqSetting.numBands; i++) {
			setEqualizerBandLevel((short) i, eqSetting.bandLevels[i],
					mEqEngine.getCurrentEQMax(), mEqEngine.getCurrentEQMax());
		}

		getReverbEngine().setRevSetting(revSetting);

		if (mEnhancerEngine != null) {
			mEnhancerEngine.setGain(enhancerGain);
		}


		mEffectorSetting.updateEqSetting(mEqEngine.getEqSetting());
		mEffectorSetting.updateRevSetting(revSetting);

		if (mEnhancerEngine != null) {
			mEffectorSetting.setEnhancerGain(mEnhancerEngine.getGain());
		}
	}

	/**
	 * Equalizerセットアップ
	 * 
	 * @param mediaPlayer
	 *            音声再生情報
	 */
	private void setupEqualizer(MediaPlayer mediaPlayer) {
		mEqEngine.setupEqualizer(mediaPlayer);
	}

	/**
	 * Visualizerセットアップ
	 * 
	 * @param mediaPlayer
	 *            音声再生情報
	 */
	private void setupVisualizer(MediaPlayer mediaPlayer) {
		mVisEngine.setupVisualizer(mediaPlayer);
	}

	private void setupReverb(MediaPlayer mediaPlayer) {
		mReverbEngine.setupReverb(mediaPlayer);
	}

	private void setupEnhancer(MediaPlayer mediaPlayer) {
		if (mEnhancerEngine != null) {
			mEnhancerEngine.setuoEnhancer(mediaPlayer);
		}
	}

	public Equalizer.Settings getEqSetting() {
		return mEffectorSetting.getEqualizerSetting();
	}

	/**
	 * Reverb設定取得
	 */
	public ReverbSetting getRevSetting() {
		return mEffectorSetting.getReverbSetting();
	}

	/**
	 * @param setting
	 *            EQ情報
	 */
	public boolean saveSetting(Equalizer.Settings setting) {
		boolean ret = false;

		return ret;
	}

	public EqualizerEngine getEqEngine() {
		return mEqEngine;
	}

	public VisualizerEngine getVisualizerEngine() {
		return mVisEngine;
	}

	public ReverbEngine getReverbEngine() {
		return mReverbEngine;
	}

	public EnhancerEngine getEnhancerEngine() {
		return mEnhancerEngine;
	}


	public String getCurrentEffectorEQSettingString() {
		return mEffectorSetting.getSettingString();
	}


	/**
	 * An engine preset number in range is applied directly, and PRESET_FLAT zeroes every band. Any
	 * other value, such as PRESET_USER, only updates mCurrentPreset.
	 */
	public void setPreset(short preset) {
		// プリセット設定
		if (0 <= preset && mEqEngine.getMaxPresets() > preset) {
			mEqEngine.setPreset(preset);
		} else {
			switch (preset) {
			case PRESET_FLAT:
				// 初期化
				mEqEngine.resetAllBandLevel();
				break;
			}
		}
		mCurrentPreset = preset;
	}

	/**
	 * Flips the band's flag, then pushes the band's stored level to the engine so the change is
	 * heard at once.
	 */
	public void setBandActive(int band) {
		mEffectorSetting.changeBandActive(band);

		// バンドの切替
		mEqEngine.setBandLevel((short) band, mEffectorSetting.getEqualizerSetting().bandLevels[band]);
	}

	/**
	 * The flag is stored first, then each stored level is pushed to the engine, and only then is
	 * the engine's all-band switch changed.
	 */
	public void setAllBandActive(boolean isBool) {
		mEffectorSetting.allChangeBandActive(isBool);

		for (int i = 0; i < mEffectorSetting.getEqualizerSetting().numBands; i++) {
			mEqEngine.setBandLevel((short) i, mEffectorSetting.getEqualizerSetting().bandLevels[i]);
		}

		mEqEngine.setAllBandActive(isBool);
	}

	public void changeAllBandActive() {
		setAllBandActive(! mEffectorSetting.isAllBandActive());
	}

	public boolean isAllBandActive() {
		return mEffectorSetting.isAllBandActive();
	}


	/**
	 * EqのBand値を範囲を限定して設定
	 *
	 * @param band 	 帯域
	 * @param level  EQの設定値
	 * @param max	  設定値の最大
	 * @param cumax  値の最大
	 */
	public void setEqualizerBandLevel(short band, short level, int max, int cumax) {
		// A band is sent to the engine only when both it and the all-band switch are on. Otherwise
		// the value is just stored and applied when the band is re-enabled. The scale is
		// level/max*cumax, truncated to short: 50/100*1500 = 750.
		if (mEffectorSetting.isBandActive(band) && mEffectorSetting.isAllBandActive()) {
			mEqEngine.setBandLevel(band, (short) ((float) level / max * cumax));
			mEffectorSetting.updateEqSetting(mEqEngine.getEqSetting());
		} else {
			mEffectorSetting.setBandValue(band, (short)((float) level / max * cumax));
		}
	}


	/**
	 * EQ値のリセット
	 * @param focused
	 */
	public void resetEqalizerBandLevel(short focused) {
		// Only the per-band flag is checked here, unlike the setter. An inactive band gets a
		// stored value of 0.
		if (mEffectorSetting.isBandActive(focused)) {
			mEqEngine.resetBaldLevel(focused);
			mEffectorSetting.updateEqSetting(mEqEngine.getEqSetting());
		} else {
			mEffectorSetting.setBandValue(focused, 0);
		}
	}

	public boolean isBandActive(int focusBand) {
		boolean ref = false;

		// -1 stands for no focused band and always gives false.
		if (focusBand != -1) {
			ref = mEffectorSetting.isBandActive(focusBand);
		}

		return ref;
	}

	public void setReverbActive(boolean isbool) {
		mReverbEngine.enableEffect(isbool);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	/**
	 * Without an enhancer engine nothing is recorded, so the stored flag keeps its old value.
	 */
	public void setEnhancerActive(boolean isbool) {
		if (mEnhancerEngine != null) {
			mEnhancerEngine.enabledEnhancer(isbool);
			mEffectorSetting.setEnhancerActive(isbool);
		}
	}

	public void setCheerActive(boolean isbool) {
		mCheerEngine.setActive(isbool);
	}

	public void changeAllEffectActive() {
		setAllEffectActiveButton(! isAllActive);
	}

	/**
	 * Sets the flag only; the engines are not touched.
	 */
	public void setAllEffectActive(boolean isBool) {
		isAllActive = isBool;
	}

	/**
	 * The flag, the EQ bands, the reverb and the enhancer all take the same value.
	 */
	public void setAllEffectActiveButton(boolean isBool) {

		isAllActive = isBool;

		setAllBandActive(isBool);

		setReverbActive(isBool);

		setEnhancerActive(isBool);

	}

	/**
	 * True when any one of EQ, reverb or enhancer is on, read from current state rather than from
	 * isAllActive.
	 */
	public boolean checkAllEffectActive() {
		boolean ref = false;

		if(mEffectorSetting.isAllBandActive() ||
				mReverbEngine.getReverbActive() ||
				(mEnhancerEngine != null && mEnhancerEngine.isActive())) {
			ref = true;
		}

		return ref;
	}

	public boolean isAllActive() {
		return isAllActive;
	}

	public short getEqualizerBandLevel(short band) {
		short ref = 0;

		// Uses the same routing as setEqualizerBandLevel, so the value read back for an inactive
		// band is the stored one.
		if (mEffectorSetting.isBandActive(band) && mEffectorSetting.isAllBandActive()) {
			ref = mEqEngine.getBandLevel(band);
		} else {
			ref = mEffectorSetting.getBandValue(band);
		}

		return ref;
	}

	/**
	 * メモリ解放
	 */
	public void clear() {
		// Each engine is released and nulled; later calls that use an engine then throw
		// NullPointerException. The static mEffectorSetting and mCheerEngine are not touched.
		if (mEqEngine != null) {
			mEqEngine.clear();
			mEqEngine = null;
		}

		if (mVisEngine != null) {
			mVisEngine.clear();
			mVisEngine = null;
		}

		if (mReverbEngine != null) {
			mReverbEngine.clear();
			mReverbEngine = null;
		}

		if (mEnhancerEngine != null) {
			mEnhancerEngine.clear();
			mEnhancerEngine = null;
		}

		if (mEasymodeSetting != null) {
			mEasymodeSetting.clear();
			mEasymodeSetting = null;
		}
	}

	private SQLiteDatabase getDb() {
		// Opens the app-private database through the application's singleton. Every caller closes
		// the connection it gets.
		return Valnovel_Test_P2.getInstance().openOrCreateDatabase(DB_NAME,
				Context.MODE_PRIVATE, null);
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// clear runs in finally, so it runs even when super.finalize throws.
			clear();
		}
	}

	/**
	 * EQ範囲設定
	 *
	 * @param max
	 *            EQの最大値
	 */
	public void setEQBorder(short max) {
		mEqEngine.setEQBorder(max);
		mEffectorSetting.setEqMax(max);
	}

	/**
	 * The gain is stored even without an enhancer engine, but getEnhancerGain then still returns
	 * 0.
	 */
	public void setEnhancerGain(int gain) {
		if (mEnhancerEngine != null) {
			mEnhancerEngine.setGain(gain);
		}
		mEffectorSetting.setEnhancerGain(gain);
	}

	public float getEnhancerGain() {
		if (mEnhancerEngine != null) {
			return mEnhancerEngine.getGain();
		} else {
			return 0.0f;
		}
	}

	/**
	 * mCheerEngine データの設定と再生
	 */
	public void pauseCheer() {
		mCheerEngine.pause();
	}

	public void stopCheer() {
		// Stopping is done by clearing the cheer engine.
		mCheerEngine.clear();
	}

	/**
	 * 再生
	 */
	public void playCheer() {
		// Playback starts only when MATConfig.currentModel is MUSIC_MODEL.
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			mCheerEngine.startCheer(Valnovel_Test_P2.getInstance());
		}
	}

	/**
	 * mCheerEngine 音量の設定
	 */
	public void setCheerVolume(float volume) {
		mCheerEngine.setVolume(volume);
	}

	public float getCheerVolume() {
		return mCheerEngine.getVolume();
	}

	public void setCheerData(int cheer) {
		mCheerEngine.setPlayData(cheer);
		// Clears the engine before playing again, so the new data starts from the beginning.
		mCheerEngine.clear();
		playCheer();
	}

	/**
	 * mEasymodeSetting
	 */

	public EasyModeEffectSetting getmEasymodeSetting() {
		return mEasymodeSetting;
	}

	public void setCurrentEasyMode(EasyModeEffectSetting.EFFECT_MODE currentMode) {
		mEasymodeSetting.setCurrentMode(currentMode);
		setEffectorSettingEasy(currentMode);
	}

	/**
	 * Turning easy mode on or off also switches the cheer track and all the effects to the same
	 * state.
	 */
	public void setEasymodeActive(boolean active) {
		mEasymodeSetting.setActive(active);
		setCheerActive(active);

		setAllEffectActiveButton(active);
	}

	public boolean getEasymodeActive() {
		return mEasymodeSetting.isActive();
	}

	/**
	 * Each reverb setter below changes the engine, then copies the engine's whole reverb state
	 * into the shared setting.
	 */
	public void setReverbMixScale(float mix) {
		getReverbEngine().setmMixScale(mix);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	public void setReverbWidthScale(float width) {
		getReverbEngine().setmWidthScale(width);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	public void setReverbDampScale(float damp) {
		getReverbEngine().setmDampScale(damp);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	public void setReverSizeScale(float size) {
		getReverbEngine().setmSizeScale(size);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	public void setReverbPredelayScale(float predelay) {
		getReverbEngine().setmPredelayScale(predelay);
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}

	public void setReverbResetSetting() {
		getReverbEngine().resetSetting();
		mEffectorSetting.updateRevSetting(getReverbEngine().getRevSetting());
	}
}
