/*
 * Builds four fixed presets in the constructor, keyed by EFFECT_MODE: ARENA, SMALL_HALL, STUDIUM
 * and OUTDOOR. Each preset gets an EffectorSetting with a flat five-band equalizer and its own
 * reverb scales, plus a crowd-noise raw resource, a background drawable and an off/on button
 * drawable pair. The getters look up by mode; NONE is never registered. The tables belong to each
 * instance, but the selected mode and the active flag are static and shared by all instances.
 * clear() empties the tables, so later lookups find nothing.
 */
package jp.valnovel.android.hsb.media.effect;

import android.media.audiofx.Equalizer;

import java.util.HashMap;
import java.util.Map;

import jp.valnovel.android.hsb.R;

/**
 * 簡単モード専用の設定。（各エフェクト、音源、画面）一つのエフェクトモードが選択されたら、わかるようにしてる。
 * */
public class EasyModeEffectSetting {

    public enum EFFECT_MODE {
        NONE,
        ARENA,
        SMALL_HALL,
        STUDIUM,
        OUTDOOR
    }

    /**
     * Registered by the constructor for the four modes other than NONE.
     */
    private Map<EFFECT_MODE,EffectorSetting> easyModePreset=new HashMap<EFFECT_MODE,EffectorSetting>();
    private Map<EFFECT_MODE,Integer> easymodeCheer=new HashMap<EFFECT_MODE,Integer>();
    private Map<EFFECT_MODE,Integer> easymodeCheerImage=new HashMap<EFFECT_MODE,Integer>();
    private Map<EFFECT_MODE,Map<Boolean, Integer>> easymodeCheerButtonImage=new HashMap<EFFECT_MODE,Map<Boolean, Integer>>();

    /**
     * Static: a mode set through one instance is seen by all, and ARENA is the default until set.
     */
    private static EFFECT_MODE currentMode=EFFECT_MODE.ARENA;
    private static boolean isActive=false;

    public boolean isActive() {
        return isActive;
    }
    public void setActive(boolean isActive) {
        // Writes the static field, so the flag is shared across instances.
        EasyModeEffectSetting.isActive = isActive;
    }

    /**
     * モードの設定をクリアする
     * */
    public void clear(){
        easyModePreset.clear();
        easymodeCheer.clear();
        easymodeCheerImage.clear();
        easymodeCheerButtonImage.clear();
    }

    public EFFECT_MODE getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(EFFECT_MODE currentMode) {
        EasyModeEffectSetting.currentMode = currentMode;
    }

