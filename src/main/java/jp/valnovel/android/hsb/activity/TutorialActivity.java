/*
 * Shows a help screen for a feature in its own activity. The static launchers store the feature's
 * index, and optionally a dark background colour, in static fields and then start the activity;
 * onCreate reads those fields, applies the colour and places a TutorialFragment built from the
 * index. Because the fields are shared statics, the latest launcher call decides what a new
 * instance shows. The back key is swallowed while the tutorial is open.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.tutorial.TutorialFragment;

public class TutorialActivity extends BaseActivity {

    private static int index = 0;
    /**
     * 0 means no background override; any other value is applied in onCreate.
     */
    private static int color = 0;

    /**
     * 每个功能第一次打开的时候，弹出使用帮助
     */
    public static void ShowTutorial(Context context, FirstAction switchAction) {
        index = switchAction.getIndex();
        // Reset to 0 so a dark background from an earlier ShowTutorialWithBackground call does not
        // carry over.
        color = 0;

        Intent intent = new Intent(context, TutorialActivity.class);
        context.startActivity(intent);
    }

    /**
     * 与ShowTutorial相同，只是设置了深色背景
     */
    public static void ShowTutorialWithBackground(Context context, FirstAction switchAction) {
        index = switchAction.getIndex();
        // Opaque dark grey, with red, green and blue each 51.
        color = Color.argb(255, 51, 51, 51);

        Intent intent = new Intent(context, TutorialActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature requested after content is set
        // makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(this).inflate(R.layout.tutorial_activity_layout, null);
        if (color != 0) {
            contentView.setBackgroundColor(color);
        }
        setContentView(contentView);
        replace(new TutorialFragment(index));
    }

    public void replace(Fragment fragment) {
        FragmentTransaction transComment = getSupportFragmentManager().beginTransaction();
        transComment.replace(R.id.tutorial_activity_contentview, fragment, "");
        transComment.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the tutorial has to close itself; other keys return false and are
        // reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * Maps each feature's first visit to the index passed to TutorialFragment. The numbers are not
     * consecutive, and StoreFragment uses STORE_FIREST_OPEN.
     */
    public enum FirstAction {

        APP_FIREST_OPEN(0),
        NEWS_FIREST_OPEN(3),
        TALK_FIREST_OPEN(4),
        CLOUD_FIREST_OPEN(8),
        TOUR_FIREST_OPEN(10),
        MUSIC_FIREST_OPEN(11),
        PHOTOBOOK_FIREST_OPEN(14),
        STORE_FIREST_OPEN(15),
        PROFILE_FIREST_OPEN(16),
        SNS_FIREST_OPEN(17),
        UESR_FIREST_OPEN(18),
        BLOG_FIREST_OPEN(20),
        VIDEO_FIREST_OPEN(21),
        MAP_FIREST_OPEN(23),
        RADIO_FIREST_OPEN(26),
        MPHOTO_FIREST_OPEN(27),
        LIVETOOLS_FIREST_OPEN(31),
        MYWISH_FIREST_OPEN(34),
        FEEDBACK_FIREST_OPEN(35),
        PICKUP_FIREST_OPEN(36),
        SETTING_FIRST_OPEN(37);

        private int index;

        private FirstAction(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
