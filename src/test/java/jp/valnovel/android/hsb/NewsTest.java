/*
 * Exercises the news screen inside MainActivity: the pull-to-refresh list loaded from the server,
 * a tapped item's detail shown in the same activity, and each item's new icon. The read state is
 * judged from a fresh list after leaving and reopening. openNews returns only once a known title
 * is shown, so callers always see a loaded list.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;

/** News: the list from the server, a news item's detail, the read state the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static ListView openNews(MainActivity main) {
        AppTestSupport.tagged(main.getWindow().getDecorView(), "news").performClick();
        AppTestSupport.idle();
        // The pull-to-refresh wrapper holds the real ListView, whose rows are searched.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.news_list)).getRefreshableView();
        AppTestSupport.waitUntil(() -> ScreenSupport.shown(list).contains("Fan club opens"));
        return list;
    }

    private static TextView text(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }

    @Test
    public void readingANewsItemShowsItAndTheServerKeepsItRead() {
        MainActivity main = AppTestSupport.signUp("Newsreader");
        ListView list = openNews(main);
        // Each row shows its item's date string next to its title.
        assertTrue(ScreenSupport.shown(list).containsAll(Arrays.asList("2015/06/01", "New single out", "2015/05/20", "Tour announced")));
        View row = ScreenSupport.row(list, "Tour announced");
        // An unread item shows the new icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.news_item_new_icon).getVisibility());

        ScreenSupport.tapRow(list, "Tour announced");
        // contentEquals compares the CharSequence from getText without converting it.
        AppTestSupport.waitUntil(() -> "Tour announced".contentEquals(text(main, R.id.tv_news_detail_title).getText()));
        assertEquals("Posted: 2015/05/20", text(main, R.id.news_details_time_str).getText().toString());
        WebView body = (WebView) main.findViewById(R.id.tv_news_detail_content);
        // The body is handed to the WebView as HTML data with a base URL, so its data is searched
        // for the text.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("A summer tour is coming."));
        // No cover and no sharing for this item.
        assertEquals(View.GONE, main.findViewById(R.id.news_detail_cover_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.new_detail_share).getVisibility());

        // Back to the menu and in again: a fresh list from the server shows the item read.
        main.findViewById(R.id.stair_head_bar_back_button).performClick();
        AppTestSupport.idle();
        main.findViewById(R.id.stair_head_bar_back_button).performClick();
        AppTestSupport.idle();
        list = openNews(main);
        // Only the tapped item lost its icon; the untouched one still shows it.
        assertEquals(View.GONE, ScreenSupport.row(list, "Tour announced").findViewById(R.id.news_item_new_icon).getVisibility());
        assertEquals(View.VISIBLE, ScreenSupport.row(list, "Fan club opens").findViewById(R.id.news_item_new_icon).getVisibility());
    }

    @Test
    public void pullingDownReloadsInPlaceAndAnItemWithACoverShowsItAndSharing() {
        MainActivity main = AppTestSupport.signUp("Newsreader");
        ListView list = openNews(main);
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.news_list);
        // The pull starts a refresh at once, and the wait covers its reload from the server.
        ScreenSupport.pullDown(pull);
        assertTrue(pull.isRefreshing());
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        // Excluding the header and footer, three data rows remain, so the reload replaced the list
        // rather than appending to it.
        assertEquals(3, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        ScreenSupport.tapRow(list, "New single out");
        AppTestSupport.waitUntil(() -> "New single out".contentEquals(text(main, R.id.tv_news_detail_title).getText()));
        // This item has a cover, so the cover layout, image and share button are all visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_detail_cover_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_news_detail_cover).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_detail_share).getVisibility());
    }
}
