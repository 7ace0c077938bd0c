/*
 * Shows a remote image in a RelativeLayout that stacks a RoundedImageView under a centred
 * ProgressBar and toggles which of the two is visible while the image loads. setImageUrl records
 * the URL and shows the spinner. start then hands the URL to the shared Universal Image Loader, in
 * one overload after drawing a rounded or circular placeholder, and LoadingListener reacts to the
 * loader's callbacks by posting show or hide messages to myHandler. The isloadComplete flag links
 * these paths: once it is true, start does nothing until a new URL, a failed or cancelled load, or
 * clean resets it.
 */
package jp.valnovel.android.hsb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.ImageUtil;
import jp.valnovel.android.hsb.util.RecycleUtils;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

/*出现加载进度条的远程图片显示view*/
@SuppressLint("HandlerLeak") 
public class MyRemoteImageViewNew extends RelativeLayout { 
	private String url;
	private RoundedImageView iv;
	private  DisplayImageOptions option;
	private ProgressBar mProgress;
	private Context context;
	/**
	 * Kept as a field so onLoadingComplete can check for MATRIX, the only scale type that gets the
	 * screen-width resize.
	 */
	private ImageView.ScaleType type=ImageView.ScaleType.CENTER_CROP;
	private int padding;//距离各个边的距离
	/**
	 * True after a matching load completes or a bitmap or resource is set directly; while true,
	 * both start overloads skip the loader.
	 */
	private boolean isloadComplete= false;
	private static final int MSG_SHOW_LOADING=0xff00;
	private static final int MSG_HIDE_LOADING=0x1000;
	/**
	 * Resized copy made in onLoadingComplete for MATRIX views; clean recycles it.
	 */
	private Bitmap topBmp ;
	/**
	 * Chooses the circular placeholder in start and is set only by the two-argument setImageUrl.
	 */
	private boolean  isCircleHeader;
	
	public MyRemoteImageViewNew(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		this.context=context;
		instanceComp();
	}
	
	public MyRemoteImageViewNew(Context context) {
		this(context,null);
	}

