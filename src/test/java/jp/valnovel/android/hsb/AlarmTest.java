package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.ScreenSupport.alert;
import static jp.valnovel.android.hsb.ScreenSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.alarm.AlarmFragment;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.view.wheel.WheelView;

/** The alarm: alarms made with the wheel time picker and a sound, kept in the app's database; the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private MainActivity main;

    /** The user leaves the app after each test: the download helper's progress view stays with this activity. */
    @After
    public void leave() {
        main.finish();
    }

    /** From the main menu: a tap on the alarm button, which reads the touch itself. */
    private void openAlarm() {
        main = signUp("Sleeper");
        View button = main.findViewById(R.id.main_alarm_btn);
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        idle();
        assertEquals("Start", text(R.id.alarm_start_text));
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The screen on top: alarm screens open over one another. */
    private View top() {
        return ScreenSupport.top(main);
    }

    private void click(int id) {
        top().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Drags a wheel of the time picker until it shows the value. */
    private void spin(int wheelId, int value) {
        WheelView wheel = (WheelView) top().findViewById(wheelId);
        float y = 200;
        touch(wheel, MotionEvent.ACTION_DOWN, y);
        while (wheel.getCurrentItem() != value) {
            y += wheel.getCurrentItem() < value ? -3 : 3;
            touch(wheel, MotionEvent.ACTION_MOVE, y);
        }
        touch(wheel, MotionEvent.ACTION_UP, y);
    }

    private void tapSound(String title) {
        ListView list = (ListView) top().findViewById(R.id.alarm_sound_list_def);
        waitUntil(() -> visibleTexts(list).contains(title));
        tapRow(list, title);
    }

    /** In the alarm list, a new alarm at the time with the sound, saved. */
    private void addAlarm(int hour, int minute, String label, String sound) {
        ListView list = (ListView) top().findViewById(R.id.alarm_list);
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
        idle();
        spin(R.id.alarm_hour_wheelview, hour);
        spin(R.id.alarm_minute_wheelview, minute);
        if (label != null) {
            click(R.id.alarm_label_btn);
            ((EditText) top().findViewById(R.id.edit_text)).setText(label);
            click(R.id.alarm_back);
        }
        if (sound != null) {
            click(R.id.alarm_sound_select_btn);
            tapSound(sound);
            click(R.id.alarm_back);
            assertEquals(sound, text(R.id.alarm_sound_select_btn));
        }
        click(R.id.alarm_right_btn);
    }

    /** The alarm list as shown: time and name of each row. */
    private List<String> alarms() {
        ListView list = (ListView) top().findViewById(R.id.alarm_list);
        List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView time = (TextView) list.getChildAt(i).findViewById(R.id.alarm_time);
            if (time != null) {
                rows.add(time.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.alarm_name)).getText());
            }
        }
        return rows;
    }

    @Test
    public void anAlarmMadeWithTheWheelsAndASoundIsStoredAndListed() {
        openAlarm();
        click(R.id.alarm_bell);
        addAlarm(21, 5, "Wake up", "Morning bell");
        assertEquals(Arrays.asList("21:05 Wake up"), alarms());
        addAlarm(7, 30, null, "Morning bell");
        assertEquals(Arrays.asList("07:30 Alarm", "21:05 Wake up"), alarms());

        // The list is read from the database again on the next visit.
        click(R.id.alarm_back);
        click(R.id.alarm_bell);
        assertEquals(Arrays.asList("07:30 Alarm", "21:05 Wake up"), alarms());
    }

    @Test
    public void anAlarmNeedsASoundOrVoiceAndATimeOfItsOwn() {
        openAlarm();
        click(R.id.alarm_bell);
        ListView list = (ListView) top().findViewById(R.id.alarm_list);
        View add = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        // Leaving a new alarm untouched asks nothing.
        add.performClick();
        idle();
        click(R.id.alarm_back);
        assertEquals(Arrays.asList(), alarms());

        add.performClick();
        idle();
        spin(R.id.alarm_hour_wheelview, 8);
        spin(R.id.alarm_minute_wheelview, 0);
        click(R.id.alarm_right_btn);
        alert("Please choose a voice or a sound.").dismiss();
        click(R.id.alarm_back);
        alert("Your changes are not saved. Leave anyway?");
        confirmDialog("Your changes are not saved. Leave anyway?");

        addAlarm(8, 0, null, "Morning bell");
        assertEquals(Arrays.asList("08:00 Alarm"), alarms());
        addAlarm(8, 0, null, "Morning bell");
        alert("An alarm is already set for this time.");
    }

    @Test
    public void anAlarmEditedWhileEveningComesIsSavedToItself() {
        openAlarm();
        click(R.id.alarm_bell);
        addAlarm(7, 0, null, "Morning bell");
        addAlarm(8, 0, null, "Morning bell");
        ((ListView) top().findViewById(R.id.alarm_list)).getChildAt(1).findViewById(R.id.alarm_item_bg).performClick();
        idle();
        // The clock passes 18:00 while the editor shows: the list under it redraws in the night colours.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(AlarmFragment.ACTION_NIGHT));
        idle();
        spin(R.id.alarm_minute_wheelview, 30);
        click(R.id.alarm_right_btn);
        assertEquals(Arrays.asList("07:00 Alarm", "08:30 Alarm"), alarms());
    }

    @Test
    public void theSleepTimerCountsDownFromStartUntilSwipedAway() {
        // The phone is on its charger, as the alarm screen asks.
        org.robolectric.RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        openAlarm();
        click(R.id.alarm_start_text);
        alert("There is no alarm or sleep timer to start.").dismiss();

        click(R.id.alarm_timer);
        spin(R.id.alarm_hour_wheelview, 0);
        spin(R.id.alarm_minute_wheelview, 30);
        click(R.id.alarm_sound_select_btn);
        tapSound("Rain");
        waitUntil(() -> new SQLiteHelper(main).getReadableDatabase()
                .query("t_resource", null, "type=3 AND server_id=11", null, null, null, null).moveToFirst()); // downloaded
        click(R.id.alarm_back);
        assertEquals("Rain", text(R.id.alarm_sound_select_btn));
        click(R.id.alarm_right_btn);

        click(R.id.alarm_start_text);
        // The first start shows how to stop the timer; the countdown begins when it closes.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitUntil(() -> text(R.id.alarm_top_countdown2).matches("00:(30:00|29:5\\d)"));
        assertEquals(View.INVISIBLE, top().findViewById(R.id.alarm_top_countdown1).getVisibility());

        View stop = top().findViewById(R.id.alarm_top_stop_layout);
        touch(stop, MotionEvent.ACTION_DOWN, 400);
        touch(stop, MotionEvent.ACTION_MOVE, 200);
        touch(stop, MotionEvent.ACTION_UP, 100);
        waitUntil(() -> top().findViewById(R.id.alarm_show_timer_layout).getVisibility() == View.GONE);
    }
}
