/*
 * Supplies the white skin's drawable resource ids for the music-list and talk-list menus. Every
 * getter returns one fixed R.drawable constant with no state behind it, so results are stable
 * across calls and instances. The icons use a _white suffix and the arrow is
 * white_music_top_item_arrow. The menu and item backgrounds are the shared music_menu_bg and
 * music_top_item_bg drawables. The class works wherever the interface type is accepted.
 */
package jp.valnovel.android.hsb.musicmenuskin;

import jp.valnovel.android.hsb.R;

/**
 * 白色スキン用メニューリソース
 */
public class WhiteMenuSkinFactory implements MusicMenuSkinFactoryInterface {
    @Override
    public int getMenuMusicIcon() {
        return R.drawable.musiclistbutton_white;
    }
    
    @Override
    public int getMenuOffVocalListIcon() {
        return R.drawable.offvocallistbutton_white;
    }
    
    @Override
    public int getMenuLiveRecordingIcon() {
        return R.drawable.liverecordinglist_white;
    }
    
    @Override
    public int getMenuLiveSetIcon() {
        return R.drawable.livesetlist_white;
    }

    /**
     * The backgrounds are the shared base drawables, so only the icons and the arrow show this
     * skin's white colour.
     */
    @Override
    public int getMenuBg(){
        return R.drawable.music_menu_bg;
    }
    
    @Override
    public int getItemBg(){
        return R.drawable.music_top_item_bg;
    }
    
    @Override
    public int getItemArrow(){
        return R.drawable.white_music_top_item_arrow;
    }
    
    @Override
    public int getMenuLiveListIcon() {
        return R.drawable.livelist_white;
    }
    @Override
    public int getMenuAllIcon() {
        return R.drawable.talk_list_all_white;
    }
    @Override
    public int getMenuMyRoomIcon() {
        return R.drawable.talk_list_myroom_white;
    }
    @Override
    public int getMenuArtistIcon() {
        return R.drawable.talk_list_artist_white;
    }
    @Override
    public int getMenuCircleIcon() {
        return R.drawable.talk_list_circle_white;
    }    
    @Override
    public int getMenuFavoriteIcon() {
        return R.drawable.talk_list_favorite_white;
    }
    @Override
    public int getSearchIcon() {
        return R.drawable.talktoolbarsearch_white;
    }
    @Override
    public int getAddHomeIcon() {
        return R.drawable.talk_addhome_icon_white;
    }
    
    @Override
    public int getMyHomeIcon() {
        return R.drawable.talk_myhome_icon_white;
    }
    
    @Override
    public int getTalkMenuIcon() {
        // The talk menu gets the white talk-list background drawable here, not an icon resource.
        return R.drawable.talk_list_bg_white;
    }

}
