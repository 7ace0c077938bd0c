/*
 * Shows the stored alarms as a scrolling list read from the t_alarm table, sorted by hour then
 * minute, with an add button in the list footer that opens AlarmEditFragment. The fragment owns
 * one cursor and a readable and a writable database handle, which it passes to both the adapter
 * and the edit fragment; rows changed there appear once the adapter's notifyDataSetChanged
 * requeries the cursor. The title-bar edit button toggles the adapter into edit mode, where each
 * row's switch gives way to a delete flag that slides the row's swipe layout open to reveal a
 * delete button. A local broadcast receiver, registered in onCreateView and removed in
 * onDestroyView, repaints the screen for night or daylight and redraws the rows.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.SwipeLayout;

/**
 * Handles clicks on the back and edit buttons in the title bar; the rows and the add button get
 * their own listeners.
 */
public class AlarmListFragment extends BaseFragment implements View.OnClickListener {
    private View mView;
    private ListView alarmList;
    private ImageView addBtn;
    private AlarmListAdapter adapter;
    private Cursor cursor;
    private RelativeLayout backgroundView;
    private ImageView editView;
    private ImageView backView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both handles come from the same helper and are passed down to the adapter and the edit
        // fragment, which write through wdb and read through rdb.
        final SQLiteHelper helper = new SQLiteHelper(activity);
        final SQLiteDatabase rdb = helper.getReadableDatabase();
        final SQLiteDatabase wdb = helper.getWritableDatabase();
        mView = inflater.inflate(R.layout.alarm_list_layout, container, false);
        backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
        backView = (ImageView) mView.findViewById(R.id.alarm_back);
        editView = (ImageView) mView.findViewById(R.id.alarm_right_btn);
        editView.setImageResource(R.drawable.alarm_list_edit_btn_selector);
        backView.setOnClickListener(this);
        editView.setOnClickListener(this);
        alarmList = (ListView) mView.findViewById(R.id.alarm_list);
        // The add button sits in a list footer so it scrolls along after the last alarm row; its
        // 40 dp margins above and below are converted to pixels for the layout params.
        RelativeLayout footerView = new RelativeLayout(activity);
        addBtn = new ImageView(activity);
        addBtn.setImageResource(R.drawable.alarm_list_add);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(0, UnitConvertUtils.dip2px(activity, 40), 0, UnitConvertUtils.dip2px(activity, 40));
        addBtn.setLayoutParams(params);
        footerView.addView(addBtn);
        alarmList.addFooterView(footerView);
        // Alarms ordered by time of day
        cursor = rdb.query("t_alarm", null, null,
                null, null, null, "hour" + "," + "minute");
        // The adapter reads rows straight from this cursor, and getItem, getView and the click
        // handlers all move it, so any code that reads it must position it first.
        adapter = new AlarmListAdapter(activity, cursor, wdb, rdb);
        alarmList.setAdapter(adapter);
        // The list is capped at 20 alarms: with 20 or more rows the add button is hidden, and the
        // adapter's notifyDataSetChanged applies the same limit after each change.
        if (cursor.getCount() >= 20) {
            addBtn.setVisibility(View.GONE);
        }
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                // Row index 0 is passed in add mode; the edit fragment also gets the shared
                // cursor, the handles and the adapter so it can write the new row and refresh the
                // list.
                add(new AlarmEditFragment(AlarmEditFragment.AlarmMode.ALARM_ADD, cursor, 0, wdb, rdb, adapter));
            }
        });
        // isDayLight is a Boolean that may be null; only an explicit false switches to night
        // colours here, while null keeps the daylight look from the layout.
        if(AlarmFragment.isDayLight!=null){
            if (!AlarmFragment.isDayLight) {
                toNight();
            }
        }
        // Registered here so the theme follows AlarmFragment's day and night broadcasts while the
        // view exists; onDestroyView unregisters it, keeping registration paired with view
        // creation.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
        return mView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AlarmFragment.ACTION_NIGHT)) {
                toNight();
            } else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
               toDayLight();
            }
            // After either theme change the adapter is notified so getView repaints every row with
            // the colours for the new isDayLight value.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Night theme uses a dark background, white icons and title, and a faintly translucent white
     * title bar; toDayLight resets each of these same views to the light values.
     */
    private void toNight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        backView.setColorFilter(Color.WHITE);
        editView.setColorFilter(Color.WHITE);
        addBtn.setImageResource(R.drawable.alarm_list_add_dark);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
        ((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
    }

    private void toDayLight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        backView.setColorFilter(0xff202020);
        editView.setColorFilter(0xff202020);
        addBtn.setImageResource(R.drawable.alarm_list_add);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
        ((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(0xff202020);
    }

    /**
     * Adapter over the alarm cursor. It tracks edit mode and the one row whose delete slot is
     * open, by _id in m_id and by view in lastSwipeLayout, so opening one row closes the previous
     * one.
     */
    private class AlarmListAdapter extends BaseAdapter {
        private Context mContext;
        private SQLiteDatabase mWdb;
        private SQLiteDatabase mRdb;
        private Cursor mCursor;
        private boolean isEdit = false;
        private SwipeLayout lastSwipeLayout;
        /**
         * -1 marks that no row's delete slot is open.
         */
        private int m_id = -1;

        public AlarmListAdapter(Context context, Cursor c, SQLiteDatabase wdb, SQLiteDatabase rdb) {
            mContext = context;
            mCursor = c;
            mWdb = wdb;
            mRdb = rdb;
        }

        /**
         * Leaving edit mode clears m_id so no row reopens on redraw; super.notifyDataSetChanged is
         * called directly, redrawing rows without the requery done by this class's override.
         */
        public void setEdit(boolean isEdit) {
            this.isEdit = isEdit;
            if (!isEdit) {
                m_id = -1;
            }
            super.notifyDataSetChanged();
        }

        public boolean isEdit() {
            return isEdit;
        }

        @Override
        public int getCount() {
            return mCursor.getCount();
        }

        @Override
        public Cursor getItem(int position) {
            // Returns the shared cursor moved to the row, not a separate object, so a later move
            // by getView or a click handler changes what a caller holds.
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call and convertView is not reused, so each
            // row's holder and listeners belong to that view alone.
            View view = LayoutInflater.from(mContext).inflate(R.layout.alarm_alarmlist_item, null);
            final ViewHolder fHolder;
            ViewHolder holder = new ViewHolder();
            holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.alarm_item_swipe_layout);
            holder.nameView = (TextView) view.findViewById(R.id.alarm_name);
            holder.timeView = (TextView) view.findViewById(R.id.alarm_time);
            holder.deleteBtn = (TextView) view.findViewById(R.id.alarm_list_delete);
            holder.timeView.setTypeface(Typeface.createFromAsset(activity.getAssets(),
                    "fonts/HelveticaNeue-UltraLight.ttf"));
            holder.switchBtn = (ImageView) view.findViewById(R.id.alarm_alarmlist_switch);
            holder.delFlag = (ImageView) view.findViewById(R.id.alarm_alarmlist_del);
            view.setTag(holder);

            // Time is zero-padded to two digits, e.g. hour 7 and minute 5 show as 07:05.
            mCursor.moveToPosition(position);
            final int hour = mCursor.getInt(mCursor.getColumnIndex("hour"));
            final int minute = mCursor.getInt(mCursor.getColumnIndex("minute"));
            final int _id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            holder.timeView.setText((hour >= 10 ? (hour + "") : ("0" + hour))
                    + ":"
                    + (minute >= 10 ? (minute + "") : ("0" + minute))
            );
            holder.nameView.setText(mCursor.getString(mCursor.getColumnIndex("name")));
            // status 0 means off (switch not selected); any other value means on.
            holder.switchBtn.setSelected(mCursor.getInt(mCursor.getColumnIndex("status")) == 0 ? false : true);
            if (isEdit) {
                holder.switchBtn.setVisibility(View.INVISIBLE);
                holder.delFlag.setVisibility(View.VISIBLE);
            } else {
                holder.switchBtn.setVisibility(View.VISIBLE);
                holder.delFlag.setVisibility(View.GONE);
            }
            fHolder = holder;
            // Posted so it runs after layout: the row whose _id matches m_id reopens its delete
            // slot after a redraw and becomes lastSwipeLayout, and every other row is closed.
            holder.swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (_id == m_id) {
                        fHolder.swipeLayout.changeStauts(true);
                        lastSwipeLayout = fHolder.swipeLayout;
                    } else {
                        fHolder.swipeLayout.changeStauts(false);
                    }
                }
            });
            holder.delFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Records this row as the open one, closes whichever row was open before, then
                    // slides this one open.
                    m_id = _id;
                    if (lastSwipeLayout != null) {
                        lastSwipeLayout.changeStauts(false);
                    }
                    lastSwipeLayout = fHolder.swipeLayout;
                    fHolder.swipeLayout.changeStauts(true);
                }
            });
            holder.switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    ContentValues cv = new ContentValues();
                    // The written status is the opposite of the switch's selected state: a
                    // selected (on) switch writes 0, an unselected one writes 1. The cursor is
                    // moved back to this row first because other rows move it; the following
                    // refresh redraws the switch from the stored value.
                    cv.put("status", v.isSelected() ? 0 : 1);
                    mCursor.moveToPosition(position);
                    mWdb.update("t_alarm",
                            cv, "_id" + "=?",
                            new String[]{mCursor.getInt(mCursor.getColumnIndex("_id")) + ""});
                    MATLog.e(TAG, "" + mCursor.getInt(mCursor.getColumnIndex("_id")));
                    notifyDataSetChanged();
                }
            });
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes by this row's _id, then requeries; the refresh also shows the add
                    // button again once the count drops below 20.
                    mCursor.moveToPosition(position);
                    mWdb.delete(
                            "t_alarm",
                            "_id" + "=?",
                            new String[]{mCursor.getInt(mCursor.getColumnIndex("_id")) + ""});
                    notifyDataSetChanged();
                }
            });
            holder.swipeLayout.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Outside edit mode a tap opens the editor in update mode for this row's
                    // position; in edit mode it closes this row's delete slot and clears m_id
                    // instead.
                    if (!isEdit) {
                        mCursor.moveToPosition(position);
                        int hour = mCursor.getInt(mCursor.getColumnIndex("hour"));
                        int minute = mCursor.getInt(mCursor.getColumnIndex("minute"));
                        add(new AlarmEditFragment(AlarmEditFragment.AlarmMode.ALARM_UPDATE,
                                mCursor, position, mWdb, mRdb, adapter));
                    } else {
                        fHolder.swipeLayout.changeStauts(false);
                        m_id = -1;
                    }
                }
            });

            // A null isDayLight counts as daylight here, matching onCreateView, which only
            // switches to night on an explicit false.
            if (!Boolean.FALSE.equals(AlarmFragment.isDayLight)) {
                holder.nameView.setTextColor(0xff202020);
                holder.timeView.setTextColor(0xff202020);
                view.findViewById(R.id.alarm_item_bg).setBackgroundColor(0xa5ffffff);
            } else {
                holder.nameView.setTextColor(0xffffffff);
                holder.timeView.setTextColor(0xffffffff);
                view.findViewById(R.id.alarm_item_bg).setBackgroundColor(0x19ffffff);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Requeries before counting so both the 20-alarm limit and the drawn rows reflect the
            // latest writes; cursor and mCursor refer to the same object.
            mCursor.requery();
            if (cursor.getCount() >= 20) {
                addBtn.setVisibility(View.GONE);
            } else {
                addBtn.setVisibility(View.VISIBLE);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views so the click handlers and the posted runnable can reach them; getView
     * stores it as the row view's tag.
     */
    private class ViewHolder {
        public SwipeLayout swipeLayout;
        public TextView timeView;
        public TextView nameView;
        public TextView deleteBtn;
        public ImageView switchBtn;
        public ImageView delFlag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_back:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
                activity.onBackPressed();
                break;
            case R.id.alarm_right_btn:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                // The button's selected state mirrors edit mode: an unselected button means edit
                // mode is being entered, so the adapter gets the inverse of the current state
                // before the state flips.
                adapter.setEdit(!v.isSelected());
                v.setSelected(!v.isSelected() ? true : false);
                break;
        }
    }

}
