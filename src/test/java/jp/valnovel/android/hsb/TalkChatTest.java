package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Entering a room from the room list and sending a message that comes back in the room. */
@RunWith(RobolectricTestRunner.class)
public class TalkChatTest {

    @Test
    public void aMemberSendsAMessageThatComesBackInTheRoom() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), "Artist room");
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Welcome to my room!"));
        assertEquals("Artist room", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        EditText input = (EditText) chat.findViewById(R.id.chat_table_et);
        input.setText("Good evening");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Good evening"));
        assertEquals("", input.getText().toString());

        // The server kept it: the talk list of every room shows it first.
        top.findViewById(R.id.right_iv).performClick();
        ListView talks = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(talks).contains("Good evening"));
        assertTrue(AppTestSupport.visibleTexts(talks).contains("Hello from the band"));
    }

    @Test
    public void blankTextIsNotSent() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), "Friend Band room");
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Hello from the band"));

        ((EditText) chat.findViewById(R.id.chat_table_et)).setText("   ");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.idle();
        assertEquals("mssage is empty", ShadowToast.getTextOfLatestToast());
    }
}
