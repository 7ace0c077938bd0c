/*
 * Helpers shared by the app's tests. There is one BackendServer per JVM, started lazily, and a
 * sign-up path that nearly every UI test begins with. Robolectric's main looper only runs work
 * when idle() is called, while server replies arrive on the app's worker threads. waitUntil
 * therefore polls a condition, sleeping and idling for up to a minute. next() turns the intent an
 * activity started into a running activity, and visibleTexts and describe read a screen as text.
 */
package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/** What the app's tests share: the backend stand-in, and reading a screen as a user sees it. */
public final class AppTestSupport {
    /**
     * Shared by every test in the JVM; only backend(), which is synchronized, creates it.
     */
    private static BackendServer server;

    private AppTestSupport() {
    }

    /** Starts the backend stand-in once for the whole run, on the address app_cfg.properties names. */
    public static synchronized BackendServer backend() {
        // The first call creates and starts the server; later calls return the same instance.
        if (server == null) {
            server = new BackendServer();
            try {
                server.start();
            } catch (java.io.IOException e) {
                // Wraps the IOException so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * From the launcher as a user does on a first run: the welcome screen, the login choice, a
     * name, the phone step skipped; answers the main menu's activity once it shows its first-login
     * prompt. When this JVM has signed up already, the stored session takes the launcher straight
     * to the main menu.
     */
    public static jp.valnovel.android.hsb.activity.MainActivity signUp(String name) {
        // Starts the server before the activity sends its first request.
        backend();
        jp.valnovel.android.hsb.activity.StartActivity start = org.robolectric.Robolectric
                .buildActivity(jp.valnovel.android.hsb.activity.StartActivity.class).setup().get();
        idle();
        // A missing welcome icon means a stored session already sent StartActivity on to
        // MainActivity. In that case the first-login prompt is not awaited.
        if (start.findViewById(R.id.welcome_center_icon) == null) {
            return next(start, jp.valnovel.android.hsb.activity.MainActivity.class);
        }
        ((View) start.findViewById(R.id.welcome_center_icon).getParent()).performClick();
        idle();
        // Chooses to register, enters the name and checks the box before continuing.
        start.findViewById(R.id.select_login_regist).performClick();
        idle();
        ((android.widget.EditText) start.findViewById(R.id.register_create_user)).setText(name);
        ((android.widget.CheckBox) start.findViewById(R.id.register_checkbox)).setChecked(true);
        start.findViewById(R.id.register_continue).performClick();
        // Waits for the phone step, which appears only after the server answers the registration.
        waitUntil(() -> start.findViewById(R.id.phonenumber_cancel_btn) != null);
        start.findViewById(R.id.phonenumber_cancel_btn).performClick();
        idle();
        // Skipping the phone step asks for confirmation; confirmDialog accepts it.
        confirmDialog(start.getString(R.string.tel_certify_skip));
        jp.valnovel.android.hsb.activity.MainActivity main = next(start, jp.valnovel.android.hsb.activity.MainActivity.class);
        // The first-login prompt shows once the server's top data is in: none of that answer comes mid-test.
        ScreenSupport.waitForAlert(main.getString(R.string.tel_certify_not_do2));
        return main;
    }

    /** Lets the main looper run what is posted to it (fragment transactions, handlers). */
    public static void idle() {
        // Runs every task posted to the main looper that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: replies from the backend stand-in come
     * back on the app's own worker threads, then post to the main looper.
     */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) {
        // The deadline is 60000 ms, or one minute, of wall-clock time.
        long end = System.currentTimeMillis() + 60000;
        try {
            // The condition is checked before any sleep, so one that already holds returns without
            // idling.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Sleeping 20 ms gives worker threads time to post, and idle() then runs what they
                // posted.
                Thread.sleep(20);
                idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds and shows the activity that the given one started last, as the system would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is taken only once.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or when the component is another class; the message names
        // the intent that was found.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built from the intent so its extras reach the new activity.
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The view under root whose tag is the given value, as the main menu tags its icons. */
    public static View tagged(View root, Object tag) {
        // findViewWithTag compares tags with equals, so a String tag such as "account" matches.
        View found = root.findViewWithTag(tag);
        if (found == null) {
            throw new AssertionError("no view tagged " + tag);
        }
        return found;
    }

    /** Waits for the alert with the message (others may show too) and taps its positive button. */
    public static void confirmDialog(String message) {
        // The positive button of the alert that holds the message is clicked, and idling then runs
        // whatever the click posted.
        ScreenSupport.waitForAlert(message).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Only the views from
        // the given one down are checked, not its ancestors.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty or null texts are left out, and the walk is depth-first, so the texts come in
            // layout order.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A line per visible view that shows something: its id name and its text, for a person to read. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id, whose id is not positive, get an empty name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            out.append(id).append(": \"").append(((TextView) view).getText()).append("\"\n");
        } else if (view instanceof android.widget.ImageView && (!id.isEmpty() || view.getTag() != null)) {
            out.append(id.isEmpty() ? "icon " + view.getTag() : id).append(": [image]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
