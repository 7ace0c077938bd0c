/*
 * Turns one button's touch stream into either a single track skip or a repeating seek. ACTION_DOWN
 * schedules seekTask after HOLD_TIME. If the task fires, it sets seeking and reposts itself every
 * SEEK_INTERVAL, so ACTION_UP finds seeking set and skips nothing. Lifting before HOLD_TIME
 * removes the task, and the tap calls next or prev. All of this runs on the Handler of the thread
 * that built the listener.
 */
package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import jp.valnovel.android.hsb.media.PlayerEngine;

/**
 * Touch listener for the next and previous buttons. A tap skips to the next (EForward) or
 * previous (ERewind) track. Holding the button longer than HOLD_TIME seeks instead, SEEK_STEP ms
 * every SEEK_INTERVAL ms while a track is loaded, until the finger lifts or the given activity
 * (may be null) finishes.
 */
public class OnSeekToListenerImp implements View.OnTouchListener {

	private static final long HOLD_TIME = 500;
	private static final long SEEK_INTERVAL = 300;
	private static final int SEEK_STEP = 3000;

	private final Activity activity;
	private final PlayerEngine engine;
	private final SeekToMode mode;
	private final Handler handler = new Handler();
	/**
	 * Set once the hold has lasted HOLD_TIME; ACTION_UP reads it to choose between a skip and
	 * simply ending the seek.
	 */
	private boolean seeking = false;

	private final Runnable seekTask = new Runnable() {
		@Override
		public void run() {
			// Returning without reposting ends the repeat loop for good.
			if (activity != null && activity.isFinishing()) {
				seeking = false;
				return;
			}
			seeking = true;
			if (engine.isStop()) {
				// nothing loaded to seek in; keep waiting for the finger to lift
			} else if (mode == SeekToMode.EForward) {
				engine.forward(SEEK_STEP);
			} else {
				engine.rewind(SEEK_STEP);
			}
			// Reposting makes the seek repeat: 3000 ms every 300 ms moves about 10 s of the track
			// per second of holding.
			handler.postDelayed(this, SEEK_INTERVAL);
		}
	};

	public OnSeekToListenerImp(Activity activity, PlayerEngine engine, SeekToMode mode) {
		this.activity = activity;
		this.engine = engine;
		this.mode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Without an engine the touch is not consumed, so the view's default handling runs.
		if (engine == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cleared here so that a flag left over from an earlier gesture cannot suppress this
			// tap's skip.
			seeking = false;
			handler.postDelayed(seekTask, HOLD_TIME);
			v.setPressed(true);
			return true;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(seekTask);
			v.setPressed(false);
			if (!seeking) {
				if (mode == SeekToMode.EForward) {
					engine.next();
				} else {
					engine.prev();
				}
			}
			seeking = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(seekTask);
			v.setPressed(false);
			// A cancelled gesture neither skips nor keeps seeking.
			seeking = false;
			return true;
		default:
			return true;
		}
	}
}
