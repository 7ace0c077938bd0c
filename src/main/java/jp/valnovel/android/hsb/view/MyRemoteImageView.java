/*
 * Shows a remote image through Universal Image Loader, with a centred ProgressBar in place of the
 * ImageView until loading ends. Callers set a URL with setImageUrl and then call start. The
 * loading callbacks and the direct setters post show or hide messages to myHandler, which toggles
 * the two children. isloadComplete ties these steps together: start does nothing while it is true,
 * and clean or a new URL resets it.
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
public class MyRemoteImageView extends RelativeLayout {
	
	private ImageView.ScaleType type = ImageView.ScaleType.CENTER_CROP;
	private ImageView iv;
	private ProgressBar mProgress;
	/**
	 * what codes for myHandler: show the spinner and hide the image, or the reverse.
	 */
	private static final int MSG_HIDE_LOADING = 0x1000;
	private static final int MSG_SHOW_LOADING = 0xFF00;
    private String url;
    private Context context;
    private int padding;
    private boolean isloadComplete = false;
    private Bitmap topBmp;
    private DisplayImageOptions option = ImageLoadUtil.mDisplayOptions;
    
	public MyRemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		instanceComp();
	}

	public MyRemoteImageView(Context context) {
		this(context, null);
	}

	public MyRemoteImageView(Context context, AttributeSet attrs) {
		/** default defStyle is 0;*/
		this(context, attrs, 0);
	}
	
	public void setPadding(int padding){
	    this.padding = padding;
	}

	private void instanceComp() {
        iv = new ImageView(context);
        mProgress = new ProgressBar(context);
        // Both children are centred: the image fills the layout while the spinner keeps its own
        // size, and at first only the spinner is visible.
        RelativeLayout.LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iv.setScaleType(type);
        iv.setPadding(padding, padding, padding, padding);
        iv.setLayoutParams(p);
        p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mProgress.setLayoutParams(p);
        addView(iv);
        addView(mProgress);
        iv.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
	}
	
   @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SHOW_LOADING:
				mProgress.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
				break;
			case MSG_HIDE_LOADING:
			    iv.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

    public MyRemoteImageView setImageUrl(String url){
	    // Setting the same URL again keeps the image and the completion flag, so a later start
	    // does not reload it.
	    if(this.url == null || !this.url.equals(url)){
	        this.url = url;
	        iv.setVisibility(View.GONE);
	        myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
	        isloadComplete = false;
	    }
        
        return this;
    }
    
    public void setScaleType(ImageView.ScaleType type){
        this.type = type;
        iv.setScaleType(type);
    }
    
    public void setMinHeight(int minHeight){
        iv.setMinimumHeight(UnitConvertUtils.dip2px(context, minHeight));
    }
    
    /**
     * Uses the stored option; the overload below applies the given options to that one call
     * without storing them.
     */
    public void start(){
        if(!isloadComplete)
            ImageLoader.getInstance().displayImage(url, iv, option, new LoadingListener());
    }
    
    public void start(DisplayImageOptions option){
        if(!isloadComplete)
            ImageLoader.getInstance().displayImage(url, iv, option, new LoadingListener());
    }
    
    /**
     * Recycles the resized bitmap and resets the flag, so the next start loads the URL again.
     */
    public void clean(){
        isloadComplete = false;
        RecycleUtils.recycleBmp(topBmp);
    }
    
    public DisplayImageOptions getOption() {
        return option;
    }
    
    public void setOption(DisplayImageOptions option) {
        this.option = option;
    }
    
    /**
     * Marking the load complete keeps a later start from replacing this image with the URL.
     */
    public void setImageResource(int uploadImage){
        iv.setImageResource(uploadImage);
        isloadComplete = true;
        myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
    }
    
    public void setImageBitmap(Bitmap bitmap){
        iv.setImageBitmap(bitmap);
        isloadComplete = true;
        myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
    }
    
    private class LoadingListener implements ImageLoadingListener{

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            myHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            // On failure the spinner is hidden but the flag stays false, so a later start tries
            // again.
            myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
            isloadComplete = false;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            // Callbacks for an older URL are ignored, so a slow earlier load cannot mark the
            // current one complete or hide its spinner.
            if(imageUri.equals(url)){
                isloadComplete = true;
                // With MATRIX scaling the image is resized to the screen width and keeps its
                // aspect ratio: a width of 1080 and a 540 x 300 bitmap give scale 2.0 and height
                // 600.
                if(loadedImage != null && type == ImageView.ScaleType.MATRIX){
                    int width = MATConfig.SCREEN_WIDTH;
                    float scale = (float)width / (float)loadedImage.getWidth();
                    int height = (int)(loadedImage.getHeight() * scale);
                    // A zero width or height returns before the hide message, so the spinner stays
                    // visible.
                    if(width == 0 || height == 0) return;
                    topBmp = ImageUtil.resizeImage(loadedImage, width, height, false);
                    if(topBmp != null)
                        ((ImageView)view).setImageBitmap(topBmp);
                }
                myHandler.sendEmptyMessage(MSG_HIDE_LOADING);
            }
        }
        
        
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            isloadComplete = false;
        }
        
    }
    
}
