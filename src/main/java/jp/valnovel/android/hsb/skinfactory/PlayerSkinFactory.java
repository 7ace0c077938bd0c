/*
 * Keeps the app-wide skin color in a static field and maps it to skin objects and color values.
 * getSkin turns the current SkinColor into a new PlayerSkinFactoryInterface implementation, while
 * getContentColor and getAccountColor turn it into ARGB ints. currentColor must be set before any
 * of these methods is called, because switching on a null enum throws NullPointerException.
 */
package jp.valnovel.android.hsb.skinfactory;

import android.graphics.Color;

public class PlayerSkinFactory {

    /**
     * Changing this affects only later calls; skin objects already returned keep their own fixed
     * resources.
     */
    public static SkinColor currentColor;

    public enum SkinColor{
        BLACK,BLUE,GREEN,ORANGE,PINK,PURPLE,YELLOW,WHITE,RED
    }

    /**
     * Builds a new skin object on every call. The default branch yields the blue skin, though each
     * current constant has its own case.
     */
    public static PlayerSkinFactoryInterface getSkin(){
        PlayerSkinFactoryInterface psfi = null;
        switch (currentColor){
            case BLACK:
                psfi = new WhitePlayerSkinFactory();
                break;
            case BLUE:
                psfi = new BluePlayerSkinFactory();
                break;
            case GREEN:
                psfi = new GreenPlayerSkinFactory();
                break;
            case ORANGE:
                psfi = new OrangePlayerSkinFactory();
                break;
            case PINK:
                psfi = new PinkPlayerSkinFactory();
                break;
            case PURPLE:
                psfi = new PurplePlayerSkinFactory();
                break;
            case YELLOW:
                psfi = new YellowPlayerSkinFactory();
                break;
            case WHITE:
            	psfi = new BlackPlayerSkinFactory();
            	break;
            case RED:
            	psfi = new RedPlayerSkinFactory();
            	break;
            default:
                psfi = new BluePlayerSkinFactory();
                break;
        }
        return psfi;
    }
    
    /**
     * Returns the color as an ARGB int; six-digit hex gets full alpha, so BLUE gives 0xFF00C6F4.
     * The starting value 0, fully transparent, is returned only if no case assigns a color.
     */
    public static int getContentColor() {
    	int color = 0;
    	switch (currentColor) {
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
	        // RED has no break and runs into default, which only breaks, so the red value set here
	        // is the one returned.
	        case RED:
	        	color = Color.parseColor("#d71414");
            default:
                break;
    	}
    	return color;
    }
    
    /**
     * Returns lighter tints per color as ARGB ints; BLACK and WHITE share "#CDCDCF", and RED
     * reuses its content color.
     */
    public static int getAccountColor() {
    	int color = 0;
    	switch (currentColor) {
	        case BLACK:
	        	color = Color.parseColor("#CDCDCF");
	            break;
	        case BLUE:
	        	color = Color.parseColor("#77DAF4");
	            break;
	        case GREEN:
	        	color = Color.parseColor("#78C9B6");
	            break;
	        case ORANGE:
	        	color = Color.parseColor("#EF9F8A");
	            break;
	        case PINK:
	        	color = Color.parseColor("#F09FC6");
	            break;
	        case PURPLE:
	        	color = Color.parseColor("#C7A0E1");
	            break;
	        case YELLOW:
	        	color = Color.parseColor("#F9DE91");
	            break;
	        case WHITE:
	        	color = Color.parseColor("#CDCDCF");
	        	break;
	        case RED:
	        	color = Color.parseColor("#d71414");
            default:
                break;
    	}
    	return color;
    }
}
