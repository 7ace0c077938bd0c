package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;
import jp.valnovel.android.hsb.service.ChatService;
import jp.valnovel.android.hsb.util.DataStoreUtil;

/** What the talk tests share: Talk opened from the main menu with its chat service running, lists and popups. */
final class TalkTestSupport {

    private TalkTestSupport() {
    }

    /** Signs up (a paying member when asked), taps Talk and waits for the room list. */
    static TalkTopActivity openTalk(String name, boolean paid) {
        TalkTopActivity top = startTalk(name, paid);
        ListView rooms = list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Artist room"));
        return top;
    }

    /** Signs up (a paying member when asked), taps Talk and starts the chat service that the screen asks for. */
    static TalkTopActivity startTalk(String name, boolean paid) {
        MainActivity main = AppTestSupport.signUp(name);
        if (paid) {
            AppTestSupport.backend().markPaid(DataStoreUtil.getInstance(main).getDataFromDb("tag_userid", null));
        }
        AppTestSupport.tagged(main.getWindow().getDecorView(), "talk").performClick();
        AppTestSupport.idle();
        TalkTopActivity top = next(main, TalkTopActivity.class);
        // The system would create the chat service the screen starts.
        Intent service = shadowOf(top).getNextStartedService();
        org.robolectric.Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
        return top;
    }

    /** The activity of the given type that the given one started last, past the first-run tutorial. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null
                && intent.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            shadowOf(from).getNextStartedActivity();
        }
        return AppTestSupport.next(from, type);
    }

    /** The list inside a pull-to-refresh view; its rows come after the pull header. */
    static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Taps the row with the text in the list of the popup window shown last. */
    static void clickPopupRow(int listId, String text) {
        ScreenSupport.tapRow((ListView) ScreenSupport.popup(listId).findViewById(listId), text);
    }
}
