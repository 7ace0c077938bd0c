/*
 * Lists the drawable getters that each colour skin implements. Each returns an int R.drawable id
 * for one element of the music-list or talk-list menu, so screens can change skins by swapping the
 * implementation object.
 */
package jp.valnovel.android.hsb.musicmenuskin;

/**
 * 曲目リストメニューアイコンファクトリクラス
 */
public interface MusicMenuSkinFactoryInterface {
    
    /**
     * 全曲リストアイコン
     */
    public int getMenuMusicIcon();
    /**
     * OFF VOCALアイコン
     */
    public int getMenuOffVocalListIcon();
    /**
     * LIVE RECORDINGアイコン
     */
    public int getMenuLiveRecordingIcon();
    /**
     * LIVE SETアイコン
     */
    public int getMenuLiveSetIcon();
    /**
     * LIVEリストアイコン
     */
    public int getMenuLiveListIcon();

    /**
     * These talk-list category icons, the search icon, the home icons and the talk-menu drawable
     * have no Javadoc. Each still returns a drawable id.
     */
    public int getMenuAllIcon();
    public int getMenuMyRoomIcon();
    public int getMenuArtistIcon();
    public int getMenuCircleIcon();
    public int getMenuFavoriteIcon();
    public int getSearchIcon();

    public int getAddHomeIcon();
    public int getMyHomeIcon();
    public int getTalkMenuIcon();
    
    
    /**
     * リスト背景アイコン
     */
    public int getMenuBg();
    
    /**
     * 背景アイコン
     */
    public int getItemBg();
    /**
     * アイテム矢印アイコン
     */
    public int getItemArrow();
}
