package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import jp.valnovel.android.hsb.activity.FireActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.service.EquipmentLocationService;
import jp.valnovel.android.hsb.service.ILocationCallback;
import jp.valnovel.android.hsb.service.ILocationService;

/** The fire tool: during a live, near its venue, each shake of the phone is a point for that live, sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class FireTest {

    private static final double TOKYO_HALL_LAT = 35.6812, TOKYO_HALL_LNG = 139.7671;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /**
     * The position the location service reports. The app's own EquipmentLocationService gets no fix at target SDK 34
     * (its GpsStatus listener throws from Android R on, before it asks for updates), so this binder reports for it.
     */
    private ILocationCallback position;

    /** From the main menu to the fire tool, on a device with an accelerometer; the user taps Fire. */
    private ActivityController<FireActivity> openFire() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, EquipmentLocationService.class), new ILocationService.Stub() {
                    @Override
                    public void registCallback(ILocationCallback cb) {
                        position = cb;
                    }

                    @Override
                    public void unregistCallback(ILocationCallback cb) {
                        position = null;
                    }
                });

        MainActivity main = signUp("Fire fan");
        View decor = main.getWindow().getDecorView();
        tagged(decor, "livetools").performClick();
        idle();
        decor.findViewById(R.id.rl_lt_fire_item).performClick();
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(FireActivity.class.getName()));
        ActivityController<FireActivity> fire = Robolectric.buildActivity(FireActivity.class, intent).setup();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_fire).performClick();
        idle();
        return fire;
    }

    private void moveTo(double lat, double lng) throws Exception {
        position.onLocationChanged(LocationManager.GPS_PROVIDER, lat, lng, 0);
    }

    private void shake(float force, double seconds) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {force, 0, 9.8f}).setTimestamp((long) (seconds * 1e9)).build());
    }

    /** The points the tool keeps for a tour date until they are sent, or -1 without a record. */
    private int points(FireActivity fire, int scheduleId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fire.getDatabasePath("fire.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select point from fire_point_info where schedule_id=?", new String[] {String.valueOf(scheduleId)})) {
            return c.moveToNext() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    @Test
    public void shakesNearTheVenueDuringALiveArePointsSentToTheServer() throws Exception {
        backend().liveNow(1);
        ActivityController<FireActivity> controller = openFire();
        FireActivity fire = controller.get();
        assertEquals(View.GONE, fire.findViewById(R.id.bg_img_area).getVisibility());
        CheckBox live = (CheckBox) fire.findViewById(R.id.cb_fire_live_status);

        // Far from the venue the live does not count, and neither do shakes.
        moveTo(34.6695, 135.4761);
        Thread.sleep(1500);
        idle();
        assertFalse(live.isChecked());
        shake(20, 1);
        Thread.sleep(300);
        assertEquals(-1, points(fire, 1));

        moveTo(TOKYO_HALL_LAT, TOKYO_HALL_LNG);
        waitUntil(live::isChecked);
        // A shake counts when it is strong, and a second after the last one counted.
        shake(20, 3);
        shake(20, 3.5);
        shake(8, 5);
        shake(-20, 5.2);
        shake(20, 7);
        waitUntil(() -> points(fire, 1) == 3);

        // Closing the tool sends what was counted.
        controller.pause().stop().destroy();
        waitUntil(() -> backend().received("point").stream().anyMatch(p -> p.contains("\"values\":\"1:3\"")));
    }
}
