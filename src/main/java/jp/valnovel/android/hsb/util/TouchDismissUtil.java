package jp.valnovel.android.hsb.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes touch events so they don't reach the views below.
 */

public class TouchDismissUtil {
    /**
     * The listener holds no state, so one instance serves every view.
     */
    private static TouchEventListener touchEventListener = new TouchEventListener();

    private TouchDismissUtil() {
    }

    /**
     * Makes the view consume all touch events
     *
     * @param view
     *            the View to set the touch listener on
     */
    public static void dismissTouchEvent(View view) {
        // A null view is ignored.
        if (view != null) {
            view.setOnTouchListener(touchEventListener);
        }
    }

    /* touch event listener that consumes every event */
    private static final class TouchEventListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the event, so the view's own touch and click handling and
            // the views beneath never see it.
            return true;
        }

    }
}
