/*
 * Holds one named effect preset (equalizer band levels with an on/off flag per band, a band-level
 * limit, reverb scales and a loudness-enhancer gain) and converts it to and from a
 * semicolon-separated text form. perseSettingByString reads four sections in order: bands, limit,
 * reverb, enhancer. getSettingString writes them back in that same order. Muting a band zeroes its
 * live level in the Equalizer.Settings, while the level to restore is kept in mBandValue.
 * mBandActive and allActive decide which of the two values is live and which one gets written out.
 */
package jp.valnovel.android.hsb.media.effect;

import android.media.audiofx.Equalizer;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

public class EffectorSetting {

	private static final String TAG = "MAT_EQ_SETTING";

	private int id = 0;
	private String mEffectorName = "";

	private Equalizer.Settings mSetting = null;
	private ReverbSetting mRevSetting = null;

	/**
	 * Written as the second text section and replaced by the parsed value; this class never
	 * applies it to band levels.
	 */
	private int eqMax = 500;

	/**
	 * Band index to on/off flag; an index never put reads as false.
	 */
	private SparseBooleanArray mBandActive = new SparseBooleanArray();
	/**
	 * Band index to the level restored when a band is switched back on; an index never put reads
	 * as 0.
	 */
	private SparseIntArray mBandValue = new SparseIntArray();

	/**
	 * Raw key/value strings from parsed reverb sections, served by getReverbValue; entries are not
	 * cleared between parses.
	 */
	private Map<String, String> mReverb = new HashMap<String, String>();

	private int mEnhancer = 0;
	private boolean mEnhancerActive = false;

	/**
	 * Starts false, so getEqualizerSettingString writes mBandValue for every band until
	 * allChangeBandActive(true) runs.
	 */
	private boolean allActive = false;

	/**
	 * Every band of setting starts active with its current level remembered. The setting reference
	 * itself is kept, so band edits here change the caller's object. Reverb values are copied
	 * field by field into a fresh ReverbSetting. setting must be non-null with bandLevels filled.
	 */
	public EffectorSetting(int id, String effectorName,
			Equalizer.Settings setting, ReverbSetting revSetting, int enhancer,
			int eqMax) {
		this.id = id;
		this.mEffectorName = effectorName;
		this.mSetting = setting;
		mRevSetting = new ReverbSetting();
		this.mEnhancer = enhancer;

		for (int i = 0; i < mSetting.bandLevels.length; i++) {
			mBandActive.put(i, true);
			mBandValue.put(i, mSetting.bandLevels[i]);
		}
		updateRevSetting(revSetting);
		this.eqMax = eqMax;
	}

	/**
	 * Builds entirely from the text form; the parse fills numBands and bandLevels of the new
	 * Settings.
	 */
	public EffectorSetting(int id, String effectorName, String settingString) {
		this.id = id;
		this.mEffectorName = effectorName;
		this.mSetting = new Equalizer.Settings();
		mRevSetting = new ReverbSetting();
		perseSettingByString(settingString);
	}

	public String getmEffectorName() {
		return mEffectorName;
	}

	public Equalizer.Settings getEqualizerSetting() {
		return mSetting;
	}

