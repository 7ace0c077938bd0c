/*
 * Shows one web page inside the app. The activity reads a title and a URL from its launch extras,
 * puts the title in the bar and installs a nested fragment. The fragment builds and configures the
 * WebView and loads that URL. It reads urlS and titleS straight from its host, so it works only
 * when attached to a WebViewActivity whose onCreate has already run. A back arrow in the page
 * layout walks the WebView history and is shown only while there is history to go back to.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MATLog;

public class WebViewActivity extends BackBaseActivity {

	/**
	 * Extra keys the caller puts into the launching Intent; onCreate reads both from getExtras.
	 */
	public final static String WEBVIEW_TITLE = "webview_title";
	public final static String WEBVIEW_URL = "webview_url";

	private WebViewFragment mfragment;
	private String urlS;
	private String titleS;
	private final String loading = "Loading...";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bd = getIntent().getExtras();

		rightButton.setVisibility(View.INVISIBLE);

		titleS = bd.getString(WEBVIEW_TITLE);
		urlS = bd.getString(WEBVIEW_URL);

		title.setText(titleS);
		MATLog.d("xxxxx", "load url=" + urlS);
		// The fragment is created only if it is not already set, and onCreate then always places
		// it in back_container.
		if (mfragment == null) {
			mfragment = new WebViewFragment();
		}
		replaceContent(R.id.back_container, mfragment);
	}

	@SuppressLint("ValidFragment")
	public static class WebViewFragment extends BaseFragment {
		private WebView mWebView;
		private ImageView iv_back;

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.valnovel_web_view, null);
			final WebViewActivity activity = (WebViewActivity) getActivity();

			iv_back = (ImageView) view.findViewById(R.id.webview_back);

			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The second canGoBack check runs after goBack, so the arrow matches the
					// history that is left. For example, with two pages in history one tap returns
					// to the first page and hides the arrow.
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					}
					if (mWebView.canGoBack()) {
						iv_back.setVisibility(View.VISIBLE);
					} else {
						iv_back.setVisibility(View.GONE);
					}
				}
			});

			// Starts hidden because a WebView that has just been created has no history yet.
			iv_back.setVisibility(View.GONE);

			mWebView = (WebView) view.findViewById(R.id.valnovel_web_view);
			WebSettings webSettings = mWebView.getSettings();
			// Wide viewport plus overview mode lay the page out at its own viewport width and zoom
			// it out to fit the screen.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setAppCacheEnabled(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setDomStorageEnabled(true);

			mWebView.setWebChromeClient(new WebChromeClient());

			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					// Runs at the start of every navigation, so the arrow also follows link clicks
					// and not only taps on the arrow.
					if (mWebView.canGoBack()) {
						iv_back.setVisibility(View.VISIBLE);
					} else {
						iv_back.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Puts the caller's title back after each page finishes, so the bar shows the
					// title passed in the Intent.
					activity.title.setText(activity.titleS);
					if (mWebView.canGoBack()) {
						iv_back.setVisibility(View.VISIBLE);
					} else {
						iv_back.setVisibility(View.GONE);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false keeps every link inside this WebView instead of handing it
					// to another app.
					return false;
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// On any certificate error the load is cancelled and the page is not shown.
					handler.cancel();
				}
			});
			// The URL comes from the host activity's field, which onCreate sets before it installs
			// this fragment.
			mWebView.loadUrl(activity.urlS);

			return view;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the cache, including disk files because of true, and the history before
			// destroy; the WebView must not be used after destroy.
			mWebView.clearCache(true);
			mWebView.clearHistory();

			mWebView.destroy();
		}

	}
}
