/*
 * Shows a two-tab schedule list, all events and the user's favorites, backed by per-tab caches
 * allList and favoList that are copied into dataList, the list the adapter renders. Each list
 * request goes through sendRequest, whose callback drops replies for a tab no longer shown and
 * otherwise hands them to handler, which routes them by is_remove to parseData or dealResult. Pull
 * down sends refresh_type 0 and replaces the tab's cache; pull up sends refresh_type 1 with the
 * cache size as offset and appends. On the favorites tab, edit mode shows per-row delete buttons
 * that remove rows locally and send the removal request.
 */
package jp.valnovel.android.hsb.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning raised by the anonymous Handler subclasses held in fields below.
 */
@SuppressLint("HandlerLeak")
public class ScheduleFragment extends BaseFragment{
	
	BaseActivity mActivity = null;
	View mContextView = null;
	ListView mScheduleList = null;
	List<ScheduleObj> allList = new ArrayList<ScheduleObj>();
	List<ScheduleObj> favoList = new ArrayList<ScheduleObj>();
	
	List<ScheduleObj> dataList = new ArrayList<ScheduleObj>();
	LayoutInflater mLayoutInflater = null;
	DTextView mTvAllEvent = null;
	DTextView mTvMyFavorite = null;
	DTextView mTvEdit = null;
	boolean isCanEditMode = false;
	ScheduleListAdapter mListAdapter = null;
	/**
	 * GradientDrawable corner radii come as x/y pairs for top-left, top-right, bottom-right and
	 * bottom-left, so cornersRight rounds only the right side and cornersLeft only the left side,
	 * making the two tab buttons look like one segmented control.
	 */
	float cornersRight[] = {0, 0, 10, 10, 10, 10, 0, 0 };
    float cornersLeft[] = { 10, 10, 0, 0, 0, 0, 10, 10 };
    /**
     * Schedule ids picked for deletion; they are cleared only by a successful removal, a toggle
     * into edit mode or a switch to all events, so after a failed removal the next request resends
     * the earlier ids as well.
     */
    private List<Integer> delSchelduleList = new ArrayList<Integer>();
    
    /**
     * Static, so it is shared by every instance: true means the all-events tab is active. It also
     * hides the new-item icon in rows. onCreate resets it to true, so only a view rebuilt without
     * a new onCreate restores the favorites tab.
     */
    private static boolean taggle;
	private PullToRefreshListView pullView;
	/**
	 * 0 replaces the active cache in parseData, 1 appends to it.
	 */
	private int refresh_type;
	private boolean isAllList = true;
	
