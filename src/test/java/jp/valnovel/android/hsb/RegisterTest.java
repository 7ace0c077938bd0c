/*
 * Signs a user up through the first-run screens and checks that the user id and token were stored
 * and that the main menu is reached. The stored id must equal both the last id the test backend
 * handed out and MATConfig.USER_ID. A second signUp must then reuse that session rather than
 * create a new user.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;

/** Signing up from the first run: welcome, the login choice, a name, the phone step skipped, the main menu. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void aNewUserRegistersAndReachesTheMainMenu() {
        MainActivity main = AppTestSupport.signUp("Hanako");

        String userId = DataStoreUtil.getInstance(main).getDataFromDb("tag_userid", null);
        assertEquals(AppTestSupport.backend().lastUserId(), userId);
        assertEquals(userId, MATConfig.USER_ID);
        assertNotNull(DataStoreUtil.getInstance(main).getDataFromDb("tag_usertoken", null));
        assertTrue(AppTestSupport.tagged(main.getWindow().getDecorView(), "news").isShown());

        // The next start finds the stored session and goes straight to the main menu.
        MainActivity again = AppTestSupport.signUp("Hanako");
        // The id is unchanged, so the second start made no new user on the backend.
        assertEquals(userId, MATConfig.USER_ID);
        assertTrue(AppTestSupport.tagged(again.getWindow().getDecorView(), "news").isShown());
        // Prints the first activity's view tree so that a run's output shows what the menu holds.
        System.out.println("Main menu:\n" + AppTestSupport.describe(main.getWindow().getDecorView()));
    }
}
