// Stand-in for the Facebook SDK 3 (Session): a sign-in stand-in. No Facebook server or login
// screen is reached. It signs nobody in until a test's own call names an account
// (Session.setTestAccount); while one is named, opening a session signs it in with a token made
// locally and the permissions asked for, and the callbacks run as after a real login. Without one,
// a login ends CLOSED_LOGIN_FAILED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/** Every behaviour signs in the same way here: no Facebook app or login page is involved. */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		/** No login activity is started, so no result comes back under this code. */
		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	/** The account a test named, as the "me" request answers it; null while nobody signs in. */
	private static JSONObject testAccount;
	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken = "";
	private JSONObject user;

	/**
	 * The context is ignored and no cached token is read, so a new session always starts CREATED;
	 * the SDK's constructor can load a cached token and start in CREATED_TOKEN_LOADED.
	 */
	public Session(Context context) {
	}

	/**
	 * Test hook: names the Facebook account that the next logins sign in as. Pass a null id to
	 * sign nobody in again.
	 */
	public static synchronized void setTestAccount(String id, String name, String email) {
		if (id == null) {
			testAccount = null;
			return;
		}
		try {
			testAccount = new JSONObject().put("id", id).put("name", name).put("email", email);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static synchronized JSONObject getTestAccount() {
		return testAccount;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new active session and opens it for reading. Without login UI it opens only a
	 * session whose token was loaded, which this stand-in never has, and then returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (!allowLoginUI) {
			return null;
		}
		session.open(new ArrayList<String>(), callback);
		return session;
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.permissions, openRequest.callback);
	}

	/** The login finishes after the caller returns, as a login screen would. */
	private void open(final List<String> requested, StatusCallback callback) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Cannot call open on a session in state " + state);
		}
		if (callback != null) {
			addCallback(callback);
		}
		// Callbacks go straight from CREATED to OPENED or CLOSED_LOGIN_FAILED here; the SDK's
		// session first reports OPENING.
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject account = getTestAccount();
				if (account == null) {
					changeState(SessionState.CLOSED_LOGIN_FAILED,
							new FacebookOperationCanceledException("Log in attempt aborted."));
				} else {
					user = account;
					accessToken = "local-" + UUID.randomUUID();
					permissions.addAll(requested);
					changeState(SessionState.OPENED, null);
				}
			}
		});
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Cannot request permissions on a session that is not open");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getTestAccount() == null || !isOpened()) {
					changeState(state, new FacebookOperationCanceledException("User canceled log in."));
					return;
				}
				for (String p : newPermissionsRequest.permissions) {
					if (!permissions.contains(p)) {
						permissions.add(p);
					}
				}
				changeState(SessionState.OPENED_TOKEN_UPDATED, null);
			}
		});
	}

	/** No login activity is started by this stand-in, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = "";
		permissions.clear();
		user = null;
		close();
	}

	public void close() {
		if (!state.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** The token, or "" when the session holds none. */
	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/** The signed-in account's Graph user, or null. */
	JSONObject getUser() {
		return isOpened() ? user : null;
	}
}
