/*
 * Edits the one sleep timer setting: a duration picked on hour and minute wheels, an optional
 * sound and voice, and an on/off switch. onCreateView builds the screen and loads the first
 * t_sleeptimer row. It then looks up the display names of that row's sound and voice in t_resource
 * and registers for night/daylight broadcasts, which repaint the screen through toNight and
 * toDayLight. Every tap goes through onClick: chooser fragments hand their picks back through
 * callbacks, and the save button validates the values and writes the row. The back button or key
 * compares the screen with the stored row and asks before throwing changes away, and the key
 * listener is removed while a chooser is open.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.AlarmSound;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.SwipeLayout;
import jp.valnovel.android.hsb.view.wheel.NumericWheelAdapter;
import jp.valnovel.android.hsb.view.wheel.WheelView;

/**
 * selectSound and selectVoice hold the current picks; null means nothing is chosen, and the save
 * and back-check code both write or compare that case as an empty string.
 */
public class AlarmEditSleepTimerFragment extends BaseFragment implements View.OnClickListener {
    RelativeLayout backgroundView;
    private View mView;
    private BaseActivity mActivity;
    ImageView backBtn;
    ImageView rightBtn;
    TextView titleText;
    TextView soundText;
    SwipeLayout voiceBtn;
    private ImageView deleteFlag;
    private TextView deleteBtn;
    TextView voiceTitle;
    TextView voiceText;
    TextView editVoice;
    ImageView sleepTimerSwitch;
    private ScrollView scrollView;
    WheelView hourWheel;
    WheelView minuteWheel;
    private SQLiteHelper helper;
    /**
     * Views whose fill color follows the theme, filled once in onCreateView and repainted by
     * toNight and toDayLight.
     */
    private ArrayList<View> backgroundList = new ArrayList<View>();
    /**
     * TextViews whose text color follows the theme, filled in onCreateView next to backgroundList.
     */
    private ArrayList<TextView> textColorListt = new ArrayList<TextView>();
    private AlarmVoice selectVoice;
    private AlarmSound selectSound;
    /**
     * Repaints on AlarmFragment's night or daylight actions; it is registered at the end of
     * onCreateView and unregistered in onDestroyView, so it only touches views that exist.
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

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as BaseActivity because onCreateView inflates with it and the save case calls
        // onBackPressed on it.
        mActivity = (BaseActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mActivity).inflate(R.layout.alarm_edit_sleeptimer_layout, container, false);
        // Kept as a field because the back and save cases open the database again later.
        helper = new SQLiteHelper(activity);
        SQLiteDatabase mRDatabase = helper.getReadableDatabase();
        backBtn = (ImageView) mView.findViewById(R.id.alarm_back);
        rightBtn = (ImageView) mView.findViewById(R.id.alarm_right_btn);
        titleText = (TextView) mView.findViewById(R.id.alarm_title);
        titleText.setText(R.string.alarm_sleeptimer_edit_title);
        rightBtn.setImageResource(R.drawable.save);
        backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
        soundText = (TextView) mView.findViewById(R.id.alarm_sound_select_btn);

        voiceBtn = (SwipeLayout) mView.findViewById(R.id.alarm_voice_select_btn);
        deleteFlag = (ImageView) mView.findViewById(R.id.alarm_alarmlist_del);
        deleteBtn = (TextView) mView.findViewById(R.id.alarm_list_delete);

        voiceTitle = (TextView) mView.findViewById(R.id.alarm_voice_select_title);
        voiceText = (TextView) mView.findViewById(R.id.alarm_voice_select_text);
        editVoice = (TextView) mView.findViewById(R.id.alarm_edit_voice_btn);
        editVoice.setOnClickListener(this);

        sleepTimerSwitch = (ImageView) mView.findViewById(R.id.alarm_sleeptimer_status_switch);
        // The switch starts on, which is also the default the no-row branch of the back check
        // compares against.
        sleepTimerSwitch.setSelected(true);

        scrollView = (ScrollView) mView.findViewById(R.id.alarm_editlayout_scrollview);
        hourWheel = (WheelView) mView.findViewById(R.id.alarm_hour_wheelview);
        minuteWheel = (WheelView) mView.findViewById(R.id.alarm_minute_wheelview);

        hourWheel.setVisibleItems(7);
        hourWheel.setCyclic(false);
        // Both adapters start at 0, so an item index equals its value; for example index 7 on the
        // minute wheel is 7 minutes. Loading and saving pass indexes straight through on that
        // basis.
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        takeScroll(hourWheel, scrollView);
        minuteWheel.setVisibleItems(7);
        minuteWheel.setCyclic(false);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        takeScroll(minuteWheel, scrollView);

        // Only the first row is read; with an empty table the wheels stay at 0, nothing is
        // selected and the switch stays on.
        Cursor cursor = mRDatabase.query("t_sleeptimer", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int hour = cursor.getInt(cursor.getColumnIndex("hour"));
            int minute = cursor.getInt(cursor.getColumnIndex("minute"));
            hourWheel.setCurrentItem(hour);
            minuteWheel.setCurrentItem(minute);
            // A status of 1 turns the switch on; any other stored value turns it off.
            sleepTimerSwitch.setSelected(cursor.getInt(cursor.getColumnIndex("status")) == 1 ? true : false);
            String voice_id = cursor.getString(cursor.getColumnIndex("voice"));
            String sound_id = cursor.getString(cursor.getColumnIndex("sound"));
            cursor.close();
            // An empty id means nothing was chosen; an id with no matching t_resource row also
            // leaves the selection null and the label as laid out.
            if (!TextUtils.isEmpty(sound_id)) {
                cursor = mRDatabase.query("t_resource", null, "server_id=? AND type=3",
                        new String[] { sound_id }, null, null, null);
                if (cursor.moveToFirst()) {
                    selectSound = new AlarmSound();
                    selectSound.setSound_id(sound_id);
                    selectSound.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                    soundText.setText(selectSound.getTitle());
                }
                cursor.close();
            }
            // Same lookup as the sound, with a different type filter; it also fills and shows the
            // voice text line, which stays hidden when no voice loads.
            if (!TextUtils.isEmpty(voice_id)) {
                cursor = mRDatabase.query("t_resource", null, "server_id=? AND type=1",
                        new String[] { voice_id }, null, null, null);
                if (cursor.moveToFirst()) {
                    selectVoice = new AlarmVoice();
                    selectVoice.setVoice_id(voice_id);
                    selectVoice.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                    selectVoice.setText(cursor.getString(cursor.getColumnIndex("text")));
                    voiceTitle.setText(selectVoice.getTitle());
                    voiceText.setText(selectVoice.getText());
                    voiceText.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }
        }
        // Every cursor is closed before this, so the database can be closed here; later reads open
        // it again through helper.
        mRDatabase.close();
        // The edit button only makes sense when there is a voice to delete.
        if (selectVoice != null) {
            editVoice.setVisibility(View.VISIBLE);
        } else {
            editVoice.setVisibility(View.GONE);
        }
        voiceBtn.setOnTouchListener(null);
        voiceBtn.setOnClickListener(this);
        deleteFlag.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        soundText.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        sleepTimerSwitch.setOnClickListener(this);
        // Back key handling is attached only after the views it clicks exist.
        setBackListener(mView);

        // The seven numbered rows, the title bar and the voice row share the theme fill.
        backgroundList.add(mView.findViewById(R.id.alarm_title_bar_bg));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background1));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background2));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background3));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background4));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background5));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background6));
        backgroundList.add(mView.findViewById(R.id.alarm_sleeptimer_background7));
        backgroundList.add(voiceBtn);
        textColorListt.add(titleText);
        textColorListt.add(soundText);
        textColorListt.add(voiceTitle);
        textColorListt.add(voiceText);
        textColorListt.add(editVoice);
        textColorListt.add((TextView) mView.findViewById(R.id.alarm_sleeptimer_status));
        // These two rows are also in backgroundList; they take both the fill and the text color.
        textColorListt.add((TextView) mView.findViewById(R.id.alarm_sleeptimer_background2));
        textColorListt.add((TextView) mView.findViewById(R.id.alarm_sleeptimer_background5));
        textColorListt.add((TextView) mView.findViewById(R.id.alarm_edit_voice_lable));

        // Only an explicit false switches to night here; null or true keeps the layout's own
        // colors until a broadcast arrives.
        if (AlarmFragment.isDayLight != null && AlarmFragment.isDayLight == false) {
            toNight();
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
        return mView;
    }

    /**
     * Used while a chooser fragment is on top, so a back press there does not also fire this
     * screen's back button.
     */
    private void removeBackListener(View mView) {
        mView.setOnKeyListener(null);
    }

