package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

/**
 * Selected by PlayerSkinFactory.getSkin for SkinColor.RED. It holds no state, so a new instance
 * on every call costs nothing.
 */
public class RedPlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.red_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.red_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.red_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.red_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.red_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.red_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.red_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.red_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.red_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.red_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.red_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.red_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.red_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.red_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.red_play;
    }
    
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
    	return R.drawable.red_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_red_icon;
    }

    @Override
    public int getClockTextColor() {
        return Color.parseColor("#d71414");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.red_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.red_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.red_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.red_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.red_shuffle_no;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_red;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_red;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_red;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_red_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_red;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_red_max;
    }
}
