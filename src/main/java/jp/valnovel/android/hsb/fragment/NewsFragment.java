/*
 * Shows a paged news list backed by the in-memory dataList. On view creation it sets up the
 * pull-to-refresh list and, if nothing is loaded yet, requests the first page through DataLoader.
 * Pulling down asks for refresh_type=0 and replaces the list; pulling up asks for refresh_type=1
 * with an offset and appends to it. Every reply goes to the handler, which stops the refresh
 * indicator, releases the isRefreshing lock and passes the JSON to parseResult, which also updates
 * shared MATConfig values. Tapping a row marks it read and opens NewsDetailFragment.
 */
package jp.valnovel.android.hsb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TextSpanHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * news list
 */
public class NewsFragment extends BaseFragment {
	BaseActivity mActivity = null;
	View mContextView = null;
	ListView mNewsList = null;
	/**
	 * Backing list read directly by NewsListAdapter. It is a fragment field, so it keeps its items
	 * when only the view is rebuilt, and onCreateView then skips the initial request.
	 */
	ArrayList<NewsObj> dataList = new ArrayList<NewsObj>();
	LayoutInflater mLayoutInflater = null;
	NewsListAdapter newsAdapter = null;
	private PullToRefreshListView pullView;
	/**
	 * True from the moment sendRequest starts a load until the handler gets a reply. Calls made
	 * while it is true are dropped rather than queued.
	 */
	private boolean isRefreshing = false;
	/**
	 * Read by parseResult when the reply arrives, not when the request is sent: 0 replaces
	 * dataList and 1 appends to it.
	 */
	private int refresh_type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.news_title;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(R.layout.news_fragment_layout, null, false);
		init();
		// The first load uses refresh_type 1 with no offset, so its items are appended to the
		// empty list.
		if(dataList.isEmpty()){
			refresh_type = 1;
			sendRequest(getUserTokenInfo());
		}
		// The stored flag defaults to true, so the tutorial shows on the first visit only and is
		// then switched off.
		if(DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_news", true)){
				TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.NEWS_FIREST_OPEN);
				DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_news", false);
		}
		return mContextView;
	}

	private AdView adView;
	private void initAdView(){
		adView = (AdView) mContextView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);
	}
	
	// ４．com.google.android.gms.ads.AdViewのpause() を呼び出します
	@Override
	public void onPause() {
		if (adView != null) {
		adView.pause();
		}
		super.onPause();
		}
		@Override
		public void onResume() {
		super.onResume();
		// ５．com.google.android.gms.ads.AdViewのresume() を呼び出します
		if (adView != null) {
		adView.resume();
		}
		}

		// ６．com.google.android.gms.ads.AdViewのdestroy() を呼び出します
		@Override
		public void onDestroy() {
		if (adView != null) {
		adView.destroy();
		}
		super.onDestroy();
		}
		
	
	private void init() {
		// Ads load only when payStatus is not 1. Otherwise adView stays null, which is why the
		// lifecycle methods below check it before use.
		if(MATConfig.payStatus!=1){
			initAdView();
		}
		pullView = (PullToRefreshListView) mContextView
				.findViewById(R.id.news_list);
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				sendRequest(String.format("%s&refresh_type=0", getUserTokenInfo()));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				// The offset is the number of items already held. With 20 rows loaded, the request
				// ends with "&refresh_type=1&offset=20".
				sendRequest(String.format("%s&refresh_type=1&offset=%s",getUserTokenInfo(),dataList.size()));
			}
		});
		mNewsList = pullView.getRefreshableView();
		newsAdapter = new NewsListAdapter();
		mNewsList.setAdapter(newsAdapter);
		mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				// The pull-to-refresh list puts a header row above the adapter rows, so list
				// position 1 maps to dataList index 0.
				NewsObj newsObj = dataList.get(position - 1);
				// Marked read only on this device. The adapter hides the new icon the next time it
				// draws this row.
				newsObj.isRead = 1;
				Bundle parasBundle = new Bundle();
				parasBundle.putInt("id", newsObj.id);
				NewsDetailFragment fragment = new NewsDetailFragment();
				fragment.setArguments(parasBundle);
				((MainActivity) activity).replace(fragment);
			}
		});		
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every reply, success or not, so a failed load still ends the spinner and
			// unlocks sendRequest.
			pullView.onRefreshComplete();
			isRefreshing = false;
			if (msg.what == MATConfig.MSG_SUCCESS){
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(msg.obj.toString());
					newsAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	private void sendRequest(String params){
		if(!isRefreshing){
			isRefreshing = true;
			DataLoader dataLoader=new DataLoader(activity,MATConfig.NEWS_TOP,handler);
			dataLoader.execute(params);
		}
	}
	
	private void parseResult(String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// The top image URL is only replaced when non-empty, so an empty value keeps the
				// earlier one. Any missing key throws JSONException, which skips the rest of the
				// parse and leaves dataList unchanged.
				if(!MATHelper.isEmpty(json.getString("top_img_url"))){
					MATConfig.TOP_IMAGE_URL = json.getString("top_img_url");
				}
				MATConfig.artistName = json.getString("artist_name");
				((MainActivity)activity).setTopImage(imageLoader);
				JSONArray newsJsonArray = json.getJSONArray("news");
				List<NewsObj> tempList = new ArrayList<NewsFragment.NewsObj>();
				for (int i = 0; i < newsJsonArray.length(); i++) {
					JSONObject newsItem = newsJsonArray.getJSONObject(i);
					NewsObj newsitemObj = new NewsObj();
					newsitemObj.id = newsItem.getInt("news_id");
					newsitemObj.contentStr = newsItem.getString("detail");
					newsitemObj.titleStr = newsItem.getString("title");
					newsitemObj.publishTimeStr = newsItem
							.getString("begin_at");
					newsitemObj.coverResUrl = newsItem.getString("content");
					newsitemObj.coverType = newsItem.getString("content_flag");
					newsitemObj.isRead = newsItem.getInt("is_read");
					tempList.add(newsitemObj);
				}
				// Items are first parsed into tempList, so a parse error partway through never
				// leaves dataList half-updated.
				switch (refresh_type) {
				case 0:
					dataList.clear();
					dataList.addAll(tempList);
					break;
				case 1:
					dataList.addAll(tempList);
					break;
				default:
					break;
				}
				newsAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class NewsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; news ids are read from dataList in the click listener.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			// Rows are recycled. A new row is inflated and its child views cached in a Holder
			// once, and a reused row gets its Holder back from the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = mLayoutInflater.inflate(R.layout.news_list_item_layout, null,false);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.news_item_new_icon);
				holder.item_img=(MyRemoteImageView) convertView.findViewById(R.id.news_item_img);
				holder.time = (DTextView) convertView
						.findViewById(R.id.news_item_time_str);
				holder.title = (DTextView) convertView
						.findViewById(R.id.news_item_title_str);
				holder.detail = (DTextView) convertView
						.findViewById(R.id.news_item_msg_str);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			NewsObj newsItemObj = dataList.get(position);
			if (newsItemObj != null) {
				holder.item_img.setImageUrl(newsItemObj.coverResUrl);
				holder.item_img.start();
				holder.title.setText(newsItemObj.titleStr);
				TextPaint tp = holder.title.getPaint();
				tp.setFakeBoldText(true);
				// Turns the div-based detail into br line breaks. For example,
				// "<div>a</div><div><br></div><div>b</div>" becomes
				// "<div>a</div><div></div><div>b</div>", then "<div>a<div><div>b", then
				// "<br>a<br><br>b".
				String temp = newsItemObj.contentStr.replaceAll("<div><br></div>", "<div></div>");
				
				temp = temp.replaceAll("</div>","");
				temp = temp.replaceAll("<div>","<br>");
				TextSpanHelper.setTextSpanStyle1(holder.detail,temp);
				// Keeps only the year, month and day of begin_at for the row.
				temp = DateFormatUtil.StringPattern(newsItemObj.publishTimeStr, "yyyy-MM-dd hh:mm:ss", "yyyy/MM/dd");
				holder.time.setText(temp);

				// Every branch sets visibility, so a recycled row never keeps the icon state of
				// the item it showed before.
				if (newsItemObj.isRead == 1) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class Holder {
		DTextView time;
		DTextView title;
		DTextView detail;
		ImageView icon;
		MyRemoteImageView item_img;
	}

	/**
	 * One news item, filled by parseResult from the keys news_id, detail, title, begin_at,
	 * content, content_flag and is_read; isRead 1 hides the new icon.
	 */
	public class NewsObj {
		public String contentStr;
		public String titleStr;
		public String publishTimeStr;
		public String coverResUrl;
		public String coverType;
		public int isRead;
		public int id;
	}

}
