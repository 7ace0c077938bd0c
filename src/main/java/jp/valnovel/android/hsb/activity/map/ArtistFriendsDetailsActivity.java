/*
 * Shows an artist's profile for the "friend_id" extra inside a fragment placed in back_container.
 * The fragment sends the user token parameters plus friend_id through DataLoader. A MSG_SUCCESS
 * reply reaches its handler, where parseResult fills a bean and the share parameters, and
 * inflateViewData then shows or hides each section according to the publish flags. Clicks open the
 * artist's links in a browser or bring up the share popup. Once the embedded YouTube page has
 * loaded, a tap on it pauses the music player and opens VideoViewActivity with that URL.
 */
package jp.valnovel.android.hsb.activity.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.VideoViewActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.profile.ProfileDiscoFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONObject;

public class ArtistFriendsDetailsActivity extends BackBaseActivity {
	/**
	 * Read by the inner fragment when it builds its request, so it has to be set before the
	 * fragment's view is created.
	 */
	private String friendId;
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText("Artist Profile");
		friendId = getIntent().getStringExtra("friend_id");
		// Without a friend_id nothing is placed in the container, and the screen shows only the
		// title.
		if (friendId != null) {
			if (mFragment == null) {
				mFragment = new FriendsDetailsFragment();
			}
			replaceContent(R.id.back_container, mFragment);
		}
	}

	/**
	 * Keeps the description view hidden until its page finishes loading, so a half-rendered page
	 * is never shown.
	 */
	private void setWebView(WebView wv) {
		wv.setVisibility(View.GONE);
		WebSettings webSettings = wv.getSettings();
		webSettings.setAppCacheEnabled(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultFontSize(20);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		// Below KitKat, images are held back during the load and enabled in onPageFinished; from
		// KitKat on they load right away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			webSettings.setLoadsImagesAutomatically(true);
		}else{
			webSettings.setLoadsImagesAutomatically(false);
		}
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
				view.getSettings().setLoadsImagesAutomatically(true);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of continuing to the page.
				handler.cancel();
			}

		});

	}

	/**
	 * A non-static inner class, so it reads the activity's friendId and uses its setWebView helper
	 * directly.
	 */
	class FriendsDetailsFragment extends BaseFragment implements View.OnClickListener {
		private String url = MATConfig.URL + "map/friend_detail";
		private TextView fanView;
		private TextView likeView;
		private TextView artistNameView;
		private WebView webView;
		private WebView audioWebView;
		private WebView detailView;
		private View contentView;
		private Button shareBt;
		private RelativeLayout shareLayout;
		private View curtainView;
		private LinearLayout soundCloudLayout;
		private LinearLayout youtubeLayout;
		private LinearLayout officalWebsiteLayout;
		private LinearLayout wikiLayout;
		/**
		 * Share parameters built by parseResult; the insertion order link, description, other is
		 * kept, and a repeated load overwrites the same keys.
		 */
		private LinkedHashMap<String, String> fb_params = new LinkedHashMap<String, String>();

		private ProfileTopBean bean;
		private MyRemoteImageView topImageView;
		private DTextView shakeView;
		private DTextView kcalView;
		/**
		 * Set only when the YouTube section is published; WebViewTouch does nothing while it is
		 * null or empty.
		 */
		private String youtubeUrl = null;
		private LinearLayout appLayout;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Releases the remote image when the view hierarchy is torn down.
			topImageView.clean();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			contentView = inflater.inflate(
					R.layout.friends_details_fragment_layout, container, false);
			TouchDismissUtil.dismissTouchEvent(contentView);
			// Views must be bound before the request starts, because the reply handler writes
			// straight into them.
			initComponent();
			String params = getUserTokenInfo();
			DataLoader dataLoader = new DataLoader(activity, url, handler);
			// The request body is the token parameters with "&friend_id=" and the id appended.
			dataLoader.execute(params + "&friend_id=" + friendId);
			return contentView;
		}

		private void initComponent() {
			TouchDismissUtil.dismissTouchEvent(contentView
					.findViewById(R.id.sound_header));
			TouchDismissUtil.dismissTouchEvent(contentView
					.findViewById(R.id.youtobe_header));
			artistNameView = (TextView) contentView
					.findViewById(R.id.profile_top_artistname);

			detailView = (WebView) contentView
					.findViewById(R.id.profile_top_detail);
			setWebView(detailView);

			shareLayout = (RelativeLayout) contentView
					.findViewById(R.id.share_layout);
			shareBt = (Button) contentView.findViewById(R.id.profile_top_share);
			shareBt.setOnClickListener(this);

			topImageView = (MyRemoteImageView) contentView
					.findViewById(R.id.profile_top_img);
			topImageView.setScaleType(ImageView.ScaleType.MATRIX);
			fanView = (TextView) contentView.findViewById(R.id.profile_top_day);
			likeView = (TextView) contentView
					.findViewById(R.id.profile_top_fans);
			shakeView = (DTextView) contentView
					.findViewById(R.id.profile_top_shake);
			float textHeight = shakeView.getTextSize();
			// A vertical gradient over one text height; with null positions the four colours are
			// spread evenly, and CLAMP repeats the edge colours beyond that height.
			Shader mShader = new LinearGradient(0, 0, 0, textHeight,
					new int[] { 0xFF35CF8C, 0xFF0743CF, 0xFF2D85D9, 0xFFDC2256,  }, null,
					Shader.TileMode.CLAMP);
			shakeView.getPaint().setShader(mShader);
			kcalView = (DTextView) contentView
					.findViewById(R.id.shake_kcal_number);
			DTextView kcalLabel = (DTextView) contentView
					.findViewById(R.id.shake_kcal_label);
			kcalLabel.setText(Html.fromHtml("<i>Kcal</i>"));
			webView = (WebView) contentView
					.findViewById(R.id.profile_top_webview);
			// Uses the shared webViewClient, which hides the curtain and later adds the
			// tap-to-play listener.
			webView.setWebViewClient(webViewClient);
			audioWebView = (WebView) contentView
					.findViewById(R.id.profile_top_audio_webview);
			audioWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					handler.cancel();
				}
			});
			curtainView = contentView.findViewById(R.id.profile_top_video_curtain);
			appLayout = (LinearLayout) contentView.findViewById(R.id.profile_top_app);
			appLayout.setOnClickListener(this);
			// Starts hidden and becomes visible only in inflateViewData when a market URL exists,
			// so the app click handler always has a bean.
			appLayout.setVisibility(View.GONE);
			youtubeLayout = (LinearLayout) contentView
					.findViewById(R.id.account_top_youtube);
			youtubeLayout.setOnClickListener(this);
			soundCloudLayout = (LinearLayout) contentView
					.findViewById(R.id.account_top_sound_cloud);
			soundCloudLayout.setOnClickListener(this);
			officalWebsiteLayout = (LinearLayout) contentView
					.findViewById(R.id.account_top_official_website);
			officalWebsiteLayout.setOnClickListener(this);

			wikiLayout = (LinearLayout) contentView
					.findViewById(R.id.profile_top_wiki);
			wikiLayout.setOnClickListener(this);
		}

		private final class ProfileTopBean {
			public int wikipedia_url_publish_flag;
			public int website_url_publish_flag;
			public int sound_cloud_url_publish_flag;
			public String youtube_url;
			public int youtube_url_publish_flag;
			public String sound_cloud_url;
			public String email;
			public String detail;
			public String website_url;
			public String wikipedia;
			public int share_flag;
			public String image;
			public String name;
			public String shake_total;
			public String fans_total;
			public String like_total;
			public String app_url;
		}

		/**
		 * Each get call throws on a missing key, and the catch stops parsing at that point.
		 * Because bean is created first, inflateViewData can still run with some fields left at
		 * their defaults.
		 */
		private void parseResult(String value) {

			try {
				JSONObject jsonObject = new JSONObject(value);
				if (jsonObject != null) {
					bean = new ProfileTopBean();
					status = jsonObject.getString("status");
					top_img_url = jsonObject.getString("top_img_url");
					top_img_version = jsonObject.getString("top_img_version");
					version = jsonObject.getString("version");
					JSONObject artistData = jsonObject
							.getJSONObject("friend_detail");
					bean.fans_total = artistData.getString("fans_total");
					bean.shake_total = artistData.getString("shake_total");
					bean.name = artistData.getString("name");
					bean.image = artistData.getString("image");
					bean.share_flag = artistData.getInt("share_flag");

					bean.youtube_url = artistData.getString("youtube_url");
					bean.youtube_url_publish_flag = artistData
							.getInt("youtube_url_publish_flag");

					bean.sound_cloud_url = artistData
							.getString("sound_cloud_url");
					bean.sound_cloud_url_publish_flag = artistData
							.getInt("sound_cloud_url_publish_flag");

					bean.website_url = artistData.getString("website_url");
					bean.website_url_publish_flag = artistData
							.getInt("website_url_publish_flag");
					bean.detail = artistData.getString("detail");

					bean.wikipedia = artistData.getString("wikipedia_url");
					bean.wikipedia_url_publish_flag = artistData
							.getInt("wikipedia_url_publish_flag");

					bean.email = artistData.getString("email");
					bean.like_total = artistData.getString("like_total");
					
					bean.app_url = artistData.getString("market_url");
					
					
					// Share link priority: the YouTube URL, then SoundCloud, then the market URL,
					// then MATConfig.APP_URL. Publish flags are ignored here.
					if (!TextUtils.isEmpty(bean.youtube_url)) {
						fb_params.put("link",bean.youtube_url);
					}else if(!TextUtils.isEmpty(bean.sound_cloud_url)){
						fb_params.put("link",bean.sound_cloud_url);
					}else if(!TextUtils.isEmpty(bean.app_url)){
						fb_params.put("link",bean.app_url);
					}else{
						fb_params.put("link", MATConfig.APP_URL);
					}
					// The artist name is prefixed with "#" to form the share description.
					fb_params.put("description", "#" + bean.name);
					fb_params.put("other", "true");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		
		
		/**
		 * Turns a shake count into kcal at 0.07 per shake, rounded half up to two decimals. For
		 * example, 1234 becomes 86.38 and prints as "86.38". Zero returns "0" straight away rather
		 * than "0.0".
		 */
		private String formatFloat(long shakeNum){
			float d;
			if(shakeNum==0){
				return String.valueOf(shakeNum);
			}else{
				d=(float) (shakeNum*0.07f);
				
			}
			BigDecimal b = new BigDecimal(d);
			float f = b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
			return String.valueOf(f);
		}
		
		/**
		 * Called only after parseResult, on the main thread. Each section's visibility comes from
		 * the bean's flags.
		 */
		private void inflateViewData() {
			if (bean != null) {
				if (TextUtils.isEmpty(bean.image)) {
					topImageView.setVisibility(View.GONE);
				} else {
					topImageView.setVisibility(View.VISIBLE);
					topImageView.setImageUrl(bean.image);
					topImageView.start();
				}

				fanView.setText(bean.fans_total);
				likeView.setText(bean.like_total);


				if (bean.shake_total != null) {
					long num = 0;
					try {
						// A value that is not a number leaves num at 0, so both the count and the
						// kcal show zero.
						num = Long.parseLong(bean.shake_total);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Groups digits in threes with the default locale's separator, for example
					// 1234567 becomes "1,234,567" where the separator is a comma.
					shakeView.setText(formater.format(num));
					kcalView.setText(Html.fromHtml("<i>" + formatFloat(num)
							+ "</i>"));
					
				}

				artistNameView.setText(bean.name);
				// Only a flag of exactly 1 reveals the wiki link. The YouTube and SoundCloud
				// sections below count any nonzero flag as published.
				if (bean.wikipedia_url_publish_flag == 1) {
					wikiLayout.setVisibility(View.VISIBLE);
				}
				if (bean.detail != null) {
					// Wraps the raw detail HTML in a style block that forces font, size, spacing
					// and colours on every element, then loads it with no base URL.
					String str = "<html><head><style type=\"text/css\">body,body *{"
							+ "font-size:16px!important;"
							+ "font-family:Helvetica Neue!important;"
							+ "line-height:32px !important;"
							+ "word-spacing:1px !important;"
							+ "letter-spacing:0.6px !important;"
							+ "word-break:normal !important;"
							+ "word-wrap:break-word !important;"
							+ "color:#2d2d2d!important;" + "}"
							+ "body a{color:#72ACE3!important;}"
							+ "</style></head><body style='padding: 0; margin: 0;'>"
							+ bean.detail + "</body></html>";
					detailView.loadDataWithBaseURL(null, str, "text/html",
							"utf-8", null);
				}

				
				// An unpublished YouTube entry hides both its embedded area and its button. A
				// published one loads the page and records youtubeUrl for the tap handler.
				if (bean.youtube_url_publish_flag == 0) {
					contentView.findViewById(R.id.youtube_webview_area)
							.setVisibility(View.GONE);
					youtubeLayout.setVisibility(View.GONE);
				} else {
					youtubeLayout.setVisibility(View.VISIBLE);
					webView.loadUrl(bean.youtube_url);
					youtubeUrl = bean.youtube_url;
				}

				// An unpublished SoundCloud entry also hides the bottom bar of the sound section.
				if (bean.sound_cloud_url_publish_flag == 0) {
					contentView.findViewById(R.id.sound_clound_webview_area)
							.setVisibility(View.GONE);
					contentView.findViewById(R.id.sound_bottom).setVisibility(
							View.GONE);
					soundCloudLayout.setVisibility(View.GONE);
				} else {
					audioWebView.loadUrl(bean.sound_cloud_url);
					soundCloudLayout.setVisibility(View.VISIBLE);
				}

				if (bean.website_url_publish_flag == 0) {
					officalWebsiteLayout.setVisibility(View.GONE);
				}
				
				// The share button appears only when share_flag is exactly 1.
				if (bean.share_flag == 1) {
					shareLayout.setVisibility(View.VISIBLE);
				}
				
				if(!TextUtils.isEmpty(bean.app_url)){
					appLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The click sound plays for every click, even ids that do nothing.
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.profile_top_share:
				// The popup calls this back with the chosen target: 0 shares through the
				// BaseActivity share_msg method, 1 through Twitter, and any other value does
				// nothing.
				Messageable mMessageable = new Messageable() {

					@Override
					public void sendMessage(int which) {
						shareHistory(MATConfig.SHARE_PROFILE, MATConfig.ARTIST_ID);
						LinkedHashMap<String, String> paramsMap = new LinkedHashMap<String, String>();
						// Hands a copy of fb_params to the share call, so later changes to one map
						// don't reach the other.
						paramsMap.putAll(fb_params);
						switch (which) {
						case 0:
							((BaseActivity) getActivity()).share_msg(paramsMap);
							break;
						case 1:
							MyTwitter.getInstance().twitter_share(activity, paramsMap);
							break;
						default:
							break;
						}
					}
				};
				SharePopupWindow.showSharePopup(v,
						new ShareView(activity, mMessageable));
				break;
			case R.id.profile_top_descography_area:
				((MainActivity) getActivity())
						.replace(new ProfileDiscoFragment());
				break;
				
			case R.id.profile_top_app:
				if(!TextUtils.isEmpty(bean.app_url)){
					WebUtils.showBrowser(activity, bean.app_url);
				}
				break;
			case R.id.account_top_youtube:
				// These cases check bean because the buttons can be clicked before the reply has
				// arrived.
				if (bean != null && bean.youtube_url != null) {
					WebUtils.showBrowser(activity, bean.youtube_url);
				}
				break;
			case R.id.account_top_sound_cloud:
				if (bean != null && bean.sound_cloud_url != null) {
					WebUtils.showBrowser(activity, bean.sound_cloud_url);
				}
				break;
			case R.id.account_top_official_website:
				if (bean != null && bean.website_url != null) {
					WebUtils.showBrowser(activity, bean.website_url);
				}
				break;
			case R.id.profile_top_wiki:
				if (bean != null && bean.wikipedia != null) {
					WebUtils.showBrowser(activity, bean.wikipedia);
				}
				break;
			default:
				break;
			}
		}

		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Anything other than a successful, non-empty reply is silently ignored, and the
				// view keeps its initial state.
				if ((msg.what == MATConfig.MSG_SUCCESS)) {
					if (msg.obj != null) {
						if (!MATHelper.isEmpty(msg.obj.toString())) {
							parseResult(msg.obj.toString());
							inflateViewData();
						}
					}
				}
			}
		};

		/**
		 * The field is initialised when the fragment is built, so it is ready before any reply
		 * arrives.
		 */
		private NumberFormat formater = new DecimalFormat("###,###");

		private WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Hides the curtain over the video area once the embedded page starts to load.
				curtainView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The tap listener is attached only after the page finishes, so taps during
				// loading go to the web view.
				webView.setOnTouchListener(new WebViewTouch());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Keeps every link inside this web view instead of handing it to an external
				// browser.
				webview.setWebChromeClient(new WebChromeClient());
				webview.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		};

		/**
		 * While youtubeUrl is set, it consumes every touch, so the embedded page itself gets no
		 * input and only a finished tap opens the native player.
		 */
		private class WebViewTouch implements View.OnTouchListener {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With no YouTube URL, returning false lets the web view handle the touch as
				// usual.
				if (youtubeUrl == null || youtubeUrl.isEmpty()) {
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:

					// The music player is paused before the video activity starts, so the two
					// don't play at the same time.
					pauseMusicPlayer();

					Intent intent = new Intent(activity,
							VideoViewActivity.class);
					// VideoViewActivity reads this "url" extra and resolves it to a playable
					// stream.
					intent.putExtra("url", youtubeUrl);
					startActivity(intent);

					break;
				}
				return true;
			}
		}

	}

}
