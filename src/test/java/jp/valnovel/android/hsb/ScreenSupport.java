package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Reading screens as a user sees them, beyond AppTestSupport: the screen on top, alerts, the loading
 * dialog, list rows (made only when a list is laid out), a pull to refresh, started screens.
 */
final class ScreenSupport {

    private ScreenSupport() {
    }

    /** The screen on top: the view added last to the activity's content area. */
    static View top(Activity main) {
        ViewGroup area = (ViewGroup) main.findViewById(R.id.main_content_area);
        return area.getChildAt(area.getChildCount() - 1);
    }

    /** Waits until no loading dialog (the one DataLoader shows while it calls the server) is up. */
    static void waitForServer() {
        AppTestSupport.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!(d instanceof AlertDialog) && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The message of the alert shown last (MATAlertDialog mostly puts it in a view of its own). */
    static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        TextView msg = (TextView) dialog.findViewById(R.id.tv_alert_msg);
        return String.valueOf(msg != null ? msg.getText() : shadowOf(dialog).getMessage());
    }

    /** Lets a frame pass, so views laid out anew (list rows) exist. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The visible texts under a view after a frame. */
    static List<String> shown(View view) {
        frame();
        return AppTestSupport.visibleTexts(view);
    }

    /** The shown row of a list that shows the given text. */
    static View row(ListView list, String text) {
        frame();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + AppTestSupport.visibleTexts(list));
    }

    /** Taps the row of a list that shows the given text. */
    static void tapRow(ListView list, String text) {
        View row = row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppTestSupport.idle();
    }

    /** A finger drags the view down from its top and lets go, as a pull to refresh. */
    static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /** The screen the given activity asked to start last (null if none); forgets its earlier requests. */
    static Intent lastStarted(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // newest first: the rest are older
        }
        return last;
    }
}
