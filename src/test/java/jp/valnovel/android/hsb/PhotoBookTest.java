/*
 * Walks the photobook from a fresh user: the grid of photos, a photo's page, its comment page in a
 * WebView, and likes paid for with coins through popups. Comments are posted straight to the URL
 * the WebView was given. Likes go through the tip and purchase popups, and counts are reread from
 * the server after each return to the list. openOldestPhoto works both from the main menu and from
 * the list, because it taps the menu icon only when it is shown.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Photobook: the list of pages, a photo's page with its likes (paid in coins) and its comments. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBookTest {

    @Test
    public void theCommentPageIsTheUsersAndBackShowsTheNewCount() throws Exception {
        MainActivity main = signUp("Hanako");
        openOldestPhoto(main);
        main.findViewById(R.id.img_comment).performClick();
        idle();
        // The comment button loads the comment page into a WebView under the main content area.
        WebView page = findWebView(main.findViewById(R.id.main_content_area));
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the comment list address plus a query holding the user's id and ending with
        // photobook 1. The message argument shows the URL when an assert fails.
        assertTrue(url, url.startsWith(MATConfig.PHOTOBOOK_COMMENT_LIST + "?"));
        assertTrue(url, url.contains("user_id=" + MATConfig.USER_ID) && url.endsWith("&photobook_id=1"));
        // WebView shows nothing here: the page's form is sent as the browser would send it.
        String html = post(url, "content=Lovely");
        // The server's reply lists the existing comment and the one just posted.
        assertTrue(html, html.contains("Great shot!") && html.contains("Lovely"));

        back(main);
        // The photo page rereads its count; the one existing comment plus the new one gives "2".
        waitUntil(() -> "2".equals(text(main, R.id.text_comment_number)));
    }

    @Test
    public void aFanLikesAPhotoWithCoinsAndTheServerKeepsTheLikes() {
        MainActivity main = signUp("Hanako");
        openOldestPhoto(main);
        // The starting count is read from the screen, so the test does not depend on the server's
        // initial likes.
        int likes = Integer.parseInt(text(main, R.id.text_like_number));

        // No coins, no like.
        main.findViewById(R.id.img_like).performClick();
        idle();
        View tip = ScreenSupport.popup(R.id.popup_button_cancel);
        // With zero coins, the like tap shows a "No coins" tip, and the count is unchanged after
        // cancelling.
        assertTrue(visibleTexts(tip).contains("No coins"));
        tip.findViewById(R.id.popup_button_cancel).performClick();
        idle();
        assertEquals(String.valueOf(likes), text(main, R.id.text_like_number));

        // A first like asks nothing; more are asked for in the purchase popup, at 10 coins each.
        backend().addCoins(MATConfig.USER_ID, 25);
        // Going back and reopening builds the photo page again after the backend change.
        back(main);
        openOldestPhoto(main);
        main.findViewById(R.id.img_like).performClick();
        waitUntil(() -> text(main, R.id.text_like_number).equals(String.valueOf(likes + 1)));
        // With 25 coins, asking for 2 likes is refused with "Not enough coins", so the count stays
        // at likes + 1. Asking for 1 then succeeds.
        assertEquals(String.valueOf(likes + 1), buyLikes(main, "2"));
        tip = ScreenSupport.popup(R.id.popup_button_cancel);
        assertTrue(visibleTexts(tip).contains("Not enough coins"));
        tip.findViewById(R.id.popup_button_cancel).performClick();
        idle();
        buyLikes(main, "1");
        waitUntil(() -> text(main, R.id.text_like_number).equals(String.valueOf(likes + 2)));

        // Back to the list and into the photo again: the likes come from the server.
        back(main);
        openOldestPhoto(main);
        // The count after reopening comes from the server, so both likes were kept.
        assertEquals(String.valueOf(likes + 2), text(main, R.id.text_like_number));
    }

    /** Taps like on a photo already liked, asks for n likes in the popup; answers the likes shown right after. */
    private static String buyLikes(MainActivity main, String n) {
        main.findViewById(R.id.img_like).performClick();
        idle();
        View popup = ScreenSupport.popup(R.id.purchase_popup_edittext);
        // The popup's first text must read "You can send N more likes"; the message shows all
        // texts on failure.
        assertTrue(visibleTexts(popup).toString(), visibleTexts(popup).get(0).matches("You can send \\d+ more likes"));
        ((EditText) popup.findViewById(R.id.purchase_popup_edittext)).setText(n);
        // The amount is typed into the field before the send button is pressed.
        popup.findViewById(R.id.purchase_popup_bet).performClick();
        idle();
        return text(main, R.id.text_like_number);
    }

    /** Opens the photobook from the main menu and taps the oldest photo, photobook 1 (newest come first). */
    private static void openOldestPhoto(MainActivity main) {
        View icon = main.getWindow().getDecorView().findViewWithTag("photobook");
        // After a back the list may already be on screen with the menu icon hidden, and then the
        // tap is skipped.
        if (icon != null && icon.isShown()) {
            icon.performClick();
            idle();
        }
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.photobook_list)).getRefreshableView();
        // The rows once the server's photos are in (the list's pull header and footer come before).
        waitUntil(() -> list.findViewById(R.id.photo_item_view) != null);
        // Three photos make one page of three pieces; the last piece is the lower left one.
        tap(list.findViewById(R.id.photo_item_view), 0.2f, 0.8f);
        // The comment count text being filled marks the photo page as loaded.
        waitUntil(() -> main.findViewById(R.id.text_comment_number) != null
                && text(main, R.id.text_comment_number).length() > 0);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A finger's tap at a point given as fractions of the view's width and height. */
    private static void tap(View view, float fx, float fy) {
        // Fractions scale to view-local pixels; for example, 0.2 and 0.8 on a 300x300 view give
        // (60, 240).
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap; idle then runs what it
        // triggered.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void back(MainActivity main) {
        // Only a key-down is dispatched; idle runs whatever the app does in response.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static WebView findWebView(View view) {
        // Depth-first search that returns the view itself if it is a WebView, or null when the
        // tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Children are visited last-first, so a WebView drawn on top wins over earlier ones.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes the request a POST whose body is the form string exactly as given,
        // so the caller passes already encoded pairs.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read and decoded as UTF-8.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
