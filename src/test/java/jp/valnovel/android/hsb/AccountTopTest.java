/*
 * Checks that the account top shows the name and coin count that BackendServer holds, and that its
 * member section offers the phone step only to users who have not paid. Each test signs up through
 * AppTestSupport and changes server state before openAccount, so the screen reads the changed
 * data.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;

/** The account top from the main menu: the user's name and coins as the server keeps them, and the member offer. */
@RunWith(RobolectricTestRunner.class)
public class AccountTopTest {

    @Test
    public void theAccountTopShowsTheUsersNameAndCoins() {
        MainActivity main = AppTestSupport.signUp("Hanako");
        // The coins are added after sign-up but before the account opens, so the count shown comes
        // from the server's answer. The 1234567 coins appear with grouping commas, and trim drops
        // any padding around the digits.
        AppTestSupport.backend().addCoins(MATConfig.USER_ID, 1234567);

        View account = AccountSupport.openAccount(main);
        assertEquals("Hanako", AccountSupport.text(account, R.id.account_top_username_text_view));
        assertEquals("1,234,567", AccountSupport.text(account, R.id.account_top_coins_count_text_view).trim());
        assertTrue(account.findViewById(R.id.account_top_ranking_btn).isShown());
    }

    @Test
    public void anUnpaidUserIsOfferedThePhoneStepAndAPaidUserNoOffer() {
        MainActivity main = AppTestSupport.signUp("Hanako");
        View account = AccountSupport.openAccount(main);
        assertTrue(account.findViewById(R.id.account_mmember_layout).isShown());
        assertEquals(main.getString(R.string.tel_certify), AccountSupport.text(account, R.id.account_top_memeber_button));
        account.findViewById(R.id.account_top_memeber_button).performClick();
        AppTestSupport.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_content_area);
        // String.valueOf(shown) is the failure message, so a failing run names the fragment that
        // was actually shown, or null.
        assertTrue(String.valueOf(shown), shown instanceof SetPhoneNumberFragment);

        // Marks the user paid, then signs up again in the same JVM. The stored session takes the
        // launcher straight to the main menu, the account reloads with the paid state, and
        // MATConfig.payStatus becomes 1.
        AppTestSupport.backend().markPaid(MATConfig.USER_ID);
        View again = AccountSupport.openAccount(AppTestSupport.signUp("Hanako"));
        assertFalse(again.findViewById(R.id.account_mmember_layout).isShown());
        assertEquals(1, MATConfig.payStatus);
    }
}
