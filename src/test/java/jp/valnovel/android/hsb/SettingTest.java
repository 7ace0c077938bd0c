/*
 * These Robolectric tests sign a user up, open the settings screen from the main menu and check
 * the push, sound, Facebook and Twitter switches, the tutorial replay list and phone number
 * certification. serverSetting asks the server for the signed-in user's stored settings, so the
 * tests can see what the switches sent. openSettings drops the screens started on the first visit,
 * so later started-activity checks see only each test's own. openPhoneNumber and
 * typeJapaneseNumber lead step by step to the number field with Japan chosen. The backend then
 * hands out the SMS code that the tests type.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.idle;
import static jp.valnovel.android.hsb.AppTestSupport.waitUntil;
import static jp.valnovel.android.hsb.ScreenSupport.alert;
import static jp.valnovel.android.hsb.ScreenSupport.top;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MyTwitter;

/** Settings: the app switches, the tutorial replay and the phone number certification. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * clearNextStartedActivities empties the queue of started intents, so AppTestSupport.next and
     * getNextStartedActivity in a test skip the tutorial that the first visit starts.
     */
    private MainActivity openSettings() {
        MainActivity main = AppTestSupport.signUp("Sato");
        AppTestSupport.tagged(main.getWindow().getDecorView(), "setting").performClick();
        idle();
        shadowOf(main).clearNextStartedActivities(); // the first visit also starts its tutorial
        return main;
    }

    /**
     * Turning push and sound off must survive leaving and reopening the setting screen. The sound
     * choice is also stored locally under "enableSound".
     */
    @Test
    public void soundAndPushSwitchesAreStoredAndReadBack() {
        MainActivity main = openSettings();
        main.findViewById(R.id.account_top_setting_area).performClick();
        idle();
        Switch push = (Switch) main.findViewById(R.id.account_setting_push_switch);
        waitUntil(push::isChecked); // the server's push_set starts on
        waitForServer();

        push.performClick();
        main.findViewById(R.id.account_setting_sound_switch).performClick();
        waitForServer();
        main.onBackPressed();
        idle();

        main.findViewById(R.id.account_top_setting_area).performClick();
        idle();
        waitForServer();
        assertFalse(((Switch) main.findViewById(R.id.account_setting_push_switch)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.account_setting_sound_switch)).isChecked());
        // The default passed is true, so reading false proves that a false value was actually
        // stored.
        assertFalse(DataStoreUtil.getInstance(main).getBooleanFromDb("enableSound", true));
    }

    /** A setting as the server keeps it for the signed-in user ("1" push, "2" Facebook, "3" Twitter), or null if never sent. */
    private static String serverSetting(String changeType) throws Exception {
        // The reply carries a key setting_ followed by the type, such as setting_3 for Twitter,
        // only for settings the server has received; otherwise serverSetting returns null.
        JsonObject reply = AccountSupport.call("account/setting", "artist_id=" + MATConfig.ARTIST_ID
                + "&user_id=" + MATConfig.USER_ID + "&user_token=" + MATConfig.USER_TOKEN);
        return reply.has("setting_" + changeType) ? reply.get("setting_" + changeType).getAsString() : null;
    }

    /**
     * A failed Facebook login, and a Twitter sign-in page left without signing in, must leave both
     * switches off and send nothing to the server. A second Twitter try that signs in must turn
     * the switch on and store "1".
     */
    @Test
    public void aLinkWhoseLoginFailsOrIsLeftOpenIsNotReportedAsLinked() throws Exception {
        MainActivity main = openSettings();
        // The logout makes the Twitter switch open the sign-in page instead of linking an account
        // that is still signed in.
        MyTwitter.getInstance().logout(main); // no Twitter sign-in left by another case
        main.findViewById(R.id.account_top_setting_area).performClick();
        idle();
        waitForServer();

        Session.setTestAccount(null, null, null); // no Facebook account signs in: the login fails
        Switch facebook = (Switch) main.findViewById(R.id.account_setting_facebook_switch);
        facebook.performClick();
        idle();
        assertFalse(facebook.isChecked());
        Switch twitter = (Switch) main.findViewById(R.id.account_setting_twitter_switch);
        twitter.performClick();
        PickupSupport.loginPage(main); // the user leaves the Twitter sign-in page without signing in
        assertFalse(twitter.isChecked());
        // The settings go to the server one after another: once the push change is there, a Facebook one would be too.
        Switch push = (Switch) main.findViewById(R.id.account_setting_push_switch);
        push.performClick();
        // The expected value is read after the click, so the check holds whether push started on
        // or off.
        String pushNow = push.isChecked() ? "1" : "0";
        waitUntil(() -> pushNow.equals(serverSetting("1")));
        assertNull(serverSetting("2"));
        assertNull(serverSetting("3"));

        twitter.performClick(); // a second try signs in
        PickupSupport.signIn(main, "sato_tw");
        waitUntil(twitter::isChecked);
        waitUntil(() -> "1".equals(serverSetting("3")));
    }

    /**
     * An account signed in through a pickup search leaves the switch off. Tapping the switch must
     * link it without a new sign-in page, store "1" for Twitter and show the screen name.
     */
    @Test
    public void aTwitterAccountSignedInOnThePickupIsLinkedByTheSwitch() throws Exception {
        PickupActivity pickup = PickupSupport.open("Sato");
        MyTwitter.getInstance().logout(pickup);
        PickupSupport.tapItem((ListView) PickupSupport.top(pickup).findViewById(R.id.pickup_lsitview), "#standin"::equals);
        PickupSupport.signIn(pickup, "sato_tw"); // a search signs in, and no screen name is kept
        waitUntil(() -> PickupSupport.shows(pickup, "Tour starts soon! #standin"));
        // The pickup is finished before the settings open, so the main activity comes next.
        pickup.finish();
        MainActivity main = openSettings();
        main.findViewById(R.id.account_top_setting_area).performClick();
        idle();
        waitForServer();
        Switch twitter = (Switch) main.findViewById(R.id.account_setting_twitter_switch);
        assertFalse(twitter.isChecked());

        twitter.performClick();
        waitUntil(twitter::isChecked);
        waitUntil(() -> "1".equals(serverSetting("3")));
        assertEquals("sato_tw", ((TextView) main.findViewById(R.id.account_setting_twitter_text)).getText().toString());
    }

    /**
     * The second tutorial row must be titled with the upper-cased blog title, and tapping it must
     * start the tutorial showing the blog image.
     */
    @Test
    public void aTutorialRowReplaysThatFeaturesTutorial() {
        MainActivity main = openSettings();
        main.findViewById(R.id.account_top_tutorial_area).performClick();
        idle();
        ListView list = (ListView) main.findViewById(R.id.tutorial_item_list);
        // The row is built straight from the adapter with no view to reuse, so the check does not
        // need the list to be laid out.
        TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_title);
        assertEquals(main.getString(R.string.blog_title).toUpperCase(), second.getText().toString());

        list.performItemClick(null, 1, 1);
        TutorialActivity tutorial = AppTestSupport.next(main, TutorialActivity.class);
        ImageView image = (ImageView) tutorial.findViewById(R.id.tutorial_image);
        // getCreatedFromResId names the resource the drawable came from, which tells which
        // tutorial is shown.
        assertEquals(R.drawable.tutorial_blog, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** From the account screen to the phone number step, as a user registering a number. */
    private MainActivity openPhoneNumber() {
        MainActivity main = openSettings();
        main.findViewById(R.id.account_top_transfer_area).performClick();
        idle();
        waitForServer();
        main.findViewById(R.id.account_top_memeber_surplus).performClick();
        idle();
        // showing returns the newest shown dialog that has a first button; that button leads to
        // the phone number step.
        ScreenSupport.showing(d -> d.findViewById(R.id.dialog_btn1) != null).findViewById(R.id.dialog_btn1).performClick();
        idle();
        return main;
    }

    /**
     * Row 0 of the country list is Japan, so the backend keys the code under +81 followed by the
     * typed number.
     */
    private static void typeJapaneseNumber(MainActivity main, String number) {
        top(main).findViewById(R.id.phonenumber_set_country_code).performClick();
        idle();
        ListView countries = (ListView) top(main).findViewById(R.id.country_code_list);
        countries.performItemClick(null, 0, 0); // Japan +81
        idle();
        ((EditText) top(main).findViewById(R.id.phonenumber_set_number)).setText(number);
    }

    /**
     * A number sent with no country chosen is refused. With +81 the server sends a code, the wrong
     * code "000000" is refused, and the right code ends on the done text. The account screen then
     * shows the full number as certified.
     */
    @Test
    public void aPhoneNumberIsCertifiedWithTheSmsCode() {
        MainActivity main = openPhoneNumber();

        // No country chosen yet: the number is refused.
        top(main).findViewById(R.id.phonenumber_ok_btn).performClick();
        idle();
        alert(main.getString(R.string.tel_certify_error_number_error));

        typeJapaneseNumber(main, "9012345678");
        top(main).findViewById(R.id.phonenumber_ok_btn).performClick();
        idle();
        waitForServer();
        // telCode returns the code the backend made for that full number, which the user would get
        // by SMS.
        String code = AppTestSupport.backend().telCode("+819012345678");

        EditText codeEdit = (EditText) top(main).findViewById(R.id.phonenumber_certify_code);
        codeEdit.setText("000000"); // the server's codes have six digits from 100000 on
        top(main).findViewById(R.id.phonenumber_ok_btn).performClick();
        // The wrong code is checked by the server, so the alert comes later and is waited for.
        ScreenSupport.waitForAlert(main.getString(R.string.tel_certify_error_code_error));

        codeEdit.setText(code);
        top(main).findViewById(R.id.phonenumber_ok_btn).performClick();
        waitForServer();
        idle();
        TextView done = (TextView) top(main).findViewById(R.id.done_text1);
        assertEquals(main.getString(R.string.done_with_app_regist_text), done.getText().toString());

        // The server keeps the number: the account screen shows it as certified.
        main.findViewById(R.id.done_btn).performClick();
        // The done button starts a fresh main activity, which is opened to read the account screen
        // again.
        MainActivity again = AppTestSupport.next(main, MainActivity.class);
        AppTestSupport.tagged(again.getWindow().getDecorView(), "setting").performClick();
        idle();
        again.findViewById(R.id.account_top_transfer_area).performClick();
        idle();
        waitForServer();
        TextView certified = (TextView) again.findViewById(R.id.account_top_memeber_surplus);
        // The selected state marks the number as certified on the account screen.
        assertTrue(certified.isSelected());
        assertEquals("+819012345678", certified.getText().toString());
    }

    /**
     * With no active network, sending a number must show the network error. Once online again,
     * resend must get a code from the server, and the code field must stay on screen.
     */
    @Test
    public void aCodeAskedForWithoutANetworkIsAskedForAgainWithResend() {
        MainActivity main = openPhoneNumber();
        typeJapaneseNumber(main, "9087654321");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes ConnectivityManager report that the phone is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        top(main).findViewById(R.id.phonenumber_ok_btn).performClick();
        idle();
        alert(main.getString(R.string.error_3g_msg));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        top(main).findViewById(R.id.tel_certify_send).performClick();
        waitUntil(() -> AppTestSupport.backend().telCode("+819087654321") != null);
        waitForServer();
        assertNotNull(top(main).findViewById(R.id.phonenumber_certify_code));
    }
}
