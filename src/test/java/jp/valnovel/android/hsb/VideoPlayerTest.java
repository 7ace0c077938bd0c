/*
 * Exercises the video section: it signs a user up, credits coins on the backend, opens the section
 * from the main menu, drives rentals and purchases through confirmation popups, and checks
 * playback with Robolectric's media player shadow. The tests share one user and run in name order.
 * The first rents Live film, the second buys Documentary, the third reorders the two on the
 * purchased tab, and the last plays Documentary straight from its row, which relies on that
 * purchase. A popup is told apart from the previous one by comparing it with the latest popup
 * captured before the action.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.ScreenSupport.row;
import static jp.valnovel.android.hsb.ScreenSupport.tapRow;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.valnovel.android.hsb.activity.MainActivity;
import stubs.server.BackendServer;
import jp.valnovel.android.hsb.activity.mediaplay.VideoPlayerActivity_NotCloudVideo;

/** The video player: films for coins from the server, renting or buying one, playing it, the purchased list. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one user for the class: a rents, b buys, c sorts what they got
public class VideoPlayerTest {

    /**
     * Set by open(); every other helper reads through decor, so open() must run first in each
     * test.
     */
    private MainActivity main;
    private View decor;

    /**
     * Coins go to MATConfig.USER_ID after signUp, so they land on the new user; the Documentary
     * row appearing marks the list as loaded.
     */
    private void open(int coins) {
        main = signUp("Film fan");
        backend().addCoins(MATConfig.USER_ID, coins);
        decor = main.getWindow().getDecorView();
        tagged(decor, "videoplayer").performClick();
        idle();
        waitUntil(() -> visibleTexts(list()).contains("Documentary"));
    }

    /**
     * Looked up from decor on each call; its rows come after the pull header.
     */
    private ListView list() {
        return ((PullToRefreshListView) decor.findViewById(R.id.videoplayer_list)).getRefreshableView();
    }

    private void click(int id) {
        decor.findViewById(id).performClick();
        idle();
    }

    /**
     * The latest popup window known to the application, or null before any has been shown.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Waits for the popup after the one given, and answers its texts. */
    private static List<String> nextPopup(PopupWindow before) {
        // The latest popup stays the old one until a new one shows, so the caller captures it
        // before acting and waits for a different popup that is showing.
        waitUntil(() -> popup() != null && popup() != before && popup().isShowing());
        return visibleTexts(popup().getContentView());
    }

    private static void answer(int button) {
        popup().getContentView().findViewById(button).performClick();
        idle();
    }

    /** The player screen started last, its surface made as the device would; answers the media player's source. */
    private VideoPlayerActivity_NotCloudVideo play(String url) {
        // Registers a 60000 ms source with no preparation delay for the URL; without this media
        // info the shadow player rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of each media player created from now on, so the test can count
        // them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VideoPlayerActivity_NotCloudVideo screen = next(main, VideoPlayerActivity_NotCloudVideo.class);
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.video_surface_view);
        // Robolectric does not create surfaces by itself, so each registered callback is told the
        // surface exists, which runs whatever the screen does at that point.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        idle();
        // Exactly one player must exist, using this URL, and it must be in the STARTED state.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        return screen;
    }

    @Test
    public void aRentedFilmPlaysAndIsListedAsPurchased() {
        // Two coins are exactly the rental price named in the confirmation.
        open(2);
        tapRow(list(), "Live film");
        waitUntil(() -> visibleTexts(decor).contains("Studio A"));
        assertTrue(visibleTexts(decor).containsAll(Arrays.asList("Live film", "90min", "RENT", "BUY")));

        PopupWindow before = popup();
        click(R.id.videoplayer_rent_layout);
        assertTrue(nextPopup(before).contains("Rent this video for 2 coins?"));
        before = popup();
        answer(R.id.popup_button_go);
        assertTrue(nextPopup(before).contains("Rental complete"));
        answer(R.id.popup_button_go);
        // Answering the completion popup starts the player on the first film's media.
        VideoPlayerActivity_NotCloudVideo screen = play(BackendServer.BASE + "media/film1.mp4");
        assertEquals("Live film", ((TextView) screen.findViewById(R.id.videoplayer_play_title)).getText().toString());

        // The detail shows the rental: PLAY, and the end of the 48 hours in the device's time.
        waitUntil(() -> visibleTexts(decor).contains("PLAY"));
        // The rental ends 48 hours from now, 172,800,000 ms. The text shows minutes only, so both
        // the current minute and the one before are accepted, in case a minute boundary passes
        // between the rental and this line. SimpleDateFormat uses the device's default zone.
        String period = ((TextView) decor.findViewById(R.id.videoplayer_detail_item_period)).getText().toString();
        SimpleDateFormat shown = new SimpleDateFormat("'Viewable period 'MM/dd HH:mm");
        long end = System.currentTimeMillis() + 48 * 3600 * 1000L;
        assertTrue(period, period.equals(shown.format(end)) || period.equals(shown.format(end - 60 * 1000L)));

        click(R.id.rl_backkey); // the back arrow's frame takes the tap
        // The purchased tab must hold exactly one row, the rental, once header and footer are left
        // out.
        click(R.id.tv_btn_purchase);
        waitUntil(() -> visibleTexts(list()).contains("Live film"));
        assertEquals(1, list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount());
    }

    @Test
    public void buyingNeedsEnoughCoinsAndABoughtFilmPlaysAtOnce() {
        // With 0 coins, buying Documentary gives "No coins". After 4 are added, Live film still
        // gives "Not enough coins" while Documentary succeeds, so Live film's price is above 4 and
        // Documentary's at most 4.
        open(0);
        PopupWindow before = popup();
        row(list(), "Documentary").findViewById(R.id.videoplayer_buy_layout).performClick();
        assertTrue(nextPopup(before).contains("No coins"));
        answer(R.id.popup_button_cancel);

        backend().addCoins(MATConfig.USER_ID, 4);
        // Leaving and reopening the section makes the list load again after the coins were added
        // on the backend.
        click(R.id.stair_head_bar_back_button);
        tagged(decor, "videoplayer").performClick();
        idle();
        waitUntil(() -> visibleTexts(list()).contains("Documentary"));
        before = popup();
        row(list(), "Live film").findViewById(R.id.videoplayer_buy_layout).performClick();
        assertTrue(nextPopup(before).contains("Not enough coins"));
        answer(R.id.popup_button_cancel);

        before = popup();
        row(list(), "Documentary").findViewById(R.id.videoplayer_buy_layout).performClick();
        assertTrue(nextPopup(before).contains("Purchase complete"));
        answer(R.id.popup_button_cancel);
        waitUntil(() -> visibleTexts(row(list(), "Documentary")).contains("PLAY"));
        // Clears the activities started so far, so that play() finds the player started by the tap
        // below.
        shadowOf(main).clearNextStartedActivities();
        row(list(), "Documentary").findViewById(R.id.videoplayer_buy_layout).performClick();
        play(BackendServer.BASE + "media/film2.mp4");
    }

    @Test
    public void purchasedFilmsKeepTheOrderTheUserGaveThem() {
        open(0);
        click(R.id.tv_btn_purchase);
        waitUntil(() -> visibleTexts(list()).containsAll(Arrays.asList("Live film", "Documentary")));
        // The child at the header count is the first real row; before any edit, Live film is
        // first.
        assertEquals("Live film", ((TextView) list().getChildAt(list().getHeaderViewsCount()).findViewById(R.id.videoplayer_top_title)).getText());

        click(R.id.tv_btn_edit);
        ((DragSortListView) decor.findViewById(R.id.videoplayer_edit_list)).moveItem(1, 0);
        click(R.id.tv_btn_edit);
        waitForServer();

        // Reopening the section reloads the lists from the server, so the order checked below is
        // the saved one.
        click(R.id.stair_head_bar_back_button);
        tagged(decor, "videoplayer").performClick();
        idle();
        // A reply is read as the list of the tab showing when it comes: the films first, then the tab.
        waitUntil(() -> visibleTexts(list()).contains("Documentary"));
        click(R.id.tv_btn_purchase);
        waitUntil(() -> visibleTexts(list()).containsAll(Arrays.asList("Live film", "Documentary")));
        assertEquals("Documentary", ((TextView) list().getChildAt(list().getHeaderViewsCount()).findViewById(R.id.videoplayer_top_title)).getText());
    }

    @Test
    public void theListStillPlaysAFilmAfterADetailThatFailedToLoad() {
        open(0);
        // With no active network the app treats itself as offline, so tapping a row shows the
        // error alert instead of the detail; the network is restored afterwards.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapRow(list(), "Live film");
        ScreenSupport.alert(main.getString(R.string.error_3g_msg)).dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Leaves the failed detail through the back arrow's frame, as in the rental test.
        click(R.id.rl_backkey);

        // Clears earlier started activities, so play() picks up the player opened from the
        // Documentary row.
        shadowOf(main).clearNextStartedActivities();
        row(list(), "Documentary").findViewById(R.id.videoplayer_buy_layout).performClick();
        play(BackendServer.BASE + "media/film2.mp4");
        waitForServer(); // the play is recorded, and its time comes back to the list
        // Lets the list apply the play time that came back from the server.
        idle();
    }
}
