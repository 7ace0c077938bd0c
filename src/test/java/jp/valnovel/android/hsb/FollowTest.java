/*
 * Covers the artist's profile, reached from the header of the pickup screen. Each opening asks for
 * a sign-in and waits until the follow button shows. The follow state is read from the level of
 * the button's picture and the follower count from its text. Because the replies come in
 * asynchronously, every check after a tap waits with `waitUntil` instead of asserting at once. A
 * second test posts a mention of the artist and checks that pulling the mentions list up for older
 * items does not show that mention twice.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;

/** The account's profile (the artist's header in the pickup): following the artist, and the tweets that mention it. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Test
    public void aFollowIsShownKeptAndUndone() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View profile = openProfile(pickup);
        assertTrue(AppTestSupport.visibleTexts(profile).containsAll(Arrays.asList("Stand-in Artist", "@standin_artist", "Official account")));
        // At the start the account does not follow the artist, and the artist has one follower
        // from the seeded data.
        assertEquals(0, followState(profile));
        assertEquals("1", followers(profile)); // the seed's fan

        profile.findViewById(R.id.twitter_isfollowed).performClick();
        // The picture and the count change separately, so the wait covers both.
        AppTestSupport.waitUntil(() -> followState(profile) == 1 && followers(profile).equals("2"));

        // Opened anew, the profile asks Twitter whether the account follows the artist.
        profile.findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        View again = openProfile(pickup);
        // The follow state comes back through a fresh query, not from the earlier screen, so this
        // waits for it too.
        AppTestSupport.waitUntil(() -> followState(again) == 1);
        assertEquals("2", followers(again));

        again.findViewById(R.id.twitter_isfollowed).performClick();
        // A second tap unfollows, and the count drops back to one.
        AppTestSupport.waitUntil(() -> followState(again) == 0 && followers(again).equals("1"));
    }

    @Test
    public void pullingUpForOlderMentionsListsNoMentionTwice() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        // This button opens the post editor; the text names the artist's handle, so the post is a
        // mention.
        PickupSupport.top(pickup).findViewById(R.id.right_iv).performClick();
        AppTestSupport.idle();
        View edit = PickupSupport.top(pickup);
        ((EditText) edit.findViewById(R.id.pickup_edit_edittext)).setText("@standin_artist see you at the tour");
        edit.findViewById(R.id.pickup_edit_send).performClick();
        // Sending needs a signed-in account; the pickup list shows again once the post is done.
        PickupSupport.signIn(pickup, "hanako_tw");
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.pickup_lsitview) != null);

        View profile = openProfile(pickup);
        // This shows the mentions tab, a pull-to-refresh list of tweets that name the artist.
        profile.findViewById(R.id.account_at).performClick();
        PullToRefreshListView pull = (PullToRefreshListView) profile.findViewById(R.id.pickup_account_at_layout);
        AppTestSupport.waitUntil(() -> mentions(pull) == 1);
        ScreenSupport.pullUp(pull);
        // Pulling up must start a load of older mentions, and the count is checked only after that
        // load ends.
        assertTrue(pull.isRefreshing());
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        assertEquals(1, mentions(pull));
    }

    /** How often the list shows the user's mention of the artist. */
    private static long mentions(PullToRefreshListView pull) {
        // Rows are matched by their start, so a row with more text after the mention still counts.
        return ScreenSupport.shown(pull).stream().filter(t -> t.startsWith("@standin_artist see you at the tour")).count();
    }

    private static View openProfile(PickupActivity pickup) throws Exception {
        PickupSupport.top(pickup).findViewById(R.id.pickup_head_layout).performClick();
        AppTestSupport.idle();
        // The profile asks for a sign-in each time it opens, including a second opening in the
        // same test.
        PickupSupport.signIn(pickup, "hanako_tw");
        View profile = PickupSupport.top(pickup);
        AppTestSupport.waitUntil(() -> profile.findViewById(R.id.twitter_isfollowed).isShown());
        return profile;
    }

    /** The follow button's state as its picture shows it: 0 not following, 1 following. */
    private static int followState(View profile) {
        return ((ImageView) profile.findViewById(R.id.twitter_isfollowed)).getDrawable().getLevel();
    }

    private static String followers(View profile) {
        return ((TextView) profile.findViewById(R.id.twitter_item_follower)).getText().toString();
    }
}
