/*
 * Callbacks that effector fragments use to ask their host to change pages.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

public interface EffectorListener{
	void OnSelectEffectorMode();
	void OnSelectEasyMode();
	void OnSelectProMode();
}