	public MyRemoteImageViewNew(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	/**
	 * Sets the padding。
	 *
	 * @param padding the new padding
	 */
	public void setPadding(int padding){
		this.padding=padding;
	}
	
	/**
	 * Called from the constructor. -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the image fills
	 * the layout while the spinner is centred and, being added second, draws on top of it; the
	 * view starts in the loading state.
	 */
	private void instanceComp(){
		iv=new RoundedImageView(context);
		mProgress=new ProgressBar(context);

		RelativeLayout.LayoutParams p1=new RelativeLayout.LayoutParams(-1,-1);
		p1.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		iv.setScaleType(type);
		iv.setPadding(padding, padding, padding, padding);
		iv.setLayoutParams(p1);
		//加载进度条
		RelativeLayout.LayoutParams p2=new RelativeLayout.LayoutParams(-2,-2);
		p2.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		mProgress.setLayoutParams(p2);
		addView(iv);
		addView(mProgress);
		iv.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置图片url
	 * @param url
	 */
	public MyRemoteImageViewNew setImageUrl(String url){
		// Repeating the current URL is a no-op and leaves isloadComplete alone, so a later start
		// does not fetch the same image again; a first call or a different URL, null included,
		// resets the view to loading.
		if(this.url==null||!this.url.equals(url)){
			this.url=url;
			iv.setVisibility(View.GONE);
			myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
			isloadComplete=false;
		}
		return this;
	}
	
	public MyRemoteImageViewNew setImageUrl(String url,boolean isCircleHeader) {
		// The circle flag is stored even when the URL is unchanged, so it affects the next start.
		this.isCircleHeader = isCircleHeader;
		if (this.url == null || !this.url.equals(url)) {
			this.url = url;
			iv.setVisibility(View.GONE);
			myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
			isloadComplete = false;
		}
		return this;
	}
	public  void setScaleType(ImageView.ScaleType type){
		this.type=type;
		iv.setScaleType(type);
		
	}
	
	/***
	 * 设置ImageView的最小高度 dip
	 * @param minHeight
	 */
	public void setMinHeight(int minHeight){
		iv.setMinimumHeight(UnitConvertUtils.dip2px(context, minHeight));
	}
	
	/**
	 * Placeholders are built only here; start(DisplayImageOptions) passes its argument straight to
	 * the loader and uses neither the placeholder nor the option field.
	 */
	public void start() {
		if (!isloadComplete) {
			Bitmap photo = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.user_header_144);
			if (isCircleHeader) {
				Log.i("qzj", "isCircleHeader");
				// The circle's diameter is the shorter side, for example 100 for a 144×100 bitmap.
				iv.setImageBitmap(createCircleImage(photo,
						photo.getWidth() > photo.getHeight() ? photo.getHeight()
								: photo.getWidth()));
			} else {
				// The result is always 50×50 with 10px corners, whatever the size of the decoded
				// resource.
				iv.setImageBitmap(createFramedPhoto(50, 50, photo, 10));
			}
			// Loaded after the placeholder is set, so an image already in memory, which is shown
			// at once, is not covered by it.
			ImageLoader.getInstance().displayImage(url, iv, this.option,
					new LoadingListener());
		}
	
	}
	public void  start(DisplayImageOptions option){
		if(!isloadComplete){
			ImageLoader.getInstance().displayImage(url, iv, option,new LoadingListener());
		}
		
	}
	
	/**
	 * 释放资源
	 */
	public void clean(){
		// Resetting the flag lets the next start load again even if the URL has not changed.
		isloadComplete=false;
		RecycleUtils.recycleBmp(topBmp);
	}

	/**
	 * @return the option
	 */
	public DisplayImageOptions getOption() {
		return option;
	}

	/**
	 * @param option the option to set
	 */
	public void setOption(DisplayImageOptions option) {
		this.option = option;
	}

	/**加载图片进度条显示与隐藏*/
	private Handler myHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				mProgress.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
				break;
			case MSG_HIDE_LOADING:
				iv.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class LoadingListener implements ImageLoadingListener{

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Shows the image view (still holding the placeholder) instead of the spinner, and
			// leaves the load marked incomplete so another start retries.
			myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
			isloadComplete=false;
		}

		@Override
		public void onLoadingComplete(String imageUri, final View view,
				Bitmap loadedImage) {
			// Callbacks for a URL that has since been replaced are ignored, so a late result
			// cannot overwrite the current image or hide the spinner.
			if (imageUri.equals(url)) {// 如果是当前的view请求才显示出来
				isloadComplete = true;// 是否下载完成
				if (loadedImage != null) {
					if (type == ImageView.ScaleType.MATRIX) {// MATRIX类型view才做以下处理
						// Example: with SCREEN_WIDTH 1080 and a 540×300 image, scale is 2.0 and
						// scaleH is 600, so the bitmap is stretched to the screen width with its
						// aspect ratio kept.
						int scaleW = MATConfig.SCREEN_WIDTH;
						float scale = (float) scaleW / loadedImage.getWidth();
						int scaleH = (int) (loadedImage.getHeight() * scale);
						
						// Returning here skips the MSG_HIDE_LOADING message below.
						if(scaleW == 0 || scaleH == 0){
							return;
						}
						topBmp = ImageUtil.resizeImage(loadedImage, scaleW,
								scaleH, false);
						if (topBmp != null) {
							// Both branches set topBmp on the same view; only the cast differs.
							if (!isCircleHeader) {
								((RoundedImageView) view)
										.setImageBitmap(topBmp);
							} else {
								((ImageView) view).setImageBitmap(topBmp);
							}
						}
					}

				}
				myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
			// Unlike failure, cancellation posts no message, so the visibility stays as it was;
			// the load can be retried with start.
			isloadComplete=false;
			}
	}
	
	/**
	 * Direct bitmap or resource setters mark the view complete so a pending start does not replace
	 * the image with a download.
	 */
	public void SetImageBitmap(Bitmap bitmap){
		iv.setImageBitmap(bitmap);
		isloadComplete = true;
		myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
	}
	
	public void setImageResource(int uploadImage){
		iv.setImageResource(uploadImage);
		isloadComplete = true;
		myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
	}
	
	/**
	 * Paints a red rounded rectangle, then draws the photo into a layer saved with an SRC_IN
	 * paint; when restore composites that layer, the photo is kept only where the rectangle is
	 * opaque, giving rounded corners.
	 */
	Bitmap createFramedPhoto(int width, int height, Bitmap photoBmp, float radius) {
		Drawable photo = new BitmapDrawable(photoBmp);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		RectF outerRect = new RectF(0, 0, width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		canvas.drawRoundRect(outerRect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		photo.setBounds(0, 0, width, height);
		canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
		photo.draw(canvas);
		canvas.restore();
		return output;
	}
	
	/**
	 * The source is drawn at its own size from the top-left corner, so only its top-left min×min
	 * area inside the circle of radius min/2 remains.
	 */
	private Bitmap createCircleImage(Bitmap source, int min)
	{
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    Bitmap target = Bitmap.createBitmap(min, min,Bitmap.Config.ARGB_8888);
	    /**
	     * 产生一个同样大小的画布
	     */
	    Canvas canvas = new Canvas(target);
	    /**
	     * 首先绘制圆形
	     */
	    canvas.drawCircle(min/2,min/2, min / 2, paint);
	    /**
	     * 使用SRC_IN
	     */
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    /**
	     * 绘制图片
	     */
	    canvas.drawBitmap(source, 0, 0, paint);
	    return target;
	}  

	/**
	 * extractAlpha with the blurred paint returns an alpha-only bitmap and its offset; the copy
	 * makes it a mutable ARGB_8888 bitmap, onto which the original is drawn at that offset.
	 */
	private Bitmap drawImageDropShadow(Bitmap originalBitmap) {
		BlurMaskFilter blurFilter = new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL);
		Paint shadowPaint = new Paint();
		shadowPaint.setAlpha(50);
		shadowPaint.setColor(Color.WHITE);
		shadowPaint.setMaskFilter(blurFilter);

		int[] offsetXY = new int[2];
		Bitmap shadowBitmap = originalBitmap.extractAlpha(shadowPaint, offsetXY);
		Bitmap shadowImage32 = shadowBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(shadowImage32);
		c.drawBitmap(originalBitmap, offsetXY[0], offsetXY[1], null);
		return shadowImage32;
	}
	
	
	
	/**
	 * After the same shadow step, an opaque circle of diameter min is painted at the top-left, and
	 * the alpha-only shadow is drawn over it with SRC_IN, so it shows only where the result is
	 * already opaque.
	 */
	private Bitmap drawCircleImageDropShadow(Bitmap originalBitmap, int min) {
		BlurMaskFilter blurFilter = new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL);
		Paint shadowPaint = new Paint();
		shadowPaint.setAlpha(50);
		shadowPaint.setColor(Color.YELLOW);
		shadowPaint.setMaskFilter(blurFilter);

		int[] offsetXY = new int[2];
		Bitmap shadowBitmap = originalBitmap.extractAlpha(shadowPaint, offsetXY);
		Bitmap shadowImage32 = shadowBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(shadowImage32);
		c.drawBitmap(originalBitmap, offsetXY[0], offsetXY[1], null);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		c.drawCircle(min / 2, min / 2, min / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(shadowBitmap, 0, 0, paint);
		
		return shadowImage32;
	}
}
