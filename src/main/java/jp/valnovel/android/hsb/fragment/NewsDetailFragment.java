/*
 * Shows one news item chosen by id. onCreateView inflates the layout, init wires the views, and a
 * DataLoader then requests NEWS_DETAIL with the user token and news_id. Its result reaches
 * handler, which calls bindData on success, or goes back if the screen was opened from a push.
 * bindData fills in the title, the styled HTML body, the posting date and the share parameters,
 * and picks a cover: an image URL for flag 1, or for flag 2 a page fetched on a background thread
 * and then shown by mHandler as video or web page. Ads appear unless payStatus is 1.
 */
package jp.valnovel.android.hsb.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.net.HttpClient;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class NewsDetailFragment extends BaseFragment {

	/**
	 * Holds the same getActivity result as the base class's activity field; both are used below.
	 */
	private BaseActivity mActivity = null;
	private View mContextView = null;

	/**
	 * Stays -1 without arguments. With arguments but no "id" key, Bundle.getInt returns 0.
	 */
	private int newsId = -1;
	/**
	 * True when the screen was opened from a push notification. Load or parse failures then call
	 * back() to leave.
	 */
	private boolean fromPush = false;
	private MyRemoteImageView imgCover = null;
	private WebView wvCover = null;
	private WebView tvNewsContent = null;
	private MediaController mMediaController = null;
	private DTextView tvNewsTitle = null;
	private DTextView tvPostTime = null;
	private RelativeLayout topLayout;
	private ImageView clockIcon;
	private ImageView shareIv;
	private VideoView myVideoView;
	/**
	 * Insertion order is kept: name, picture, link. The map is empty until bindData fills it, so a
	 * share made before then sends no values.
	 */
	private LinkedHashMap<String, String> share_params;

	private AdView adView;

	/**
	 * Loads a default ad request and makes the banner visible; init calls this only when payStatus
	 * is not 1.
	 */
	private void initAdView() {
		adView = (AdView) mContextView
				.findViewById(R.id.adView_news_detail);
		// リクエスト
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			newsId = bundle.getInt("id");
			fromPush = bundle.getBoolean("from_push", false);
		}
		// Set before onResume, where the base class passes it to the title bar.
		this.title_res_id = R.string.news_detail_title;
		share_params = new LinkedHashMap<String, String>();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loading a blank local page replaces whatever page or media the cover WebView was still
		// showing.
		imgCover.clean();
		wvCover.loadUrl("file:///android_asset/blank.html");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.news_detail_fragment_layout, null, false);
		init();
		// Request parameters are the token string plus "&news_id=N", e.g.
		// "artist_id=5&news_id=12". The loader runs on the shared thread pool and reports to
		// handler.
		DataLoader dataLoader = new DataLoader(activity,
				MATConfig.NEWS_DETAIL, handler);
		dataLoader.executeOnExecutor(BaseActivity.threadPool, String.format(
				"%s&news_id=%d", getUserTokenInfo(), newsId));
		return mContextView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		// The ad is destroyed before super.onDestroy runs.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	private void init() {
		// Paying users (payStatus 1) get no ad view, so adView stays null and the lifecycle calls
		// skip it.
		if (MATConfig.payStatus != 1) {
			initAdView();
		}
		topLayout = (RelativeLayout) mContextView
				.findViewById(R.id.news_detail_cover_layout);
		clockIcon = (ImageView) mContextView.findViewById(R.id.clock_icon);
		shareIv = (ImageView) mContextView.findViewById(R.id.new_detail_share);
		shareIv.setOnClickListener(clickListener);
		imgCover = (MyRemoteImageView) mContextView
				.findViewById(R.id.iv_news_detail_cover);
		imgCover.setScaleType(ImageView.ScaleType.MATRIX);
		myVideoView = (VideoView) mContextView
				.findViewById(R.id.news_detail_video);

		wvCover = (WebView) mContextView
				.findViewById(R.id.news_detail_webview);
		// The cover WebView gets DOM storage, JavaScript, plugins and a chrome client so that
		// embedded media pages can run.
		wvCover.getSettings().setDomStorageEnabled(true);
		wvCover.getSettings().setJavaScriptEnabled(true);
		wvCover.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvCover.setWebChromeClient(new WebChromeClient());
		wvCover.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of continuing.
				handler.cancel();// cancel
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				wvCover.requestFocus();
			}
		});
		
		tvNewsTitle = (DTextView) mContextView
				.findViewById(R.id.tv_news_detail_title);
		MATHelper.setBoldText(tvNewsTitle);

		tvNewsContent = (WebView) mContextView
				.findViewById(R.id.tv_news_detail_content);
		// The body WebView is set up here but stays hidden until its first page finishes.
		setWebView(tvNewsContent);

		tvPostTime = (DTextView) mContextView
				.findViewById(R.id.news_details_time_str);
	}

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

		// On KitKat and later, images load with the page. On older versions image loading starts
		// off and onPageFinished turns it on, so text appears before images.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
				// The view is shown only now, after being GONE since setWebView.
				view.setVisibility(View.VISIBLE);
				if (!view.getSettings().getLoadsImagesAutomatically()) {
					view.getSettings().setLoadsImagesAutomatically(true);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();// cancel
			}
		});
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Blank or null URLs are ignored. The fetch runs on a new thread because network calls are not
	 * allowed on the main thread. Data and URL go to mHandler, which was created on the main
	 * thread and therefore handles them there.
	 */
	private void getData(final String url) {
		if (url != null && url.trim().length() > 0) {
			new Thread() {
				@Override
				public void run() {
					HttpClient c = new HttpClient();
					String data = c.doGet(url, null);
					MATLog.d(Valnovel_Test_P2.TAG, data);
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("data", data);
					bundle.putString("url", url);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Extracts a video element from the fetched HTML and then its src. With no src, the page URL
	 * itself is loaded into the cover WebView; otherwise the video plays in the VideoView.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String html = msg.getData().getString("data");
			String url = msg.getData().getString("url");
			String video = MATHelper.getVideoS(html);
			String videoSrc = MATHelper.getVideoSrc(video);
			MATLog.d(Valnovel_Test_P2.TAG, "+++url " + videoSrc);
			if (videoSrc == null) {
				wvCover.setVisibility(View.VISIBLE);
				wvCover.loadUrl(url);
			} else {
				setVideoView(videoSrc);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_detail_share:
				HSBSoundPool.INSTANCE
						.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				SharePopupWindow.showSharePopup(v, new ShareView(activity,
						new Messageable() {
							@Override
							public void sendMessage(int message) {
								// Share history is recorded for every choice, including unknown
								// ones that then do nothing.
								shareHistory(MATConfig.SHARE_NEWS, newsId);
								switch (message) {
								// Choice 0 goes to the activity's share_msg and choice 1 to the
								// Twitter share, both with the same parameters.
								case 0:
									mActivity.share_msg(share_params);
									break;
								case 1:
									MyTwitter.getInstance().twitter_share(
											activity, share_params);
									break;
								default:
									break;
								}
							}
						}));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Null or empty paths do nothing. Playback starts before the listeners are set. onPrepared
	 * pauses the app's music player, then starts playback with looping. onCompletion sets the path
	 * again and restarts.
	 */
	private void setVideoView(final String videopath) {
		if (videopath != null && !videopath.isEmpty()) {
			myVideoView.setVisibility(View.VISIBLE);
			myVideoView.setVideoPath(videopath);
			myVideoView.start();
			myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					pauseMusicPlayer();
					mp.start();
					mp.setLooping(true);
				}
			});
			myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					myVideoView.setVideoPath(videopath);
					myVideoView.start();
				}
			});
		}

	}

	/**
	 * Creates a MediaController the first time a video size is reported and anchors it to the
	 * video view; later reports reuse it.
	 */
	private class VideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width,
				int height) {
			if (mMediaController == null) {
				mMediaController = new MediaController(activity);
				myVideoView.setMediaController(mMediaController);
				mMediaController.setAnchorView(myVideoView);
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Success requires MSG_SUCCESS and a non-empty text result; anything else counts as
			// failure.
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				bindData(msg.obj.toString());
			} else {
				// Only screens opened from a push leave on failure, and the host must be a
				// MainActivity for this cast; other screens stay with empty views.
				if (fromPush) {
					((MainActivity) activity).back();
				}
			}
		}

	};

	private void bindData(String results) {
		try {
			JSONObject result = new JSONObject(results);
			JSONObject newsObj = result.getJSONObject("news");
			String coverType = newsObj.getString("content_flag");
			String shareFlag = newsObj.getString("share_flag");
			String content = newsObj.getString("content");
			// The share icon shows only for share_flag 1; INVISIBLE keeps its space in the layout.
			if (shareFlag != null && Integer.parseInt(shareFlag) == 1) {
				shareIv.setVisibility(View.VISIBLE);
			} else {
				shareIv.setVisibility(View.INVISIBLE);
			}
			// The cover area appears only when content and content_flag are both non-empty. Flag 1
			// treats content as an image URL and flag 2 as a page URL; any other flag shows the
			// area without changing its children.
			if (content != null && coverType != null
					&& !TextUtils.isEmpty(coverType)
					&& !TextUtils.isEmpty(content)) {
				topLayout.setVisibility(View.VISIBLE);
				if (1 == Integer.parseInt(coverType)) {
					wvCover.setVisibility(View.GONE);
					myVideoView.setVisibility(View.GONE);
					imgCover.setVisibility(View.VISIBLE);
					imgCover.setImageUrl(content);
					imgCover.start();
				} else if (2 == Integer.parseInt(coverType)) {

					// Asynchronous: the cover appears later, when mHandler receives the fetched
					// page.
					getData(content);
					imgCover.setVisibility(View.GONE);
				}

			} else {
				topLayout.setVisibility(View.GONE);
			}
			clockIcon.setVisibility(View.VISIBLE);
			tvNewsTitle.setText(newsObj.getString("title"));

			// The !important rules force font, spacing and colours on every element of the body,
			// overriding styles inside the detail HTML.
			String htmlText = "<html><head><style type=\"text/css\">body,body *{"
					+ "font-size:16px!important;"
					+ "font-family:Helvetica Neue!important;"
					+ "line-height:32px !important;"
					+ "word-spacing:1px !important;"
					+ "letter-spacing:0.6px !important;"
					+ "word-break:normal !important;"
					+ "word-wrap:break-word !important;"
					+ "color:#2d2d2d!important;}"
					+ "body a{color:#72ACE3!important;}</style></head><body style='padding-top: 0; margin-top: 0; padding-bottom: 0; margin-bottom: 0;'>";

			htmlText += newsObj.getString("detail") + "</body></html>";
			tvNewsContent.loadDataWithBaseURL(null, htmlText, "text/html",
					"utf-8", null);

			// Reformats begin_at from "yyyy-MM-dd hh:mm:ss" to "yyyy/MM/dd", so only the day is
			// shown.
			String temp = DateFormatUtil.StringPattern(
					newsObj.getString("begin_at"), "yyyy-MM-dd hh:mm:ss",
					"yyyy/MM/dd");
			tvPostTime.setText("Posted: " + temp);

			share_params.put("name", newsObj.getString("title"));
			// The picture is the cover content (an image or page URL) when present, otherwise the
			// artist_image field at the top of the response.
			if (content != null && !content.isEmpty()) {
				share_params.put("picture", content);
			} else {
				share_params.put("picture", result.getString("artist_image"));
			}
			share_params.put("link", MATConfig.APP_URL);

		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or bad JSON lands here. Screens opened from a push then go back, as on
			// a failed load.
			if (fromPush) {
				((MainActivity) activity).back();
			}
		}
	}
}
