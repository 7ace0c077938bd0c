package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import jp.valnovel.android.hsb.activity.FireActivity;
import jp.valnovel.android.hsb.activity.MainActivity;

/** The fire tool: during a live, near its venue, each shake of the phone is a point for that live, sent to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocationShadow.class)
public class FireTest {

    private static final double TOKYO_HALL_LAT = 35.6812, TOKYO_HALL_LNG = 139.7671;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private ActivityController<FireActivity> openFire() {
        return openFire(() -> { });
    }

    /** From the main menu to the fire tool, on a device with an accelerometer; beforeFiring runs, then the user taps Fire. */
    private ActivityController<FireActivity> openFire(Runnable beforeFiring) {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // As the system does, Robolectric creates and binds the service the tool asks for: the app's own location service.
        System.setProperty("robolectric.bindRealServices", "true");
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
        beforeFiring.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_fire).performClick();
        idle();
        return fire;
    }

    /** The device's GPS gets a fix; its seconds since boot keep the fixes apart, as the updates asked for. */
    private void moveTo(double lat, double lng, double seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos((long) (seconds * 1e9));
        shadowOf(locations).simulateLocation(fix);
        idle();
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
    public void shakesNearTheVenueDuringALiveArePointsSentToTheServer() {
        backend().liveNow(1);
        ActivityController<FireActivity> controller = openFire();
        FireActivity fire = controller.get();
        assertEquals(View.GONE, fire.findViewById(R.id.bg_img_area).getVisibility());
        CheckBox live = (CheckBox) fire.findViewById(R.id.cb_fire_live_status);

        moveTo(TOKYO_HALL_LAT, TOKYO_HALL_LNG, 1);
        waitUntil(live::isChecked);
        // A shake counts when it is strong, and a second after the last one counted.
        shake(20, 3);
        shake(20, 3.5);
        shake(8, 5);
        shake(-20, 5.2);
        shake(20, 7);
        waitUntil(() -> points(fire, 1) == 3);

        // Far from the venue the live does not count, and neither do shakes.
        moveTo(34.6695, 135.4761, 8);
        waitUntil(() -> !live.isChecked());
        shake(20, 9);
        shake(20, 11);

        // Closing the tool sends what was counted, the shakes far away not among them.
        controller.pause().stop().destroy();
        waitUntil(() -> backend().received("point").stream().anyMatch(p -> p.contains("\"values\":\"1:3\"")));
    }

    @Test
    public void withNoReplyFromTheServerTheToolStaysOpen() {
        String server = MATConfig.URL;
        try {
            // Nothing listens on port 1 here: the live schedule request fails.
            ActivityController<FireActivity> controller = openFire(() -> MATConfig.URL = "http://127.0.0.1:1/");
            ScreenSupport.waitForServer();
            assertFalse(controller.get().isFinishing());
            controller.pause().stop().destroy();
        } finally {
            MATConfig.URL = server;
        }
    }
}
