/*
 * Checks the SNS screen. openSns signs up, opens the screen from the main menu, waits for the
 * server and returns the list, keeping the activity in main for later steps. row asks the adapter
 * for a fresh row view at a position. openedUrl taps a row and reads the URL loaded into the web
 * view of the WebViewActivity that the tap starts. Started activities are cleared after opening
 * the screen, so the next one found is the one a tap started.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.idle;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.WebViewActivity;
import jp.valnovel.android.hsb.fragment.setting.SettingTopFragment;

/** SNS: the artist's SNS links from the server; a tap opens the link in the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {

    /**
     * Set by openSns; openedUrl and the back-navigation test read it, so openSns runs first.
     */
    private MainActivity main;

    private ListView openSns() {
        main = AppTestSupport.signUp("Ueda");
        AppTestSupport.tagged(main.getWindow().getDecorView(), "sns").performClick();
        idle();
        waitForServer();
        // Drops the activities started while opening, so next finds only the web view that a row
        // tap starts.
        shadowOf(main).clearNextStartedActivities();
        return (ListView) main.findViewById(R.id.sns_lsitview);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so rows are read whether or not
        // they are on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String openedUrl(ListView list, int position) {
        // The position is passed as both the position and the id of the click.
        list.performItemClick(row(list, position), position, position);
        WebViewActivity web = AppTestSupport.next(main, WebViewActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.valnovel_web_view)).getLastLoadedUrl();
    }

    @Test
    public void theListShowsTheServersLinksAndATapOpensOne() {
        ListView list = openSns();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.sns_title)).getText().toString());
        }
        assertEquals("[Facebook, Twitter, Instagram, Vine]", names.toString()); // the nameless link is left out
        ImageView logo = (ImageView) row(list, 1).findViewById(R.id.sns_logo);
        // Row 1 is Twitter, and its logo must be built from the Twitter drawable resource.
        assertEquals(R.drawable.account_setting_twitter, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // The server's URL already has https, so it is loaded as given.
        assertEquals("https://twitter.example/artist", openedUrl(list, 1));
    }

    @Test
    public void aLinkWithoutASchemeOpensOverHttp() {
        ListView list = openSns();
        assertEquals("http://vine.example/artist", openedUrl(list, 3));
    }

    @Test
    public void comingBackToTheListShowsEachLinkOnce() {
        openSns();
        main.replace(new SettingTopFragment()); // another main-menu screen, as the menu opens it
        idle();
        assertNotNull(main.findViewById(R.id.account_top_setting_area));
        // Back leaves the settings screen and returns to the SNS screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        waitForServer(); // the list's view is made anew and asks the server again

        ListView list = (ListView) main.findViewById(R.id.sns_lsitview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.sns_title)).getText().toString());
        }
        // The same four names as on first opening: links loaded again are not added on top of the
        // earlier ones.
        assertEquals("[Facebook, Twitter, Instagram, Vine]", names.toString());
    }
}
