/*
 * Runs a Twitter sign-in or tweet page inside a WebView and reports the outcome to MyTwitter. The
 * page URL and a type code come from the Intent extras "url" and "type". shouldOverrideUrlLoading
 * inspects each navigation: a redirect to CALLBACK_URL that carries an oauth_verifier starts a
 * token exchange on a background thread, and the tweet-complete page gives the posted status id.
 * Both paths end in one main-thread handler that stores "TwitterSwitch" as "opened", passes the
 * type and message object to MyTwitter.callback, and finishes the activity.
 */
package jp.valnovel.android.hsb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.view.MATLoading;

import twitter4j.auth.AccessToken;

public class TWLoginActivity extends Activity {
    /**
     * A navigation whose URL contains this string is treated as the OAuth redirect.
     */
    private final String CALLBACK_URL = "http://callback.example/";
    /**
     * A navigation whose URL contains this address marks a finished tweet.
     */
    private final String COMMIT_COMPLETE = "https://twitter.com/intent/tweet/complete";
    protected MATLoading loading;

    @SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twiiter_accountoauth_login);
        WebView loginView = (WebView) findViewById(R.id.twitter_webView);
        loginView.getSettings().setJavaScriptEnabled(true);
        String url = this.getIntent().getStringExtra("url");
        // Set to -1 when the extra is absent, and passed unchanged to MyTwitter.callback.
        final int type = getIntent().getIntExtra("type", -1);
        MATLog.i("url", url);
        // Created on the main thread, so messages from the token thread are handled there before
        // finish() runs. The login path sends an empty message, so msg.obj is null in that case.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                DataStoreUtil.getInstance(TWLoginActivity.this).writeDataToDb("TwitterSwitch", "opened");
                MyTwitter.getInstance().callback(type, (String) msg.obj);
                finish();
            }
        };

        loading = new MATLoading(this);
        // Lets the user cancel the loading dialog that is shown while each page loads.
        loading.setEnableCancel(true);
        loginView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MATLog.i("twitter url", url);
                if (url.contains(CALLBACK_URL)) {
                    Uri uri = Uri.parse(url);
                    final String oauthVerifer = uri.getQueryParameter("oauth_verifier");
                    // Without a verifier the redirect is not intercepted and falls through to the
                    // default handling at the end.
                    if (!TextUtils.isEmpty(oauthVerifer)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Waits 100 ms before the exchange; if the sleep is
                                    // interrupted, the exception is only printed.
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The exchange runs off the UI thread; a null token sends no
                                // message, so the activity stays open.
                                AccessToken accessToken = MyTwitter.getInstance().getAccessToken(TWLoginActivity.this, oauthVerifer);
                                if (accessToken != null) {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        }).start();
                        // Returning true stops the WebView from loading the callback address.
                        return true;
                    }
                } else if (url.contains(COMMIT_COMPLETE)) {
                    String KEY = "latest_status_id=";
                    int index_start = url.indexOf(KEY);
                    Message msg = new Message();
                    msg.what = 1;
                    // Takes the text after the key up to the next '&', or to the end. For example,
                    // "...complete?latest_status_id=98765&lang=en" gives "98765". With no '&'
                    // after it, indexOf returns -1, which fails the length check, so the rest of
                    // the URL is used.
                    int tail = url.indexOf('&', index_start);
                    if (tail > KEY.length()) {
                        msg.obj = url.substring(index_start + KEY.length(), tail);
                    } else {
                        msg.obj = url.substring(index_start + KEY.length());
                    }
                    // The completion page itself still loads through the super call below.
                    handler.sendMessage(msg);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时不加载页面
                handler.cancel();
            }
        });
        loginView.loadUrl(url);
    }
}
