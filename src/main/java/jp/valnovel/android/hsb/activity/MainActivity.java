/*
 * Hosts the app's screens as fragments in one content area and keeps a title bar, a top image and
 * the back key in step with whichever fragment is on top. Navigation goes through replace,
 * addOnTop and clearAllWithOutMainFragment, which each push a back-stack entry. back() pops
 * entries and restores the new top fragment's title. After each resume, push data left in
 * DataStoreUtil by PushCacheActivity is consumed and handed to PushJump. Activity results for
 * request codes 1000 and 1001 go to the account member and purchase fragments, and other codes go
 * to the registered SelectPictureTool.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import jp.valnovel.android.hsb.GCMRegisterUtil;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.MainFragment;
import jp.valnovel.android.hsb.fragment.account.AccountMemberFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SelectPictureTool;
import jp.valnovel.android.hsb.view.TitleBarView;

/**
 * This is the main activity that support several fragments, and use replace the view to show the data.
 */
public class MainActivity extends jp.valnovel.android.hsb.activity.BaseActivity {

    /**
     * Set in onCreate and used by every navigation and lookup method below, so none of them may
     * run before onCreate.
     */
    private FragmentManager fm;
    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER = 2;
    private GCMRegisterUtil mGCMRegisterUtil;
    private ImageView topImage;

    private TitleBarView title_bar;
    /**
     * Registered by whichever screen opened a picture picker; it receives activity results whose
     * request code is neither 1000 nor 1001, and while it is null those results only reach the
     * superclass.
     */
    private SelectPictureTool photoTool = null;

    /**
     * Remembers the last setTitleVisibility choice; setTitleText only re-shows a hidden bar when
     * this is true, but it hides the bar for a missing title regardless of it.
     */
    private boolean isShowTitle = true;

    public void setPhotoTool(SelectPictureTool photoTool) {
        this.photoTool = photoTool;
    }

    /**
     * Reuses the caller's intent so its extras reach MainActivity, or uses a blank one, and
     * finishes the caller so it does not stay beneath MainActivity on the task stack.
     */
    public static final void launch(BaseActivity act, Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }

        intent.setClass(act, MainActivity.class);

        act.startActivity(intent);
        act.finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The location flag is restored from storage before any fragment is created, so the first
        // screen already sees it.
        MATHelper.setIsShowLocation(this, DataStoreUtil.getInstance(this)
                .getBooleanFromDb("show_location", false));

        // set content view
        setContentView(R.layout.activity_main_layout);

        // Pans the window instead of resizing it for the keyboard, and keeps the keyboard hidden
        // when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // get fragment manager first
        fm = getSupportFragmentManager();

        // find the top ImageView
        topImage = (ImageView) findViewById(R.id.top_image);

        // find title bar
        title_bar = (TitleBarView) findViewById(R.id.title_bar);

        // The bar starts hidden and is shown later by setTitleText once a fragment supplies a
        // positive title resource id.
        title_bar.setVisibility(View.GONE);

