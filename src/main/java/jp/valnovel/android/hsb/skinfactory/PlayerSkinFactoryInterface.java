/*
 * Declares the getters every player skin supplies, each returning an int: drawable IDs for icons,
 * seek bars, dividers, repeat, shuffle and praise states, plus color entries.
 */
package jp.valnovel.android.hsb.skinfactory;

public interface PlayerSkinFactoryInterface {

    int getClipId();

    int getEqId();

    int getHorizontalLineId();

    int getVerticalLineId();

    int getMuteId();

    int getNextId();

    int getPauseId();

    int getPrevId();

    int getShareId();

    int getVolumeId();

    int getVolumeProgressDrawableId();

    int getVolumeThumbId();

    int getPlayerProgressDrawableId();

    int getPlayerThumbId();

    int getPlayId();
    
    /**
     * The implementations shown return a color resource ID here, unlike getClockTextColor, which
     * returns a color value.
     */
    int getBackgroundColor();
    
    int getToolBarBgColor();
    
    int getClipedId();

    int getClockId();

    int getClockTextColor();

    int getRepeatNo();

    int getRepeatOne();

    int getRepeatAll();

    int getShuffleActive();

    int getShuffleNo();

    int getBlogPraiseBefore();

    int getBlogPraiseAlready();

    int getBlogPraiseMax();

    int getPhotoBookPraiseBefore();

    int getPhotoBookPraiseAlready();

    int getPhotoBookPraiseMax();
}
