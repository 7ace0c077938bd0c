/*
 * Shows four ranking tabs (shake, share, talk, like), each with its own pull-to-refresh list,
 * backing list, adapter and cached own-rank header. The tab buttons call switchToType, which
 * points the shared rankingLv, rankAdapter and myRankInfo at the chosen tab, then either redraws
 * from cached data or fetches the first page. sendRequest downloads a page for curListType, and
 * its callback drops replies whose tab is no longer current. The shared handler parses accepted
 * replies into that tab's list and header, then redraws through inflateView. refresh_type, set
 * just before each request, decides whether a reply replaces the list (0) or appends to it (1).
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.talk.FriendsAccountActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class RankingFragment extends BaseFragment implements View.OnClickListener {

	private LayoutInflater mInflater;
	private View mContextView;
	
	private LinearLayout backLayout;
	private LinearLayout nowplayingLayout;
	private PullToRefreshListView rankingLv;
	private PullToRefreshListView rankingLv_shake;
	private PullToRefreshListView rankingLv_share;
	private PullToRefreshListView rankingLv_talk;
	private PullToRefreshListView rankingLv_like;
	
	/**
	 * Static, so every instance shares these; initView reassigns them each time a view is created.
	 */
	private static Button shakeBtn;
	private static Button shareBtn;
	private static Button talkBtn;
	private static Button likeBtn;

	private RelativeLayout myitemLayout;
	private TextView comingSoonLayout;
	
	private MyRemoteImageView myAvatarIv;
	private TextView myRankTv;
	private DTextView myNameTv;
	private TextView myNumTv;
	private DisplayImageOptions imageLoadOptions;
	
	private RankingAdapter rankAdapter;
	private RankingAdapter rankAdapter_like;
	private RankingAdapter rankAdapter_shake;
	private RankingAdapter rankAdapter_share;
	private RankingAdapter rankAdapter_talk;
	
	/**
	 * 0 means pull-down or first load, where parseData clears the tab's list before adding; 1
	 * means pull-up, where the page is appended. Only the most recent request's value is kept.
	 */
	private int refresh_type;
	/**
	 * Header row currently shown; the numbered fields cache it per tab: 1 for SHAKE, 2 for TALK, 3
	 * for LIKE, 4 for SHARE.
	 */
	private RankInfo myRankInfo;
	private RankInfo myRankInfo1;
	private RankInfo myRankInfo2;
	private RankInfo myRankInfo3;
	private RankInfo myRankInfo4;

	/**
	 * Starts as SHARE, but onCreateView selects SHAKE before any request is sent.
	 */
	private listType curListType = listType.SHARE;
	/**
	 * The adapters hold these same list objects, so clearing or adding here changes what they show
	 * once notified.
	 */
	private List<RankInfo> shakeDatalist = new ArrayList<RankInfo>();
	private List<RankInfo> shareDatalist = new ArrayList<RankInfo>();
	private List<RankInfo> talkDatalist = new ArrayList<RankInfo>();
	private List<RankInfo> likeDatalist = new ArrayList<RankInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(activity);
		// Placeholder and display options shared by the header avatar and every row avatar.
		imageLoadOptions = ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, false, true, new SimpleBitmapDisplayer());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so full-size layout params are set explicitly below.
		mContextView = inflater.inflate(R.layout.account_ranking_fragment_layout, null);
		initView();
		mContextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Runs onClick and then switchToType(SHAKE), which sets rankingLv and rankAdapter before
		// any reply can use them, then loads the first page.
		shakeBtn.performClick();
		return mContextView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rechecked on every resume because the playlist can change while the fragment is hidden.
		updateNowPlaying();
	}
	
	private void initView() {
		preventEventThrough(mContextView);
		
		backLayout = (LinearLayout)mContextView.findViewById(R.id.account_ranking_back);
		nowplayingLayout = (LinearLayout)mContextView.findViewById(R.id.account_ranking_nowplaying);
		
		shakeBtn = (Button)mContextView.findViewById(R.id.account_ranking_shakeBtn);
		shareBtn = (Button)mContextView.findViewById(R.id.account_ranking_shareBtn);
		talkBtn = (Button)mContextView.findViewById(R.id.account_ranking_talkBtn);
		likeBtn = (Button)mContextView.findViewById(R.id.account_ranking_likeBtn);

		myitemLayout = (RelativeLayout)mContextView.findViewById(R.id.account_ranking_myitemLayout);
		comingSoonLayout = (TextView)mContextView.findViewById(R.id.account_ranking_comingsoon);
		
		myAvatarIv = (MyRemoteImageView)mContextView.findViewById(R.id.account_ranking_listitem_avatarIv);
		myRankTv = (TextView)mContextView.findViewById(R.id.account_ranking_listitem_rankTv);
		myNameTv = (DTextView)mContextView.findViewById(R.id.account_ranking_listitem_nameTv);
		myNumTv = (TextView)mContextView.findViewById(R.id.account_ranking_listitem_numTv);
		
		rankingLv_like = (PullToRefreshListView) mContextView.findViewById(R.id.account_ranking_rankingLv_like);
		rankingLv_shake = (PullToRefreshListView) mContextView.findViewById(R.id.account_ranking_rankingLv_shake);
		rankingLv_share = (PullToRefreshListView) mContextView.findViewById(R.id.account_ranking_rankingLv_share);
		rankingLv_talk = (PullToRefreshListView) mContextView.findViewById(R.id.account_ranking_rankingLv_talk);

		// The header row is registered too, but onClick ignores its id; the now-playing bar gets
		// its listener in updateNowPlaying.
		setOnClickListener(backLayout, shakeBtn, shareBtn, talkBtn, likeBtn
				, myitemLayout
				);

		// Both bars use a translucent black background (alpha 0x33).
		myitemLayout.setBackgroundColor(Color.parseColor("#33000000"));
		comingSoonLayout.setBackgroundColor(Color.parseColor("#33000000"));
		myAvatarIv.setOption(imageLoadOptions);
		
//like
		rankingLv_like.setMode(PullToRefreshBase.Mode.BOTH);
		// Pull-down reloads from offset 0; pull-up asks for the next page starting after the rows
		// already loaded.
		rankingLv_like.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				sendRequest(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				// With 20 rows loaded, the request carries offset=20.
				sendRequest(rankAdapter_like.getCount());
			}
		});
		
		rankAdapter_like = new RankingAdapter(likeDatalist);
		rankingLv_like.setAdapter(rankAdapter_like);
		
