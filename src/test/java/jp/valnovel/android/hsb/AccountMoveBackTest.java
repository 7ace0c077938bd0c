/*
 * Signs up, takes the account away with a direct server call using its own transfer ID, and then
 * follows the app from the ended session back to the start screen. There the move-data screen
 * first refuses an unknown ID, then accepts the real one, and the main screen that follows shows
 * the same user name.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;

/** Another device took the account: the app's next call ends the session, and the user moves the account back from the start. */
@RunWith(RobolectricTestRunner.class)
public class AccountMoveBackTest {

    @Test
    public void theUserMovesATakenAccountBackWithTheTransferId() throws Exception {
        MainActivity main = AppTestSupport.signUp("Jiro");
        // The session's own transfer ID, used both to take the account away and to bring it back.
        String transferId = MATConfig.TRANSFER_ID;
        assertEquals("0200", AccountSupport.call("account/move_data", "transfer_id=" + transferId).get("status").getAsString());

        AppTestSupport.tagged(main.getWindow().getDecorView(), "account").performClick();  // answered "0403"
        AppTestSupport.waitUntil(main::isFinishing);
        // The ended session hands over to StartActivity; the welcome icon shows that it opened on
        // its first screen.
        StartActivity start = AppTestSupport.next(main, StartActivity.class);
        assertNotNull(start.findViewById(R.id.welcome_center_icon));

        AccountSupport.moveDataChoice(start).findViewById(R.id.select_movedata_transfer).performClick();
        AppTestSupport.idle();
        // An unknown ID comes first, so the refusal is checked before the real move.
        AccountSupport.moveWith(start, "ZZZZZZZZZZ");
        AppTestSupport.confirmDialog(start.getString(R.string.transfer_movedata_id_error));
        AccountSupport.moveWith(start, transferId);
        AppTestSupport.confirmDialog(start.getString(R.string.transfer_movedata_tip_msg));
        AppTestSupport.waitUntil(() -> start.findViewById(R.id.done_btn) != null);
        start.findViewById(R.id.done_btn).performClick();

        MainActivity back = AppTestSupport.next(start, MainActivity.class);
        assertEquals("Jiro", AccountSupport.text(AccountSupport.openAccount(back), R.id.account_top_username_text_view));
    }
}
