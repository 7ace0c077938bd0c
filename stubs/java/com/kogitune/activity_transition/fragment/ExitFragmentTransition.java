// Stand-in for the activity-transition helpers (fragment.ExitFragmentTransition): the leaving side
// of a plain fragment switch. startExitListening makes the fragment's view take the Back key; on
// Back it runs the caller's exit task if one was given, else (or when that task calls
// startExitListening() itself) it pops the fragment off the back stack.
package com.kogitune.activity_transition.fragment;

import android.animation.TimeInterpolator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

public class ExitFragmentTransition {

	private final Fragment fragment;
	private boolean exiting;

	ExitFragmentTransition(Fragment fragment) {
		this.fragment = fragment;
	}

	public void startExitListening() {
		if (exiting) {
			exit();
		} else {
			startExitListening(null, null);
		}
	}

	/** interpolator is for the exit animation, which a plain switch does not run. */
	public void startExitListening(TimeInterpolator interpolator, final Runnable exitTask) {
		// Before onCreateView returns the fragment has no view yet, so listening starts once the
		// fragment's view is attached.
		final View view = fragment.getView();
		if (view != null) {
			listen(view, exitTask);
		} else {
			fragment.getActivity().getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (fragment.getView() != null) {
						listen(fragment.getView(), exitTask);
					}
				}
			});
		}
	}

	private void listen(View view, final Runnable exitTask) {
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					v.setOnKeyListener(null);
					if (exitTask == null) {
						exit();
					} else {
						exiting = true;
						try {
							exitTask.run();
						} finally {
							exiting = false;
						}
					}
				}
				return true;
			}
		});
	}

	private void exit() {
		FragmentManager manager = fragment.getFragmentManager();
		if (manager != null) {
			manager.popBackStack();
		}
	}
}
