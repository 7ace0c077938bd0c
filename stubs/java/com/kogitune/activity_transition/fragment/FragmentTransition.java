// Stand-in for the activity-transition helpers (fragment.FragmentTransition): the entering side of
// a plain fragment switch; start hands back the ExitFragmentTransition that takes the fragment
// out again on Back.
package com.kogitune.activity_transition.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class FragmentTransition {

	private final Fragment fragment;

	private FragmentTransition(Fragment fragment) {
		this.fragment = fragment;
	}

	public static FragmentTransition with(Fragment fragment) {
		return new FragmentTransition(fragment);
	}

	/** The view the animation would end on; a plain switch draws it where it is. */
	public FragmentTransition to(View toView) {
		return this;
	}

	public ExitFragmentTransition start(Bundle savedInstanceState) {
		return new ExitFragmentTransition(fragment);
	}
}
