/*
 * Signs up, opens StoreActivity from the main menu, waits for the server's store list and then
 * taps the second store. The tap must open the store's page as a VIEW intent. It must also lead to
 * exactly one access record for store 2 on the backend and none for store 1.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StoreActivity;

/** Store: the server's list of stores; tapping one opens its page and the server records the access. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void aFanOpensAStoreAndTheServerRecordsTheVisit() {
        StoreActivity store = openStore();
        ListView list = ((PullToRefreshListView) store.findViewById(R.id.store_list)).getRefreshableView();
        // The texts come in row order, without the pull-to-refresh header.
        assertEquals(Arrays.asList("Official goods", "T-shirts and towels", "Music store", "Albums"),
                visibleTexts(list));

        // The list's first row is the pull-to-refresh header, so the second store is at 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The store page goes out as a VIEW intent carrying the store's URL.
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://store.example/music", page.getDataString());
        // The access record is waited for, while the intent was read at once; store 1, which was
        // not tapped, must have no record.
        waitUntil(() -> backend().count("store:2") == 1);
        assertEquals(0, backend().count("store:1"));
    }

    private static StoreActivity openStore() {
        MainActivity main = signUp("Hanako");
        tagged(main.getWindow().getDecorView(), "store").performClick();
        idle();
        StoreActivity store = next(main, StoreActivity.class);
        ListView list = ((PullToRefreshListView) store.findViewById(R.id.store_list)).getRefreshableView();
        // Official goods belongs to the first store, so its presence marks the list as loaded.
        waitUntil(() -> visibleTexts(list).contains("Official goods"));
        return store;
    }
}
