/*
 * Feeds GCM message extras straight into GCMIntentService and inspects the notifications it posts
 * through Robolectric's NotificationManager shadow. tap reads the intent saved in a notification's
 * PendingIntent, checks that it targets PushCacheActivity and builds that activity with it, which
 * is how each test follows a push into the app. The type extra picks the screen to open, and
 * push_id identifies the push, so a repeated id posts no second notification.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.idle;
import static jp.valnovel.android.hsb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.PushCacheActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.util.ScreenManager;

/** Push: a GCM message becomes a notification, and its tap opens the screen the push names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Hands a push to GCMIntentService as the GCM receiver does. */
    private static void push(String msg, String pushId, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMIntentService.class);
        intent.putExtra("msg", msg);
        intent.putExtra("push_id", pushId);
        intent.putExtra("type", type);
        // handleIntent runs the service's intent handling on the test thread, so the notification
        // has been posted by the time push returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app posted during this test, as the shadow records them.
        return shadowOf(nm).getAllNotifications();
    }

    /** Taps a notification: starts the activity its content intent names. */
    private static PushCacheActivity tap(Notification n) {
        // getSavedIntent gives the intent the PendingIntent was made from; starting that intent
        // directly stands for the user's tap.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushCacheActivity.class.getName(), intent.getComponent().getClassName());
        PushCacheActivity cache = Robolectric.buildActivity(PushCacheActivity.class, intent).setup().get();
        idle();
        return cache;
    }

    private static String shown(View root, int id) {
        View v = root.findViewById(id);
        // A view that does not exist yet reads as empty text, so the waitUntil calls keep polling
        // instead of failing on a null.
        return v == null ? "" : String.valueOf(((TextView) v).getText());
    }

    @Test
    public void aNewsPushNotifiesAndItsTapOpensTheNews() {
        MainActivity main = AppTestSupport.signUp("Kato");
        push("Tour announced!", "2", "1"); // for news, the push id is the news id

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Tour announced!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's sound is a resource URI whose last path segment is the raw resource
        // id. Parsing it and asking for the entry name shows which sound file was chosen.
        int sound = Integer.parseInt(n.sound.getLastPathSegment());
        assertEquals("nomal_push_sound", main.getResources().getResourceEntryName(sound));

        tap(n);
        waitUntil(() -> "Tour announced".equals(shown(main.getWindow().getDecorView(), R.id.tv_news_detail_title)));
    }

    @Test
    public void aRepeatedPushIdIsDroppedAndAPaidScreenAsksAnUnpaidUserToJoin() {
        MainActivity main = AppTestSupport.signUp("Kato");
        push("Album out", "5", "3");
        // Same push id as the line before, so this push is dropped and only one notification
        // exists.
        push("Album out again", "5", "3");
        assertEquals(1, notifications().size());

        PushCacheActivity cache = tap(notifications().get(0));
        // The user signed up without paying, so the paid screen is refused with the join prompt,
        // and the activity starts nothing further.
        ScreenSupport.alert(main.getString(R.string.join_member_message));
        assertNull(shadowOf(cache).getNextStartedActivity());
    }

    @Test
    public void aTapWhileTheAppIsClosedStartsItAndThenOpensThePushedBlog() {
        AppTestSupport.signUp("Kato");
        // Popping every activity leaves no screen open, as when the app is closed. The tap must
        // then pass through StartActivity before MainActivity can show the blog.
        ScreenManager.getScreenManager().popAllActivity();
        push("Rehearsal day", "1", "6");

        PushCacheActivity cache = tap(notifications().get(0));
        StartActivity start = AppTestSupport.next(cache, StartActivity.class);
        MainActivity main = AppTestSupport.next(start, MainActivity.class);
        waitUntil(() -> "Rehearsal day".equals(shown(main.getWindow().getDecorView(), R.id.blog_detail_title)));
    }
}
