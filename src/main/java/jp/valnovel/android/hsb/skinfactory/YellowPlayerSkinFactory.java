package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

/**
 * Selected by PlayerSkinFactory.getSkin for SkinColor.YELLOW. It holds no state, so a new instance
 * on every call costs nothing.
 */
public class YellowPlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.yellow_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.yellow_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.yellow_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.yellow_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.yellow_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.yellow_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.yellow_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.yellow_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.yellow_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.yellow_volume_icon;
    }

    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.yellow_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.yellow_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.yellow_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.yellow_play;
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
    	return R.drawable.yellow_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_yellow_icon;
    }

    @Override
    public int getClockTextColor() {
        return Color.parseColor("#fece2e");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.yellow_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.yellow_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.yellow_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.yellow_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.yellow_shuffle_no;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_yellow;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_yellow;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_yellow;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_yellow_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_yellow;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_yellow_max;
    }
}
