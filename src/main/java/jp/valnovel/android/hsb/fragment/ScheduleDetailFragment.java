/*
 * Shows one schedule entry, named by the "scheduleId" argument. On view creation it builds the
 * views, disables the add-to-list button and requests the detail through DataLoader. The same
 * handler gets both that reply and the reply to an add-to-list request; is_add, set just before
 * the add request, decides whether a reply goes to bindData or to parseData. bindData fills the
 * cover, title, WebView detail, date and place, sets the button states and fills the params map
 * that the share popup passes to the share helpers. If a load fails and the screen was opened from
 * a push, it goes back.
 */
package jp.valnovel.android.hsb.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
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

/**
 * schedule detail fragment
 */ 
@SuppressLint("HandlerLeak") 
public class ScheduleDetailFragment extends BaseFragment {
	private BaseActivity mActivity = null;
	private View mContextView = null;
	/**
	 * Stays -1 when there are no arguments. If arguments exist without the key, Bundle.getInt
	 * returns 0 instead.
	 */
	private int mScheduleId = -1;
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
	 * 1 means the server allows adding this schedule. It is set from can_add_schedule, updated
	 * after an add reply, and the click handler sends an add request only when it is 1.
	 */
	private int addFavFlag = 0;	
	/**
	 * Routes handler replies: false means detail data for bindData, true means an add result for
	 * parseData.
	 */
	private boolean is_add = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		Bundle paras = getArguments();
		if (paras != null) {
			mScheduleId = paras.getInt("scheduleId");
			fromPush = paras.getBoolean("from_push", false);
		}
		title_res_id = R.string.schedule_detail_title;
		// Created here so that bindData and the share callbacks always have a map to write to and
		// read from. LinkedHashMap keeps the keys in insertion order: name, description, picture.
		params = new LinkedHashMap<String, String>();		
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mScheduleCover.clean();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.schedule_detail_fragment_layout, null, false);
		init();

		// Reset before the detail request so its reply goes to bindData, even if an add was made
		// while an earlier view existed.
		is_add = false;
		DataLoader dataLoader=new DataLoader(mActivity,MATConfig.SCHEDULE_DETAIL,handler);
		dataLoader.execute(String.format(
		"%s&artist_schedule_id=%d",getUserTokenInfo(),mScheduleId));
		return mContextView;
	}

	/**
	 * views init
	 */
	private void init() {
		mScheduleCover = (MyRemoteImageView) mContextView
				.findViewById(R.id.iv_schedule_cover);
		mScheduleCover.setScaleType(ImageView.ScaleType.MATRIX);
		mScheduleTitle = (DTextView) mContextView.findViewById(R.id.tv_title);
		mScheduleDetail = (WebView) mContextView.findViewById(R.id.tv_content);
		setWebView(mScheduleDetail);
		mSchedulePlace = (DTextView) mContextView.findViewById(R.id.tv_place);
		mScheduleDate = (DTextView) mContextView.findViewById(R.id.tv_date);
		iv_share = (ImageView) mContextView
				.findViewById(R.id.iv_schedule_share);
		addFavIv = (ImageView) mContextView
				.findViewById(R.id.iv_schedule_add_favorite);
		addFavIv.setOnClickListener(clickListener);
		// Stays disabled until the detail reply reports can_add_schedule.
		unEnableAddFav();
		iv_ticket = (ImageView) mContextView
				.findViewById(R.id.iv_schedule_ticket_peatix);
		iv_ticket.setOnClickListener(clickListener);		
	}

	/**
	 * dim and disable the add favorites button
	 */
	private void unEnableAddFav(){
		// The alpha is on a 0 to 255 scale, so 100 is about 39% opacity.
		addFavIv.setAlpha(100);
		addFavIv.setEnabled(false);
	}
	
	/**
	 * make the add favorites button opaque and enabled
	 */
	private void enableAddFav(){
		addFavIv.setAlpha(255);
		addFavIv.setEnabled(true);
	}

	/**
	 * assembling data
	 * @param data
	 */
	private void bindData(String data) {
		// Fields are read one by one, so a missing key throws and stops the binding there: views
		// set before it keep their new values and the later ones stay unchanged.
		if (data != null) {
			String image = null;
			try {
				JSONObject result = new JSONObject(data);
				image = result.getString("image");
				// An empty image string hides the cover instead of loading it.
				if (image != null && !TextUtils.isEmpty(image)) {
					mScheduleCover.setVisibility(View.VISIBLE);
					mScheduleCover.setImageUrl(image);
					mScheduleCover.start();

				} else {
					mScheduleCover.setVisibility(View.GONE);
				}
				mScheduleTitle.setText(result.getString("title"));
				
				// Wraps the server HTML in a page whose stylesheet forces font size, family, line
				// height, spacing, wrapping and text colour on every element with !important, and
				// sets a colour for links.
				String htmlText="<html><head><style type=\"text/css\">body,body *{font-size:16px!important;font-family:Helvetica Neue!important;line-height:32px !important;word-spacing:1px !important;letter-spacing:0.6px !important;word-break:normal !important;word-wrap:break-word !important;color:#2d2d2d!important;}body a{color:#72ACE3!important;}</style></head><body style='padding: 0; margin: 0;'>"
				+result.getString("detail")+"</body>"
				+"</html>";
				mScheduleDetail.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8",null);
				// Drops the seconds, so a time part of "18:30:00" is shown as "18:30".
				String temp = DateFormatUtil.StringPattern(result.getString("show_at"), "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm");
				mScheduleDate.setText(TextSpanHelper.getBlod(temp));
				// The place is shown with an "@" in front, in bold like the date.
				mSchedulePlace.setText(TextSpanHelper.getBlod("@"+result.getString("place")));

				// check Add Fav button status
				addFavFlag = result.getInt("can_add_schedule");
				if(addFavFlag == 0){
					unEnableAddFav();
				}else{
					enableAddFav();
				}
				
				// check share button status
				if(result.getInt("share_flag")==1){
					// The share button is made visible and wired only when share_flag is 1;
					// otherwise it keeps its layout state and has no listener.
					iv_share.setVisibility(View.VISIBLE);
					iv_share.setOnClickListener(clickListener);
				}
				
				// check ticket button status
				int ticket = result.getInt("ticket");
				// A ticket value of 0 hides the ticket button, and any other value shows it.
				if(ticket == 0){
					iv_ticket.setVisibility(View.GONE);
				}else{
					iv_ticket.setVisibility(View.VISIBLE);
				}
				// Debug logs of the values that are then stored as share data.
				MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_NAME = " + result.getString("title"));
				MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_CAPTION = " + result.getString("artist_name"));
				MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_DESCRIPTION = "+result.getString("place")+"\n"+temp+"\n");
				MATLog.d(Valnovel_Test_P2.TAG, "MyFacebook.FB_PICTURE = "+(image!=null&&image.trim().length()>0?image:result.getString("artist_image")));
	
				// share data
				params.put("name",result.getString("title"));
				// The description is the place, a newline, then the formatted date and time.
				params.put("description",result.getString("place")+"\n"+temp);
				// Falls back to artist_image when the schedule image is empty or only whitespace.
				params.put("picture",image!=null&&image.trim().length()>0?image:result.getString("artist_image"));
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 *  add schedule to mylist 
	 */
	private void addScheduleToFavorite() {
		// is_add stays true from here on, so every later reply on this handler is read as an add
		// result.
		is_add = true;
		DataLoader dataLoader=new DataLoader(activity,MATConfig.SCHEDULE_ADD_TO_MYLIST,handler);
		dataLoader.execute(String.format(
				"%s&artist_schedule_id=%d", getUserTokenInfo(),mScheduleId));
	}
	
	/**
	 * check add mylist status
	 * @param result
	 */
	private void parseData(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A STATUS_OK reply disables the button and sets the flag to 0, blocking a second add.
			// Any other status re-enables it. The updates are posted to the handler's queue.
			if(Response.STATUS_OK.equals(json.getString("status"))){
					handler.post(new Runnable() {
						@Override
						public void run() {
							unEnableAddFav();
							addFavFlag = 0;
						}
					});
			}else{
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

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Empty or unsuccessful replies fall through to the else branch, whichever request
			// produced them.
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
				if(!is_add)
					bindData(msg.obj.toString());
				else
					parseData(msg.obj.toString());
			}else{
				// Leaving only makes sense when opened from a push. Otherwise a failed load leaves
				// the screen as it is.
				if(fromPush){
					((MainActivity) activity).back();					
				}
			}
		}
	};

	/**
	 * click listener
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.iv_schedule_ticket_peatix:
				((MainActivity)activity).replace(new TicketFragment(mScheduleId));
				break;
			case R.id.iv_schedule_add_favorite:
				// The button is also disabled whenever the flag is 0, so this check guards against
				// clicks that arrive in between.
				if(addFavFlag == 1){ //only true can add to my list
				addScheduleToFavorite();
				}
				break;
			case R.id.iv_schedule_share:
                SharePopupWindow.showSharePopup(v, new ShareView(activity, new Messageable() {
                    @Override
                    public void sendMessage(int msg_what) {
                        // Share history is recorded for every choice, even ones the switch below
                        // ignores.
                        shareHistory(MATConfig.SHARE_SCHEDULE, mScheduleId);//share history
                        switch (msg_what) {
                        // Choice 0 hands params to the activity's share_msg, and choice 1 to the
                        // Twitter helper.
                        case 0:
                        	mActivity.share_msg(params);
                            break;
                        case 1:
                        	MyTwitter.getInstance().twitter_share(activity,params);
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

    private LinkedHashMap<String,String> params;
    private void setWebView(WebView wv){
    	// JavaScript and DOM storage are on, zoom is fully off, and the default font size is set,
    	// though the injected stylesheet overrides the size for page text.
    	WebSettings webSettings = wv.getSettings();
    	webSettings.setAppCacheEnabled(false);//no cache
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setDefaultFontSize(20);
    	
    	//no zoom function
    	webSettings.setDisplayZoomControls(false);
    	webSettings.setSupportZoom(false);
    	webSettings.setBuiltInZoomControls(false);

    	webSettings.setDomStorageEnabled(true);
         
         // Images load automatically only on API 19 and above. Below that they are turned on once
         // the page has finished.
         if( Build.VERSION.SDK_INT >= 19 ) {
        	 webSettings.setLoadsImagesAutomatically(true);
         }else {
        	 webSettings.setLoadsImagesAutomatically(false);
         }
 		
        // Stop local links and redirects from opening in browser instead of WebView
    	 wv.setWebViewClient(new WebViewClient(){
         
         	@Override
             public void onPageStarted(WebView view, String url, Bitmap favicon) {
                 super.onPageStarted(view, url, favicon);
             }
         
             @Override
             public void onPageFinished(WebView view, String url) {
                 // Enabling image loading here lets devices below API 19, which start with it off,
                 // show images after the page has loaded.
                 view.setVisibility(View.VISIBLE);//make the view visible
                 view.getSettings().setLoadsImagesAutomatically(true);
                 super.onPageFinished(view, url);
             }
              
             @Override
             public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                 // Cancelling stops any resource with a certificate error from loading, rather
                 // than continuing past it.
                 handler.cancel();
             }
         });
    	 
    }

}
