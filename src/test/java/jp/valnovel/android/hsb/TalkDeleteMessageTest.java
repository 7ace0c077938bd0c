/*
 * Uses a room's long-press menu as Taro. enter opens the talk top, enters a room, waits for a
 * known message and keeps the chat and its list in fields that longPress and the tests use
 * afterwards. longPress calls the list's long-click listener on the row that holds a text and
 * returns the texts of the share_lsitview popup. Own messages get a Delete entry that removes them
 * from the room and from the server; other members' messages get Bad! and no Delete.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Deleting one's own message from a room through its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class TalkDeleteMessageTest {

    /**
     * Set by enter and replaced when the room is entered again.
     */
    private RoomChatActivity chat;
    /**
     * The list that longPress searches, always the one set by the last enter.
     */
    private ListView messages;

    private TalkTopActivity enter(String room, String shown) {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), room);
        chat = TalkTestSupport.next(top, RoomChatActivity.class);
        messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains(shown));
        return top;
    }

    /** Long-presses the message row and answers the texts of the menu that pops up. */
    private List<String> longPress(String text) {
        View row = ScreenSupport.row(messages, text);
        // The listener is called directly with the row's position and id 0; if no listener is set,
        // this throws.
        messages.getOnItemLongClickListener().onItemLongClick(messages, row, messages.getPositionForView(row), 0);
        AppTestSupport.idle();
        return AppTestSupport.visibleTexts(ScreenSupport.popup(R.id.share_lsitview).findViewById(R.id.share_lsitview));
    }

    @Test
    public void aMemberDeletesTheirOwnMessage() {
        TalkTopActivity top = enter("Aki's room", "Hi everyone");
        ((EditText) chat.findViewById(R.id.chat_table_et)).setText("Oops, wrong room");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Oops, wrong room"));

        // The menu for one's own message holds exactly these three entries, in this order.
        assertEquals(Arrays.asList("Facebook", "Twitter", "Delete"), longPress("Oops, wrong room"));
        TalkTestSupport.clickPopupRow(R.id.share_lsitview, "Delete");
        // The deleted row leaves the list while the other messages stay.
        AppTestSupport.waitUntil(() -> !AppTestSupport.visibleTexts(messages).contains("Oops, wrong room"));
        assertTrue(AppTestSupport.visibleTexts(messages).contains("Hi everyone"));

        // Entering the room again loads it from the server without the message.
        chat.finish();
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), "Aki's room");
        chat = TalkTestSupport.next(top, RoomChatActivity.class);
        ListView again = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(again).contains("Hi everyone"));
        // Hi everyone shows that the room has loaded, so the deleted message's absence is checked
        // on a loaded list.
        assertFalse(AppTestSupport.visibleTexts(again).contains("Oops, wrong room"));
    }

    @Test
    public void anotherMembersMessageOffersAReportInsteadOfDelete() {
        enter("Artist room", "Welcome to my room!");
        // Ren is the other member's name on their row.
        List<String> menu = longPress("Ren");
        // The menu's texts serve as the failure message.
        assertTrue(menu.toString(), menu.contains("Bad!"));
        assertFalse(menu.contains("Delete"));
    }
}
