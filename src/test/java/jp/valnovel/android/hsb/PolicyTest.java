/*
 * Checks the policy page reached from the main menu's "policy" icon: the HTML the server sends
 * must reach the WebView through loadDataWithBaseURL as text/html, and sharing the page must
 * publish a feed story to Facebook. Both tests sign up, open the page and wait for the server
 * before looking at the screen on top.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.idle;
import static jp.valnovel.android.hsb.ScreenSupport.top;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.Request;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Policy: the menu icon opens the artist's wish page, which the server sends as HTML. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    @Test
    public void thePolicyIconShowsTheServersPage() {
        MainActivity main = AppTestSupport.signUp("Abe");
        AppTestSupport.tagged(main.getWindow().getDecorView(), "policy").performClick();
        idle();
        View page = top(main);
        waitForServer();

        // WebView draws nothing here: what it was given to show is the page.
        ShadowWebView.LoadDataWithBaseURL loaded =
                shadowOf((WebView) page.findViewById(R.id.mywish_top_content)).getLastLoadDataWithBaseURL();
        // The expected body keeps the spaces as &nbsp; and has zero padding and margin; the whole
        // data is the failure message, so a mismatch prints it.
        assertTrue(loaded.data, loaded.data.contains("<body style='padding: 0; margin: 0;'><p>Enjoy&nbsp;the&nbsp;music.</p></body>"));
        assertEquals("text/html", loaded.mimeType);
        // The share button must show once the page has loaded.
        assertEquals(View.VISIBLE, page.findViewById(R.id.mywish_yop_share_button).getVisibility());
    }

    /** The story's caption is the page's plain text (no markup, no &nbsp;), its link the app's page. */
    @Test
    public void sharingThePagePostsItsTextToFacebook() {
        MainActivity main = AppTestSupport.signUp("Abe");
        Session.setTestAccount("77", "Abe", "abe@example.com");
        AppTestSupport.tagged(main.getWindow().getDecorView(), "policy").performClick();
        idle();
        waitForServer();
        top(main).findViewById(R.id.mywish_yop_share_button).performClick();
        idle();
        // The share choices come in the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.share_lsitview)).performItemClick(null, 0, 0); // Facebook
        // Publishing runs asynchronously, so the test waits until a request is recorded.
        AppTestSupport.waitUntil(() -> !Request.getPublished().isEmpty());

        Request story = Request.getPublished().get(0);
        assertEquals("me/feed", story.getGraphPath());
        // trim allows whitespace left around the text once the markup is taken out.
        assertEquals("Enjoy the music.", story.getParameters().getString("caption").trim());
        assertEquals(MATConfig.APP_URL, story.getParameters().getString("link"));
    }
}
