/*
 * Supplies the green skin's drawable resource ids for the music-list and talk-list menus. Every
 * getter returns one fixed R.drawable constant, and no state is kept between calls. Most ids are
 * green variants with a _green suffix or a green_ prefix. The menu and item backgrounds are the
 * shared music_menu_bg and music_top_item_bg drawables also used by several other skins. An
 * instance can stand in anywhere the interface is expected.
 */
package jp.valnovel.android.hsb.musicmenuskin;

import jp.valnovel.android.hsb.R;

/**
 * 緑色スキン用メニューリソース
 */
public class GreenMenuSkinFactory implements MusicMenuSkinFactoryInterface {
    @Override
    public int getMenuMusicIcon() {
        return R.drawable.musiclistbutton_green;
    }

    @Override
    public int getMenuOffVocalListIcon() {
        return R.drawable.offvocallistbutton_green;
    }

    @Override
    public int getMenuLiveRecordingIcon() {
        return R.drawable.liverecordinglist_green;
    }

    @Override
    public int getMenuLiveSetIcon() {
        return R.drawable.livesetlist_green;
    }

    /**
     * The backgrounds come from the shared base drawables, so only the icons and the arrow carry
     * this skin's colour.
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
     * The arrow id uses a green_ prefix instead of the _green suffix used by the icons.
     */
    @Override
    public int getItemArrow(){
        return R.drawable.green_music_top_item_arrow;
    }
    
    @Override
    public int getMenuLiveListIcon() {
        return R.drawable.livelist_green;
    }
    @Override
    public int getMenuAllIcon() {
        return R.drawable.talk_list_all_green;
    }
    @Override
    public int getMenuMyRoomIcon() {
        return R.drawable.talk_list_myroom_green;
    }
    @Override
    public int getMenuArtistIcon() {
        return R.drawable.talk_list_artist_green;
    }
    @Override
    public int getMenuCircleIcon() {
        return R.drawable.talk_list_circle_green;
    }    
    @Override
    public int getMenuFavoriteIcon() {
        return R.drawable.talk_list_favorite_green;
    }
    @Override
    public int getSearchIcon() {
        return R.drawable.talktoolbarsearch_green;
    }

    @Override
    public int getAddHomeIcon() {
        return R.drawable.talk_addhome_icon_green;
    }

    @Override
    public int getMyHomeIcon() {
        return R.drawable.talk_myhome_icon_green;
    }

    @Override
    public int getTalkMenuIcon() {
        return R.drawable.talk_list_bg_green;
    }

    

}
