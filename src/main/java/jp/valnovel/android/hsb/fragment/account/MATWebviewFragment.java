/*
 * Loads one server page into a WebView created on each onCreateView, with JavaScript on and a
 * white background. The title comes from the string resource stored in the inherited title_res_id
 * field.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valnovel.android.hsb.fragment.BaseFragment;

/**
 * A page of the server (FAQ, terms of use, privacy policy, trading terms) shown over the settings
 * screens, with its title in the host's title bar. The sign-up screens use
 * MATWebviewFragmentOnSingUp, which brings its own title bar.
 */
@SuppressLint("ValidFragment")
public class MATWebviewFragment extends BaseFragment {

	private String url;

	/**
	 * titleId is a string resource ID for the title; url is loaded as given.
	 */
	public MATWebviewFragment(int titleId, String url) {
		// Set in the constructor rather than in onCreate, so the title is known as soon as the
		// fragment is made.
		this.title_res_id = titleId;
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webview = new WebView(activity);
		// Opaque, as the fragment is added over the screen that opened it.
		webview.setBackgroundColor(Color.WHITE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Like the sign-up pages, a certificate error cancels the load.
				handler.cancel();
			}
		});
		// Unlike WebFragment, the url is neither checked nor completed with a scheme here.
		webview.loadUrl(url);
		return webview;
	}
}
