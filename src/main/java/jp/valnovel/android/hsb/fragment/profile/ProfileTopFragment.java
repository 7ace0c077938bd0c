/*
 * Builds the artist profile screen from one JSON reply. The screen shows like, fan and shake
 * counts, a calorie figure derived from shakes, the artist name, an HTML biography, optional
 * embedded video and audio pages, and rows that link out. onCreateView starts a DataLoader whose
 * reply arrives on handler; parseResult fills bean and fb_params, then inflateViewData pushes bean
 * into the views and does nothing while bean is null. The scroll offset y is saved when the
 * discography area is tapped and is reapplied shortly after the view is rebuilt. onClick routes
 * the share button, the discography area and four link rows, and the share choices reuse the
 * fb_params filled during parsing.
 */
package jp.valnovel.android.hsb.fragment.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.VideoViewActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONObject;

public class ProfileTopFragment extends BaseFragment implements View.OnClickListener
{
    private String url = MATConfig.PROFILE_TOP;
    private View contentView;
    private ProfileTopBean bean;
    private DTextView kcalView;
    private TextView artistNameView;
    private WebView detailView;
    private Button shareButton;
    private MyRemoteImageView topImageView;
    private TextView likeView;
    private TextView fanView;
    private DTextView shakeView;
    private WebView webView;
    private WebView audioWebView;
    private LinearLayout discographyLayout;
    private LinearLayout youtubeLayout;
    private LinearLayout soundCloudLayout;
    private LinearLayout officalWebsiteLayout;
    private LinearLayout wikipediaLayout;
    private View curtainView;
    /**
     * Scroll offset of the scroll view, captured before opening the discography list and applied
     * 50 ms after onCreateView; it stays 0 until the first capture.
     */
    private int y = 0;
    /**
     * Share parameters: link is the video URL, else the audio URL, else the app URL, and source is
     * always the app URL. Repeated parses overwrite both keys.
     */
    private LinkedHashMap<String, String> fb_params = new LinkedHashMap<String, String>();
    /**
     * Set only when bean has a video URL; WebViewTouch checks it to decide whether to take over
     * touches.
     */
    private String youtubeUrl = null;
    /**
     * Groups digits in threes with the locale's grouping separator, e.g. 1234567 becomes
     * "1,234,567" in an English locale.
     */
    private NumberFormat formater = new DecimalFormat("###,###");
    private ScrollView sv;
    