    private void setBackListener(View mView) {
        // The root view must be focusable and hold focus, or it gets no key events.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Both the down and up events of BACK are consumed so nothing else handles them,
                // but the click fires only on down, so one press gives one click.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        backBtn.performClick();
                    }
                    handled = true;
                }
                return handled;
            }

        });
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, so the receiver never repaints destroyed views.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    private void toNight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        hourWheel.setTheme(0);
        minuteWheel.setTheme(0);
        backBtn.setColorFilter(Color.WHITE);
        rightBtn.setColorFilter(Color.WHITE);
        ((ImageView) mView.findViewById(R.id.alarm_alarmlist_item_arrows2)).setColorFilter(Color.WHITE);
        ((ImageView) mView.findViewById(R.id.alarm_alarmlist_item_arrows)).setColorFilter(Color.WHITE);
        // Every themed row gets the same fill first.
        for (View view : backgroundList) {
            view.setBackgroundColor(Color.parseColor("#19FFFFFF"));
        }
        // Set after the loop so these three rows end up with a different fill from the other rows.
        mView.findViewById(R.id.alarm_sleeptimer_background2).setBackgroundColor(Color.parseColor("#38FFFFFF"));
        mView.findViewById(R.id.alarm_sleeptimer_background5).setBackgroundColor(Color.parseColor("#38FFFFFF"));
        mView.findViewById(R.id.alarm_sleeptimer_background7).setBackgroundColor(Color.parseColor("#38FFFFFF"));
        for (TextView textView : textColorListt) {
            textView.setTextColor(Color.WHITE);
        }
    }

    private void toDayLight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        hourWheel.setTheme(1);
        minuteWheel.setTheme(1);
        backBtn.setColorFilter(0xFF202020);
        rightBtn.setColorFilter(0xFF202020);
        ((ImageView) mView.findViewById(R.id.alarm_alarmlist_item_arrows2)).setColorFilter(null);
        ((ImageView) mView.findViewById(R.id.alarm_alarmlist_item_arrows)).setColorFilter(null);
        for (View view : backgroundList) {
            view.setBackgroundColor(Color.parseColor("#A5FFFFFF"));
        }
        for (TextView textView : textColorListt) {
            textView.setTextColor(0xFF202020);
        }
    }

    // Keeps the scroll view from intercepting drags while a wheel is being turned
    private void takeScroll(View view, final ScrollView scrollView) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false lets the wheel still handle the touch itself.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Default click sound; the back and save cases replace it, and every early return skips
        // the sound.
        int soundid = HSBSoundPool.SOUND_OF_PUSH_NOMOAL;
        switch (v.getId()) {
        case R.id.alarm_alarmlist_del:
            // The delete flag passes true to the voice row's changeStauts; the other cases pass
            // false.
            voiceBtn.changeStauts(true);
            break;
        case R.id.alarm_list_delete:
            // Clears the voice and leaves edit mode, putting the row back to its empty look.
            selectVoice = null;
            voiceTitle.setText(R.string.alarm_voice_select);
            voiceText.setText("");
            voiceText.setVisibility(View.GONE);
            editVoice.setSelected(false);
            editVoice.setText(R.string.edit);
            voiceBtn.changeStauts(false);
            deleteFlag.setVisibility(View.GONE);
            editVoice.setVisibility(View.INVISIBLE);
            break;
        case R.id.alarm_sound_select_btn:
            // The chooser covers this screen, so the back listener is removed until its callback
            // runs.
            removeBackListener(mView);
            AlarmSoundChooseFragment fragment = new AlarmSoundChooseFragment(AlarmSoundChooseFragment.SoundChooseType.SLEEP_SOUND, new AlarmSoundChooseFragment.SelectCallback() {
                @Override
                public void Callback(AlarmSound sound) {
                    setBackListener(mView);
                    // A null result leaves the current sound; the id "none" clears it and restores
                    // the placeholder label.
                    if (sound != null) {
                        if (sound.getSound_id().equals("none")) {
                            selectSound = null;
                            soundText.setText(R.string.alarm_sleeptimer_sound_select);
                        } else {
                            selectSound = sound;
                            soundText.setText(sound.getTitle());
                        }
                    }
                }
            });
            add(fragment);
            break;
        case R.id.alarm_edit_voice_btn:
            // Toggles edit mode: the label switches between edit and done, and the delete flag is
            // shown only in edit mode.
            v.setSelected(!v.isSelected());
            ((TextView) v).setText((v.isSelected() ? R.string.done : R.string.edit));
            voiceBtn.changeStauts(false);
            deleteFlag.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
            break;
        case R.id.alarm_voice_select_btn:
            // In edit mode a tap on the voice row only resets its state and opens no chooser.
            if (editVoice.isSelected()) {
                voiceBtn.changeStauts(false);
                break;
            }
            removeBackListener(mView);
            AlarmFeatureListFragment fragmentCustom = new AlarmFeatureListFragment(new FeatureDetailFragment.VoiceSelectCallback() {
                @Override
                public void Callback(AlarmVoice voice) {
                    setBackListener(mView);
                    // A null result keeps the current voice; a new one also brings back the edit
                    // button.
                    if (voice != null) {
                        selectVoice = voice;
                        voiceTitle.setText(voice.getTitle());
                        voiceText.setText(voice.getText());
                        voiceText.setVisibility(View.VISIBLE);
                        editVoice.setVisibility(View.VISIBLE);
                    }
                }
            });
            add(fragmentCustom);
            break;
        case R.id.alarm_sleeptimer_status_switch:
            v.setSelected(!v.isSelected());
            break;
        case R.id.alarm_back:
            // Ask before leaving when the current settings differ from the saved ones
            SQLiteDatabase mRDatabase = helper.getReadableDatabase();
            Cursor sleepCursor = mRDatabase.query("t_sleeptimer", null, null, null, null, null, null);
            if (sleepCursor.moveToFirst()) {
                String storedVoice = sleepCursor.getString(sleepCursor.getColumnIndex("voice"));
                MATLog.d("123", storedVoice);
                // Looks for a stored row equal to the screen, writing no selection as an empty
                // string the same way save does. For example, 1 hour 30 minutes, no sound, voice
                // id 5 and switch on give the args 1, 30, "", 5, 1; no match means unsaved
                // changes.
                Cursor cursor = mRDatabase.query("t_sleeptimer", null, "hour=? and minute=? and sound=? and voice=? and status=?", new String[] { hourWheel.getCurrentItem() + "", minuteWheel.getCurrentItem() + "", selectSound == null ? "" : selectSound.getSound_id(), selectVoice == null ? "" : selectVoice.getVoice_id(), (sleepTimerSwitch.isSelected() ? 1 : 0) + "" }, null, null, null);
                if (!cursor.moveToFirst()) {
                    showNotSaveDialog();
                    return;
                }
            } else {
                // With no stored row, anything other than the defaults (0:00, no sound, no voice,
                // switch on) counts as unsaved.
                if (hourWheel.getCurrentItem() != 0 || minuteWheel.getCurrentItem() != 0 || selectSound != null || selectVoice != null || !sleepTimerSwitch.isSelected()) {
                    showNotSaveDialog();
                    return;
                }
            }
            // Reached only when nothing changed, so leaving plays the back sound.
            soundid = HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION;
            activity.onBackPressed();
            break;
        case R.id.alarm_right_btn:
            soundid = HSBSoundPool.SOUND_OF_TUTORIAL_BTN;
            // Checks run only when the switch is on; an off timer is saved with whatever values
            // are shown. For example, 0 h 0 min with a voice and the switch on shows the
            // zero-minute alert and writes nothing.
            if (sleepTimerSwitch.isSelected()) {
                if (selectSound == null && selectVoice == null) {
                    MATAlertDialog.showAlertDialog(activity, R.string.alarm_edit_not_set_sound);
                    return;
                }
                if (hourWheel.getCurrentItem() == 0 && minuteWheel.getCurrentItem() == 0) {
                    MATAlertDialog.showAlertDialog(activity, R.string.alarm_sleeptimer_cant_set_0_min);
                    return;
                }
            }
            SQLiteDatabase mWDatabase = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("hour", hourWheel.getCurrentItem());
            cv.put("minute", minuteWheel.getCurrentItem());
            // Empty strings stand for no sound or voice, which the loader skips and the back check
            // matches.
            cv.put("sound", selectSound != null ? selectSound.getSound_id() : "");
            cv.put("voice", selectVoice != null ? selectVoice.getVoice_id() : "");
            cv.put("status", sleepTimerSwitch.isSelected());
            SQLiteHelper.save(mWDatabase, "t_sleeptimer", cv, null);
            mActivity.onBackPressed();
            break;
        }
        // Plays the sound chosen above for every case that reaches the end of onClick.
        HSBSoundPool.INSTANCE.play(soundid);
    }

    /**
     * Asks whether to leave with unsaved changes: cancel only closes the dialog, and leave plays
     * the back sound and pops the screen without saving.
     */
    private void showNotSaveDialog() {
        AlertDialog dialog = MATAlertDialog.createDialog(activity, getString(R.string.alarm_not_save), null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alarm_not_save_leave_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                activity.onBackPressed();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
