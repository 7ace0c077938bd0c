/*
 * Helpers shared by the pickup tests. The pickup places its screens in one fragment container, so
 * every lookup goes through top, which reads the fragment currently in R.id.back_container. The
 * Twitter sign-in runs without a real browser: loginPage skips other started activities until the
 * login activity, authorize requests the URL the WebView was told to load and reads where it
 * redirects, and navigate hands that address to the WebView's client. signIn chains these steps
 * and does nothing while an access key is stored.
 */
package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TWLoginActivity;
import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;

import twitter4j.Status;

/** What the Twitter pickup tests share: opening the pickup from the main menu, and the Twitter sign-in. */
final class PickupSupport {

    private PickupSupport() {
    }

    /** Signs up, taps the pickup icon and waits for the keywords from tweet/top. */
    static PickupActivity open(String name) {
        MainActivity main = AppTestSupport.signUp(name);
        AppTestSupport.tagged(main.getWindow().getDecorView(), "pickup").performClick();
        AppTestSupport.idle();
        PickupActivity pickup = AppTestSupport.next(main, PickupActivity.class);
        AppTestSupport.waitUntil(() -> top(pickup).findViewById(R.id.pickup_lsitview).getVisibility() == View.VISIBLE);
        return pickup;
    }

    /** The view of the screen shown last in the pickup (the other screens stay hidden under it). */
    static View top(PickupActivity pickup) {
        // findFragmentById gives the fragment added last to that container; its view is the screen
        // currently shown.
        return pickup.getSupportFragmentManager().findFragmentById(R.id.back_container).getView();
    }

    /** Whether the screen shown last in the pickup shows the text. */
    static boolean shows(PickupActivity pickup, String text) {
        return AppTestSupport.visibleTexts(top(pickup)).contains(text);
    }

    /** From the pickup's first screen: taps the keyword (signing in when asked), then the tweet with the text. */
    static View openTweet(PickupActivity pickup, String keyword, String text) throws Exception {
        // keyword::equals matches rows whose adapter item is the keyword string itself.
        tapItem((ListView) top(pickup).findViewById(R.id.pickup_lsitview), keyword::equals);
        signIn(pickup, "hanako_tw");
        AppTestSupport.waitUntil(() -> shows(pickup, text));
        tapTweet(pickup, text);
        return top(pickup);
    }

    /** Taps the tweet with the text in the search results shown, and waits for its detail. */
    static void tapTweet(PickupActivity pickup, String text) {
        // The results list sits inside a PullToRefreshListView; getRefreshableView gives the inner
        // ListView, whose items are twitter4j Status objects matched on their exact text.
        tapItem(((PullToRefreshListView) top(pickup).findViewById(R.id.pickup_refreshlsitview)).getRefreshableView(),
            o -> o instanceof Status && ((Status) o).getText().equals(text));
        // The detail counts as open once the favourite button exists and the text is shown.
        AppTestSupport.waitUntil(() -> top(pickup).findViewById(R.id.tweet_farvorite) != null && shows(pickup, text));
    }

    /** Taps the first row of the list whose item passes the test, as a finger would. */
    static void tapItem(ListView list, Predicate<Object> which) {
        // Rows are built with getView(i, null, list) rather than taken from the laid-out children,
        // so a row off screen can still be tapped; the index serves as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppTestSupport.idle();
                return;
            }
        }
        // No matching row fails the test at once instead of waiting.
        throw new AssertionError("no such row");
    }

    /** The Twitter sign-in page the app opened last (other screens it started, like its tutorial, are skipped). */
    static TWLoginActivity loginPage(Activity from) {
        // Each poll peeks at the next started intent; an intent for another activity is taken off
        // and the wait goes on, and the wait ends once the login intent is at the head.
        AppTestSupport.waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(TWLoginActivity.class.getName())) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return AppTestSupport.next(from, TWLoginActivity.class);
    }

    /** Opens the page the sign-in WebView loaded at the stand-in; answers where it sends the browser (null: nowhere). */
    static String authorize(TWLoginActivity login) throws Exception {
        String url = shadowOf((WebView) login.findViewById(R.id.twitter_webView)).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of the first answer is returned;
        // getHeaderField gives null when it has none.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    /** The WebView's client sees the browser going to the url (Robolectric's WebView loads no pages itself). */
    static void navigate(TWLoginActivity login, String url) {
        WebView web = (WebView) login.findViewById(R.id.twitter_webView);
        // The client's shouldOverrideUrlLoading is called directly so the app's own handling of
        // the callback address runs; idle then runs the work it posted.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        AppTestSupport.idle();
    }

    /** Signs in as a Twitter account through the sign-in page the app opens, unless it holds a token already. */
    static void signIn(Activity from, String screenName) throws Exception {
        // A stored access_key means the app is signed in already, and no login page is waited for.
        if (DataStoreUtil.getInstance(from).getDataFromDb("access_key", null) != null) {
            return;
        }
        // The server is given the account, with the screen name passed as both arguments, before
        // the flow starts.
        AppTestSupport.backend().setTwitterAccount(screenName, screenName);
        TWLoginActivity login = loginPage(from);
        navigate(login, authorize(login));
        // Sign-in is done once the login activity finishes.
        AppTestSupport.waitUntil(login::isFinishing);
    }
}