    /**
     * Bound to the looper of the thread that constructs the fragment; only a success message with
     * non-empty text updates the screen.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // 2000: data loaded successfully
            if (msg.what == MATConfig.MSG_SUCCESS)
            {
                if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString()))
                {
                    // Parsing must come first: inflateViewData reads the bean that parseResult
                    // creates.
                    parseResult(msg.obj.toString());
                    inflateViewData();
                }
            }
            return false;
        }
    });
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.profile_top_title;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Counterpart to the start call made on this view in inflateViewData, run as the view
        // hierarchy is torn down.
        topImageView.clean();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.profile_top_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent();
        String params = getUserTokenInfo();
        // The result comes back through handler, not as a return value; the posted scroll below
        // shares the same handler and looper.
        DataLoader loader = new DataLoader(activity, url, handler);
        loader.setUseCahce(true);
        loader.execute(params);
        // Runs after this method has returned, restoring the offset saved in y; before any save it
        // scrolls to the top.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                sv.scrollTo(0, y);
            }
        }, 50);
        // Shows the tutorial on the first open only: the flag reads as true when absent and is
        // stored as false immediately after.
        if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_profile", true))
        {
            TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.PROFILE_FIREST_OPEN);
            DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_profile", false);
        }
        return contentView;
    }
    
    private void initComponent()
    {
        TouchDismissUtil.dismissTouchEvent(contentView.findViewById(R.id.sound_header));
        TouchDismissUtil.dismissTouchEvent(contentView.findViewById(R.id.youtobe_header));
        kcalView = (DTextView) contentView.findViewById(R.id.shake_kcal_number);
        DTextView textView = (DTextView) contentView.findViewById(R.id.shake_kcal_label);
        // The label is rendered in italics through the HTML i tag.
        textView.setText(Html.fromHtml("<i>Kcal</i>"));
        artistNameView = (TextView) contentView.findViewById(R.id.profile_top_artistname);
        detailView = (WebView) contentView.findViewById(R.id.profile_top_detail);
        // setWebView also installs detailView's own client, separate from the one the video view
        // uses.
        setWebView(detailView);
        shareButton = (Button) contentView.findViewById(R.id.profile_top_share);
        shareButton.setOnClickListener(this);
        topImageView = (MyRemoteImageView) contentView.findViewById(R.id.profile_top_img);
        topImageView.setScaleType(ImageView.ScaleType.MATRIX);
        likeView = (TextView) contentView.findViewById(R.id.profile_top_likes);
        fanView = (TextView) contentView.findViewById(R.id.profile_top_fans);
        shakeView = (DTextView) contentView.findViewById(R.id.profile_top_shake);
        // A vertical gradient across the text height with four colour stops; a null positions
        // array spreads them evenly, and CLAMP repeats the edge colours beyond that height.
        Shader mShader = new LinearGradient(0, 0, 0, shakeView.getTextSize(), new int[] { 0xFF35CF8C, 0xFF0743CF,
                0xFF2D85D9, 0xFFDC2256 }, null, Shader.TileMode.CLAMP);
        shakeView.getPaint().setShader(mShader);
        webView = (WebView) contentView.findViewById(R.id.profile_top_webview);
        // This client hides the curtain when a page starts and adds the touch interceptor when it
        // finishes.
        webView.setWebViewClient(webViewClient);
        audioWebView = (WebView) contentView.findViewById(R.id.profile_top_audio_webview);
        audioWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Cancelling stops any page that raises a certificate error from loading in the
                // audio view.
                handler.cancel();
            }
        });
        curtainView = contentView.findViewById(R.id.profile_top_video_curtain);
        discographyLayout = (LinearLayout) contentView.findViewById(R.id.profile_top_descography_area);
        discographyLayout.setOnClickListener(this);
        // The discography entry is made visible regardless of the reply.
        discographyLayout.setVisibility(View.VISIBLE);
        youtubeLayout = (LinearLayout) contentView.findViewById(R.id.account_top_youtube);
        youtubeLayout.setOnClickListener(this);
        soundCloudLayout = (LinearLayout) contentView.findViewById(R.id.account_top_sound_cloud);
        soundCloudLayout.setOnClickListener(this);
        officalWebsiteLayout = (LinearLayout) contentView.findViewById(R.id.account_top_official_website);
        officalWebsiteLayout.setOnClickListener(this);
        wikipediaLayout = (LinearLayout) contentView.findViewById(R.id.account_top_wikipedia);
        wikipediaLayout.setOnClickListener(this);
        sv = (ScrollView) contentView.findViewById(R.id.sv_profile_top);
    }
    
    /**
     * Every field holds the reply's value as a string; like_num is read from the key like_total.
     */
    private final class ProfileTopBean
    {
        public String fans_count;
        public String days;
        public String shake_num;
        public String artist_name;
        public String image;
        public String share;
        public String youtube_url;
        public String sound_cloud_url;
        public String website_url;
        public String wikipedia_url;
        public String detail;
        public String like_num;
    }
    
