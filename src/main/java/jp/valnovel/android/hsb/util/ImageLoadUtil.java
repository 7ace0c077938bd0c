/*
 * Provides shared Universal Image Loader display settings: ready-made option sets that differ in
 * placeholder drawable, caching and displayer, a builder for custom sets, and a listener that
 * fades an image in only the first time its URI is shown. The static sets are built once at class
 * load and shared by every caller. mDisplayOptions creates a Handler at that point, so the class
 * must first load on a thread with a Looper.
 */
package jp.valnovel.android.hsb.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.view.CircleBitmapDisplayer;

/**
 * 画像読み込み用のユーティリティクラス
 */
public class ImageLoadUtil {
	
	/**
	 * 一般的にはキャッシュOK,エフェクトNG
	 */
	public static DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.no_image_small)
			.showImageOnFail(R.drawable.no_image_small)
			.resetViewBeforeLoading(false)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.considerExifParams(false)
			.displayer(new SimpleBitmapDisplayer())
			.handler(new Handler())
			.build();

	/**
	 * メモリにもキャッシュをしないタイプのoption
	 */
	public static DisplayImageOptions noCacheOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.no_image_small)
			.showImageOnFail(R.drawable.no_image_small)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	
	/**
	 * 大きめの画像キャッシュ専用
	 */
	public static DisplayImageOptions playerOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.no_image_big)
			.showImageOnFail(R.drawable.no_image_big)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	
	/**
	 * TALKBUBBLE専用DisplayImageOptions
	 */
	public static DisplayImageOptions talkBubbleOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.bitmapConfig(Bitmap.Config.ARGB_4444)
			.build();

	/**
	 * 丸型Bitmap用のDisplayOptions
	 */
	public static DisplayImageOptions optionsCircleBitmap = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.no_image_small)
			.showImageForEmptyUri(R.drawable.no_image_small)
			.showImageOnFail(R.drawable.no_image_small)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.displayer(new CircleBitmapDisplayer())
			.build();

	/**
	 * Uses the same placeholders and caching as the circle set but the plain displayer, so the
	 * bitmap is shown as decoded.
	 */
	public static DisplayImageOptions optionsRoundBitmap = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.no_image_small)
			.showImageForEmptyUri(R.drawable.no_image_small)
			.showImageOnFail(R.drawable.no_image_small)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();

	
	/**
	 * Builds a fresh options object on each call, with one drawable for loading, for an empty URI
	 * and for failure. new Handler() binds to the calling thread's Looper, so call this from a
	 * thread that has one, such as the main thread.
	 */
	public static DisplayImageOptions getDisplayImageOptions(int defaultDrawableId, boolean cacheInMemory, boolean cacheOnDisc, BitmapDisplayer displayer) {
		// Power-of-two subsampling decodes large sources at 1/2, 1/4 and so on of their size,
		// trading an exact fit for lower memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultDrawableId)
                .showImageForEmptyUri(defaultDrawableId)
                .showImageOnFail(defaultDrawableId)
				.cacheInMemory(cacheInMemory)
				.cacheOnDisc(cacheOnDisc)
				.displayer(displayer)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.handler(new Handler())
				.build();
		
		return options;
	}
	
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		/**
		 * Because the list is static, every listener instance shares one record of URIs already
		 * shown. The synchronized wrapper lets loader callbacks on different threads use it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load passes null and is not recorded, so a later successful load of the
			// same URI still fades in.
			if (loadedImage != null) {
				// The target view must be an ImageView, or this cast throws.
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades in over 200 ms. Later completions for the same URI show without a fade
					// until cleanImages empties the record.
					FadeInBitmapDisplayer.animate(imageView, 200);
					displayedImages.add(imageUri);
				}
			}
		}
		
		public static void cleanImages() {
			displayedImages.clear();
		}
	}
}
