/*
 * Exercises the tweet editor in the pickup: a new tweet from the first screen's right icon and a
 * reply from a tweet's detail. After posting, each test searches for the words and waits for them
 * among the results, which shows what reached the server. Text that is only whitespace must raise
 * an alert and leave the editor on top.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;

/** Writing a tweet in the pickup: a new one (the sign-in asked for first), an empty one, a reply. */
@RunWith(RobolectricTestRunner.class)
public class PostTweetTest {

    @Test
    public void aWrittenTweetIsPostedAndFound() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View edit = write(pickup, PickupSupport.top(pickup).findViewById(R.id.right_iv), "First post from the app");
        // The counter shows the characters left: "First post from the app" has 23, and 140 - 23 =
        // 117.
        assertEquals("117", ((TextView) edit.findViewById(R.id.pickup_edit_word_count)).getText().toString());
        edit.findViewById(R.id.pickup_edit_send).performClick();
        // Sign-in is asked for on sending, not on opening the editor.
        PickupSupport.signIn(pickup, "hanako_tw");

        // After posting, the first screen is back on top and a success toast was shown.
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.pickup_lsitview) != null);
        assertEquals("Success updateStatus!", ShadowToast.getTextOfLatestToast());
        search(pickup, "first post");
        // The found tweet's text ends in a newline, so the expected text includes it.
        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "First post from the app\n"));
    }

    @Test
    public void anEmptyTweetIsRefusedAndAReplyNamesTheAuthor() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        View detail = PickupSupport.openTweet(pickup, "tour", "Can't wait for the tour #standin");
        // The reply editor opens from this detail button already holding "@", the author's name
        // and a space; null keeps that text.
        View edit = write(pickup, detail.findViewById(R.id.tweet_retweet), null);
        EditText text = (EditText) edit.findViewById(R.id.pickup_edit_edittext);
        assertEquals("@fan_aki ", text.getText().toString());

        // A space, a newline and a full-width space must all count as empty.
        text.setText(" \n\u3000");
        edit.findViewById(R.id.pickup_edit_send).performClick();
        AppTestSupport.idle();
        ScreenSupport.alert("Empty Message");
        // The refused message leaves the editor on top.
        assertEquals(edit, PickupSupport.top(pickup));

        text.setText("@fan_aki see you there");
        edit.findViewById(R.id.pickup_edit_send).performClick();
        // After the reply the tweet detail is back on top; two back presses return to the first
        // screen, where the search field is.
        AppTestSupport.waitUntil(() -> PickupSupport.top(pickup).findViewById(R.id.tweet_farvorite) != null);
        PickupSupport.top(pickup).findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        PickupSupport.top(pickup).findViewById(R.id.back_button).performClick();
        AppTestSupport.idle();
        search(pickup, "see you");
        // Only the words go out: neither the reply's tweet id nor the artist's hashtag.
        AppTestSupport.waitUntil(() -> PickupSupport.shows(pickup, "@fan_aki see you there\n"));
    }

    /** Taps the button that opens the editor, and types the text (null: keeps what it starts with). */
    private static View write(PickupActivity pickup, View button, String text) {
        button.performClick();
        AppTestSupport.idle();
        View edit = PickupSupport.top(pickup);
        // With null the editor keeps the text it opened with.
        if (text != null) {
            ((EditText) edit.findViewById(R.id.pickup_edit_edittext)).setText(text);
        }
        return edit;
    }

    private static void search(PickupActivity pickup, String words) {
        ((EditText) PickupSupport.top(pickup).findViewById(R.id.pickup_search_edittext)).setText(words);
        PickupSupport.top(pickup).findViewById(R.id.pickup_search_icon).performClick();
        AppTestSupport.idle();
    }
}
