package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/** Searching rooms by name, and talks by their text. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one server for the class: the talk sent last comes after the searches that count talks
public class TalkSearchTest {

    /** The rows of a list, without its pull header and footer. */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void search(TalkTopActivity top, String keyword) {
        top.findViewById(R.id.talk_topmenu_search).performClick();
        ((EditText) top.findViewById(R.id.talk_search_edittext)).setText(keyword);
        top.findViewById(R.id.talk_search_icon).performClick();
    }

    @Test
    public void searchingRoomsListsTheRoomsWhoseNameHasTheWord() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        ListView list = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        search(top, "band");
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(list).contains("Friend Band room"));
        assertEquals(1, rows(list));

        // Cancelling the search brings the whole room list back.
        top.findViewById(R.id.talk_search_cancel).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(list).contains("Artist room"));
    }

    @Test
    public void searchingTalksListsTheMessagesWithTheWord() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", false);
        top.findViewById(R.id.right_iv).performClick();
        ListView list = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> rows(list) == 4);
        search(top, "HELLO");
        AppTestSupport.waitUntil(() -> rows(list) == 1);
        AppTestSupport.idle();
        assertTrue(AppTestSupport.visibleTexts(list).contains("Hello from the band"));

        // Every hit is shown already: pulling up for more ends at once.
        PullToRefreshListView pull = (PullToRefreshListView) top.findViewById(R.id.talk_room_lsitview);
        ScreenSupport.pullUp(pull);
        assertTrue(pull.isRefreshing());
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
    }

    @Test
    public void talkArrivingDuringATalkSearchLeavesTheResultsAsTheyAre() {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        top.findViewById(R.id.right_iv).performClick();
        ListView list = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        search(top, "HELLO");
        AppTestSupport.waitUntil(() -> rows(list) == 1 && AppTestSupport.visibleTexts(list).contains("Hello from the band"));

        // The user opens the found talk's room and writes in it; the talk list hears of the new talk first.
        ScreenSupport.tapRow(list, "Hello from the band");
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        ListView messages = TalkTestSupport.list(chat, R.id.chat_listview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Hello from the band"));
        ((EditText) chat.findViewById(R.id.chat_table_et)).setText("Good night");
        chat.findViewById(R.id.chat_table_send).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(messages).contains("Good night"));

        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertFalse(ScreenSupport.shown(list).contains("Good night"));
    }
}
