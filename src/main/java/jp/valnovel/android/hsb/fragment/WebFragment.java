/*
 * Shows one address in a WebView built in code, with JavaScript on. The scheme is added in the
 * constructor, so loadUrl always gets an absolute address.
 */
package jp.valnovel.android.hsb.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page opened from a link in the pickup screen; a "hsbweb://" link carries the page's
 * address after the scheme.
 */
@SuppressLint("ValidFragment")
public class WebFragment extends BaseFragment {

	private String url;

	public WebFragment(String url) {
		// Links found in plain text can come without a scheme, e.g. "example.com/page".
		this.url = url.contains("://") ? url : "http://" + url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity is inherited from BaseFragment. A new WebView is built on every onCreateView,
		// so returning to the fragment loads the page again.
		WebView webview = new WebView(activity);
		webview.getSettings().setJavaScriptEnabled(true);
		// Links in the page open in this view rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);
		return webview;
	}
}