    public EasyModeEffectSetting() {
        // One equalizer and one reverb object serve as scratch for all four modes and are
        // overwritten before each put.
        Equalizer.Settings eqSet = new Equalizer.Settings();
        ReverbSetting revSetting = new ReverbSetting();

        // Five bands, all left at 0, so every mode gets a flat equalizer and the modes differ only
        // in reverb and assets.
        eqSet.numBands = 5;
        eqSet.bandLevels = new short[eqSet.numBands];

        try {

            // ARENA
            eqSet.curPreset = 1;
            eqSet.bandLevels[0] = 0;
            eqSet.bandLevels[1] = 0;
            eqSet.bandLevels[2] = 0;
            eqSet.bandLevels[3] = 0;
            eqSet.bandLevels[4] = 0;

            revSetting.isActive=true;
            revSetting.mPredelayScale 	= 0.691f;
            revSetting.mSizeScale 		= 0.877f;
            revSetting.mDampScale 		= 0.951f;
            revSetting.mWidthScale 		= 0.888f;
            revSetting.mMixScale 		= 0.911f;
            // The equalizer is copied by passing its toString form to the Settings string
            // constructor, and the reverb is passed through clone(), so each mode does not get the
            // scratch objects themselves.
            easyModePreset.put(EFFECT_MODE.ARENA,new EffectorSetting(1, "Arena", new Equalizer.Settings(eqSet.toString()), revSetting.clone(),0,1000));
            easymodeCheer.put(EFFECT_MODE.ARENA, R.raw.audience_arena30sec);
            easymodeCheerImage.put(EFFECT_MODE.ARENA, R.drawable.arena_bg);
            // Inner map keyed by button state: false gives the off drawable and true the on
            // drawable, selected by getEasymodeCheerButtonImage's isEnabled.
            easymodeCheerButtonImage.put(EFFECT_MODE.ARENA, new HashMap<Boolean, Integer>());
            easymodeCheerButtonImage.get(EFFECT_MODE.ARENA).put(false, R.drawable.arena_off);
            easymodeCheerButtonImage.get(EFFECT_MODE.ARENA).put(true, R.drawable.arena_on);

            // Small Hall
            eqSet.curPreset = 1;
            eqSet.bandLevels[0] = 0;
            eqSet.bandLevels[1] = 0;
            eqSet.bandLevels[2] = 0;
            eqSet.bandLevels[3] = 0;
            eqSet.bandLevels[4] = 0;

            revSetting.isActive=true;
            revSetting.mPredelayScale 	= 0.547f;
            revSetting.mSizeScale 		= 0.68f;
            revSetting.mDampScale 		= 0.352f;
            revSetting.mWidthScale 		= 0.42f;
            revSetting.mMixScale 		= 0.839f;
            easyModePreset.put(EFFECT_MODE.SMALL_HALL,new EffectorSetting(2, "SmallHall", new Equalizer.Settings(eqSet.toString()), revSetting.clone(),0,1000));
            easymodeCheer.put(EFFECT_MODE.SMALL_HALL, R.raw.audience_smallhall30sec);
            easymodeCheerImage.put(EFFECT_MODE.SMALL_HALL, R.drawable.smallhall_bg);
            easymodeCheerButtonImage.put(EFFECT_MODE.SMALL_HALL, new HashMap<Boolean, Integer>());
            easymodeCheerButtonImage.get(EFFECT_MODE.SMALL_HALL).put(false, R.drawable.smallhall_off);
            easymodeCheerButtonImage.get(EFFECT_MODE.SMALL_HALL).put(true, R.drawable.smallhall_on);

            // Stdium
            eqSet.curPreset = 1;
            eqSet.bandLevels[0] = 0;
            eqSet.bandLevels[1] = 0;
            eqSet.bandLevels[2] = 0;
            eqSet.bandLevels[3] = 0;
            eqSet.bandLevels[4] = 0;

            revSetting.isActive=true;
            revSetting.mPredelayScale 	= 0.407f;
            revSetting.mSizeScale 		= 0.797f;
            revSetting.mDampScale 		= 0.267f;
            revSetting.mWidthScale 		= 0.633f;
            revSetting.mMixScale 		= 1.0f;
            easyModePreset.put(EFFECT_MODE.STUDIUM,new EffectorSetting(3, "Stdium", new Equalizer.Settings(eqSet.toString()), revSetting.clone(),0,1000));
            easymodeCheer.put(EFFECT_MODE.STUDIUM, R.raw.audience_stadium30sec);
            easymodeCheerImage.put(EFFECT_MODE.STUDIUM, R.drawable.stadium_bg);
            easymodeCheerButtonImage.put(EFFECT_MODE.STUDIUM, new HashMap<Boolean, Integer>());
            easymodeCheerButtonImage.get(EFFECT_MODE.STUDIUM).put(false, R.drawable.stadium_off);
            easymodeCheerButtonImage.get(EFFECT_MODE.STUDIUM).put(true, R.drawable.stadium_on);

            // Outdoor
            eqSet.curPreset = 1;
            eqSet.bandLevels[0] = 0;
            eqSet.bandLevels[1] = 0;
            eqSet.bandLevels[2] = 0;
            eqSet.bandLevels[3] = 0;
            eqSet.bandLevels[4] = 0;

            revSetting.isActive=true;
            revSetting.mPredelayScale 	= 0.188f;
            revSetting.mSizeScale 		= 0.848f;
            revSetting.mDampScale 		= 0.504f;
            revSetting.mWidthScale 		= 0.182f;
            revSetting.mMixScale 		= 0.975f;
            easyModePreset.put(EFFECT_MODE.OUTDOOR,new EffectorSetting(4, "Outdoor", new Equalizer.Settings(eqSet.toString()), revSetting.clone(),0,1000));
            easymodeCheer.put(EFFECT_MODE.OUTDOOR, R.raw.audience_outdoor30sec);
            easymodeCheerImage.put(EFFECT_MODE.OUTDOOR, R.drawable.outdoor_bg);
            easymodeCheerButtonImage.put(EFFECT_MODE.OUTDOOR, new HashMap<Boolean, Integer>());
            easymodeCheerButtonImage.get(EFFECT_MODE.OUTDOOR).put(false, R.drawable.outdoor_off);
            easymodeCheerButtonImage.get(EFFECT_MODE.OUTDOOR).put(true, R.drawable.outdoor_on);


        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * エフェクトモードとそのエフェクト設定を返す
     * NONEが渡された場合はnullを返す
     */
    public EffectorSetting getEasyModePreset(EFFECT_MODE effectMode){
        // Also returns null for any mode after clear().
        return easyModePreset.get(effectMode);
    }

    public int getEasymodeCheer(EFFECT_MODE effectMode){
        // The Integer is auto-unboxed, so NONE, or any mode after clear(), throws
        // NullPointerException rather than returning a value.
        return easymodeCheer.get(effectMode);
    }
    public int getEasymodeCheerImage(EFFECT_MODE effectMode){
        return easymodeCheerImage.get(effectMode);
    }
    public int getEasymodeCheerButtonImage(EFFECT_MODE effectMode,boolean isEnabled){
        // Two lookups: mode first, then button state; an unregistered mode fails on the inner get
        // with NullPointerException.
        return easymodeCheerButtonImage.get(effectMode).get(isEnabled);
    }
}
