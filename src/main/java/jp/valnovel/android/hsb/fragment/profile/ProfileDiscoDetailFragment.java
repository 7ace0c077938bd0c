/*
 * Shows one discography entry. Its id comes from the fragment arguments, onCreateView sends it
 * with the user's token through DataLoader, and handler passes a successful reply to parseResult
 * and then to inflateViewData. parseResult fills detailBean and the fb_params map that both share
 * targets receive. inflateViewData puts the cover, date, title and HTML description on screen and
 * reveals the share and album buttons when the data allows. The three buttons open the iTunes
 * link, start album playback for paying users or the membership page for others, and open a share
 * popup.
 */
package jp.valnovel.android.hsb.fragment.profile;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountMemberFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONObject;

public class ProfileDiscoDetailFragment extends BaseFragment implements View.OnClickListener {

    private View contentView;
    /** image */
    private MyRemoteImageView discoImage;
    /** date */
    private DTextView dateTextView;
    private DTextView discIntroTextView;
    private WebView discContentTextView;

    private Button itunesButton;
    private Button albumButton;
    private Button shareButton;

    /**
     * Kept as the string from the arguments; it is sent in the request and parsed to an int when a
     * share is recorded.
     */
    private String discography_id;

    // discography detail bean
    private DiscographyDetailBean detailBean;

    // 请求参数
    private String url = MATConfig.PROFILE_DISK_DETAIL;
    /**
     * Insertion order is kept, so the entries come out as name, caption, picture and link, in that
     * order when present.
     */
    private LinkedHashMap<String, String> fb_params = new LinkedHashMap<>();

    public ProfileDiscoDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must hold a discography_id; with no arguments set, this call throws.
        discography_id = getArguments().getString("discography_id");
        title_res_id = R.string.profile_discography_detail_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.profile_disco_detail_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent();

