package jp.valnovel.android.hsb.view;

/**
 * Shows a loaded image cut to a circle (user icons in talk). Universal Image Loader's own circle
 * displayer does the drawing.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
