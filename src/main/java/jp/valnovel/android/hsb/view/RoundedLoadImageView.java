/*
 * A RelativeLayout that stacks a rounded image view and a centered ProgressBar, and shows the
 * spinner until the image at the current URL has loaded through Universal Image Loader. Visibility
 * is switched by posting messages to a Handler. The isloadComplete flag makes start() skip loading
 * once an image has been loaded or set. setImageUrl must come before start(); changing the URL
 * resets the flag, and clean() resets it and recycles the resized bitmap. With the MATRIX scale
 * type, the loaded bitmap is resized to the screen width before it is shown.
 */
package jp.valnovel.android.hsb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.ImageUtil;
import jp.valnovel.android.hsb.util.RecycleUtils;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

@SuppressLint("HandlerLeak") 
public class RoundedLoadImageView extends RelativeLayout {

	/**
	 * what codes handled by myHandler: one shows the image and hides the spinner, the other does
	 * the reverse.
	 */
	private static final int MSG_HIDE_LOADING = 4096;
	private static final int MSG_SHOW_LOADING = 65280;
	private RoundedImageView iv;
	private ProgressBar mProgress;
	private Context context;
	private String url;
	private ImageView.ScaleType type = ImageView.ScaleType.CENTER_CROP;
	/**
	 * Bitmap resized for the MATRIX scale type; clean() recycles it.
	 */
	private Bitmap topBmp;
	private int padding;
	/**
	 * When true, start() does nothing. A completed load for the current URL, setImageResource and
	 * setImageBitmap set it; a URL change, clean(), a failure or a cancel clears it.
	 */
	private boolean isloadComplete = false;
	private DisplayImageOptions option = ImageLoadUtil.mDisplayOptions;

	public RoundedLoadImageView(Context context) {
		this(context, null);
	}

	public RoundedLoadImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedLoadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		instanceComp();
	}

	/**
	 * Applies the padding to the inner image only. The field keeps the value for later use.
	 */
	public void setPadding(int padding) {
		this.padding = padding;
		iv.setPadding(padding, padding, padding, padding);

	}

	/**
	 * Runs from the constructor, while padding is still 0. The -1 passed to addRule means true, so
	 * both children are centered. The image starts hidden with the spinner visible.
	 */
	private void instanceComp() {
		iv = new RoundedImageView(context);
		mProgress = new ProgressBar(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT, -1);
		iv.setScaleType(type);
		iv.setPadding(padding, padding, padding, padding);
		iv.setLayoutParams(params);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT, -1);
		mProgress.setLayoutParams(params);
		addView(iv);
		addView(mProgress);
		iv.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_LOADING:
				iv.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
				break;
			case MSG_SHOW_LOADING:
				mProgress.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
	};

	public void setImageUrl(String url) {
		// The same URL keeps the current load state, so a later start() does not reload it. A
		// different URL hides the image and shows the spinner again.
		if (this.url == null || !this.url.equals(url)) {
			this.url = url;
			iv.setVisibility(View.GONE);
			myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
			isloadComplete = false;
		}
	}

	public void setScaleType(ImageView.ScaleType type) {
		this.type = type;
		iv.setScaleType(type);
	}

	public void setMinHeight(int minHeight) {
		iv.setMinimumHeight(UnitConvertUtils.dip2px(context, minHeight));
	}

	public void start() {
		if (!isloadComplete) {
			ImageLoader.getInstance().displayImage(url, iv, option, new LoadingListener());
		}
	}

	/**
	 * Uses the given options for this call only; the option field is not changed.
	 */
	public void start(DisplayImageOptions option) {
		if (!isloadComplete) {
			ImageLoader.getInstance().displayImage(url, iv, option, new LoadingListener());
		}
	}

	/**
	 * After clean(), the next start() loads the current URL again.
	 */
	public void clean() {
		isloadComplete = false;
		RecycleUtils.recycleBmp(topBmp);
	}

	private class LoadingListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// On failure the spinner is hidden and the image view is shown. The flag stays false,
			// so start() can try again.
			myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
			isloadComplete = false;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Completions for any URL other than the current one are ignored. This matters when
			// setImageUrl was called again while an older load was still running.
			if (imageUri.equals(url)) {
				isloadComplete = true;
				if (loadedImage != null && type == ImageView.ScaleType.MATRIX) {
					// Scale the image to the screen width, keeping its aspect ratio
					int width = MATConfig.SCREEN_WIDTH;
					// For example, with a 1080 screen width and a 540x300 image, the scale is 2.0
					// and the height is 600.
					float scale = (float) width / loadedImage.getWidth();
					int height = (int) (loadedImage.getHeight() * scale);
					// Returns before the hide message below, so the spinner state is left as it
					// is.
					if (width == 0 || height == 0)
						return;
					topBmp = ImageUtil.resizeImage(loadedImage, width, height, false);
					if (topBmp != null) {
						((ImageView) view).setImageBitmap(topBmp);
					}
				}
				// Sent for every completion whose URL matches the current one, whether or not a
				// resize happened.
				myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			isloadComplete = false;
		}
	}

	public DisplayImageOptions getOption() {
		return option;
	}

	public void setOption(DisplayImageOptions option) {
		this.option = option;
	}

	/**
	 * Setting an image directly counts as loaded, so a later start() does not overwrite it.
	 */
	public void setImageResource(int uploadImage) {
		iv.setImageResource(uploadImage);
		isloadComplete = true;
		myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
	}

	public void setImageBitmap(Bitmap bitmap) {
		iv.setImageBitmap(bitmap);
		isloadComplete = true;
		myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
	}

}
