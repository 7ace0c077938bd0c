/*
 * Checks the artist profile reached through the "profile" icon: the fan club's totals, the
 * discography and a record's page with its store link and share button, the paid-member gate
 * before an album opens, and the artist's video. Each test waits for the artist name first, since
 * the fields fill only when the server answers. Going back sends a real back key event so the
 * app's own back handling runs.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.view.VideoViewCustom;
import stubs.server.BackendServer;

/** Profile: the artist's page with the fan club's totals, the discography list and a record's page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void aFanReadsTheProfileAndTheDiscography() {
        MainActivity main = signUp("Hanako");
        tagged(main.getWindow().getDecorView(), "profile").performClick();
        // text gives "" while the view is missing, so the wait also covers a screen not yet
        // inflated.
        waitUntil(() -> text(main, R.id.profile_top_artistname).length() > 0);
        assertEquals("Stand-in Artist", text(main, R.id.profile_top_artistname));
        // Totals over the seed's three fans and this one: 12 + 4 + 30 likes, 420 + 260 + 90 shakes.
        assertEquals("4", text(main, R.id.profile_top_fans));
        assertEquals("46", text(main, R.id.profile_top_likes));
        assertEquals("770", text(main, R.id.profile_top_shake));
        assertEquals("53.9", text(main, R.id.shake_kcal_number).trim());

        ListView records = openDiscography(main);
        // Exactly two records, in this order.
        assertEquals(Arrays.asList("First Album", "Live Best"), visibleTexts(records));
        openRecord(main, "First Album");
        assertEquals("2014/10/01", text(main, R.id.profile_disco_item_text_date));
        assertEquals("First Album", text(main, R.id.profile_disco_item_text_intro));
        assertTrue(main.findViewById(R.id.profile_disco_detail_share_button).isShown());
        main.findViewById(R.id.profile_disco_detail_itunes_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The store button starts an intent whose data is the record's store address.
        assertEquals("https://itunes.example/album1", store.getDataString());

        // A record the server marks unshared has no share button.
        back(main);
        openRecord(main, "Live Best");
        assertEquals("Live Best", text(main, R.id.profile_disco_item_text_intro));
        assertEquals(View.GONE, main.findViewById(R.id.profile_disco_detail_share_button).getVisibility());
    }

    @Test
    public void onlyAPaidMemberPlaysTheRecordsAlbum() {
        MainActivity main = signUp("Hanako");
        tagged(main.getWindow().getDecorView(), "profile").performClick();
        waitUntil(() -> text(main, R.id.profile_top_artistname).length() > 0);
        openDiscography(main);
        openRecord(main, "First Album");
        main.findViewById(R.id.profile_disco_detail_album_button).performClick();
        idle();
        // Unpaid: the membership page instead of the album.
        assertEquals("M member", text(main, R.id.stair_head_bar_title_text));
        // An unpaid member gets the membership page and no album activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The server marks the member paid; two back presses leave the membership page and then
        // the record page, and the record is opened again.
        backend().markPaid(MATConfig.USER_ID);
        back(main);
        back(main);
        openRecord(main, "First Album");
        main.findViewById(R.id.profile_disco_detail_album_button).performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AblumDetailsActivity.class.getName(), album.getComponent().getClassName());
        // albumId must be 1 for this record; the default 0 would mean the extra is missing.
        assertEquals(1, album.getIntExtra("albumId", 0));
    }

    @Test
    public void aTapOnTheYouTubeAreaPlaysTheArtistsVideo() {
        MainActivity main = signUp("Hanako");
        tagged(main.getWindow().getDecorView(), "profile").performClick();
        waitUntil(() -> text(main, R.id.profile_top_artistname).length() > 0);
        VideoViewCustom view = ScreenSupport.playYouTubeArea(main);
        // The activity holding the video view was started with the video's page address in its
        // "url" extra.
        assertEquals("https://www.youtube.com/watch?v=standin01", ((Activity) view.getContext()).getIntent().getStringExtra("url"));
        // The view plays the server's mp4 for the same video id.
        assertEquals(BackendServer.BASE + "media/youtube/standin01.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }

    private static ListView openDiscography(MainActivity main) {
        main.findViewById(R.id.profile_top_descography_area).performClick();
        idle();
        ListView records = (ListView) main.findViewById(R.id.profile_disco_listview);
        // The list fills after the server answers, so the test waits for a known title.
        waitUntil(() -> visibleTexts(records).contains("First Album"));
        return records;
    }

    private static void openRecord(MainActivity main, String title) {
        ListView records = (ListView) main.findViewById(R.id.profile_disco_listview);
        waitUntil(() -> visibleTexts(records).contains(title));
        ScreenSupport.tapRow(records, title);
        // The record's intro text appears once its page has loaded.
        waitUntil(() -> text(main, R.id.profile_disco_item_text_intro).length() > 0);
    }

    private static String text(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void back(MainActivity main) {
        // Only ACTION_DOWN is sent; idle then runs what the back press posted.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
