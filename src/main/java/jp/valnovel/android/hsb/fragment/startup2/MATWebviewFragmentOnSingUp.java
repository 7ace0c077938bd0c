/*
 * Shows a web page during sign up, with a title taken from a string resource and a back button
 * that acts like the system Back key. The title id and URL are given at construction. Each
 * onCreateView loads the URL with JavaScript enabled and a transparent background.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class MATWebviewFragmentOnSingUp extends Fragment {

	private int title_res_id;
	private String url;

	public MATWebviewFragmentOnSingUp(int titleId, String url) {
		super();
		this.title_res_id = titleId;
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.webview_fragment_layout_singup, container, false);
		((TextView) contentView.findViewById(R.id.title_text))
				.setText(title_res_id);
		contentView.findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});

		WebView webview = (WebView) contentView.findViewById(R.id.webview);
		webview.loadUrl(url);
		// Color 0 is fully transparent, so the layout background shows behind the page.
		webview.setBackgroundColor(0);
		webview.getSettings().setJavaScriptEnabled(true);
		// Any SSL certificate error cancels that load instead of proceeding with it.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
		TouchDismissUtil.dismissTouchEvent(contentView);

		return contentView;
	}
}
