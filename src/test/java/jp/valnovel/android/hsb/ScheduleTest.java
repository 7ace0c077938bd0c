package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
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
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list(main)).contains("Tokyo live"));
        return list(main);
    }

    private static ListView list(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.schedule_list)).getRefreshableView();
    }

    private static void openLive(MainActivity main, String title) {
        ScreenSupport.tapRow(list(main), title);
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

    @Test
    public void aLiveAddedToMyScheduleShowsThereUntilRemoved() {
        MainActivity main = AppTestSupport.signUp("Tourfan");
        ListView list = openSchedule(main);
        List<String> shown = ScreenSupport.shown(list);
        assertTrue(shown.indexOf("Osaka live") < shown.indexOf("Tokyo live"));
        assertTrue(shown.contains("Tokyo Hall"));

        openLive(main, "Tokyo live");
        assertEquals("@Tokyo Hall", text(main, R.id.tv_place).getText().toString());
        assertEquals("2015/07/10 18:30", text(main, R.id.tv_date).getText().toString());
        View add = main.findViewById(R.id.iv_schedule_add_favorite);
        assertTrue(add.isEnabled());
        add.performClick();
        AppTestSupport.waitUntil(() -> !add.isEnabled());

        back(main);
        showMySchedule(main);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list(main)).contains("Tokyo live"));
        assertFalse(ScreenSupport.shown(list(main)).contains("Osaka live"));

        // Edit, then the row's remove button: the row goes, and with no row left Edit greys out.
        main.findViewById(R.id.tv_btn_edit).performClick();
        ScreenSupport.row(list(main), "Tokyo live").findViewById(R.id.iv_del_btn).performClick();
        AppTestSupport.waitUntil(() -> text(main, R.id.tv_btn_edit).getCurrentTextColor() == Color.GRAY);
        assertFalse(ScreenSupport.shown(list(main)).contains("Tokyo live"));

        // The server forgot it: the live can be added again.
        back(main);
        openSchedule(main);
        openLive(main, "Tokyo live");
        assertTrue(main.findViewById(R.id.iv_schedule_add_favorite).isEnabled());
    }

    @Test
    public void aLiveWithTicketSitesListsThemAndATapOpensTheSite() {
        MainActivity main = AppTestSupport.signUp("Tourfan");
        openSchedule(main);
        openLive(main, "Osaka live");
        assertEquals(View.GONE, main.findViewById(R.id.iv_schedule_ticket_peatix).getVisibility());
        back(main);

        openLive(main, "Tokyo live");
        main.findViewById(R.id.iv_schedule_ticket_peatix).performClick();
        AppTestSupport.idle();
        ListView sites = (ListView) main.findViewById(R.id.ticket_lsitview);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(sites).contains("Ticket Site B"));
        assertTrue(ScreenSupport.shown(sites).contains("Ticket Site A"));

        ScreenSupport.tapRow(sites, "Ticket Site B");
        Intent started = ScreenSupport.lastStarted(main);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://tickets.example/b", started.getDataString());
    }
}
