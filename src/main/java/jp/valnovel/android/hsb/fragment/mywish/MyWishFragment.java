/*
 * Shows the user's wish page in a styled WebView and lets the user share it. onCreateView wires
 * the views, starts a DataLoader request to the wish endpoint with the user's token, and shows a
 * one-time tutorial. The loader's reply reaches the handler, which parses the JSON into a
 * MyWishBean plus a caption and link in fb_params, then renders the detail HTML and reveals the
 * share button. The share button opens a popup whose choice sends fb_params to the activity's
 * share_msg or to Twitter.
 */
package jp.valnovel.android.hsb.fragment.mywish;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONObject;

public class MyWishFragment extends BaseFragment implements View.OnClickListener {

    private View contentView;
    private WebView contentTextView;
    private Button shareButton;
    /**
     * Endpoint read once in onCreateView for the data request.
     */
    private String url = MATConfig.MYWISH_TOP;
    private MyWishBean myWishBean;
    /**
     * Share parameters handed unchanged to whichever share route the popup picks; caption is
     * present only when detail was parsed, and link is added on every successful parse.
     */
    private LinkedHashMap<String, String> fb_params = new LinkedHashMap<>();

    /**
     * Holds the fields read from the response; the outer field stays null until a reply is parsed.
     */
    class MyWishBean {
        public String name;
        public String detail;
        public String share_flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.mywish_top_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.mywish_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent();
        // The reply comes back asynchronously through handler, so the views must be wired by
        // initComponent before this request starts.
        String params = getUserTokenInfo();
        DataLoader dataLoader = new DataLoader(activity, url, handler);
        dataLoader.execute(params);
        // The flag defaults to true, so the tutorial shows on the first visit and writing false
        // stops it on every later one.
        if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_mywish", true)) {
            TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.MYWISH_FIREST_OPEN);
            DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_mywish", false);
        }
        return contentView;
    }

    @SuppressWarnings("deprecation")
    private void setWebView(WebView wv) {

        final WebSettings webSettings = wv.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(20);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setDomStorageEnabled(true);

        // Before KitKat images are held back until the page has loaded; onPageFinished turns
        // loading back on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);

        } else {
            webSettings.setLoadsImagesAutomatically(false);

        }
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-enables image loading after the text is laid out, so pages that deferred
                // images fetch them now.
                view.getSettings().setLoadsImagesAutomatically(true);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });
        // Color 0 is fully transparent, so the white text sits on the layout's own background.
        wv.setBackgroundColor(0);

    }

    private void initComponent() {
        contentTextView = (WebView) contentView.findViewById(R.id.mywish_top_content);

        setWebView(contentTextView);
        shareButton = (Button) contentView.findViewById(R.id.mywish_yop_share_button);
        shareButton.setOnClickListener(this);
    }

    private void parseResult(String value) {
        try {
            JSONObject result = new JSONObject(value);
            if (result != null) {
                // TOP_IMAGE_URL is replaced only when the response carries a non-empty value.
                if (!MATHelper.isEmpty(result.getString("top_img_url"))) {
                    MATConfig.TOP_IMAGE_URL = result.getString("top_img_url");
                }
                // getString throws on a missing key, which ends parsing at that key and lands in
                // the empty catch.
                myWishBean = new MyWishBean();
                myWishBean.name = result.getString("name");
                myWishBean.detail = result.getString("detail");
                myWishBean.share_flag = result.getString("share_flag");
                MATConfig.artistName = result.getString("artist_name");

                // The caption is the plain text of the HTML detail, cut to 70 characters: a
                // 100-character text becomes its first 70 characters plus "...", 73 in all.
                if (myWishBean.detail != null) {
                    String temp = Html.fromHtml(myWishBean.detail).toString();
                    if (temp.length() > 70) {
                        fb_params.put("caption", temp.substring(0, 70) + "...");
                    } else {
                        fb_params.put("caption", temp);
                    }
                }


                fb_params.put("link", MATConfig.APP_URL);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Only MSG_SUCCESS with a non-empty payload updates the screen; other messages are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MATConfig.MSG_SUCCESS:
                    if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                        parseResult(String.valueOf(msg.obj));
                        inflateViewData();
                    }
                    break;

                default:
                    break;
            }
        };
    };

    private void inflateViewData() {
        // Runs after parseResult; with no parsed bean the page stays empty and the share button
        // keeps its hidden state.
        if (myWishBean != null && myWishBean.detail != null) {
            // Spaces outside tags become &nbsp; so that runs of spaces survive HTML whitespace
            // collapsing. The replacement contains no space, so repeating it changes nothing.
            myWishBean.detail = myWishBean.detail.replaceAll(" (?![^<]*>)", "&nbsp;");
            // The !important rules override any inline styling in detail, forcing 16px white text
            // with 32px lines and blue links.
            String htmlText = "<html><head>" + "<style type=\"text/css\">body,body *{font-size:16px!important;"
                            + "font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;" //修改字体样式
                            + "letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;" //修改文字间距和自动换行
                            + "color:#ffffff!important;}" + "body a{color:#72ACE3!important;}" + "</style></head>"
                            + "<body style='padding: 0; margin: 0;'>" + myWishBean.detail + "</body></html>";
            // A null base URL means relative links in detail have no base to resolve against.
            contentTextView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
            shareButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for every click, before the view id is checked.
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        switch (v.getId()) {
            case R.id.mywish_yop_share_button:

                ShareView view = new ShareView(activity, new Messageable() {

                    @Override
                    public void sendMessage(final int message) {
                        // The share is recorded for every callback value, including ones that
                        // match no case below.
                        shareHistory(MATConfig.SHARE_MYWISH, MATConfig.ARTIST_ID);
                        switch (message) {
                            // Value 0 hands fb_params to the hosting activity's share_msg;
                            // getActivity must be a BaseActivity.
                            case 0: {
                                ((BaseActivity) getActivity()).share_msg(fb_params);
                                break;
                            }
                            // Value 1 sends the same caption and link to Twitter.
                            case 1: {

                                MyTwitter.getInstance().twitter_share(activity, fb_params);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                SharePopupWindow.showSharePopup(v, view);
                break;
            default:
                break;
        }

    }
}
