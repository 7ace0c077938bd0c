/*
 * Drives the app's purchase screens under Robolectric, with IabHelper's test hooks in place of the
 * Play Store and AppTestSupport's backend in place of the server. Each test begins with start,
 * which clears the store's record, signs a user up and installs the store's package in the shadow
 * package manager. A purchase goes through only if IabHelper.recordPurchase was called for its SKU
 * before the tap. Without that, the store answers with a cancel, which the subscription test
 * checks before it pays.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumListActivity;
import jp.valnovel.android.hsb.billing.IabHelper;

/** Purchases through the Play Store: the M-member subscription and coins; the server takes the store's receipts. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void joiningMMemberPaysTheSubscriptionAndOpensTheMusic() {
        MainActivity main = start();
        tagged(main.getWindow().getDecorView(), "music").performClick();
        idle();
        // ScreenSupport.top reads the view added last to the content area, so this button is
        // looked up on the music screen that the tap just showed.
        ScreenSupport.top(main).findViewById(R.id.unpay_mmember_btn).performClick();
        idle();
        View join = main.findViewById(R.id.iv_account_member_join);

        // Nothing paid: the store cancels, and the app sends the server nothing.
        join.performClick();
        // lastPurchaseResult stays null until the store answers, so the wait ends only once the
        // cancel has come back.
        waitUntil(() -> IabHelper.lastPurchaseResult() != null);
        assertEquals("User canceled.", IabHelper.lastPurchaseResult().getMessage());
        assertTrue(backend().received("receipt").isEmpty());
        assertFalse(MATConfig.payUser);

        // Recording the SKU before the tap makes the next purchase succeed. The join view turns
        // disabled once that is done, and the wait below uses this as its sign that the receipt
        // has been sent.
        IabHelper.recordPurchase(MATConfig.SKU_INFINITE_GAS);
        join.performClick();
        waitUntil(() -> !join.isEnabled());
        assertEquals(1, MATConfig.payStatus);
        assertEquals(1, backend().received("receipt").size());

        // Back returns to the main menu, so the music tile can be tapped again, this time by a
        // paying user, and it now opens the album list.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        tagged(main.getWindow().getDecorView(), "music").performClick();
        idle();
        AblumListActivity albums = next(main, AblumListActivity.class);
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        waitUntil(() -> ScreenSupport.shown(list).contains("First Album"));
    }

    @Test
    public void boughtCoinsAreAddedToTheAccount() {
        MainActivity main = start();
        View account = AccountSupport.openAccount(main);
        assertEquals("0", AccountSupport.text(account, R.id.account_top_coins_count_text_view).trim());
        account.findViewById(R.id.account_get_coin).performClick();
        idle();
        ListView list = (ListView) main.findViewById(R.id.purchase_lsitview);
        waitUntil(() -> ScreenSupport.shown(list).contains("10 coins"));

        // The SKU is recorded before the row is tapped, because the tap starts the purchase at
        // once.
        IabHelper.recordPurchase("coin_10");
        ScreenSupport.tapRow(list, "10 coins");
        AlertDialog thanks = ScreenSupport.waitForAlert("Thank you for your purchase.");
        // The thanks alert carries the amount bought in its title, while the wait above matched
        // its body text.
        assertEquals("Purchase of 10 completed", String.valueOf(shadowOf(thanks).getTitle()));
        confirmDialog("Thank you for your purchase.");
        waitUntil(() -> "10".equals(AccountSupport.text(account, R.id.account_top_coins_count_text_view).trim()));
    }

    /** The user of this run at the main menu, with the Play Store installed (the app's purchases need it) and nothing bought. */
    private static MainActivity start() {
        // IabHelper's record is reached through static methods, so it is cleared before each
        // sign-up to keep one test's purchases out of the next.
        IabHelper.resetStore();
        MainActivity main = signUp("Shopper");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Without this package on the shadow package manager, the app would find no store to buy
        // from.
        shadowOf(main.getPackageManager()).installPackage(store);
        return main;
    }
}
