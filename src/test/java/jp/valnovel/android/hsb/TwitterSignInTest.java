/*
 * Checks Twitter sign-in as the first pickup search triggers it. With no token the search opens
 * TWLoginActivity. Callback addresses without a valid verifier leave the page open and store no
 * token. Once the backend has an account, the callback from PickupSupport.authorize closes the
 * page, stores the token, and lets the pending search finish.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.TWLoginActivity;
import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;

/** Signing in to Twitter: the first pickup search opens the sign-in page; its callback's verifier gets the token. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {

    @Test
    public void onlyTheVerifierTheSignInPageGivesSignsIn() throws Exception {
        PickupActivity pickup = PickupSupport.open("Hanako");
        // Tapping the "tour" entry needs a Twitter token, which the new user lacks, so the sign-in
        // page opens.
        PickupSupport.tapItem((ListView) PickupSupport.top(pickup).findViewById(R.id.pickup_lsitview), "tour"::equals);
        TWLoginActivity login = PickupSupport.loginPage(pickup);
        DataStoreUtil store = DataStoreUtil.getInstance(login);

        // Nobody is signed in at the page yet: it sends the browser nowhere.
        assertNull(PickupSupport.authorize(login));
        // The callback address without a verifier, then with one the page never gave: no token.
        PickupSupport.navigate(login, "http://callback.example/?denied=1");
        PickupSupport.navigate(login, "http://callback.example/?oauth_verifier=v0");
        // The verifier exchange runs off the main thread. The sleep gives it time to fail before
        // the main loop is idled, so the checks that follow see the finished result.
        Thread.sleep(500);
        AppTestSupport.idle();
        // A still-running page and no stored access key show that neither address signed in.
        assertFalse(login.isFinishing());
        assertNull(store.getDataFromDb("access_key", null));

        // Only with an account on the backend does authorize give a callback carrying a token.
        AppTestSupport.backend().setTwitterAccount("hanako_tw", "Hanako T");
        String callback = PickupSupport.authorize(login);
        assertTrue(callback, callback.startsWith("http://callback.example/?oauth_token="));
        PickupSupport.navigate(login, callback);
        AppTestSupport.waitUntil(login::isFinishing);

        assertTrue(store.getDataFromDb("access_key", "").startsWith("5000-")); // the account's id opens its token
        // Sign-in also stores "opened" under TwitterSwitch.
        assertEquals("opened", store.getDataFromDb("TwitterSwitch", null));
        // The search that asked for the sign-in goes on.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(PickupSupport.top(pickup)).contains("Tour starts soon! #standin"));
    }
}
