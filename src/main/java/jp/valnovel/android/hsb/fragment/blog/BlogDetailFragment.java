/*
 * Shows one blog post: on view creation it requests the post by id, and ResponseHandler fills in
 * the header image, title, date, like count and an HTML body shown in a WebView. The fields
 * userCoin, userLikeNum and totalLikeNum are shared state: the detail response sets them, the
 * like-button click path reads them, and each like response overwrites them before refreshHandler
 * redraws the counter and icon. Liking and buying go through popups shown over a dim overlay view,
 * which onCreateView adds to the activity's top layout and onDestroyView removes. Sharing is
 * offered only when the post's share flag is 1, using parameters collected while loading.
 */
package jp.valnovel.android.hsb.fragment.blog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.BlogDetailResponse;
import jp.valnovel.android.hsb.response.PraiseResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactory;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactoryInterface;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATPopupWindow;
import jp.valnovel.android.hsb.view.PurchaseTipPopupView;
import jp.valnovel.android.hsb.view.PurchaseView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

public class BlogDetailFragment extends BaseFragment implements
		View.OnClickListener {

	private View contentView;
	private MATPopupWindow popupWindow = null;
	/**
	 * Dim overlay shown behind every popup; it lives in the activity's top layout rather than in
	 * contentView, so it covers the whole screen.
	 */
	private View popupBg;

	private BlogDetailResponse res;
	private PlayerSkinFactoryInterface skinFactory = null;

	/**
	 * Post id from the "id" argument; it stays 0 when the fragment has no arguments.
	 */
	private int blogId;
	/**
	 * When true, a failed or empty load calls MainActivity.back() instead of leaving a blank
	 * screen.
	 */
	private boolean fromPush = false;

	private ImageView mImageView;
	private DTextView titleTv;
	private DTextView dateTv;
	private DTextView praiseNumTv;
	private ImageView praiseIv;

	/**
	 * userLikeNum is this user's like count for the post, and 50 is treated as the cap;
	 * totalLikeNum is the post's overall count shown in praiseNumTv.
	 */
	private int userCoin, userLikeNum, totalLikeNum;

	private ImageView shareIv;

	private AdView adView;

	private ImageView clockIcon;

	/**
	 * Filled with name, picture and link only when the post allows sharing; LinkedHashMap keeps
	 * that insertion order for the share calls.
	 */
	private LinkedHashMap<String, String> share_params;

	private WebView blogContentWv;

	/**
	 * Height hidden from the visible window frame, measured on every layout pass and passed to
	 * PurchaseView.
	 */
	private int defaultHeight;

	/**
	 * Created with the fragment, so it posts to the looper of that thread; the image callback uses
	 * it to resize mImageView there.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title_res_id is inherited from BaseFragment.
		title_res_id = R.string.blog_title;

		Bundle bundle = getArguments();
		if (bundle != null) {
			blogId = bundle.getInt("id");
			fromPush = bundle.getBoolean("from_push", false);
		}

		share_params = new LinkedHashMap<String, String>();

		skinFactory = PlayerSkinFactory.getSkin();

		// ADJUST_PAN makes the window pan rather than resize when the soft keyboard opens.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.blog_detail_fragment_layout,
				container, false);

		// Ads load only when payStatus is not 1; otherwise adView stays null and the pause, resume
		// and destroy hooks skip it.
		if (MATConfig.payStatus != 1) {
			initAdView();
		}
		// Must run before any popup can open, because every popup path sets popupBg visible.
		addPopupBg();

		// Registers a layout listener only; defaultHeight gets its value later, when a layout pass
		// runs.
		getSoftKeyboardDefaultHeight();

		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponents();
		// Called after initComponents because ResponseHandler writes into the views it finds.
		getData();

		return contentView;
	}

	private void initAdView() {
		adView = (AdView) contentView.findViewById(R.id.blog_detail_adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		// The ad is paused before the fragment pauses and resumed only after it resumes.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	private void addPopupBg() {
		popupBg = new View(activity);
		// FILL_PARENT in both directions makes the overlay cover the whole top layout.
		popupBg.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		popupBg.setVisibility(View.GONE);
		// Black with alpha 0xb0 (176 of 255), so the content behind stays faintly visible.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupBg.setBackgroundDrawable(dw);
		((FrameLayout) activity.findViewById(R.id.main_activity_top_layout))
				.addView(popupBg);

	}

	@Override
	public void onDestroyView() {
		if (adView != null) {
			adView.destroy();
		}
		// Removing the overlay here pairs with addPopupBg in onCreateView, so recreating the view
		// never stacks a second overlay.
		super.onDestroyView();
		((FrameLayout) activity.findViewById(R.id.main_activity_top_layout))
				.removeView(popupBg);
	}

	private void getSoftKeyboardDefaultHeight() {
		final RelativeLayout myLayout = (RelativeLayout) contentView
				.findViewById(R.id.blog_detail_praise_layout);
		myLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						myLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = myLayout.getRootView().getHeight();
						// Root height minus visible frame height; e.g. a root of 1920 px with a
						// visible frame from 0 to 1800 gives 120. The listener is never removed,
						// so the value is recomputed on each layout, including while the keyboard
						// is open.
						defaultHeight = screenHeight - (r.bottom - r.top);
						MATLog.e("Keyboard Size", "Size: " + defaultHeight);
						return;
					}
				});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initComponents() {
		mImageView = (ImageView) contentView
				.findViewById(R.id.blog_detail_image);
		titleTv = (DTextView) contentView.findViewById(R.id.blog_detail_title);
		dateTv = (DTextView) contentView.findViewById(R.id.blog_detail_date);
		praiseNumTv = (DTextView) contentView
				.findViewById(R.id.blog_detail_praise_number);
		clockIcon = (ImageView) contentView.findViewById(R.id.clock_icon);
		shareIv = (ImageView) contentView.findViewById(R.id.blog_detail_share);
		shareIv.setOnClickListener(this);

		blogContentWv = (WebView) contentView
				.findViewById(R.id.blog_detail_description);
		// Kept hidden until onPageFinished, so a half-rendered page never shows.
		blogContentWv.setVisibility(View.GONE);
		WebSettings webSettings = blogContentWv.getSettings();
		webSettings.setAppCacheEnabled(false);
		webSettings.setJavaScriptEnabled(true);
		// The injected CSS sets font-size:16px with !important, which takes precedence over this
		// default for the body text.
		webSettings.setDefaultFontSize(20);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		// From KitKat on, images load at once; on older versions they stay blocked until the page
		// finishes, then onPageFinished turns them back on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webSettings.setLoadsImagesAutomatically(true);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
		}
		blogContentWv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!blogContentWv.getSettings().getLoadsImagesAutomatically()) {
					blogContentWv.getSettings().setLoadsImagesAutomatically(
							true);
				}
				blogContentWv.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;
				// Only a URL equal, ignoring case, to the description text gets default handling;
				// any other link opens through WebUtils.showBrowser and returns true, so the
				// WebView itself does not navigate.
				if (url.equalsIgnoreCase(res.getDetail().getDescription())) {
					result = super.shouldOverrideUrlLoading(view, url);
				} else {
					WebUtils.showBrowser(activity, url);
					result = true;
				}

				return result;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops loading any resource whose certificate fails.
				handler.cancel();
			}
		});
		// Its click listener is attached only after a successful load, so the like path never runs
		// before userCoin and userLikeNum are set.
		praiseIv = (ImageView) contentView
				.findViewById(R.id.blog_detail_praise_icon);
	}

	private void getData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("blog_id", String.valueOf(blogId));
		// The answer arrives in ResponseHandler, which fills the screen.
		activity.getData(new ResponseHandler(), "blog/detail", map);
	}

	private void sendPurchaseData(int likeNum) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("like_num", String.valueOf(likeNum));
		map.put("like_type", "1");
		map.put("object_id", String.valueOf(blogId));
		// The handler keeps likeNum, the amount requested; userCoin and userLikeNum change only
		// when the server answers.
		activity.getData(new PurchaseResponseHandler(likeNum), "like/add", map);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.blog_detail_praise_icon:
			// Zero or negative coins open the no-coins popup instead of sending any request.
			if (userCoin <= 0) {
				showNoCoinsPopup();
			} else {
				// A first like sends exactly one like with no popup; later likes go through the
				// PurchaseView picker.
				if (userLikeNum == 0) {
					// 赞
					sendPurchaseData(1);
				} else {
					// At 50 or more, no branch runs, so tapping the icon does nothing.
					if (userLikeNum < 50) {
						// 赞赞
						popupBg.setVisibility(View.VISIBLE);
						popupWindow = new MATPopupWindow(v, new PurchaseView(
								activity, userCoin, userLikeNum,
								new Messageable() {
									@Override
									public void sendMessage(int message) {
										// The popup is dismissed and the field cleared before the
										// reply is handled, so showNotEnoughPopup can store its
										// own popup in the same field.
										popupWindow.dismissPopupWindow();
										popupWindow = null;
										// PurchaseView reports outcomes as the three lowest int
										// values; any other value is taken as the like count to
										// buy.
										switch (message) {
										// not enough coins
										case Integer.MIN_VALUE:
											showNotEnoughPopup();
											break;
										// too many likes
										case Integer.MIN_VALUE + 1:
											MATAlertDialog
													.showAlertDialog(
															activity,
															R.string.purchase_too_much);
											break;
										// cancelled
										case Integer.MIN_VALUE + 2:
											break;
										default:
											sendPurchaseData(message);
										}
									}
								}, defaultHeight),
								new PopupWindow.OnDismissListener() {

									@Override
									public void onDismiss() {
										popupBg.setVisibility(View.GONE);
									}
								});
					}
				}
			}

			break;
		case R.id.blog_detail_share:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);

			SharePopupWindow.showSharePopup(v, new ShareView(activity, new Messageable() {
				@Override
				public void sendMessage(int message) {
					// 0 shares through the activity's share_msg, 1 through MyTwitter; other values
					// do nothing.
					switch (message) {
					case 0:
						activity.share_msg(share_params);
						break;
					case 1:
						MyTwitter.getInstance().twitter_share(activity,
								share_params);
						break;
					}
				}
			}));

			break;
		default:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			break;
		}
	}

	private void showNotEnoughPopup() {
		popupBg.setVisibility(View.VISIBLE);
		// Anchored to contentView rather than the tapped view, so it does not depend on the like
		// icon.
		popupWindow = new MATPopupWindow(contentView, new PurchaseTipPopupView(
				activity, new Messageable() {
					@Override
					public void sendMessage(int message) {
						popupWindow.dismissPopupWindow();
						popupWindow = null;
						// Only message 2 leads anywhere; every other message just closes the
						// popup.
						switch (message) {
						// go to the purchase screen
						case 2:
							Fragment account_purcasefragment = new AccountPurchaseFragment();
							replaceFragment(account_purcasefragment,
									"AccountPurchaseFragment");
							break;
						}
					}
				}, R.string.purchase_not_enough_title,
				R.string.purchase_not_enough_subtitle,
				R.string.purchase_not_enough_description),
				new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						popupBg.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Adds on top of the current content and records a back-stack entry; a null tag adds the
	 * fragment without a tag.
	 */
	private void jumpFragment(Fragment fragment, String tag) {

		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (tag == null) {
			trans.add(R.id.main_content_area, fragment);
		} else {
			trans.add(R.id.main_content_area, fragment, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Same as jumpFragment, but replaces the current content; the back-stack entry lets Back
	 * restore this post.
	 */
	private void replaceFragment(Fragment fragment, String tag) {

		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (tag == null) {
			trans.replace(R.id.main_content_area, fragment);
		} else {
			trans.replace(R.id.main_content_area, fragment, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Same flow as showNotEnoughPopup; only the title string differs.
	 */
	private void showNoCoinsPopup() {
		popupBg.setVisibility(View.VISIBLE);
		popupWindow = new MATPopupWindow(contentView, new PurchaseTipPopupView(
				activity, new Messageable() {
					@Override
					public void sendMessage(int message) {
						popupWindow.dismissPopupWindow();
						popupWindow = null;
						switch (message) {
						// go to the purchase screen
						case 2:
							Fragment account_purcasefragment = new AccountPurchaseFragment();
							replaceFragment(account_purcasefragment,
									"AccountPurchaseFragment");
							break;
						}
					}
				}, R.string.purchase_no_coins_title,
				R.string.purchase_not_enough_subtitle,
				R.string.purchase_not_enough_description),
				new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						popupBg.setVisibility(View.GONE);
					}
				});
	}

	class ResponseHandler implements ResponseListener {

		@Override
		public void onResponse(String result) {
			// A null result means the request gave no body; the screen is left as is unless it was
			// opened from a push.
			if (result == null) {
				if (fromPush) {
					((MainActivity) activity).back();
				}
			} else {
				res = GsonUtils.string2Obj(result, BlogDetailResponse.class);
				if (res != null) {
					// Any status other than STATUS_OK is dropped, leaving the views in their
					// initial state.
					if (res.getStatus().equals(Response.STATUS_OK)) {

						// A missing or empty title counts as a missing post and is handled like a
						// null result.
						if (res.getDetail().getTitle() != null
								&& !res.getDetail().getTitle().isEmpty()) {
							final String imageUrl = res.getDetail()
									.getImage_url();
							// With no image, both the image and its progress bar are hidden, so no
							// space is left empty.
							if (imageUrl == null || imageUrl.isEmpty()) {
								mImageView.setVisibility(View.GONE);
								contentView.findViewById(
										R.id.blog_detail_image_progressbar)
										.setVisibility(View.GONE);
							} else {
								imageLoader.displayImage(res.getDetail()
										.getImage_url(), mImageView,
										new ImageLoadingListener() {

											@Override
											public void onLoadingStarted(
													String imageUri, View view) {

											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {
												contentView
														.findViewById(
																R.id.blog_detail_image_progressbar)
														.setVisibility(
																View.GONE);
											}

											@Override
											public void onLoadingComplete(
													String imageUri, View view,
													final Bitmap loadedImage) {

												// Resizing is posted through mHandler so the layout
												// change runs on the handler's thread.
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														int screenWidth = dm.widthPixels;
														ViewGroup.LayoutParams lp = mImageView
																.getLayoutParams();
														lp.width = screenWidth;
														// Fills the screen width and keeps the bitmap's
														// aspect ratio; e.g. width 1080 and a 540 x 300
														// bitmap give 1080 / 540 * 300 = 600 px high.
														lp.height = (int) ((double) screenWidth
																/ loadedImage
																		.getWidth() * loadedImage
																.getHeight());

														mImageView
																.setLayoutParams(lp);
														contentView
																.findViewById(
																		R.id.blog_detail_image_progressbar)
																.setVisibility(
																		View.GONE);
													}
												});

											}

											@Override
											public void onLoadingCancelled(
													String imageUri, View view) {
												contentView
														.findViewById(
																R.id.blog_detail_image_progressbar)
														.setVisibility(
																View.GONE);
											}
										});
							}

							praiseIv.setOnClickListener(BlogDetailFragment.this);

							userCoin = res.getDetail().getUser_coin();
							String userLikeNumS = res.getDetail()
									.getUser_like_num();
							// When the field is empty, userLikeNum keeps its previous value, which
							// starts at 0.
							if (userLikeNumS != null && !userLikeNumS.isEmpty()) {
								userLikeNum = Integer.parseInt(userLikeNumS);
							}
							// Icon states: 50 or more shows the max icon, 1 to 49 the
							// already-liked icon, 0 the before icon.
							if (userLikeNum >= 50) {
								praiseIv.setImageResource(skinFactory
										.getBlogPraiseMax());
							} else if (userLikeNum > 0) {
								praiseIv.setImageResource(skinFactory
										.getBlogPraiseAlready());
							} else {
								praiseIv.setImageResource(skinFactory
										.getBlogPraiseBefore());
							}

							String temp = DateFormatUtil.StringPattern(
									res.getDetail().getBegin_at(),
									"yyyy-MM-dd hh:mm:ss", "yyyy/MM/dd");
							dateTv.setText("Posted :" + temp);

							// 赞的信息
							String totalLikeNumS = res.getDetail()
									.getLike_num();
							if (totalLikeNumS != null
									&& !totalLikeNumS.isEmpty()) {
								// As with userLikeNum, an empty value leaves totalLikeNum
								// unchanged, though the label shows "0".
								totalLikeNum = Integer.valueOf(totalLikeNumS);
								praiseNumTv.setText(totalLikeNumS);
							} else {
								praiseNumTv.setText("0");
							}

							clockIcon.setVisibility(View.VISIBLE);
							titleTv.setText(res.getDetail().getTitle());

							// The style rules use !important so they override any inline styles in
							// the post HTML; the body's zero padding and margin remove the gap
							// above and below the text.
							String htmlText = "<html><head><style type=\"text/css\">body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;color:#2d2d2d!important;}body a{color:#72ACE3!important;}</style></head><body style='padding-top: 0; margin-top: 0; padding-bottom: 0; margin-bottom: 0;'>"
									+ res.getDetail().getDescription()
									+ "</body></html>";
							// A null base URL loads the string as the page;
							// shouldOverrideUrlLoading then handles any link tapped inside it.
							blogContentWv.loadDataWithBaseURL(null, htmlText,
									"text/html", "utf-8", null);

							// 分享
							if (res.getDetail().getShare_flag() == 1) {
								share_params.put("name", res.getDetail()
										.getTitle());
								// Falls back to the artist image from the response when the post
								// has no image of its own.
								if (imageUrl != null && !imageUrl.isEmpty()) {
									share_params.put("picture", imageUrl);
								} else {
									share_params.put("picture",
											res.getArtist_image());
								}
								share_params.put("link", MATConfig.APP_URL);
								shareIv.setVisibility(View.VISIBLE);
							} else {
								shareIv.setVisibility(View.GONE);
							}
						} else {
							if (fromPush) {
								((MainActivity) activity).back();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Redraws from the fields set by PurchaseResponseHandler; the message value is not read. It
	 * shows the max icon at 50 or more, otherwise the already-liked icon, since a like has just
	 * been recorded.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			praiseNumTv.setText(String.valueOf(totalLikeNum));
			if (userLikeNum >= 50) {
				praiseIv.setImageResource(skinFactory.getBlogPraiseMax());
			} else {
				praiseIv.setImageResource(skinFactory.getBlogPraiseAlready());
			}
		};
	};

	class PurchaseResponseHandler implements ResponseListener {

		int likeNum;

		public PurchaseResponseHandler(int likeNum) {
			this.likeNum = likeNum;
		}

		@Override
		public void onResponse(String result) {
			PraiseResponse res = GsonUtils.string2Obj(result,
					PraiseResponse.class);
			if (res != null) {
				// Matches the literal "0200", not Response.STATUS_OK; any other status, or a null
				// parse, leaves the state and views unchanged.
				if (res.getStatus().equals("0200")) {
					userCoin = res.getUser_coin_num();
					userLikeNum = res.getUser_like_num();
					totalLikeNum = res.getObject_like_num();
					// Updates the views through the handler after all three fields are set, so the
					// redraw reads the new values.
					refreshHandler.sendEmptyMessage(likeNum);
					// Plays the buy sound once the user's total goes above 1; a first single like
					// plays the normal tap sound.
					if (userLikeNum > 1) {
						HSBSoundPool.INSTANCE
								.play(HSBSoundPool.SOUND_OF_VALNOVEL_BUY);
					} else {
						HSBSoundPool.INSTANCE
								.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
					}
				}
			}
		}

	}

	private String convertToHtmlString(String str) {
		String htmlFormat = "<html> \n<head> \n<style type=\"text/css\"> \nbody, body *{font-size:14px!important;font-family:Sans-serif!important;}body :not(a){color:#000000!important;}\n</style> \n</head> \n<body style=\"word-break:break-all;word-wrap:break-word;\">%s</body> \n</html>";

		// Empty input yields a page with an empty body instead of passing an empty or null value
		// into the format.
		return String.format(htmlFormat, MATHelper.isEmpty(str) ? "" : str);
	}

}
