/*
 * Supplies the black skin's drawable resource ids for the music-list and talk-list menus. Each
 * getter returns one fixed R.drawable constant and the class keeps no state, so any instance gives
 * the same answers on every call. Almost every id carries a _black suffix. Callers that hold the
 * interface type can swap this class for another colour's factory to recolour the whole menu at
 * once.
 */
package jp.valnovel.android.hsb.musicmenuskin;

import jp.valnovel.android.hsb.R;

/**
 * 黒色スキン用メニューリソース
 */
public class BlackMenuSkinFactory implements MusicMenuSkinFactoryInterface {
    @Override
    public int getMenuMusicIcon() {
        return R.drawable.musiclistbutton_black;
    }
    
    @Override
    public int getMenuOffVocalListIcon() {
        return R.drawable.offvocallistbutton_black;
    }
    
    @Override
    public int getMenuLiveRecordingIcon() {
        return R.drawable.liverecordinglist_black;
    }
    
    @Override
    public int getMenuLiveSetIcon() {
        return R.drawable.livesetlist_black;
    }

    /**
     * This returns the same drawable as getItemBg, so in this skin the list and its items share
     * one black background. The other skins split these into music_menu_bg and music_top_item_bg.
     */
    @Override
    public int getMenuBg(){
        return R.drawable.musiclist_item_black_bg;
    }

    @Override
    public int getItemBg(){
        return R.drawable.musiclist_item_black_bg;
    }
    
    /**
     * The arrow drawn on each list item is the black variant, matched to the black item background
     * above.
     */
    @Override
    public int getItemArrow(){
        return R.drawable.black_music_top_item_arrow;
    }
    
    @Override
    public int getMenuLiveListIcon() {
        return R.drawable.livelist_black;
    }
    @Override
    public int getMenuAllIcon() {
        return R.drawable.talk_list_all_black;
    }
    @Override
    public int getMenuMyRoomIcon() {
        return R.drawable.talk_list_myroom_black;
    }
    @Override
    public int getMenuArtistIcon() {
        return R.drawable.talk_list_artist_black;
    }
    @Override
    public int getMenuCircleIcon() {
        return R.drawable.talk_list_circle_black;
    }    
    @Override
    public int getMenuFavoriteIcon() {
        return R.drawable.talk_list_favorite_black;
    }
    @Override
    public int getSearchIcon() {
        return R.drawable.talktoolbarsearch_black;
    }

    @Override
    public int getAddHomeIcon() {
        return R.drawable.talk_addhome_icon_black;
    }

    @Override
    public int getMyHomeIcon() {
        return R.drawable.talk_myhome_icon_black;
    }

    /**
     * The talk menu gets the black talk-list background drawable here and not a separate icon
     * resource.
     */
    @Override
    public int getTalkMenuIcon() {
        return R.drawable.talk_list_bg_black;
    }
}
