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
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.valnovel.android.hsb.activity.VideoViewActivity;
import jp.valnovel.android.hsb.view.VideoViewCustom;

/**
 * Reading screens as a user sees them, beyond AppTestSupport: the screen on top, dialogs and popups, the
 * loading dialog, list rows (made only when a list is laid out), a pull to refresh, started screens, a YouTube area.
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
        AppTestSupport.waitUntil(() -> showing(d -> !(d instanceof AlertDialog)) == null);
    }

    /**
     * The dialog showing now that passes the test, the newest if several do, or null. Other dialogs may
     * show as well: the main menu's first-login prompt comes whenever the server's answer does.
     */
    static Dialog showing(Predicate<Dialog> which) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d.isShowing() && which.test(d) ? d : found;
        }
        return found;
    }

    /** The message of an alert (MATAlertDialog mostly puts it in a view of its own); null for other dialogs. */
    static String message(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            return null;
        }
        TextView view = (TextView) dialog.findViewById(R.id.tv_alert_msg);
        CharSequence msg = view != null && view.length() > 0 ? view.getText() : shadowOf((AlertDialog) dialog).getMessage();
        return msg == null ? null : msg.toString();
    }

    /** The alert showing now with the message; fails, naming the alerts that show, if there is none. */
    static AlertDialog alert(String message) {
        Dialog found = showing(d -> message.equals(message(d)));
        if (found == null) {
            List<String> shown = new ArrayList<String>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && message(d) != null) {
                    shown.add(message(d));
                }
            }
            throw new AssertionError("no alert says \"" + message + "\"; showing: " + shown);
        }
        return (AlertDialog) found;
    }

    /** Waits until an alert with the message shows (the answer of a step that goes to the server); answers it. */
    static AlertDialog waitForAlert(String message) {
        AppTestSupport.waitUntil(() -> showing(d -> message.equals(message(d))) != null);
        return alert(message);
    }

    /**
     * Waits until the popup window shown last shows and holds a view with the id; answers its view. A
     * dialog is a window too, so the window on top may be another (the main menu's first-login prompt).
     */
    static View popup(int id) {
        AppTestSupport.waitUntil(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(id) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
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

    /** A finger drags the view up from its bottom edge by 390 pixels and lets go, as a pull for older rows. */
    static void pullUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, bottom = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int up = 20; up <= 390; up += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, bottom - up, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bottom - 390, 0));
    }

    /** The screen the given activity asked to start last (null if none); forgets its earlier requests. */
    static Intent lastStarted(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // newest first: the rest are older
        }
        return last;
    }

    /**
     * Taps (down, then up) the YouTube area of an artist's page once its address is loaded; answers the
     * video view that the tap opens, once the view has its stream.
     */
    static VideoViewCustom playYouTubeArea(Activity page) {
        WebView web = (WebView) page.findViewById(R.id.profile_top_webview);
        AppTestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Robolectric's WebView loads no pages: its client hears the page finish as the browser would tell it.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        VideoViewActivity video = AppTestSupport.next(page, VideoViewActivity.class);
        VideoViewCustom view = (VideoViewCustom) video.findViewById(R.id.video_view);
        AppTestSupport.waitUntil(() -> shadowOf(view).getVideoURIString() != null);
        return view;
    }
}
