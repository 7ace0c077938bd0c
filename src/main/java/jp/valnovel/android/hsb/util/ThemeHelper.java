/*
 * Maps one shared theme choice to colors, header and icon drawables, and a music-menu skin
 * factory. A lazily created singleton holds curThemeId; callers store a theme with setCurThemeId,
 * and each color, icon and skin getter switches on that field anew on every call, so a theme
 * change shows up on the next call with nothing cached. Colors come back as packed ARGB ints from
 * Color.parseColor and drawables as R.drawable ids, and some getters leave 0 for themes they don't
 * set. setCurThemeId must run before any of these getters, because a Java switch on a null enum
 * throws NullPointerException.
 */
package jp.valnovel.android.hsb.util;

import android.graphics.Color;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.musicmenuskin.BlackMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.BlueMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.GreenMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.MusicMenuSkinFactoryInterface;
import jp.valnovel.android.hsb.musicmenuskin.OrangeMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.PinkMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.PurpleMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.WhiteMenuSkinFactory;
import jp.valnovel.android.hsb.musicmenuskin.YellowMenuSkinFactory;

/**
 * Theme helper: colors, icons and skins of the current theme.
 */

public class ThemeHelper {

    /**
     * Holds the one shared instance once getInstance has run; being static, it keeps the chosen
     * theme for every caller in the process.
     */
    private static ThemeHelper themeHelper = null;

    /**
     * There are nine themes. RED is the one that several getters handle with an empty case or
     * leave out, so it gets each method's starting value.
     */
    public static enum ThemeColor {
        BLACK, BLUE, GREEN, ORANGE, PINK, PURPLE, YELLOW, WHITE, RED
    }

    /**
     * Every call after the first returns the same object, and the private constructor blocks any
     * other instance, so curThemeId acts as global state.
     */
    public static ThemeHelper getInstance() {
        if (themeHelper != null) {
            return themeHelper;
        } else {
            themeHelper = new ThemeHelper();
            return themeHelper;
        }
    }

    /**
     * Null until setCurThemeId is called; no default theme is assigned anywhere.
     */
    private ThemeColor curThemeId;

    /**
     * Creates a new instance of ThemeHelper.
     */
    private ThemeHelper() {
    }

    /**
     * getCurThemeId: the current theme
     *
     * @return the curThemeId
     */
    public ThemeColor getCurThemeId() {
        return curThemeId;
    }

    /**
     * setCurThemeId: the current theme to set
     *
     * @param curThemeId
     *            the curThemeId to set
     */
    public void setCurThemeId(ThemeColor curThemeId) {
        // Only stores the value; the getters read it on their next call.
        this.curThemeId = curThemeId;
    }

    /**
     * getThemeColor: theme color
     */
    public int getThemeColor() {
        // This stays 0 only when no case matches; every current enum constant has a case here, so
        // the default branch is never reached.
        int color = 0;
        switch (curThemeId) {
            // BLACK and WHITE take opposite values here and in getHeaderBgColor: BLACK gets
            // "#ffffff" here but "#000000" as header background, and WHITE the reverse. The other
            // seven themes use the same value in both methods.
            case BLACK:
                color = Color.parseColor("#ffffff");
                break;
            case BLUE:
                color = Color.parseColor("#00c6f4");
                break;
            case GREEN:
                color = Color.parseColor("#01a479");
                break;
            case ORANGE:
                color = Color.parseColor("#ec4b21");
                break;
            case PINK:
                color = Color.parseColor("#f04f70");
                break;
            case PURPLE:
                color = Color.parseColor("#a051ce");
                break;
            case YELLOW:
                color = Color.parseColor("#fece2e");
                break;
            case WHITE:
                color = Color.parseColor("#000000");
                break;
            case RED:
                color = Color.parseColor("#d71414");
                break;
            default:
                break;
        }

        return color;
    }

    /**
     * getHeaderBgColor: header background color
     */
    public int getHeaderBgColor() {
        // Matches getThemeColor for every theme except BLACK and WHITE, whose values are swapped.
        int color = 0;
        switch (curThemeId) {
            case BLACK:
                color = Color.parseColor("#000000");
                break;
            case BLUE:
                color = Color.parseColor("#00c6f4");
                break;
            case GREEN:
                color = Color.parseColor("#01a479");
                break;
            case ORANGE:
                color = Color.parseColor("#ec4b21");
                break;
            case PINK:
                color = Color.parseColor("#f04f70");
                break;
            case PURPLE:
                color = Color.parseColor("#a051ce");
                break;
            case YELLOW:
                color = Color.parseColor("#fece2e");
                break;
            case WHITE:
                color = Color.parseColor("#ffffff");
                break;
            case RED:
                color = Color.parseColor("#d71414");
                break;
            default:
                break;
        }

        return color;
    }

    /**
     * getThemeHeader: theme header drawable
     */
    public int getThemeHeader() {
        // Each of the nine themes maps to its own header drawable, so 0 comes back only through
        // the default branch.
        int headerId = 0;
        switch (curThemeId) {
            case BLACK:
                headerId = R.drawable.black_header;
                break;
            case BLUE:
                headerId = R.drawable.blue_header;
                break;
            case GREEN:
                headerId = R.drawable.green_header;
                break;
            case ORANGE:
                headerId = R.drawable.orange_header;
                break;
            case PINK:
                headerId = R.drawable.pink_header;
                break;
            case PURPLE:
                headerId = R.drawable.purple_header;
                break;
            case YELLOW:
                headerId = R.drawable.yellow_header;
                break;
            case WHITE:
                headerId = R.drawable.white_header;
                break;
            case RED:
                headerId = R.drawable.red_header;
                break;
            default:
                break;
        }
        return headerId;
    }

