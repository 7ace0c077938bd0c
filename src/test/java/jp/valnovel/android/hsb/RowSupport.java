package jp.valnovel.android.hsb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

/** Reading screens that need a layout pass first: list rows are only made when the list is laid out. */
final class RowSupport {

    private RowSupport() {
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
}
