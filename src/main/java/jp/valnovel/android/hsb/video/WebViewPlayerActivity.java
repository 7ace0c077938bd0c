/*
 * Shows a video in a WebView. The source URL comes from the launching intent or, when only a video
 * id is given, from a server detail request whose reply sets the URL and starts playback. Whenever
 * the window gains focus the URL is loaded, as a YouTube embed when an id can be extracted from it
 * and as the raw URL otherwise. A play-history request is sent for any given id, and the WebView
 * height follows the screen orientation.
 */
package jp.valnovel.android.hsb.video;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.MalformedURLException;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.CloudPlayerDetailResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;

public class WebViewPlayerActivity extends FragmentActivity {

	public static final String VIDEO_ID = "video_id";
	private String videoId;

	/**
	 * URL to play; null until it comes from the intent or from the detail response.
	 */
	private String urlS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview_player_layout);

		urlS = getIntent().getStringExtra("webview_url");

		videoId = getIntent().getStringExtra(VIDEO_ID);
		// History is recorded whenever an id is present, even if a URL was also supplied; the
		// detail lookup runs only when no URL was supplied.
		if (videoId != null) {
			addCloudPlayerHistory(videoId);
			if (urlS == null) {
				getCloudPlayerUrl(videoId);
			}
		}

		mWebView = (WebView) findViewById(R.id.webview_player);
		mWebView.setBackgroundColor(getResources().getColor(R.color.black));
		WebSettings settings = mWebView.getSettings();

		// Embedded players rely on DOM storage and JavaScript, so both are enabled.
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(false);

		settings.setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.setWebChromeClient(new WebChromeClient());

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded inside this WebView instead of being handed to
				// another app.
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On an SSL error the load is cancelled rather than continued.
				handler.cancel();
			}
		});
	}

	private static final String YOUTUBE_BASE = "https://www.youtube.com/embed/";

	private WebView mWebView;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Loading on focus reloads the video each time the window regains focus, for example when
		// the activity returns to the foreground.
		if (hasFocus) {
			play();
		}
	}

	private void play() {
		// Does nothing while urlS is null; the detail response calls play again once it is set. If
		// no id can be extracted, the raw URL is loaded instead.
		if (urlS != null) {
			try {

				mWebView.loadUrl(YOUTUBE_BASE + MATHelper.extractYoutubeId(urlS));
				MATLog.d(Valnovel_Test_P2.TAG, YOUTUBE_BASE + MATHelper.extractYoutubeId(urlS));

			} catch (MalformedURLException e) {
				e.printStackTrace();
				mWebView.loadUrl(urlS);
			}
		} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RelativeLayout.LayoutParams layout = null;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// show full screen(landscape)
			MATLog.d("", "+++ORIENTATION_LANDSCAPE+++");

			layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {

			MATLog.d("", "+++ORIENTATION_PORTRIT+++");

			// In portrait the view is 250 dp tall, converted to pixels, for example 750 px at
			// density 3.0; in landscape it fills the parent.
			int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

			layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixel);

		}

		// Both layouts are centred in the parent.
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);

		mWebView.setLayoutParams(layout);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.getSettings().setJavaScriptEnabled(true);

		// On pause, the loaded page is replaced by inline HTML holding one video element, which
		// unloads the previous page. The new client's onPageStarted runs a script that calls play
		// on the first video element.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				String javascript = "javascript:document.getElementsByTagName('video')[0].play();";
				mWebView.loadUrl(javascript);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

		});
		String url = "<video width=\"320\" height=\"240\" controls>" + "<source src=\"http://www.w3schools.com/html/NOT_A_MOVIE.mp4\" type=\"video/mp4\">" + "</video>";
		mWebView.loadData(url, "text/html", null);

	}

	private void addCloudPlayerHistory(String mVideoId) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("video_id", mVideoId);

		// The history call runs without a loading indicator and ignores its response.
		getData(new ResponseListener() {

			@Override
			public void onResponse(String result) {

			}
		}, "video/add_video_play_history", map, false);
	}

	private void getData(ResponseListener listener, String relUrl, HashMap<String, String> map, boolean showLoading) {
		DownloadTask d = new DownloadTask(this, listener, showLoading);
		// Runs a DownloadTask on the shared thread pool against the configured base URL plus
		// relUrl, passing the map encoded by mapParams2String as parameters.
		d.executeOnExecutor(BaseActivity.threadPool, MATConfig.URL.concat(relUrl), DownloadTask.mapParams2String(map));
	}

	class GetResponseHandler implements ResponseListener {

		@Override
		public void onResponse(String res) {
			CloudPlayerDetailResponse obj = (CloudPlayerDetailResponse) GsonUtils.string2Obj(res, CloudPlayerDetailResponse.class);
			if (obj != null) {
				// Only a parsed reply with OK status sets the URL and plays; all other replies are
				// ignored.
				if (obj.getStatus().equals(Response.STATUS_OK)) {
					urlS = obj.getVideo_url();
					play();
				}
			}
		}
	}

	private void getCloudPlayerUrl(String mVideoId) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("video_id", mVideoId);

		// Unlike the history call, this lookup shows a loading indicator.
		getData(new GetResponseHandler(), "video/detail", map, true);
	}

}