    /**
     * getTitleColor: title text color
     */
    public int getTitleColor() {
        // WHITE and RED have empty cases and return 0, a packed ARGB value whose alpha is zero.
        int color = 0;
        switch (curThemeId) {
            case BLACK:
                color = Color.parseColor("#FFFFFF");
                break;
            case BLUE:
            case GREEN:
            case ORANGE:
            case PINK:
            case PURPLE:
            case YELLOW:
                color = Color.parseColor("#000000");
                break;
            case WHITE:
                break;
            case RED:
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * getMenuTextColor: menu text color
     */
    public int getMenuTextColor() {
        // Starts at "#ffffff" so that RED, whose case is empty, keeps it. Only BLACK gets
        // "#000000", and the case for the other seven assigns the same starting value again.
        int color = Color.parseColor("#ffffff");
        switch (curThemeId) {
            case BLACK:
                color = Color.parseColor("#000000");
                break;
            case RED:
                break;
            case BLUE:
            case GREEN:
            case ORANGE:
            case PINK:
            case PURPLE:
            case YELLOW:
            case WHITE:
                color = Color.parseColor("#ffffff");
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * getMenuBgColor: menu background color
     */
    public int getMenuBgColor() {
        // RED falls through and returns 0. parseColor accepts the eight-digit #AARRGGBB form, and
        // both values here have an alpha byte below ff, so both backgrounds are partly
        // transparent.
        int color = 0;
        switch (curThemeId) {
            case BLACK:
                color = Color.parseColor("#bb000000");
                break;
            case BLUE:
            case GREEN:
            case ORANGE:
            case PINK:
            case PURPLE:
            case YELLOW:
            case WHITE:
                color = Color.parseColor("#E6FAFAFA");
                break;
            case RED:
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * getRankingIcon: ranking icon drawable
     */
    public int getRankingIcon() {
        // Starts with the white icon, and only BLACK swaps to the black one. This is the reverse
        // of the icon getters below, which swap only for WHITE.
        int iconId = R.drawable.ranking_icon_white;
        switch (curThemeId) {
            case BLACK:
                iconId = R.drawable.ranking_icon_black;
                break;
            case RED:
                break;

            default:
                break;
        }
        return iconId;
    }

    /**
     * getMenuIcon: menu icon drawable
     */
    public int getMenuIcon() {
        // Only WHITE gets the black variant. BLACK, RED and the rest keep the white icon.
        int iconId = R.drawable.menu_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.menu_black;
                break;
            case RED:
                break;
            default:
                break;
        }
        return iconId;
    }

    /**
     * getRoomEditIcon: room edit icon drawable
     */
    public int getRoomEditIcon() {
        // Same rule as getMenuIcon: white by default, black only for WHITE.
        int iconId = R.drawable.room_edit_icon_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.room_edit_icon_black;
                break;
            case RED:
                break;
            default:
                break;
        }
        return iconId;
    }

    /**
     * getMapSpotSearchIcon: map spot search icon drawable
     */
    public int getMapSpotSearchIcon() {
        // RED's empty case behaves like default, so it keeps the white search icon.
        int iconId = R.drawable.map_spot_search_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.map_spot_search_black;
                break;
            case RED:
                break;

            default:
                break;
        }
        return iconId;
    }

    /**
     * getMapFriendsIcon: map friends icon drawable
     */
    public int getMapFriendsIcon() {
        // Only WHITE changes the id here; every other theme keeps the white friends icon.
        int iconId = R.drawable.map_friends_icon_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.map_friends_icon_black;
                break;
            case RED:
                break;
            default:
                break;
        }
        return iconId;
    }

    /**
     * getMapLocationIcon: map location icon drawable
     */
    public int getMapLocationIcon() {
        // Only WHITE changes the id here; every other theme keeps the white location icon.
        int iconId = R.drawable.map_location_icon_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.map_location_icon_black;
                break;
            case RED:
                break;

            default:
                break;
        }
        return iconId;
    }

    /**
     * getEditIcon: edit icon drawable
     */
    public int getEditIcon() {
        // Only WHITE changes the id here; every other theme keeps the white edit icon.
        int iconId = R.drawable.edit_white;
        switch (curThemeId) {
            case WHITE:
                iconId = R.drawable.edit_black;
                break;
            case RED:
                break;
            default:
                break;
        }
        return iconId;
    }

    /**
     * getMusicMenuSkin: music menu skin of the theme, blue when none fits
     */
    public MusicMenuSkinFactoryInterface getMusicMenuSkin() {
        // Each call builds a new factory object rather than reusing one, so two calls never return
        // the same instance.
        MusicMenuSkinFactoryInterface menuSkin;
        switch (curThemeId) {
            case BLACK:
                menuSkin = new BlackMenuSkinFactory();
                break;
            case BLUE:
                menuSkin = new BlueMenuSkinFactory();
                break;
            case GREEN:
                menuSkin = new GreenMenuSkinFactory();
                break;
            case ORANGE:
                menuSkin = new OrangeMenuSkinFactory();
                break;
            case PINK:
                menuSkin = new PinkMenuSkinFactory();
                break;
            case PURPLE:
                menuSkin = new PurpleMenuSkinFactory();
                break;
            case YELLOW:
                menuSkin = new YellowMenuSkinFactory();
                break;
            case WHITE:
                menuSkin = new WhiteMenuSkinFactory();
                break;
            // RED has no case, so it arrives here and gets the blue skin. Java's
            // definite-assignment rule also needs this branch so that menuSkin has a value on
            // every path.
            default:
                menuSkin = new BlueMenuSkinFactory();
                break;
        }
        return menuSkin;
    }
}
