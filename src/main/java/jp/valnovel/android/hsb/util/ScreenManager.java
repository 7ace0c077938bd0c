/*
 * Process-wide registry of live activities, kept in a list used as a stack. A lazily created
 * singleton owns the list. Push and pop keep it in step with activity lifecycles, while the close
 * and popAll methods finish chosen activities and remove them from the list. Most methods
 * synchronize on the singleton, so changes from different callers do not interleave. Lookups go by
 * type, so an instance of a subclass also matches.
 */
package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.ArtistRecommendActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MRadioActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MyPlayListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;

/**
 * The stack of open screens. BaseActivity pushes itself in onCreate and pops itself in
 * onDestroy; the last one pushed is the current activity.
 */
public class ScreenManager {

	/**
	 * Created on the first getScreenManager call; the synchronized getter keeps two threads from
	 * making two instances.
	 */
	private static ScreenManager instance;

	/**
	 * Ordered oldest first, so the last element is the top of the stack.
	 */
	private final List<Activity> activityStack = new ArrayList<Activity>();

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public static DisplayMetrics getDM(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public synchronized void pushActivity(Activity activity) {
		// Removing first means an activity that is pushed again moves to the top instead of
		// appearing twice.
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/**
	 * Takes the activity off the stack without finishing it.
	 */
	public synchronized void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * The activity pushed last, or null when none is open.
	 */
	public synchronized Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
	}

	/**
	 * Finishes every activity on the stack.
	 */
	public synchronized void popAllActivity() {
		finishAll(null, null);
	}

	/**
	 * Finishes every activity except the current one.
	 */
	public synchronized void popAllActivityWithOutCurrent() {
		// currentActivity is read before anything is finished, so the top at call time is the one
		// kept; on an empty stack there is nothing to finish.
		finishAll(currentActivity(), null);
	}

	/**
	 * Finishes every activity that is not a MainActivity.
	 */
	public synchronized void popAllActivityWithOutMain() {
		finishAll(null, MainActivity.class);
	}

	public synchronized boolean containsMainActivity() {
		return contains(MainActivity.class);
	}

	public synchronized boolean containsStartActivity() {
		return contains(StartActivity.class);
	}

	public synchronized boolean containsRoomChatActivity() {
		return contains(RoomChatActivity.class);
	}

	public synchronized boolean containsTalkTopActivity() {
		return contains(TalkTopActivity.class);
	}

	/**
	 * Not synchronized itself; the private close it calls takes the lock.
	 */
	public void closePlayerActivity() {
		close(PlayerActivity.class);
	}

	public void closeAblumDetailsActivity() {
		close(AblumDetailsActivity.class);
	}

	public void closeMyPlayListActivity() {
		close(MyPlayListActivity.class);
	}

	public void closeArtistRecommendActivity() {
		close(ArtistRecommendActivity.class);
	}

	public void closeMRadioActivity() {
		close(MRadioActivity.class);
	}

	/**
	 * Unsynchronized; it relies on the public contains methods holding the lock.
	 */
	private boolean contains(Class<?> type) {
		for (Activity a : activityStack) {
			if (type.isInstance(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finishes and removes every activity of the given type.
	 */
	private synchronized void close(Class<?> type) {
		// Iterates over a copy, because removing from activityStack while looping over it would
		// throw ConcurrentModificationException.
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			if (type.isInstance(a)) {
				activityStack.remove(a);
				// Removed before finish, so a later popActivity for the same activity finds
				// nothing and changes nothing.
				a.finish();
			}
		}
	}

	/**
	 * Finishes and removes every activity except keep and the instances of keepType (either may
	 * be null).
	 */
	private void finishAll(Activity keep, Class<?> keepType) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			// keep is compared by identity; keepType also matches subclasses. Example: [Main,
			// Player, Chat] with keepType MainActivity finishes Player and Chat and leaves [Main].
			if (a != keep && (keepType == null || !keepType.isInstance(a))) {
				activityStack.remove(a);
				a.finish();
			}
		}
	}
}
