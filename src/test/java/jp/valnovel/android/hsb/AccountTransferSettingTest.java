/*
 * Tests the transfer ID in the account settings. The ID shown must match the one stored in the app
 * database. Saving it under a mail address must pass the app's format check and the server's check
 * that the address is free. Typing another account's ID must move that account onto this device,
 * while the device's own ID is refused. openSettings and enter are the steps both tests repeat,
 * and checks that depend on a server reply wait through confirmDialog or waitUntil rather than a
 * bare idle.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;

/** The transfer ID in the account settings: shown, saved to a mail address, and used to move another account here. */
@RunWith(RobolectricTestRunner.class)
public class AccountTransferSettingTest {

    /**
     * Opens the settings from the account top's title_right1 button. It waits until the transfer
     * code text is non-empty, meaning the server's data has been bound.
     */
    private static View openSettings(MainActivity main) {
        View decor = AccountSupport.openAccount(main);
        decor.findViewById(R.id.title_right1).performClick();
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.account_top_setting_code) != null
                && AccountSupport.text(decor, R.id.account_top_setting_code).length() > 0);
        return decor;
    }

    /**
     * Looks the field and button up in the activity, so they must be on screen now. Idling only
     * runs posted work; callers wait for the server's answer through confirmDialog.
     */
    private static void enter(MainActivity main, int field, int button, String text) {
        ((EditText) main.findViewById(field)).setText(text);
        main.findViewById(button).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void theShownTransferIdIsSavedToTheUsersMailAddress() throws Exception {
        // Registers an account with this address first, so the later attempt to save the same
        // address is refused by the server as already in use.
        AccountSupport.registerElsewhere("Other", "taken@example.com");
        MainActivity main = AppTestSupport.signUp("Hanako");
        View decor = openSettings(main);
        String shown = AccountSupport.text(decor, R.id.account_top_setting_code);
        // The shown code must equal what DataStoreUtil keeps under "tag_transfer_id"; the null
        // default makes a missing entry fail the comparison.
        assertEquals(DataStoreUtil.getInstance(main).getDataFromDb("tag_transfer_id", null), shown);

        decor.findViewById(R.id.account_transfer_send).performClick();
        AppTestSupport.idle();
        // An address with nothing after "@" is refused by the app's own format check. The alert is
        // asserted first and then dismissed with its positive button.
        enter(main, R.id.forgot_id_edittext, R.id.forgot_id_btn, "hanako@");
        ScreenSupport.alert(main.getString(R.string.transfer_setting_email_format_error));
        AppTestSupport.confirmDialog(main.getString(R.string.transfer_setting_email_format_error));
        // A well-formed address is checked by the server, which refuses one that the first
        // registration already holds.
        enter(main, R.id.forgot_id_edittext, R.id.forgot_id_btn, "taken@example.com");
        AppTestSupport.confirmDialog(main.getString(R.string.transfer_setting_email_already_use));
        enter(main, R.id.forgot_id_edittext, R.id.forgot_id_btn, "hanako@example.com");
        AppTestSupport.confirmDialog(main.getString(R.string.transfer_setting_id_saved));
        // After a successful save, the app keeps the address in MATConfig.USER_EMAIL.
        assertEquals("hanako@example.com", MATConfig.USER_EMAIL);

        // The server now mails that ID to the saved address when the user forgets it.
        AccountSupport.call("user/forget_transfer_id", "email=hanako%40example.com");
        // lastMail answers the last mail BackendServer kept for the address, which must contain
        // the transfer ID read from the screen.
        assertTrue(AppTestSupport.backend().lastMail("hanako@example.com").contains(shown));
    }

    @Test
    public void anotherAccountMovesHereButNotThisDevicesOwnId() throws Exception {
        // With a null email, the other account has only a name, and its transfer_id and user_id
        // come from the registration reply.
        JsonObject other = AccountSupport.registerElsewhere("Saburo", null);
        MainActivity main = AppTestSupport.signUp("Hanako");
        View decor = openSettings(main);
        String own = AccountSupport.text(decor, R.id.account_top_setting_code);
        decor.findViewById(R.id.account_transfer_movedata).performClick();
        AppTestSupport.idle();

        // Entering this device's own ID is refused with the same-ID error before any move starts.
        enter(main, R.id.movedata_transfer_id, R.id.movedata_btn, own);
        ScreenSupport.alert(main.getString(R.string.transfer_setting_error_sameid));
        AppTestSupport.confirmDialog(main.getString(R.string.transfer_setting_error_sameid));

        // A foreign ID asks for confirmation; accepting it makes the activity finish and start a
        // new MainActivity.
        enter(main, R.id.movedata_transfer_id, R.id.movedata_btn, other.get("transfer_id").getAsString());
        AppTestSupport.confirmDialog(main.getString(R.string.transfer_movedata_tip_msg));
        // Waits for the finish before next(), so the new activity's intent has been recorded.
        AppTestSupport.waitUntil(main::isFinishing);
        MainActivity moved = AppTestSupport.next(main, MainActivity.class);
        // Both the in-memory MATConfig.USER_ID and the stored "tag_userid" must now hold the other
        // account's ID, and the account top shows that account's name from the server.
        assertEquals(other.get("user_id").getAsString(), MATConfig.USER_ID);
        assertEquals(other.get("user_id").getAsString(), DataStoreUtil.getInstance(moved).getDataFromDb("tag_userid", null));
        assertEquals("Saburo", AccountSupport.text(AccountSupport.openAccount(moved), R.id.account_top_username_text_view));
    }
}
