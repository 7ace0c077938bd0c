/*
 * Supplies the orange-named Android resource IDs for the player skin. Each getter returns one
 * constant drawable or color resource, except the clock text color, which is parsed. Because no
 * state is held, PlayerSkinFactory.getSkin can hand out a fresh instance for ORANGE, and callers
 * may query it in any order.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;

public class OrangePlayerSkinFactory implements PlayerSkinFactoryInterface {

    @Override
    public int getClipId() {
        return R.drawable.orange_clip_icon;
    }

    @Override
    public int getEqId() {
        return R.drawable.orange_eq_icon;
    }

    @Override
    public int getHorizontalLineId() {
        return R.drawable.orange_line_horizontal;
    }

    @Override
    public int getVerticalLineId() {
        return R.drawable.orange_line_vertical;
    }

    /**
     * Mute and volume icons are separate IDs; the caller decides which one to show.
     */
    @Override
    public int getMuteId() {
        return R.drawable.orange_mute_icon;
    }

    @Override
    public int getNextId() {
        return R.drawable.orange_next;
    }

    @Override
    public int getPauseId() {
        return R.drawable.orange_pause;
    }

    @Override
    public int getPrevId() {
        return R.drawable.orange_prev;
    }

    @Override
    public int getShareId() {
        return R.drawable.orange_share_icon;
    }

    @Override
    public int getVolumeId() {
        return R.drawable.orange_volume_icon;
    }

    /**
     * Track image for the volume seek bar; its thumb comes from getVolumeThumbId, and the player
     * seek bar has the same pair.
     */
    @Override
    public int getVolumeProgressDrawableId() {
        return R.drawable.orange_volume_progress_seek_img;
    }

    @Override
    public int getVolumeThumbId() {
        return R.drawable.orange_volume_progress_thumb;
    }

    @Override
    public int getPlayerProgressDrawableId() {
        return R.drawable.orange_play_progress_seek_img;
    }

    @Override
    public int getPlayerThumbId() {
        return R.drawable.blue_play_progress_thumb;
    }

    @Override
    public int getPlayId() {
        return R.drawable.orange_play;
    }
    
    /**
     * Both return R.color IDs, the same two as the other skins shown; they must be resolved to
     * colors before use.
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
    	return R.drawable.orange_cliped_icon;
    }

    @Override
    public int getClockId() {
        return R.drawable.mradio_clock_orange_icon;
    }

    /**
     * Parsed on each call; "#ec4b21" has six digits, so alpha 0xFF is added, giving 0xFFEC4B21,
     * the same hex as ORANGE in PlayerSkinFactory.getContentColor.
     */
    @Override
    public int getClockTextColor() {
        return Color.parseColor("#ec4b21");
    }

    @Override
    public int getRepeatNo() {
        return R.drawable.orange_repeat_no;
    }

    @Override
    public int getRepeatOne() {
        return R.drawable.orange_repeat_one;
    }

    @Override
    public int getRepeatAll() {
        return R.drawable.orange_repeat_all;
    }

    @Override
    public int getShuffleActive() {
        return R.drawable.orange_shuffle_active;
    }

    @Override
    public int getShuffleNo() {
        return R.drawable.orange_shuffle_no;
    }

    @Override
    public int getBlogPraiseBefore() {
        return R.drawable.praise_before_orange;
    }

    @Override
    public int getBlogPraiseAlready() {
        return R.drawable.praise_already_orange;
    }

    @Override
    public int getBlogPraiseMax() {
        return R.drawable.praise_max_orange;
    }

    /**
     * Photo-book praise images for the before, already and max states, in the same order as the
     * blog praise getters above.
     */
    @Override
    public int getPhotoBookPraiseBefore() {
        return R.drawable.thumbs_orenge_d;
    }

    @Override
    public int getPhotoBookPraiseAlready() {
        return R.drawable.thumbs_orenge;
    }

    @Override
    public int getPhotoBookPraiseMax() {
        return R.drawable.thumbs_orenge_max;
    }
}