	/**
	 * 0:pos:isactive0,1:pos:isactive1,;
	 * 
	 * EQMAX;
	 * 
	 * mPredelayScale:0.0,mDampScale:0.0,mMixScale:0.1,mSizeScale:0.1,mWidthScale:0.0,isActive:true,;
	 * 
	 * gain:0,isActive:false,;
	 */
	public boolean perseSettingByString(String eqSetting) {
		int i = 0;

		// String.split drops trailing empty strings, so the final ";" written by getSettingString
		// adds no extra section.
		String[] allEqStrArray = eqSetting.split(";");

		if (allEqStrArray.length > 0) {

			// Each band entry is "index:level:active", and the index picks the slot, so indices
			// must lie in 0..count-1. Example: "0:300:true,1:-200:false," gives two bands with
			// levels 300 and -200, and band 1 is marked inactive.
			String[] strAry = allEqStrArray[0].split(",");
			mSetting.numBands = (short) strAry.length;
			mSetting.bandLevels = new short[mSetting.numBands];

			for (i = 0; i < strAry.length; i++) {
				String[] bandlevel = strAry[i].split(":");
				mSetting.bandLevels[Integer.parseInt(bandlevel[0])] = Short
						.parseShort(bandlevel[1]);
				mBandActive.put(Integer.parseInt(bandlevel[0]),
						Boolean.parseBoolean(bandlevel[2]));
				mBandValue.put(Integer.parseInt(bandlevel[0]),
						Short.parseShort(bandlevel[1]));
			}

		}

		if (allEqStrArray.length > 1) {
			eqMax = Integer.parseInt(allEqStrArray[1]);
		}

		if (allEqStrArray.length > 2) {

			// Entries are "key:value". All six keys read below must be present, because a missing
			// key hands null to Float.parseFloat or Boolean.parseBoolean.
			String[] revString = allEqStrArray[2].split(",");
			for (i = 0; i < revString.length; i++) {
				String[] reverbData = revString[i].split(":");
				mReverb.put(reverbData[0], reverbData[1]);
			}

			mRevSetting.mDampScale = Float.parseFloat(mReverb
					.get("mDampScale"));
			mRevSetting.mMixScale = Float.parseFloat(mReverb.get("mMixScale"));
			mRevSetting.mPredelayScale = Float.parseFloat(mReverb
					.get("mPredelayScale"));
			mRevSetting.mSizeScale = Float.parseFloat(mReverb
					.get("mSizeScale"));
			mRevSetting.mWidthScale = Float.parseFloat(mReverb
					.get("mWidthScale"));
			mRevSetting.isActive = Boolean
					.parseBoolean(mReverb.get("isActive"));

		}

		if (allEqStrArray.length > 3) {

			String[] enhString = allEqStrArray[3].split(",");

			// "gain:N,isActive:B," is read as a map. A section with a single element is read as a
			// plain integer gain, and mEnhancerActive is left unchanged.
			if (enhString.length >= 2) {
				
				Map<String, String> enhMap = new HashMap<String, String>();
				for (i = 0; i < enhString.length; i++) {
					String[] enhData = enhString[i].split(":");
					enhMap.put(enhData[0], enhData[1]);
				}

				mEnhancer = Integer.parseInt(enhMap.get("gain"));
				mEnhancerActive = Boolean.parseBoolean(enhMap.get("isActive"));	
			}
			else{
				
				mEnhancer = Integer.parseInt(allEqStrArray[3]);
				
			}
			
		}

		// Returns false in every case; malformed input surfaces as an exception instead.
		return false;
	}

	/**
	 * The equalizer part already ends with "eqMax;", so the result has four ";"-terminated
	 * sections that perseSettingByString reads back.
	 */
	public String getSettingString() {
		return getEqualizerSettingString() + getReverbSettingString()
				+ getEnhancerSettingString();
	}

