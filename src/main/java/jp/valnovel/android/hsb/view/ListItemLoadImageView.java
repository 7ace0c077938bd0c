/*
 * ImageView that loads a URL through Universal Image Loader and shows a looping loading animation
 * until the load ends. The listener's callbacks clear isLoading, and onDraw paints the animation
 * while that flag is set. When the image arrives, the view's height is reset to suit its width.
 * Corners can optionally be clipped to a rounded rectangle.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.ImageLoadUtil;

/**
 * Item的加载用的ImageView
 * 
 */
public class ListItemLoadImageView extends ImageView {
	boolean isLoading = true;
	private int rounded = 0;
	private int rHeight = 0;
	private Movie movie;
	/**
	 * Each terminal callback clears isLoading, which ends the animation loop in onDraw.
	 */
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

		@SuppressWarnings("deprecation")
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			try {
				LinearLayout.LayoutParams mBigBitmapLayout;
				// A nonzero rHeight forces a 4:3 box (height = width×3/4). Otherwise the height
				// follows the image's aspect: a 600px-wide view showing an 800×400 image gets
				// 300px.
				if (rHeight != 0) {
					mBigBitmapLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (getWidth() / 4.0f * 3.0f));
				} else {
					mBigBitmapLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (getWidth() * ((float) loadedImage
									.getHeight() / loadedImage.getWidth())));

				}
				setLayoutParams(mBigBitmapLayout);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally, so the animation stops even if the layout update throws.
				isLoading = false;
			}

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			isLoading = false;
		}
	};

	public ListItemLoadImageView(Context context) {
		super(context);
		init();
	}

	public ListItemLoadImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public ListItemLoadImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	void init() {
		// Decodes the loading animation once per view and sets a 400px minimum height so the
		// animation has room before the image arrives.
		movie = Movie.decodeStream(getResources().openRawResource(
				R.drawable.loading_image));
		this.setMinimumHeight(400);
	}

	public void setRounded(int rounded) {
		this.rounded = rounded;
	}

	public void setrHeight(int rHeight) {
		this.rHeight = rHeight;
	}

	public void setImageURL(String url) {
		isLoading = true;
		ImageLoader.getInstance().displayImage(url, this,
				ImageLoadUtil.mDisplayOptions, listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping happens before super.onDraw so that the image is also cut to the rounded
		// corners.
		if (rounded != 0) {
			Path path = new Path();
			path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), rounded,
					rounded, Path.Direction.CW);
			path.close();
			canvas.clipPath(path);
		}

		super.onDraw(canvas);
		if (movie != null && isLoading) {
			canvas.drawColor(Color.WHITE);
			int curTime = (int) SystemClock.uptimeMillis();
			int duraction = movie.duration();
			// The frame time is uptime modulo the animation length, so the animation loops
			// continuously.
			int relTime = curTime % duraction;
			movie.setTime(relTime);
			movie.draw(canvas, getWidth() / 2 - movie.width() / 2, getHeight()
					/ 2 - movie.height() / 2);
			// Invalidating from onDraw schedules the next frame for as long as isLoading stays
			// true.
			invalidate();
		}
	}
}
