/*
 * Shows a map spot's details. The activity takes spot_id from its intent, shows a right-hand icon
 * that opens a web search for the spot name, and hosts an inner fragment. The fragment requests
 * map/spot_detail through the activity's getData, parses the reply into SpotDetailResponse and,
 * when the status is OK, fills the cover, title, HTML description and share button. setDetails
 * also stores spotTitle on the activity and fills the share params, so the search icon and share
 * popup depend on that reply having arrived.
 */
package jp.valnovel.android.hsb.activity.map;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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

import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.SpotDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.SpotDetailResponse;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

public class SpotDetailsActivity extends BackBaseActivity {
	private Fragment mFragment;

	/**
	 * Null when the intent has no spot_id extra. It is put into the request map as is.
	 */
	private String spotId;
	private ImageView rightIv;
	/**
	 * Null until setDetails runs, and RightClick ignores taps while it is null.
	 */
	private String spotTitle = null;

	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		title.setText(getString(R.string.place_details_title));

		spotId = getIntent().getStringExtra("spot_id");
		rightIv = (ImageView) findViewById(R.id.right_iv);
		rightIv.setVisibility(View.VISIBLE);
		rightIv.setImageResource(ThemeHelper.getInstance().getMapSpotSearchIcon());
		rightIv.setOnClickListener(new RightClick());

		topImage.setVisibility(View.GONE);
		if (mFragment == null) {
			mFragment = new PlaceDetailsFragment();
		}
		replaceContent(R.id.back_container, mFragment);
	}
	
	class RightClick implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			if(spotTitle != null){
				// Opens the in-app web view titled with the spot name, running a search for that
				// name.
				WebUtils.gotoWebView(SpotDetailsActivity.this, spotTitle, "https://www.google.co.jp/#q=".concat(spotTitle));
			}
			
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides rightButton on every resume; this screen uses rightIv for its own action instead.
		rightButton.setVisibility(View.GONE);
	}

	/**
	 * Lives on the activity; the fragment reaches it through SpotDetailsActivity.this. On API 19
	 * and up images load at once, otherwise only after onPageFinished.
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
		if (Build.VERSION.SDK_INT >= 19) {
			webSettings.setLoadsImagesAutomatically(true);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
		}
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				view.getSettings().setLoadsImagesAutomatically(true);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// A certificate error cancels that load instead of proceeding with it.
				handler.cancel();
			}
		});
	}

	/**
	 * A non-static inner class, so it reads spotId, writes spotTitle and calls setWebView and
	 * getData on the activity instance that created it.
	 */
	class PlaceDetailsFragment extends BaseFragment {

		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LinkedHashMap<String, String> params;

		/**
		 * Stays -1 until setDetails copies the spot id from the reply. The share callback records
		 * history with this value.
		 */
		private int mPlaceId = -1;

		private MyRemoteImageView mPlaceCover = null;
		private DTextView mPlaceTitle = null;
		private WebView mPlaceDetail = null;
		private ImageView iv_share;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity) getActivity();
			params = new LinkedHashMap<String, String>();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mPlaceCover.clean();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mContextView = LayoutInflater.from(mActivity).inflate(
					R.layout.place_detail_fragment_layout, null, false);
			init();
			// The request starts as soon as the view exists, and ResponseHandler handles the
			// reply.
			getPlaceDetails();
			return mContextView;
		}

		private void init() {
			mPlaceCover = (MyRemoteImageView) mContextView
					.findViewById(R.id.iv_place_cover);
			mPlaceCover.setScaleType(ImageView.ScaleType.MATRIX);
			mPlaceTitle = (DTextView) mContextView.findViewById(R.id.tv_title);;
			mPlaceDetail = (WebView) mContextView.findViewById(R.id.tv_content);
			SpotDetailsActivity.this.setWebView(mPlaceDetail);
			iv_share = (ImageView) mContextView.findViewById(R.id.iv_place_share);
			iv_share.setOnClickListener(clickListener);
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {

				case R.id.iv_place_share:
					SharePopupWindow.showSharePopup(v, new ShareView(activity,
							new Messageable() {
								@Override
								public void sendMessage(int message) {
									// Records the share under type 2 with this spot's id before
									// dispatching. A choice of 0 goes to share_msg and 1 goes to
									// MyTwitter.
									shareHistory(2, mPlaceId);
									switch (message) {
									case 0:
										mActivity.share_msg(params);
										break;
									case 1:
										MyTwitter.getInstance().twitter_share(
												activity, params);
										break;
									}
								}
							}));
					break;
				}

			}
		};

		private void getPlaceDetails() {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("spot_id", spotId);
			SpotDetailsActivity.this.getData(new ResponseHandler(), "map/spot_detail", map);

		}

		private void setDetails(SpotDetail res) {
			// The share history names this spot.
			mPlaceId = res.getSpot_id();

			// For example, artistName "X" and spot name "Y" give the caption "X to recommend.\nY".
			// Only caption and link are set here.
			params.put("caption", new StringBuilder(String.valueOf(MATConfig.artistName))
			 .append(" to recommend.\n").append(res.getSpot_name()).toString());
			params.put("link", MATConfig.APP_URL);

			
			// An empty or null image URL hides the cover instead of starting a load.
			if (TextUtils.isEmpty(res.getImage_url())) {
				mPlaceCover.setVisibility(View.GONE);
			} else {
				mPlaceCover.setVisibility(View.VISIBLE);
				mPlaceCover.setImageUrl(res.getImage_url());
				mPlaceCover.start();
			}
			spotTitle = res.getSpot_name();
			mPlaceTitle.setText(res.getSpot_name());
			// The description is shown only if it is not blank after trimming, so a reply of "   "
			// hides the WebView.
			if(!TextUtils.isEmpty(res.getDescription()) && !TextUtils.isEmpty(res.getDescription().trim())){
				String htmlText = "<html><head><style type=\"text/css\">" +
						"body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;color:#2d2d2d!important;}body a{color:#72ACE3!important;}" +
						"</style></head><body style='padding: 0; margin: 0;'>" + res.getDescription()
						+ "</body></html>";
				mPlaceDetail.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
				mPlaceDetail.setVisibility(View.VISIBLE);
			} else{
				mPlaceDetail.setVisibility(View.GONE);
			}
			// share_flag is a string here. Only "1" shows the button; null or any other value
			// hides it.
			if(res.getShare_flag() != null && res.getShare_flag().equals("1")){
				iv_share.setVisibility(View.VISIBLE);
			} else{
				iv_share.setVisibility(View.GONE);
			}
		}

		class ResponseHandler implements ResponseListener {

			@Override
			public void onResponse(String result) {
				SpotDetailResponse res = GsonUtils.string2Obj(result,
						SpotDetailResponse.class);
				// Nothing is shown when string2Obj returns null or the status is not OK, so the
				// screen stays at its inflated defaults.
				if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
					setDetails(res.getSpot_detail());
				}

			}

		}

	}

}
