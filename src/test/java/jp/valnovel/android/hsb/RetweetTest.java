/*
 * Finds a tweet through PickupSupport's search, opens its detail view, and works the popup that
 * the retweet button raises. PickupSupport.top returns the view on top of the pickup screen, so
 * after each tap the popup, the edit screen or the detail is read from there. The first test
 * checks the count and the selected state going on and off. The second checks that cancel changes
 * nothing and that a quote posts text which a later search finds together with the quoted tweet.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;

/** Retweeting from a tweet's detail: the popup's retweet and its undo, cancel, and a quote. */
@RunWith(RobolectricTestRunner.class)
public class RetweetTest {

    @Test
    public void aRetweetIsCountedAndCanBeUndone() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View detail = PickupSupport.openTweet(pickup, "#standin", "Tour starts soon! #standin");
        View retweet = detail.findViewById(R.id.tweet_retweet2);
        TextView count = (TextView) detail.findViewById(R.id.twitter_item_retweet);
        // A tweet with no retweets hides its count.
        assertFalse(count.isShown());

        retweet.performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.visibleTexts(PickupSupport.top(pickup)).containsAll(Arrays.asList("Retweet", "Quote", "Cancel")));
        PickupSupport.top(pickup).findViewById(R.id.retweet).performClick();
        AppTestSupport.idle();
        // Both must hold: the button turns selected and the count appears only once the retweet
        // has come back from Twitter.
        AppTestSupport.waitUntil(() -> retweet.isSelected() && count.isShown());
        assertEquals("1 retweet", count.getText().toString());

        // Tapped again it undoes the account's own retweet.
        retweet.performClick();
        AppTestSupport.waitUntil(() -> !retweet.isSelected() && !count.isShown());
    }

    @Test
    public void cancelRetweetsNothingAndAQuotePostsTheTweetsAddress() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View detail = PickupSupport.openTweet(pickup, "#standin", "Can't wait for the tour #standin");
        detail.findViewById(R.id.tweet_retweet2).performClick();
        AppTestSupport.idle();
        PickupSupport.top(pickup).findViewById(R.id.cancel).performClick();
        AppTestSupport.idle();
        // Cancel closes only the popup and leaves the same detail view on top, with no retweet
        // made.
        assertEquals(detail, PickupSupport.top(pickup));
        assertFalse(detail.findViewById(R.id.tweet_retweet2).isSelected());

        detail.findViewById(R.id.tweet_retweet2).performClick();
        AppTestSupport.idle();
        PickupSupport.top(pickup).findViewById(R.id.quote).performClick();
        AppTestSupport.idle();
        View edit = PickupSupport.top(pickup);
        assertFalse(edit.findViewById(R.id.pickup_edit_select_pic).isEnabled()); // a quote carries no picture
        ((EditText) edit.findViewById(R.id.pickup_edit_edittext)).setText("Me too");
        edit.findViewById(R.id.pickup_edit_send).performClick();
        // Only a tweet detail holds tweet_farvorite, so its appearance on top means that the send
        // finished and the posted tweet is shown.
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.tweet_farvorite) != null);

        // The quote is on Twitter now: a search finds it, with the quoted tweet in its card.
        PickupSupport.top(pickup).findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        PickupSupport.top(pickup).findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        ((EditText) PickupSupport.top(pickup).findViewById(R.id.pickup_search_edittext)).setText("me too");
        PickupSupport.top(pickup).findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "Me too\n"));
        assertTrue(PickupSupport.shows(pickup, "@fan_aki"));
        assertTrue(PickupSupport.shows(pickup, "Can't wait for the tour #standin"));
    }
}
