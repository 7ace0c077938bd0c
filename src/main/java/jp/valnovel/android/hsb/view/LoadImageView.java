/*
 * ImageView that loads a URL through Universal Image Loader while showing a looping loading
 * animation over a white background. Every listener callback except onLoadingStarted clears
 * isLoading, which stops the animation in onDraw. setImageURL and setImageRoundURL differ only in
 * the shared display options they pass.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.ImageLoadUtil;

/**
 * 图片的加载用的ImageView
 * 
 */
public class LoadImageView extends ImageView {
	/**
	 * Starts true, so the animation appears even before any URL is set.
	 */
	boolean isLoading = true;
	private Movie movie;
	private ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			isLoading = true;
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			isLoading = false;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			isLoading = false;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			isLoading = false;
		}
	};

	public LoadImageView(Context context) {
		super(context);
		init();
	}

	public LoadImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public LoadImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	void init() {
		// Loads the animation once per view; the 400px minimum height keeps room for it while the
		// image is pending.
		movie = Movie.decodeStream(getResources().openRawResource(
				R.drawable.loading_image));
		this.setMinimumHeight(400);
	}

	public void setImageURL(String url) {
		// Set before the loader call so the animation restarts for each new URL.
		isLoading = true;
		ImageLoader.getInstance().displayImage(url, this,
				ImageLoadUtil.mDisplayOptions, listener);
	}
	
	public void setImageRoundURL(String url){
		isLoading = true;
		ImageLoader.getInstance().displayImage(url, this,
				ImageLoadUtil.optionsRoundBitmap, listener); 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// White fill hides whatever super drew, then the current animation frame is drawn centred.
		if (movie != null && isLoading) {
			canvas.drawColor(Color.WHITE);
			int curTime = (int) SystemClock.uptimeMillis();
			int duraction = movie.duration();
			int relTime = curTime % duraction;
			movie.setTime(relTime);
			movie.draw(canvas, getWidth() / 2 - movie.width() / 2, getHeight()
					/ 2 - movie.height() / 2);
			// Redrawing from onDraw keeps the animation running until a callback clears isLoading.
			invalidate();
		}
	}
}
