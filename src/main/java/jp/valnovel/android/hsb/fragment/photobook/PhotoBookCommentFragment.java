/*
 * Builds the comment page's address from three parts: PHOTOBOOK_COMMENT_LIST, the user's token
 * query from getUserTokenInfo, and the photo book id in the arguments. It loads that address in a
 * white WebView. open is the way to create it, since it puts the id into the arguments and adds
 * the fragment on top of the main screen. onResume and onDestroyView then show and hide the main
 * title bar around the fragment's view.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;

/**
 * The comment page of a photo book, served by the server at PHOTOBOOK_COMMENT_LIST for the user
 * and the photo book. It lies over the photo book's detail screen, which hides the main title bar,
 * so the bar is shown while the comments are.
 */
public class PhotoBookCommentFragment extends BaseFragment {

	/**
	 * Opens the comments of the photo book; callback runs when the user goes back from them.
	 */
	public static void open(BaseActivity activity, int photobookId, CallBackForBackKey callback) {
		// The activity must be a MainActivity; any other BaseActivity fails the cast below.
		PhotoBookCommentFragment fragment = new PhotoBookCommentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("photobook_id", photobookId);
		// The id travels in the arguments, which the framework keeps across re-creation, rather
		// than in a field.
		fragment.setArguments(bundle);
		fragment.setCallBackForBackKey(callback);
		((MainActivity) activity).addOnTop(fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is a fixed resource, the same for every photo book.
		title_res_id = R.string.photo_book_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webview = new WebView(activity);
		webview.setBackgroundColor(Color.WHITE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		// Example: for id 12 the address ends in "?<token query>&photobook_id=12", so
		// getUserTokenInfo has to give a query with no leading "?".
		webview.loadUrl(MATConfig.PHOTOBOOK_COMMENT_LIST + "?" + getUserTokenInfo() + "&photobook_id="
				+ getArguments().getInt("photobook_id"));
		return webview;
	}

	@Override
	public void onResume() {
		((MainActivity) activity).setTitleVisibility(true);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// The detail screen below has its own title bar.
		((MainActivity) activity).setTitleVisibility(false);
		super.onDestroyView();
	}
}
