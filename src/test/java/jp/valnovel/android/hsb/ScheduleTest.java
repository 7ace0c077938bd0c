/*
 * Works the schedule tab of the main menu: the live list from the test backend, a live's detail
 * screen, the "my schedule" list with its edit mode, and the ticket-site list. Each helper pairs a
 * tap with the wait it needs. openSchedule waits for a known title, openLive for the detail's
 * title, addToMySchedule for the add button to turn disabled, and showMySchedule for the edit
 * button. list looks the view up again on every call, because both the full schedule and "my
 * schedule" are read through the same id.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Schedule: the live schedule from the server, a live's detail, "my schedule", the ticket sites. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static ListView openSchedule(MainActivity main) {
        AppTestSupport.tagged(main.getWindow().getDecorView(), "schedule").performClick();
        AppTestSupport.idle();
        // The list stays empty until the server answers, so the test waits for a known title
        // rather than reading the list at once.
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list(main)).contains("Tokyo live"));
        return list(main);
    }

    private static ListView list(MainActivity main) {
        // PullToRefreshListView wraps the real ListView; rows and item clicks belong to the inner
        // one.
        return ((PullToRefreshListView) main.findViewById(R.id.schedule_list)).getRefreshableView();
    }

    private static void openLive(MainActivity main, String title) {
        ScreenSupport.tapRow(list(main), title);
        // contentEquals compares the title with whatever CharSequence the TextView holds, spanned
        // or not.
        AppTestSupport.waitUntil(() -> title.contentEquals(text(main, R.id.tv_title).getText()));
    }

    private static TextView text(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }

    private static void back(MainActivity main) {
        main.findViewById(R.id.stair_head_bar_back_button).performClick();
        AppTestSupport.idle();
    }

    private static void showMySchedule(MainActivity main) {
        main.findViewById(R.id.tv_btn_my_favorite).performClick();
        AppTestSupport.idle();
        AppTestSupport.waitUntil(() -> main.findViewById(R.id.tv_btn_edit).isShown());
    }

    private static void addToMySchedule(MainActivity main, String title) {
        openLive(main, title);
        View add = main.findViewById(R.id.iv_schedule_add_favorite);
        assertTrue(add.isEnabled());
        add.performClick();
        // The add button turns disabled once the server has stored the live, so back is pressed
        // only after the request is done.
        AppTestSupport.waitUntil(() -> !add.isEnabled());
        back(main);
    }

    @Test
    public void livesAddedToMyScheduleShowThereUntilRemoved() {
        MainActivity main = AppTestSupport.signUp("Tourfan");
        ListView list = openSchedule(main);
        List<String> shown = ScreenSupport.shown(list);
        // The backend's order puts the Osaka live above the Tokyo live, and each row also shows
        // its venue.
        assertTrue(shown.indexOf("Osaka live") < shown.indexOf("Tokyo live"));
        assertTrue(shown.contains("Tokyo Hall"));

        openLive(main, "Tokyo live");
        assertEquals("@Tokyo Hall", text(main, R.id.tv_place).getText().toString());
        assertEquals("2015/07/10 18:30", text(main, R.id.tv_date).getText().toString());
        back(main);
        addToMySchedule(main, "Tokyo live");
        addToMySchedule(main, "Osaka live");

        showMySchedule(main);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list(main)).containsAll(List.of("Tokyo live", "Osaka live")));
        shown = ScreenSupport.shown(list(main));
        // The order of "my schedule" is not checked. first and second are taken from what is
        // shown, and second is the one removed later.
        String first = shown.indexOf("Tokyo live") < shown.indexOf("Osaka live") ? "Tokyo live" : "Osaka live";
        String second = first.equals("Tokyo live") ? "Osaka live" : "Tokyo live";

        // In edit mode every row keeps its height and shows its remove button.
        main.findViewById(R.id.tv_btn_edit).performClick();
        for (String title : List.of(first, second)) {
            View row = ScreenSupport.row(list(main), title);
            // A height above zero means the row was laid out. The title serves as the failure
            // message, so the message names the row that failed.
            assertTrue(title, row.getHeight() > 0 && row.findViewById(R.id.iv_del_btn).isShown());
        }
        ScreenSupport.row(list(main), second).findViewById(R.id.iv_del_btn).performClick();
        // The removal goes to the server behind a loading dialog, so the list is read only after
        // that dialog closes.
        ScreenSupport.waitForServer();
        assertTrue(ScreenSupport.shown(list(main)).contains(first));
        assertFalse(ScreenSupport.shown(list(main)).contains(second));

        // On the server too: the removed live can be added again, the other one can't.
        main.findViewById(R.id.tv_btn_edit).performClick();
        back(main);
        openSchedule(main);
        openLive(main, second);
        // An enabled add button shows that the server dropped the removed live from the user's
        // schedule, while the kept live still cannot be added.
        assertTrue(main.findViewById(R.id.iv_schedule_add_favorite).isEnabled());
        back(main);
        openLive(main, first);
        assertFalse(main.findViewById(R.id.iv_schedule_add_favorite).isEnabled());
    }

    @Test
    public void aLiveWithTicketSitesListsThemAndATapOpensTheSite() {
        MainActivity main = AppTestSupport.signUp("Tourfan");
        openSchedule(main);
        openLive(main, "Osaka live");
        // A live without ticket sites hides its ticket button.
        assertEquals(View.GONE, main.findViewById(R.id.iv_schedule_ticket_peatix).getVisibility());
        back(main);

        openLive(main, "Tokyo live");
        main.findViewById(R.id.iv_schedule_ticket_peatix).performClick();
        AppTestSupport.idle();
        ListView sites = (ListView) main.findViewById(R.id.ticket_lsitview);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(sites).contains("Ticket Site B"));
        assertTrue(ScreenSupport.shown(sites).contains("Ticket Site A"));

        ScreenSupport.tapRow(sites, "Ticket Site B");
        // lastStarted also drops earlier requests, so the assertions see only the view intent from
        // this row tap.
        Intent started = ScreenSupport.lastStarted(main);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://tickets.example/b", started.getDataString());
    }
}
