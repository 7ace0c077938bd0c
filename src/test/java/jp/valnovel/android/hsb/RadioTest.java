/*
 * Opens M Radio from a paying user's main menu and checks the programme list, playback and the
 * order menu against the test backend's two programmes. openRadio taps the menu tile, skips the
 * tutorial and waits until two rows exist. row builds a row view from the adapter, and programmes
 * collects titles from positions 1 up to rows(list), so position 0 holds no programme. Each
 * reopening reloads from the server, which is how the tests see what the server kept.
 */
package jp.valnovel.android.hsb;

import static java.util.Arrays.asList;
import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.MediaTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MRadioActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;

/** M Radio: the programmes from the server, one played after the opening sound, the order menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioShadows.Capture.class, DeviceAudioShadows.Reverb.class, DeviceAudioShadows.Eq.class})
public class RadioTest {

    @Test
    public void aProgrammePlaysAfterTheOpeningSoundAndIsNoLongerNew() {
        MainActivity main = paid("Listener");
        MRadioActivity radio = openRadio(main);
        assertEquals(asList("Radio #2", "Radio #1"), programmes(radio));
        assertEquals("2015/05/09", text(row(radio, 1), R.id.mradio_item_time));
        assertEquals(View.VISIBLE, row(radio, 1).findViewById(R.id.mradio_item_new_icon).getVisibility());

        PlayerActivity player = play(radio, 1);
        assertEquals("M Radio Player", text(player, R.id.title));
        assertEquals("Radio #2", text(player, R.id.play_track_name));
        assertEquals("2015/05/09", text(player, R.id.play_clock_time));
        // Playback waits for the opening sound, so nothing plays until pass(5) has moved the clock
        // on.
        assertFalse(engine().isPlaying());
        pass(5);
        assertTrue(engine().isPlaying());

        // The server heard the programme played: the list shows it no longer new.
        MRadioActivity again = openRadio(main);
        // The new list comes from the server, so row 1 loses its new icon only after the server
        // has recorded the play. Row 2 was never played and keeps its icon.
        waitUntil(() -> row(again, 1).findViewById(R.id.mradio_item_new_icon).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.mradio_item_new_icon).getVisibility());
    }

    @Test
    public void theOrderPickedInTheTitleMenuSortsTheListAndIsKept() {
        MainActivity main = paid("Sorter");
        MRadioActivity radio = openRadio(main);
        assertEquals(asList("Radio #2", "Radio #1"), programmes(radio));

        radio.findViewById(R.id.title).performClick();
        // The second entry of the title menu reverses the order shown, which the wait checks with
        // the titles swapped.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rl_dialog2).performClick();
        waitUntil(() -> programmes(radio).equals(asList("Radio #1", "Radio #2")));
        // A later opening keeps the order and shows it picked.
        MRadioActivity again = openRadio(main);
        assertEquals(asList("Radio #1", "Radio #2"), programmes(again));
        again.findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iv_dialog2).getVisibility());
    }

    private static MRadioActivity openRadio(MainActivity main) {
        tagged(main.getWindow().getDecorView(), "mradio").performClick();
        idle();
        MRadioActivity radio = next(main, MRadioActivity.class);
        skipTutorial(radio);
        waitUntil(() -> rows(list(radio)) == 2);
        return radio;
    }

    private static View row(MRadioActivity radio, int row) {
        ListView list = list(radio);
        // With no recycled view passed in, getView inflates a fresh row, so rows outside the
        // visible area can be read too.
        return list.getAdapter().getView(row, null, list);
    }

    private static List<String> programmes(MRadioActivity radio) {
        List<String> names = new ArrayList<String>();
        // The loop is inclusive and starts at 1: with two programmes it reads positions 1 and 2.
        for (int i = 1; i <= rows(list(radio)); i++) {
            names.add(text(row(radio, i), R.id.mradio_item_title));
        }
        return names;
    }
}
