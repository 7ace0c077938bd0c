/*
 * Checks the talk top screen of a fan who has not paid. It covers the room list's default order,
 * the order label cycling through orders, the menu filtering rooms by type, and the talk list and
 * room screen hiding what only members may do. Room order is read from the rows currently laid
 * out, through roomNames.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valnovel.android.hsb.activity.talk.JoinMmemberActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Talk logs in to the talk server and lists its rooms; the list's order, types and the members-only parts. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomsTest {

    /** The room names in list order. */
    private static List<String> roomNames(ListView rooms) {
        // Only children currently laid out are read, so rooms scrolled out of view would be
        // missing from the result.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rooms.getChildCount(); i++) {
            List<String> texts = AppTestSupport.visibleTexts(rooms.getChildAt(i));
            // The pull header has no texts and other rows do not start with a name ending in
            // "room", so both are skipped. The first visible text of a room row is taken as its
            // name.
            if (!texts.isEmpty() && texts.get(0).endsWith("room")) {
                names.add(texts.get(0));
            }
        }
        return names;
    }

    @Test
    public void talkListsTheRoomsMostTalkedFirst() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);

        // Popularity is the order the list starts in.
        assertEquals("Popularity", ((TextView) top.findViewById(R.id.talk_topmenu_order_text)).getText().toString());
        assertEquals(Arrays.asList("Artist room", "Aki's room", "Friend Band room"), roomNames(rooms));
        List<String> artistRow = AppTestSupport.visibleTexts(ScreenSupport.row(rooms, "Artist room"));
        // The row's texts are passed as the failure message, so a failing run shows what the row
        // did hold.
        assertTrue(artistRow.toString(), artistRow.containsAll(Arrays.asList("Stand-in Artist", "2 Talks")));
        assertTrue(AppTestSupport.visibleTexts(ScreenSupport.row(rooms, "Aki's room")).contains("Aki"));
    }

    @Test
    public void theOrderLabelStepsThroughTheOrdersAndTheMenuFiltersByType() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        TextView order = (TextView) top.findViewById(R.id.talk_topmenu_order_text);

        // Each tap moves the label on at once (Popularity, Recently, then Newest), but the list is
        // reordered only after the server replies. So the label is asserted directly and the order
        // is waited for.
        order.performClick();
        assertEquals("Recently", order.getText().toString());
        AppTestSupport.waitUntil(() -> roomNames(rooms).equals(Arrays.asList("Friend Band room", "Artist room", "Aki's room")));
        order.performClick();
        assertEquals("Newest", order.getText().toString());
        AppTestSupport.waitUntil(() -> roomNames(rooms).equals(Arrays.asList("Friend Band room", "Aki's room", "Artist room")));

        top.findViewById(R.id.talk_topmenu).performClick();
        AppTestSupport.idle();
        // Choosing a room type from the top menu filters the list to that type and renames the
        // menu button after the choice.
        TalkTestSupport.clickPopupRow(R.id.musictop_lsitview, "Artist's Friends' Room");
        AppTestSupport.waitUntil(() -> roomNames(rooms).equals(Arrays.asList("Friend Band room")));
        assertEquals("Artist's Friends' Room", ((TextView) top.findViewById(R.id.talk_topmenu)).getText().toString());
    }

    @Test
    public void aFanWhoHasNotPaidCanNeitherTalkNorCreateARoom() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        // right_iv switches the top screen from rooms to talks; the second tap switches back.
        top.findViewById(R.id.right_iv).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(TalkTestSupport.list(top, R.id.talk_room_lsitview)).contains("Hello from the band"));
        // A fan who has not paid gets no button for creating a room.
        assertEquals(View.GONE, top.findViewById(R.id.talk_topmenu_create).getVisibility());

        top.findViewById(R.id.right_iv).performClick();
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> roomNames(rooms).contains("Artist room"));
        ScreenSupport.tapRow(rooms, "Artist room");
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(TalkTestSupport.list(chat, R.id.chat_listview)).contains("Welcome to my room!"));
        // Inside a room the send bar stays hidden for this fan. The join link is shown in its
        // place and leads to JoinMmemberActivity.
        assertFalse(chat.findViewById(R.id.chat_table_send).isShown());
        View join = chat.findViewById(R.id.chat_join_member_tv);
        assertTrue(join.isShown());
        join.performClick();
        TalkTestSupport.next(chat, JoinMmemberActivity.class);
    }
}
