/*
 * Two ordered tests of the start screen's move-data path. First, bad transfer IDs must be refused
 * and leave no user ID stored. Then an account registered through the backend is moved here with
 * its transfer ID, and the test checks the done screen, the user ID and transfer ID in memory and
 * in the data store, and the name on the account top.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;

/** Moving a user's data to a fresh device at the start, with the transfer ID the server gave them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountMoveDataTest {

    // Runs first: a moved session would take later starts straight to the main menu.
    @Test
    public void a_aShortOrUnknownTransferIdIsRefused() {
        StartActivity start = AccountSupport.moveDataChoice();
        start.findViewById(R.id.select_movedata_transfer).performClick();
        AppTestSupport.idle();
        String idError = start.getString(R.string.transfer_movedata_id_error);

        AccountSupport.moveWith(start, "ABC123");  // refused here, before any request
        ScreenSupport.alert(idError);
        AppTestSupport.confirmDialog(idError);

        AccountSupport.moveWith(start, "ZZZZZZZZZZ");  // long enough, but the server knows no such ID
        AppTestSupport.confirmDialog(idError);
        // Neither refusal stored a user, so the device still has none.
        assertNull(DataStoreUtil.getInstance(start).getDataFromDb("tag_userid", null));
    }

    @Test
    public void b_aUserMovesToThisDeviceWithTheTransferId() throws Exception {
        JsonObject old = AccountSupport.registerElsewhere("Taro", null);
        String oldId = old.get("user_id").getAsString();

        StartActivity start = AccountSupport.moveDataChoice();
        start.findViewById(R.id.select_movedata_transfer).performClick();
        AppTestSupport.idle();
        // Lower case with spaces around it: the move must still find the account.
        AccountSupport.moveWith(start, " " + old.get("transfer_id").getAsString().toLowerCase() + " ");
        AppTestSupport.confirmDialog(start.getString(R.string.transfer_movedata_tip_msg));
        AppTestSupport.waitUntil(() -> start.findViewById(R.id.done_btn) != null);
        // The done screen must show the move-data message before its button is pressed.
        assertEquals(start.getString(R.string.movedata_done), AccountSupport.text(start.getWindow().getDecorView(), R.id.done_text1));
        start.findViewById(R.id.done_btn).performClick();
        MainActivity main = AppTestSupport.next(start, MainActivity.class);

        // The in-memory config and the value kept in the data store must both hold the old
        // account's ID.
        assertEquals(oldId, MATConfig.USER_ID);
        assertEquals(oldId, DataStoreUtil.getInstance(main).getDataFromDb("tag_userid", null));
        assertEquals(old.get("transfer_id").getAsString(), MATConfig.TRANSFER_ID);
        assertEquals("Taro", AccountSupport.text(AccountSupport.openAccount(main), R.id.account_top_username_text_view));
    }
}
