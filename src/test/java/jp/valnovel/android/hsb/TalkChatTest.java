/*
 * Drives the talk rooms as member Taro. openTalk opens the talk top, enterRoom taps a room's row
 * and returns the chat activity it starts, and messages are read from the chat list. The first
 * test sends a plain text, a stamp from the extension board, a styled text through
 * MsgStyleSettingsActivity and another plain text. It checks their order on screen and again after
 * re-entering the room, then checks the talk list's last messages. Tests run in name order on one
 * server, so the first test's messages are already there for the later ones.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valnovel.android.hsb.activity.talk.MsgStyleSettingsActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Entering a room from the room list and sending text, a stamp and a styled text that come back in the room in order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one server for the class: the first test reads the talk list's newest message
public class TalkChatTest {

    /**
     * What the first test leaves in the room, in order; Taro is the sender name that the stamp's
     * row shows.
     */
    private static final List<String> SENT = Arrays.asList("Good evening", "Taro", "In a frame", "See you");

    @Test
    @Config(qualifiers = "h800dp")
    public void aMemberSendsMessagesThatComeBackInTheRoomInOrder() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        RoomChatActivity chat = enterRoom(top, "Artist room");
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        // Welcome to my room! is already in the room, so its presence marks the messages as
        // loaded.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Welcome to my room!"));
        assertEquals("Artist room", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        EditText input = (EditText) chat.findViewById(R.id.chat_table_et);
        input.setText("Good evening");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Good evening"));
        // The input is emptied after sending.
        assertEquals("", input.getText().toString());

        // A stamp from the extension bar's board: its row shows the sender's name over the stamp.
        chat.findViewById(R.id.chat_table_more).performClick();
        AppTestSupport.idle();
        barButton(chat, "Stamp").performClick();
        ScreenSupport.frame();
        // The pager sits two levels inside ext_bottom_board, as the first child of its first
        // child.
        ViewPager board = (ViewPager) ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.ext_bottom_board)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < board.getChildCount(); i++) {
            GridView page = (GridView) board.getChildAt(i);
            // Only the page whose left edge equals the pager's scroll position is the one on
            // screen; its first stamp is tapped.
            if (page.getLeft() == board.getScrollX()) {
                page.performItemClick(page.getChildAt(0), 0, 0);
            }
        }
        // The stamp's row shows Taro's name, which marks the stamp as sent.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Taro"));

        // A styled text: the draft goes to the style screen, which sends it in a blue frame.
        input.setText("In a frame");
        chat.findViewById(R.id.chat_table_more).performClick();
        AppTestSupport.idle();
        barButton(chat, "Style").performClick();
        // The style screen is started for a result, and the request holds the intent that builds
        // it below.
        IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        MsgStyleSettingsActivity style = Robolectric.buildActivity(MsgStyleSettingsActivity.class, request.intent).setup().get();
        EditText draft = (EditText) style.findViewById(R.id.chat_table_et);
        // The style screen gets the draft from the chat input through that intent.
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(draft).contains("In a frame"));
        ViewGroup colours = (ViewGroup) style.findViewById(R.id.set_msg_frame_color_layout);
        for (int i = 0; i < colours.getChildCount(); i++) {
            View swatch = ((ViewGroup) colours.getChildAt(i)).getChildAt(0);
            // Each swatch is the first child of its row and carries its colour as its tag; ==
            // works because enum constants are single instances.
            if (swatch.getTag() == FrameConfig.FrameColorEnum.COLOR_BLUE) {
                swatch.performClick();
            }
        }
        style.findViewById(R.id.chat_table_send).performClick();
        // The two activities are built apart, so the style screen's result code and intent are
        // handed to the chat by hand; the chat then shows the styled text.
        shadowOf(chat).receiveResult(request.intent, shadowOf(style).getResultCode(), shadowOf(style).getResultIntent());
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("In a frame"));

        input.setText("See you");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("See you"));
        assertShownInOrder(messages);

        // The server kept all four: entering the room again loads them the same.
        chat.finish();
        // A new chat activity for the same room loads its messages from the server.
        ListView again = TalkTestSupport.list(enterRoom(top, "Artist room"), R.id.chat_listview);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(again).contains("See you"));
        assertShownInOrder(again);

        // The talk list of every room shows the last text.
        top.findViewById(R.id.right_iv).performClick();
        ListView talks = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        // See you is the newest text in Artist room, and Hello from the band is the newest in
        // Friend Band room, where blankTextIsNotSent also finds it.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(talks).contains("See you"));
        assertTrue(AppTestSupport.visibleTexts(talks).contains("Hello from the band"));
    }

    /** Taps the room's row in the room list; answers the chat screen it opens. */
    private static RoomChatActivity enterRoom(TalkTopActivity top, String room) {
        // Taps the row with the room's name, then takes the activity the talk top started next.
        ScreenSupport.tapRow(TalkTestSupport.list(top, R.id.talk_room_lsitview), room);
        return TalkTestSupport.next(top, RoomChatActivity.class);
    }

    /** The four sent show in order, the styled text in its frame and the plain ones without. */
    private static void assertShownInOrder(ListView messages) {
        // A copy, so retainAll leaves shown's own list alone; only the four sent texts stay, in
        // screen order.
        List<String> shown = new ArrayList<String>(ScreenSupport.shown(messages));
        shown.retainAll(SENT);
        // Equal only if each sent text appears exactly once and in the order sent.
        assertEquals(SENT, shown);
        View styled = ScreenSupport.row(messages, "In a frame");
        // The styled row shows item_message_body and hides messageBtn, while a plain row such as
        // See you shows messageBtn.
        assertEquals(View.VISIBLE, styled.findViewById(R.id.item_message_body).getVisibility());
        assertEquals(View.GONE, styled.findViewById(R.id.messageBtn).getVisibility());
        assertEquals(View.VISIBLE, ScreenSupport.row(messages, "See you").findViewById(R.id.messageBtn).getVisibility());
    }

    /** The button of the extension bar under the chat input that shows the text. */
    private static View barButton(RoomChatActivity chat, String text) {
        // The buttons are the children of the bar's first child; each must be a TextView, or the
        // cast fails.
        ViewGroup bar = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.ext_bottom_bar)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(text)) {
                return bar.getChildAt(i);
            }
        }
        // Lists the bar's visible texts, so a missing button shows what was there instead.
        throw new AssertionError("no " + text + " in " + AppTestSupport.visibleTexts(bar));
    }

    @Test
    public void textWithQuotesAndALineBreakIsSentUnchanged() {
        // Double quotes and a newline must reach the server and come back exactly as typed.
        String typed = "He said \"hi\"\nsee you";
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        RoomChatActivity chat = enterRoom(top, "Aki's room");
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Hi everyone"));

        ((EditText) chat.findViewById(R.id.chat_table_et)).setText(typed);
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains(typed));

        // The server kept it as typed: entering the room again loads it the same.
        chat.finish();
        ListView again = TalkTestSupport.list(enterRoom(top, "Aki's room"), R.id.chat_listview);
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(again).contains(typed));
        List<String> shown = new ArrayList<String>(ScreenSupport.shown(again));
        shown.retainAll(Arrays.asList("Hi everyone", typed));
        // The greeting stays first, and the typed text follows once with its quotes and line break
        // intact.
        assertEquals(Arrays.asList("Hi everyone", typed), shown);
    }

    @Test
    public void blankTextIsNotSent() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        RoomChatActivity chat = enterRoom(top, "Friend Band room");
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Hello from the band"));

        ((EditText) chat.findViewById(R.id.chat_table_et)).setText("   ");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.idle();
        // Three spaces count as empty; the toast text must match the app's message character for
        // character.
        assertEquals("mssage is empty", ShadowToast.getTextOfLatestToast());
    }
}
