/*
 * Shows the detail page of one video, fetched from the server by its id, and handles renting,
 * buying, playing and sharing it. onCreateView inflates the layout, binds the views in init and
 * sends the detail request. The reply comes back through handler to parseData and UpdateView,
 * which store the track in detail, fill the views and set userCoins, rentCoins and purchaseCoins.
 * Taps on the rent and buy areas use the purchase type in detail to play, to check expiry through
 * mHandler, or to open a confirmation popup whose request returns through purchaseHandler. A
 * successful purchase shows a result popup and requests the detail again, so the buttons redraw;
 * the click paths read detail, and the button row stays invisible until the first reply fills it.
 */
package jp.valnovel.android.hsb.fragment.videoplayer;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.mediaplay.VideoPlayerActivity_NotCloudVideo;
import jp.valnovel.android.hsb.dto.VideoPlayerDetailTrack;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.VideoPlayerDetailResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TextSpanHelper;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed lint warning is about the three anonymous Handler subclasses below, each of which
 * keeps an implicit reference to this fragment while its messages are queued.
 */
@SuppressLint("HandlerLeak")
public class VideoPlayerDetailFragment extends BaseFragment {

	private WebView describeWebView;
	/**
	 * Track from the latest detail reply; null until that reply arrives, and replaced on every
	 * refresh. Click handlers, popups, the WebView client and updateTime all read it.
	 */
	private VideoPlayerDetailTrack detail;
	/**
	 * Coin balance from the latest detail reply; the rent and purchase popups compare it against
	 * the prices below before sending any request.
	 */
	private int userCoins;
	/**
	 * Prices parsed from the detail's coin strings in UpdateView; they fill the "**" placeholder
	 * in the popup titles and are the thresholds for the balance checks.
	 */
	private int rentCoins;
	private int purchaseCoins;
	private int mVideoId;
	/**
	 * The list flag and the row position are passed back unchanged to
	 * VideoPlayerFragment.updateList, so that the matching list row can be redrawn.
	 */
	private boolean mIsAllList;
	private VideoPlayerFragment mVideoPlayerFragment;
	private int mPosition;
	BaseActivity mActivity = null;
	View mContextView = null;
	LayoutInflater mLayoutInflater = null;
	private MyRemoteImageView videoImage;
	private DTextView releasedTextView;
	private DTextView studioTextView;
	private DTextView titleTextView;
	private DTextView generTextView;
	private DTextView sizeTextView;
	private DTextView formatTextView;
	private DTextView copyrightTextView;
	private DTextView rent_coin, purchase_coin;
	private DTextView periodTextView;
	private DTextView runTimeTextView;
	private ImageView shareIv;
	private ImageView rent_img, buy_img;
	private TextView rent_text, buy_text;

	/**
	 * Set just before a rent or purchase popup opens; parsePurchaseData reads it to choose between
	 * the rent-success and purchase-success popups.
	 */
	private boolean isRent = true;

	//分享出去的信息
	private LinkedHashMap<String, String> share_params;

	private LinearLayout rent_layout, buy_layout;
	private LinearLayout button_layout;
	/**
	 * Server timestamps are parsed as GMT+09:00 and shown in the device zone; for example, 12:30
	 * from the server appears as 03:30 on a device set to UTC.
	 */
	private SimpleDateFormat sf_s2d;
	private SimpleDateFormat sf_d2s;

	/**
	 * Only stores the list fragment, list flag, row position and video id; no request is sent
	 * until onCreateView runs.
	 */
	public VideoPlayerDetailFragment(VideoPlayerFragment f,boolean isAll,
			int pos, int videoId) {
		this.mVideoId = videoId;
		this.mVideoPlayerFragment = f;
		this.mPosition = pos;
		this.mIsAllList = isAll;
	}

	/**
	 * Opens the full-screen player with the current track, so detail must be non-null when this
	 * runs.
	 */
	protected void playVideo() {
		//跳转到全屏播放界面
		VideoPlayerActivity_NotCloudVideo.launch(getActivity(), detail,
				detail.getTitle());
		}

