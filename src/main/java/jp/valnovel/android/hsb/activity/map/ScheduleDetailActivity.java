/*
 * Shows one schedule's detail screen. The activity reads the schedule id from its launching intent
 * and hosts a fragment that fetches the detail with DataLoader, then fills a cover image, title,
 * date, place and an HTML body shown in a WebView. The fragment uses one Handler for two requests,
 * the detail load and the add-to-favorite call. The is_add flag, set just before each request,
 * decides whether a reply goes to bindData or parseData. bindData also enables or disables the
 * favorite button from the server's can_add_schedule value, and fills the params map that the
 * share popup later hands to the share routines.
 */
package jp.valnovel.android.hsb.activity.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TextSpanHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetailActivity extends BackBaseActivity {

    /**
     * Stays -1 when the intent has no scheduleId extra. The fragment reads this field directly
     * through scheduleId(), so onCreate sets it before the fragment is added.
     */
    private int mScheduleId = -1;

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        title.setText(getString(R.string.schedule_detail_title));
        topImage.setVisibility(View.GONE);
        // The id arrives as a string extra. Integer.parseInt turns "12" into 12 but throws
        // NumberFormatException for anything that is not a plain integer, such as "12a".
        String id = getIntent().getStringExtra("scheduleId");
        if (id != null) {
            mScheduleId = Integer.parseInt(id);
        }
        if (mFragment == null) {
            mFragment = new ScheduleDetailFragment();
        }
        // The fragment starts its detail request when its view is created, which happens after
        // this field has been set above.
        replaceContent(R.id.back_container, mFragment);
    }

    /**
     * 活动详细
     *
     */
    public static class ScheduleDetailFragment extends BaseFragment {

        /**
         * Cast to BaseActivity here; scheduleId() casts it again to ScheduleDetailActivity, so the
         * fragment only works inside that activity.
         */
        private BaseActivity mActivity = null;
        private View mContextView = null;
        private boolean fromPush = false;

        private ImageView addFavIv = null;

        private MyRemoteImageView mScheduleCover = null;
        private WebView mScheduleDetail = null;
        private DTextView mScheduleTitle = null;
        private DTextView mSchedulePlace = null;
        private DTextView mScheduleDate = null;
        private ImageView iv_share;
        private ImageView iv_ticket;
        /**
         * Share fields (name, description, picture) are filled by bindData. The share button gets
         * its click listener only in bindData, after these entries are in place.
         */
        private LinkedHashMap<String, String> params;

        /**
         * Mirrors the server's can_add_schedule value. A value of 1 lets a favorite click send the
         * add request; 0 makes the click do nothing. parseData clears it after a successful add.
         */
        private int addFavFlag = 0;
        // true while the pending request is the add-to-favorite one rather than the detail load
        private boolean is_add = false;

        /**
         * Receives DataLoader results. A reply is dropped unless it is MSG_SUCCESS with a
         * non-empty body.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                    // is_add picks the parser: detail JSON goes to bindData, and the favorite
                    // status JSON goes to parseData.
                    if (!is_add)
                        bindData(msg.obj.toString());
                    else
                        parseData(msg.obj.toString());
                }
            }

        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = (BaseActivity) getActivity();
            title_res_id = R.string.schedule_detail_title;
            params = new LinkedHashMap<String, String>();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // mScheduleCover is assigned in init, so this depends on onCreateView having run
            // before the view is destroyed.
            mScheduleCover.clean();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mContextView = LayoutInflater.from(mActivity).inflate(R.layout.schedule_detail_fragment_layout, null, false);
            init();

            // Reset so the shared handler routes this reply to bindData.
            is_add = false;
            DataLoader d = new DataLoader(mActivity, MATConfig.SCHEDULE_DETAIL, handler);
            // Builds the user token info followed by the id, for example
            // "...&artist_schedule_id=42". With no id extra this sends -1.
            d.execute(String.format("%s&artist_schedule_id=%d", getUserTokenInfo(), scheduleId()));

            return mContextView;
        }

        private void init() {
            mScheduleCover = (MyRemoteImageView) mContextView.findViewById(R.id.iv_schedule_cover);
            mScheduleCover.setScaleType(ImageView.ScaleType.MATRIX);
            mScheduleTitle = (DTextView) mContextView.findViewById(R.id.tv_title);
            mScheduleDetail = (WebView) mContextView.findViewById(R.id.tv_content);
            setWebView(mScheduleDetail);
            mSchedulePlace = (DTextView) mContextView.findViewById(R.id.tv_place);
            mScheduleDate = (DTextView) mContextView.findViewById(R.id.tv_date);
            iv_share = (ImageView) mContextView.findViewById(R.id.iv_schedule_share);
            addFavIv = (ImageView) mContextView.findViewById(R.id.iv_schedule_add_favorite);
            addFavIv.setOnClickListener(clickListener);
            // The button starts disabled and is enabled only once bindData sees that the server
            // allows adding.
            unEnableAddFav();
            iv_ticket = (ImageView) mContextView.findViewById(R.id.iv_schedule_ticket_peatix);
            iv_ticket.setOnClickListener(clickListener);
        }

        private int scheduleId() {
            return ((ScheduleDetailActivity) mActivity).mScheduleId;
        }

        /**
         * setAlpha takes a 0..255 value here, so 100 dims the button to about 39% opacity while it
         * also ignores clicks.
         */
        private void unEnableAddFav() {
            addFavIv.setAlpha(100);
            addFavIv.setEnabled(false);
        }

        private void enableAddFav() {
            addFavIv.setAlpha(255);
            addFavIv.setEnabled(true);
        }

        /**
         * getString and getInt throw JSONException for any missing key, which jumps to the catch
         * and leaves the later fields untouched. For example, a reply without "ticket" still shows
         * the title and date but never fills params.
         */
        private void bindData(String r) {
            if (r != null) {
                try {
                    JSONObject result = new JSONObject(r);
                    String image = result.getString("image");
                    // An empty image string hides the cover; otherwise the remote image view is
                    // pointed at the URL and started.
                    if (image == null || TextUtils.isEmpty(image)) {
                        mScheduleCover.setVisibility(View.GONE);
                    } else {
                        mScheduleCover.setVisibility(View.VISIBLE);
                        mScheduleCover.setImageUrl(image);
                        mScheduleCover.start();
                    }
                    mScheduleTitle.setText(result.getString("title"));

                    // Wraps the server's detail HTML in a style block whose !important rules force
                    // 16px text, 32px line height and the text and link colours over any inline
                    // styles.
                    String htmlText = "<html><head><style type=\"text/css\">"
                            + "body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;color:#2d2d2d!important;}body a{color:#72ACE3!important;}"
                            + "</style></head><body style='padding: 0; margin: 0;'>" + result.getString("detail") + "</body></html>";
                    mScheduleDetail.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
                    // Converts show_at from yyyy-MM-dd HH:mm:ss to yyyy/MM/dd HH:mm, which drops
                    // the seconds.
                    String temp = DateFormatUtil.StringPattern(result.getString("show_at"), "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm");
                    mScheduleDate.setText(TextSpanHelper.getBlod(temp));
                    mSchedulePlace.setText(TextSpanHelper.getBlod("@" + result.getString("place")));

                    // This flag, not only the button's enabled state, is checked again in the
                    // click listener.
                    this.addFavFlag = result.getInt("can_add_schedule");
                    if (this.addFavFlag == 0) {
                        unEnableAddFav();
                    } else {
                        enableAddFav();
                    }

                    // The share listener is attached only when share_flag is 1. With any other
                    // value the button keeps whatever state the layout gave it and has no
                    // listener.
                    if (result.getInt("share_flag") == 1) {
                        iv_share.setVisibility(View.VISIBLE);
                        iv_share.setOnClickListener(clickListener);
                    }

                    // A ticket value of 0 hides the ticket button, and any non-zero value shows
                    // it.
                    int ticket = result.getInt("ticket");
                    if (ticket == 0) {
                        iv_ticket.setVisibility(View.GONE);
                    } else {
                        iv_ticket.setVisibility(View.VISIBLE);
                    }

                    MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_NAME = " + result.getString("title"));
                    MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_CAPTION = " + result.getString("artist_name"));
                    MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_DESCRIPTION = " + result.getString("place") + "\n" + temp + "\n");
                    MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_PICTURE = " + (image != null && image.trim().length() > 0 ? image : result.getString("artist_image")));

                    // The picture falls back to artist_image when image is blank after trimming,
                    // so "  " uses the artist picture instead.
                    params.put("name", result.getString("title"));
                    params.put("description", new StringBuilder(String.valueOf(result.getString("place"))).append("\n").append(temp).toString());
                    params.put("picture", image != null && image.trim().length() > 0 ? image : result.getString("artist_image"));
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        }

        /**
         * One listener for the favorite, share and ticket buttons, told apart by view id. The push
         * sound plays on every click, even when the favorite guard then does nothing.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // play sound
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);

                switch (v.getId()) {
                    case R.id.iv_schedule_add_favorite:
                        // Guards clicks when the server has not allowed adding. The button is
                        // normally disabled in that case as well.
                        if (addFavFlag == 1) {
                            addScheduleToFavorite();
                        }
                        break;
                    case R.id.iv_schedule_share:
                        // The ShareView reports the chosen target. Each choice is first recorded
                        // with shareHistory for this schedule; then 0 goes to the activity's
                        // share_msg, 1 goes to MyTwitter, and any other value is only recorded.
                        SharePopupWindow.showSharePopup(v, new ShareView(activity, new Messageable() {
                            @Override
                            public void sendMessage(int message) {
                                shareHistory(MATConfig.SHARE_SCHEDULE, scheduleId());
                                switch (message) {
                                    case 0:
                                        mActivity.share_msg(params);
                                        break;
                                    case 1:
                                        MyTwitter.getInstance().twitter_share(activity, params);
                                        break;
                                }
                            }
                        }));
                        break;

                    case R.id.iv_schedule_ticket_peatix:
                        // Opens TicketActivity with the schedule id put as an int extra.
                        Intent i = new Intent();
                        i.putExtra("scheduleId", scheduleId());
                        i.setClass(mActivity, TicketActivity.class);
                        mActivity.startActivity(i);
                        break;
                }

            }
        };

        private void addScheduleToFavorite() {
            // Must be set before execute so the shared handler sends this reply to parseData
            // instead of bindData.
            is_add = true;
            DataLoader d = new DataLoader(activity, MATConfig.SCHEDULE_ADD_TO_MYLIST, handler);
            d.execute(String.format("%s&artist_schedule_id=%d", getUserTokenInfo(), scheduleId()));
        }

        /**
         * When the status is OK, the button is disabled and addFavFlag is cleared so the schedule
         * is not added twice; any other status re-enables it. Both updates are posted to the
         * handler, so they run after the current message finishes. A malformed reply is only
         * printed.
         */
        private void parseData(String result) {
            try {
                JSONObject obj = new JSONObject(result);
                if (Response.STATUS_OK.equals(obj.getString("status"))) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            unEnableAddFav();
                            addFavFlag = 0;

                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            enableAddFav();
                            addFavFlag = 1;

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Turns JavaScript and DOM storage on, and app cache and every zoom control off, for the
         * detail body.
         */
        private void setWebView(WebView wv) {
            WebSettings webSettings = wv.getSettings();
            webSettings.setAppCacheEnabled(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultFontSize(20);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            // Images load automatically only from API 19 up; below that they are turned on once
            // the page has finished.
            if (Build.VERSION.SDK_INT >= 19) {
                webSettings.setLoadsImagesAutomatically(true);
            } else {
                webSettings.setLoadsImagesAutomatically(false);
            }
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Shows the view and enables image loading once the HTML has loaded; the image
                    // setting matters for the pre-19 path.
                    view.setVisibility(View.VISIBLE);
                    view.getSettings().setLoadsImagesAutomatically(true);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A certificate error cancels that load instead of proceeding with it.
                    handler.cancel();
                }
            });
        }

    }
}
