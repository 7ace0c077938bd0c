package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.mediaplay.WebViewActivity;

/**
 * Opens web pages in the browser or in the app's web view.
 */

public class WebUtils {

    /**
     * showBrowser: shows the web page in the browser
     */
    public static void showBrowser(Context context, String urlStr) {
        //get url
        String url = null;
        // urlStr must not be null, since startsWith is called on it.
        if (!urlStr.startsWith("http://")
                && !urlStr.startsWith("https://")) {
            url = "http://" + urlStr;
        } else {
            url = urlStr;
        }
        //new action
        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        //set data
        it.setData(content_url);
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            // If no installed app can view the url, the error is only printed and the method
            // returns normally.
            e.printStackTrace();
        }
    }

    /**
     * gotoWebView: goes to the web view page
     */
    public static void gotoWebView(Context context, String title, String urlStr) {
        String url = null;
        // Same scheme handling as showBrowser, so both paths hand on the same url.
        if (!urlStr.startsWith("http://")
                && !urlStr.startsWith("https://")) {
            url = "http://" + urlStr;
        } else {
            url = urlStr;
        }
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("webview_title", title);
        // The title and the normalized url travel as string extras under these two keys.
        bundle.putString("webview_url", url);
        it.putExtras(bundle);
        // An explicit class target sends the intent straight to WebViewActivity without asking the
        // system for a handler.
        it.setClass(context, WebViewActivity.class);
        // No catch here, unlike showBrowser. overridePendingTransition has to follow startActivity
        // to apply to this transition, and the cast fails with ClassCastException when context
        // isn't an Activity.
        context.startActivity(it);
        ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.keep);
    }
}
