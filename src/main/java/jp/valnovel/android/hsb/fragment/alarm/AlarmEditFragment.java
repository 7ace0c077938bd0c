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
import android.text.format.Time;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.AllHeightListViewForDrag;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.SwipeLayout;
import jp.valnovel.android.hsb.view.wheel.NumericWheelAdapter;
import jp.valnovel.android.hsb.view.wheel.WheelView;

/**
 * Screen for creating or editing one alarm. Hour, minute, label, alarm sound, up to five voices
 * and snooze are saved as one row of t_alarm.
 */
public class AlarmEditFragment extends BaseFragment implements View.OnClickListener {

    RelativeLayout startLayout;

    ImageView backBtn;

    RelativeLayout timerLayout;

    ImageView rightBtn;

    TextView titleText;

    TextView soundText;

    TextView voiceText;

    TextView editVoice;

    TextView nameText;

    TextView nameTextBtn;

    ImageView snoozeBtn;

    RelativeLayout backgroundView;

    WheelView hourWheel;

    WheelView minuteWheel;

    private BaseActivity mActivity;

    private View mView;

    private AlarmSound selectSound;

    private AlarmMode alarmMode;

    private Time time;
    
    private Cursor mCursor;
    
    private SQLiteDatabase mWDatabase;
    
    private SQLiteDatabase mRDatabase;
    
    private BaseAdapter mAdapter;
    
    AllHeightListViewForDrag voiceListView;

    private VoiceAdapter voiceAdapter;

    private ScrollView scrollView;

    private int index;
    // The edited alarm's _id, read while the shared cursor is on its row: the list under this
    // screen moves that cursor whenever it redraws.
    private int alarmId;

    private ArrayList<AlarmVoice> voices = new ArrayList<AlarmVoice>();

    public static enum AlarmMode {
        ALARM_ADD, // 新建
        ALARM_UPDATE // 更新
    }

    /**
     * In ALARM_UPDATE mode the cursor row at index is the alarm being edited. The two databases
     * are used here but never closed here. The adapter is notified after a save.
     */
    public AlarmEditFragment(AlarmMode alarmMode, Cursor cursor, int index, SQLiteDatabase wdb, SQLiteDatabase rdb, BaseAdapter base) {
        super();
        this.alarmMode = alarmMode;
        this.index = index;
        this.mCursor = cursor;
        this.mWDatabase = wdb;
        this.mRDatabase = rdb;
        this.mAdapter = base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }
    
    private ArrayList<View> backgroundList = new ArrayList<View>();

