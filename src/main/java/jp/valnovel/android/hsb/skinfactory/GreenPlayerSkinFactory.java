/*
 * Supplies the green-named set of Android resource IDs that skin the player screen: transport
 * buttons, volume and progress seek bars, divider lines, clock, repeat and shuffle states, and two
 * three-step praise sets. The class is stateless and each getter returns a constant, so instances
 * are interchangeable and PlayerSkinFactory.getSkin can build a new one each time GREEN is
 * current.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

public class GreenPlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.green_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.green_eq_icon;
    }

    /**
     * Horizontal and vertical dividers are separate resources, so each orientation is looked up on
     * its own.
     */
    @Override
    public int getHorizontalLineId() {
        return R.drawable.green_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.green_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.green_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.green_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.green_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.green_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.green_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.green_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.green_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.green_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.green_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.green_play;
    }
    
    /**
     * Returns R.color IDs rather than colors; resolve them through the app resources before
     * handing them to a view as ARGB values.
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
    	return R.drawable.green_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_green_icon;
    }

    /**
     * The only getter here that yields a color value: "#01a479" parses to 0xFF01A479, the same as
     * the GREEN entry of PlayerSkinFactory.getContentColor.
     */
    @Override
    public int getClockTextColor() {
        return Color.parseColor("#01a479");
    }

    /**
     * Three repeat images, for no repeat, repeat one and repeat all; a caller picks the one that
     * matches its repeat mode.
     */
    @Override
    public int getRepeatNo() {
        return R.drawable.green_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.green_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.green_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.green_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.green_shuffle_no;
    }

    /**
     * The blog and photo-book praise sets each give before, already and max images, in that order.
     */
    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_green;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_green;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_green;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_green_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_green;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_green_max;
    }
}
