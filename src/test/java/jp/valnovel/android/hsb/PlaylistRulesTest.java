/*
 * Tests Playlist as a plain object: playlists are built from track names through a PlayAlbum, and
 * the selection is read back by name. The first test follows the selected index through inserts
 * and removals; the second covers wrap-around in order and the shuffle order with repeat.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.Playlist.PlaylistPlaybackMode;
import jp.valnovel.android.hsb.api.PlaylistEntry;

/** The player's queue: the selection through inserts and removals, and the play order of each mode. */
public class PlaylistRulesTest {

    @Test
    public void theSelectedTrackStaysSelectedThroughInsertsAndRemovals() {
        Playlist list = playlist("a", "b", "c", "d");
        list.select(2);
        // Inserting x at 0 makes x a b c d, so c moves to index 3; inserting y at 4 makes x a b c
        // y d.
        list.insertPlaylistEntry(0, entry("x"));
        list.insertPlaylistEntry(4, entry("y"));
        // Removing a gives x b c y d, putting c back at index 2.
        list.remove(1);
        assertEquals("c", selected(list));
        assertEquals(2, list.getSelectedIndex());
        // An index past the end leaves the selection unchanged.
        list.select(9);
        assertEquals("c", selected(list));

        // x b c y d less c gives x b y d, with y now at index 2.
        list.remove(2); // the selected one: the track after it takes its place
        assertEquals("y", selected(list));
        // Removing d gives x b y, and removing the selected y at the end leaves x b with b
        // selected.
        list.remove(3);
        list.remove(2); // the selected last one: the new last
        assertEquals("b", selected(list));
        list.remove(0);
        list.remove(0);
        assertTrue(list.isEmpty());
        assertNull(list.getSelectedTrack());
    }

    @Test
    public void inOrderTheListEndsAndShuffleVisitsEachTrackOnceFromTheSelectedOne() {
        Playlist list = playlist("a", "b", "c", "d", "e");
        assertTrue(list.isFirstTrackOnList());
        list.select(4);
        assertTrue(list.isLastTrackOnList());
        // Next from the last track, e, goes back to a.
        list.selectNext();
        assertEquals("a", selected(list));

        list.select(2);
        // Shuffle begins from the selected c, which counts as the first track of the shuffled
        // order.
        list.setPlaylistPlaybackMode(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
        assertTrue(list.isFirstTrackOnList());
        Set<String> heard = new HashSet<String>();
        // HashSet.add fails on a repeat, so five steps must visit all five tracks once each, and
        // only the fifth is the last.
        for (int i = 0; i < 5; i++) {
            assertTrue(heard.add(selected(list)));
            assertEquals(i == 4, list.isLastTrackOnList());
            list.selectNext();
        }
        // After the fifth step the shuffled order starts over at c.
        assertEquals("c", selected(list));
        // Prev from the first shuffled track goes round to the last one.
        list.selectPrev();
        assertTrue(list.isLastTrackOnList());

        list.setPlaylistPlaybackMode(PlaylistPlaybackMode.REPEAT_ALL);
        String at = selected(list);
        list.selectNext();
        // Names a to e sit at indexes 0 to 4, so the next track is at (letter - 'a' + 1) mod 5;
        // from "e" that is (4 + 1) % 5 = 0, which is "a".
        assertEquals(list.getTrack((at.charAt(0) - 'a' + 1) % 5).getTrack().getName(), selected(list));
    }

    private static Playlist playlist(String... names) {
        PlayTrack[] tracks = new PlayTrack[names.length];
        for (int i = 0; i < names.length; i++) {
            tracks[i] = new PlayTrack();
            tracks[i].setName(names[i]);
        }
        PlayAlbum album = new PlayAlbum();
        album.setTracks(tracks);
        Playlist list = new Playlist();
        list.addTracks(album);
        return list;
    }

    private static PlaylistEntry entry(String name) {
        PlaylistEntry entry = new PlaylistEntry();
        entry.setTrack(new PlayTrack());
        entry.getTrack().setName(name);
        return entry;
    }

    private static String selected(Playlist list) {
        return list.getSelectedTrack().getTrack().getName();
    }
}
