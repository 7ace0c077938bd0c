/*
 * Drives the shake screen as a signed-up user. openRanking adds an accelerometer to the shadow
 * sensor manager, signs up, opens the shake ranking and waits for the server's rows; later steps
 * reach views through the shared decor field. shake feeds readings to the registered listeners
 * with timestamps taken from the clock field, so the test sets the spacing between readings, not
 * real time. The two tests run in name order, so the 3 shakes sent by the first are part of the
 * 503 the second expects.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Shaking along at a live: the shake ranking, counting shakes with the accelerometer, sending them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one user for the class: 3 shakes sent first, then 500 more
public class ShakeTest {

    /**
     * The shadow of this manager is where openRanking registers the accelerometer and where shake
     * sends its readings.
     */
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    /**
     * Set by openRanking; click, ranking and text all look views up from it, so they work only
     * after openRanking has run.
     */
    private View decor;
    /**
     * Nanosecond timestamp of the last reading. JUnit makes a new instance for each test, so each
     * test starts from 0.
     */
    private long clock;

    /** From the main menu to the shake ranking, on a device with an accelerometer. */
    private void openRanking() {
        // Registered before sign-up, so the device already has an accelerometer by the time the
        // app reaches the shake screen.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = signUp("Shaker");
        decor = main.getWindow().getDecorView();
        tagged(decor, "livetools").performClick();
        idle();
        click(R.id.rl_lt_shake_item);
        // Aki's row comes from the server, so its presence marks the ranking as loaded.
        waitUntil(() -> visibleTexts(ranking()).contains("Aki"));
    }

    private void click(int id) {
        decor.findViewById(id).performClick();
        idle();
    }

    private ListView ranking() {
        return ((PullToRefreshListView) decor.findViewById(R.id.ll_shake_rank_list)).getRefreshableView();
    }

    private String text(int id) {
        return ((TextView) decor.findViewById(id)).getText().toString();
    }

    /** An accelerometer reading the given seconds after the last one. */
    private void shake(float force, double after) {
        // Seconds become nanoseconds: an after of 0.3 moves the clock 300,000,000 ns.
        clock += (long) (after * 1e9);
        // The reading is x 0, y force and z 9.8, so only the y value changes between shakes.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, force, 9.8f}).setTimestamp(clock).build());
    }

    @Test
    public void countedShakesAreSentAndRanked() {
        openRanking();
        assertEquals("770", text(R.id.tv_your_total_score));
        assertEquals("0", text(R.id.tv_your_score));

        click(R.id.shake_rank_bottom_botton);
        // A shake counts when it is strong, and 0.6 s after the last one counted.
        shake(20, 1);
        shake(20, 0.3);
        shake(5, 1);
        shake(-15, 0.1);
        shake(20, 0.7);
        // At t=1.0 the 20 counts. At 1.3 only 0.3 s has passed. At 2.3 a force of 5 is too weak.
        // At 2.4 the -15 counts, 1.4 s after 1.0, so a negative pull counts by its size. At 3.1
        // the 20 comes 0.7 s after 2.4 and counts, giving 3.
        assertEquals("3", text(R.id.tv_shake_count));

        click(R.id.btn_send_my_feeling);
        confirmDialog("Sent Your Feeling !!"); // shown once the server has the shakes
        waitUntil(() -> visibleTexts(ranking()).contains("Shaker"));
        // 773 is the 770 shown before plus the 3 sent.
        assertEquals("773", text(R.id.tv_your_total_score));
        assertEquals("3", text(R.id.tv_your_score));
        assertEquals("(0.21KCAL)", text(R.id.tv_your_kcal));
        // Tapping the score swaps the two texts: kcal becomes the main number and the count moves
        // into brackets.
        click(R.id.tv_your_score);
        assertEquals("0.21", text(R.id.tv_your_score));
        assertEquals("(3shake)", text(R.id.tv_your_kcal));
    }

    @Test
    public void unsentShakesAreKeptAndAddUpInTheRanking() {
        openRanking();
        click(R.id.shake_rank_bottom_botton);
        for (int i = 0; i < 200; i++) {
            // Each reading is strong and 1 s after the last, so all 200 count.
            shake(20, 1);
        }
        // Leaving the screen keeps the count until it is sent.
        click(R.id.back);
        click(R.id.shake_rank_bottom_botton);
        assertEquals("200", text(R.id.tv_shake_count));
        for (int i = 0; i < 300; i++) {
            shake(20, 1);
        }
        // The 200 kept across leaving the screen plus 300 more give 500.
        assertEquals("500", text(R.id.tv_shake_count));
        click(R.id.btn_send_my_feeling);
        confirmDialog("Sent Your Feeling !!"); // shown once the server has the shakes
        // 503 is these 500 plus the 3 that the earlier test sent for the same user.
        waitUntil(() -> text(R.id.tv_your_score).equals("503"));
        assertTrue(ScreenSupport.shown(ranking()).containsAll(Arrays.asList("1st", "Shaker", "503", "2nd", "Aki", "420")));
    }
}
