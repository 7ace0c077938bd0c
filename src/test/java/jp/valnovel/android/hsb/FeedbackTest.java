/*
 * Robolectric tests of the feedback and contact forms of FeedBackMainActivity, opened from the
 * main menu after sign-up. They run against one test server, whose stored messages are read back
 * with backend().received. send fills in the message, submits it and waits for the server; the
 * tests then check the alert shown and the JSON the server got. The contact store is shared across
 * the class, so the method order set on the class decides what each test finds there.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.idle;
import static jp.valnovel.android.hsb.ScreenSupport.alert;
import static jp.valnovel.android.hsb.ScreenSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.feedback.FeedBackMainActivity;

/** Feedback: the feedback and contact forms send a message that the server stores. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one server for the class: the bad-address case finds no contact before its own
public class FeedbackTest {

    private FeedBackMainActivity openFeedback() {
        MainActivity main = AppTestSupport.signUp("Ito");
        // Cleared so next() finds the feedback screen and not an activity started during sign-up.
        shadowOf(main).clearNextStartedActivities();
        AppTestSupport.tagged(main.getWindow().getDecorView(), "feedback").performClick();
        return AppTestSupport.next(main, FeedBackMainActivity.class);
    }

    private static void send(FeedBackMainActivity fb, String message) {
        ((EditText) fb.findViewById(R.id.feedback_content_edit_view)).setText(message);
        fb.findViewById(R.id.feedback_submit_button).performClick();
        idle();
        // idle runs the click's posted work, then the server's answer is awaited before the caller
        // checks any dialog.
        waitForServer();
    }

    @Test
    public void feedbackInAChosenCategoryIsStoredByTheServer() {
        FeedBackMainActivity fb = openFeedback();
        // This switches the form to feedback; its category list comes from the server, hence the
        // wait.
        fb.findViewById(R.id.tv_btn_feedback_event).performClick();
        idle();
        waitForServer();

        // Without a category the chooser opens instead of sending.
        send(fb, "Please add lyrics");
        // The chooser is the only showing AlertDialog that has a list view.
        AlertDialog chooser = (AlertDialog) ScreenSupport.showing(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null);
        assertEquals("Request", chooser.getListView().getAdapter().getItem(1));
        // Picking row 1 and pressing OK fills the category field, so the second send goes through.
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Request", ((TextView) fb.findViewById(R.id.feedback_items_text)).getText().toString());

        send(fb, "Please add lyrics");
        ScreenSupport.waitForAlert(fb.getString(R.string.contact_successful));
        List<String> stored = AppTestSupport.backend().received("feedback");
        assertEquals(1, stored.size());
        // Row 1, "Request", is sent as category id "2".
        assertTrue(stored.get(0), stored.get(0).contains("\"feedback_category_id\":\"2\""));
        // The message is stored as typed, followed by a newline and device details beginning with
        // "mobile:".
        assertTrue(stored.get(0), stored.get(0).contains("\"content\":\"Please add lyrics\\nmobile:"));

        AppTestSupport.confirmDialog(fb.getString(R.string.contact_successful));
        // Confirming the success alert closes the form.
        assertTrue(fb.isFinishing());
    }

    @Test
    public void theContactFormRefusesABadAddressAndAnEmptyMessage() {
        FeedBackMainActivity fb = openFeedback();
        EditText email = (EditText) fb.findViewById(R.id.feedback_items_text);
        assertEquals("contact@example.com", email.getText().toString()); // from the server's top data

        // An address with no dot after the "@" is refused.
        email.setText("fan@example");
        send(fb, "Hello");
        alert(fb.getString(R.string.contact_unsuccessful));
        email.setText("fan@example.com");
        // A message made only of spaces counts as empty.
        send(fb, "   ");
        alert(fb.getString(R.string.contact_message_null));
        // Neither refused attempt reached the server, which holds no contact yet because this test
        // runs before the ampersand case.
        assertEquals(0, AppTestSupport.backend().received("contact").size());

        send(fb, "Hello");
        ScreenSupport.waitForAlert(fb.getString(R.string.contact_successful));
        List<String> stored = AppTestSupport.backend().received("contact");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0), stored.get(0).contains("\"email\":\"fan@example.com\""));
    }

    @Test
    public void theContactFormStoresAMessageWithAnAmpersandWhole() {
        FeedBackMainActivity fb = openFeedback();
        // Counted first, since an earlier test in this class has already stored a contact.
        int before = AppTestSupport.backend().received("contact").size();

        send(fb, "Rock & roll");
        ScreenSupport.waitForAlert(fb.getString(R.string.contact_successful));
        List<String> stored = AppTestSupport.backend().received("contact");
        assertEquals(before + 1, stored.size());
        String last = stored.get(stored.size() - 1);
        // The ampersand arrives inside the content intact and does not cut the message short.
        assertTrue(last, last.contains("\"content\":\"Rock & roll\\nmobile:"));
    }
}