        // The query is the token string followed by the id; for an id of 12 it ends in
        // &discography_id=12.
        String params = getUserTokenInfo() + "&discography_id=" + discography_id;
        DataLoader dataLoader = new DataLoader(activity, url, handler);
        dataLoader.execute(params);
        return contentView;
    }

    private void initComponent() {
        discoImage = (MyRemoteImageView) contentView.findViewById(R.id.profile_disco_detail_item_image);
        int padding = contentView.getPaddingLeft();
        if (padding >= 0) {
            LinearLayout.LayoutParams ivLp = (LinearLayout.LayoutParams) discoImage.getLayoutParams();
            // The image is as tall as the screen width minus the left padding on both sides; with
            // a 1080 pixel screen and 30 pixels of padding it is 1020 pixels high. Side and top
            // margins are 10dp converted to pixels, and the bottom margin is zero.
            ivLp.height = dm.widthPixels - padding * 2;
            int margin = MATHelper.dpToPix(dm.density, 10.0F);
            ivLp.setMargins(margin, margin, margin, 0);
            discoImage.setLayoutParams(ivLp);
        }

        dateTextView = (DTextView) contentView.findViewById(R.id.profile_disco_item_text_date);
        discIntroTextView = (DTextView) contentView.findViewById(R.id.profile_disco_item_text_intro);
        discContentTextView = (WebView) contentView.findViewById(R.id.profile_disco_item_text_content);
        setWebView(discContentTextView);
        itunesButton = (Button) contentView.findViewById(R.id.profile_disco_detail_itunes_button);
        itunesButton.setOnClickListener(this);
        albumButton = (Button) contentView.findViewById(R.id.profile_disco_detail_album_button);
        albumButton.setOnClickListener(this);
        // Hidden until a reply carries an album_id.
        albumButton.setVisibility(View.GONE);
        shareButton = (Button) contentView.findViewById(R.id.profile_disco_detail_share_button);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a success message with a non-empty body is handled; failures and empty replies
            // leave the views as laid out.
            if (msg.what == MATConfig.MSG_SUCCESS) {
                if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                    parseResult(msg.obj.toString());
                    inflateViewData();
                }
            }
        }
    };

    private void parseResult(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject != null) {
                // These four values come from the top level of the reply and go into fields
                // declared outside this class.
                status = jsonObject.getString("status");
                top_img_url = jsonObject.getString("top_img_url");
                top_img_version = jsonObject.getString("top_img_version");
                version = jsonObject.getString("version");

                // getString and getJSONObject throw when a key is missing, and the catch below
                // ends parsing at that point, so values read before it stay. For example, a
                // discography without album_id leaves detailBean set with the other fields but
                // adds nothing to fb_params.
                JSONObject detailObj = jsonObject.getJSONObject("discography");
                if (detailObj != null) {
                    detailBean = new DiscographyDetailBean();
                    detailBean.detail = detailObj.getString("detail");
                    detailBean.image = detailObj.getString("image");
                    detailBean.itunes_show = detailObj.getString("itunes_show");
                    detailBean.itunes_url = detailObj.getString("itunes_url");
                    detailBean.share = detailObj.getString("share");
                    detailBean.show_at = detailObj.getString("show_at");
                    detailBean.title = detailObj.getString("title");
                    detailBean.album_id=detailObj.getString("album_id");
                    fb_params.put("name", detailBean.title);
                    fb_params.put("caption", jsonObject.getString("artist_name"));
                    // The cover image is shared when present, otherwise the artist image.
                    if (detailBean.image != null && !detailBean.image.isEmpty()) {
                        fb_params.put("picture", detailBean.image);
                    }
                    else {
                        fb_params.put("picture", jsonObject.getString("artist_image"));
                    }
                    // A blank or whitespace-only iTunes URL adds no link entry.
                    if (detailBean.itunes_url != null && detailBean.itunes_url.trim().length() > 0) {
                        fb_params.put("link", detailBean.itunes_url);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void inflateViewData() {
        // Does nothing when parsing produced no detailBean.
        if (detailBean != null) {

            discoImage.setImageUrl(detailBean.image);
            discoImage.setMinHeight(300);
            discoImage.start();

            // Reformats the release date by swapping the dashes of yyyy-MM-dd for slashes.
            String temp = DateFormatUtil.StringPattern(detailBean.show_at, "yyyy-MM-dd", "yyyy/MM/dd");
            dateTextView.setText(temp);
            discIntroTextView.setText(detailBean.title);

            // The detail HTML is wrapped in a style block whose rules all carry !important, so
            // font size, line height, spacing and text color override any inline styles the detail
            // brings, and links get one fixed color. The body has no top or bottom padding or
            // margin, so the text sits flush against the views around it.
            String htmlText = "<html><head><style type=\"text/css\">body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;" + "word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;" + "color:#2d2d2d!important;}body a{color:#72ACE3!important;}</style>"
                    + "</head><body style='padding-top: 0; margin-top: 0; padding-bottom: 0; margin-bottom: 0;'>" + detailBean.detail + "</body></html>";
            discContentTextView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
            // Sharing is offered only when the share flag is the string 1.
            if ("1".equals(detailBean.share)) {
                shareButton.setVisibility(View.VISIBLE);
            }

            if(null!=detailBean.album_id&&!detailBean.album_id.isEmpty()){
                albumButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Holds the discography object's fields as raw strings straight from the JSON.
     */
    private final class DiscographyDetailBean {
        public String image;
        public String title;
        public String show_at;
        public String itunes_url;
        public String itunes_show;
        public String detail;
        public String share;
        public String album_id;
    }

    /**
     * Returns without action when no album is known. album_id must be a decimal integer, because
     * Integer.parseInt throws on anything else. It is passed as the albumId extra, and the new
     * screen slides in from the right.
     */
    private void playAlbum() {
        if (detailBean == null || detailBean.album_id == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), AblumDetailsActivity.class);
        intent.putExtra("albumId", Integer.parseInt(detailBean.album_id));
        startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.keep);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_disco_detail_itunes_button:
                // Needs a loaded detailBean, so before the reply arrives the tap does nothing.
                if (detailBean != null) {
                    WebUtils.showBrowser(activity, detailBean.itunes_url);
                }
                break;
            case R.id.profile_disco_detail_album_button:
                // Users without payUser set get the membership page in MainActivity instead of the
                // player.
                if (!MATConfig.payUser) {
                    Fragment fragment=new AccountMemberFragment();
                    ((MainActivity)activity).replace(fragment);
                }
                else{
                    playAlbum();
                }
                break;
            case R.id.profile_disco_detail_share_button:
                SharePopupWindow.showSharePopup(v, new ShareView(activity, new Messageable() {

                    @Override
                    public void sendMessage(int message) {
                        // The share is recorded first, for any choice. A choice of 0 hands
                        // fb_params to the host activity's share_msg, 1 hands it to MyTwitter, and
                        // any other value only records.
                        shareHistory(MATConfig.SHARE_DISCOGRAPHY, Integer.parseInt(discography_id));
                        switch (message) {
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

            default:
                break;
        }
    }


    private void setWebView(WebView wv) {
        WebSettings wes = wv.getSettings();
        // JavaScript and DOM storage are on so the detail HTML can run scripts, and zoom and its
        // controls are off. The default font size of 20 is overridden by the 16px rule in the
        // injected style.
        wes.setAppCacheEnabled(false);
        wes.setJavaScriptEnabled(true);
        wes.setDefaultFontSize(20);
        wes.setDisplayZoomControls(false);
        wes.setSupportZoom(false);

        wes.setBuiltInZoomControls(false);
        wes.setDomStorageEnabled(true);

        // Images load automatically only on API 19 and above. Below that they are turned on once
        // the page has finished.
        if (Build.VERSION.SDK_INT >= 19) {
            wes.setLoadsImagesAutomatically(true);
        } else {
            wes.setLoadsImagesAutomatically(false);
        }

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.getSettings().setLoadsImagesAutomatically(true);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load, so content from a host with a bad
                // certificate is not shown.
                handler.cancel();
            }
        });
    }

}
