/*
 * Lets callers reach an activity's Handler and ask whether it is active.
 */
package jp.valnovel.android.hsb;

import android.os.Handler;

public interface IDuHandler {
	public abstract Handler getActivityHandler();

	public abstract boolean isActive();
}
