/*
 * Shows two switchable lists of videos on one screen: the top video list and the user's saved
 * (clipped) list. Each list offers actions on its rows, and a tapped row starts playback. The tab
 * buttons swap which adapter the pull-to-refresh list uses, and server replies pass through
 * handler into parseData, which refills allList or favoList. Clip and unclip calls update both
 * lists' local state and mark the saved list for refetch. Edit mode swaps in a drag-sort list, and
 * the new order is posted when Done is tapped. A row tap logs a play-history request, then plays
 * through the YouTube app using the loop and shuffle toggles, or falls back to a web view player.
 */
package jp.valnovel.android.hsb.fragment.cloudvideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeIntents;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.youtube.YoutubePlayerActivity;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.dto.VideoFavTrack;
import jp.valnovel.android.hsb.dto.VideoTrack;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.VideoCloudFavResponse;
import jp.valnovel.android.hsb.response.VideoCloudTopResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.video.VideoPlayerActivity;
import jp.valnovel.android.hsb.video.WebViewPlayerActivity;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

@SuppressLint("HandlerLeak")
public class CloudVideoFragment extends BaseFragment{
	/**
	 * Activity this fragment is attached to, cast once in onCreate and used for inflating,
	 * resources and starting activities.
	 */
	BaseActivity mActivity = null;
	View mContextView = null;
	ListView mVideoList = null;
	private PullToRefreshListView pullView;
	private View footer;//列表的footer
	/**
	 * Rows of the top list. They are replaced wholesale by parseData and read by VideoListAdapter,
	 * the item click handler and ShareListener.
	 */
	List<VideoTrack> allList = new ArrayList<VideoTrack>();	
	/**
	 * Rows of the saved list. They are reordered in place by drag, trimmed on unclip, and kept
	 * index-aligned with orderbyList.
	 */
	List<VideoFavTrack> favoList = new ArrayList<VideoFavTrack>();
	LayoutInflater mLayoutInflater = null;
	DTextView mTvAllEvent = null;
	DTextView mTvMyFavorite = null;
	DTextView mTvEdit = null;	
	/**
	 * True while the drag-sort list is shown in place of the normal list. The saved rows' getView
	 * reads it to show the delete and drag icons.
	 */
	boolean isCanEditMode = false;
	VideoListAdapter mListAdapter = null;
	VideoFavListAdapter favListAdapter = null;
	
	/**
	 * GradientDrawable.setCornerRadii takes x and y pairs for top-left, top-right, bottom-right
	 * and bottom-left. This array rounds only the right-hand corners by 10 and cornersLeft rounds
	 * only the left-hand ones, so the two tab buttons form one segmented control.
	 */
	float[] cornersRight = new float[] { 0, 0, 10, 10, 10, 10, 0, 0 };
	float[] cornersLeft = new float[] { 10, 10, 0, 0, 0, 0, 10, 10 };
	/**
	 * True when the top list is the visible tab; false for the saved list.
	 */
	private boolean isAllList = false;
	/**
	 * Set by the per-request handler in sendRequest just before parseData runs, so a reply is
	 * parsed as the kind of list it was requested for.
	 */
	private boolean responseForAllList = false;
	/**
	 * Set after any successful clip or unclip so the next switch to the saved tab refetches
	 * instead of showing the cached favoList.
	 */
	private boolean refreshMyVideo = false;
	/**
	 * Set by a drag that changes the order and cleared when a new edit session starts or the sort
	 * post succeeds; onEditClicked posts the order on Done only while it is set.
	 */
	private boolean sortMyVideo = false;
	private ImageView modelLeft;
	private ImageView modelRight;
	
	/**
	 * Values that leftClickCount cycles through; compared in setPlayModel and youtubeApiPlay to
	 * pick single-track repeat.
	 */
	private final int MODEL_NOT_LOOP = 0; 
	private final int MODEL_SINGLE_LOOP = 1; 
	
	/**
	 * Values that rightClickCount cycles through; compared in setPlayModel and youtubeApiPlay to
	 * pick shuffle.
	 */
	private final int MODEL_NOT_SHUFFLE = 0; 
	private final int MODEL_SHUFFLE = 1; 
	/**
	 * Both counters only ever hold 0 or 1 because setLeftImage and setRightImage take them modulo
	 * 2.
	 */
	private int leftClickCount = 0;
	private int rightClickCount = 0;
	
