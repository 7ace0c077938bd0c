/*
 * Supplies the player screen's skin as fixed Android resource IDs for icons, divider lines, seek
 * bars, repeat and shuffle states and praise buttons, mostly from the white-named drawables. It
 * keeps no state, so any instance gives the same answers in any call order. Most getters return
 * R.drawable or R.color IDs that a caller must still resolve, but getClockTextColor returns a
 * finished ARGB color int.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

/**
 * PlayerSkinFactory.getSkin builds a fresh instance of this class on each call rather than caching
 * one.
 */
public class BlackPlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.white_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.white_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.white_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.white_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.white_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.white_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.white_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.white_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.white_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.white_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.white_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.white_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.white_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.white_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.white_play;
    }
    
    /**
     * Returns a color resource ID, not a color value, so it must be resolved through the app
     * resources before it can be used as an ARGB int.
     */
    @Override
    public int getBackgroundColor() {
    	return R.color.white;
    }
    
    @Override
    public int getToolBarBgColor() {
    	return R.color.white_xx;
    }
    
    @Override
    public int getClipedId() {
    	return R.drawable.white_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_white_icon;
    }

    /**
     * Parsed at call time; a six-digit string gets full alpha, so "#000000" yields 0xFF000000,
     * opaque black.
     */
    @Override
    public int getClockTextColor() {
        return Color.parseColor("#000000");
    }

    /**
     * One image per repeat mode (none, one, all); the caller picks the one that matches its
     * current mode.
     */
    @Override
    public int getRepeatNo() {
        return R.drawable.white_repeat_none;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.white_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.white_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.white_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.white_shuffle_none;
    }

    /**
     * Blog praise images come in three states (before, already and max), and here they come from
     * the black-named set.
     */
    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_black;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_black;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_black;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_white_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_white;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_white_max;
    }
}
