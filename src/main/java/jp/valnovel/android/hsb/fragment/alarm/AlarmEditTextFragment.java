/*
 * A full-screen text editor that is opened with a TextView and a callback, either of which may be
 * null. The editor starts with the TextView's current text, and only its back button exits,
 * because the save button is hidden. When the view is destroyed, onDestroyView writes the edited
 * text back to the TextView and passes it to the callback. Like the other alarm screens, it
 * follows AlarmFragment's night and daylight broadcasts while its view exists.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class AlarmEditTextFragment extends BaseFragment {
    private TextView titleText;
    private View backgroundView;
    private View mView;
    private EditText editText;
    private EditCallback mCallback;
    private TextView mTextView;
    
    /**
     * Both arguments are only used once the view exists; a null TextView starts the editor empty.
     */
    public AlarmEditTextFragment(TextView textView, EditCallback callback) {
        mTextView = textView;
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.alarm_edit_text_layout, container, false);
        backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
        TouchDismissUtil.dismissTouchEvent(mView);
        mView.findViewById(R.id.alarm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                activity.onBackPressed();
            }
        });
        // There is no save action; the edit is applied when the screen closes.
        mView.findViewById(R.id.alarm_right_btn).setVisibility(View.INVISIBLE);
        titleText = (TextView) mView.findViewById(R.id.alarm_title);
        titleText.setText(R.string.alarm_edit_title);
        editText = (EditText) mView.findViewById(R.id.edit_text);
        if (mTextView != null) {
            editText.setText(mTextView.getText());
        }
        mView.findViewById(R.id.edit_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        // Only an explicit false starts in night colors; otherwise the layout colors stay until a
        // broadcast arrives.
        if (AlarmFragment.isDayLight != null && AlarmFragment.isDayLight == false) {
            toNight();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        // Empty text leaves the TextView unchanged, but the callback still gets the text, empty
        // string included.
        if (mTextView != null && !TextUtils.isEmpty(editText.getText().toString())) {
            mTextView.setText(editText.getText());
        }
        if (mCallback != null) {
            mCallback.callback(editText.getText().toString());
        }
        super.onDestroyView();
    }
    
    private void toNight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        ((ImageView)mView.findViewById(R.id.alarm_back)).setColorFilter(Color.WHITE);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(0x19ffffff);
        titleText.setTextColor(Color.WHITE);
        editText.setTextColor(Color.WHITE);
        editText.setBackgroundColor(0x19ffffff);
    }

    /**
     * Called only from the receiver; it resets everything toNight changed.
     */
    private void toDayLight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        ((ImageView)mView.findViewById(R.id.alarm_back)).setColorFilter(0xFF202020);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(0xa5ffffff);
        titleText.setTextColor(0xFF202020);
        editText.setTextColor(0xFF202020);
        editText.setBackgroundColor(0xa5ffffff);
    }
    
    /**
     * Same theme switching as the other alarm screens, active between onCreateView and
     * onDestroyView.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AlarmFragment.ACTION_NIGHT)) {
                toNight();
            } else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
                toDayLight();
            }
        }
    };
    
    /**
     * Receives the final editor text once, when the editor's view is destroyed.
     */
    public interface EditCallback {
        void callback(String text);
    }

}
