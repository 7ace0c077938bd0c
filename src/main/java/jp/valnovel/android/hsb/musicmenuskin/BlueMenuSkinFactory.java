/*
 * Supplies the blue skin's drawable resource ids for the music-list and talk-list menus, one fixed
 * R.drawable constant per getter and no state. The four music-list icons, the menu and item
 * backgrounds and the item arrow use unsuffixed base drawables. The live-list, talk-list, search,
 * home and talk-menu ids use _blue variants. Because the class holds nothing, one instance can be
 * reused wherever the interface is expected.
 */
package jp.valnovel.android.hsb.musicmenuskin;

import jp.valnovel.android.hsb.R;

/**
 * 青色スキン用メニューリソース
 */
public class BlueMenuSkinFactory implements MusicMenuSkinFactoryInterface {
    @Override
    public int getMenuMusicIcon() {
        return R.drawable.musiclist_icon;
    }
    
    @Override
    public int getMenuOffVocalListIcon() {
        return R.drawable.off_vocal_list_icon;
    }
    
    @Override
    public int getMenuLiveRecordingIcon() {
        return R.drawable.live_recording_list_icon;
    }
    
    @Override
    public int getMenuLiveSetIcon() {
        return R.drawable.live_set_list_icon;
    }
    
    /**
     * The green, orange, pink, purple, white and yellow skins return these same music_menu_bg and
     * music_top_item_bg ids, so editing those drawables changes all of those skins.
     */
    @Override
    public int getMenuBg(){
        return R.drawable.music_menu_bg;
    }

    @Override
    public int getItemBg(){
        return R.drawable.music_top_item_bg;
    }
    
    /**
     * This is the only arrow id among the skins with no colour in its name.
     */
    @Override
    public int getItemArrow(){
        return R.drawable.music_top_item_arrow;
    }
    @Override
    public int getMenuLiveListIcon() {
        return R.drawable.livelist_blue;
    }
    @Override
    public int getMenuAllIcon() {
        return R.drawable.talk_list_all_blue;
    }
    @Override
    public int getMenuMyRoomIcon() {
        return R.drawable.talk_list_myroom_blue;
    }
    @Override
    public int getMenuArtistIcon() {
        return R.drawable.talk_list_artist_blue;
    }
    @Override
    public int getMenuCircleIcon() {
        return R.drawable.talk_list_circle_blue;
    }    
    @Override
    public int getMenuFavoriteIcon() {
        return R.drawable.talk_list_favorite_blue;
    }
    @Override
    public int getSearchIcon() {
        return R.drawable.talktoolbarsearch_blue;
    }

    @Override
    public int getAddHomeIcon() {
        return R.drawable.talk_addhome_icon_blue;
    }

    @Override
    public int getMyHomeIcon() {
        return R.drawable.talk_myhome_icon_blue;
    }

    @Override
    public int getTalkMenuIcon() {
        return R.drawable.talk_list_bg_blue;
    }

    
}