        // set main fragment to show first
        replace(new MainFragment());
        // Reaching the main screen marks the user as logged in and clears the first-sign-up flag.
        DataStoreUtil.getInstance(this).setDataBooleanDb("first_login_singup",
                false);
        DataStoreUtil.getInstance(getApplicationContext()).setDataBooleanDb("has_login",
                true);
        // Push registration is attempted only when the Play Services check passes; otherwise it is
        // just logged and the app runs without it.
        mGCMRegisterUtil = new GCMRegisterUtil(this);
        if (mGCMRegisterUtil.checkPlayServices()) {
            mGCMRegisterUtil.registerInBackground();
        } else {
            MATLog.i(Valnovel_Test_P2.TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Uses the top fragment's list position to pick the back-key icon. For example, with fragments
     * [MainFragment, A, B] the index is 2 and the alternate icon is used, while with
     * [MainFragment, A] it is 1 and the default icon is used.
     */
    private void modifyBackResource() {
        int index = getLastFragmentIndex();
        if (index >= 2)
            title_bar.modifyBackKeyResource(true);
        else
            title_bar.modifyBackKeyResource(false);
    }

    /**
     * title is a string resource id, and zero or a negative value means no title. For example,
     * setTitleText(0) hides a visible bar even when isShowTitle is true.
     */
    public void setTitleText(int title) {
        title_bar.setTextBold(true);
        if (title > 0) { // has title, show the top view
            if (title_bar.getVisibility() == View.GONE && isShowTitle) {
                title_bar.setVisibility(View.VISIBLE);
            }

            // set title text
            title_bar.setTitle(title);
        } else { // doesn't have any title, don't show
            if (title_bar.getVisibility() == View.VISIBLE) {
                title_bar.setVisibility(View.GONE);
            }
        }

        // The back-key icon is only refreshed while the bar is on screen.
        if (title_bar.getVisibility() == View.VISIBLE)
            modifyBackResource();
    }

    public void setTitleVisibility(boolean visible) {
        this.isShowTitle = visible;
        if (visible) {
            title_bar.setVisibility(View.VISIBLE);
        } else {
            title_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the fragments have resumed, so a push jump stored while this activity was not in
     * front starts from a settled screen.
     */
    protected void onPostResume() {
        super.onPostResume();
        checkPushJump();
    }

    /**
     * Walks the list from the end and removes Glide's SupportRequestManagerFragment entries from
     * it in place, so those helpers are never treated as screens. It skips null slots and returns
     * the first remaining fragment, or null for a null list, an empty list or a list of helpers
     * only. The cast requires every other hosted fragment to be a BaseFragment.
     */
    private BaseFragment getLastFragment(List<Fragment> list) {
        BaseFragment tmp = null;
        if (list != null && !list.isEmpty()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) instanceof SupportRequestManagerFragment) {
                    list.remove(i);
                } else {
                    if (list.get(i) != null) {
                        tmp = (BaseFragment) list.get(i);
                        break;
                    }
                }
            }
        }

        return tmp;
    }

    /**
     * Same walk as getLastFragment, but it returns the position. It returns 0 both when nothing is
     * found and when only one fragment remains, so callers treat these two cases alike.
     */
    private int getLastFragmentIndex() {
        List<Fragment> list = fm.getFragments();
        int tmp = 0;
        if (list != null && !list.isEmpty()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) instanceof SupportRequestManagerFragment) {
                    list.remove(i);
                } else {
                    if (list.get(i) != null) {
                        tmp = i;
                        break;
                    }
                }
            }
        }

        return tmp;
    }

    /**
     * 裏に戻る
     */
    public void back() {
        List<Fragment> list = fm.getFragments();

        // Before removal, the top fragment gets its own back-key callback, if it has one, and
        // drops its cached data.
        BaseFragment tmp = getLastFragment(list);
        if (tmp != null) { // if list not null

            MATLog.d("tag", "name of fragment that remove data : "
                    + tmp.getClass().getName());
            // make the fragment not to be visible
            // may clear the data that take lots of memory
            if (tmp != null && tmp instanceof BaseFragment) {
                if (tmp.getCallBackForBackKey() != null) {
                    tmp.getCallBackForBackKey().callBack();
                }
                tmp.clearCacheData();
            }

            // When the member screen is shown with its static flag set, two entries are popped,
            // removing it and the entry beneath it, and the flag is reset. The title is not
            // refreshed on this path.
            if (tmp instanceof AccountMemberFragment
                    && AccountMemberFragment.isAccountMember) {
                AccountMemberFragment.isAccountMember = false;
                fm.popBackStackImmediate();
                fm.popBackStackImmediate();
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
            } else {
                // Pops synchronously so the following lookup can find the fragment now on top and
                // show its title.
                fm.popBackStackImmediate();
                BaseFragment current = (BaseFragment) getLastFragment(list);
                if (current != null) {
                    setTitleText(current.getTitle());
                }
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
            }
        }
    }

    /**
     * Every hosted BaseFragment drops its cached data when the activity leaves the screen; null
     * slots are skipped.
     */
    protected void onStop() {
        super.onStop();

        List<Fragment> list = fm.getFragments();
        for (Fragment one : list) {
            if (one != null && one instanceof BaseFragment) {
                ((BaseFragment) one).clearCacheData();
            }
        }
    };

    /**
     * The slide animation is skipped only when the current top fragment is tagged "MainTag", so
     * leaving the main screen is not animated. Only a MainFragment receives that tag and other
     * fragments get an empty tag. The back-stack entry is what later lets back() undo this
     * replace.
     */
    public void replace(Fragment target_fragment) {
        List<Fragment> list = fm.getFragments();
        Fragment fragment;
        FragmentTransaction trans = fm.beginTransaction();
        int last_fragment_index = getLastFragmentIndex();

        if (list != null && !list.isEmpty()) {
            fragment = list.get(last_fragment_index);
            MATLog.d("", "tag : " + fragment.getTag());
            if (fragment == null || !fragment.getTag().equals("MainTag")) {
                trans.setCustomAnimations(R.anim.right_in, R.anim.right_out);
            }
        }
        trans.replace(R.id.main_content_area, target_fragment,
                (target_fragment instanceof MainFragment) ? "MainTag" : "");
        trans.addToBackStack(null);
        trans.commit();

    }

    /**
     * Same as replace, but add keeps the previous fragment's view underneath the new one instead
     * of removing it.
     */
    public void addOnTop(Fragment target_fragment) {
        List<Fragment> list = fm.getFragments();
        Fragment fragment;
        FragmentTransaction trans = fm.beginTransaction();
        int last_fragment_index = getLastFragmentIndex();

        if (list != null && !list.isEmpty()) {
            fragment = list.get(last_fragment_index);
            MATLog.d("", "tag : " + fragment.getTag());
            if (fragment == null || !fragment.getTag().equals("MainTag")) {
                trans.setCustomAnimations(R.anim.right_in, R.anim.right_out);
            }
        }
        trans.add(R.id.main_content_area, target_fragment,
                (target_fragment instanceof MainFragment) ? "MainTag" : "");
        trans.addToBackStack(null);
        trans.commit();

    }

    /**
     * Every back-stack entry, including the one that holds the existing MainFragment, is queued
     * for popping by id. popBackStack is asynchronous, so the entries stay addressable while the
     * loop runs. A fresh MainFragment is then put in place and pushed as a new entry.
     */
    public void clearAllWithOutMainFragment() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            int backStackId = getSupportFragmentManager().getBackStackEntryAt(
                    i).getId();
            fm.popBackStack(backStackId, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        Fragment target_fragment = new MainFragment();
        FragmentTransaction trans = fm.beginTransaction();

        trans.replace(R.id.main_content_area, target_fragment,
                (target_fragment instanceof MainFragment) ? "MainTag" : "");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * A stored type of -1 means no pending push. All four keys are removed before PushJump runs,
     * so the same notification is not handled again on the next resume.
     */
    private void checkPushJump() {
        DataStoreUtil db = DataStoreUtil.getInstance(this);
        int push_category = db.getIntFromDb(PushCacheActivity.MESSAGE_TYPE, -1);
        int push_category_id = db.getIntFromDb(PushCacheActivity.PUSH_ID, -1);
        String room_id = db.getDataFromDb(PushCacheActivity.ROOM_ID, null);
        String message_id = db.getDataFromDb(PushCacheActivity.MSG_ID, null);
        if (push_category != -1) {
            db.removeDataFromDb(PushCacheActivity.MESSAGE_TYPE);
            db.removeDataFromDb(PushCacheActivity.PUSH_ID);
            db.removeDataFromDb(PushCacheActivity.ROOM_ID);
            db.removeDataFromDb(PushCacheActivity.MSG_ID);
            new PushJump(this, push_category, push_category_id, room_id, message_id);
        }
    }

    /**
     * On back at the main screen, or with no fragment at all, a paused player is cleared and
     * stopped before the activity finishes. Otherwise back() pops one screen and the key event is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getLastFragmentIndex() <= 0) {
                    if (Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isPause()) {
                        Valnovel_Test_P2.getInstance().getPlayerEngineInterface()
                                .openPlaylist(null);
                        Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
                    }

                    finish();
                } else {
                    back();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    public void shareData(int type, String content) {

    }

    public void showOrHideShareArea() {

    }

    /**
     * Each fragment is looked up first by tag and then by type. When its onResult returns false,
     * the result is also passed to the superclass. Results with other request codes go to
     * photoTool when it is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MATLog.d(Valnovel_Test_P2.TAG, "MainActvity +++onActivityResult " + requestCode
                + resultCode);
        if (requestCode == 1000) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "account_member_fragment");
            if (fragment == null)
                fragment = getJoinMemberFragment();
            if (fragment != null) {
                MATLog.d(Valnovel_Test_P2.TAG, "onActivityResult AccountMemberFragment!= null");
                if (!((AccountMemberFragment) fragment).onResult(requestCode, resultCode, data))
                    super.onActivityResult(requestCode, resultCode, data);
                else
                    MATLog.d(Valnovel_Test_P2.TAG, "onActivityResult handled by IABUtil.");
            } else
                MATLog.d(Valnovel_Test_P2.TAG, "nActivityResult AccountMemberFragment == null");
        } else if (requestCode == 1001) {

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "AccountPurchaseFragment");
            if (fragment == null)
                fragment = getPurchaseFragment();
            if (fragment != null) {
                MATLog.d(Valnovel_Test_P2.TAG, "onActivityResult AccountPurchaseFragment!= null");
                if (!((AccountPurchaseFragment) fragment).onResult(requestCode, resultCode,
                        data))
                    super.onActivityResult(requestCode, resultCode, data);
                else
                    MATLog.d(Valnovel_Test_P2.TAG, "onActivityResult handled by IABUtil.");
            } else
                MATLog.d(Valnovel_Test_P2.TAG, "nActivityResult AccountPurchaseFragment == null");
        } else {
            if (photoTool != null) {
                photoTool.onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the first AccountMemberFragment in the manager's list order, or null when none is
     * hosted.
     */
    private AccountMemberFragment getJoinMemberFragment() {
        List<Fragment> list = fm.getFragments();
        for (Fragment f : list) {
            if (f instanceof AccountMemberFragment) {
                return (AccountMemberFragment) f;
            }
        }
        return null;
    }

    private AccountPurchaseFragment getPurchaseFragment() {
        List<Fragment> list = fm.getFragments();
        for (Fragment f : list) {
            if (f instanceof AccountPurchaseFragment) {
                return (AccountPurchaseFragment) f;
            }
        }
        return null;
    }

    /**
     * Makes the top image visible and loads the configured image into it through the caller's
     * ImageLoader with the shared display options.
     */
    public void setTopImage(ImageLoader mImageLoader) {
        topImage.setVisibility(View.VISIBLE);
        mImageLoader.displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions);
    }

}
