/*
 * Tests the cloud video screen from the main menu. It covers the server's list, clipping videos
 * into favourites, reordering and removing them in the drag-sort edit list, and playing a tapped
 * video in the YouTube player or the web player. The tests run in name order against one user and
 * server, so a later test may find a video already clipped; clip() therefore taps only when the
 * icon is unclipped. open() signs up, waits for the All list and clears the started-activity
 * queue, so next() finds only the player a test starts.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.ScreenSupport.row;
import static jp.valnovel.android.hsb.ScreenSupport.tapRow;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.youtube.YoutubePlayerActivity;
import jp.valnovel.android.hsb.video.WebViewPlayerActivity;

/** Cloud videos: the server's list, clipping favourites, sorting and removing them, playing one. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one user and server for the class: the first test finds nothing clipped
public class CloudVideoTest {

    /**
     * Set by open(), which every test calls first; decor is the window's root used for all
     * lookups.
     */
    private MainActivity main;
    private View decor;

    private void open() {
        main = signUp("Cloud fan");
        decor = main.getWindow().getDecorView();
        tagged(decor, "cloudvideo").performClick();
        idle();
        // Waits for exactly these two titles in this order, which is the All list as the server
        // returns it.
        waitUntil(() -> shown().equals(Arrays.asList("Music video", "Making of")));
        // Drops activities started during sign-up, so next() later sees only the player.
        shadowOf(main).clearNextStartedActivities();
    }

    private ListView list() {
        return ((PullToRefreshListView) decor.findViewById(R.id.cloudvideo_list)).getRefreshableView();
    }

    private List<String> shown() {
        return visibleTexts(list());
    }

    private void clip(String title) {
        ImageView clip = (ImageView) row(list(), title).findViewById(R.id.video_top_item_clip);
        // The icon's drawable resource tells the state: black_clip_icon is unclipped and
        // black_cliped_icon is clipped. Tapping only when unclipped keeps a video clipped by an
        // earlier test from being unclipped. The wait then covers the server's answer.
        if (shadowOf(clip.getDrawable()).getCreatedFromResId() == R.drawable.black_clip_icon) {
            clip.performClick();
        }
        waitUntil(() -> shadowOf(clip.getDrawable()).getCreatedFromResId() == R.drawable.black_cliped_icon);
    }

    private void click(int id) {
        decor.findViewById(id).performClick();
        idle();
    }

    private DragSortListView editList() {
        return (DragSortListView) decor.findViewById(R.id.cloudvideo_edit_list);
    }

    /** The titles of the favourites the edit list holds, shown or not. */
    private List<String> favourites() {
        // getInputAdapter gives the adapter the DragSortListView wraps, so every held row is built
        // and read whether it is shown or not.
        ListAdapter held = editList().getInputAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < held.getCount(); i++) {
            titles.addAll(visibleTexts(held.getView(i, null, editList())));
        }
        return titles;
    }

    private void installYouTube() {
        // Registering a package under this name makes the package manager report the YouTube app
        // as installed.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(main.getPackageManager()).installPackage(youtube);
    }

    private static YouTubePlayer player(YoutubePlayerActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Reads the player from the YouTubePlayerView that the activity places first in its
        // content.
        return ((YouTubePlayerView) content.getChildAt(0)).getPlayer();
    }

    @Test
    public void aClippedVideoIsListedInFavouritesAndPlaysInTheYouTubePlayer() {
        open();
        clip("Music video");
        click(R.id.tv_btn_my_favorite);
        waitUntil(() -> shown().equals(Arrays.asList("Music video")));

        installYouTube();
        tapRow(list(), "Music video");
        YouTubePlayer player = player(next(main, YoutubePlayerActivity.class));
        // Only the favourites list is showing, so the tapped video is the only one cued.
        assertEquals(Arrays.asList("standin01"), player.getCuedVideos());
        assertEquals("standin01", player.getCurrentVideoId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void sortingAndRemovingFavouritesIsStoredOnTheServer() {
        open();
        clip("Music video");
        clip("Making of");
        click(R.id.tv_btn_my_favorite);
        waitUntil(() -> shown().equals(Arrays.asList("Music video", "Making of")));

        click(R.id.tv_btn_edit);
        // moveItem(1, 0) puts the second favourite first. Tapping edit again ends editing and
        // sends the new order, and waitForServer lets the request finish.
        editList().moveItem(1, 0);
        click(R.id.tv_btn_edit);
        waitForServer();

        // A new visit reads the favourites from the server again.
        click(R.id.stair_head_bar_back_button);
        // Back on the main menu and into the screen again, the All list keeps the server's order,
        // while the favourites come back reversed from the server.
        tagged(decor, "cloudvideo").performClick();
        idle();
        waitUntil(() -> shown().equals(Arrays.asList("Music video", "Making of")));
        click(R.id.tv_btn_my_favorite);
        waitUntil(() -> shown().equals(Arrays.asList("Making of", "Music video")));

        click(R.id.tv_btn_edit);
        // Removes index 0, which after the reorder is "Making of".
        editList().removeItem(0);
        // The list hides the row at once; the favourites lose it, and the All list's icon changes, when the server answers.
        waitUntil(() -> favourites().equals(Arrays.asList("Music video")));
        click(R.id.tv_btn_edit);
        click(R.id.tv_btn_all_event);
        // Once the server has answered, the All list shows "Making of" with the unclipped icon.
        ImageView unclipped = (ImageView) row(list(), "Making of").findViewById(R.id.video_top_item_clip);
        assertEquals(R.drawable.black_clip_icon, shadowOf(unclipped.getDrawable()).getCreatedFromResId());
        click(R.id.tv_btn_my_favorite);
        waitUntil(() -> shown().equals(Arrays.asList("Music video")));
    }

    @Test
    public void theAllListKeepsEveryVideoWhenTheFavouritesArriveAfterSwitchingBack() {
        open();
        clip("Music video");
        // Back on the All tab before the favourites' answer comes.
        decor.findViewById(R.id.tv_btn_my_favorite).performClick();
        click(R.id.tv_btn_all_event);
        waitForServer();
        assertEquals(Arrays.asList("Music video", "Making of"), shown());
    }

    @Test
    public void theTappedRowIsPlayedInEachPlayMode() {
        open();
        // Without the YouTube app the tapped video opens in the web player.
        tapRow(list(), "Making of");
        WebViewPlayerActivity web = next(main, WebViewPlayerActivity.class);
        // Giving the web player window focus makes it load the embed URL of the tapped video.
        web.onWindowFocusChanged(true);
        assertEquals("https://www.youtube.com/embed/standin02",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview_player)).getLastLoadedUrl());

        // In order: from the tapped video to the end of the list; the player stops after the last.
        installYouTube();
        tapRow(list(), "Music video");
        YouTubePlayer player = player(next(main, YoutubePlayerActivity.class));
        // Tapping the first of the two rows cues it and every video after it, here two. Each
        // endVideo moves to the next, and after the last the player stops.
        assertEquals(Arrays.asList("standin01", "standin02"), player.getCuedVideos());
        player.endVideo();
        idle();
        assertEquals("standin02", player.getCurrentVideoId());
        player.endVideo();
        idle();
        assertFalse(player.isPlaying());

        // Single loop: only the tapped video, cued again when it ends.
        click(R.id.playback_mode_left);
        tapRow(list(), "Making of");
        player = player(next(main, YoutubePlayerActivity.class));
        assertEquals(Arrays.asList("standin02"), player.getCuedVideos());
        player.endVideo();
        idle();
        assertTrue(player.isPlaying());
    }
}
