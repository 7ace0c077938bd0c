/*
 * Wraps the Facebook Android SDK session so an activity can fetch the signed-in user's profile,
 * post a feed story through a web dialog, or upload a PNG image. Each public entry point stores
 * its pending action and data in fields, then calls onClickLogin, which opens or reuses the active
 * session. The status callback then runs the stored action once the session reaches OPENED, or
 * after a permission request updates the token. The context is cast to Activity for login and
 * permission requests, and the host activity must forward onStart, onStop and onActivityResult so
 * the callback stays attached and login results reach the session.
 */
package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFacebook {

	public final static String OTHER_ARTIST = "other";

	public final static String FB_MESSAGE = "message";
	public final static String FB_REPLYID = "in_reply_tostatus_id";
	public final static String FB_NAME = "name";
	public final static String FB_DESCRIPTION = "description";
	public final static String FB_CAPTION = "caption";
	public final static String FB_LINK = "link";
	public final static String FB_PICTURE = "picture";
	public final static String FB_SOURCE = "source";
	public final static String FB_EMAIL = "fb_email";

	private final static String tag = "fb";
	/**
	 * Hashtag built from the configured artist name; it is appended to feed descriptions and to
	 * image messages.
	 */
	private final static String VALNOVEL = "#" + MATConfig.artistName;

	/**
	 * Codes stored in action_shareMsg; the status callback reads this field to pick which request
	 * to run once the session is usable.
	 */
	private interface FacebookAction {
		final int INVALID    = -1;
		final int EMAIL      = 0;
		final int SHARE_MSG  = 1;
		final int SHARE_IMAGE = 2;
	}
	/**
	 * The only permission asked for at login, and the set fetchPermission checks before the email
	 * and image paths run.
	 */
	private final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private HashMap<String, String> params;
	/**
	 * These three flags are set by fetchPermission when it sends a new permission request, so the
	 * callback knows which action to resume on OPENED_TOKEN_UPDATED.
	 */
	private boolean pendingEmailReauthorization = false;
	private boolean pendingPublishReauthorization = false;
	private boolean pendingPublishActionReauthorization = false;
	/**
	 * Set by each public entry point and reset only by getEmail, so after a share this value stays
	 * in place for later OPENED callbacks.
	 */
	private int action_shareMsg = FacebookAction.INVALID;
	/**
	 * Given to login and permission requests; onActivityResult forwards only results carrying this
	 * code or the SDK default code.
	 */
	private final int REQUEST_CODE_FB            = 4000;
	/**
	 * Held from fb_shareImage until the status callback hands it to uploadImage.
	 */
	Bitmap bitmap = null;
	private Context context = null;
	private UserInfoCallback emailCallback;


	/**
	 * talk back after login or logout.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {


		@Override
		public void call(Session session, SessionState state, Exception exception) {
			MATLog.i(tag, "fb status callback : " + state.name());
			// OPENED dispatches on the stored action. The later branches handle
			// OPENED_TOKEN_UPDATED and are checked in order: publish, then email, then image. If
			// several flags are set, only the first matching one runs.
			if (state.equals(SessionState.OPENED)) {	//login success		
				if (action_shareMsg == FacebookAction.SHARE_MSG) {
					shareMsg();
				} else if(action_shareMsg == FacebookAction.EMAIL) {
					getEmail();
				} else if (action_shareMsg == FacebookAction.SHARE_IMAGE) {
					uploadImage(bitmap);
				}
			} else if (pendingPublishReauthorization 
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				shareMsg();
			} else if (pendingEmailReauthorization 
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				getEmail();
			} else if (pendingPublishActionReauthorization  && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				uploadImage(bitmap);
			}
		}

	}

	/**
	 * SUPPRESS_SSO makes login go through the web dialog instead of the installed Facebook app;
	 * publish_actions and the shared callback are attached to every request built here.
	 */
	private Session.OpenRequest getRequest() {
		Session.OpenRequest request = new Session.OpenRequest((Activity)context);
		request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		request.setPermissions(PERMISSIONS);
		request.setCallback(statusCallback);
		return request;
	}

	public MyFacebook(Context c) {
		context = c;
	}

	/**
	 * Creates and registers a new session only when none is active. If that session loaded a
	 * cached token (CREATED_TOKEN_LOADED), it is opened at once, which fires the status callback.
	 */
	private Session init() {
		Session activeSession = Session.getActiveSession();
		if(activeSession == null || activeSession.getAccessToken() == "") {
			activeSession = new Session(context);

			Session.setActiveSession(activeSession);

			MATLog.d(tag, "fb session state : " + activeSession.getState());
			if (activeSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

				activeSession.openForPublish(getRequest());
			}
		}
		return activeSession;
	}
	
	
	/**
	 * Receives the profile and the session's access token after the me request succeeds.
	 */
	public static interface UserInfoCallback {

		public void obtainUserInfo(GraphUser user, String sessionToken);

	}
	
	/**
	 * Only records the callback and starts login; the result arrives later through obtainUserInfo.
	 */
	public void fb_getEmail(UserInfoCallback callback) {
		action_shareMsg = FacebookAction.EMAIL;
		emailCallback = callback;
		onClickLogin();
	}
	/**
	 * Stores only the bitmap and the message, then starts login; the upload itself runs from the
	 * status callback.
	 */
	public void fb_shareImage(Bitmap result, String artist, String msg) {
		
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_SNS);
		
		action_shareMsg = FacebookAction.SHARE_IMAGE;
		bitmap = result;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(MyFacebook.FB_MESSAGE,  msg);
		this.params = params;
		onClickLogin();
	}

	/**
	 * Keeps the caller's map itself, which shareMsg reads later.
	 */
	public void fb_shareMsg(HashMap<String,String> params) {
		
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_SNS);
		
		MATLog.d(tag, "fb share msg.");
		
		action_shareMsg = FacebookAction.SHARE_MSG;
		this.params = params;
		onClickLogin();
	}

	/**
	 * Also requests user info, so emailCallback and the stored name are refreshed on each share.
	 * Only keys present in params are copied into the dialog bundle.
	 */
	private void shareMsg() {
		Session session = Session.getActiveSession();
		if( session!=null ) {
			obtainUserInfo(session);
			pendingPublishReauthorization = false;
			Bundle postParams = new Bundle();

			if(params.get(MyFacebook.FB_NAME)!=null) {
				postParams.putString(MyFacebook.FB_NAME, params.get(MyFacebook.FB_NAME));
			}
			if(params.get(MyFacebook.FB_CAPTION)!=null) {
				postParams.putString(MyFacebook.FB_CAPTION, params.get(MyFacebook.FB_CAPTION));
			}
			// With a description and no OTHER_ARTIST key, each newline becomes "<center></center>"
			// and the hashtag follows one more separator, e.g. "A\nB" gives
			// "A<center></center>B<center></center>" + VALNOVEL. With OTHER_ARTIST present, the
			// text passes through unchanged. With no description, the hashtag alone is used.
			if(null!=params.get(MyFacebook.FB_DESCRIPTION)) {
				if(params.get(MyFacebook.OTHER_ARTIST) == null) {
					postParams.putString(MyFacebook.FB_DESCRIPTION, 
							(params.get(MyFacebook.FB_DESCRIPTION).replace("\n", "<center></center>")) 
							+ "<center></center>"
							+ VALNOVEL);

				}else {
					postParams.putString(MyFacebook.FB_DESCRIPTION, 
							params.get(MyFacebook.FB_DESCRIPTION));
				}
			}else {
				postParams.putString(MyFacebook.FB_DESCRIPTION, VALNOVEL);
			}
			// Uses isEmpty, so an empty picture URL is dropped, while the other keys are skipped
			// only when null.
			if(!TextUtils.isEmpty(params.get(MyFacebook.FB_PICTURE))) {
				postParams.putString(MyFacebook.FB_PICTURE, params.get(MyFacebook.FB_PICTURE));
			}
			if(params.get(MyFacebook.FB_LINK)!=null) {
				postParams.putString(MyFacebook.FB_LINK, params.get(MyFacebook.FB_LINK));
			}
			if(params.get(MyFacebook.FB_SOURCE)!=null) {
				postParams.putString(MyFacebook.FB_SOURCE, params.get(MyFacebook.FB_SOURCE));
			}

			if(postParams!=null) {
				
				final WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context,
						Session.getActiveSession(), 
						postParams)).build();
				

				// The listener dismisses the dialog first. It toasts "cancelled" when there is no
				// post_id or when the user cancels, and an error for any other failure; a
				// successful post shows nothing.
				feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						
						if (feedDialog != null && feedDialog.isShowing()) {
							feedDialog.dismiss();
						}

						if (error == null) {
							// No post id means the story was not posted.
							final String postId = values.getString("post_id");
							if (postId == null) {
								Toast.makeText(context.getApplicationContext(), 
										"Publish cancelled", 
										Toast.LENGTH_SHORT).show();
							} 
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(context.getApplicationContext(), 
									"Publish cancelled", 
									Toast.LENGTH_SHORT).show();
						} else {
							// Generic, ex: network error
							Toast.makeText(context.getApplicationContext(), 
									"Error posting story", 
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				feedDialog.show();
			}
		}
	}

	private void resetAction() {
		action_shareMsg = FacebookAction.INVALID;
	}

	/**
	 * A session that is neither opened nor closed, such as a fresh CREATED one, is opened for
	 * publish; the EMAIL path also tags the request with REQUEST_CODE_FB. Otherwise control passes
	 * to Session.openActiveSession with the login UI allowed and the same callback.
	 */
	private void onClickLogin() {
		Session activeSession = Session.getActiveSession();

		if(activeSession==null || activeSession.getAccessToken()=="") {
			activeSession = init();
		}

		if (!activeSession.isOpened() && !activeSession.isClosed()) {
			if (action_shareMsg == FacebookAction.EMAIL) {
				activeSession.openForPublish(getRequest()
						.setCallback(statusCallback)
						.setRequestCode(REQUEST_CODE_FB));
			} else {
				activeSession.openForPublish(getRequest());
			}
		} else {
			Session.openActiveSession((Activity)context, true, statusCallback);
		}
		
	}

	/**
	 * Removes the stored FB_EMAIL entry and clears WebView cookies, which is where the web-based
	 * login keeps its sign-in, before closing the session and clearing its token.
	 */
	public void onClickLogout() {
		Session activeSession = Session.getActiveSession();

		if(activeSession == null) {
			activeSession = init();
		}
		
		if (!activeSession.isClosed()) {
		
			DataStoreUtil.getInstance(context).removeDataFromDb(FB_EMAIL);
			clearCookies();
			activeSession.closeAndClearTokenInformation();
			activeSession.close();
		}
	}
	
	/**
	 * An empty subset returns true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when there is no session or the session already holds every target permission.
	 * Otherwise it sets the pending flag for the current action, requests the permissions, and
	 * returns false, so the caller stops and the work resumes from the status callback.
	 */
	private boolean fetchPermission(List<String> targetPermission) {
		Session activeSession = Session.getActiveSession();

		boolean hasFBPermission = false;
		if(activeSession!=null) {
			List<String> permission = activeSession.getPermissions();
			if (!isSubsetOf(targetPermission, permission)) {
				switch (action_shareMsg) {
					case FacebookAction.EMAIL:
						pendingEmailReauthorization = true;
						break;
					case FacebookAction.SHARE_MSG:
						pendingPublishReauthorization = true;
						break;
					case FacebookAction.SHARE_IMAGE:
						pendingPublishActionReauthorization = true;
						break;
					default:
						break;
				}
				
				Session.NewPermissionsRequest permissionRequest = 
						new Session.NewPermissionsRequest((Activity)context, targetPermission);
				permissionRequest.setRequestCode(REQUEST_CODE_FB);
				activeSession.requestNewPublishPermissions(permissionRequest);
				hasFBPermission = true;
			}
		}
		return !hasFBPermission;
	}

	/**
	 * This is the only path that clears action_shareMsg.
	 */
	private void getEmail() {
		
		if (fetchPermission(PERMISSIONS)) {
			Session activeSession = Session.getActiveSession();
			
			if (activeSession != null) {
				pendingEmailReauthorization = false;
				obtainUserInfo(activeSession);
				resetAction();
			}
		}
	}
	

	/**
	 * Runs asynchronously. On error it toasts the SDK message; otherwise it passes the user and
	 * token to emailCallback when one is set, and stores the user's name under FB_EMAIL, or " "
	 * when the name is null.
	 */
	private void obtainUserInfo(final Session session) {

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (response.getError() != null) {
					Toast.makeText(context.getApplicationContext(), response.getError().getErrorMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					if (emailCallback != null) {
						emailCallback.obtainUserInfo(user, session.getAccessToken());
					}
					if (user != null) {
						MATLog.d(tag, "use info : " + user.toString());
						DataStoreUtil.getInstance(context).writeDataToDb(FB_EMAIL, user.getName() == null ? " " : user.getName());
					}
				}
			}

		});
		request.executeAsync();
	}

	/**
	 * The callback is attached while the activity is started and removed in onStop, so state
	 * changes arrive only while it is visible.
	 */
	public void onStart() {
		MATLog.d(tag, "fb start." + statusCallback.toString());
		Session acitveSession = Session.getActiveSession();
		if(acitveSession != null) {
			acitveSession.addCallback(statusCallback);
		}

	}

	public void onStop() {
		MATLog.d(tag, "fb stop");
		Session activeSession = Session.getActiveSession();
		if( activeSession != null ) {
			activeSession.removeCallback(statusCallback);
		}
	}
	

	/**
	 * Login and permission screens return through the activity, and the session cannot complete
	 * without this forwarding.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == REQUEST_CODE_FB || requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {

			MATLog.d(tag, "fb onActivityResult");
			Session activeSession = Session.getActiveSession();
			if(activeSession!=null) {
				activeSession.onActivityResult((Activity)context, requestCode, resultCode, data);
			}	
		}
	}
	
	public void clearCookies() {
		// createInstance must run before CookieManager is used on older Android releases.
		CookieSyncManager.createInstance(context);   
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	public void uploadImage(Bitmap bitmap) {
				
		if (fetchPermission(PERMISSIONS)) {
			Session activeSession = Session.getActiveSession();
			
			if (activeSession != null) {
				
				// The callback only logs; an "id" in the response JSON marks a successful upload.
				Request.Callback callback = new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if(error != null) {
							MATLog.i(tag, error.getErrorMessage());
						}else {
							MATLog.d(tag, "fb response data : " + response.toString());
							
							GraphObject object = response.getGraphObject();
							if(object==null) {
								MATLog.d(tag, "fb response null");
							}else {
								JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
								String id = null;
								try {
									id = jsonObject.getString("id");
								} catch (JSONException e) {
									MATLog.i(tag,"JSON error "+ e.getMessage());
								}
								if( id != null ) {
									MATLog.d("", "fb submit successed.");
								}
							}
						}
					}
					
				};
				
				Bundle postParams = new Bundle();
				StringBuffer msgPost  = new StringBuffer();
				msgPost.append(params.get(MyFacebook.FB_MESSAGE));
				// The final message is the caller's text, a newline, the app URL, a newline, then
				// the hashtag.
				msgPost.append("\n" + MATConfig.APP_URL + "\n");
				msgPost.append(VALNOVEL);
				postParams.putString(MyFacebook.FB_MESSAGE, msgPost.toString());
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100 , baos);
				byte[] b = baos.toByteArray(); 
				
				if(null != b) {
					postParams.putByteArray("source", b);
				}
				
				Request uploadRequest;
				if(null == b) {
					uploadRequest = new Request(Session.getActiveSession(), "me/feed", postParams,
							HttpMethod.POST, callback);
				}else {
					// Image bytes sent as "source" to me/photos post the picture with the message
					// as its caption.
					uploadRequest = new Request(Session.getActiveSession(), "me/photos", postParams,
							HttpMethod.POST, callback);
				}
				
				
				// Runs the request in the background rather than on the UI thread.
				RequestAsyncTask uploadTask = new RequestAsyncTask(uploadRequest);
				uploadTask.execute();
			}
		}
		
	}

}
