/*
 * Drives the map screen from a fresh sign-up and checks the markers, camera target and lines that
 * the backend's data produces, and what each marker tap starts. Every test opens the map with
 * openMap and gets the GoogleMap from its fragment with map. It then waits for markers to arrive
 * before asserting, because they come from the server after the screen opens. Marker titles carry
 * ids and snippets carry categories, which is why the markers helper formats them as
 * "snippet:title". Tutorial starts on first open are taken off the started-activity queue before
 * marker taps, so the next started activity is the one a tap caused.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.map.ArtistFriendsDetailsActivity;
import jp.valnovel.android.hsb.activity.map.MMapActivity;
import jp.valnovel.android.hsb.activity.map.ScheduleDetailActivity;
import jp.valnovel.android.hsb.activity.map.SpotDetailsActivity;
import jp.valnovel.android.hsb.activity.map.TicketActivity;
import jp.valnovel.android.hsb.view.VideoViewCustom;

/** Map: the artist and friends on the map, the spots page, a tap on a marker opening its detail, a friend's video. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static MMapActivity openMap() {
        // Each call signs up a new user, so every test starts at the main menu of a fresh account.
        MainActivity main = AppTestSupport.signUp("Mapfan");
        AppTestSupport.tagged(main.getWindow().getDecorView(), "mmap").performClick();
        // The click only queues the activity start; idle runs it so next can find the MMapActivity
        // the click started.
        AppTestSupport.idle();
        return AppTestSupport.next(main, MMapActivity.class);
    }

    private static GoogleMap map(MMapActivity activity) {
        // The fragment is looked up by R.id.map and cast, and the map the tests assert against is
        // the one that fragment returns.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        // Linear search that returns the first marker with that title. It returns null when none
        // matches, which the waitUntil calls rely on to poll until a marker appears.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void friendsAreMarkedAroundTheArtistAndAFriendsMarkerOpensTheirProfile() {
        MMapActivity activity = openMap();
        GoogleMap map = map(activity);
        // Friend "2" only exists once the server reply is drawn, so the camera and positions are
        // checked after that wait.
        AppTestSupport.waitUntil(() -> marker(map, "2") != null);
        // A tolerance of 1e-6 degrees accepts only floating-point rounding of the expected
        // coordinates.
        assertEquals(35.6812, map.getCameraTarget().latitude, 1e-6);
        assertEquals(139.7671, map.getCameraTarget().longitude, 1e-6);
        assertEquals(35.71, marker(map, "2").getPosition().latitude, 1e-6);
        // A line from the artist to each friend follows a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The artist's marker "1" plus two friends makes three markers, and each friend is joined
        // to the artist by one line, giving two polylines.
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, map.getMarkers().size());
        // The result is dropped. The assertNull after the artist's tap uses the same call, so the
        // tutorial start must already be out of the way.
        ScreenSupport.lastStarted(activity); // the map's first-open tutorial

        // The artist's own marker leads nowhere; a friend's opens the friend's profile.
        map.performMarkerClick(marker(map, "1"));
        assertNull(ScreenSupport.lastStarted(activity));
        map.performMarkerClick(marker(map, "2"));
        // The profile's details load after the activity starts, so the checks poll the visible
        // texts of its decor view.
        ArtistFriendsDetailsActivity friend = AppTestSupport.next(activity, ArtistFriendsDetailsActivity.class);
        View screen = friend.getWindow().getDecorView();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(screen).contains("Friend Band"));
        // "5,000" is compared as the formatted text on screen, grouping comma included.
        assertTrue(AppTestSupport.visibleTexts(screen).contains("5,000"));
    }

    @Test
    public void theSpotsPageMarksSpotsAndLivesEachOpeningItsOwnDetail() {
        MMapActivity activity = openMap();
        GoogleMap map = map(activity);
        // Waiting for the friends first keeps the page switch from racing the friends' load.
        AppTestSupport.waitUntil(() -> marker(map, "2") != null);
        activity.findViewById(R.id.right_iv).performClick();
        // On the spots page there are four markers: two spots and two lives, listed as "1:1",
        // "3:2", "6:1" and "6:2" in the next test.
        AppTestSupport.waitUntil(() -> map.getMarkers().size() == 4);
        ScreenSupport.lastStarted(activity); // the map's first-open tutorial

        // Both start as null and the loop keeps the last match. cafe is the marker whose snippet
        // is "1"; live is the one with snippet "6" and title "1".
        Marker cafe = null, live = null;
        for (Marker m : map.getMarkers()) {
            cafe = "1".equals(m.getSnippet()) ? m : cafe;
            live = "6".equals(m.getSnippet()) && "1".equals(m.getTitle()) ? m : live;
        }
        // A spot's marker opens SpotDetailsActivity, while a live's marker (category "6") opens
        // ScheduleDetailActivity below.
        map.performMarkerClick(cafe);
        SpotDetailsActivity spot = AppTestSupport.next(activity, SpotDetailsActivity.class);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(spot.getWindow().getDecorView()).contains("Favourite cafe"));

        map.performMarkerClick(live);
        ScheduleDetailActivity detail = AppTestSupport.next(activity, ScheduleDetailActivity.class);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(detail.getWindow().getDecorView()).contains("Tokyo live"));
        assertTrue(AppTestSupport.visibleTexts(detail.getWindow().getDecorView()).contains("@Tokyo Hall"));
        // The ticket button on the schedule detail starts TicketActivity, which must list both
        // ticket sites.
        detail.findViewById(R.id.iv_schedule_ticket_peatix).performClick();
        TicketActivity tickets = AppTestSupport.next(detail, TicketActivity.class);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(tickets.getWindow().getDecorView()).contains("Ticket Site A"));
        assertTrue(AppTestSupport.visibleTexts(tickets.getWindow().getDecorView()).contains("Ticket Site B"));
    }

    @Test
    public void goingToTheFriendsPageAndStraightBackShowsEachSpotOnce() {
        MMapActivity activity = openMap();
        GoogleMap map = map(activity);
        AppTestSupport.waitUntil(() -> marker(map, "2") != null);
        // Kept in sorted order, because markers() sorts its result before comparing.
        List<String> spotsAndLives = Arrays.asList("1:1", "3:2", "6:1", "6:2"); // category:id
        View pages = activity.findViewById(R.id.right_iv);
        pages.performClick();
        // Comparing whole sorted lists proves all four markers are present and that there are no
        // extras.
        AppTestSupport.waitUntil(() -> spotsAndLives.equals(markers(map)));

        // Back to the friends page and to the spots again before the friends come in.
        pages.performClick();
        pages.performClick();
        // The friends' reply is still due at this point. waitForServer lets it land, and the
        // assert shows it neither added friend markers nor duplicated spots.
        ScreenSupport.waitForServer();
        assertEquals(spotsAndLives, markers(map));
    }

    /** The map's markers as "snippet:title", sorted. */
    private static List<String> markers(GoogleMap map) {
        // One string per marker. Sorting makes the comparison independent of the order in which
        // markers were added.
        List<String> markers = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            markers.add(m.getSnippet() + ":" + m.getTitle());
        }
        Collections.sort(markers);
        return markers;
    }

    /** Taps a friend's marker, then the YouTube area of the friend's profile; answers the video view it opens. */
    private static VideoViewCustom playFriendsVideo(MMapActivity activity, GoogleMap map, String friendId) {
        // next picks up the profile the marker tap started, and ScreenSupport.playYouTubeArea taps
        // its video area.
        map.performMarkerClick(marker(map, friendId));
        return ScreenSupport.playYouTubeArea(AppTestSupport.next(activity, ArtistFriendsDetailsActivity.class));
    }

    @Test
    public void aFriendsYouTubeAreaPlaysTheStreamTheFeedGivesForTheirVideo() {
        MMapActivity activity = openMap();
        GoogleMap map = map(activity);
        // Both friends, "2" and "3", are needed, so the wait targets the later one.
        AppTestSupport.waitUntil(() -> marker(map, "3") != null);
        ScreenSupport.lastStarted(activity); // the map's first-open tutorial

        VideoViewCustom band = playFriendsVideo(activity, map, "2");
        // The video view is given a direct mp4 stream under BackendServer.BASE for each friend,
        // and isPlaying confirms playback began.
        assertEquals(BackendServer.BASE + "media/youtube/friend02.mp4", shadowOf(band).getVideoURIString());
        assertTrue(band.isPlaying());
        VideoViewCustom duo = playFriendsVideo(activity, map, "3");
        assertEquals(BackendServer.BASE + "media/youtube/friend03.mp4", shadowOf(duo).getVideoURIString());
        assertTrue(duo.isPlaying());
    }
}
