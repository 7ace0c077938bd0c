/*
 * Hosts the startup flow in one content area, R.id.main_content_area, swapping fragments in and
 * out of it. onCreate copies the screen size into MATConfig, then picks the first fragment by
 * whether a "tag_userid" value is stored: with none it shows the welcome screen, whose tap leads
 * to LoginSelectFragment, and with one it goes to RegisterFragment. Child fragments move forward
 * with turnToNextFragment or addFragment, both of which push onto the back stack that back() pops.
 * A fragment that picks photos passes its SelectPictureTool in through setPhotoTool so activity
 * results reach it.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.valnovel.android.hsb.GCMRegisterUtil;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.db.Database;
import jp.valnovel.android.hsb.db.DatabaseImpl;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.startup2.LoginSelectFragment;
import jp.valnovel.android.hsb.fragment.startup2.RegisterFragment;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SelectPictureTool;
import jp.valnovel.android.hsb.view.RoundedImageView;

public class StartActivity extends BaseActivity {
    private GCMRegisterUtil mGCMRegisterUtil;
    /**
     * Set by a fragment through setPhotoTool; while it is null, onActivityResult only passes
     * results on to the superclass.
     */
    private SelectPictureTool photoTool;


    public SelectPictureTool getPhotoTool() {
        return photoTool;
    }

    public void setPhotoTool(SelectPictureTool photoTool) {
        this.photoTool = photoTool;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans instead of resizing when the keyboard opens, and keeps the keyboard hidden on
        // entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_start_layout);
        // Copies the width and height of the inherited dm metrics into MATConfig's static fields,
        // so the values are available there without a Context.
        MATConfig.SCREEN_WIDTH = dm.widthPixels;
        MATConfig.SCREEN_HEIGHT = dm.heightPixels;
        // A null default means no user id has been stored, which selects the welcome screen; any
        // stored value skips to startLogin.
        if (DataStoreUtil.getInstance(this).getDataFromDb("tag_userid", null) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content_area, new WelcomeFragment());
            transaction.commit();
        } else {
            startLogin();
        }

        // The track list is loaded and attached to the app-wide track cache only when
        // MATConfig.ALLOW_CACHE is set.
        if (MATConfig.ALLOW_CACHE) {
            loadCacheData();//加载播放列表
        }

        //注册推送(PUSH通知)
        mGCMRegisterUtil = new GCMRegisterUtil(this);
        // Background registration starts only when checkPlayServices reports success; otherwise
        // the missing services are logged and startup carries on.
        if (mGCMRegisterUtil.checkPlayServices()) {
            mGCMRegisterUtil.registerInBackground();
        } else {
            MATLog.i(Valnovel_Test_P2.TAG, "No valid Google Play Services APK found.");
        }

        if (getIntent() != null) {
            getIntent().getBooleanExtra("logout", false);
        }

        // Sets up the shared sound pool that later screens, such as the store list, play click
        // sounds from.
        HSBSoundPool.INSTANCE.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MATLog.d("start ActivityResult", "+++onActivityResult " + requestCode);
        // Results reach photoTool first and then go to the superclass.
        if (photoTool != null)
            photoTool.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startLogin() {//登录
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_area, new RegisterFragment());
        transaction.commit();
    }

    /**
     * Replaces the current fragment and records the step on the back stack, so back() returns to
     * the previous screen.
     */
    public void turnToNextFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_area, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Adds the fragment over the current one instead of replacing it, so the one underneath stays
     * attached; the step can still be undone with back().
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_content_area, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void back() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops synchronously, so the previous fragment is restored before this call returns; with
        // an empty back stack nothing changes.
        fm.popBackStackImmediate();
    }

    private void loadCacheData() {
        // loadTrack is called before the database is handed to the track cache through setDb.
        Database db = new DatabaseImpl(this);
        db.loadTrack();
        Valnovel_Test_P2.getInstance().getTrackCache().setDb(db);
    }

    public static class WelcomeFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.welcome_layout, null);

            ImageView bgView = (ImageView) contentView.findViewById(R.id.welcome_background);
            // Decodes the launcher icon and passes it with 25f to BitmapUtil.blurBitmap to make
            // the background image.
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_new);
            bgView.setImageBitmap(BitmapUtil.blurBitmap(activity, source, 25f));

            RoundedImageView centerView = (RoundedImageView) contentView.findViewById(R.id.welcome_center_icon);
            centerView.setRoundPx(50);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the welcome view replaces it with LoginSelectFragment; no
                    // back-stack entry is added, so back() cannot return to the welcome screen.
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_content_area, new LoginSelectFragment());
                    transaction.commit();
                }
            });

            return contentView;
        }

    }

}
