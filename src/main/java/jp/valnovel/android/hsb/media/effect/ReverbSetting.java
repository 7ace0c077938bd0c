/*
 * Holds five reverb scale values and an on/off flag, shared by EffectorSetting's text form and
 * ReverbEngine's parameter mapping. toString gives a readable dump and clone returns a
 * field-by-field copy.
 */
package jp.valnovel.android.hsb.media.effect;

public class ReverbSetting implements Cloneable {

	/**
	 * プリディレイのスケール
	 */
	public float mPredelayScale = 0.0f;

	/**
	 * 大きさのスケール
	 */
	public float mSizeScale = 0.0f;

	/**
	 * 減衰のスケール
	 */
	public float mDampScale = 0.0f;

	/**
	 * 密度のスケール
	 */
	public float mWidthScale = 0.0f;

	/**
	 * ミックスのスケール
	 */
	public float mMixScale = 0.0f;

	/**
	 * 設定ＯＮOFF
	 */
	public boolean isActive = false;

	@Override
	public String toString() {
		return "mPredelayScale:" + mPredelayScale + " mSizeScale:" + mSizeScale
				+ " mDampScale:" + mDampScale + " mWidthScale:" + mWidthScale
				+ " mMixScale:" + mMixScale + " isActive:" + isActive;
	}

	@Override
	public ReverbSetting clone() throws CloneNotSupportedException {
		// Object.clone already copies every field, and all of them are primitive, so the copy
		// shares no state with the original.
		ReverbSetting setting = (ReverbSetting) super.clone();
		setting.isActive = this.isActive;
		setting.mDampScale = this.mDampScale;
		setting.mMixScale = this.mMixScale;
		setting.mPredelayScale = this.mPredelayScale;
		setting.mSizeScale = this.mSizeScale;
		setting.mWidthScale = this.mWidthScale;
		return setting;

	}

}
