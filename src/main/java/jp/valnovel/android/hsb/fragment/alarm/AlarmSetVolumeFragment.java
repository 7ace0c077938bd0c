/*
 * Shows a slider that sets the media stream volume and closes through the back button. The slider
 * runs from 0 to 50 and starts at the current volume's share of the stream maximum; user drags
 * pass the slider fraction through a cubic Bézier curve before setting the system volume. A
 * receiver for the system volume-changed broadcast moves the slider to match volume changes made
 * elsewhere, except while the user is dragging, which isDraging tracks. Colours and icons are
 * chosen once in onCreateView from MATConfig.isNight.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.Bezier;
import jp.valnovel.android.hsb.util.HSBSoundPool;

public class AlarmSetVolumeFragment extends BaseFragment {
    private AudioManager am;
    private SeekBar volumeBar;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; the volume receiver checks it so
     * system updates do not move the thumb under the user's finger.
     */
    private boolean isDraging = false;
    private ImageView maxIcon, minIcon, closeBtn;
    private TextView text1, text2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.alarm_top_set_volume, container, false);
        mView.findViewById(R.id.alarm_top_volume_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                activity.onBackPressed();
            }
        });
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volumeBar = (SeekBar) mView.findViewById(R.id.alarm_top_volume_change_bar);
        maxIcon = (ImageView) mView.findViewById(R.id.alarm_top_volume_max);
        minIcon = (ImageView) mView.findViewById(R.id.alarm_top_volume_min);
        closeBtn = (ImageView) mView.findViewById(R.id.alarm_top_volume_close);
        text1 = (TextView) mView.findViewById(R.id.alarm_top_volume_text1);
        text2 = (TextView) mView.findViewById(R.id.alarm_top_volume_text2);
        // The theme is picked once when the view is created and does not follow later changes; the
        // text colour is white in both branches.
        if (MATConfig.isNight) {
            volumeBar.setProgressDrawable(getResources().getDrawable(R.drawable.alarm_top_setvolume_seekbar_night));
            volumeBar.setThumb(getResources().getDrawable(R.drawable.alarm_volume_slider_dark));
            maxIcon.setImageResource(R.drawable.alarm_volume_max_dark);
            minIcon.setImageResource(R.drawable.alarm_volume_min_dark);
            closeBtn.setImageResource(R.drawable.alarm_volum_view_close_dark);
            text1.setTextColor(0xffffffff);
            text2.setTextColor(0xffffffff);
        } else {
            volumeBar.setProgressDrawable(getResources().getDrawable(R.drawable.alarm_top_setvolume_seekbar_light));
            volumeBar.setThumb(getResources().getDrawable(R.drawable.alarm_volume_slider_light));
            maxIcon.setImageResource(R.drawable.alarm_volume_max_light);
            minIcon.setImageResource(R.drawable.alarm_volume_min_light);
            closeBtn.setImageResource(R.drawable.alarm_volum_view_close_light);
            text1.setTextColor(0xffffffff);
            text2.setTextColor(0xffffffff);
        }
        // With a maximum of 50 the start position is a linear share, e.g. volume 5 of a maximum of
        // 15 gives 5/15 × 50 = 16.67, truncated to 16.
        volumeBar.setMax(50);
        volumeBar.setProgress((int) ((am.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * volumeBar.getMax()));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDraging = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDraging = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user moves write the volume; setProgress calls from startup and from the
                // receiver arrive with fromUser false, so they do not write back.
                if (fromUser) {
                    // Map the slider position onto a volume curve
                    PointF p = Bezier.PointOnCubicBezier(new PointF[]{
                                    new PointF(0.0f, 0.0f),
                                    new PointF(0.9f, 0.0f),
                                    new PointF(1f, 1f),
                                    new PointF(1f, 1f)
                            },
                            (progress * 1.0f / seekBar.getMax()));
                    // The curve point's y scales the stream maximum and is truncated to a whole
                    // volume step; a flag value of 0 sets the volume without showing the system
                    // volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (p.y)),
                            0);
                }
            }
        });
        // The volume-changed action is given as its raw string and registered on the activity;
        // onDestroyView unregisters it, pairing with this registration.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        activity.registerReceiver(volumeChangeReceiver, intentFilter);
        return mView;
    }

    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(volumeChangeReceiver);
        super.onDestroyView();
    }

    private android.content.BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (!isDraging) {
                    // Uses the same linear mapping as startup, e.g. volume 15 of 15 puts the
                    // slider at 50.
                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int currVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float x = currVolume * 1.0f / maxVolume;
                    volumeBar.setProgress((int) (x * volumeBar.getMax()));
                }
            }
        }
    };

}
