/*
 * Maps every skin element to a purple resource through a fixed return value. The getters read no
 * fields and take no arguments, so results never change between calls. Most return R.drawable ids,
 * two return R.color ids and one returns a colour value itself.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

/**
 * Selected by PlayerSkinFactory.getSkin for SkinColor.PURPLE. It holds no state, so a new instance
 * on every call costs nothing.
 */
public class PurplePlayerSkinFactory implements PlayerSkinFactoryInterface {

    /**
     * Drawable getters give resource ids, which the caller resolves against its resources to load
     * the image.
     */
    @Override
    public int getClipId() {
        return R.drawable.purple_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.purple_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.purple_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.purple_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.purple_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.purple_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.purple_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.purple_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.purple_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.purple_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.purple_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.purple_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.purple_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.purple_play;
    }
    
    /**
     * A colour resource id, not a colour: unlike getClockTextColor, it must be resolved through
     * the resources before use.
     */
    @Override
    public int getBackgroundColor() {
    	return R.color.white;
    }
    
    @Override
    public int getToolBarBgColor() {
    	return R.color.white_xx;
    }
    
    /**
     * Pairs with getClipId, returning the cliped variant of the clip icon.
     */
    @Override
    public int getClipedId() {
    	return R.drawable.purple_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_purple_icon;
    }

    @Override
    public int getClockTextColor() {
        // Already an ARGB value: parseColor adds full alpha to a six-digit string, so this returns
        // 0xFFA051CE.
        return Color.parseColor("#a051ce");
    }

    /**
     * Three repeat drawables, one per repeat state; the caller picks the getter for the current
     * mode.
     */
    @Override
    public int getRepeatNo() {
        return R.drawable.purple_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.purple_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.purple_repeat_all;
    }

    /**
     * Two shuffle drawables, for shuffle on and off.
     */
    @Override
    public int getShuffleActive() {
        return R.drawable.purple_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.purple_shuffle_no;
    }

    /**
     * Blog and photo book each have three praise drawables, for before, already and max; the two
     * sets are chosen separately.
     */
    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_purple;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_purple;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_purple;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_purple_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_purple;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_purple_max;
    }
}
