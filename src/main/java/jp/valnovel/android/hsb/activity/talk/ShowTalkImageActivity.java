/*
 * Shows chat images full screen, one at a time, starting from an index passed with the URL list.
 * launch puts the list and index in an intent, and onCreate reads them back out. init waits for
 * the first layout pass so that the root view has a size. Only then does it build an image
 * switcher whose pages match that size. counter holds the shown index: swipes move it one step and
 * load that URL through the shared ImageLoader, while a tap or the back key closes with
 * RESULT_CANCELED.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.IAImageSwitcher;
import jp.valnovel.android.hsb.view.ScaleImageBrowseView;

public class ShowTalkImageActivity extends Activity
{
    /**
     * Extra keys shared by launch, which writes them, and onCreate, which reads them.
     */
    public static final String KEY_IMG_URLS = "SHOW_IMAGE_ACTIVITY_IMG_URLS";
    public static final String KEY_SEL_INDEX = "KEY_SEL_INDEX";

    protected DisplayImageOptions mDisImgOptions = null;
    
    private RelativeLayout mContextView = null;

    private ArrayList<String> mImgUrls = null;
    protected ImageLoader mImageLoader = null;
    IAImageSwitcher<ScaleImageBrowseView> mSwitcher;

    /**
     * Index of the image on screen. It starts at mSelIndex and the slide listener keeps it within
     * 0 to size minus 1.
     */
    int counter = 0;

    /**
     * Starts the viewer for a result with request code 0. The viewer only ever sets
     * RESULT_CANCELED.
     */
    public static final void launch(Activity mActivity, ArrayList<String> imgUrls, int selIndex)
    {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(KEY_IMG_URLS, imgUrls);
        intent.putExtra(KEY_SEL_INDEX, selIndex);
        intent.setClass(mActivity, ShowTalkImageActivity.class);
        mActivity.startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContextView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.show_image_activity_layout, null, false);
        setContentView(mContextView);

        mImageLoader = ImageLoader.getInstance();

        Intent intent = getIntent();
        if(intent != null)
        {
            mImgUrls = intent.getStringArrayListExtra(KEY_IMG_URLS);
            // The index is read only when the list is non-empty and the extra is present;
            // otherwise it stays 0. Its range is not checked here.
            if(mImgUrls != null && !mImgUrls.isEmpty() && intent.hasExtra(KEY_SEL_INDEX))
            {
                mSelIndex = intent.getIntExtra(KEY_SEL_INDEX, 0);
            }
        }

        init();
    }

    private RelativeLayout mImgShowArea = null;
    private ImageView mCurSelImageView = null;
    private int mSelIndex = 0;
    
    private void init()
    {
        this.mImgShowArea = (RelativeLayout)mContextView.findViewById(R.id.rl_image_show_area);

        // The root view has no width or height before layout, so the switcher and its page sizes
        // are built in this callback.
        mContextView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {

                    @Override
                    public void onGlobalLayout()
                    {
                        // Removed at the first call so that later layout passes do not add a
                        // second switcher.
                        mContextView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        
                        mSwitcher = new IAImageSwitcher<ScaleImageBrowseView>(ShowTalkImageActivity.this);
                        mSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));

                        mSwitcher.setFactory(new ViewSwitcher.ViewFactory()
                        {
                            @Override
                            public View makeView()
                            {
                                ScaleImageBrowseView browseView = new ScaleImageBrowseView(ShowTalkImageActivity.this);
                                browseView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                // Each page takes the root view's measured size, which is known
                                // here because layout has already run.
                                browseView.setLayoutParams(new FrameLayout.LayoutParams(mContextView.getWidth(),
                                        mContextView.getHeight()));
                                return browseView;
                            }
                        });

                        mSwitcher.setSlideListener(mSlideListener);
                        mImgShowArea.addView(mSwitcher);
                        
                        // launch must pass a non-empty list and an index inside it, because the
                        // first image is read here without checks.
                        counter = mSelIndex;
                        displayFloorImage(mSwitcher, mImgUrls.get(mSelIndex));
                    }
                });
    }
    /**
     * With 3 URLs and counter at 2, next raises counter to 3. That is above 2, so counter goes
     * back to 2 and nothing loads. previous at 0 behaves the same way and stays at 0.
     */
    IAImageSwitcher.SlideListener mSlideListener = new IAImageSwitcher.SlideListener()
    {
        @Override
        public void next()
        {
            counter++;
            if(counter > (mImgUrls.size() - 1))
            {
                counter = mImgUrls.size() - 1;
            }
            else
            {
                displayFloorImage(mSwitcher, mImgUrls.get(counter));
            }
        }
        
        @Override
        public void previous()
        {
            counter--;
            if(counter < 0)
            {
                counter = 0;
            }
            else
            {
                displayFloorImage(mSwitcher, mImgUrls.get(counter));
            }
        }

        // Any tap on the image closes the viewer.
        @Override
        public void touch()
        {
            close();
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed and goes through close, so it gives the same result as a tap.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            close();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    private void close()
    {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * Loading is asynchronous, and only a completed load changes the switcher. A failed or
     * cancelled load leaves the current image on screen.
     */
    public void displayFloorImage(final IAImageSwitcher<ScaleImageBrowseView> switcher, String imageStrId)
    {
        mImageLoader.loadImage(imageStrId, mDisImgOptions, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // The bitmap goes through BitmapUtil.comp with the root view's current width and
                // height before it is shown.
                switcher.setImageBitmap(BitmapUtil.comp(loadedImage,
                        mContextView.getWidth(), mContextView.getHeight()),
                        mContextView.getWidth(), mContextView.getHeight());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
            }

        });
    }
}