	/**
	 * Set by delScheduleFromMyFavo and reset by sendRequest, so the shared handler knows which
	 * parser fits the reply.
	 */
	private boolean is_remove = false;
	private View scheduleburringview;
	     
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity)getActivity();
		
		this.title_res_id = R.string.schedule_title;
		taggle = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(R.layout.schedule_fragment_layout, container,false);

        init();
        // The flag defaults to true when absent, so the tutorial opens once and is suppressed on
        // later views after it is stored as false.
        if (DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_tour", true)) {

            TutorialActivity.ShowTutorial(activity,TutorialActivity.FirstAction.TOUR_FIREST_OPEN);
            DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_tour", false);
        }

		return mContextView;
	}
	
	private void init(){
		mContextView.findViewById(R.id.head_menu_2_layout).setBackgroundColor(ThemeHelper.getInstance().getMenuBgColor());
		
		pullView = (PullToRefreshListView) mContextView.findViewById(R.id.schedule_list);
		// BOTH enables pull down (reload from the start) and pull up (load the next page).
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh_type = 0;
				if (isAllList) 
				sendRequest(MATConfig.SCHEDULE_TOP,String.format("%s&refresh_type=0", getUserTokenInfo()));
				else 
				sendRequest(MATConfig.SCHEDULE_MY_LIST_TOP,String.format("%s&refresh_type=0", getUserTokenInfo()));
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh_type = 1;
				if (isAllList) 
				sendRequest(MATConfig.SCHEDULE_TOP,String.format("%s&refresh_type=1&offset=%s",getUserTokenInfo(),allList.size()));
				else 
				sendRequest(MATConfig.SCHEDULE_MY_LIST_TOP,String.format("%s&refresh_type=1&offset=%s",getUserTokenInfo(),favoList.size()));
			}
		});
		
		mScheduleList = pullView.getRefreshableView();
		mListAdapter = new ScheduleListAdapter();
		mScheduleList.setAdapter(mListAdapter);
		// Alpha 00 makes the list fully transparent so the layout background shows through.
		mScheduleList.setBackgroundColor(Color.parseColor("#00ffffff"));
		mScheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored in edit mode so that a delete tap does not also open the detail
				// screen.
				if (!isCanEditMode) {
				 HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				// the pull-to-refresh header takes position 0
				ScheduleObj scheduleObj = dataList.get(position - 1);
			    // Marks the item read locally so its new icon is hidden when the list is shown
			    // again, without a server round trip.
			    scheduleObj.is_read = 1;
				Bundle parasBundle = new Bundle();
	            parasBundle.putInt("scheduleId", scheduleObj.artistScheduleId);
	            ScheduleDetailFragment scheduleDetail = new ScheduleDetailFragment();
            	scheduleDetail.setArguments(parasBundle);
            	((MainActivity)activity).replace(scheduleDetail );
				}
			}
		});
		
		mTvAllEvent = (DTextView) mContextView.findViewById(R.id.tv_btn_all_event);
		mTvMyFavorite = (DTextView) mContextView.findViewById(R.id.tv_btn_my_favorite);
		mTvEdit = (DTextView) mContextView.findViewById(R.id.tv_btn_edit);
		scheduleburringview = mContextView.findViewById(R.id.schedule_blurring);
		
		GradientDrawable gdEdit = new GradientDrawable();
		gdEdit.setColor(Color.parseColor("#00ffffff"));
		gdEdit.setCornerRadius(10);
		gdEdit.setStroke((int)mActivity.getResources().getDimension(R.dimen.button_border_stroke_width), ThemeHelper.getInstance().getThemeColor());
		mTvEdit.setBackgroundDrawable(gdEdit);
		mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());

		mTvAllEvent.setOnClickListener(clickListener);
		mTvMyFavorite.setOnClickListener(clickListener);
		mTvEdit.setOnClickListener(clickListener);
		
		// Picks the initial tab from the static flag; both branches also load data if that tab's
		// cache is empty.
		if (taggle) {
			onAllEventClicked();
			taggle = true; 
		} else {
			onMyFavoriteClicked();
			taggle = false; 
		}
	}
	
	/**
	 * Shared by list and removal replies; list replies arrive through the wrapper in sendRequest,
	 * while removal replies come here directly and are never dropped for a tab change.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			pullView.onRefreshComplete();
			// The refresh spinner is stopped for every response. Only what==MATConfig.MSG_SUCCESS with a non-empty
			// body is handled, and anything else is dropped silently.
			if (msg.what == MATConfig.MSG_SUCCESS&&msg.obj!=null&&!MATHelper.isEmpty(msg.obj.toString())) {
				// is_remove tells a removal response from a list response
				if(!is_remove){
					parseData(msg.obj.toString());
				}else {
					dealResult(msg.obj.toString());
				}
			}
		};
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.tv_btn_all_event:
				// The all-events button does nothing while editing, so edit mode can only be left
				// through the Edit button or a successful removal that empties the list.
				if (!isCanEditMode) {
				onAllEventClicked();
				taggle = true;
				}
				break;
			case R.id.tv_btn_my_favorite:
				onMyFavoriteClicked();
				taggle = false;
				break;
			case R.id.tv_btn_edit:
				onEditClicked();
				break;
			default:
				break;
			}
		}
	};
	
    private void sendRequest(String url ,String params){
    	is_remove = false;
    	// Captures the tab at send time so the reply can be compared with the tab shown when it
    	// returns.
    	final boolean forAllList = isAllList;
    	DataLoader d = new DataLoader(mActivity, url, new Handler() {
    		public void handleMessage(Message msg) {
    			// A list response that arrives after the tab has changed belongs to the other tab
    			// and is dropped; that tab reloads while its cache is empty.
    			if (forAllList != isAllList) {
    				pullView.onRefreshComplete();
    				return;
    			}
    			handler.handleMessage(msg);
    		}
    	});
    	// Runs on the activity's shared thread pool rather than the default serial executor.
    	d.executeOnExecutor(BaseActivity.threadPool, params);
    }
	
	private void onAllEventClicked() {
		isCanEditMode = false;
		// Pending delete ids belong to the favorites tab, so they are discarded when leaving it.
		delSchelduleList.clear();
		mTvEdit.setText("Edit");
		mTvEdit.setVisibility(View.INVISIBLE);
		
		int strokeWidth = (int)mActivity.getResources().getDimension(R.dimen.button_border_stroke_width);
		
		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(ThemeHelper.getInstance().getThemeColor());
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor());
		mTvAllEvent.setBackgroundDrawable(gdAllEvent);
		mTvAllEvent.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
		
		GradientDrawable gdMyFavo = new GradientDrawable();
		gdMyFavo.setColor(Color.parseColor("#00ffffff"));
		gdMyFavo.setCornerRadii(cornersRight);
		gdMyFavo.setStroke(strokeWidth,ThemeHelper.getInstance().getThemeColor());
		mTvMyFavorite.setBackgroundDrawable(gdMyFavo);
		mTvMyFavorite.setTextColor(ThemeHelper.getInstance().getThemeColor());
		
		isAllList = true;
		
		// The display is cleared first so rows of the other tab are not shown while a request is
		// pending.
		dataList.clear();
		mListAdapter.notifyDataSetChanged();
		if (allList.isEmpty()) {
		// An empty cache is filled with refresh_type 1, since appending to an empty list gives the
		// same result as replacing it.
		refresh_type = 1;
		sendRequest(MATConfig.SCHEDULE_TOP,getUserTokenInfo());
		}else {
		dataList.addAll(allList);
		mListAdapter.notifyDataSetChanged();
		}
	}

	private void onMyFavoriteClicked() {
		// Edit exists only on this tab; it is made clickable again because parseData disables it
		// when favorites come back empty.
		mTvEdit.setVisibility(View.VISIBLE);
		mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());
		mTvEdit.setClickable(true);
		
		int strokeWidth = (int)mActivity.getResources().getDimension(R.dimen.button_border_stroke_width);
		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(Color.parseColor("#00ffffff"));
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth,ThemeHelper.getInstance().getThemeColor());
		mTvAllEvent.setBackgroundDrawable(gdAllEvent);
		mTvAllEvent.setTextColor(ThemeHelper.getInstance().getThemeColor());
		
		GradientDrawable gdMyFavo = new GradientDrawable();
		gdMyFavo.setColor(ThemeHelper.getInstance().getThemeColor());
		gdMyFavo.setCornerRadii(cornersRight);
		gdMyFavo.setStroke(strokeWidth,ThemeHelper.getInstance().getThemeColor());
		mTvMyFavorite.setBackgroundDrawable(gdMyFavo);
		mTvMyFavorite.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
		
		isAllList = false;
		
		dataList.clear();
		mListAdapter.notifyDataSetChanged();
		if (favoList.isEmpty()) {
		refresh_type = 1;
		sendRequest(MATConfig.SCHEDULE_MY_LIST_TOP,getUserTokenInfo());
		}else {
		dataList.addAll(favoList);
		mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles edit mode; notifyDataSetInvalidated makes every row rebuild so delete buttons appear
	 * or disappear, and the blurring overlay marks the editing state.
	 */
	private void onEditClicked() {
		if (isCanEditMode) {
			isCanEditMode = false;
			mTvEdit.setText("Edit");
			scheduleburringview.setVisibility(View.GONE);
			if(null != mListAdapter){
				mListAdapter.notifyDataSetInvalidated();
			}
		} else {
			isCanEditMode = true;
			mTvEdit.setText("Done");
			scheduleburringview.setVisibility(View.VISIBLE);
			delSchelduleList.clear();
			if(null != mListAdapter){
				mListAdapter.notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Joins the ids with commas, e.g. ids 12 and 7 give "12,7"; returns null when none are
	 * pending, which delScheduleFromMyFavo treats as nothing to send.
	 */
	private String getDelListStr(){
		if (!delSchelduleList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			int size = delSchelduleList.size();
			for (int i = 0; i < size; i++) {
				if (i == (size-1)) {
					sb.append(delSchelduleList.get(i));
				} else {
					sb.append(delSchelduleList.get(i)).append(",");
				}
			}
			return sb.toString();
		}
		
		return null;
	}
	
	/**
	 * Runs once the last favorite is removed: onEditClicked first leaves edit mode, then
	 * onMyFavoriteClicked reloads favorites because favoList is empty, and the gray color is set
	 * last because onMyFavoriteClicked resets the Edit color to the theme color.
	 */
	private Handler mHandler = new Handler() {
	public void handleMessage(Message msg) {
			onEditClicked();
			onMyFavoriteClicked();
			mTvEdit.setTextColor(Color.GRAY);
		}
	};
	

	
	/**
	 * One schedule row; parseData fills is_read only for all-events rows and datetime only for
	 * favorites rows, leaving the other at its default.
	 */
	public class ScheduleObj{
		public int artistScheduleId;
		public int artistId;
		public String place;
		public String title;
		public String showAt;
		public String image;
		public String datetime;
		public int is_read;
	}
	
	private void parseData(String serverData){
		if (serverData!=null) {
			
			try {
				MATLog.d("tag", serverData);
				JSONObject result = new JSONObject(serverData);
				
				// The global top image URL is replaced only when the reply carries a non-empty
				// one; the artist name is always overwritten.
				if(!MATHelper.isEmpty(result.getString("top_img_url"))){
					MATConfig.TOP_IMAGE_URL = result.getString("top_img_url");
				}
	    		MATConfig.artistName = result.getString("artist_name");
	    		((MainActivity) activity).setTopImage(imageLoader);
	    		
	    		JSONArray scheduleJsonArray = null;
	    		// getString throws when the key is missing, so a reply without the list key aborts
	    		// into the catch block and nothing is shown.
	    		if (!MATHelper.isEmpty(result.getString("artist_schedule_list"))) scheduleJsonArray = result.getJSONArray("artist_schedule_list");
	    		if (scheduleJsonArray!=null) {
					List<ScheduleObj> tempList = new ArrayList<ScheduleObj>();
					for (int i = 0; i < scheduleJsonArray.length(); i++) {
						JSONObject newsItem = scheduleJsonArray.getJSONObject(i);
						
						ScheduleObj newsitemObj = new ScheduleObj();
						newsitemObj.artistScheduleId = newsItem.getInt("artist_schedule_id");
						newsitemObj.artistId = newsItem.getInt("artist_id");
						newsitemObj.place = newsItem.getString("place");
						newsitemObj.title = newsItem.getString("title");
						newsitemObj.showAt = newsItem.getString("show_at");
						newsitemObj.image = newsItem.getString("image");
						
						// The two endpoints return different fields, so the active tab decides
						// whether datetime or is_read is read; a missing field throws and discards
						// the whole batch.
						if (!isAllList) {
					    newsitemObj.datetime = newsItem.getString("datetime");
						} else {
					    newsitemObj.is_read = newsItem.getInt("is_read");
						}
						
						tempList.add(newsitemObj);
					}
					
					if (!tempList.isEmpty()) {
					dataList.clear();
					switch (refresh_type) {
					case 0:
						if (isAllList) {
							allList.clear();
							allList.addAll(tempList);
						}else {
							favoList.clear();
							favoList.addAll(tempList);
						}
						break;
					case 1:
						if (isAllList) 
						allList.addAll(tempList);
						else 
						favoList.addAll(tempList);
						break;
					}
					
					// dataList is rebuilt from the full cache, not just the new batch, so appended
					// pages keep earlier rows in view.
					if(isAllList)dataList.addAll(allList);
					else dataList.addAll(favoList);
					mListAdapter.notifyDataSetChanged();
					} else {
					// An empty batch leaves the cache unchanged; on favorites with nothing shown,
					// Edit is grayed and disabled because there is nothing to delete.
					if (!isAllList) {
						if (dataList.isEmpty()) {
						mTvEdit.setText("Edit");
						mTvEdit.setTextColor(Color.GRAY);
						mTvEdit.setClickable(false);
						}else {
						mTvEdit.setClickable(true);
						}
					}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}
	}
	
	private void delScheduleFromMyFavo(String delList){
		if (null != delList) {
			// Must be set before the request so the shared handler passes the reply to dealResult
			// instead of parseData.
			is_remove = true;
			DataLoader d = new DataLoader(activity, MATConfig.SCHEDULE_REMOVE_FROM_MYLIST, handler);
	    	// Uses the default executor instead of the thread pool used by sendRequest.
	    	d.execute(String.format("%s&artist_schedule_ids=%s", getUserTokenInfo(), delList));
		}
	}
	
	private void dealResult(String result){
		try {
			JSONObject jsonObj = new JSONObject(result);
			// The rows were already removed from dataList when their delete buttons were tapped,
			// so on success dataList holds the remaining favorites and becomes the new cache.
			if (Response.STATUS_OK.equals(jsonObj.get("status"))) {
			mActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
			favoList.clear();
			favoList.addAll(dataList);
			delSchelduleList.clear();
			
			// When the last favorite is gone, mHandler leaves edit mode and reloads the tab.
			if (favoList.isEmpty()) {
			mHandler.sendEmptyMessage(0);
			}
			}
			});
			} else {
				mActivity.getHandler().post(new Runnable() {
					@Override
					public void run() {
						MATHelper.showDebugToastMsg(mActivity, "Del failed");
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * View holder stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	class Holder{
		MyRemoteImageView newsItemImage;
		DTextView title;
		DTextView content;
		DTextView time;
		ImageView newsItemNew;
		ImageView delBtn;
	}
	
	private class ScheduleListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return dataList.size();
		}
		
		/**
		 * Removes only from the displayed list; favoList is brought in line later by dealResult.
		 */
		public void delItemByPosition(int position){
			dataList.remove(position);
		}
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when rows are removed.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			
			if(convertView == null){
				holder = new Holder();
				convertView = mLayoutInflater.inflate(R.layout.schedule_list_item_layout, null,
						false);
				holder.newsItemImage = (MyRemoteImageView) convertView.findViewById(R.id.schedule_item_img);
				holder.title = (DTextView) convertView.findViewById(R.id.schedule_item_title_str);
				holder.content = (DTextView) convertView.findViewById(R.id.schedule_item_place_str);
				holder.time = (DTextView) convertView.findViewById(R.id.schedule_item_time_str);
				holder.newsItemNew = (ImageView) convertView.findViewById(R.id.schedule_item_new_icon);
				holder.delBtn = (ImageView) convertView.findViewById(R.id.iv_del_btn);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			
			// Delete buttons appear only while editing the favorites tab; the position is stored
			// as the tag and read at click time, so a recycled row always removes the item it
			// currently shows.
			if (isCanEditMode&&!isAllList) {
				holder.delBtn.setTag(position);
				holder.delBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The id is read before the row is removed, since removal shifts later
						// rows down one position.
						delSchelduleList.add(dataList.get((Integer)v.getTag()).artistScheduleId);
						mListAdapter.delItemByPosition((Integer)v.getTag());
						mListAdapter.notifyDataSetChanged();
						delScheduleFromMyFavo(getDelListStr());
					}
				});
				holder.delBtn.setVisibility(View.VISIBLE);
			}else {
				holder.delBtn.setVisibility(View.GONE);
			}
			
			ScheduleObj newsItemObj = dataList.get(position);
			
			holder.newsItemImage.setImageUrl(newsItemObj.image);
			holder.newsItemImage.start();
			holder.title.setText(newsItemObj.title);
			TextPaint tp = holder.title.getPaint();
		    tp.setFakeBoldText(true);
			
			holder.content.setText(newsItemObj.place);
			// Keeps only the date part, reformatted with slashes, from the server's date-time
			// string.
			String temp = DateFormatUtil.StringPattern(newsItemObj.showAt, "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd");
			holder.time.setText(temp);
			
			// The new-item icon is shown only for unread rows on the all-events tab; favorites
			// rows never get is_read from the server, so the static flag is what keeps the icon
			// hidden there.
			if (newsItemObj.is_read == 1||!taggle) {
				holder.newsItemNew.setVisibility(View.GONE);
			} else {
				holder.newsItemNew.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
}