	public String getEqualizerSettingString() {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < mSetting.numBands; i++) {
			sb.append(i);
			sb.append(":");
			// A muted band writes its saved level, not the live 0.
			sb.append(mBandActive.get(i) && allActive ? mSetting.bandLevels[i]
					: mBandValue.get(i));
			sb.append(":");
			sb.append(mBandActive.get(i));
			sb.append(",");
		}
		sb.append(";");
		sb.append(eqMax);
		sb.append(";");
		return sb.toString();
	}

	public String getReverbSettingString() {
		return "mPredelayScale:" + mRevSetting.mPredelayScale + ",mDampScale:"
				+ mRevSetting.mDampScale + ",mMixScale:"
				+ mRevSetting.mMixScale + ",mSizeScale:"
				+ mRevSetting.mSizeScale + ",mWidthScale:"
				+ mRevSetting.mWidthScale + ",isActive:"
				+ mRevSetting.isActive + ",;";
	}

	public String getEnhancerSettingString() {
		return "gain:" + mEnhancer + ",isActive:" + mEnhancerActive + ",;";
	}

	/**
	 * Replaces the whole Settings without touching mBandActive or mBandValue.
	 */
	public void updateEqSetting(Equalizer.Settings setting) {
		mSetting = setting;
	}

	/**
	 * Copies fields instead of keeping the reference, so mRevSetting stays independent of the
	 * argument.
	 */
	public void updateRevSetting(ReverbSetting revSetting) {
		mRevSetting.isActive = revSetting.isActive;
		mRevSetting.mDampScale = revSetting.mDampScale;
		mRevSetting.mMixScale = revSetting.mMixScale;
		mRevSetting.mPredelayScale = revSetting.mPredelayScale;
		mRevSetting.mSizeScale = revSetting.mSizeScale;
		mRevSetting.mWidthScale = revSetting.mWidthScale;
	}

	public void changeBandActive(int band) {
		setBandActive(band, !mBandActive.get(band));
	}

	/**
	 * Switching a band on restores its saved level only while allActive is true; otherwise only
	 * the flag changes. Switching it off saves the live level only if the band was on, so a second
	 * off does not overwrite the saved value with 0. Example: live 300, off saves 300 and writes
	 * 0; on with allActive true writes 300 again.
	 */
	public void setBandActive(int band, boolean active) {
		if (active == true) {
			if (allActive) {
				mSetting.bandLevels[band] = (short) mBandValue.get(band);
			}

		} else {
			if (mBandActive.get(band))
				mBandValue.put(band, mSetting.bandLevels[band]);
			mSetting.bandLevels[band] = 0;
		}
		mBandActive.put(band, active);

		Log.d(TAG, "active " + active + " mSetting.bandLevels[band] "
				+ mSetting.bandLevels[band] + " mBandValue.get(band) "
				+ mBandValue.get(band));
	}

	/**
	 * Acts only when the state changes. Turning everything on writes each saved level back,
	 * including bands flagged inactive. Turning everything off saves the levels of active bands
	 * and then zeroes all of them. Per-band flags are left unchanged.
	 */
	public void allChangeBandActive(boolean active) {

		if (allActive != active) {

			for (int band = 0; band < mSetting.bandLevels.length; band++) {

				if (active == true) {
					mSetting.bandLevels[band] = (short) mBandValue.get(band);

				} else {
					if (mBandActive.get(band))
						mBandValue.put(band, mSetting.bandLevels[band]);
					mSetting.bandLevels[band] = 0;
				}

				Log.d(TAG, "active " + active + " mSetting.bandLevels[band] "
						+ mSetting.bandLevels[band] + " mBandValue.get(band) "
						+ mBandValue.get(band));

			}
			allActive = active;
		}

	}

	public boolean isAllBandActive() {
		return allActive;
	}

	public boolean isBandActive(int band) {
		return mBandActive.get(band);
	}

	/**
	 * Changes only the remembered level; the live Settings level changes later, when the band is
	 * restored.
	 */
	public void setBandValue(int band, int value) {
		mBandValue.put(band, value);
	}

	public short getBandValue(int band) {
		return (short) mBandValue.get(band);
	}

	public int getID() {
		return id;
	}

	public int getEqMax() {
		return eqMax;
	}

	public void setEqMax(int eqMax) {
		this.eqMax = eqMax;
	}

	public ReverbSetting getReverbSetting() {
		return mRevSetting;
	}

	/**
	 * Returns the raw string from a parsed reverb section, or null if no section held that key;
	 * updateRevSetting does not change it.
	 */
	public String getReverbValue(String key) {
		return mReverb.get(key);
	}

	public void setEnhancerGain(int gainVal) {
		mEnhancer = gainVal;
	}

	public int getEnhancerGain() {
		return mEnhancer;
	}

	public void setEnhancerActive(boolean active) {
		mEnhancerActive = active;
	}

	public boolean getEnhancerActive() {
		return mEnhancerActive;
	}

}
