/*
 * Supplies the blue-named set of Android resource IDs for the player screen, with one getter per
 * icon, divider, seek-bar part, repeat or shuffle state and praise image.
 * PlayerSkinFactory.getSkin returns a new instance of it for BLUE and from its default branch. No
 * fields are kept, so calls can come in any order.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

public class BluePlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.blue_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.blue_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.blue_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.blue_line_vertical;
    }

    @Override
    public int getMuteId() {
        return R.drawable.blue_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.blue_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.blue_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.blue_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.blue_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.blue_volume_icon;
    }

    /**
     * The seek-bar track image and its thumb are separate IDs, so a caller sets both; the player
     * seek bar getters below are split the same way.
     */
    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.blue_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.blue_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.blue_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.blue_play;
    }
    
    /**
     * These two return the same R.color IDs as every other skin shown here; they are resource IDs
     * to resolve, not ARGB values.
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
    	return R.drawable.blue_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_blue_icon;
    }

    /**
     * Parsed per call: "#00c6f4" has no alpha digits, so full alpha is added, giving 0xFF00C6F4;
     * PlayerSkinFactory.getContentColor uses the same hex for BLUE.
     */
    @Override
    public int getClockTextColor() {
        return Color.parseColor("#00c6f4");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.blue_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.blue_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.blue_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.blue_shuffle_active;
    }

    /**
     * Paired with getShuffleActive: one image for shuffle off and one for shuffle on.
     */
    @Override
    public int getShuffleNo() {
        return R.drawable.blue_shuffle_no;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_blue;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_blue;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_blue;
    }

    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_bule_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_bule;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_bule_max;
    }
}
