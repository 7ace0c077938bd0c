/*
 * Registers an account with an email through the backend, then asks for the forgotten transfer ID
 * from the start screen three times: with a malformed address, with an unknown one, and with the
 * right one padded with spaces. Only the last must mail the account's transfer ID and, once its
 * dialog is closed, go back to the move-data choice.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.StartActivity;

/** The start's "forgot transfer ID": the server mails the ID to the address the user saved. */
@RunWith(RobolectricTestRunner.class)
public class AccountForgotIdTest {

    private static void send(StartActivity start, String email) {
        ((EditText) start.findViewById(R.id.forgot_id_edittext)).setText(email);
        start.findViewById(R.id.forgot_id_btn).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void theTransferIdIsMailedAndABadOrUnknownAddressIsRefused() throws Exception {
        // The returned JSON holds the account's transfer_id, which the mail is checked against at
        // the end.
        JsonObject old = AccountSupport.registerElsewhere("Jiro", "jiro@example.com");
        StartActivity start = AccountSupport.moveDataChoice();
        start.findViewById(R.id.select_movedata_transfer_forgat).performClick();
        AppTestSupport.idle();

        send(start, "jiro.example.com");  // refused here, before any request
        ScreenSupport.alert(start.getString(R.string.transfer_setting_email_format_error));
        AppTestSupport.confirmDialog(start.getString(R.string.transfer_setting_email_format_error));

        // A well-formed address that no account has.
        send(start, "nobody@example.com");
        AppTestSupport.confirmDialog(start.getString(R.string.user_not_exit));

        // Spaces around the address must not stop the match.
        send(start, " jiro@example.com ");
        AppTestSupport.confirmDialog(start.getString(R.string.forgot_id_send_success));
        String mail = AppTestSupport.backend().lastMail("jiro@example.com");
        assertNotNull(mail);
        assertTrue(mail, mail.contains(old.get("transfer_id").getAsString()));
        // Closing the dialog leaves for the move-data choice.
        assertNotNull(start.findViewById(R.id.select_movedata_transfer));
        assertNull(start.findViewById(R.id.forgot_id_edittext));
    }
}
