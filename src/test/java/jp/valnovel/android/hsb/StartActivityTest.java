/*
 * Starts the app as a launcher would. It resolves the launch intent from the package manager,
 * checks that the intent targets StartActivity, and builds that activity with it. It then taps the
 * welcome screen and checks that the login choice replaces it. The view tree is printed before and
 * after the tap for reading in the test output.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.startup2.LoginSelectFragment;

/** The start: the launcher activity as the manifest names it, on a first run. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstRunShowsWelcomeAndATapOpensTheLoginChoice() {
        // Called before the activity is built, so whatever backend sets up is in place when the
        // app starts.
        AppTestSupport.backend();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.valnovel.android.hsb");
        assertNotNull(launch);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        // setup takes the activity through create, start and resume, so its first screen is laid
        // out.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        AppTestSupport.idle();
        // The test run must use Valnovel_Test_P2 as the application class.
        assertTrue(activity.getApplication() instanceof Valnovel_Test_P2);
        View welcome = activity.findViewById(R.id.welcome_center_icon);
        assertNotNull(welcome);
        System.out.println("First screen:\n" + AppTestSupport.describe(activity.getWindow().getDecorView()));

        ((View) welcome.getParent()).performClick();
        // The tap went to the welcome icon's parent view, not to the icon itself.
        AppTestSupport.idle();

        // The welcome icon is gone, and the main content area now holds LoginSelectFragment.
        assertNull(activity.findViewById(R.id.welcome_center_icon));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_area);
        assertTrue(shown instanceof LoginSelectFragment);
        TextView intro = (TextView) activity.findViewById(R.id.login_select_text1);
        // The intro text must contain the app's own app_name string.
        assertTrue(intro.getText().toString().contains(activity.getString(R.string.app_name)));
        System.out.println("After a tap:\n" + AppTestSupport.describe(activity.getWindow().getDecorView()));
    }
}
