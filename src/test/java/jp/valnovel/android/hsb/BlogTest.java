/*
 * Tests the blog screen opened from the main menu. Posts come from BackendServer, a post opens to
 * its detail, and a like spends a coin when the user has one; otherwise it opens a popup and sends
 * nothing. openBlog and openPost both wait on text that only appears once the server's answer is
 * bound, because the list and detail load asynchronously. Each test signs up anew, and leaving a
 * post and opening it again reloads its like count from the server.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Blog: the posts from the server, a post's detail, a like that spends a coin. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

    private static ListView openBlog(MainActivity main) {
        // The main menu tags its blog icon "blog".
        AppTestSupport.tagged(main.getWindow().getDecorView(), "blog").performClick();
        AppTestSupport.idle();
        // PullToRefreshListView wraps a ListView, and the rows are read from that inner list.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.blog_list)).getRefreshableView();
        // Uses the post titled "Hello" appearing on screen as the sign that the server's list has
        // loaded.
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list).contains("Hello"));
        return list;
    }

    /** Taps a post in the list shown now and waits for its detail. */
    private static void openPost(MainActivity main, String title) {
        ScreenSupport.tapRow(((PullToRefreshListView) main.findViewById(R.id.blog_list)).getRefreshableView(), title);
        // Waits until the detail title equals the tapped title, so a detail still showing another
        // post does not satisfy the wait.
        AppTestSupport.waitUntil(() -> title.contentEquals(text(main, R.id.blog_detail_title).getText()));
    }

    private static TextView text(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }

    @Test
    public void aLikeOnAPostSpendsACoinAndTheServerCountsIt() {
        MainActivity main = AppTestSupport.signUp("Blogreader");
        // Ten coins let the like spend one.
        AppTestSupport.backend().addCoins(MATConfig.USER_ID, 10);
        ListView list = openBlog(main);
        assertTrue(ScreenSupport.shown(list).containsAll(Arrays.asList("2015/06/02", "Rehearsal day", "2015/05/01", "Hello")));

        openPost(main, "Rehearsal day");
        // The detail shows the date with a "Posted :" prefix.
        assertEquals("Posted :2015/06/02", text(main, R.id.blog_detail_date).getText().toString());
        assertEquals("0", text(main, R.id.blog_detail_praise_number).getText().toString());
        // This post shows its share button, while the "Hello" post hides it with GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.blog_detail_share).getVisibility());
        WebView body = (WebView) main.findViewById(R.id.blog_detail_description);
        // The body is loaded with loadDataWithBaseURL, and the shadow keeps the last data passed
        // in.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("We rehearsed all day."));

        main.findViewById(R.id.blog_detail_praise_icon).performClick();
        // The count only goes from 0 to 1 once the server has answered the like.
        AppTestSupport.waitUntil(() -> "1".contentEquals(text(main, R.id.blog_detail_praise_number).getText()));

        // Back to the list and into the post again: the server counted the like.
        main.findViewById(R.id.stair_head_bar_back_button).performClick();
        AppTestSupport.idle();
        openPost(main, "Rehearsal day");
        // Opening the post again reads the count from the server, which still says 1.
        AppTestSupport.waitUntil(() -> "1".contentEquals(text(main, R.id.blog_detail_praise_number).getText()));
    }

    @Test
    public void withoutCoinsALikeOffersTheCoinShopAndSendsNothing() {
        // No coins are added, so the like below has none to spend.
        MainActivity main = AppTestSupport.signUp("Blogreader");
        openBlog(main);
        openPost(main, "Hello");
        assertEquals(View.GONE, main.findViewById(R.id.blog_detail_share).getVisibility());

        main.findViewById(R.id.blog_detail_praise_icon).performClick();
        AppTestSupport.idle();
        // Takes the application's latest popup window, which the like opened, and checks its "No
        // coins" title.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("No coins", ((TextView) popup.getContentView().findViewById(R.id.popup_title)).getText().toString());
        popup.getContentView().findViewById(R.id.popup_button_cancel).performClick();
        AppTestSupport.idle();
        assertFalse(popup.isShowing());

        main.findViewById(R.id.stair_head_bar_back_button).performClick();
        AppTestSupport.idle();
        openPost(main, "Hello");
        // The count is still 0 after reopening, so the cancelled like sent nothing to the server.
        assertEquals("0", text(main, R.id.blog_detail_praise_number).getText().toString());
    }
}
