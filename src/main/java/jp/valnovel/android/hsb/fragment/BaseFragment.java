/*
 * Base class for the app's screens. onCreate caches the hosting activity, a shared image loader
 * and the display metrics. onResume passes the subclass's title resource id to the main activity's
 * title bar. It records request URLs so their stored responses can be deleted later, builds the
 * artist and user query string for requests, and reports shares to the server. It also offers
 * helpers that put fragments into the main content area with a slide animation and a back-stack
 * entry. Parent and previous fragment links and a back-key callback are stored here for other code
 * to read.
 */
package jp.valnovel.android.hsb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.ShareResponseHandler;

public class BaseFragment extends Fragment {

    /**
     * Although static, this is overwritten in every onCreate with the subclass's simple name, so
     * it holds the name of whichever fragment was created most recently.
     */
    public static String TAG = "BaseFragment";
    protected BaseActivity activity = null;
    private BaseFragment mParentFragment = null;
    private BaseFragment mPreviousFragment = null;
    /**
     * Zero until onCreate fills it, so subclasses may read widthPixels and similar fields only
     * from onCreate onward.
     */
    protected DisplayMetrics dm = new DisplayMetrics(); // 获取屏幕的实际高宽
    /**
     * Holds URLs added through addUrlToCache; clearCacheData deletes the database entry stored for
     * each one.
     */
    protected ArrayList<String> urls = new ArrayList<String>();
    /**
     * Shared by every fragment and fetched lazily by the first onCreate that finds it null.
     */
    protected static ImageLoader imageLoader = null;
    private CallBackForBackKey callback;
    protected String top_img_url;
    protected String top_img_version;
    protected String version;
    protected String status;

    /**
     * String resource id that onResume shows as the title; subclasses set it in their own
     * onCreate, and it stays 0 if they never do.
     */
    protected int title_res_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.TAG = this.getClass().getSimpleName();
        // Every host activity must be a BaseActivity, otherwise this cast throws
        // ClassCastException.
        this.activity = (BaseActivity) getActivity();
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        // getMetrics writes into dm in place, so the same object stays valid for subclasses.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Returns this so that creation can be chained, e.g. new
     * X().setMemArguments(b).setPreviousFragment(p).
     */
    public BaseFragment setMemArguments(Bundle bundle) {
        super.setArguments(bundle);
        return this;
    }

    public BaseFragment getPreviousFragment() {
        return mPreviousFragment;
    }

    public BaseFragment setPreviousFragment(BaseFragment frg) {
        this.mPreviousFragment = frg;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only MainActivity has a title setter; on any other host the title is left unchanged.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setTitleText(this.title_res_id);
        }
    }

    /**
     * Empty hook that subclasses may override; it does nothing here.
     */
    public void notifyDataChanged() {

    }

    public void onInBackground() {
    }

    public void clearCacheData() {
        if (!this.urls.isEmpty()) {
            DataStoreUtil ds = DataStoreUtil.getInstance(activity);
            // Walks the list from last to first and deletes each URL's stored data. The list
            // itself is not emptied, so a second call deletes the same keys again.
            for (int j = this.urls.size() - 1; j >= 0; j--) {
                ds.removeDataFromDb(this.urls.get(j));
            }
        }
    }

    public void addUrlToCache(String url) {
        // Duplicates are allowed and are not checked.
        this.urls.add(url);
    }

    public int getTitle() {
        return this.title_res_id;
    }

    public BaseFragment getMParentFragment() {
        return mParentFragment;
    }

    public BaseFragment setMParentFragment(BaseFragment frg) {
        this.mParentFragment = frg;
        return this;
    }

    /**
     * Produces "artist_id=A" and, only when a user token exists, appends
     * "&user_id=U&user_token=T". With ARTIST_ID 5 and a null token the result is "artist_id=5". It
     * has no leading "?" or "&", so callers append further parameters with "&", as the news detail
     * screen does with news_id.
     */
    public String getUserTokenInfo() {
        StringBuilder uri_parms = new StringBuilder();
        uri_parms.append("artist_id=").append(MATConfig.ARTIST_ID);
        if (MATConfig.USER_TOKEN != null) {
            uri_parms.append("&user_id=").append(MATConfig.USER_ID).append("&user_token=").append(MATConfig.USER_TOKEN);
        }
        return uri_parms.toString();
    }

    /**
     * Sends the share type and an extra number, such as a news id, to "share/add_history" as
     * strings. The response goes to a new ShareResponseHandler.
     */
    protected void shareHistory(int shareType, int additionInfo) {
        HashMap<String, String> share_params = new HashMap<String, String>();
        share_params.put("share_type", String.valueOf(shareType));
        share_params.put("addition_info", String.valueOf(additionInfo));

        activity.getData(new ShareResponseHandler(), "share/add_history", share_params, false);
    }

    protected void setCallBackForBackKey(CallBackForBackKey callback) {
        this.callback = callback;
    }

    /**
     * Returns null until setCallBackForBackKey has been called.
     */
    public CallBackForBackKey getCallBackForBackKey() {
        return this.callback;
    }

    public interface CallBackForBackKey {
        public void callBack();
    }

    /* 停止播放 */
    protected void pauseMusicPlayer() {
        // The player engine may not exist yet; it is paused only when present and currently
        // playing.
        if (Valnovel_Test_P2.getInstance().getPlayerEngineInterface() != null) {
            if (Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isPlaying()) {
                Valnovel_Test_P2.getInstance().getPlayerEngineInterface().pause();
            }
        }
    }

    /**
     * 消费所有触摸事件，防止事件穿透到下层视图
     * @param view
     */
    public void preventEventThrough(View view) {
        // Returning true from onTouch consumes every touch event, so views behind this one never
        // receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }


    public interface FragmentBackEvent {
        public void onBack();
    }

    /**
     * Removes whatever is in main_content_area and puts the given fragment there.
     * addToBackStack(null) lets the back key undo the swap.
     */
    protected void replace(BaseFragment fragment) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.right_out)
                .replace(R.id.main_content_area, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Stacks the fragment on top without removing the current one, so the views underneath stay
     * attached.
     */
    protected void add(BaseFragment fragment ) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.right_out)
                .add(R.id.main_content_area, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same as add, but the tag lets later code find this fragment through the fragment manager.
     */
    protected void addWithTag(BaseFragment fragment, String tag) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.right_out)
                .add(R.id.main_content_area, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Hides one fragment and adds another in a single transaction, so one back press restores
     * both.
     */
    protected void hide(BaseFragment hideFragment, BaseFragment showFragment) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.right_out)
                .hide(hideFragment)
                .add(R.id.main_content_area, showFragment)
                .addToBackStack(null)
                .commit();
    }
}