    /**
     * Stores the artist name in the static MATConfig.artistName first, so it is set even if a
     * later key is missing. bean is replaced before the artist fields are read, so a throw, which
     * is caught silently, leaves a partly filled bean and an unchanged fb_params for
     * inflateViewData.
     */
    private void parseResult(String value)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject != null)
            {
                MATConfig.artistName = jsonObject.getString("artist_name");
                bean = new ProfileTopBean();
                status = jsonObject.getString("status");
                top_img_url = jsonObject.getString("top_img_url");
                top_img_version = jsonObject.getString("top_img_version");
                version = jsonObject.getString("version");
                JSONObject artist = jsonObject.getJSONObject("artist");
                bean.fans_count = artist.getString("fans_count");
                bean.days = artist.getString("days");
                bean.shake_num = artist.getString("shake_num");
                bean.artist_name = artist.getString("artist_name");
                bean.image = artist.getString("image");
                bean.share = artist.getString("share");
                bean.youtube_url = artist.getString("youtube_url");
                bean.sound_cloud_url = artist.getString("sound_cloud_url");
                bean.website_url = artist.getString("website_url");
                bean.wikipedia_url = artist.getString("wikipedia_url");
                bean.detail = artist.getString("detail");
                bean.like_num = artist.getString("like_total");
                
                // The first non-empty URL wins for the share link, e.g. an empty video URL and a
                // set audio URL give the audio URL.
                if (!TextUtils.isEmpty(bean.youtube_url))
                {
                    fb_params.put("link", bean.youtube_url);
                }
                else if (!TextUtils.isEmpty(bean.sound_cloud_url))
                {
                    fb_params.put("link", bean.sound_cloud_url);
                }
                else
                {
                    fb_params.put("link", MATConfig.APP_URL);
                }
                fb_params.put("source", MATConfig.APP_URL);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    private void inflateViewData()
    {
        if (bean != null)
        {
            // The button is hidden only for a null share or the exact string "0"; any other value,
            // such as "1", shows it.
            if (bean.share != null && !bean.share.equals("0"))
            {
                shareButton.setVisibility(View.VISIBLE);
            }
            else
            {
                shareButton.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(bean.image))
            {
                topImageView.setVisibility(View.GONE);
            }
            else
            {
                topImageView.setVisibility(View.VISIBLE);
                topImageView.setImageUrl(bean.image);
                topImageView.start();
            }
            // Likes and fans fall back to the text "0" when they are missing or empty.
            if (bean.like_num != null && !bean.like_num.isEmpty())
            {
                likeView.setText(bean.like_num);
            }
            else
            {
                likeView.setText("0");
            }
            if (bean.fans_count != null && !bean.fans_count.isEmpty())
            {
                fanView.setText(bean.fans_count);
            }
            else
            {
                fanView.setText("0");
            }
            if (bean.shake_num != null && !bean.shake_num.isEmpty())
            {
                // A value that does not parse, such as "abc", leaves shakeTotal at 0, so both the
                // count and the calories show "0".
                long shakeTotal = 0;
                try
                {
                    shakeTotal = Long.parseLong(bean.shake_num);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                shakeView.setText(formater.format(shakeTotal));
                // A trailing space sits inside the italic span. When the shake count is missing,
                // the else branch below leaves the calorie view's existing text unchanged.
                kcalView.setText(Html.fromHtml("<i>" + formatFloat(shakeTotal) + " </i>"));
            }
            else
            {
                shakeView.setText("0");
            }
            artistNameView.setText(bean.artist_name);
            // Wraps the biography in a page whose CSS forces font, size, spacing and colours on
            // the body, its descendants and links. bean.detail goes in as raw markup.
            StringBuilder builder = new StringBuilder("<html>");
            builder.append("<head>");
            builder.append("<style type=\"text/css\">");
            builder.append("body,body *{");
            builder.append("font-size:16px!important;");
            builder.append("font-family:Helvetica Neue!important;");
            builder.append("line-height:32px !important;");
            builder.append("word-spacing:1px !important;");
            builder.append("letter-spacing:0.6px !important;");
            builder.append("word-break:normal !important;");
            builder.append("word-wrap:break-word !important;");
            builder.append("color:#2d2d2d!important;");
            builder.append("}");
            builder.append("body a{color:#72ACE3!important;}");
            builder.append("</style>");
            builder.append("</head>");
            builder.append("<body style='padding-top: 0; margin-top: 0; padding-bottom: 0; margin-bottom: 0;'>");
            builder.append(bean.detail);
            builder.append("</body></html>");
            // With a null base URL, WebView uses about:blank as the page origin.
            detailView.loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);
            
            // With a video URL, the row is shown, the page is loaded into webView and the URL is
            // remembered for WebViewTouch. Without one, youtubeUrl stays as before, and both the
            // embed area and the row are hidden.
            if (bean.youtube_url != null && !bean.youtube_url.isEmpty())
            {
                youtubeLayout.setVisibility(View.VISIBLE);
                webView.loadUrl(bean.youtube_url);
                youtubeUrl = bean.youtube_url;
            }
            else
            {
                contentView.findViewById(R.id.youtube_webview_area).setVisibility(View.GONE);
                youtubeLayout.setVisibility(View.GONE);
            }
            // Without an audio URL, the embed area, the bar below it and the row are all hidden.
            if (bean.sound_cloud_url != null && !bean.sound_cloud_url.isEmpty())
            {
                audioWebView.loadUrl(bean.sound_cloud_url);
                soundCloudLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                contentView.findViewById(R.id.sound_clound_webview_area).setVisibility(View.GONE);
                contentView.findViewById(R.id.sound_bottom).setVisibility(View.GONE);
                soundCloudLayout.setVisibility(View.GONE);
            }
            // The website and wiki rows are only ever hidden here; otherwise they keep their
            // visibility from the layout.
            if (bean.website_url == null || bean.website_url.isEmpty())
            {
                officalWebsiteLayout.setVisibility(View.GONE);
            }
            if (bean.wikipedia_url == null || bean.wikipedia_url.isEmpty())
            {
                wikipediaLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While a video URL is known, every touch on webView is consumed, and lifting the finger opens
     * VideoViewActivity with the URL in the extra "url". Without a URL, it returns false and the
     * WebView handles touches normally.
     */
    private class WebViewTouch implements View.OnTouchListener
    {
        
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (youtubeUrl != null && !youtubeUrl.isEmpty())
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                    {
                        pauseMusicPlayer();
                        Intent intent = new Intent(activity, VideoViewActivity.class);
                        intent.putExtra("url", youtubeUrl);
                        startActivity(intent);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                    default:
                        break;
                }
                return true; // consume the event so the WebView does not handle it
            }
            else
            {
                return false;
            }
        }
        
    }

    /**
     * Client for the video view. It keeps navigation inside the view and cancels loads that hit
     * certificate errors.
     */
    private WebViewClient webViewClient = new WebViewClient()
    {
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // The curtain is hidden as soon as any page starts loading.
            curtainView.setVisibility(View.GONE);
        }
        
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Each finished page installs a new WebViewTouch that replaces the previous listener.
            // Before the first finish, touches go straight to the WebView.
            webView.setOnTouchListener(new WebViewTouch());
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url)
        {
            // A new plain WebChromeClient is set on every navigation. Returning true after loading
            // the URL manually keeps the navigation in this view instead of handing it to another
            // app.
            webview.setWebChromeClient(new WebChromeClient());
            webview.loadUrl(url);
            return true;
        };
        
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            handler.cancel();
        };
    };
    
    /**
     * Turns a shake count into calories at 0.07 per shake, rounded half-up to two decimals. For
     * example, 1234 gives "86.38", 100 gives "7.0" because float-to-string drops trailing zeros,
     * and 0 gives "0".
     */
    private String formatFloat(long shake_num)
    {
        String result;
        if (shake_num == 0)
        {
            result = String.valueOf(shake_num);
        }
        else
        {
            // A float keeps about seven significant digits, so large counts are already rounded
            // before the two-decimal step.
            float f = shake_num * 0.07f;
            BigDecimal b = new BigDecimal(f);
            float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            result = String.valueOf(f1);
        }
        return result;
    }
    
    @Override
    public void onClick(View v)
    {
        // The click sound plays for every click, including ids that no case below handles.
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        switch (v.getId())
        {
            case R.id.profile_top_share:
            {
                // The popup's callback records a share history entry for any choice. Choice 0
                // passes fb_params to the activity's share_msg, choice 1 passes it to MyTwitter,
                // and any other value only records the history entry.
                SharePopupWindow.showSharePopup(v, new ShareView(activity, new Messageable()
                {
                    @Override
                    public void sendMessage(int msg)
                    {
                        shareHistory(MATConfig.SHARE_PROFILE, MATConfig.ARTIST_ID);
                        switch (msg)
                        {
                            case 0:
                                ((BaseActivity) getActivity()).share_msg(fb_params);
                                break;
                            case 1:
                                MyTwitter.getInstance().twitter_share(activity, fb_params);
                                break;
                        }
                    }
                }));
                break;
            }
            case R.id.profile_top_descography_area:
            {
                // Captures the offset into y before replacing the fragment, so a later
                // onCreateView on this instance can scroll back to it.
                ScrollView sv = (ScrollView) contentView.findViewById(R.id.sv_profile_top);
                y = sv.getScrollY();
                MATLog.d("", "y : " + sv.getScrollY());
                ((MainActivity) getActivity()).replace(new ProfileDiscoFragment());
                break;
            }
            // Each link row opens its URL only once bean exists and that URL is non-null; an empty
            // string still passes this check.
            case R.id.account_top_youtube:
                if (bean != null && bean.youtube_url != null)
                {
                    WebUtils.showBrowser(activity, bean.youtube_url);
                }
                break;
            case R.id.account_top_sound_cloud:
                if (bean != null && bean.sound_cloud_url != null)
                {
                    WebUtils.showBrowser(activity, bean.sound_cloud_url);
                }
                break;
            case R.id.account_top_official_website:
                if (bean != null && bean.website_url != null)
                {
                    WebUtils.showBrowser(activity, bean.website_url);
                }
                break;
            case R.id.account_top_wikipedia:
                if (bean != null && bean.wikipedia_url != null)
                {
                    WebUtils.showBrowser(activity, bean.wikipedia_url);
                }
                break;
        }
    }
    
    /**
     * Configures the biography view: JavaScript and DOM storage are on, zoom and its controls are
     * off, and the default font size is 20, which the page's forced 16px body CSS overrides. Its
     * client cancels pages that raise certificate errors.
     */
    private void setWebView(WebView wv)
    {
        WebSettings webSettings = wv.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(20);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // Images load automatically only from KitKat on; below that they are turned on once the
        // page has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webSettings.setLoadsImagesAutomatically(true);
        }
        else
        {
            webSettings.setLoadsImagesAutomatically(false);
        }
        wv.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                // Image loading is switched on once the text has loaded, undoing the pre-KitKat
                // switch-off for later loads in this view.
                view.getSettings().setLoadsImagesAutomatically(true);
                super.onPageFinished(view, url);
            }

            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                handler.cancel();
            }
        });
    }
}
