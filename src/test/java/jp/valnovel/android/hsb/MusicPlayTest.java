/*
 * Plays music end to end against the backend using the MediaTestSupport helpers. An unpaid user is
 * held at a payment fragment, while a paid user opens the first album and plays tracks through
 * PlayerService, with pass advancing time so three-minute tracks finish. The device audio classes
 * are replaced by the DeviceAudioShadows shadows. Other checks cover the track's data source,
 * which points at the app's local proxy, and the bytes that proxy serves.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.MediaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.fragment.UnpayUserFragment;
import jp.valnovel.android.hsb.media.NIOHttpProxy;

/** Music: the album list from the server, an album's tracks, a track played in the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioShadows.Capture.class, DeviceAudioShadows.Reverb.class, DeviceAudioShadows.Eq.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test meets the user before payment
public class MusicPlayTest {

    @Test
    public void aUserPaysThenOpensAnAlbumAndPlaysATrack() throws Exception {
        MainActivity main = signUp("Melody");
        tagged(main.getWindow().getDecorView(), "music").performClick();
        // Unpaid, a tap on music swaps UnpayUserFragment into the main content area and starts no
        // activity.
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_area) instanceof UnpayUserFragment);
        assertNull(shadowOf(main).getNextStartedActivity());

        // paid reuses the name "Melody", so the same person now pays and opens the first album.
        AblumDetailsActivity album = openFirstAlbum(paid("Melody"));
        assertEquals("First Album", text(album, R.id.playerlist_item_ablum));
        // "2 Songs" matches the album's two tracks, the second of which is played in the next
        // test.
        assertEquals("2 Songs", text(album, R.id.playerlist_item_time));
        PlayerActivity player = play(album, 1);
        ListView lyrics = (ListView) player.findViewById(R.id.lyric_listview);
        // Lyrics arrive asynchronously; the adapter's item 0 is checked before they are shown.
        waitUntil(() -> "la la la".equals(lyrics.getAdapter().getItem(0)));

        assertEquals("Opening", text(player, R.id.play_track_name));
        // "03:00" follows from the 180000 ms duration that runService gives every file.
        assertEquals("03:00", text(player, R.id.TotalTimeTextView));
        assertTrue(engine().isPlaying());
        // The player reads the track's file through the app's local proxy.
        assertEquals(DataSource.toDataSource(NIOHttpProxy.getProxy().getLocalURL(MATConfig.URL + "media/music/1.wav")),
                shadowOf(Valnovel_Test_P2.getInstance().getmCurrentMedia()).getDataSource());
        // The lyrics come from the server; a tap on the picture shows them.
        player.findViewById(R.id.song_imageview).performClick();
        // One second lets the picture tap's switch to the lyrics take effect before the visible
        // texts are read.
        pass(1);
        assertTrue(visibleTexts(lyrics).contains("la la la"));
    }

    @Test
    public void repeatOneReplaysTheTrackAndInOrderTheLastTrackReturnsToTheAlbum() {
        // Row 2 is the album's last track.
        PlayerActivity player = play(openFirstAlbum(paid("Tempo")), 2);
        assertEquals("Second Song", text(player, R.id.play_track_name));

        player.findViewById(R.id.play_modeset_left).performClick();
        // 183 seconds is the 180-second track plus 3, so completion fires, and repeat-one restarts
        // the same track.
        pass(183);
        assertEquals("Second Song", text(player, R.id.play_track_name));
        assertTrue(engine().isPlaying());

        player.findViewById(R.id.play_modeset_left).performClick();
        player.findViewById(R.id.play_modeset_left).performClick();
        // After two more mode taps, the last track's completion ends the queue. The player
        // finishes, the engine's playlist becomes null, and AblumDetailsActivity is started again
        // for album 1.
        pass(183);
        assertTrue(player.isFinishing());
        assertNull(engine().getPlaylist());
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(AblumDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("albumId", -1));
    }

    @Test
    public void thePlayerGetsTheWholeTrackFromTheServerThroughTheLocalProxy() throws Exception {
        play(openFirstAlbum(paid("Chorus")), 1);
        // The local URL wraps the server's track URL, so the player reads through the proxy.
        String local = NIOHttpProxy.getProxy().getLocalURL(MATConfig.URL + "media/music/1.wav");
        assertEquals(DataSource.toDataSource(local), shadowOf(Valnovel_Test_P2.getInstance().getmCurrentMedia()).getDataSource());

        // A real HTTP request to the proxy proves it fetches from the server; the 10-second
        // timeouts keep a stuck proxy from hanging the test.
        HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        assertEquals(200, c.getResponseCode());
        // The stand-in's track: a 44-byte WAV header and 2000 samples.
        try (InputStream in = c.getInputStream()) {
            // 2044 = 44 header bytes + 2000 sample bytes, one byte per sample, so the whole file
            // came through.
            assertEquals(2044, in.readAllBytes().length);
        }
    }
}
