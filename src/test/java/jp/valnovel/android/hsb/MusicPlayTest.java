package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.fragment.UnpayUserFragment;
import jp.valnovel.android.hsb.media.NIOHttpProxy;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.service.PlayerService;

/** Music: the album list from the server, an album's tracks, a track played in the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioShadows.Capture.class, DeviceAudioShadows.Reverb.class, DeviceAudioShadows.Eq.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test meets the user before payment
public class MusicPlayTest {
    private ServiceController<PlayerService> service;

    @Test
    public void aUserPaysThenOpensAnAlbumAndPlaysATrack() throws Exception {
        MainActivity main = signUp("Melody");
        tagged(main.getWindow().getDecorView(), "music").performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_area) instanceof UnpayUserFragment);
        assertNull(shadowOf(main).getNextStartedActivity());

        main = paid("Melody");
        PlayerActivity player = playTrack(main, 1);

        assertEquals("Opening", text(player, R.id.play_track_name));
        assertEquals("03:00", text(player, R.id.TotalTimeTextView));
        assertTrue(engine().isPlaying());
        // The player reads the track's file through the app's local proxy.
        assertEquals(DataSource.toDataSource(NIOHttpProxy.getProxy().getLocalURL(MATConfig.URL + "media/music/1.wav")),
                shadowOf(Valnovel_Test_P2.getInstance().getmCurrentMedia()).getDataSource());
        // The lyrics come from the server; a tap on the picture shows them.
        player.findViewById(R.id.song_imageview).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(visibleTexts(player.findViewById(R.id.lyric_listview)).contains("la la la"));
    }

    @Test
    public void repeatOneReplaysTheTrackAndInOrderTheLastTrackReturnsToTheAlbum() {
        PlayerActivity player = playTrack(paid("Tempo"), 2);
        assertEquals("Second Song", text(player, R.id.play_track_name));

        player.findViewById(R.id.play_modeset_left).performClick();
        finishTrack();
        assertEquals("Second Song", text(player, R.id.play_track_name));
        assertTrue(engine().isPlaying());

        player.findViewById(R.id.play_modeset_left).performClick();
        player.findViewById(R.id.play_modeset_left).performClick();
        finishTrack();
        assertTrue(player.isFinishing());
        assertNull(engine().getPlaylist());
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(AblumDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("albumId", -1));
    }

    /** The user of this run, paid, at the main menu once the app has heard of the payment. */
    static MainActivity paid(String name) {
        signUp(name);
        backend().markPaid(backend().lastUserId());
        MainActivity main = signUp(name);
        waitUntil(() -> MATConfig.payUser);
        return main;
    }

    /** From the main menu: Music, the first album, the track at the given row, the player. */
    private PlayerActivity playTrack(MainActivity main, int row) {
        tagged(main.getWindow().getDecorView(), "music").performClick();
        idle();
        AblumListActivity albums = next(main, AblumListActivity.class);
        Intent tutorial = shadowOf(albums).peekNextStartedActivity(); // on the first opening only
        if (tutorial != null && tutorial.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            shadowOf(albums).getNextStartedActivity();
        }
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        waitUntil(() -> rows(list) > 0);
        assertEquals("First Album", text(list.getAdapter().getView(1, null, list), R.id.playerlist_item_ablum));
        click(list, 1);
        AblumDetailsActivity details = next(albums, AblumDetailsActivity.class);
        ListView tracks = (ListView) details.findViewById(android.R.id.list);
        waitUntil(() -> rows(tracks) > 0);
        assertEquals("2 Songs", text(details, R.id.playerlist_item_time));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        click(tracks, row);
        PlayerActivity player = next(details, PlayerActivity.class);
        runService();
        ListView lyrics = (ListView) player.findViewById(R.id.lyric_listview);
        waitUntil(() -> row != 1 || "la la la".equals(lyrics.getAdapter().getItem(0)));
        return player;
    }

    /** The track plays to its end, and the engine takes the next step after its pause. */
    private void finishTrack() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(183));
        runService();
    }

    /** Delivers the intents the app sent to its player service, as the system would. */
    private void runService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    private static PlayerEngine engine() {
        return Valnovel_Test_P2.getInstance().getPlayerEngineInterface();
    }

    static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
