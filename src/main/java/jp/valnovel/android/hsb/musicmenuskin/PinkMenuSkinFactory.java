/*
 * Supplies the pink skin's drawable resource ids for the music-list and talk-list menus. One fixed
 * R.drawable constant is returned per getter, and no state is held, so an instance can be reused
 * freely. The icons use _pink suffixes and the arrow uses a pink_ prefix. The menu and item
 * backgrounds fall back on the shared music_menu_bg and music_top_item_bg drawables. The class
 * plugs in wherever the interface is expected.
 */
package jp.valnovel.android.hsb.musicmenuskin;

import jp.valnovel.android.hsb.R;

/**
 * ピンク色スキン用メニューリソース
 */
public class PinkMenuSkinFactory implements MusicMenuSkinFactoryInterface {
    @Override
    public int getMenuMusicIcon() {
        return R.drawable.musiclistbutton_pink;
    }

    @Override
    public int getMenuOffVocalListIcon() {
        return R.drawable.offvocallistbutton_pink;
    }

    @Override
    public int getMenuLiveRecordingIcon() {
        return R.drawable.liverecordinglist_pink;
    }

    @Override
    public int getMenuLiveSetIcon() {
        return R.drawable.livesetlist_pink;
    }
    
    /**
     * Both background getters in this skin point to shared base drawables, not pink ones, so the
     * list backdrop looks the same as in most other skins.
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
        return R.drawable.pink_music_top_item_arrow;
    }
    
    @Override
    public int getMenuLiveListIcon() {
        return R.drawable.livelist_pink;
    }
    @Override
    public int getMenuAllIcon() {
        return R.drawable.talk_list_all_pink;
    }
    @Override
    public int getMenuMyRoomIcon() {
        return R.drawable.talk_list_myroom_pink;
    }
    @Override
    public int getMenuArtistIcon() {
        return R.drawable.talk_list_artist_pink;
    }
    @Override
    public int getMenuCircleIcon() {
        return R.drawable.talk_list_circle_pink;
    }    
    @Override
    public int getMenuFavoriteIcon() {
        return R.drawable.talk_list_favorite_pink;
    }
    @Override
    public int getSearchIcon() {
        return R.drawable.talktoolbarsearch_pink;
    }

    @Override
    public int getAddHomeIcon() {
        return R.drawable.talk_addhome_icon_pink;
    }

    @Override
    public int getMyHomeIcon() {
        return R.drawable.talk_myhome_icon_pink;
    }

    /**
     * The talk menu gets the pink talk-list background drawable here.
     */
    @Override
    public int getTalkMenuIcon() {
        return R.drawable.talk_list_bg_pink;
    }




}
