/*
 * These Robolectric tests open the pickup screen for a user and read the texts on its top view.
 * They tap a keyword row or type a word and press the search icon, and they sign in to Twitter
 * when the search asks. Then they wait for the expected tweets, for an empty-result view, or for
 * no new screen at all.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;

/** The pickup: the artist and keywords from the fan-club server, and the tweets a keyword or a typed word finds. */
@RunWith(RobolectricTestRunner.class)
public class PickupListTest {

    /**
     * The listed keyword's tweets must show with "Can't wait for the tour" above "Tour starts
     * soon!". "Rehearsal day", which lacks the keyword, must not show.
     */
    @Test
    public void aKeywordListsItsTweetsNewestFirst() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        List<String> texts = AppTestSupport.visibleTexts(PickupSupport.top(pickup));
        assertTrue(texts.containsAll(Arrays.asList("Stand-in Artist", "@standin_artist", "#standin", "tour")));

        PickupSupport.tapItem((ListView) PickupSupport.top(pickup).findViewById(R.id.pickup_lsitview), "#standin"::equals);
        // The search asks for a Twitter sign-in before any tweet can be listed, so the user signs
        // in here.
        PickupSupport.signIn(pickup, "hanako_tw");

        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "Tour starts soon! #standin"));
        texts = AppTestSupport.visibleTexts(PickupSupport.top(pickup));
        assertTrue(texts.indexOf("Can't wait for the tour #standin") >= 0);
        assertTrue(texts.indexOf("Can't wait for the tour #standin") < texts.indexOf("Tour starts soon! #standin"));
        assertFalse(texts.contains("Rehearsal day"));
    }

    /**
     * An empty field must start no search. "rehearsal" must find its tweet, and after going back,
     * "encore" must show the empty-result view instead of the results list.
     */
    @Test
    public void aTypedWordIsSearchedAndNoHitSaysSo() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View top = PickupSupport.top(pickup);
        top.findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.idle();
        // View.equals is identity, so the same top view means no results screen was pushed.
        assertEquals(top, PickupSupport.top(pickup)); // nothing typed: no search

        ((EditText) top.findViewById(R.id.pickup_search_edittext)).setText("rehearsal");
        top.findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.idle();
        PickupSupport.signIn(pickup, "hanako_tw");
        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "Rehearsal day"));

        // Going back removes the results screen, so the pickup list with its search field is on
        // top again.
        pickup.onBackPressed();
        AppTestSupport.idle();
        ((EditText) PickupSupport.top(pickup).findViewById(R.id.pickup_search_edittext)).setText("encore");
        PickupSupport.top(pickup).findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.idle();
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.twitter_search_empty).isShown());
        assertFalse(PickupSupport.top(pickup).findViewById(R.id.pickup_refreshlsitview).isShown());
    }

    /**
     * A pull for older rows while the results list is still empty must not spoil the search; the
     * first results still arrive after sign-in.
     */
    @Test
    public void pullingUpBeforeTheFirstResultsCameSearchesFromTheNewest() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        ((EditText) PickupSupport.top(pickup).findViewById(R.id.pickup_search_edittext)).setText("rehearsal");
        PickupSupport.top(pickup).findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.idle();
        // The Twitter sign-in is still open, so the results list is empty yet.
        ScreenSupport.pullUp(PickupSupport.top(pickup).findViewById(R.id.pickup_refreshlsitview));
        AppTestSupport.idle();
        PickupSupport.signIn(pickup, "hanako_tw");
        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "Rehearsal day"));
    }
}