    /**
     * Static, so it outlives one fragment instance. onCreate sets it true, so a new instance opens
     * on the top list, while a view rebuilt for the same instance reopens on the tab last picked
     * through clickListener.
     */
    private static boolean taggle = false;	    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.cloudvideo_top_title;
		taggle = true;
		share_params = new LinkedHashMap<String, String>();
	}

	/**
	 * Handles a finished list request: the refresh spinner is always stopped, even on failure, and
	 * then a non-empty success body is parsed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pullView.onRefreshComplete();

			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				parseData(msg.obj.toString());
			}
			// An empty saved list on the saved tab leaves nothing to edit, so the Edit button is
			// greyed and made unclickable.
			if (favoList.size() == 0 && !isAllList) {
				mTvEdit.setTextColor(Color.GRAY);
				mTvEdit.setClickable(false);
			}
		}
	};
	
	
	/**
	 * Receives play-history replies; a successful body is only logged and changes no state.
	 */
	private Handler handlerhistory = new Handler() {
		public void handleMessage(Message msg){
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null   
                && !MATHelper.isEmpty(msg.obj.toString())) {  
				
				MATLog.i("www", msg.obj.toString());

        }
    }  
};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(
				R.layout.cloudvideo_fragment_layout, null,false);
		init();

		// The flag defaults to true, so the tutorial shows on the first visit only and is then
		// stored as false.
		if(DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_cloud",true)){
			
					TutorialActivity.ShowTutorial(activity,TutorialActivity.FirstAction.CLOUD_FIREST_OPEN);					
					DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_cloud",false);
				
		}		
		return mContextView;
	}

	private void init() {
		
		// The footer is added to the list but kept INVISIBLE, so it still takes up space after the
		// last row.
		footer = LayoutInflater.from(mActivity).inflate(R.layout.cloud_play_model_layout, null, false);
		footer.setVisibility(View.INVISIBLE);
		
		//设置cloudVideo界面的顶部颜色
		mContextView.findViewById(R.id.head_menu_2_layout).setBackgroundColor(ThemeHelper.getInstance().getMenuBgColor());
		
		modelLeft = (ImageView) mContextView.findViewById(R.id.playback_mode_left);
		modelRight = (ImageView) mContextView.findViewById(R.id.playback_mode_right);
		

		
		modelLeft.setOnClickListener(new ModelLeftListen());
		modelRight.setOnClickListener(new ModelRightListen());
		
		modelLeft.setVisibility(View.VISIBLE); 
        modelRight.setVisibility(View.VISIBLE); 
		
		mListAdapter = new VideoListAdapter();
		favListAdapter = new VideoFavListAdapter();
		// The drag-sort list always uses favListAdapter; it is hidden until edit mode and lets
		// rows be reordered or removed through onDrop and onRemove.
		mDslv = (DragSortListView) mContextView.findViewById(R.id.cloudvideo_edit_list);
		mDslv.setAdapter(favListAdapter);
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		// dragEnabled starts false, so dragging stays off until onEditClicked turns it on.
		mDslv.setDragEnabled(dragEnabled);
	
		pullView = (PullToRefreshListView) mContextView
				.findViewById(R.id.cloudvideo_list);
		// Mode.BOTH lets a pull from either end trigger onRefresh, and both directions reload the
		// current tab's list.
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				sendRequest(isAllList ? MATConfig.CLOUDVIDEO_TOP : MATConfig.VIDEO_MY_LIST_TOP, getUserTokenInfo());
			}
		});
		mVideoList = pullView.getRefreshableView();		
		mVideoList.setAdapter(mListAdapter);
		mVideoList.setOnItemClickListener(itemClickListener);
		// Click positions on this list are treated as one ahead of list indices; see the position
		// - 1 lookups in itemClickListener.
		mVideoList.addFooterView(footer);
		
		mTvAllEvent = (DTextView) mContextView.findViewById(R.id.tv_btn_all_event);
		mTvMyFavorite = (DTextView) mContextView.findViewById(R.id.tv_btn_my_favorite);
		mTvEdit = (DTextView) mContextView.findViewById(R.id.tv_btn_edit);
		cloudblurringview = mContextView.findViewById((R.id.clound_blurring));
		
		// 设置边框为圆角
		GradientDrawable gdEdit = new GradientDrawable();
		gdEdit.setColor(Color.parseColor("#00ffffff"));
		gdEdit.setCornerRadius(10);// 设置圆角
		gdEdit.setStroke(
				(int) mActivity.getResources().getDimension(
						R.dimen.button_border_stroke_width),ThemeHelper.getInstance().getThemeColor());// 设置边框
		// The Edit button is transparent inside, with a theme-coloured rounded border.
		mTvEdit.setBackgroundDrawable(gdEdit);
		mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());

		mTvAllEvent.setOnClickListener(clickListener);
		mTvMyFavorite.setOnClickListener(clickListener);
		mTvEdit.setOnClickListener(clickListener);
		
		// Both tab methods act only when switching away from the other tab, so isAllList is first
		// set to the opposite of the wanted tab to make the chosen one run fully and load its
		// data.
		isAllList = !taggle;
		if(taggle)
			onAllEventClicked();  
		else
			onMyFavoriteClicked();
		

        initAdView();
	}
	
    private void initAdView() {
        adView = (AdView) mContextView.findViewById(R.id.adView);
        // When payStatus is 1 no ad is requested, and the view is collapsed to zero height rather
        // than hidden.
        if (MATConfig.payStatus != 1) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
            lp.height = 0;
            adView.setLayoutParams(lp);
        }
    }
    private AdView adView;

    private void setPlayModel(Playlist playlist, int position){
    	Playlist mPlaylist = playlist;
    	// leftClickCount picks REPEAT or NORMAL and rightClickCount picks whether the tracks are
    	// reordered. The toggle handlers keep single loop and shuffle from being on together, so
    	// the SINGLE_LOOP plus SHUFFLE branch does not occur through the buttons.
    	switch(leftClickCount){
    	case MODEL_NOT_LOOP:
    		switch(rightClickCount){
    		case MODEL_NOT_SHUFFLE:
    			mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.NORMAL);
    			break;
    		case MODEL_SHUFFLE:
    			// Shuffling only reorders the list when there are at least two tracks; a single
    			// track keeps the given playlist.
    			if (playlist.getSelectedTrack().getAlbum().getTracks().length > 1) {
    				mPlaylist = getShufflelist(playlist,position);
    			}
    			mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.NORMAL);
    			break;    		
    		}
    		break;
    	case MODEL_SINGLE_LOOP:
    		switch(rightClickCount){
    		case MODEL_NOT_SHUFFLE:
    			mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
    			break;
    		case MODEL_SHUFFLE:
    			if (playlist.getSelectedTrack().getAlbum().getTracks().length > 1) {
    				mPlaylist = getShufflelist(playlist, position);
    			}
    			mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
    			break;
    		}
    		   		
    		break;
    	default:
			mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.NORMAL);
    		break;
    	}

    	// Either the original playlist, with its mode set, or the rebuilt shuffled one is
    	// launched.
    	VideoPlayerActivity.launch(activity, mPlaylist); 
    }
    
    
    /**
     * 获取随机播放列表，正在播放的歌曲会放在第一位
     */
    private Playlist getShufflelist(Playlist playlist,int position){
    	// Uses position as an index into the selected entry's album tracks, so it must match the
    	// track selected by the caller.
    	PlaylistEntry entry = playlist.getSelectedTrack();
        PlayAlbum album = entry.getAlbum();
    	
        PlayTrack[] preTracks = album.getTracks();
        

		// new 一个新的playlist(非当前list),
        PlayTrack currenttrack = preTracks[position];

        // 第一首为当前正在播放的歌曲
		int length = preTracks.length;
		// Copies every track except the current one. For example, with 4 tracks and position 2,
		// newTracks is [t0, t1, t3].
		PlayTrack[] newTracks = new PlayTrack[length-1];
		int j = 0;
		for (int i = 0; i < length; i++) {
			if (i != position) {
				newTracks[j] = preTracks[i];
				j++;
			}
		}

		ArrayList<Integer> mPlayOrder = new ArrayList<Integer>();
		
		// 生成乱序列表
		for (int i = 0; i < length - 1; i++) {
			mPlayOrder.add(i);
		}

		// Shuffling the index list [0, 1, 2] to, say, [2, 0, 1] gives tracks [t2, t3, t0, t1],
		// with the current track first and the rest in random order.
		Collections.shuffle(mPlayOrder);
		PlayTrack[] tracks = new PlayTrack[length];
	
		
		
		
		tracks[0] = currenttrack;

		for (int i = 1; i < length; i++) {
			PlayTrack track = newTracks[mPlayOrder.get(i-1)];
			tracks[i] = track;
		}
		
		PlayAlbum[] albums = new PlayAlbum[] { new PlayAlbum() };

        albums[0].setTracks(tracks);
		
        // A fresh Playlist is built, so the caller's playlist and its selection are left
        // unchanged.
        Playlist mPlaylist = new Playlist();

        mPlaylist.addTracks(albums[0]);

        return mPlaylist;
    }
    
    
	private View cloudblurringview ;

    private void setLeftImage(){
    	// Cycles 0 to 1 to 0, so each tap flips loop mode.
    	leftClickCount++;
    	leftClickCount %= 2;
    	switch(leftClickCount){
    	case MODEL_NOT_LOOP:
    		modelLeft.setImageResource(R.drawable.video_loop_play_not);
    		break;
    	case MODEL_SINGLE_LOOP:
    		modelLeft.setImageResource(R.drawable.video_loop_play_single);
    		// Turning on single loop turns off shuffle, because playing one track repeatedly
    		// leaves nothing to shuffle.
    		if(rightClickCount == MODEL_SHUFFLE){
    			rightClickCount = MODEL_NOT_SHUFFLE;
    			modelRight.setImageResource(R.drawable.video_random_play_not);
    		}
    		break;
    	}
    }
    
    private void setRightImage(){
    	// Cycles 0 to 1 to 0, so each tap flips shuffle.
    	rightClickCount++;
    	rightClickCount %= 2;
    	switch(rightClickCount){
    	case MODEL_NOT_SHUFFLE:
    		modelRight.setImageResource(R.drawable.video_random_play_not);
    		break;
    	case MODEL_SHUFFLE:
    		modelRight.setImageResource(R.drawable.video_random_play_yes);
    		// Turning shuffle on turns single loop off, keeping the two modes mutually exclusive.
    		if(leftClickCount == MODEL_SINGLE_LOOP){
    			leftClickCount = MODEL_NOT_LOOP;
    			modelLeft.setImageResource(R.drawable.video_loop_play_not);
    		}
    		
    		break;
    	}
    }
    
	/**
	 * The response goes to handler, which parses it into the list the request was sent for.
	 */
	private void sendRequest(String api,String userInfo){
		final boolean forAllList = MATConfig.CLOUDVIDEO_TOP.equals(api);
		DataLoader d = new DataLoader(mActivity,api,new Handler() {
			public void handleMessage(Message msg) {
				responseForAllList = forAllList;
				handler.handleMessage(msg);
			}
		});
		// The load runs on the activity's shared thread pool; the reply is delivered through the
		// Handler passed to DataLoader.
		d.executeOnExecutor(BaseActivity.threadPool, userInfo);
	}
	
	private void sendAddVideoHistoryRequest(String api,String userInfo){
		// Its replies go to handlerhistory, which only logs them.
		DataLoader d = new DataLoader(mActivity,api,handlerhistory);
		d.executeOnExecutor(BaseActivity.threadPool, userInfo);
	}
	
	private void onAllEventClicked() {
		// Acts only when switching from the saved tab. It leaves edit mode, hides Edit, and brings
		// back the normal list in place of the drag-sort one.
		if (!isAllList) {
			isCanEditMode = false;
			mTvEdit.setText("Edit");
			mTvEdit.setVisibility(View.INVISIBLE);
			mDslv.setVisibility(View.GONE);
			mVideoList.setVisibility(View.VISIBLE);
			// Any unsent drag order is dropped when leaving the saved tab.
			sortMyVideo = false;
			int strokeWidth = (int)mActivity.getResources().getDimension(R.dimen.button_border_stroke_width);
			GradientDrawable gdAllEvent = new GradientDrawable();
			gdAllEvent
					.setColor(ThemeHelper.getInstance().getThemeColor());
			gdAllEvent.setCornerRadii(cornersLeft);
			gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor());
			mTvAllEvent.setBackgroundDrawable(gdAllEvent);
			mTvAllEvent.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
			

			GradientDrawable gdMyFavo = new GradientDrawable();
			gdMyFavo.setColor(Color.parseColor("#00ffffff"));
			gdMyFavo.setCornerRadii(cornersRight);
			gdMyFavo.setStroke(strokeWidth,
					ThemeHelper.getInstance().getThemeColor());
			mTvMyFavorite.setBackgroundDrawable(gdMyFavo);
			mTvMyFavorite.setTextColor(ThemeHelper.getInstance().getThemeColor());
			
			isAllList = true;
			mVideoList.setAdapter(mListAdapter);			
			
			// The top list is fetched only the first time; afterwards the cached rows are redrawn,
			// and a pull-to-refresh reloads them.
			if(allList.isEmpty()){
				sendRequest(MATConfig.CLOUDVIDEO_TOP, getUserTokenInfo());
			} else {
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	private void onMyFavoriteClicked() {
		// Acts only when switching from the top tab. Edit is re-enabled here, and handler greys it
		// again if the fetched list comes back empty.
		if (isAllList) {
			mTvEdit.setVisibility(View.VISIBLE);
			mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());
			mTvEdit.setClickable(true);

			int strokeWidth = (int)mActivity.getResources().getDimension(R.dimen.button_border_stroke_width);
			// 设置边框为圆角
			GradientDrawable gdAllEvent = new GradientDrawable();
			gdAllEvent.setColor(Color.parseColor("#00ffffff"));
			gdAllEvent.setCornerRadii(cornersLeft);
			gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor());
			mTvAllEvent.setBackgroundDrawable(gdAllEvent);
			mTvAllEvent.setTextColor(ThemeHelper.getInstance().getThemeColor());
			

			GradientDrawable gdMyFavo = new GradientDrawable();
			gdMyFavo.setColor(ThemeHelper.getInstance().getThemeColor());
			gdMyFavo.setCornerRadii(cornersRight);
			gdMyFavo.setStroke(strokeWidth,
					ThemeHelper.getInstance().getThemeColor());
			mTvMyFavorite.setBackgroundDrawable(gdMyFavo);
			mTvMyFavorite.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
			
			isAllList = false;
			mVideoList.setAdapter(favListAdapter);
			
			// The cached favorites are reused only when non-empty and no clip or unclip has
			// happened since; otherwise they are refetched and the stale flag is cleared.
			if(!favoList.isEmpty() && !refreshMyVideo){
				favListAdapter.notifyDataSetChanged();
			} else {
				sendRequest(MATConfig.VIDEO_MY_LIST_TOP, getUserTokenInfo());
				refreshMyVideo = false;
			}
		}
	}
	
	private void onEditClicked(){
		// Leaving edit mode: dragging and sorting are switched off before the drag-sort list is
		// hidden. The new order is posted only if a drag changed it.
		if(isCanEditMode){
			isCanEditMode = false;
			mTvEdit.setText("Edit");
			cloudblurringview.setVisibility(View.GONE);			
			mDslv.setDragEnabled(false);//禁用拖动和删除,不改变ui
			mController.setSortEnabled(false);
			mDslv.setVisibility(View.GONE);
			if(sortMyVideo){
				sortMyVideoList(getSortString());
			}
			mVideoList.setVisibility(View.VISIBLE);
			
		} else {
			// Entering edit mode shows the drag-sort list over a blurred backdrop and starts a
			// fresh session with no pending order.
			isCanEditMode = true;
			mTvEdit.setText("Done");
			cloudblurringview.setVisibility(View.VISIBLE);
			mDslv.setDragEnabled(true);//启用拖动和删除
			mController.setSortEnabled(true);
			mDslv.setVisibility(View.VISIBLE);
			mVideoList.setVisibility(View.GONE);
			sortMyVideo = false;
		}
		// Invalidating makes every row rebuild, so the saved rows' getView re-reads isCanEditMode
		// and shows or hides the delete and drag icons.
		favListAdapter.notifyDataSetInvalidated();//更新显示视图
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.tv_btn_all_event:
				// While editing, the top tab is ignored so the drag-sort session is not left half
				// done; the saved tab is still handled, but onMyFavoriteClicked does nothing when
				// already on that tab.
				if(isCanEditMode){
					//do nothing;
				} else {
					onAllEventClicked();
					// Remembers the chosen tab in the static flag for the next time this view is
					// built.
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
			}
		}
	};

	private void parseData(String serverData) {

		// Only a reply with status OK replaces the list; on any other reply the previous rows
		// stay.
		if(serverData != null){
			MATLog.d("tag",serverData);
			// The response is parsed according to the list the request was sent for, not the tab
			// selected when it arrives.
			if (responseForAllList) {
				VideoCloudTopResponse res = GsonUtils.string2Obj(serverData,
						VideoCloudTopResponse.class);
				if (res != null && res.getStatus() != null
						&& res.getStatus().equals(Response.STATUS_OK)) {
					allList.clear();
					allList.addAll(res.getVideo_list());
					mListAdapter.notifyDataSetChanged();					
					// The artist name from the top-list reply is kept in the shared MATConfig
					// field for use elsewhere.
					MATConfig.artistName = res.getArtist_name();
				}				
			} else {
				VideoCloudFavResponse res = GsonUtils.string2Obj(serverData,
						VideoCloudFavResponse.class);
				if (res != null && res.getStatus() != null
						&& res.getStatus().equals(Response.STATUS_OK)) {
					favoList.clear();
					favoList.addAll(res.getVideo_list());
					favListAdapter.notifyDataSetChanged();
					// Rebuilds orderbyList from the fresh rows so getSortString can pair slots
					// with their loaded order values.
					getOrderbyList();
				}
			}
			
		}
		
	}
	
	
	
	/**
	 * Builds a thumbnail URL from the extracted video id; returns null when no id could be
	 * extracted.
	 */
	private String getSharePictureUrl(String video_url){
		String pictureUrl = null;
		String id = getVideoId(video_url);
		if(id != null){
			pictureUrl = "https://img.youtube.com/vi/"+id+"/0.jpg";
		}
		return pictureUrl;
	}
	
	/**
	 * Builds a player URL from the extracted video id, or null without one.
	 */
	private String getShareSourceUrl(String video_url){
		String sourceUrl = null;
		String id = getVideoId(video_url);
		if(id != null){
			sourceUrl = "https://www.youtube.com/v/"+id;
		}
		return sourceUrl;
	}
	
	/**
	 * Builds a watch-page URL from the extracted video id, or null without one.
	 */
	private String getShareLinkUrl(String video_url){
		String linkUrl = null;
		String id = getVideoId(video_url);
		if(id != null){
			linkUrl = "https://www.youtube.com/watch?v="+id;
		}
		return linkUrl;
	}
	
	/**
	 * A URL that extractYoutubeId rejects as malformed is logged and gives null, so the three
	 * share helpers above return null too.
	 */
	private String getVideoId(String video_ulr){
		String id = null;
		try {
			id = MATHelper.extractYoutubeId(video_ulr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Reply handler for clip (isClip true) and unclip (false) requests on one video. v is the
	 * tapped clip icon, or null when the request came from removing a row in edit mode.
	 */
	class ClipResponse implements ResponseListener {
		boolean isClip = true;
		View v;
		int video_id = 0;

		public ClipResponse(boolean isClip, View v, int video_id) {
			this.isClip = isClip;
			this.v = v;
			this.video_id = video_id;
		}

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			// Nothing changes locally unless the server reports OK.
			if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
				refreshMyVideo = true;
				// With an icon, the icon and its listener are swapped so the next tap does the
				// opposite action. Without one, the row is dropped from the saved list instead.
				if (v != null) {
					if (isClip) {
						((ImageView) v).setImageResource(R.drawable.black_cliped_icon);
						((ImageView) v).setOnClickListener(new ClickUnClipListen(video_id));
					} else {
						((ImageView) v).setImageResource(R.drawable.black_clip_icon);
						((ImageView) v).setOnClickListener(new ClickClipListen(video_id));
					}
				} else {
					// 可编辑状态点击删除,删除本地对应项并刷新列表

					updateFavList();
					// Redraws the saved list after the local removal.
					favListAdapter.notifyDataSetChanged();
				}

				// Every successful reply also updates the flag on the matching top-list row, so
				// that row shows the right icon when it is next bound.
				updateAllList();
			}
		}

		/**
		 * Removes the first saved row with this video id, together with its order value, keeping
		 * orderbyList aligned with favoList for getSortString.
		 */
		private void updateFavList() {
			if (!favoList.isEmpty()) {
				for (VideoFavTrack item : favoList) {
					if (item.getVideo_id() == video_id) {
						orderbyList.remove(Integer.valueOf(item.getOrder_by()));
						favoList.remove(item);
						break;
					}
				}
				
				// When the last saved row is gone, isAllList is forced true so onMyFavoriteClicked
				// passes its switch guard. Edit mode is left first, then the saved tab is rebuilt
				// and refetched, and Edit is greyed.
				if (favoList.isEmpty()) {
					isAllList = true;
					onEditClicked();
					onMyFavoriteClicked();
					mTvEdit.setTextColor(Color.GRAY);
				}
			}
		}

		/**
		 * Sets the collected flag on the first top-list row with this video id: 1 after a clip, 0
		 * after an unclip.
		 */
		private void updateAllList() {
			for (VideoTrack item : allList) {
				if (item.getVideo_id() == video_id) {
					if (isClip) {
						item.setCollect_flag(1);
					} else {
						item.setCollect_flag(0);
					}
					break;
				}
			}
		}
	}
	
	

	

	private void sendClip(View v, int video_id) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("video_id", String.valueOf(video_id));
		// The video id is sent as the video_id parameter, and the reply goes to a ClipResponse
		// that will swap v's icon on success.
		activity.getData(new ClipResponse(true, v, video_id),"video/add_video_collect", map);

	}

	private void sendUnClip(View v, int video_id) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("video_id", String.valueOf(video_id));
		// v is null when this is called from onRemove, which sends ClipResponse down its
		// list-removal path.
		activity.getData(new ClipResponse(false, v, video_id),"video/remove_video_collect", map);

	}

	class VideoTopHolder {
		MyRemoteImageView videoItemImage;
		DTextView title;
		ImageView clip;
		ImageView share;
	}

	/**
	 * Adapter for the top list, reading allList directly; the id of each row is just its position.
	 */
	private class VideoListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {

			return allList.size();
		}
		
		public void delItemByPosition(int position){
			allList.remove(position);
		}

		@Override
		public Object getItem(int position) {

			return allList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			VideoTopHolder holder;
			// Standard view-holder reuse: a new row is inflated and tagged once, and recycled rows
			// get their holder back from the tag.
			if (convertView == null) {
				holder = new VideoTopHolder();
				convertView = mLayoutInflater.inflate(R.layout.video_top_item_layout,null, false);
				
				holder.videoItemImage = (MyRemoteImageView) convertView.findViewById(R.id.video_top_item_img);
				holder.title = (DTextView) convertView.findViewById(R.id.video_top_item_title);
				holder.clip = (ImageView) convertView.findViewById(R.id.video_top_item_clip);
	
				holder.share = (ImageView) convertView.findViewById(R.id.video_top_item_share);

				convertView.setTag(holder);
			} else {
				holder = (VideoTopHolder) convertView.getTag();
			}

			VideoTrack newsItemObj = allList.get(position);
			holder.videoItemImage.setImageUrl(newsItemObj.getImage_url());
			holder.videoItemImage.start();
			holder.title.setText(newsItemObj.getTitle());
			
			// The clip listener is replaced on every bind because recycled rows would otherwise
			// act on the video they showed before.
			if (newsItemObj.getCollect_flag() == 1) {
				holder.clip.setImageResource(R.drawable.black_cliped_icon);
				holder.clip.setOnClickListener(new ClickUnClipListen(newsItemObj.getVideo_id()));
			} else {
				holder.clip.setImageResource(R.drawable.black_clip_icon);
				holder.clip.setOnClickListener(new ClickClipListen(newsItemObj.getVideo_id()));
			}
			
			// Share appears only for rows with share_flag 1, and the listener is cleared when
			// hidden so a recycled row cannot share a stale position.
			if(newsItemObj.getShare_flag() == 1){
				holder.share.setVisibility(View.VISIBLE);
				holder.share.setOnClickListener(new ShareListener(position));
			} else {
				holder.share.setVisibility(View.GONE);
				holder.share.setOnClickListener(null);
			}

			return convertView;
		}
	}

	class VideoFavHolder {
		MyRemoteImageView videoItemImage;
		DTextView title;
		ImageView delBtn;
		ImageView dragBtn;
	}

	/**
	 * Adapter for the saved list, shared by the normal list and the drag-sort list, reading
	 * favoList directly.
	 */
	private class VideoFavListAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return favoList.size();
		}

		@Override
		public VideoFavTrack getItem(int position) {

			return favoList.get(position);
		}

		/**
		 * insert and remove change favoList itself and do not notify; onDrop calls
		 * notifyDataSetChanged after both.
		 */
		public void insert(VideoFavTrack item, int to) {			
			favoList.add(to, item);
		}
		
		public void remove(VideoFavTrack item) {			
			favoList.remove(item);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			VideoFavHolder holder;
			if (convertView == null) {
				holder = new VideoFavHolder();
				convertView = mLayoutInflater.inflate(R.layout.video_fav_item_layout,
						null, false);

				holder.videoItemImage = (MyRemoteImageView) convertView.findViewById(R.id.video_fav_item_img);
				holder.title = (DTextView) convertView.findViewById(R.id.video_fav_item_title);
				holder.delBtn = (ImageView) convertView.findViewById(R.id.item_delete_icon);
				holder.dragBtn = (ImageView) convertView.findViewById(R.id.item_drag_icon);

				convertView.setTag(holder);
			} else {
				holder = (VideoFavHolder) convertView.getTag();
			}
			// Delete and drag icons show only in edit mode on the saved tab; the controller finds
			// them by their ids to start a drag or a removal.
			if (isCanEditMode && !isAllList) {
				holder.delBtn.setVisibility(View.VISIBLE);
				holder.dragBtn.setVisibility(View.VISIBLE);
			} else {
				holder.delBtn.setVisibility(View.GONE);
				holder.dragBtn.setVisibility(View.GONE);
			}

			VideoFavTrack newsItemObj = favoList.get(position);
			holder.videoItemImage.setImageUrl(newsItemObj.getImage_url());
			holder.videoItemImage.start();
			holder.title.setText(newsItemObj.getTitle());
			return convertView;
		}
	}

	private DragSortListView mDslv;
	private DragSortController mController;
	public boolean sortEnabled = false;
	public boolean dragEnabled = false;
	public int dragStartMode = 0;
	public boolean removeEnabled = true;
	public int removeMode = 0;

	/**
	 * Binds the controller to the drag and delete icon ids in the saved-row layout. Sorting starts
	 * disabled and is turned on and off by onEditClicked.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.item_drag_icon);
		controller.setClickRemoveId(R.id.item_delete_icon);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	
	/**
	 * position is the clicked list position, so position - 1 indexes dataList, which holds one id
	 * per row of the visible tab.
	 */
	private void youtubeApiPlay(List<String> dataList,int position){
		ArrayList<String> videoIds = new ArrayList<String>();
		boolean isLoop = false;		
		
		switch (leftClickCount) {// list of videos played in the sequence in which they are listed in the list
		
		case MODEL_NOT_LOOP:
			switch (rightClickCount) {// Random playback of lists
			case MODEL_NOT_SHUFFLE:
				// In plain order, playback runs from the clicked video to the end. For example, 5
				// ids and position 3 give ids[2] to ids[4].
				videoIds.addAll(dataList.subList(position-1, dataList.size()));
				break;

			case MODEL_SHUFFLE:// this song puts the first
				
								// The clicked id is taken out, the rest are shuffled, and it is
								// put back at index 0 so it plays first. This reorders the
								// caller's list.
								String target = dataList.get(position-1);
								
				dataList.remove(position -1);
				
				Collections.shuffle(dataList);
				
								dataList.add(0, target);
				
				videoIds.addAll(dataList);
				break;
			}

			break;
			
		// Single loop ignores shuffle, which the toggles keep off, and plays only the clicked
		// video with looping on.
		case MODEL_SINGLE_LOOP:// this song plays repeatedly
			isLoop = true;
			videoIds.add(dataList.get(position-1));
			
			break;
		}	
		
		// Nothing is launched if no id was collected.
		if(!videoIds.isEmpty()){
			YoutubePlayerActivity.lanuch(activity, videoIds, isLoop);
		}
	}
	
	/**
	 * 
	 * @param dataList
	 *            播放的列表数据[0]为第一首
	 * @param position
	 *            0开始
	 */
	private void playVideoList(ArrayList<VideoDto> dataList, int position) {
		// Wraps each VideoDto into a PlayTrack with its web URL and id, puts them into one album,
		// and selects position, which starts from 0 here.
		int size = dataList.size();
		Playlist mPlaylist = new Playlist();

		PlayTrack[] tracks = new PlayTrack[size];

		for (int i = 0; i < size; i++) {
			tracks[i] = new PlayTrack();
			tracks[i].setWebUrl(dataList.get(i).webUrl);
			tracks[i].setId(dataList.get(i).video_id);
		}
		PlayAlbum[] albums = new PlayAlbum[] { new PlayAlbum() };

		albums[0].setTracks(tracks);

		mPlaylist.addTracks(albums[0]);
		mPlaylist.select(position);

		setPlayModel(mPlaylist, position);
	}

    /**
     * Plain holder of the web URL and id that playVideoList turns into a PlayTrack.
     */
    class VideoDto {
    	public String webUrl;
		public int video_id;
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves the row: for example, dropping from 0 to 2 in [A, B, C] gives [B, C] after
			// removal and [B, C, A] after insertion. The move also marks the order for posting on
			// Done.
			if (from != to) {
				sortMyVideo = true;
				VideoFavTrack item = favListAdapter.getItem(from);
				favListAdapter.remove(item);
				favListAdapter.insert(item, to);

				favListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// The row is not removed here; it is removed by ClipResponse only after the server
			// accepts the unclip.
			VideoFavTrack favTrack = favListAdapter.getItem(which);
			sendUnClip(null, favTrack.getVideo_id());
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if(isAllList){
				// The play-history request appends the video id as a query parameter to the token
				// info string, using position - 1 to find the row in the visible tab's list.
				sendAddVideoHistoryRequest(MATConfig.VIDEO_PALY_HISTORY, String.format("%s&video_id=%d", getUserTokenInfo(),allList.get(position-1).getVideo_id()));
			} else {
				sendAddVideoHistoryRequest(MATConfig.VIDEO_PALY_HISTORY, String.format("%s&video_id=%d", getUserTokenInfo(),favoList.get(position-1).getVideo_id()));
			}
			
			pauseMusicPlayer();
			boolean isYouTube = YouTubeIntents.isYouTubeInstalled(activity);
			if(isYouTube){

				// Collects one YouTube id for every row of the visible tab, so youtubeApiPlay can
				// index the list by position - 1.
				List<String> dataList = new ArrayList<String>();
				if(isAllList){
					for(VideoTrack track : allList){
						try {
							String youtubeId = MATHelper.extractYoutubeId(track.getVideo_url());
							MATLog.d("","youtubeId = "+youtubeId);
							// An id that is null or empty is replaced by a fixed string, so that
							// row still gets an entry in the list.
							if(youtubeId == null || youtubeId.isEmpty()){
								youtubeId = "你来咬我啊";
							}
							dataList.add(youtubeId);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				} else {
					for(VideoFavTrack track : favoList){
							try {
								String youtubeId = MATHelper.extractYoutubeId(track.getVideo_url());
								MATLog.d("","youtubeId = "+youtubeId);
								if(youtubeId == null || youtubeId.isEmpty()){
									youtubeId = "你来咬我啊";
								}
								dataList.add(youtubeId);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
					}
				}
				
				if(!dataList.isEmpty()){
					youtubeApiPlay(dataList, position);
				}				
			} else {
				// Without the YouTube app, the raw video URL and id are handed to the web view
				// player as string extras.
				Intent i = new Intent();
				i.setClass(mActivity, WebViewPlayerActivity.class);
				
				String url = null;
				int videoid = 0;
				if (isAllList) {
					url = allList.get(position-1).getVideo_url();	
					videoid = allList.get(position-1).getVideo_id();
					
					
				} else {
					url = favoList.get(position-1).getVideo_url();
					videoid = favoList.get(position-1).getVideo_id();
				}
	
				// A row without a URL opens nothing.
				if (url != null) {
					i.putExtra("webview_url", url);
					i.putExtra("video_id", String.valueOf(videoid));
					mActivity.startActivity(i);
				}
			}
		}
	};

	/**
	 * 收藏列表各项的排序值
	 */
	private ArrayList<Integer> orderbyList = new ArrayList<>();
	
	/**
	 * Copies each saved row's order_by value, in row order, as loaded; when favoList is empty it
	 * leaves orderbyList as it was.
	 */
	private void getOrderbyList(){
		if(!favoList.isEmpty()){
			orderbyList.clear();
			int size = favoList.size();
			for(int i = 0;i<size;i++){
				orderbyList.add(favoList.get(i).getOrder_by());
			}
		}
	}
	
	/**
	 * One entry of the sort request. Gson writes its fields under the keys order_by and video_id.
	 */
	class SortItem{
		public int order_by;
		public int video_id;
	}
	
	
	private ArrayList<SortItem> sortItems = new ArrayList<SortItem>();
	
	/**
	 * Builds the JSON array sent by sortMyVideoList, one entry per current saved row.
	 */
	private String getSortString(){
		sortItems.clear();
		int size = favoList.size();
		for(int i = 0;i<size;i++){
			SortItem item = new SortItem();
			VideoFavTrack track = favoList.get(i);
			// Each slot keeps the order_by value it had when the list was loaded, while the video
			// in that slot may have moved. For example, with values [10, 20, 30] for videos A, B,
			// C and C dragged to the top, this sends (10, C), (20, A), (30, B). orderbyList must
			// therefore hold at least favoList.size() entries, which is why getOrderbyList is
			// rerun after every reload and the removed video's value is dropped on removal.
			item.order_by = orderbyList.get(i);
			item.video_id = track.getVideo_id();
			sortItems.add(item);
		}
		
		MATLog.d(Valnovel_Test_P2.TAG,"+++"+GsonUtils.obj2String(sortItems));
		
		// The list is serialized again for the return value; the logged string is not reused.
		return GsonUtils.obj2String(sortItems);
	}
	
	private void sortMyVideoList(String sort){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sort", sort);
		// Posts the JSON under the key sort, and the reply goes to SortResponseHandler.
		activity.postData(new SortResponseHandler(), "video/sort_user_video_list", map,true);
	}
	
	private class SortResponseHandler implements ResponseListener{

		@Override
		public void onResponse(String result) {			
			
			Response response = GsonUtils.string2Obj(result,Response.class);
			// Clears the pending flag only on an OK reply; on failure sortMyVideo stays set.
			if(response != null && response.getStatus().equals(Response.STATUS_OK)){
				sortMyVideo = false;
				favListAdapter.notifyDataSetChanged();
				
			}
			
		}
		
	}
	
	/**
	 * Listener for an unclipped icon. It passes the tapped view on so ClipResponse can turn it
	 * into an unclip icon.
	 */
	private class ClickClipListen implements OnClickListener {
		private int video_id;

		public ClickClipListen(int video_id) {
			this.video_id = video_id;
		}

		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			sendClip(v, video_id);
		}
	}

	/**
	 * Listener for a clipped icon, the mirror of ClickClipListen.
	 */
	private class ClickUnClipListen implements OnClickListener {
		private int video_id;

		public ClickUnClipListen(int video_id) {
			this.video_id = video_id;
		}

		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			sendUnClip(v, video_id);
		}
	}
	
	/**
	 * The loop and shuffle buttons only flip their counters and icons; the modes take effect at
	 * the next play.
	 */
	private class ModelLeftListen implements OnClickListener{

		@Override
		public void onClick(View v) {
			setLeftImage();
		}
		
	}
	
	private class ModelRightListen implements OnClickListener{

		@Override
		public void onClick(View v) {
			setRightImage();
		}
		
	}
	

	
	/**
	 * One map is reused for every share tap, so each tap overwrites the description and link, and
	 * the social-network path adds source and picture.
	 */
	private LinkedHashMap<String, String> share_params;
	
	/**
	 * position here is the adapter position from VideoListAdapter, which indexes allList directly,
	 * with no one-row shift as in item clicks.
	 */
	class ShareListener implements OnClickListener{

		int position;
		
		public ShareListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			String descript = allList.get(position).getTitle();
			share_params.put("description", descript);
			
			String link_url = allList.get(position).getVideo_url();
			// A row with a video URL shares the watch-page link built from its id; a row without
			// one stores null under link.
			if(link_url != null){
				link_url = getShareLinkUrl(link_url);
				share_params.put("link", link_url);
			} else {
				share_params.put("link", link_url);
			}			
			
			SharePopupWindow.showSharePopup(v,new ShareView(activity,new Messageable(){
				@Override
				public void sendMessage(int message) {
					switch(message){
					// Message 0 adds the thumbnail and player URLs, or null when no id could be
					// extracted, before handing the map to the activity's share.
					case 0:// social networking
						String url = allList.get(position).getVideo_url();
						url = getSharePictureUrl(url);
						String source = allList.get(position).getVideo_url();
						source = getShareSourceUrl(source);						
						if(source != null){
							share_params.put("source", source);
						} else {
							share_params.put("source", null);
						}
						if(url != null){
							share_params.put("picture",url);
						} else {
							share_params.put("picture", null);
						}						
						mActivity.share_msg(share_params);
						
						break;
					// Message 1 passes the same map to the Twitter share helper.
					case 1:// Twitter
						MyTwitter.getInstance().twitter_share(activity, share_params);
						break;
					}					
				}
				
			}));	
		}		
	}

}
