/*
 * Common base for the app's activities. It registers each instance with ScreenManager from
 * onCreate to onDestroy, records a home_click flag on pause and resume, and hides the keyboard
 * when a touch ends outside a focused text field. One static thread pool runs the DownloadTask
 * requests that getData, getData2 and postData send to MATConfig.URL. A MyFacebook helper is
 * created lazily by the sharing, email and logout methods and then receives start, stop and
 * activity-result callbacks. Volume keys adjust the music stream and publish the new level.
 */
package jp.valnovel.android.hsb.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.valnovel.android.hsb.CheckReleased;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.ArtistRecommendActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MyPlayListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyFacebook;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.MATLoading;

/**
 * 所有activity的父类，这个activity主要负责一些activity的初始化和cleanup等操作
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Returned by getHandler; it is bound to the thread that constructs the activity.
	 */
	private Handler handler = new Handler();
	/**
	 * picture_url and mparams are set by share_with_img and read later by the share task; mparams
	 * is also the text shared when no image can be fetched.
	 */
	private String picture_url = null;
	private HashMap<String, String> mparams = null;
	/**
	 * Filled with the display metrics in onCreate, but only when checkReleased lets creation
	 * continue.
	 */
	public DisplayMetrics dm = new DisplayMetrics();

	
	public ThemeHelper getThemeHelper() {
		return ThemeHelper.getInstance();
	}

	protected FragmentManager mFragmentManager = null;
	private static final int KEEP_ALIVE = 1;
	private static final int CORE_POOL_SIZE = 4;
	private static final int MAXIMUM_POOL_SIZE = 4;
	/**
	 * The queue is unbounded, so while the pool runs, extra requests wait in line instead of being
	 * rejected, and at most four run at once.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue =
			new LinkedBlockingQueue<Runnable>();
	private static final RejectedExecutionHandler rhandler = new ThreadPoolExecutor.DiscardOldestPolicy();
	
	/**
	 * Static, so a single pool serves every activity.
	 */
	public static final ThreadPoolExecutor threadPool =
			new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
					KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue,rhandler);
	protected boolean isInNearlyMode = false;

	public boolean isInNearlyMode() {
		return isInNearlyMode;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pushed before anything else and popped in onDestroy, so ScreenManager holds each
		// instance for its whole life.
		ScreenManager.getScreenManager().pushActivity(BaseActivity.this);
		// super.onCreate and the metrics lookup run only when checkReleased returns false. The
		// bundle it checks carries the status entry written in onSaveInstanceState.
		if(!CheckReleased.checkReleased(this, savedInstanceState)){
			super.onCreate(savedInstanceState);
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every saved state gets this marker, so a recreated activity always passes a bundle whose
		// status is release_app to checkReleased.
		outState.putString("status", "release_app");
	}
	// FB
	protected MyFacebook facebook;

	/**
	 * Fetches the image at picture_url off the main thread and shares it. When the URL is empty or
	 * the download or decode fails, it shares the stored text parameters instead. A loading dialog
	 * stays up from onPreExecute to onPostExecute.
	 */
	private class FaceBookSendMessageAsyncTask extends AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap btm = null;
			try {
				if (!TextUtils.isEmpty(params[0])) {
					InputStream is = getInputStreamFromUrl(params[0]);
					btm = InputStream2Bitmap(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return btm;
		}
		
		/**
		 * Any status other than 200, and any exception, is printed and yields null; the connect
		 * timeout is ten seconds.
		 */
		private InputStream getInputStreamFromUrl(String url_data) {
			InputStream is = null;
			try {
				URL url = new URL(url_data);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				if (httpConn != null) {
					httpConn.setConnectTimeout(10000);
					httpConn.setRequestMethod("GET");
					int code = httpConn.getResponseCode();
					if (code == 200) {
						is = httpConn.getInputStream();
					} else {
						throw new Exception("request failure");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return is;
		}
		private Bitmap InputStream2Bitmap(InputStream is) {
			// A null stream or undecodable data gives a null bitmap, which onPostExecute treats as
			// the text-only case.
			return BitmapFactory.decodeStream(is);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (mloading.isShowing()) {
				mloading.dismiss();
			}
			if (result != null) {
				facebook.fb_shareImage(result, null, "");
			} else {
				facebook.fb_shareMsg(mparams);
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created once per activity and reused by later shares.
			if (mloading == null) {
				mloading = new MATLoading(BaseActivity.this);
				mloading.setEnableCancel(true);
			}
			mloading.show();
		}
	}

	protected MATLoading mloading;

	protected void initFacebook() {
		facebook = new MyFacebook(this);
	}

	public void share_msg(HashMap<String, String> params) {
		// share_msg, fetch_fb_email and facebookLogout all create the helper on first use, so
		// callers need no setup.
		if (facebook == null) {
			initFacebook();
		}
		facebook.fb_shareMsg(params);
	}

	public void share_with_img(HashMap<String, String> params) {
		if (facebook == null) {
			initFacebook();
		}
		// Both fields are set before execute so the task can fall back to these params. A second
		// share started before the first finishes overwrites them.
		picture_url = params.get("picture");
		mparams = params;
		new FaceBookSendMessageAsyncTask().execute(picture_url);
	}

	public void fetch_fb_email(MyFacebook.UserInfoCallback callback) {
		if (facebook == null) {
			initFacebook();
		}
		facebook.fb_getEmail(callback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Lifecycle forwarding happens only once one of the Facebook methods has created the
		// helper.
		if (facebook != null) {
			facebook.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (facebook != null) {
			facebook.onStop();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (facebook != null) {
			facebook.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		// home_click is cleared whenever a BaseActivity resumes and set again in onPause, so a
		// true value means none has resumed since the last pause.
		DataStoreUtil.getInstance(BaseActivity.this).setDataBooleanDb("home_click",false);
		MATLog.i(Valnovel_Test_P2.TAG, "on resume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		DataStoreUtil.getInstance(BaseActivity.this).setDataBooleanDb("home_click",true);
		MATLog.i(Valnovel_Test_P2.TAG, "maybe home_click");
		super.onPause();
	}

	public void facebookLogout() {
		if (facebook == null) {
			initFacebook();
		}
		facebook.onClickLogout();
	}

	public Handler getHandler() {
		return handler;
	}

	public FragmentManager getMemFragmentManager() {
		// Caches the framework FragmentManager, not the support one that getSupportFragmentManager
		// returns.
		if (mFragmentManager == null) {
			mFragmentManager = getFragmentManager();
		}
		return mFragmentManager;
	}

	public void exitApplication() {
		MATHelper.exitApplication(this);
	}

	/**
	 * Builds the URL as MATConfig.URL followed by methodName, flattens params with
	 * mapParams2String, and also passes isErrorDialog to DownloadTask.
	 */
	public void getData2(ResponseListener listener, String methodName, HashMap<String, String> params,boolean isErrorDialog) {
		DownloadTask task = new DownloadTask(this, listener, true,isErrorDialog);
		task.executeOnExecutor(threadPool, MATConfig.URL.concat(methodName), DownloadTask.mapParams2String(params));
	}
	
	public void getData(ResponseListener listener, String methodName, HashMap<String, String> params) {
		// Passes true for the flag that the other overload exposes as autoStopGif.
		DownloadTask task = new DownloadTask(BaseActivity.this, listener, true);
		task.executeOnExecutor(threadPool, MATConfig.URL.concat(methodName), DownloadTask.mapParams2String(params));
	}

	public void getData(ResponseListener listener, String methodName, HashMap<String, String> params,
			boolean autoStopGif) {
		DownloadTask task = new DownloadTask(BaseActivity.this, listener, autoStopGif);
		task.executeOnExecutor(threadPool, MATConfig.URL.concat(methodName), DownloadTask.mapParams2String(params));
	}

	public void postData(ResponseListener listener, String methodName, HashMap<String, String> params) {
		DownloadTask task = new DownloadTask(BaseActivity.this, listener, true);
		// Same request path as getData, switched to POST before execution.
		task.setPost(true);
		task.executeOnExecutor(threadPool, MATConfig.URL.concat(methodName), DownloadTask.mapParams2String(params));
	}

	public void postData(ResponseListener listener, String methodName, HashMap<String, String> params,
			boolean autoStopGif) {
		DownloadTask task = new DownloadTask(BaseActivity.this, listener, autoStopGif);
		task.setPost(true);
		task.executeOnExecutor(threadPool, MATConfig.URL.concat(methodName), DownloadTask.mapParams2String(params));
	}
	//cleanViews方法主要是清理Acitivyt中一些重量级的View
	@Override
	protected void onDestroy() {
		// cleanViews runs before the instance leaves the ScreenManager stack and before
		// super.onDestroy.
		cleanViews();
		ScreenManager.getScreenManager().popActivity(BaseActivity.this);
		super.onDestroy();
	}

	/**
	 * Empty hook for subclasses that hold heavy views.
	 */
	protected void cleanViews(){
		
	}
	public void dealRightClicked(){
		//判断是否有歌曲
		Playlist mPlaylist = Valnovel_Test_P2.getInstance()
				.getPlayerEngineInterface().getPlaylist();
		// With nothing queued, the user is sent to the album list unless the top screen is already
		// one of the four music-browsing screens, in which case nothing happens. With a playlist,
		// the player opens with a null playlist argument.
		if (mPlaylist == null || mPlaylist.isEmpty()) {
			Activity topAct = ScreenManager.getScreenManager()
					.currentActivity();
			//判断顶层是否为AblumListActivity，AblumDetailsActivity，MyPlayListActivity或ArtistRecommendActivity，如果不是，就转AblumListActivity
			if (!((topAct instanceof AblumListActivity)
					|| (topAct instanceof AblumDetailsActivity)
					|| (topAct instanceof MyPlayListActivity) || (topAct instanceof ArtistRecommendActivity))) {
				Intent intent = new Intent(BaseActivity.this, AblumListActivity.class);
				startActivity(intent);
			}
		} else {
			PlayerActivity.launch(BaseActivity.this, null);
		}
	}
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
	     // Only the end of a touch is checked, and the event is always passed to super afterwards,
	     // so the tap still reaches its target.
	     if (ev.getAction() == MotionEvent.ACTION_UP) {
	    	 
	         View v = getCurrentFocus();
	         if (isShouldHideInput(v, ev)) 
	         { 
	             hideSoftInput(v);
	         }
	     }
	     return super.dispatchTouchEvent(ev);
	 }
	 
	 /**
	  * True only when the focused view is an EditText and the touch lies outside its window
	  * bounds. The bounds are strict: with left 100 and width 200, x 150 is inside, while x 100 or
	  * 300 counts as outside and hides the keyboard.
	  */
	 private boolean isShouldHideInput(View v, MotionEvent event) 
	 {
	     if (v != null && (v instanceof EditText)) 
	     {
	         int[] leftTop = { 0, 0 };
	         //获取输入框当前的location位置
	         v.getLocationInWindow(leftTop);
	         int left = leftTop[0];
	         int top = leftTop[1];
	         int bottom = top + v.getHeight();
	         int right = left + v.getWidth();
	         int px = (int) event.getX();
	         int py = (int) event.getY();
	         if (px > left && px < right
	                 && py > top && py < bottom) 
	         {
	             // 点击的是输入框区域，保留点击EditText的事件
	             return false;
	         } else {
	             return true;
	         }
	     }
	     return false;
	 }
	 
	 private void hideSoftInput(View view)
	 {
	     if (view != null) 
	     {
	         InputMethodManager input_method  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	         input_method.hideSoftInputFromWindow(view.getWindowToken(), 2);
	     }
	 }
	 
	 
	/**
	 * Volume keys adjust the music stream here and are consumed; other keys are passed on to
	 * super, whose result is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
			//音量up
			setVolume(true);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			//音量down
			setVolume(false);
			return true;
		default:
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Changes music volume by one step with a feedback sound and the volume panel, stores the
	 * new level in PlayerActivity.currentVolume and sends a local "volume_notify" broadcast.
	 */
	private void setVolume(boolean isUp){
		// The intent carries no extras; the new level travels through the static
		// PlayerActivity.currentVolume.
		Intent mVolumeBroadcast = new Intent("volume_notify");
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if(isUp){
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
		}else{
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
		}
		// Read after the adjustment, so it holds the level that results from this key press.
		PlayerActivity.currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(
				mVolumeBroadcast);
	}

}