	/**
	 * Asks the server about expiry for this media id; the reply goes to mHandler rather than
	 * handler, so it is read for expire_status and not as a detail reply.
	 */
	private void playOrIsExpired() {

		DataLoader loader = new DataLoader(mActivity,
				MATConfig.VIDEOPLAYER_CHECK_EXPIRE_STATUS, mHandler);

		loader.executeOnExecutor(BaseActivity.threadPool,

		getUserTokenInfo() + "&" + "artist_id=" + MATConfig.ARTIST_ID + "&"
				+ "media_id=" + mVideoId

		);

	}

	/**
	 * Receives every reply started by sendRequest. Only messages with what 2000 and a non-empty
	 * body reach parseData; any other message is dropped.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 2000) {

				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {

					parseData(msg.obj.toString());

				}

			}

		};

	};

	/**
	 * Receives the replies to the rent and buy requests made from the popups, with the same
	 * what-2000 and non-empty filter as handler.
	 */
	private Handler purchaseHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 2000) {

				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {

					parsePurchaseData(msg.obj.toString());

				}

			}

		};

	};

	/**
	 * Parses the reply as a plain Response. On status "0200" it shows the success popup chosen by
	 * isRent, then requests the detail again so UpdateView redraws the buttons and refreshes
	 * userCoins. On "0014" it shows the not-enough popup; any other status, or a failed parse,
	 * shows nothing.
	 */
	private void parsePurchaseData(String serverData) {
		if (serverData != null) {

			Response res = (Response) GsonUtils.string2Obj(serverData,
					Response.class);

			if (res != null) {
				if (res.getStatus() != null) {
					if (res.getStatus().equals("0200")) {
						if (isRent) {
							showRentSuccess();
						} else {
							showPurchaseSuccess();
						}

						sendRequest(MATConfig.VIDEOPLAYER_DETAIL, "media_id="
								+ mVideoId + "&" + getUserTokenInfo());
					}

					else if (res.getStatus().equals("0014")) {

						showNotEnoughPopup();
					}
				}
			}

		}
	}

	/**
	 * Shared by the share icon and the rent and buy areas, and dispatched on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DataLoader d = new DataLoader(mActivity,
					MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);
			/**播放音效**/
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.videoplayer_rent_layout:
				// Type 0 shows RENT and opens the rent popup. For any other type the rent area is
				// labelled PLAY (type 1), so the server is first asked whether the rental has
				// expired.
				if (detail.getPurchase_type() == 0) {
					isRent = true;
					showRentPopup();
				} else {

					playOrIsExpired();

				}

				break;

			case R.id.videoplayer_buy_layout:

				// Type 2 labels the buy area PLAY, so it plays at once with no expiry check;
				// otherwise the purchase popup opens.
				if (detail.getPurchase_type() == 2) {

					playVideo();

				} else {

					isRent = false;
					showPurchasePopup();

				}

				break;

			case R.id.videoplayer_detail_share:

				/**播放音效**/
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);

				// Each choice in the share popup is first recorded with shareHistory. Message 0
				// goes to the activity's share_msg, 1 goes to Twitter, and any other value is only
				// recorded; share_params is filled in UpdateView only when sharing is allowed,
				// which is also the only case where this icon is visible.
				SharePopupWindow.showSharePopup(v,
						new ShareView(activity, new Messageable() {

							@Override
							public void sendMessage(int message) {

								shareHistory(MATConfig.SHARE_VIDEOPLAYER, mVideoId);

								switch (message) {
								case 0:

									activity.share_msg(share_params);
									break;
								case 1:// tw

									MyTwitter.getInstance().twitter_share(
											activity, share_params);

									break;

								}
							}
						}));

				break;
			}
		}

	};

	/**
	 * Handles the expiry-check reply. expire_status 1 shows the expired popup and refreshes the
	 * detail; 2 plays; other values do nothing. A missing key or malformed JSON ends in the
	 * printed JSONException.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 2000) {

				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {

					String result = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(result);

						// 1：expired，2：play directly

						int status = json.getInt("expire_status");

						switch (status) {
						case 1:

							showRentExpired();

							// The refresh lets UpdateView redraw the buttons to match the purchase
							// type the server now reports.
							sendRequest(MATConfig.VIDEOPLAYER_DETAIL,
									"media_id=" + mVideoId + "&"
											+ getUserTokenInfo());

							break;
						case 2:

							playVideo();

							break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		};

	};

	/**
	 * The share map and both date formats are created once per fragment instance and reused on
	 * each refresh.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mActivity = (BaseActivity) getActivity();

		// 添加title
		title_res_id = R.string.videoplayer_top_title;

		share_params = new LinkedHashMap<String, String>();

		 sf_s2d = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		sf_s2d.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		
		 sf_d2s = new SimpleDateFormat("MM/dd HH:mm");
		sf_d2s.setTimeZone(TimeZone.getDefault());
		
		
	}

	/**
	 * init must run before sendRequest, because the reply's UpdateView writes into the views that
	 * init binds. The layout is inflated without a parent and returned as this fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(
				R.layout.video_player_detail_layout, null, false);

		init();

		sendRequest(MATConfig.VIDEOPLAYER_DETAIL, "media_id=" + mVideoId + "&"
				+ getUserTokenInfo());

		return mContextView;
	}

	private WebSettings webSettings;

	/**
	 * Sets up the WebView for the HTML description: JavaScript and DOM storage on, no zoom, no app
	 * cache, default font size 20.
	 */
	private void setWebView(WebView wv) {
		webSettings = wv.getSettings();
		webSettings.setAppCacheEnabled(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultFontSize(20);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);

		// 低版本在页面加载完成后再加载图片
		if (Build.VERSION.SDK_INT >= 19) {
			webSettings.setLoadsImagesAutomatically(true);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
		}

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (!webSettings.getLoadsImagesAutomatically()) {
					webSettings.setLoadsImagesAutomatically(true);
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL other than the description string opens in the external browser, and
				// returning true keeps the WebView on the description.
				if (!url.equalsIgnoreCase(detail.getDescription())) {
					WebUtils.showBrowser(activity, url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// On any SSL error the load is cancelled rather than continued.
				handler.cancel();
			}

		});

	}

	/**
	 * Binds every view that UpdateView fills, attaches the shared click listener, and hides the
	 * button row until data arrives.
	 */
	private void init() {

		videoImage = (MyRemoteImageView) mContextView
				.findViewById(R.id.videoplayer_detail_img);

		periodTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_item_period);

		titleTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_title);

		describeWebView = (WebView) mContextView
				.findViewById(R.id.videoplayer_detail_introduction_wv);

		setWebView(describeWebView);
		
		generTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_gener);

		studioTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_studio);

		releasedTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_released);

		runTimeTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_run_time);

		sizeTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_size);

		formatTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_format);

		copyrightTextView = (DTextView) mContextView
				.findViewById(R.id.videoplayer_detail_copyright);

		rent_coin = (DTextView) mContextView
				.findViewById(R.id.videoplayer_rent);

		purchase_coin = (DTextView) mContextView
				.findViewById(R.id.videoplayer_buy);

		rent_layout = (LinearLayout) mContextView
				.findViewById(R.id.videoplayer_rent_layout);

		buy_layout = (LinearLayout) mContextView
				.findViewById(R.id.videoplayer_buy_layout);

		rent_img = (ImageView) mContextView.findViewById(R.id.videoplayer_rent_img);
		buy_img = (ImageView) mContextView.findViewById(R.id.videoplayer_buy_img);
		rent_text = (TextView) mContextView.findViewById(R.id.videoplayer_rent_text);
		buy_text = (TextView) mContextView.findViewById(R.id.videoplayer_buy_text);

		button_layout = (LinearLayout) mContextView
				.findViewById(R.id.videoplayer_btn);

		shareIv = (ImageView) mContextView
				.findViewById(R.id.videoplayer_detail_share);

		shareIv.setOnClickListener(clickListener);

		rent_layout.setOnClickListener(clickListener);

		buy_layout.setOnClickListener(clickListener);

		// INVISIBLE rather than GONE keeps the row's space in the layout, so the page does not
		// shift when the row appears.
		button_layout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Every request made here replies to handler, which parses the result as a detail reply, so
	 * only detail requests should go through this method.
	 */
	private void sendRequest(String url, String params) {

		// 请求网络数据

		DataLoader d = new DataLoader(mActivity, url, handler);

		d.executeOnExecutor(BaseActivity.threadPool, params);

	}

	// 显示租赁窗口

	private void showRentPopup() {

		String title = mActivity.getString(R.string.rent_video_title);

		// Puts the price into the "**" placeholder; with rentCoins 300, a title containing "**"
		// reads "300" at that spot.
		String replace = title.replace("**", rentCoins + "");

		VideoPlayerPopupWin popup = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {
			DataLoader d = new DataLoader(mActivity,
					MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);

			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				// A balance of zero or less opens the no-coin popup, and a balance below the price
				// opens the not-enough popup; for example, 200 coins against a rent of 300 gives
				// not-enough. Otherwise a rent request with purchase_type 1 is sent.
				if (userCoins <= 0) {

					showNoCoinPopup();

				}

				else if (userCoins < rentCoins) {

					showNotEnoughPopup();

				}

				else {

					d.executeOnExecutor(

					BaseActivity.threadPool,

					getUserTokenInfo() + "&media_id="

					+ detail.getVideo_id() + "&purchase_type=" + 1);

				}

			}

		}, 0, replace, 0, R.string.cancel, R.string.ok);

		popup.show();
	}

	// 显示租赁成功信息

	private void showRentSuccess() {

		// The right button plays the video and the left one only closes the popup. playVideo reads
		// detail at tap time, which may by then be the refreshed track.
		VideoPlayerPopupWin record = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {

			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				playVideo();
			}

		}, R.string.rent_success_title,

		getString(R.string.rent_success_description),

		0, R.string.watch_later, R.string.play_video_now);

		record.show();

	}

	// 显示购买窗口

	private void showPurchasePopup() {
		String title = mActivity.getString(R.string.purchase_video_title);

		String str = title.replace("**", purchaseCoins + "");

		VideoPlayerPopupWin popup = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {
			DataLoader d = new DataLoader(mActivity,
					MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);

			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				// Same checks as the rent popup, against purchaseCoins, and the request sends
				// purchase_type 2.
				if (userCoins <= 0) {

					showNoCoinPopup();

				} else if (userCoins < purchaseCoins) {

					showNotEnoughPopup();

				} else {

					d.executeOnExecutor(

					BaseActivity.threadPool,

					getUserTokenInfo() + "&media_id="

					+ detail.getVideo_id() + "&purchase_type=" + 2

					);

				}

			}

		}, 0, str, 0, R.string.cancel, R.string.go);

		popup.show();
	}

	// 显示购买成功信息
	private void showPurchaseSuccess() {
		VideoPlayerPopupWin record = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {

			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				playVideo();

			}

		}, R.string.purchase_success_title,

		getString(R.string.purchase_success_description),

		0, R.string.watch_later, R.string.play_video_now);

		record.show();

	}

	// 提示coins不足

	private void showNotEnoughPopup() {

		// Its go button leads to the coin purchase screen through replaceFragment.
		VideoPlayerPopupWin record = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {

			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				Fragment fg = new AccountPurchaseFragment();

				replaceFragment(fg, "AccountPurchaseFragment");

			}

		}, R.string.purchase_not_enough_title,

		mActivity.getString(R.string.purchase_not_enough_subtitle),

		0, R.string.cancel, R.string.go);

		record.show();

	}

	// 提示coins为0
	private void showNoCoinPopup() {

		// Same target as the not-enough popup; only the title and the confirm label differ.
		VideoPlayerPopupWin record = new VideoPlayerPopupWin(mActivity,

		new VideoPlayerPopupWin.PopupClickListener() {
			@Override
			public void leftBtnClick() {

			}

			@Override
			public void rightBtnClick() {

				Fragment fg = new AccountPurchaseFragment();

				replaceFragment(fg, "AccountPurchaseFragment");
			}

		}, R.string.purchase_no_coins_title,

		mActivity.getString(R.string.purchase_not_enough_subtitle),

		0, R.string.cancel, R.string.ok);

		record.show();

	}

	/**
	 * 替换主内容区域的页面并加入回退栈
	 */
	private void replaceFragment(Fragment targetFragment, String frag_name) {

		// The tag is applied only when a name is given. addToBackStack lets Back return to this
		// detail page.
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		if (frag_name == null) {
			trans.replace(R.id.main_content_area, targetFragment);
		} else {
			trans.replace(R.id.main_content_area, targetFragment, frag_name);
		}
		trans.addToBackStack(null);// 退回上一个页面BackStack
		trans.commit();
	}

	// 租赁失效

	private void showRentExpired() {

		// The literal text "videotitle" in the string resource is replaced with the track title.
		// The popup has no listener and only an OK button.
		String description = mActivity.getString(R.string.rent_expired_description);

		description = description.replace("videotitle", detail.getTitle());

		VideoPlayerPopupWin record = new VideoPlayerPopupWin(mActivity, null, 0,

		description, 0, 0, R.string.ok);

		record.show();

	}

	/**
	 * Parses the reply as VideoPlayerDetailResponse; the casts below rely on string2Obj returning
	 * that class. Only status "0200" updates the balance and the views.
	 */
	private void parseData(String serverData) {

		if (serverData != null) {

			MATLog.d("tag", serverData);

			Response res = GsonUtils.string2Obj(serverData,VideoPlayerDetailResponse.class);

			if (res != null) {

				if (res.getStatus() != null) {

					if (res.getStatus().equals("0200")) {

						// 得到用户持有coins

						userCoins = ((VideoPlayerDetailResponse) res)
								.getUser_coin();

						UpdateView((VideoPlayerDetailResponse) res);

					}
				}
			}
		}

	}

	/**
	 * Stores the new track, fills every view, sets the button states from the purchase type and
	 * the flags, parses the prices and fills the share data.
	 */
	private void UpdateView(VideoPlayerDetailResponse res) {

		detail = res.getVideo_player_detail();

		videoImage.setImageUrl(detail.getImage_url());

		videoImage.start();

		titleTextView.setText(detail.getTitle());

		String description = detail.getDescription();
		
		// The description is wrapped in a styled HTML page; a null or empty description gives an
		// empty body.
		describeWebView.loadDataWithBaseURL(null,
				convertToHtmlString(description), "text/html", "utf-8", null);

		generTextView.setText(TextSpanHelper.getBlod(detail.getCategory_name()));

		studioTextView.setText(TextSpanHelper.getBlod(detail.getStudio()));

		releasedTextView.setText(TextSpanHelper.getBlod(detail.getReleased()));

		runTimeTextView.setText(TextSpanHelper.getBlod(detail.getRun_time()));

		sizeTextView.setText(TextSpanHelper.getBlod(detail.getSize()));

		formatTextView.setText(TextSpanHelper.getBlod(detail.getFormat()));

		if (TextUtils.isEmpty(detail.getCopyright())) {

			copyrightTextView.setCompoundDrawables(null, null, null, null);

		}

		copyrightTextView.setText(detail.getCopyright());

				
		// Types 0 and 1 set both areas, with RENT/BUY or PLAY/BUY. Type 2 changes only the buy
		// side, and the rent side is then hidden by the flag check below.
		switch (detail.getPurchase_type()) {

		case 0:

			periodTextView.setVisibility(View.GONE);

			rent_layout.setVisibility(View.VISIBLE);

			rent_img.setBackgroundResource(R.drawable.coin_icon);

			buy_img.setBackgroundResource(R.drawable.coin_icon);

			rent_coin.setVisibility(View.VISIBLE);
			purchase_coin.setVisibility(View.VISIBLE);

			rent_text.setText("RENT");

			buy_text.setText("BUY");
			
			break;
		case 1:

			try {

				// purchase_date carries no seconds, so ":00" is added to fit the pattern. On a
				// parse failure the error is logged, and the period view keeps its previous text
				// and visibility.
				Date periodDate = sf_s2d.parse(detail.getPurchase_date()+":00");
				String dateString = sf_d2s.format(periodDate);

				periodTextView.setText("Viewable period "+dateString);

				periodTextView.setVisibility(View.VISIBLE);

			} catch (ParseException e) {

				e.printStackTrace();

				MATLog.e(Valnovel_Test_P2.TAG, "videoplayerdetail.period "
						+ detail.getPurchase_date() + " parse error");

			}

			rent_layout.setVisibility(View.VISIBLE);

			rent_img.setBackgroundResource(R.drawable.videoplayer_play_btn);
			
			buy_img.setBackgroundResource(R.drawable.coin_icon);
			
			rent_coin.setVisibility(View.GONE);
			
			purchase_coin.setVisibility(View.VISIBLE);
			
			rent_text.setText("PLAY");
			
			buy_text.setText("BUY");

			break;

		case 2:

			periodTextView.setVisibility(View.GONE);

			rent_layout.setVisibility(View.INVISIBLE);

			buy_img.setBackgroundResource(R.drawable.videoplayer_play_btn);

			purchase_coin.setVisibility(View.GONE);
			
			buy_text.setText("PLAY");
			
			break;
		}

		//更新详细界面的信息后，调用listFragment中的updateList 更新界面
		if (mVideoPlayerFragment != null)
		mVideoPlayerFragment.updateList(mIsAllList,mPosition, detail);
		
		// This overrides the visibility set by the switch: the rent area shows only when rent_flag
		// is 1 and the type is not 2, so type 0 with rent_flag 0 hides it.
		if (detail.getRent_flag() == 1 && detail.getPurchase_type() != 2) {
			rent_layout.setVisibility(View.VISIBLE);
		} else {
			rent_layout.setVisibility(View.INVISIBLE);
		}
		
		// The buy area follows purchase_flag alone, whatever the purchase type.
		if (detail.getPurchase_flag() == 1) {
			buy_layout.setVisibility(View.VISIBLE);
		}else {
			buy_layout.setVisibility(View.INVISIBLE);
			
		}

		// Integer.parseInt throws NumberFormatException if the coin string is not a plain decimal
		// integer, and nothing in this method catches it.
		rentCoins = Integer.parseInt(detail.getRent_coin());

		rent_coin.setText(detail.getRent_coin());

		purchaseCoins = Integer.parseInt(detail.getPurchase_coin());

		purchase_coin.setText(detail.getPurchase_coin());

		button_layout.setVisibility(View.VISIBLE);

		// When share_flag is "1", the name, picture and link entries are written; the map is never
		// cleared, so each refresh overwrites the same three keys.
		if (detail.getShare_flag().equals("1")) {//可以分享

			share_params.put("name", detail.getTitle()); // 发送的标题
			// A newline is added after the image URL before it is stored as the picture entry.
			String image_url = detail.getImage_url() + "\n";
			if (image_url != null && !image_url.isEmpty()) {
				share_params.put("picture", image_url); // 分享的配图
			} else {
				// 没有配图则显示文章配图
				share_params.put("picture", res.getArtist_image());
			}
			share_params.put("link", MATConfig.APP_URL); // 详细地址
			shareIv.setVisibility(View.VISIBLE);
		} else {
			shareIv.setVisibility(View.GONE);
		}
	}
	/**
	 * Puts the text into the %s slot of a fixed HTML template whose CSS forces font, size, line
	 * height, wrapping and link colour; null or empty input gives an empty body.
	 */
	private String convertToHtmlString(String str) {
		String template = "<html><head><style type=\"text/css\">body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;color:#2d2d2d!important;}body a{color:#72ACE3!important;}</style></head><body style='padding: 0; margin: 0;'>%s</body></html>";

		return String.format(template, MATHelper.isEmpty(str) ? "" : str);
	}
	/**
	 * Updates the viewable-period text only when videoID matches the shown track, parsing and
	 * formatting the date the same way as UpdateView. It does not change the visibility of
	 * periodTextView.
	 */
	public void updateTime(int videoID, String date) {
		
		// detail is null until the first response arrives, and stays so if it never does.
		if(detail != null && detail.getVideo_id() == videoID){
			//VideoId 相同，更新View
			try {
				
				Date periodDate;
					periodDate = sf_s2d.parse(date+":00");
				
				String dateString = sf_d2s.format(periodDate);

				periodTextView.setText("Viewable period "+dateString);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
			
		}
		
	}
	
}