//shake		
		rankingLv_shake.setMode(PullToRefreshBase.Mode.BOTH);
		// Same wiring as the like list, against the shake list and adapter.
		rankingLv_shake.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				sendRequest(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				sendRequest(rankAdapter_shake.getCount());
			}
		});
		rankAdapter_shake = new RankingAdapter(shakeDatalist);
		rankingLv_shake.setAdapter(rankAdapter_shake);
		
//share		
		rankingLv_share.setMode(PullToRefreshBase.Mode.BOTH);
		// Same wiring, against the share list and adapter.
		rankingLv_share.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				sendRequest(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				sendRequest(rankAdapter_share.getCount());
			}
		});
		rankAdapter_share = new RankingAdapter(shareDatalist);
		rankingLv_share.setAdapter(rankAdapter_share);
		
//talk		
		rankingLv_talk.setMode(PullToRefreshBase.Mode.BOTH);
		// Same wiring, against the talk list and adapter.
		rankingLv_talk.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				sendRequest(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				sendRequest(rankAdapter_talk.getCount());
			}
		});
		rankAdapter_talk = new RankingAdapter(talkDatalist);
		rankingLv_talk.setAdapter(rankAdapter_talk);
	}

	@Override
	public void onClick(View v) {
		// Tab ids go to switchToType; the header row and any other id fall through to default and
		// do nothing.
		switch (v.getId()) {
		case R.id.account_ranking_back:
			((MainActivity)activity).back();
			break;
		case R.id.account_ranking_nowplaying:
			// Reachable only while the bar has a listener, which updateNowPlaying attaches only
			// for a non-empty playlist.
			activity.dealRightClicked();
			break;
		case R.id.account_ranking_shakeBtn:
			switchToType(listType.SHAKE);
			break;
		case R.id.account_ranking_shareBtn:
			switchToType(listType.SHARE);
			break;
		case R.id.account_ranking_talkBtn:
			switchToType(listType.TALK);
			break;
		case R.id.account_ranking_likeBtn:
			switchToType(listType.LIKE);
			break;
		default:
			break;
		}
	}
	
	
	private void sendRequest(int offset){

		// The enum name becomes the URL suffix; for example SHAKE gives "shake".
		String type = curListType.name().toLowerCase();
		// Both values are captured at send time, so a reply is checked against the tab that asked
		// for it and ends the refresh on the list that started it, even after a tab switch.
		final listType reqType = curListType;
		final PullToRefreshListView reqLv = rankingLv;
		DataLoader loader = new DataLoader(activity, MATConfig.ACCOUNT_RANKING_TOP_URL + type, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs for every reply, including dropped ones, so the list that started the
				// request never keeps spinning.
				reqLv.onRefreshComplete();
				if (reqType == curListType) {
					// Forwarded to the shared handler, which parses the reply into the current
					// tab.
					handler.handleMessage(msg);
				}
			}
		});
		// The query is the user token info followed by the offset, for example "...&offset=20".
		loader.execute( getUserTokenInfo() +"&offset=" + offset );
	}
	
	/**
	 * Created when the fragment is constructed and used as a plain callback from sendRequest.
	 */
	private Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			
			rankingLv.onRefreshComplete();
			// Only a message with what == MATConfig.MSG_SUCCESS and a non-empty body is parsed; anything else
			// leaves lists and header unchanged.
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null)
			{
				if( !MATHelper.isEmpty(msg.obj.toString()) ) {
					parseData(msg.obj.toString());
					// Runs whenever the body is non-empty, even if parseData rejected it, so the
					// current header and list are simply redrawn.
					inflateView();
				}
			}
		};
	};
	
	/**
	 * An unparseable reply or a status other than STATUS_OK leaves header and lists untouched.
	 */
	private void parseData(String serverData) {
		if (serverData != null )
		{

			RankDataResponse res = GsonUtils.string2Obj(serverData,
					RankDataResponse.class);
			
			if (res != null && res.getStatus() != null && res.getStatus().equals(Response.STATUS_OK)) {
				// Only replies for the tab that sent the request reach here, so curListType is
				// still that tab.
				switch (curListType) {
				case SHAKE:
					// The assignment sets both the shown header and that tab's cache; a null
					// current_user is stored too, so inflateView then shows the coming-soon bar.
					myRankInfo =myRankInfo1=res.getCurrent_user();
					break;
				case TALK:
					myRankInfo = myRankInfo2=res.getCurrent_user();
					break;
				case LIKE:
					myRankInfo = myRankInfo3=res.getCurrent_user();
					break;
				default:
					myRankInfo = myRankInfo4=res.getCurrent_user();
					break;
				}
			
			// On a pull-down, a reply with an empty or missing user_list leaves the tab's list
			// empty.
			if( refresh_type == 0 ) getCurDatalist().clear();
			if( res.getUser_list() != null && !res.getUser_list().isEmpty() ) {
				getCurDatalist().addAll(res.getUser_list());
			}
		}
	}
	}
	
	/**
	 * Redraws the own-rank header from myRankInfo and tells the current tab's adapter that its
	 * list changed.
	 */
	private void inflateView(){

		// no own ranking yet (or none received): show the "coming soon" bar instead
		if( myRankInfo == null || TextUtils.isEmpty(myRankInfo.getRank()) ) {
			myitemLayout.setVisibility(View.GONE);
			comingSoonLayout.setVisibility(View.VISIBLE);
		} else {
			comingSoonLayout.setVisibility(View.GONE);
			myitemLayout.setVisibility(View.VISIBLE);
			

			
			myAvatarIv.setImageUrl(myRankInfo.getIcon());
			myAvatarIv.start();
			myNameTv.setText(myRankInfo.getUser_name());
			// The count follows the current tab; for example "12345" on the shake tab shows
			// "12,345".
			myNumTv.setText(getSplitedStr(getNum(myRankInfo)));
			myRankTv.setText(getRankStr(myRankInfo.getRank()));
		}
		
		// rankAdapter is the current tab's adapter, set by switchToType; its list was already
		// changed directly by parseData.
		rankAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Registers this fragment as click listener on each view given.
	 */
	private void setOnClickListener (View... views) {
		for(View view : views) {
			view.setOnClickListener(this);
		}
	}
	
	/**
	 * INVISIBLE keeps the bar's space in the layout, and clearing the listener stops clicks on the
	 * hidden bar.
	 */
	private void updateNowPlaying () {
		Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
		if( playList != null && ! playList.isEmpty() ) {
			nowplayingLayout.setVisibility(View.VISIBLE);
			nowplayingLayout.setOnClickListener(this);
		} else {
			nowplayingLayout.setVisibility(View.INVISIBLE);
			nowplayingLayout.setOnClickListener(null);
		}
	}

	/**
	 * Reads the list it was given directly, so it needs notifyDataSetChanged after parseData
	 * changes that list.
	 */
	private class RankingAdapter extends BaseAdapter{
		
		private List<RankInfo> dataList;
		
		public RankingAdapter(List<RankInfo> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public RankInfo getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and keep their child views in a ViewHolder tag; recycled
			// rows reuse them.
			if( convertView == null ) {
				convertView = mInflater.inflate(R.layout.account_ranking_listitem_layout, null);
				holder = new ViewHolder();
				holder.avatarIv = (MyRemoteImageView) convertView.findViewById(R.id.account_ranking_listitem_avatarIv);
				holder.avatarIv.setOption(imageLoadOptions);
				holder.rankTv = (TextView) convertView.findViewById(R.id.account_ranking_listitem_rankTv);
				holder.nameTv = (DTextView) convertView.findViewById(R.id.account_ranking_listitem_nameTv);
				holder.numTv = (TextView) convertView.findViewById(R.id.account_ranking_listitem_numTv);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final RankInfo rankItem = getItem(position);
			holder.avatarIv.setImageUrl(rankItem.getIcon());
			holder.avatarIv.start();
			// A fresh listener is set on each bind because a recycled row may now show a different
			// user.
			holder.avatarIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Tapping your own avatar does nothing; any other user opens
					// FriendsAccountActivity with that USER_ID.
					if(!MATConfig.USER_ID.equals(rankItem.getUser_id())){
						Intent i = new Intent();
						i.setClass(activity, FriendsAccountActivity.class);
						i.putExtra("USER_ID",rankItem.getUser_id());
						activity.startActivity(i);
					}
					
				}
			});
			holder.rankTv.setText(getRankStr(rankItem.getRank()));
			holder.nameTv.setText(rankItem.getUser_name());
			// getNum picks the metric of the visible tab, so every row shows the same kind of
			// count.
			holder.numTv.setText(getSplitedStr(getNum(rankItem)));
			
			return convertView;
		}
		
	}
	
	/**
	 * Gives "1st", "2nd" and "3rd", and otherwise a grouped number plus "th"; for example "1234"
	 * gives "1,234th". Null or blank input returns null.
	 */
	private String getRankStr(String num) {
		String tmp = null;
		if (num != null && num.trim().length() > 0) {
			// Text that is not an integer throws NumberFormatException here.
			int number = Integer.parseInt(num);
			switch (number) {
			case 1:
				tmp = "1st";
				break;
			case 2:
				tmp = "2nd";
				break;
			case 3:
				tmp = "3rd";
				break;
			default:
				tmp = getSplitedStr(num) + "th";
				break;
			}
		}
		return tmp;
	}
	
	/**
	 * Groups digits in threes, so "1234567" gives "1,234,567"; null or empty input gives "0", and
	 * non-numeric text throws NumberFormatException.
	 */
	private String getSplitedStr(String iniNum) {
		DecimalFormat df = new DecimalFormat("###,###");
		return iniNum != null && !TextUtils.isEmpty(iniNum) ? df.format(Long.parseLong(iniNum)) : "0";
	}
	
	
	/**
	 * Order here has no effect; only the lowercased name is used, in the request URL.
	 */
	private enum listType{
		SHAKE, SHARE, TALK, LIKE;
	}

	/**
	 * One ranked user as parsed from a reply; all values stay strings and are converted only for
	 * display.
	 */
	@SuppressWarnings("unused")
	private class RankInfo{
		private String ranking;
		private String user_id;
		private String user_name;
		private String icon;
		private String shake_num;
		private String share_num;
		private String total_log;
		private String like_num;
		private String shake_total_num;
		private String like_total_num;
		private String share_total_num;
		private String user_icon;
		public String getUser_id() {
			return user_id;
		}
		public String getUser_name() {
			return user_name;
		}
		public String getIcon() {
			
			// For your own row a non-null icon wins; otherwise user_icon is used, and "" when that
			// is null too.
			return ( MATConfig.USER_ID.equals(user_id)  && icon != null) ? icon : (user_icon != null ? user_icon : "") ;
		}
		public String getRank() {
			return ranking;
		}
		public String getShakeNum() {
			// For your own row a non-null shake_total_num is used; otherwise shake_num. Share and
			// like below follow the same rule.
			return  ( MATConfig.USER_ID.equals(user_id) && shake_total_num != null) ? shake_total_num : shake_num;
		}
		public String getShareNum() {
			return ( MATConfig.USER_ID.equals(user_id) && share_total_num != null) ? share_total_num : share_num;
		}
		public String getTalkNum() {
			// The talk count has no own-user variant and always comes from total_log.
			return total_log;
		}
		public String getLikeNum() {
			return (MATConfig.USER_ID.equals(user_id) && like_total_num != null) ? like_total_num : like_num;
		}
		
	}

	/**
	 * Reply shape for one page: the caller's own entry plus the page of ranked users, next to the
	 * status in Response.
	 */
	private class RankDataResponse extends Response{
		private RankInfo current_user;
		private ArrayList<RankInfo> user_list;
		
		public RankInfo getCurrent_user() {
			return current_user;
		}
		
		public ArrayList<RankInfo> getUser_list() {
			return user_list;
		}
	}
	
	/**
	 * Child views of one list row, cached in the row's tag.
	 */
	class ViewHolder {
		public MyRemoteImageView avatarIv;
		public TextView rankTv;
		public DTextView nameTv;
		public TextView numTv;
	}

	/**
	 * Maps the current tab to its backing list, with SHARE as the default case.
	 */
	private List<RankInfo> getCurDatalist(){
		List<RankInfo> curDatalist;
		switch (curListType) {
		case SHAKE:
			curDatalist = shakeDatalist;
			break;
		case TALK:
			curDatalist = talkDatalist;
			break;			
		case LIKE:
			curDatalist = likeDatalist;
			break;
		default:
			curDatalist = shareDatalist;
			break;
		}
		
		return curDatalist;
	}
	
	/**
	 * Chooses the count shown for a user by the current tab, SHARE again being the default.
	 */
	public String getNum(RankInfo rankInfo){
		String num;
		switch (curListType) {
		case SHAKE:
			num = rankInfo.getShakeNum();
			break;
		case TALK:
			num = rankInfo.getTalkNum();
			break;
		case LIKE:
			num = rankInfo.getLikeNum();
			break;
		default:
			num = rankInfo.getShareNum();
			break;
		}
		return num;
	}
	
	/**
	 * Order matters: rankingLv and rankAdapter are switched before curListType is set and before
	 * sendRequest, so the request captures the new list and uses the new type in its URL.
	 */
	private void switchToType(listType type) {

		switch (type) {
		case SHAKE:
			setSelectedBtnBg(shakeBtn);
			myRankInfo = myRankInfo1;
			rankingLv = rankingLv_shake;
			rankAdapter = rankAdapter_shake;
			
			rankingLv_share.setVisibility(View.INVISIBLE);
			rankingLv_like.setVisibility(View.INVISIBLE);
			rankingLv_talk.setVisibility(View.INVISIBLE);
			rankingLv.setVisibility(View.VISIBLE);
			

					
			break;
		case TALK:
			setSelectedBtnBg(talkBtn);
			myRankInfo = myRankInfo2;
			rankingLv = rankingLv_talk;
			rankAdapter = rankAdapter_talk;
			
			rankingLv_share.setVisibility(View.INVISIBLE);
			rankingLv_shake.setVisibility(View.INVISIBLE);
			rankingLv_like.setVisibility(View.INVISIBLE);
			rankingLv.setVisibility(View.VISIBLE);
			
			break;
		case LIKE:
			setSelectedBtnBg(likeBtn);
			myRankInfo = myRankInfo3;
			rankingLv = rankingLv_like;
			rankAdapter = rankAdapter_like;
			
			rankingLv_share.setVisibility(View.INVISIBLE);
			rankingLv_shake.setVisibility(View.INVISIBLE);
			rankingLv_talk.setVisibility(View.INVISIBLE);
			rankingLv.setVisibility(View.VISIBLE);
			break;
		default:
			setSelectedBtnBg(shareBtn);
			myRankInfo = myRankInfo4;
			rankingLv = rankingLv_share;
			rankAdapter = rankAdapter_share;
			rankingLv_shake.setVisibility(View.INVISIBLE);
			rankingLv_like.setVisibility(View.INVISIBLE);
			rankingLv_talk.setVisibility(View.INVISIBLE);
			rankingLv.setVisibility(View.VISIBLE);
			
			
			break;
		}
		
		curListType = type;
		// Cached data is reused only when both the header and the list exist; otherwise the tab
		// reloads from offset 0.
		if (myRankInfo == null || getCurDatalist().isEmpty()) {
			MATLog.i(Valnovel_Test_P2.TAG, "sendRequest(0)");
			refresh_type = 0;
			sendRequest(0);
		} else {
			inflateView();
		}
	}
	

	/**
	 * Marks one tab button as selected and resets the other three to the normal background.
	 */
	private void setSelectedBtnBg(Button selectedBtn) {
		Button[] allBtns = new Button[]{shakeBtn, shareBtn, talkBtn, likeBtn};
		
		for(Button btn : allBtns){
			if(btn == selectedBtn){
				btn.setBackgroundResource(R.drawable.account_ranking_btn_bg_selected);
			}else{
				btn.setBackgroundResource(R.drawable.account_ranking_btn_bg_normal);
			}
		}
	}



}