    private ArrayList<TextView> textColorListt = new ArrayList<TextView>();
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AlarmFragment.ACTION_NIGHT)) {
                toNight();
            } else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
                toDayLight();
            }
            // Rows read AlarmFragment.isDayLight when they are built, so the list is redrawn to
            // follow a theme change.
            voiceAdapter.notifyDataSetChanged();
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mActivity).inflate(R.layout.alarm_edit_layout, container, false);
        
        backgroundView = (RelativeLayout)mView.findViewById(R.id.alarm_background);

        backBtn = (ImageView)mView.findViewById(R.id.alarm_back);
        rightBtn = (ImageView)mView.findViewById(R.id.alarm_right_btn);
        
        titleText = (TextView)mView.findViewById(R.id.alarm_title);
        titleText.setText(R.string.alarm_edit_title);
        rightBtn.setImageResource(R.drawable.save);
        

        soundText = (TextView)mView.findViewById(R.id.alarm_sound_select_btn);
        voiceText = (TextView)mView.findViewById(R.id.alarm_voice_select_btn);
        editVoice = (TextView)mView.findViewById(R.id.alarm_edit_voice_btn);
        nameText = (TextView)mView.findViewById(R.id.alarm_name_text);
        nameTextBtn = (TextView)mView.findViewById(R.id.alarm_label_btn);
        snoozeBtn = (ImageView)mView.findViewById(R.id.alarm_is_snooze_switch);
        // Snooze starts on for a new alarm. The back-press check counts turning it off as an
        // unsaved change.
        snoozeBtn.setSelected(true);
        
        scrollView = (ScrollView)mView.findViewById(R.id.alarm_editlayout_scrollview);
        voiceListView = (AllHeightListViewForDrag)mView.findViewById(R.id.voice_list);
        voiceListView.setStopInterceptTouchEvent(scrollView);
        
        hourWheel = (WheelView)mView.findViewById(R.id.alarm_hour_wheelview);
        minuteWheel = (WheelView)mView.findViewById(R.id.alarm_minute_wheelview);

        hourWheel.setVisibleItems(7);
        hourWheel.setCyclic(false);
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        takeScroll(hourWheel,scrollView);

        minuteWheel.setVisibleItems(7);
        minuteWheel.setCyclic(false);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        takeScroll(minuteWheel,scrollView);
        
        if(alarmMode == AlarmMode.ALARM_UPDATE){
            // The cursor must be moved to the edited row before any column is read.
            mCursor.moveToPosition(index);
            alarmId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            int hour = mCursor.getInt(mCursor.getColumnIndex("hour"));
            int minute = mCursor.getInt(mCursor.getColumnIndex("minute"));
            hourWheel.setCurrentItem(hour);
            minuteWheel.setCurrentItem(minute);
            String sound_id = mCursor.getString(mCursor.getColumnIndex("sound"));
            // In t_resource, type=2 rows are alarm sounds and type=1 rows are voices. If no sound
            // row matches, selectSound stays null and the button keeps its default text.
            Cursor cursor = mRDatabase.query("t_resource", null, "server_id=" + sound_id + " AND type=2", null, null, null, null);
            if(cursor.moveToFirst()){
                selectSound = new AlarmSound();
                selectSound.setSound_id(sound_id);
                selectSound.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                soundText.setText(selectSound.getTitle());
            }
            cursor.close();
            nameText.setText(mCursor.getString(mCursor.getColumnIndex("name")));
            snoozeBtn.setSelected(mCursor.getInt(mCursor.getColumnIndex("is_snooze")) == 1);
            String voiceString = mCursor.getString(mCursor.getColumnIndex("voice"));
            if(!TextUtils.isEmpty(voiceString)){
                String[] voicesArray = voiceString.split(",");
                // A stored voice string "3,7" becomes "(server_id=3 OR server_id=7) AND type=1".
                String whereString = "(";
                for (int i=0;i<voicesArray.length;i++) {
                    whereString += "server_id=" + voicesArray[i] + (voicesArray.length - 1 - i == 0 ? "" : " OR ");
                }
                whereString += ") AND type=1";
                cursor = mRDatabase.query("t_resource", null, whereString, null, null, null, null);
                if(cursor.moveToFirst()){
                    ArrayList<AlarmVoice> scanfVoices = new ArrayList<AlarmVoice>();
                    do{
                        AlarmVoice voice = new AlarmVoice();
                        voice.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                        voice.setText(cursor.getString(cursor.getColumnIndex("text")));
                        voice.setVoice_id("" + cursor.getInt(cursor.getColumnIndex("server_id")));
                        scanfVoices.add(voice);
                    }while(cursor.moveToNext());
                    
                    // The query returns rows in table order, so they are put back in the stored id
                    // order. An id with no matching row is dropped. A repeated id adds the same
                    // entry again.
                    voices.clear();
                    for(String id : voicesArray){
                        for(AlarmVoice alarmVoice : scanfVoices){
                            if(id.equals(alarmVoice.getVoice_id() + "")){
                                voices.add(alarmVoice);
                                break;
                            }
                        }
                    }
                }
                cursor.close();
            }
            
            // Five voices is the limit, so the add-voice button is hidden once it is reached.
            if(voices.size() >= 5){
                voiceText.setVisibility(View.GONE);
            }
        }else{
            /* 当配置闹铃时 */
            time = new Time();
            time.setToNow();
            hourWheel.setCurrentItem(time.hour);
            minuteWheel.setCurrentItem(time.minute);
        }
        
        /* 当语音数量为0的时候 */
        if(voices.size() == 0){
            voiceListView.setVisibility(View.GONE);
            editVoice.setVisibility(View.GONE);
        }else{
            voiceListView.setVisibility(View.VISIBLE);
            editVoice.setVisibility(View.VISIBLE);
        }
        
        voiceAdapter = new VoiceAdapter();
        voiceListView.setAdapter(voiceAdapter);
        MATHelper.setListViewHeightBasedOnChildren(voiceListView);

        nameTextBtn.setOnClickListener(this);
        editVoice.setOnClickListener(this);
        voiceText.setOnClickListener(this);
        soundText.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        snoozeBtn.setOnClickListener(this);

        setBackListener(mView);
        
        backgroundList.add(mView.findViewById(R.id.alarm_title_bar_bg));
        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background2));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background3));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background4));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background5));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background6));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background7));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background8));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background10));

        backgroundList.add(mView.findViewById(R.id.alarm_edit_view_background11));
        backgroundList.add(voiceText);

        textColorListt.add(titleText);
        textColorListt.add(soundText);
        textColorListt.add(voiceText);
        textColorListt.add(editVoice);
        textColorListt.add(nameTextBtn);
        textColorListt.add(nameText);
        
        textColorListt.add((TextView)mView.findViewById(R.id.alarm_edit_view_background2));

        textColorListt.add((TextView)mView.findViewById(R.id.alarm_edit_view_background3));

        textColorListt.add((TextView)mView.findViewById(R.id.alarm_edit_voice_lable));

        textColorListt.add((TextView)mView.findViewById(R.id.alarm_edit_view_background5));
        textColorListt.add((TextView)mView.findViewById(R.id.alarm_is_snooze));
        // A null isDayLight leaves the layout's daylight look in place.
        if(AlarmFragment.isDayLight != null && !AlarmFragment.isDayLight){
            toNight();
        }
        
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
        return mView;
    }
    
    private void removeBackListener(View mView){
        mView.setOnKeyListener(null);
    }
    
    private void setBackListener(View mView){
        // The view must be focusable and focused to receive key events at all.
        mView.setFocusableInTouchMode(true);//设置view能够接听事件
        mView.requestFocus();
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override  
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is acted on only at ACTION_DOWN. It is consumed on both down and up so the
                // activity never handles it a second time.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        backBtn.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
    }
    
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    private void toNight(){
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        hourWheel.setTheme(0);
        minuteWheel.setTheme(0);
        

        backBtn.setColorFilter(Color.WHITE);
        rightBtn.setColorFilter(Color.WHITE);
        ((ImageView)mView.findViewById(R.id.item_arrow1)).setColorFilter(Color.WHITE);
        ((ImageView)mView.findViewById(R.id.item_arrow)).setColorFilter(Color.WHITE);

        
        // The loop gives every listed view the faint night background first. Rows 2 to 5 are then
        // set to a stronger 0x38 alpha, so this order must stay.
        for(View view : backgroundList){
            view.setBackgroundColor(Color.parseColor("#19FFFFFF"));
        }
        
        mView.findViewById(R.id.alarm_edit_view_background2).setBackgroundColor(Color.parseColor("#38FFFFFF"));

        mView.findViewById(R.id.alarm_edit_view_background3).setBackgroundColor(Color.parseColor("#38FFFFFF"));

        mView.findViewById(R.id.alarm_edit_view_background4).setBackgroundColor(Color.parseColor("#38FFFFFF"));

        mView.findViewById(R.id.alarm_edit_view_background5).setBackgroundColor(Color.parseColor("#38FFFFFF"));

        for(TextView textView : textColorListt){
            textView.setTextColor(Color.WHITE);
        }
    }

    private void toDayLight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        hourWheel.setTheme(1);
        minuteWheel.setTheme(1);

        backBtn.setColorFilter(0xff202020);
        rightBtn.setColorFilter(0xff202020);
        ((ImageView)mView.findViewById(R.id.item_arrow1)).setColorFilter(null);
        ((ImageView)mView.findViewById(R.id.item_arrow)).setColorFilter(null);
        
        // Daylight resets every listed view, including rows 2 to 5, to the same 0xA5 white.
        for(View view : backgroundList){
            view.setBackgroundColor(Color.parseColor("#A5FFFFFF"));
        }
        for(TextView textView : textColorListt){
            textView.setTextColor(0xff202020);
        }
    }

    /**
     * While a finger is on the wheel, the enclosing scroll view may not intercept the gesture.
     * ACTION_UP releases it. Returning false lets the wheel still handle the event itself.
     */
    private void takeScroll(View view, final ScrollView scrollView) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }else{
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Plays after the switch unless a branch returns early. Back and save replace it with
        // their own sounds.
        int soundid = HSBSoundPool.SOUND_OF_PUSH_NOMOAL;
        switch (v.getId()) {
        case R.id.alarm_back:
            // Voice ids are joined with commas, e.g. ids 3 and 7 give "3,7," and then "3,7". The
            // format must match what save writes, so the comparison below works.
            String voicesString = "";
            for(AlarmVoice sound : voices){
                voicesString += sound.getVoice_id() + ",";
            }
            if(TextUtils.isEmpty(voicesString)){
                voicesString = "";
            }else{
                voicesString = voicesString.substring(0, voicesString.length() - 1);
            }
            MATLog.d(TAG, nameText.getText().toString() + selectSound + voices.size() + snoozeBtn.isSelected());
            // Add mode: any difference from the defaults counts as unsaved. The defaults are the
            // default label, the time at opening, no sound, no voices and snooze on. Update mode:
            // unsaved if no t_alarm row matches every current value, with a missing sound as ""
            // and snooze as "1"/"0". Either way a confirm dialog is shown instead of leaving.
            if((alarmMode == AlarmMode.ALARM_ADD && (!nameText.getText().toString().equals(getString(R.string.alarm_string))
                    || hourWheel.getCurrentItem() != time.hour
                    || minuteWheel.getCurrentItem() != time.minute
                    || selectSound != null
                    || voices.size() != 0
                    || !snoozeBtn.isSelected()))
                    ||
                    (alarmMode == AlarmMode.ALARM_UPDATE && (!mRDatabase.query("t_alarm", null, "_id=? and name=? and hour=? and minute=? and sound=? and voice=? and is_snooze=?", new String[]{alarmId + "", nameText.getText().toString(), hourWheel.getCurrentItem() + "", minuteWheel.getCurrentItem() + "", (selectSound == null ? "" : selectSound.getSound_id()), voicesString, (snoozeBtn.isSelected() ? 1 : 0) + ""}, null, null, null).moveToFirst()))){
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
                        // The leave button plays its own sound, because the early return skips the
                        // one at the end of onClick.
                        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                        activity.onBackPressed();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }else{
                soundid = HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION;
                activity.onBackPressed();
            }
            break;
        case R.id.alarm_right_btn:
            soundid = HSBSoundPool.SOUND_OF_TUTORIAL_BTN;
            /* 当设备没有设置铃音和语音是不可新建 */
            if(selectSound == null && (voices == null || voices.size() == 0)){
                MATAlertDialog.showAlertDialog(activity, R.string.alarm_edit_not_set_voice_and_sound);
                return;
            }
            /* 当闹铃时间重复时不可保存 */
            String whereStr = "hour=" + hourWheel.getCurrentItem() + " and minute=" + minuteWheel.getCurrentItem();
            if(alarmMode == AlarmMode.ALARM_UPDATE){
                whereStr += " and _id<>" + alarmId;
            }
            Cursor cursor = mRDatabase.query("t_alarm", null, whereStr, null, null, null, null, null);
            if(cursor.moveToFirst()){
                MATAlertDialog.showAlertDialog(activity, R.string.alarm_edit_cant_set_same_time);
                cursor.close();
                return;
            }
            cursor.close();
            ContentValues values = new ContentValues();
            // Single quotes are stored doubled, e.g. it's becomes it''s.
            values.put("name", transferSingleQuotes(nameText.getText().toString()));
            values.put("hour", hourWheel.getCurrentItem());
            values.put("minute", minuteWheel.getCurrentItem());
            // With no sound selected, the sound column is left out of the values for a new alarm
            // and cleared for an edited one.
            if(selectSound != null){
                values.put("sound", selectSound.getSound_id());
            }else if(alarmMode == AlarmMode.ALARM_UPDATE){
                values.putNull("sound");
            }
            String voiceString = "";
            for(AlarmVoice sound : voices){
                voiceString += sound.getVoice_id() + ",";
            }
            if(TextUtils.isEmpty(voiceString)){
                voiceString = "";
            }else{
                voiceString = voiceString.substring(0, voiceString.length() - 1);
            }
            values.put("voice", transferSingleQuotes(voiceString));
            // The boolean is stored as 1 or 0, which the load code compares with 1.
            values.put("is_snooze", snoozeBtn.isSelected());
            if(alarmMode == AlarmMode.ALARM_ADD){
                // New alarms start with status 1.
                values.put("status", 1);
                mWDatabase.insert("t_alarm", null, values);
            }else{
                mWDatabase.update("t_alarm", values, "_id=?", new String[]{alarmId + ""});
            }
            mAdapter.notifyDataSetChanged();
            mActivity.onBackPressed();
            break;
        case R.id.alarm_sound_select_btn:
            // The back handler is removed while a child screen is shown, so this screen does not
            // react to back. Each callback restores it.
            removeBackListener(mView);
            add(new AlarmSoundChooseFragment(AlarmSoundChooseFragment.SoundChooseType.ALARM_SOUND, new AlarmSoundChooseFragment.SelectCallback() {
                @Override
                public void Callback(AlarmSound sound) {
                    setBackListener(mView);
                    if(sound != null) {
                        // The id "none" means the user cleared the sound.
                        if (sound.getSound_id().equals("none")){
                            selectSound = null;
                            soundText.setText(R.string.alarm_sound_select);
                        } else {
                            selectSound = sound;
                            soundText.setText(sound.getTitle());
                        }
                    }
                }
            }));
            break;
        case R.id.alarm_voice_select_btn:
            removeBackListener(mView);
            add(new AlarmFeatureListFragment(new FeatureDetailFragment.VoiceSelectCallback() {
                @Override
                public void Callback(AlarmVoice voice) {
                    setBackListener(mView);
                    if (voice != null) {
                        // New voices are appended at the end. After an add the list is never
                        // empty, so it is always shown.
                        voices.add(voice);
                        if (voices.size() >= 5) {
                            voiceText.setVisibility(View.GONE);
                        }
                        /* 当语音数量为0的时候 */
                        if (voices.size() == 0) {
                            voiceListView.setVisibility(View.GONE);
                            editVoice.setVisibility(View.GONE);
                        } else {
                            voiceListView.setVisibility(View.VISIBLE);
                            editVoice.setVisibility(View.VISIBLE);
                        }
                        voiceAdapter.notifyDataSetChanged();
                    }
                }
            }));
            break;
        case R.id.alarm_edit_voice_btn:
            // isSelected is read before it is flipped, so the adapter gets the new edit state.
            voiceAdapter.setEdit(!v.isSelected());
            v.setSelected(!v.isSelected());
            ((TextView)v).setText(v.isSelected() ? R.string.done : R.string.edit);
            break;
        case R.id.alarm_is_snooze_switch:
            v.setSelected(!v.isSelected());
            // The notice dialog appears only when snooze is switched on.
            if(v.isSelected()){
                MATAlertDialog.showAlertDialog(activity, R.string.alarm_snooze_open_text);
            }
            break;
        case R.id.alarm_label_btn:
            removeBackListener(mView);
            add(new AlarmEditTextFragment(nameText, new AlarmEditTextFragment.EditCallback() {
                @Override
                public void callback(String text) {
                    setBackListener(mView);
                }
            }));
            break;
        default:
            break;
        }
        HSBSoundPool.INSTANCE.play(soundid);
    }

	private String transferSingleQuotes(String value) {
		return value.replaceAll("'", "''");
	}

    /**
     * List adapter backed directly by voices. In edit mode each row shows a drag handle and a
     * delete flag. remove and insert serve drag-and-drop reordering.
     */
    public class VoiceAdapter extends BaseAdapter {

        private boolean isEdit = false;

        private SwipeLayout lastSwipeLayout;

        @Override
        public int getCount() {
            return voices.size();
        }

        public void setEdit(boolean isEdit) {
            this.isEdit = isEdit;
            notifyDataSetChanged();
        }

        public boolean isEdit() {
            return isEdit;
        }

        @Override
        public AlarmVoice getItem(int position) {
            return voices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call. Each row's listeners therefore hold the
            // position and item of that call.
            View view = LayoutInflater.from(activity).inflate(R.layout.alarm_alarmlist_item, null);
            final SwipeLayout swipeLayout = (SwipeLayout)view.findViewById(R.id.alarm_item_swipe_layout);
            TextView textView = (TextView)view.findViewById(R.id.alarm_name);
            TextView titleView = (TextView)view.findViewById(R.id.alarm_time);
            TextView deleteBtn = (TextView)view.findViewById(R.id.alarm_list_delete);
            ImageView dragBtn = (ImageView)view.findViewById(R.id.alarm_alarmlist_switch);
            dragBtn.setImageResource(R.drawable.alarm_drag_icon);
            ImageView delFlag = (ImageView)view.findViewById(R.id.alarm_alarmlist_del);
            final AlarmVoice itemData = getItem(position);
            titleView.setText(itemData.getTitle());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            textView.setText(itemData.getText());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            // The delete flag is set to 25dp square.
            int size = UnitConvertUtils.dip2px(activity, 25.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)delFlag.getLayoutParams();
            params.width = size;
            params.height = size;
            delFlag.setLayoutParams(params);
            if(isEdit){
                dragBtn.setVisibility(View.VISIBLE);
                delFlag.setVisibility(View.VISIBLE);
            }else{
                delFlag.setVisibility(View.GONE);
                dragBtn.setVisibility(View.GONE);
            }

            // Only one row's swipe is open at a time. The row opened before is closed first.
            delFlag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (lastSwipeLayout != null) {
                        lastSwipeLayout.changeStauts(false);
                    }
                    lastSwipeLayout = swipeLayout;
                    swipeLayout.changeStauts(true);
                }
            });

            deleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing a voice brings the add button back below five. Removing the last
                    // one also leaves edit mode and resets the edit button to its default label.
                    voices.remove(itemData);
                    if(voices.size() < 5){
                        voiceText.setVisibility(View.VISIBLE);
                    }
                    if(voices.size() == 0){
                        voiceListView.setVisibility(View.GONE);
                        editVoice.setVisibility(View.GONE);
                        editVoice.setText(R.string.edit);
                        editVoice.setSelected(false);
                        setEdit(false);
                    } else {
                        voiceListView.setVisibility(View.VISIBLE);
                        editVoice.setVisibility(View.VISIBLE);
                    }
                    notifyDataSetChanged();
                }
            });
            swipeLayout.contentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Outside edit mode, tapping a row replaces its voice at the same place. With
                    // [A,B,C], tapping B and picking D gives [A,D,B,C] and then [A,D,C]. In edit
                    // mode, a tap closes this row's swipe.
                    if (!isEdit) {
                        removeBackListener(mView);
                        add(new AlarmFeatureListFragment(new FeatureDetailFragment.VoiceSelectCallback() {
                            @Override
                            public void Callback(AlarmVoice voice) {
                                setBackListener(mView);
                                if(voice != null){
                                    voices.add(position, voice);
                                    voices.remove(itemData);
                                    voiceAdapter.notifyDataSetChanged();
                                }
                            }
                        }));
                    } else {
                        swipeLayout.changeStauts(false);
                        lastSwipeLayout = null;
                    }
                }
            });
            
            if(AlarmFragment.isDayLight == null || AlarmFragment.isDayLight){
                titleView.setTextColor(0xff202020);
                textView.setTextColor(0xff202020);
                view.findViewById(R.id.alarm_item_bg).setBackgroundColor(0xa5ffffff);
            }else{
                view.findViewById(R.id.alarm_item_bg).setBackgroundColor(0x19ffffff);
                titleView.setTextColor(Color.WHITE);
                textView.setTextColor(Color.WHITE);
            }
            return view;
        }

        public void remove(AlarmVoice dragItem) {
            voices.remove(dragItem);
            notifyDataSetChanged();
        }

        /**
         * dragPosition is an index into voices, taken after the dragged item has been removed.
         */
        public void insert(AlarmVoice dragItem, int dragPosition) {
            voices.add(dragPosition, dragItem);
            notifyDataSetChanged();
        }
    }
}
