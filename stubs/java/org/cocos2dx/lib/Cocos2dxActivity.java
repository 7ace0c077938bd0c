// Stand-in for the cocos2d-x engine (org.cocos2dx.lib.Cocos2dxActivity): a plain Activity with no
// native engine or GL surface. Its content is an empty frame where the engine would draw, and
// runOnGLThread runs the task on the main thread in the engine thread's place. No native engine
// library is loaded, so a task that calls into native code is ended there and logged.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	private static final String TAG = "Cocos2dxActivity";

	private final Handler glHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}

	public void runOnGLThread(final Runnable runnable) {
		glHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (UnsatisfiedLinkError e) {
					Log.w(TAG, "no native engine in this build: " + e.getMessage());
				}
			}
		});
	}
}
