/*
 * Full-screen, title-less activity that hosts the alarm tutorial. A fragment calls ShowTutorial,
 * which resets the static page and color and launches the activity for a result with request code
 * 1. onCreate then shows the page for the stored index, and each page replaces itself with the
 * next one until the last page finishes the activity.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;

public class AlarmTutorialActivity extends BaseActivity {
    /**
     * Static, so ShowTutorial can reset them before the activity exists; a color of 0 keeps the
     * layout's own background.
     */
    private static int index = 0;
    private static int color = 0;

    public static void ShowTutorial(Fragment fragmentActivity) {
        index = 0;
        color = 0;
        Intent intent = new Intent(fragmentActivity.getActivity(), AlarmTutorialActivity.class);
        fragmentActivity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.tutorial_activity_layout, null);
        if (color != 0) {
            view.setBackgroundColor(color);
        }
        setContentView(view);

        replace(new AlarmTutorialFragment(index));
    }

    public void replace(Fragment fragment) {
        FragmentTransaction transComment = getSupportFragmentManager().beginTransaction();
        transComment.replace(R.id.tutorial_activity_contentview, fragment, "");
        transComment.commit();
    }

    /**
     * Back is consumed so the tutorial cannot be left early; every other key returns false without
     * reaching the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 教程中屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }
}
