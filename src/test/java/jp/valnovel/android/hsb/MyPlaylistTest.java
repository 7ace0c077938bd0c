/*
 * Builds a personal playlist by clipping both tracks of the first album in the player, then edits
 * it in MyPlayListActivity while one of its tracks plays. Each edit is checked three ways: the
 * titles in the open list, the engine's queue order and selected track, and a freshly opened list
 * that reflects what the server kept. The screen is reached from the music menu popup, and the
 * drag and delete gestures are performed directly on the DragSortListView.
 */
package jp.valnovel.android.hsb;

import static java.util.Arrays.asList;
import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.MediaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.mobeta.android.dslv.DragSortListView;

import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MyPlayListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.PlaylistEntry;

/**
 * My playlist: tracks clipped in the player, then sorted and removed in the list while one of
 * them plays; the server keeps the list and its order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioShadows.Capture.class, DeviceAudioShadows.Reverb.class, DeviceAudioShadows.Eq.class})
public class MyPlaylistTest {

    @Test
    public void clippedTracksAreSortedAndRemovedWhileOnePlays() {
        AblumDetailsActivity album = openFirstAlbum(paid("Chorus"));
        // Each clip waits for the player to load the track's details before tapping, so the tap is
        // not lost.
        clip(play(album, 1));
        clip(play(album, 2));
        MyPlayListActivity mine = openMyPlaylist(album);
        // Titles appear in clip order.
        assertEquals(asList("Opening", "Second Song"), titles(mine));

        // Playing from this screen makes the playlist the engine's queue, with "Opening" selected.
        play(mine, 1);
        assertEquals("Opening", engine().getPlaylist().getSelectedTrack().getTrack().getName());
        // Edit, drag the playing track below the other one, done.
        mine.findViewById(R.id.myplaylist_edit_button).performClick();
        ((DragSortListView) mine.findViewById(R.id.myplaylist_lsitview)).moveItem(0, 1);
        mine.findViewById(R.id.myplaylist_edit_button).performClick();
        // The button label returning to "EDIT" marks the end of edit mode.
        waitUntil(() -> text(mine, R.id.myplaylist_edit_button).equals("EDIT"));
        // The player's queue follows, and the same track stays selected and playing.
        assertEquals(asList("Second Song", "Opening"), queue());
        assertEquals("Opening", engine().getPlaylist().getSelectedTrack().getTrack().getName());
        assertTrue(engine().isPlaying());
        // A new screen reloads the list, so the changed order must have been kept on the server.
        MyPlayListActivity again = openMyPlaylist(album);
        assertEquals(asList("Second Song", "Opening"), titles(again));

        // Edit, the delete mark of the first row.
        again.findViewById(R.id.myplaylist_edit_button).performClick();
        ((DragSortListView) again.findViewById(R.id.myplaylist_lsitview)).removeItem(0);
        // One second lets the removal's delayed work run and delivers any service intents.
        pass(1);
        waitUntil(() -> titles(again).equals(asList("Opening")));
        // A third opening confirms the server dropped "Second Song".
        assertEquals(asList("Opening"), titles(openMyPlaylist(album)));
    }

    /** A tap on the clip mark once the player has the track's details. */
    private static void clip(PlayerActivity player) {
        // The selected track object is captured once. Both waits poll fields the player fills in
        // on that same object: lyrics mean its details arrived, and is_collected of 1 means the
        // clip took.
        PlayTrack track = engine().getPlaylist().getSelectedTrack().getTrack();
        waitUntil(() -> track.getMusic_lyc() != null);
        player.findViewById(R.id.play_clip).performClick();
        waitUntil(() -> track.getIs_collected() == 1);
    }

    /** The music menu of a list screen, its "My Playlist" entry. */
    private static MyPlayListActivity openMyPlaylist(Activity from) {
        from.findViewById(R.id.playerlist_topmenu).performClick();
        // The menu appears in the application's latest popup window.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.musictop_lsitview);
        // Entry 0 is checked to be "My Playlist" before the click, so a changed menu fails here
        // rather than opening another screen.
        assertEquals("My Playlist", text(menu.getAdapter().getView(0, null, menu), R.id.musictop_item_title));
        click(menu, 0);
        MyPlayListActivity mine = next(from, MyPlayListActivity.class);
        waitUntil(() -> rows(list(mine)) > 0);
        return mine;
    }

    private static List<String> titles(MyPlayListActivity mine) {
        ListView list = list(mine);
        List<String> titles = new ArrayList<String>();
        // Starts at 1 to skip the pull header. rows excludes the header and footer, so i up to
        // rows covers every data row.
        for (int i = 1; i <= rows(list); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.ablum_details_item_title));
        }
        return titles;
    }

    private static List<String> queue() {
        List<String> names = new ArrayList<String>();
        // Names are taken in the engine's queue order, which must match the edited list.
        for (PlaylistEntry entry : engine().getPlaylist().getAllTracks()) {
            names.add(entry.getTrack().getName());
        }
        return names;
    }
}
