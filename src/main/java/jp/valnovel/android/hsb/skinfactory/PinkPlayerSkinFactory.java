/*
 * Supplies the pink-named set of player skin resources: icons for transport, mute, volume, share,
 * clip, equalizer and clock, seek-bar tracks and thumbs, divider lines, repeat and shuffle states,
 * and praise images. Every getter returns a fixed value and the class has no fields, so any
 * instance is equivalent; PlayerSkinFactory.getSkin builds one when PINK is the current color.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

public class PinkPlayerSkinFactory implements PlayerSkinFactoryInterface {

    /**
     * getClipId and getClipedId name two different clip images; the caller chooses between them.
     */
    @Override
    public int getClipId() {
        return R.drawable.pink_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.pink_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.pink_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.pink_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.pink_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.pink_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.pink_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.pink_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.pink_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.pink_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.pink_volume_progress_seek_img;
    }

    /**
     * Thumb for the volume seek bar; the track comes from getVolumeProgressDrawableId.
     */
    @Override
    public int getVolumeThumbId() {
        return R.drawable.pink_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.pink_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.pink_play;
    }
    
    /**
     * These return R.color IDs, not ARGB ints, so they must pass through the app resources before
     * reaching a view.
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
    	return R.drawable.pink_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_pink_icon;
    }

    /**
     * Parsed each call from a six-digit hex, so alpha 0xFF is added: "#f04f70" gives 0xFFF04F70,
     * the same hex PlayerSkinFactory.getContentColor uses for PINK.
     */
    @Override
    public int getClockTextColor() {
        return Color.parseColor("#f04f70");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.pink_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.pink_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.pink_repeat_all;
    }

    /**
     * Shuffle has two images, active and none; the caller picks one by its shuffle state.
     */
    @Override
    public int getShuffleActive() {
        return R.drawable.pink_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.pink_shuffle_no;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_pink;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_pink;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_pink;
    }

    /**
     * Photo-book praise follows the blog praise order: before, already and max.
     */
    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_pink_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_pink;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_pink_max;
    }
}
