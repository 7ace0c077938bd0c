/*
 * Checks the tweet detail screen opened from pickup search results. It covers the author shown, a
 * favourite that survives fetching the tweet again, and a hashtag link that starts a new
 * PickupActivity searching for the tag. The detail is reached through PickupSupport.openTweet with
 * a search term and the tweet's text.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;

/** A tweet's detail: the tweet as Twitter has it now, its favourite, and its hashtag leading to a search. */
@RunWith(RobolectricTestRunner.class)
public class TweetDetailTest {

    @Test
    public void aTappedTweetShowsAndKeepsItsFavourite() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View detail = PickupSupport.openTweet(pickup, "#standin", "Tour starts soon! #standin");
        assertTrue(AppTestSupport.visibleTexts(detail).containsAll(Arrays.asList("Stand-in Artist", "@standin_artist")));
        View favourite = detail.findViewById(R.id.tweet_farvorite);
        // The tweet is not favourited at the start, so the later selected state can only come from
        // the tap.
        assertFalse(favourite.isSelected());

        favourite.performClick();
        // Waits for the server to record the favourite before leaving; otherwise the fetch made on
        // re-entry could still see the tweet without it.
        ScreenSupport.waitForServer();
        // Back to the results and in again: the tweet fetched anew is favourited.
        detail.findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        PickupSupport.tapTweet(pickup, "Tour starts soon! #standin");
        // The detail is fetched again on entry, so a selected star here means the server kept the
        // favourite.
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.tweet_farvorite).isSelected());
    }

    @Test
    public void aHashtagInTheTweetSearchesIt() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View detail = PickupSupport.openTweet(pickup, "tour", "Can't wait for the tour #standin");
        TextView text = (TextView) detail.findViewById(R.id.twitter_item_text);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Only the hashtag becomes a link, and it uses the app's own hsbpickup scheme with the tag
        // in it.
        assertEquals("hsbpickup://#standin", links[0].getURL());

        links[0].onClick(text);
        Intent view = shadowOf(pickup).getNextStartedActivity();
        // The link's intent must resolve, through the package manager, to PickupActivity.
        assertEquals(PickupActivity.class.getName(), pickup.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Robolectric does not launch the started activity, so the test builds it from the intent
        // to see the search it runs.
        PickupActivity search = Robolectric.buildActivity(PickupActivity.class, view).setup().get();
        AppTestSupport.waitUntil(() -> PickupSupport.shows(search, "Tour starts soon! #standin"));
        // The results hold the tweet with the tag and not a tweet without it.
        assertFalse(PickupSupport.shows(search, "Rehearsal day"));
    }
}
