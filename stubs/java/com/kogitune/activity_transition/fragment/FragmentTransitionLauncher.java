// Stand-in for the activity-transition helpers (fragment.FragmentTransitionLauncher): the
// transition runs as a plain fragment switch, so there is no shared-element animation to prepare
// from the tapped view; the caller's own transaction shows the fragment.
package com.kogitune.activity_transition.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public class FragmentTransitionLauncher {

	private FragmentTransitionLauncher() {
	}

	public static FragmentTransitionLauncher with(Context context) {
		return new FragmentTransitionLauncher();
	}

	public FragmentTransitionLauncher from(View fromView) {
		return this;
	}

	public void prepare(Fragment toFragment) {
	}
}
