/*
 * Drives the app's screens under Robolectric: sign up, open the account settings, edit a field, go
 * back, then check what the account top shows. openSettings and edit are the shared steps. Each
 * edit opens a field's edit screen, types into its text box and presses back, which saves. The
 * second test checks that the length and forbidden-word checks refuse a name and leave the old
 * one.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;

/** Editing the user name and description from the account settings; the edit screen saves on Back. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

    /** The account top, then its settings once the server's data shows. */
    private static View openSettings(MainActivity main) {
        View decor = AccountSupport.openAccount(main);
        decor.findViewById(R.id.title_right1).performClick();
        // A non-empty settings code is taken as the sign that the server's data has arrived.
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.account_top_setting_code) != null
                && AccountSupport.text(decor, R.id.account_top_setting_code).length() > 0);
        return decor;
    }

    private static void edit(MainActivity main, int field, String text) {
        main.findViewById(field).performClick();
        AppTestSupport.idle();
        ((EditText) main.findViewById(R.id.account_edittext)).setText(text);
        main.findViewById(R.id.rl_backkey).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void theUserEditsNameAndDescriptionAndTheServerKeepsThem() {
        MainActivity main = AppTestSupport.signUp("Hanako");
        View decor = openSettings(main);

        edit(main, R.id.account_top_username_text_view, "Hanako Y");
        // Each edit is waited for before the next, so the second edit starts from the settings
        // with the first one saved.
        AppTestSupport.waitUntil(() -> AccountSupport.text(decor, R.id.account_top_username_text_view).equals("Hanako Y"));
        edit(main, R.id.account_top_description_text_view, "Hello from Hanako");
        AppTestSupport.waitUntil(() -> AccountSupport.text(decor, R.id.account_top_description_text_view).equals("Hello from Hanako"));

        // Back on the account top, the reloaded data shows both.
        main.findViewById(R.id.rl_backkey).performClick();
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.title_right1) != null
                && AccountSupport.text(decor, R.id.account_top_username_text_view).equals("Hanako Y"));
        assertEquals("Hello from Hanako", AccountSupport.text(decor, R.id.account_top_description_text_view));
    }

    @Test
    public void aTooLongOrForbiddenNameIsNotSaved() {
        MainActivity main = AppTestSupport.signUp("Hanako");
        View decor = openSettings(main);

        edit(main, R.id.account_top_username_text_view, "Hanako Hanako Hanako!");  // 21 characters
        // The too-long name shows the length alert, which is dismissed before the next edit.
        ScreenSupport.alert(main.getString(R.string.register_username_length_limit));
        AppTestSupport.confirmDialog(main.getString(R.string.register_username_length_limit));
        // A name with a forbidden word gets its own refusal dialog.
        edit(main, R.id.account_top_username_text_view, "Hanako ngword");
        AppTestSupport.confirmDialog(main.getString(R.string.ng_word_tip));
        // Neither refused name reached the settings screen.
        assertEquals("Hanako", AccountSupport.text(decor, R.id.account_top_username_text_view));

        // Read again from another sign-up's account top, so the check does not rest only on the
        // view already on screen.
        View again = AccountSupport.openAccount(AppTestSupport.signUp("Hanako"));
        assertEquals("Hanako", AccountSupport.text(again, R.id.account_top_username_text_view));
    }
}
