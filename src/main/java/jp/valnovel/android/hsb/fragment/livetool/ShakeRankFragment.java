/*
 * Shows a paged leaderboard of shake counts, with the current user's own totals in a list header.
 * Each resume empties the list and requests the first page through DataLoader. Pulling up at the
 * list end requests the next page, keyed by the last loaded rank. The handler passes each
 * successful JSON reply to bindData, which refreshes the header and appends rows. A background
 * bitmap is decoded on a worker thread and recycled in onDestroy.
 */
package jp.valnovel.android.hsb.fragment.livetool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.talk.FriendsAccountActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeRankFragment extends BaseFragment {
	
	private BaseActivity mActivity = null;
	private View mContextView = null;
	private LinearLayout nowPlaying;
	private RankingListAdapter adapter;
	private LayoutInflater mLayoutInflater = null;
	private Bitmap mBgBitmap = null;
	private TextView mTvScore = null;
	private TextView mTvTotalScore = null;
	private DTextView mTvKcal = null;
	/**
	 * Groups digits by thousands with no decimals, e.g. 1234567 becomes "1,234,567"; it is used
	 * for both the header totals and each row's score.
	 */
	private NumberFormat formater = new DecimalFormat("###,###");
	private PullToRefreshListView pullView;
	private ListView listView;
	/**
	 * Rows gathered across pages: bindData only appends to it, and onCreateView and onResume empty
	 * it, so pages pile up until the next resume.
	 */
	private ArrayList<ShakeRankFragment.RankItemObj> dataList = new ArrayList<ShakeRankFragment.RankItemObj>();
	/**
	 * True puts the shake count in the main score and kcal in parentheses; false swaps them. It
	 * survives refreshes, so bindData keeps whichever mode the user last chose.
	 */
	private boolean shakeBelow = true;
	private DTextView shakeTv;
	/**
	 * The user's own total from the latest reply; both display modes are derived from this one
	 * value.
	 */
	private long userShakeNum;
	
	/**
	 * Created with no explicit looper, so it runs on the thread that built the fragment. It ends
	 * the refresh spinner for every message, not only successes, so a failed load still stops the
	 * indicator.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			pullView.onRefreshComplete();
			if(msg.what == MATConfig.MSG_SUCCESS){
				// Only messages with what == MATConfig.MSG_SUCCESS are bound, and a null or empty payload is
				// ignored.
				if(msg.obj != null && !MATHelper.isEmpty(msg.obj.toString()))
					bindData(msg.obj.toString());
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		// Passing the container with attach false gives the root layout params from the parent
		// without adding it; the fragment framework attaches the returned view.
		mContextView = mLayoutInflater.inflate(R.layout.lt_shake_ranking_fragment_layout, container, false);
		init();
		dataList.clear();
		return mContextView;
	}

	/**
	 * The ranking suffix is empty for the first page or "&ranking=N" for later ones. It is
	 * appended to the user token info and handed to DataLoader, whose result comes back to
	 * handler.
	 */
	private void sendRequest(String ranking){
		String url = MATConfig.LIVE_TOOLS_SHAKE_RANK;
		
		new DataLoader(mActivity, url, handler).execute(getUserTokenInfo() + ranking);
		
	}
	
	/**
	 * Removes the click listener along with hiding the view, so the shortcut only acts while the
	 * player's playlist has entries; it is rechecked on each resume.
	 */
	private void updateNowPlaying() {
		Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
		if(playList == null || playList.isEmpty()){
			nowPlaying.setVisibility(View.INVISIBLE);
			nowPlaying.setOnClickListener(null);
		}else{
			nowPlaying.setVisibility(View.VISIBLE);
			nowPlaying.setOnClickListener(clickListener);
		}
	}
	
	private void init(){
		// swallow touches so they don't reach views underneath
		mContextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The header is a separate layout added to the ListView, so it scrolls with the rows and
		// holds the user's totals, the mode label and the button to the shake page.
		View headerView = LayoutInflater.from(activity).inflate(R.layout.shake_head_layout, null);
		headerView.findViewById(R.id.shake_rank_bottom_botton).setOnClickListener(clickListener);
		nowPlaying = (LinearLayout)mContextView.findViewById(R.id.now_playing);
		updateNowPlaying();
		mContextView.findViewById(R.id.back).setOnClickListener(clickListener);
		mTvTotalScore = (TextView)headerView.findViewById(R.id.tv_your_total_score);
		mTvKcal = (DTextView)headerView.findViewById(R.id.tv_your_kcal);
		mTvScore = (TextView)headerView.findViewById(R.id.tv_your_score);
		shakeTv = (DTextView)headerView.findViewById(R.id.shake_textview);
		mTvScore.setOnClickListener(clickListener);
		pullView = (PullToRefreshListView) mContextView.findViewById(R.id.ll_shake_rank_list);
		// Only pulling from the end is enabled, so the empty pull-down callback is never used and
		// a refresh always means loading more.
		pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, if the last loaded row has ranking "20", the next request sends
				// "&ranking=20"; with no rows loaded it falls back to a first-page request.
				int size = dataList.size();
				if(size > 0){
					sendRequest("&ranking="+dataList.get(size-1).ranking);
				}else{
					sendRequest("");
				}
			}});
		
		listView = pullView.getRefreshableView();
		adapter = new RankingListAdapter();
		listView.setAdapter(adapter);
		listView.setHeaderDividersEnabled(false);
		listView.addHeaderView(headerView);
		
		// Decoding the large background off the main thread keeps view creation responsive.
		// Setting it is posted back through the activity's handler because views may only be
		// touched on the UI thread.
		new Thread(){
			public void run() {
				mBgBitmap = MATBitmapFactory.getBitmap(mActivity, R.drawable.shake_ranking_bg, Bitmap.Config.ARGB_8888);
				if(mBgBitmap!=null){
					mActivity.getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							mContextView.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The new ShakeFragment is given this fragment as its parent before MainActivity swaps it in.
	 */
	private void toShakePage(){
		((MainActivity)getActivity()).replace(new ShakeFragment().setMParentFragment(this));
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				((MainActivity)mActivity).back();
				break;
			case R.id.now_playing:
				mActivity.dealRightClicked();
				break;
			case R.id.shake_rank_bottom_botton://go to shake page
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				toShakePage();
				break;
			// Tapping the score flips the mode and redraws the three header texts at once from
			// userShakeNum, so no new request is needed.
			case R.id.tv_your_score:
				shakeBelow = !shakeBelow;
				if(shakeBelow){
					mTvScore.setText(formater.format(userShakeNum));
					mTvKcal.setText("(" + formatFloat(userShakeNum) + "KCAL" + ")");
					shakeTv.setText("shake");
				}else{
					mTvKcal.setText("(" + formater.format(userShakeNum) + "shake" + ")");
					mTvScore.setText(formatFloat(userShakeNum));
					shakeTv.setText("kcal");
				}
				
			default:
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The drawable is cleared before the bitmap is recycled, so the view never draws a
		// recycled bitmap.
		mContextView.setBackgroundDrawable(null);
		if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
			mBgBitmap.recycle();
			mBgBitmap = null;
		}
	}
	
	private class RankingListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public RankItemObj getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views through the tag-stored Holder, so findViewById runs only when
		 * a row is first inflated; the icon's click listener is rebuilt on each bind to capture
		 * that row's item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = mLayoutInflater.inflate(R.layout.lt_rank_list_item_layout, null, false);
				holder.iv_icon = (MyRemoteImageView)convertView.findViewById(R.id.shake_rank_img);
				holder.tv_rank_num = (DTextView)convertView.findViewById(R.id.tv_rank_num);
				holder.tv_rank_username = (DTextView)convertView.findViewById(R.id.tv_rank_usrname);
				holder.tv_user_score = (TextView)convertView.findViewById(R.id.tv_user_score);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			final RankItemObj rankItemObj = dataList.get(position);
			if(rankItemObj != null){
				holder.iv_icon.setImageUrl(rankItemObj.icon);
				holder.iv_icon.start(ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, true, true, new SimpleBitmapDisplayer()));
				holder.iv_icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the current user's own icon does nothing; any other user's icon
						// opens their account page with their id.
						if(!MATConfig.USER_ID.equals(rankItemObj.user_id)){
							Intent i = new Intent();
							i.setClass(activity, FriendsAccountActivity.class);
							i.putExtra("USER_ID", rankItemObj.user_id);
							activity.startActivity(i);
						}
					}
				});
				holder.tv_rank_num.setText(transNum(rankItemObj.ranking));
				holder.tv_rank_username.setText(rankItemObj.user_name);
				holder.tv_user_score.setText(""+formater.format(rankItemObj.shake_num));
			}
			return convertView;
		}
	}
	
	/**
	 * Parses one page of results. shake_num and user_shake_num arrive as strings and are parsed as
	 * numbers. The header is updated before the ranking array is read, so a failure later in the
	 * reply still leaves new header totals shown.
	 */
	private void bindData(String response){
		pullView.onRefreshComplete();
		if(response == null)return;
		try {
			JSONObject result = new JSONObject(response);
			mTvTotalScore.setText(formater.format(Integer.parseInt(result.getString("shake_num"))));
			userShakeNum = Long.parseLong(result.getString("user_shake_num"));
			if(shakeBelow){
				mTvScore.setText(formater.format(userShakeNum));
				mTvKcal.setText("(" + formatFloat(userShakeNum) + "KCAL" + ")");
				shakeTv.setText("shake");
			}else{
				mTvKcal.setText("(" + formater.format(userShakeNum) + "shake" + ")");
				mTvScore.setText(formatFloat(userShakeNum));
				shakeTv.setText("kcal");
			}
			JSONArray rankArray = result.getJSONArray("ranking");
			ArrayList<ShakeRankFragment.RankItemObj> tempList = new ArrayList<RankItemObj>();
			RankItemObj obj;
			// Rows are built in a temporary list and added only after every item parses, so a
			// malformed item adds no rows from that page.
			for(int i = 0; i < rankArray.length(); i++){
				JSONObject rankItemObj = rankArray.getJSONObject(i);
				obj = new RankItemObj();
				obj.icon = rankItemObj.getString("icon");
				obj.ranking = rankItemObj.getString("ranking");
				obj.user_name = rankItemObj.getString("user_name");
				obj.shake_num = rankItemObj.getInt("shake_num");
				obj.user_id = rankItemObj.getString("user_id");
				tempList.add(obj);
			}	
			dataList.addAll(tempList);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}catch(Exception e){
		}

		;
	}
	
	class RankItemObj {
		public String icon;
		public String ranking;
		public String user_name;
		public int shake_num;
		public String user_id;
	}

	static class Holder{
		public MyRemoteImageView iv_icon;
		public DTextView tv_rank_num;
		public DTextView tv_rank_username;
		public TextView tv_user_score;
	}
	
	// 0.07 kcal per shake, rounded half-up to two decimals
	private String formatFloat(long shakeNum){
		// The float product is rounded half-up to two places. For example, 100 shakes give 7.0f,
		// which prints as "7.0", and 3 shakes give "0.21".
		float kcal = shakeNum * 0.07f;
		BigDecimal b = new BigDecimal(kcal);
		float m = b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
		return String.valueOf(m);
	}
	
	@Override
	public void onResume() {
		// Each return to this screen rechecks the playlist and reloads the ranking from the first
		// page, dropping rows loaded earlier.
		super.onResume();
		updateNowPlaying();
		dataList.clear();
		adapter.notifyDataSetChanged();
		sendRequest("");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	/**
	 * Turns a rank string into a label: "1", "2" and "3" get "1st", "2nd" and "3rd", and any other
	 * number gets "th", as in "4th". A null or blank string returns null, and text that isn't an
	 * integer throws NumberFormatException.
	 */
	private String transNum(String num){
		String tmp = null;
		if(num != null && num.trim().length()>0 ){
			int number = Integer.parseInt(num);
			switch(number){
			case 1:
				tmp="1st";
				break;
			case 2:
				tmp="2nd";
				break;
			case 3:
				tmp="3rd";
				break;
			default:
				tmp=num+"th";
			break;
			}
		}
		
		return tmp;
	}
}
