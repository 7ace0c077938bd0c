/*
 * Shows one child at a time, either a loading indicator or an ImageView holding a bitmap, and
 * swaps it for a new child with an optional slide animation. imageView refers to the child now
 * shown. The matrix methods act on it only when it is an ImageView with a drawable.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.valnovel.android.hsb.R;

public class HSBImageSwitcher extends RelativeLayout{

	Context context;
	private View imageView;
	private View imageView2;
	
	public HSBImageSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public HSBImageSwitcher(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public HSBImageSwitcher(Context context){
		super(context);
		this.context = context;
		init();
	}

	public void init(){
		imageView = getLoadingView();
		addView(imageView);
	}

	public void changeImage(Bitmap bitmap, ImageSwitchAnim anim){
		if(bitmap == null){
			// A null bitmap brings the loading indicator back.
			imageView2 = getLoadingView();
		}else{
			imageView2 = makeView();
			((ImageView) imageView2).setImageBitmap(bitmap);
		}

		// A null anim swaps the views with no animation.
		if(anim != null && anim == ImageSwitchAnim.ANIM_SHOW_NEXT){
			imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
			imageView2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
		}else if(anim != null && anim == ImageSwitchAnim.ANIM_SHOW_PREVIOUS){
			imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
			imageView2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
		}

		this.removeAllViews();


		addView(imageView2);

		// The new child becomes the current one, and the spare reference is cleared for the next
		// switch.
		imageView = imageView2;
		imageView2 = null;
	}

	public void positionCorrection(Bitmap bitmap, final ImageView.ScaleType scaleType){
		if (null != bitmap) {
			Matrix matrix = new Matrix();
			// This cast assumes an image, not the loading view, is showing.
			matrix.set(((ImageView)imageView).getImageMatrix());
			final Point viewSize = new Point();
			viewSize.x = getWidth();
			viewSize.y = getHeight();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// sh is the bitmap's height when scaled to the view's width. A 1000x2000 bitmap in a
			// 500x800 view gives sh 1000, which is over 800, so the fit is 400x800 with scale 0.4
			// and offset (50, 0).
			double sh = (double)h/w*viewSize.x;
			int imgWidth = viewSize.x;
			int imgHeight = viewSize.y;
			if (sh > imgHeight) {
				imgWidth = (int)(viewSize.x * (imgHeight/sh));
			} else {
				imgHeight = (int)sh;
			}
			matrix.postScale((float)imgWidth/w, (float)imgHeight/h);
			matrix.postTranslate(viewSize.x / 2 - imgWidth / 2, viewSize.y / 2 - imgHeight / 2);

			// The Handler uses the calling thread's looper. The Runnable reads imageView when it
			// runs 100 ms later, so the scale type goes to whichever view is shown at that time.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					((ImageView)imageView).setScaleType(scaleType);

				}
			}, 100);
		}
	}


	public View getLoadingView(){
		// Inflated with no parent, so its layout params are set here: full width, content height,
		// centred in this layout.
		View view = LayoutInflater.from(context).inflate(R.layout.photo_loading_bar, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params);
		return view;
	}

	public ImageView makeView(){
		ImageView view = new ImageView(context);
		view.setBackgroundColor(Color.BLACK);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	public enum ImageSwitchAnim{
		ANIM_SHOW_PREVIOUS,
		ANIM_SHOW_NEXT,
	}

	public Matrix getImageMatrix(){
		return hasPicShowing() ? ((ImageView)imageView).getImageMatrix() : null;
	}

	public void setImageMatrix(Matrix matrix){
		if(hasPicShowing())
			((ImageView)imageView).setImageMatrix(matrix);
	}

	/**
	 * 
	 * @return 当前是否有图片在显示，true为有,false为没有
	 */
	public boolean hasPicShowing(){
		return imageView instanceof ImageView && ((ImageView)imageView).getDrawable() != null;
	}
}
