package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Reading the main activity's screens as a user sees them: the screen on top, alerts, the loading dialog. */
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
}
