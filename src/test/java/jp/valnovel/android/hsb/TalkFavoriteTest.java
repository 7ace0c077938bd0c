/*
 * Checks the favourite ("clip") mark on talk rooms, set from the room list or from inside a room.
 * Each test opens Talk through TalkTestSupport.openTalk. It then compares the clip icon's drawable
 * resource before and after a tap, and switches the top menu to "Favorite Room" to see which rooms
 * the filtered list keeps.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Marking a room as favourite: its clip icon, the favourite room list, and unmarking. */
@RunWith(RobolectricTestRunner.class)
public class TalkFavoriteTest {

    /**
     * Reads the resource id Robolectric recorded when the view's drawable was made. This lets a
     * test tell the clipped icon from the unclipped one by resource rather than by pixels.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The popup with the filter rows exists only once the menu tap has been processed, so the idle
     * has to come between the tap and the row lookup.
     */
    private static void showMenu(TalkTopActivity top, String choice) {
        top.findViewById(R.id.talk_topmenu).performClick();
        AppTestSupport.idle();
        TalkTestSupport.clickPopupRow(R.id.musictop_lsitview, choice);
    }

    @Test
    public void aClippedRoomIsListedUnderFavoritesUntilUnclipped() {
        // false signs up a fan who has not paid.
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        ImageView clip = (ImageView) ScreenSupport.row(rooms, "Friend Band room").findViewById(R.id.talk_item_clip);
        assertEquals(R.drawable.black_clip_icon, icon(clip));
        clip.performClick();
        // Clipping goes through the server, so the icon changes later and the test waits instead
        // of asserting at once.
        AppTestSupport.waitUntil(() -> icon(clip) == R.drawable.black_cliped_icon);

        showMenu(top, "Favorite Room");
        // Checking that "Artist room" is gone proves the list was really filtered rather than
        // merely left as it was.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Friend Band room")
                && !AppTestSupport.visibleTexts(rooms).contains("Artist room"));
        // In the favourite list the order label reads "Edit", where the full list shows an order
        // name such as "Popularity".
        assertEquals("Edit", ((android.widget.TextView) top.findViewById(R.id.talk_topmenu_order_text)).getText().toString());

        // Unclipping in the favourite list drops the row; the server's room list shows it unclipped.
        ScreenSupport.row(rooms, "Friend Band room").findViewById(R.id.talk_item_clip).performClick();
        AppTestSupport.waitUntil(() -> !AppTestSupport.visibleTexts(rooms).contains("Friend Band room"));
        showMenu(top, "All Room");
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Friend Band room"));
        // The row is looked up again because the list was rebuilt from the server's reply, and the
        // old row view may no longer be shown.
        assertEquals(R.drawable.black_clip_icon, icon((ImageView) ScreenSupport.row(rooms, "Friend Band room").findViewById(R.id.talk_item_clip)));
    }

    @Test
    public void aRoomIsClippedFromInsideIt() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), "Aki's room");
        // Skips any first-run tutorial started before the chat screen.
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        ImageView clip = (ImageView) chat.findViewById(R.id.right_iv);
        // The room screen uses its own "_room" clip drawables and shows the icon only once the
        // room has loaded, hence the wait on isShown as well.
        AppTestSupport.waitUntil(() -> clip.isShown() && icon(clip) == R.drawable.black_clip_icon_room);
        clip.performClick();
        AppTestSupport.waitUntil(() -> icon(clip) == R.drawable.black_cliped_icon_room);
        // Closes the chat so the following menu taps act on the talk top screen alone.
        chat.finish();

        showMenu(top, "Favorite Room");
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Aki's room")
                && !AppTestSupport.visibleTexts(rooms).contains("Artist room"));
    }
}
