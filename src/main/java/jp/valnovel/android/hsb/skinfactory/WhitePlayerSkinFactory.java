package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

/**
 * Selected by PlayerSkinFactory.getSkin for SkinColor.BLACK, the mirror of BlackPlayerSkinFactory:
 * every drawable it returns comes from the black_ set, and the clock text is white.
 */
public class WhitePlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.black_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.black_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.black_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.black_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.black_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.black_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.black_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.black_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.black_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.black_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.black_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.black_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.black_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.black_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.black_play;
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
    	return R.drawable.black_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_black_icon;
    }

    @Override
    public int getClockTextColor() {
        return Color.parseColor("#ffffff");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.black_repeat_none;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.black_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.black_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.black_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.black_shuffle_none;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_white;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_white;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_white;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_black_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_black;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_black_max;
    }
}
