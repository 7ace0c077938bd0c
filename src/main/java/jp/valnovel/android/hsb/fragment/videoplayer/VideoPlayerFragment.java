/*
 * Shows two tabs of videos, a full catalogue list and a purchased list, each loaded from the
 * server in pages, and lets the user rent, buy, play or reorder them. Loads go through
 * sendRequest, which tags each reply with the list it was for before passing it to the shared
 * handler. parseData then fills allList or purchaseList, replacing or appending according to
 * refresh_type. Row buttons go through onItemBtnClick to a coin check and a purchase request
 * answered by purchaseHandler, or to an expiry check answered by ExpireHandler before playback. In
 * edit mode the purchased list moves into a drag-sort view, and leaving edit mode after a drop
 * posts the new order, built from the server's original order_by values.
 */
package jp.valnovel.android.hsb.fragment.videoplayer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.mediaplay.VideoPlayerActivity_NotCloudVideo;
import jp.valnovel.android.hsb.dto.VideoPlayerDetailTrack;
import jp.valnovel.android.hsb.dto.VideoPlayerListTrack;
import jp.valnovel.android.hsb.dto.VideoPlayerPurchaseTrack;
import jp.valnovel.android.hsb.dto.VideoPlayerTrack;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.VideoPlayerPurchaseResponse;
import jp.valnovel.android.hsb.response.VideoPlayerTopResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.LoadImageView;
import jp.valnovel.android.hsb.view.MATPopupWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handlers are non-static inner instances that call back into this fragment's fields and
 * views, so they must only receive messages while the view is alive.
 */
@SuppressLint("HandlerLeak")
public class VideoPlayerFragment extends BaseFragment {

	/**
	 * Settings read once by buildController; changing them later has no effect on an existing
	 * controller.
	 */
	public int dragStartMode = 0;
	public boolean removeEnabled = true;
	public int removeMode = 0;
	public boolean sortEnabled = false;
	public boolean dragEnabled = false;

	/**
	 * Drives dragging in mDslv; sorting is switched on and off in onEditClicked while the
	 * controller itself is kept.
	 */
	private DragSortController mController;
	private DragSortListView mDslv;

	/**
	 * Coin balance taken only from a successful catalogue reply in parseData; the purchased-list
	 * reply does not update it, so it stays 0 until the catalogue tab has loaded once.
	 */
	private int userCoins = 0;
	/**
	 * Price of the row button last pressed, set in onItemBtnClick and compared with userCoins by
	 * the popup methods.
	 */
	private int needCoins = 0;
	/**
	 * Static, so it outlives the fragment instance; onCreate resets it to true, but when the view
	 * is rebuilt without a new onCreate (returning from the back stack) init reopens whichever tab
	 * was chosen last.
	 */
	private static boolean taggle;

	BaseActivity mActivity = null;
	View mContextView = null;
	ListView mVideoList = null;
	List<VideoPlayerListTrack> allList = new ArrayList<VideoPlayerListTrack>();
	List<VideoPlayerPurchaseTrack> purchaseList = new ArrayList<VideoPlayerPurchaseTrack>();
	LayoutInflater mLayoutInflater = null;
	DTextView mTvAllEvent = null;
	DTextView mTvPurchase = null;
	DTextView mTvEdit = null;

	/**
	 * True while the purchased list is shown in the drag-sort view; it blocks the catalogue tab
	 * and switches row layouts in VideoPurListAdapter.
	 */
	boolean isCanEditMode = false;

	VideoListAdapter mListAdapter = null;
	VideoPurListAdapter purListAdapter = null;

	private View popupBg;
	private View videoblurringview;
	private MATPopupWindow popupWindow = null;

	private PullToRefreshListView pullView;
	/**
	 * 0 means the next reply replaces the list, 1 means it is appended; one shared value serves
	 * both lists.
	 */
	private int refresh_type;

	/**
	 * GradientDrawable radii come in x/y pairs for top-left, top-right, bottom-right and
	 * bottom-left, so this rounds only the right corners by 10 and cornersLeft only the left ones,
	 * making the two tab buttons look like one joined control.
	 */
	float[] cornersRight = new float[] { 0, 0, 10, 10, 10, 10, 0, 0 };
	float[] cornersLeft = new float[] { 10, 10, 0, 0, 0, 0, 10, 10 };
	/**
	 * Tab shown on screen, which decides which adapter is attached and which list row clicks index
	 * into.
	 */
	private boolean isAllList = false;
	/**
	 * Tab the last reply belongs to, set just before the reply reaches the handler; it can differ
	 * from isAllList if the user switches tabs while a request is in flight.
	 */
	private boolean replyIsAllList = false;

	/**
	 * sf_s2d reads server times as GMT+09:00 and sf_d2s prints them in the device zone, so 12:00
	 * from the server shows as 03:00 on a device set to UTC.
	 */
	private SimpleDateFormat sf_s2d;
	private SimpleDateFormat sf_d2s;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sf_s2d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf_s2d.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		sf_d2s = new SimpleDateFormat("MM/dd HH:mm");
		sf_d2s.setTimeZone(TimeZone.getDefault());
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.videoplayer_top_title;
		taggle = true;
		// Publishes this fragment's handler through a static field, so code elsewhere can send it
		// messages, such as the 10010 time update handled below.
		MATConfig.mHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(
				R.layout.videoplayer_fragment_layout, null);
		addPopupBg();
		init();
		// The tutorial flag defaults to true and is cleared right after the tutorial is launched,
		// so it appears only on the first visit.
		if (DataStoreUtil.getInstance(mActivity).getBooleanFromDb(
				"first_open_video", true)) {
			TutorialActivity.ShowTutorial(activity,
					TutorialActivity.FirstAction.VIDEO_FIREST_OPEN);
			DataStoreUtil.getInstance(mActivity).setDataBooleanDb(
					"first_open_video", false);
		}

		return mContextView;
	}

	/**
	 * Adds a full-screen dim overlay, hidden at first, to the activity's top frame layout; the
	 * activity must already contain main_activity_top_layout or the cast view is null.
	 */
	private void addPopupBg() {
		popupBg = new View(activity);
		popupBg.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		popupBg.setVisibility(View.GONE);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupBg.setBackgroundDrawable(dw);
		FrameLayout top = (FrameLayout) activity.findViewById(R.id.main_activity_top_layout);
		top.addView(popupBg);
	}

	/**
	 * Binds both lists and the three buttons and then opens a tab, which also starts the first
	 * load if that tab's list is still empty.
	 */
	private void init() {
		View menu2 = mContextView.findViewById(R.id.head_menu_2_layout);
		menu2.setBackgroundColor(ThemeHelper.getInstance().getMenuBgColor());
		mListAdapter = new VideoListAdapter();
		purListAdapter = new VideoPurListAdapter();

		mDslv = (DragSortListView) mContextView
				.findViewById(R.id.videoplayer_edit_list);
		// The drag-sort view always shows purchaseList through purListAdapter; it is only made
		// visible in edit mode.
		mDslv.setAdapter(purListAdapter);
		mDslv.setDropListener(onDrop);
		mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);

		pullView = (PullToRefreshListView) mContextView
				.findViewById(R.id.videoplayer_list);
		// BOTH mode lets the list be pulled down to reload from offset 0 and pulled up to load the
		// next page.
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setOnRefreshListener(onRefreshListener);
		// The inner ListView gets the adapter and click listener; its adapter is swapped between
		// the two lists whenever the tab changes.
		mVideoList = pullView.getRefreshableView();
		mVideoList.setAdapter(mListAdapter);
		mVideoList.setOnItemClickListener(itemClickListener);

		mTvAllEvent = (DTextView) mContextView
				.findViewById(R.id.tv_btn_all_event);
		mTvPurchase = (DTextView) mContextView.findViewById(R.id.tv_btn_purchase);
		mTvEdit = (DTextView) mContextView.findViewById(R.id.tv_btn_edit);
		videoblurringview = mContextView.findViewById(R.id.video_blurring);
		GradientDrawable gdEdit = new GradientDrawable();
		gdEdit.setColor(Color.parseColor("#00ffffff")); // 内部颜色
		gdEdit.setCornerRadius(10f);
		int strokeWidth = (int) mActivity.getResources().getDimension(R.dimen.button_border_stroke_width);
		gdEdit.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor());
		mTvEdit.setBackgroundDrawable(gdEdit);
		mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());
		mTvAllEvent.setOnClickListener(clickListener);
		mTvPurchase.setOnClickListener(clickListener);
		mTvEdit.setOnClickListener(clickListener);

		// Both branches keep taggle as it was; the value only picks which tab to open when the
		// view is rebuilt.
		if (taggle) {
			onAllEventClicked();
			taggle = true;
		} else {
			onPurchaseClicked();
			taggle = false;
		}

	}

	/**
	 * The value is the query string sent with the request, the user token plus parameters such as
	 * offset.
	 */
	private void sendRequest(String key, String vlaue) {
		// Captured per request, so each reply is matched to the list it asked for even when
		// requests for both tabs overlap.
		final boolean forAll = MATConfig.VIDEOPLAYER_TOP.equals(key);
		DataLoader d = new DataLoader(mActivity, key, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Set on the main thread just before forwarding, so parseData reads the flag
				// belonging to this exact reply.
				replyIsAllList = forAll;
				handler.handleMessage(msg);
			}
		});
		d.executeOnExecutor(BaseActivity.threadPool, vlaue);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			switch (v.getId()) {
			case R.id.tv_btn_all_event:
				// The catalogue tab ignores clicks while editing; the purchase tab is made
				// unclickable in edit mode instead.
				if (!isCanEditMode) {
					onAllEventClicked();
					taggle = true;
				}
				break;
			case R.id.tv_btn_edit:
				onEditClicked();
				break;
			case R.id.tv_btn_purchase:
				onPurchaseClicked();
				taggle = false;
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Selects the catalogue tab: hides the Edit button and drag view, fills the left tab with the
	 * theme colour, and outlines the right tab.
	 */
	private void onAllEventClicked() {
		isCanEditMode = false;
		mTvEdit.setText("Edit");
		mTvEdit.setVisibility(View.INVISIBLE);
		mDslv.setVisibility(View.GONE);
		mVideoList.setVisibility(View.VISIBLE);
		// Any unsaved drag order is dropped here, so leaving for the catalogue tab does not post a
		// sort later.
		sortMyVideo = false;

		int strokeWidth = (int) mActivity.getResources().getDimension(
				R.dimen.button_border_stroke_width);
		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(ThemeHelper.getInstance().getThemeColor()); // 内部颜色
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance()
				.getThemeColor()); // 边色与宽度
		mTvAllEvent.setBackgroundDrawable(gdAllEvent);
		mTvAllEvent.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
		GradientDrawable gdPurchase = new GradientDrawable();
		gdPurchase.setColor(Color.parseColor("#00ffffff")); // 内部颜色
		gdPurchase.setCornerRadii(cornersRight);
		gdPurchase.setStroke(strokeWidth, ThemeHelper.getInstance()
				.getThemeColor()); // 边色与宽度
		mTvPurchase.setBackgroundDrawable(gdPurchase);
		mTvPurchase.setTextColor(ThemeHelper.getInstance().getThemeColor());
		isAllList = true;
		mVideoList.setAdapter(mListAdapter);
		// Cached rows are reused; a request goes out only when the list is empty, for example
		// after parsePurchaseData cleared it.
		if (allList.isEmpty()) {
			refresh_type = 0;
			sendRequest(MATConfig.VIDEOPLAYER_TOP, getUserTokenInfo()
					+ "&offset=0");
		} else {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Selects the purchase tab, mirroring onAllEventClicked with the colours swapped, and shows
	 * the Edit button.
	 */
	private void onPurchaseClicked() {
		mTvEdit.setVisibility(View.VISIBLE);
		mTvEdit.setTextColor(ThemeHelper.getInstance().getThemeColor());
		mTvEdit.setClickable(true);
		int strokeWidth = (int) mActivity.getResources().getDimension(
				R.dimen.button_border_stroke_width);

		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(Color.parseColor("#00ffffff")); // 内部颜色
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance()
				.getThemeColor()); // 边色与宽度
		mTvAllEvent.setBackgroundDrawable(gdAllEvent);
		mTvAllEvent.setTextColor(ThemeHelper.getInstance().getThemeColor());
		GradientDrawable gdPurchase = new GradientDrawable();
		gdPurchase.setColor(ThemeHelper.getInstance().getThemeColor()); // 内部颜色
		gdPurchase.setCornerRadii(cornersRight);
		gdPurchase.setStroke(strokeWidth, ThemeHelper.getInstance()
				.getThemeColor()); // 边色与宽度
		mTvPurchase.setBackgroundDrawable(gdPurchase);
		mTvPurchase.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
		isAllList = false;
		mVideoList.setAdapter(purListAdapter);

		// refreshMyVideo forces a reload even when rows are cached and is reset straight after.
		if (purchaseList.isEmpty() || refreshMyVideo) {
			sendRequest(MATConfig.VIDEOPLAYER_PURCHASE, getUserTokenInfo()
					+ "&offset=0");
			refreshMyVideo = false;
		} else {
			purListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles edit mode; entering it swaps the pull list for the drag-sort view, shows the
	 * blurring overlay and locks the purchase tab.
	 */
	private void onEditClicked() {
		if (isCanEditMode) {
			isCanEditMode = false;
			mTvEdit.setText("Edit");
			mTvPurchase.setClickable(true);
			videoblurringview.setVisibility(View.GONE);
			mDslv.setDragEnabled(false);
			mController.setSortEnabled(false);
			mDslv.setVisibility(View.GONE);
			// The order is posted only when a drop actually moved a row, since drop sets
			// sortMyVideo only when from differs from to.
			if (sortMyVideo) {
				sortMyVideoList(getSortString());
			}
			mVideoList.setVisibility(View.VISIBLE);
		} else {
			isCanEditMode = true;
			mTvEdit.setText("Done");
			mTvPurchase.setClickable(false);
			videoblurringview.setVisibility(View.VISIBLE);
			mDslv.setDragEnabled(true);
			mController.setSortEnabled(true);
			mDslv.setVisibility(View.VISIBLE);
			mVideoList.setVisibility(View.GONE);
			// Clears any earlier flag so only drops made during this session trigger a sort
			// request.
			sortMyVideo = false;
		}
		// Invalidating rather than just notifying forces every row to rebind, so the drag handles
		// and purchase buttons swap per the new isCanEditMode.
		purListAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Main reply handler: what 2000 carries a list reply body, and what 10010 carries a new
	 * purchase time in obj for the video id in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ends the pull spinner for every message, including failures, so the list never stays
			// stuck refreshing.
			pullView.onRefreshComplete();
			if (msg.what == 2000 && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				parseData(msg.obj.toString());
			} else if (msg.what == 10010 && msg.obj != null) {
				int videoID = msg.arg1;
				// The time is written into the list of the current tab only; the other list keeps
				// the old value until it reloads.
				if (isAllList) {
					for (VideoPlayerListTrack item : allList) {
						if (item.getVideo_id() == videoID) {
							item.setPurchase_date((String)msg.obj );
						}
					}
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
				} else {
					for (VideoPlayerPurchaseTrack item : purchaseList) {
						if (item.getVideo_id() == (videoID)) {
							item.setPurchase_time((String)msg.obj);
						}
					}
					if (purListAdapter != null) {
						purListAdapter.notifyDataSetChanged();
					}
				}
				// Keeps an open detail screen in step with the list by passing it the same video
				// id and time.
				if (detailFragment != null) {
					detailFragment.updateTime(videoID, (String)msg.obj);
				}
			}
			// With no purchased rows there is nothing to reorder, so Edit is greyed out and made
			// unclickable on that tab.
			if (purchaseList.size() == 0&& !isAllList) {
				mTvEdit.setTextColor(Color.GRAY);
				mTvEdit.setClickable(false);
			}
		}
	};

	/**
	 * Only a "0200" status changes a list; any other status or undecodable body leaves both lists
	 * as they were.
	 */
	private void parseData(String serverData) {
		if (serverData != null) {
			MATLog.d("tag", serverData);
			// The reply is decoded according to the list that sent the request, even if the tab
			// has changed since.
			if (replyIsAllList) {
				VideoPlayerTopResponse res = GsonUtils.string2Obj(serverData,
						VideoPlayerTopResponse.class);
				if (res != null && res.getStatus() != null
						&& res.getStatus().equals("0200")) {
					userCoins = res.getUser_coin();
					// With refresh_type 0 the list is rebuilt from scratch; with 1 the page is
					// appended, e.g. 20 rows plus a page of 20 gives 40.
					if (refresh_type == 0) {
						allList.clear();
					}
					if (res.getVideo_list() != null) {
						allList.addAll(res.getVideo_list());
						mListAdapter.notifyDataSetChanged();
					}
				}
			} else {
				VideoPlayerPurchaseResponse res = GsonUtils.string2Obj(
						serverData, VideoPlayerPurchaseResponse.class);
				if (res != null && res.getStatus() != null
						&& res.getStatus().equals("0200")) {
					if (refresh_type == 0) {
						purchaseList.clear();
					}
					if (res.getVideo_list() != null) {
						purchaseList.addAll(res.getVideo_list());
						purListAdapter.notifyDataSetChanged();
						// Records the server's order_by values in list order, which getSortString
						// later reuses as the slots for a reordered list.
						getOrderbyList();
					}
				}
			}
		}
	}

	/**
	 * Pull-down reloads the current tab from offset 0; pull-up asks for the next page using the
	 * current list size as the offset.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			refresh_type = 0;
			if (isAllList) {
				sendRequest(MATConfig.VIDEOPLAYER_TOP,
						getUserTokenInfo() + "&offset=0");
			} else {
				sendRequest(MATConfig.VIDEOPLAYER_PURCHASE,
						getUserTokenInfo() + "&offset=0");
			}

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// If 20 rows are loaded the request carries offset=20 and parseData appends the reply.
			refresh_type = 1;
			if (isAllList) {
				sendRequest(MATConfig.VIDEOPLAYER_TOP, getUserTokenInfo()
						+ "&offset=" + allList.size());
			} else {
				sendRequest(MATConfig.VIDEOPLAYER_PURCHASE, getUserTokenInfo()
						+ "&offset=" + purchaseList.size());
			}
		}
	};

	/**
	 * Moves a row within purchaseList by removing and then inserting it; for [A,B,C] a drop from 0
	 * to 2 gives [B,C] and then [B,C,A].
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				sortMyVideo = true;
				VideoPlayerPurchaseTrack item = purListAdapter.getItem(from);
				purListAdapter.remove(item);
				purListAdapter.insert(item, to);
				purListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Wires the drag handle and delete icon ids in the row layout to the controller, with the mode
	 * flags from the public fields.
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
	 * Kept so handler can forward purchase time updates to the detail screen that is open.
	 */
	protected VideoPlayerDetailFragment detailFragment = null;
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			pauseMusicPlayer();
			// Passes the tab and raw click position so the detail screen can later call updateList
			// for the same row.
			detailFragment = new VideoPlayerDetailFragment(VideoPlayerFragment.this, isAllList, position, ((VideoPlayerTrack) parent
					.getAdapter().getItem(position)).getVideo_id());
			( (MainActivity)activity).replace(detailFragment);
		}
	};

	/**
	 * Server order_by values captured on the last purchased-list load, one per row in the original
	 * order.
	 */
	private ArrayList<Integer> orderbyList = new ArrayList<Integer>();
	private ArrayList<SortItem> sortItems = new ArrayList<VideoPlayerFragment.SortItem>();

	/**
	 * An empty reply leaves the previous values untouched, which is harmless since getSortString
	 * then loops over zero rows.
	 */
	private void getOrderbyList() {
		if (!purchaseList.isEmpty()) {
			orderbyList.clear();
			int size = purchaseList.size();
			for (int i = 0; i < size; i++) {
				orderbyList.add(purchaseList.get(i).getOrder_by());
			}
		}
	}

	/**
	 * Pairs the i-th original order_by value with the video now at position i; for order_by
	 * [1,2,3] and the list reordered to C,A,B the result is C→1, A→2, B→3.
	 */
	private String getSortString() {
		sortItems.clear();
		int size = purchaseList.size();
		for (int i = 0; i < size; i++) {
			SortItem item = new SortItem();
			VideoPlayerPurchaseTrack track = purchaseList.get(i);
			// Needs orderbyList to have at least as many entries as purchaseList, which holds
			// while both come from the same reply.
			item.order_by = orderbyList.get(i);
			item.media_id = track.getVideo_id();
			sortItems.add(item);
		}
		MATLog.d(Valnovel_Test_P2.TAG, "+++" + GsonUtils.obj2String(sortItems));
		return GsonUtils.obj2String(sortItems);
	}

	/**
	 * On an OK status the pending-order flag is cleared; on failure it stays set.
	 */
	private class SortResponseHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			Response response = GsonUtils.string2Obj(result, Response.class);
			if (response != null && Response.STATUS_OK.equals(response.getStatus())) {
				sortMyVideo = false;
				purListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * JSON element of the sort request; Gson serialises the field names as written.
	 */
	class SortItem {
		public int media_id;
		public int order_by;
	}

	/**
	 * Sends the sort JSON as the "sort" form field through the activity's post helper, answered by
	 * SortResponseHandler.
	 */
	private void sortMyVideoList(String sort) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sort", sort);
		activity.postData(new SortResponseHandler(), "videoplayer/sort", map,
				true);
	}

	/**
	 * Rows for the catalogue tab, read straight from allList, so the list must only change on the
	 * main thread followed by a notify call.
	 */
	private class VideoListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return allList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			VideoPlayerTopHolder holder;
			// Standard view-holder reuse: a row is inflated and its child views looked up once,
			// then reused for later positions.
			if (convertView == null) {
				holder = new VideoPlayerTopHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.video_player_item_layout, null);
				holder.videoItemImage = (LoadImageView) convertView
						.findViewById(R.id.videoplayer_img);
				holder.title = (DTextView) convertView
						.findViewById(R.id.videoplayer_top_title);
				holder.genre = (DTextView) convertView
						.findViewById(R.id.videoplayer_top_genre);
				holder.period = (DTextView) convertView
						.findViewById(R.id.videoplayer_item_period);
				holder.rent_coin = (DTextView) convertView
						.findViewById(R.id.videoplayer_rent);
				holder.purchase_coin = (DTextView) convertView
						.findViewById(R.id.videoplayer_buy);
				holder.rent_layout = (LinearLayout) convertView
						.findViewById(R.id.videoplayer_rent_layout);
				holder.buy_layout = (LinearLayout) convertView
						.findViewById(R.id.videoplayer_buy_layout);
				holder.rent_img = (ImageView) convertView
						.findViewById(R.id.videoplayer_rent_img);
				holder.buy_img = (ImageView) convertView
						.findViewById(R.id.videoplayer_buy_img);
				holder.rent_text = (TextView) convertView
						.findViewById(R.id.videoplayer_rent_text);
				holder.buy_text = (TextView) convertView
						.findViewById(R.id.videoplayer_buy_text);
				convertView.setTag(holder);
			} else {
				holder = (VideoPlayerTopHolder) convertView.getTag();
			}
			VideoPlayerListTrack newsItemObj = allList.get(position);

			holder.videoItemImage.setImageURL(newsItemObj.getImage_url());
			holder.title.setText(newsItemObj.getTitle());
			holder.genre.setText(newsItemObj.getCategory_name());
			// Type 0 shows RENT and BUY with coin prices; type 1 shows a viewable period and PLAY
			// on the rent button; type 2 hides the rent button and shows PLAY on the buy button.
			switch (newsItemObj.getPurchase_type()) {
			case 0:
				holder.period.setVisibility(View.GONE);
				holder.rent_layout.setVisibility(View.VISIBLE);
				holder.rent_img.setBackgroundResource(R.drawable.coin_icon);
				holder.buy_img.setBackgroundResource(R.drawable.coin_icon);
				holder.rent_coin.setVisibility(View.VISIBLE);
				holder.purchase_coin.setVisibility(View.VISIBLE);
				holder.rent_text.setText("RENT");
				holder.buy_text.setText("BUY");
				break;
			case 1:
				try {
					// The catalogue time has no seconds, so ":00" is appended to fit the
					// yyyy-MM-dd HH:mm:ss pattern.
					Date periodDate = sf_s2d.parse(newsItemObj
							.getPurchase_date() + ":00");
					String dateString = sf_d2s.format(periodDate);
					holder.period.setText("Viewable period " + dateString);
					holder.period.setVisibility(View.VISIBLE);
				} catch (ParseException e) {
					e.printStackTrace();
					MATLog.e(
							Valnovel_Test_P2.TAG,
							"videoPurListAdapter.period "
									+ newsItemObj.getPurchase_date()
									+ " parse error");
				}

				holder.rent_layout.setVisibility(View.VISIBLE);
				holder.rent_img
						.setBackgroundResource(R.drawable.videoplayer_play_btn);
				holder.buy_img.setBackgroundResource(R.drawable.coin_icon);
				holder.rent_coin.setVisibility(View.GONE);
				holder.purchase_coin.setVisibility(View.VISIBLE);
				holder.rent_text.setText("PLAY");
				holder.buy_text.setText("BUY");
				break;
			case 2:
				holder.period.setVisibility(View.GONE);
				holder.rent_layout.setVisibility(View.INVISIBLE);
				holder.buy_img
						.setBackgroundResource(R.drawable.videoplayer_play_btn);
				holder.purchase_coin.setVisibility(View.GONE);
				holder.buy_text.setText("PLAY");
				break;
			default:
				break;
			}

			// This last check decides rent_layout visibility, overriding what the switch set: it
			// is shown only when rent_flag is 1 and the type is not 2.
			if (newsItemObj.getRent_flag() == 1
					&& newsItemObj.getPurchase_type() != 2) {
				holder.rent_layout.setVisibility(View.VISIBLE);
			} else {
				holder.rent_layout.setVisibility(View.INVISIBLE);
			}
			if (newsItemObj.getPurchase_flag() == 1) {
				holder.buy_layout.setVisibility(View.VISIBLE);
			} else {
				holder.buy_layout.setVisibility(View.INVISIBLE);
			}
			holder.rent_coin
					.setText(newsItemObj.getRentCoin() + "");
			holder.purchase_coin.setText(newsItemObj
					.getPurchaseCoin() + "");
			// Listeners are re-created on each bind because a recycled row may now stand for a
			// different position.
			holder.rent_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemBtnClick(v, position);
				}
			});
			holder.buy_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemBtnClick(v, position);
				}
			});
			return convertView;
		}
	}

	/**
	 * Rows for the purchase tab and the drag-sort view, both backed by purchaseList; insert and
	 * remove change the list directly and leave the notify call to the caller.
	 */
	private class VideoPurListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return purchaseList.size();
		}

		/**
		 * The position refers to the list after remove has run, matching the order of calls in
		 * onDrop.
		 */
		public void insert(VideoPlayerPurchaseTrack item, int to) {
			purchaseList.add(to, item);
		}

		public void remove(VideoPlayerPurchaseTrack item) {
			purchaseList.remove(item);
		}

		@Override
		public VideoPlayerPurchaseTrack getItem(int position) {
			return purchaseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			VideoPurHolder holder;
			if (convertView == null) {
				holder = new VideoPurHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.video_player_item_layout, null);
				holder.videoItemImage = (LoadImageView) convertView
						.findViewById(R.id.videoplayer_img);
				holder.title = (DTextView) convertView
						.findViewById(R.id.videoplayer_top_title);
				holder.dragBtn = (ImageView) convertView
						.findViewById(R.id.item_drag_icon);
				holder.purchaseBtns = (LinearLayout) convertView
						.findViewById(R.id.videoplayer_btn);
				holder.genre = (DTextView) convertView
						.findViewById(R.id.videoplayer_top_genre);
				holder.period = (DTextView) convertView
						.findViewById(R.id.videoplayer_item_period);
				holder.rent_coin = (DTextView) convertView
						.findViewById(R.id.videoplayer_rent);
				holder.purchase_coin = (DTextView) convertView
						.findViewById(R.id.videoplayer_buy);
				holder.rent_layout = (LinearLayout) convertView
						.findViewById(R.id.videoplayer_rent_layout);
				holder.buy_layout = (LinearLayout) convertView
						.findViewById(R.id.videoplayer_buy_layout);
				holder.rent_img = (ImageView) convertView
						.findViewById(R.id.videoplayer_rent_img);
				holder.buy_img = (ImageView) convertView
						.findViewById(R.id.videoplayer_buy_img);
				holder.rent_text = (TextView) convertView
						.findViewById(R.id.videoplayer_rent_text);
				holder.buy_text = (TextView) convertView
						.findViewById(R.id.videoplayer_buy_text);
				convertView.setTag(holder);
			} else {
				holder = (VideoPurHolder) convertView.getTag();
			}

			// In edit mode each row swaps its purchase buttons for the drag handle that
			// buildController registered.
			if (isCanEditMode && !isAllList) {
				holder.purchaseBtns.setVisibility(View.INVISIBLE);
				holder.dragBtn.setVisibility(View.VISIBLE);
			} else {
				holder.purchaseBtns.setVisibility(View.VISIBLE);
				holder.dragBtn.setVisibility(View.GONE);
			}
			VideoPlayerPurchaseTrack newsItemObj = purchaseList.get(position);

			holder.videoItemImage.setImageURL(newsItemObj.getImage_url());
			holder.title.setText(newsItemObj.getTitle());
			holder.genre.setText(newsItemObj.getCategory_name());
			switch (newsItemObj.getPurchase_type()) {
			case 0:
				holder.period.setVisibility(View.GONE);
				holder.rent_layout.setVisibility(View.VISIBLE);
				holder.rent_img.setBackgroundResource(R.drawable.coin_icon);
				holder.buy_img.setBackgroundResource(R.drawable.coin_icon);
				holder.rent_coin.setVisibility(View.VISIBLE);
				holder.purchase_coin.setVisibility(View.VISIBLE);
				holder.rent_text.setText("RENT");
				holder.buy_text.setText("BUY");
				break;
			case 1:
				try {
					// Unlike the catalogue list, this time is parsed as is, so it must already
					// include seconds.
					Date periodDate = sf_s2d.parse(newsItemObj.getPurchase_time());
					String dateString = sf_d2s.format(periodDate);
					holder.period.setText("Viewable period " + dateString);
					holder.period.setVisibility(View.VISIBLE);
				} catch (ParseException e) {
					e.printStackTrace();
					MATLog.e(
							Valnovel_Test_P2.TAG,
							"videoPurListAdapter.period "
									+ newsItemObj.getPurchase_time()
									+ " parse error");
				}
				holder.rent_layout.setVisibility(View.VISIBLE);
				holder.rent_img
						.setBackgroundResource(R.drawable.videoplayer_play_btn);
				holder.buy_img.setBackgroundResource(R.drawable.coin_icon);
				holder.rent_coin.setVisibility(View.GONE);
				holder.purchase_coin.setVisibility(View.VISIBLE);
				holder.rent_text.setText("PLAY");
				holder.buy_text.setText("BUY");
				break;
			case 2:
				holder.period.setVisibility(View.GONE);
				holder.rent_layout.setVisibility(View.INVISIBLE);
				holder.period.setVisibility(View.GONE);
				holder.buy_img
						.setBackgroundResource(R.drawable.videoplayer_play_btn);
				holder.purchase_coin.setVisibility(View.GONE);
				holder.buy_text.setText("PLAY");
				break;
			default:
				break;
			}
			
			// Same override as in the catalogue adapter: this check decides whether the rent
			// button ends up visible.
			if (newsItemObj.getRent_flag() == 1 && newsItemObj.getPurchase_type() != 2) {
				holder.rent_layout.setVisibility(View.VISIBLE);
			} else {
				holder.rent_layout.setVisibility(View.INVISIBLE);
			}
			if (newsItemObj.getPurchase_flag() == 1) {
				holder.buy_layout.setVisibility(View.VISIBLE);
			} else {
				holder.buy_layout.setVisibility(View.INVISIBLE);
			}
			holder.rent_coin
					.setText(newsItemObj.getRent_coin() + "");
			holder.purchase_coin.setText(newsItemObj
					.getPurchase_coin() + "");
			holder.rent_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemBtnClick(v, position);
				}
			});
			holder.buy_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemBtnClick(v, position);
				}
			});

			return convertView;
		}
	}

	/**
	 * Row chosen by the last button press; the popups, purchase request, expiry handler and
	 * success popups all read it.
	 */
	private VideoPlayerTrack currentBuyVideo;

	/**
	 * Routes a row button press by tab and purchase type to play, expiry check, rent or buy; a
	 * break inside an if leaves the switch before the coin popup runs.
	 */
	public void onItemBtnClick(View v, int pos) {
		switch (v.getId()) {
		case R.id.videoplayer_rent_layout:
			if (isAllList) {
				VideoPlayerListTrack item = allList.get(pos);
				needCoins = item.getRentCoin();
				currentBuyVideo = item;
				// Any catalogue row that is not type 0 goes through the expiry check, while a type
				// 0 row falls through to renting.
				if (item.getPurchase_type() != 0) {
					playOrIsExpired(item);
					break;
				}
			} else {
				VideoPlayerPurchaseTrack item = purchaseList.get(pos);
				needCoins = item.getRent_coin();
				currentBuyVideo = item;
				// On the purchase tab a type 2 row plays at once and a type 1 row is checked for
				// expiry first.
				if (item.getPurchase_type() == 2) {
					playVideo(item);
					break;
				} else if (item.getPurchase_type() == 1) {
					playOrIsExpired(item);
					break;
				}
			}
			// Recorded before the request so parsePurchaseData can choose the rent or the purchase
			// success popup.
			isRent = true;
			myRentPopup();
			break;
		case R.id.videoplayer_buy_layout:
			if (isAllList) {
				VideoPlayerListTrack item = allList.get(pos);
				needCoins = item.getPurchaseCoin();
				currentBuyVideo = item;
				// A type 2 row plays instead of being bought again; other types fall through to
				// the purchase.
				if (item.getPurchase_type() == 2) {
					playVideo(item);
					break;
				}
			}else {
				VideoPlayerPurchaseTrack item = purchaseList.get(pos);
				needCoins = item.getPurchase_coin();
				currentBuyVideo = item;
				if (item.getPurchase_type() == 2) {
					playVideo(item);
					break;
				}
			}
			isRent = false;
			myPurchasePopup();
			break;
		}
	}

	/**
	 * Sends a rent request (purchase_type=1) only when the balance covers the price; with 50 coins
	 * and a price of 80 the not-enough popup appears instead.
	 */
	private void myRentPopup() {
		DataLoader d = new DataLoader(mActivity,
				MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);
		// Zero or negative coins gets its own popup, ahead of the price comparison.
		if (userCoins <= 0) {
			showNoCoinPopup();
		} else if (userCoins < needCoins) {
			showNotEnoughPopup();
		} else {
			if (isAllList) {
				d.executeOnExecutor(BaseActivity.threadPool,
						getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=1");
			} else {
				d.executeOnExecutor(BaseActivity.threadPool,
						getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=1");
			}
		}
	}

	/**
	 * Asks for confirmation first, with the price put in place of "**" in the title, and then runs
	 * the same coin checks as myRentPopup.
	 */
	private void showRentPopup() {

		String title = mActivity.getString(R.string.rent_video_title).replace(
				"**", "" + needCoins);

		new VideoPlayerPopupWin(mActivity,
				new VideoPlayerPopupWin.PopupClickListener() {
					// One loader per popup; a loader can be executed only once, so pressing OK
					// twice on the same popup cannot reuse it.
					DataLoader d = new DataLoader(mActivity,
							MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);

					@Override
					public void rightBtnClick() {
						if (userCoins <= 0) {
							showNoCoinPopup();
						} else if (userCoins < needCoins) {
							showNotEnoughPopup();
						} else {
							if (isAllList) {
								d.executeOnExecutor(BaseActivity.threadPool,
										getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=1");
							} else {
								d.executeOnExecutor(BaseActivity.threadPool,
										getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=1");
							}
						}
					}

					@Override
					public void leftBtnClick() {

					}
				}, 0, title , 0,
				R.string.cancel, R.string.ok).show();
	}

	/**
	 * The right button plays the video just rented, and the left one just closes the popup.
	 */
	private void showRentSuccess() {

		new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
			@Override
			public void rightBtnClick() {
				playVideo(currentBuyVideo);
			}
			@Override
			public void leftBtnClick() {

			}
			
		}, R.string.rent_success_title, getString(R.string.rent_success_description), 0,
				R.string.watch_later, R.string.play_video_now).show();
	}

	/**
	 * Tells parsePurchaseData whether the last request was a rent or a purchase.
	 */
	private boolean isRent = true;

	/**
	 * Same coin checks as myRentPopup, but sends purchase_type=2.
	 */
	private void myPurchasePopup() {
		DataLoader d = new DataLoader(mActivity,
				MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);
		if (userCoins <= 0) {
			showNoCoinPopup();
		} else if (userCoins < needCoins) {
			showNotEnoughPopup();
		} else {
			if (isAllList) {
				d.executeOnExecutor(BaseActivity.threadPool,
						getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=2");
			} else {
				d.executeOnExecutor(BaseActivity.threadPool,
						getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=2");
			}
		}
	}

	/**
	 * Confirm-then-buy variant with the price in the title; the checks run again when OK is
	 * pressed.
	 */
	private void showPurchasePopup() {
		String title = mActivity.getString(R.string.purchase_video_title)
				.replace("**", needCoins + "");
		new VideoPlayerPopupWin(mActivity,
				new VideoPlayerPopupWin.PopupClickListener() {
					DataLoader d = new DataLoader(mActivity,
							MATConfig.VIDEOPLAYER_PURCHASE_A_VIDEO, purchaseHandler);

					@Override
					public void rightBtnClick() {
						if (userCoins <= 0) {
							showNoCoinPopup();
						} else if (userCoins < needCoins) {
							showNotEnoughPopup();
						} else {
							if (isAllList) {
								d.executeOnExecutor(BaseActivity.threadPool,
										getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=2");
							} else {
								d.executeOnExecutor(BaseActivity.threadPool,
										getUserTokenInfo() + "&media_id=" + currentBuyVideo.getVideo_id() + "&purchase_type=2");
							}
						}
					}

					@Override
					public void leftBtnClick() {

					}
				}, 0, title , 0,
				R.string.cancel, R.string.ok).show();
	}

	private void showPurchaseSuccess() {

		new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
			@Override
			public void rightBtnClick() {
				playVideo(currentBuyVideo);
			}
			@Override
			public void leftBtnClick() {

			}
		}, R.string.purchase_success_title, getString(R.string.purchase_success_description), 0,
				R.string.watch_later, R.string.play_video_now).show();
	}

	/**
	 * The Go button opens the coin purchase screen, passing a callback that reloads the current
	 * tab from offset 0.
	 */
	private void showNotEnoughPopup() {
		new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
			@Override
			public void rightBtnClick() {
				// The callback runs on return from the coin screen; only a catalogue reload
				// updates userCoins.
				Fragment f = new AccountPurchaseFragment(new Runnable() {
					@Override
					public void run() {
						refresh_type = 0;
						if (isAllList) {
							sendRequest(MATConfig.VIDEOPLAYER_TOP,
									getUserTokenInfo() + "&offset=0");
						} else {
							sendRequest(MATConfig.VIDEOPLAYER_PURCHASE,
									getUserTokenInfo() + "&offset=0");
						}
					}
				});
				replaceFragment(f, "AccountPurchaseFragment");
			}

			@Override
			public void leftBtnClick() {

			}
		}, R.string.purchase_not_enough_title,
				mActivity.getString(R.string.purchase_not_enough_subtitle), 0,
				R.string.cancel, R.string.go).show();
	}

	/**
	 * Opens the coin purchase screen without a reload callback.
	 */
	private void showNoCoinPopup() {

		new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
			@Override
			public void rightBtnClick() {
				Fragment f = new AccountPurchaseFragment();
				replaceFragment(f, "AccountPurchaseFragment");
			}
			@Override
			public void leftBtnClick() {

			}
		}, R.string.purchase_no_coins_title,
				mActivity.getString(R.string.purchase_not_enough_subtitle), 0,
				R.string.cancel, R.string.ok).show();
	}

	/**
	 * A null tag replaces without a tag; either way main_content_area gets the new fragment.
	 */
	private void replaceFragment(Fragment f, String tag) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (tag == null) {
			trans.replace(R.id.main_content_area, f);
		} else {
			trans.replace(R.id.main_content_area, f, tag);
		}
		// Adding to the back stack lets Back return here, rebuilding the view with the cached
		// lists and the last tab.
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Puts the current video's title in place of "videotitle" in the message; the popup has only
	 * an OK button and no listener.
	 */
	private void showRentExpired() {

		String subtitle = mActivity.getString(R.string.rent_expired_description).
				replace( "videotitle" , currentBuyVideo.getTitle());
		new VideoPlayerPopupWin(mActivity, null, 0, subtitle
				 , 0, 0, R.string.ok).show();
	}

	/**
	 * Opens the player for the given track, using its title as the player title.
	 */
	private void playVideo(VideoPlayerTrack track) {
		VideoPlayerActivity_NotCloudVideo.launch(getActivity(), track, track.getTitle());
	}

	/**
	 * Asks the server whether the rental has expired for this artist and video, and lets
	 * ExpireHandler choose between the expired popup and playback.
	 */
	private void playOrIsExpired(VideoPlayerTrack track) {
		DataLoader loader = new DataLoader(mActivity,
				MATConfig.VIDEOPLAYER_CHECK_EXPIRE_STATUS, new ExpireHandler());
		loader.executeOnExecutor(
				BaseActivity.threadPool,
				getUserTokenInfo()
						+ "&"
						+ "artist_id="
						+ MATConfig.ARTIST_ID
						+ "&"
						+ "media_id="
						+ track.getVideo_id());
	}

	/**
	 * Status 1 shows the expired popup and reloads the current tab; status 2 plays
	 * currentBuyVideo; any other status, a failed reply or a body without expire_status does
	 * nothing.
	 */
	private class ExpireHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2000 && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				String result = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(result);
					// getInt throws JSONException when the key is absent or not a number, which
					// the catch below only logs.
					int status = json.getInt("expire_status");
					switch (status) {
					case 1:
						showRentExpired();
						refresh_type = 0;
						if (isAllList) {
							sendRequest(MATConfig.VIDEOPLAYER_TOP,
									getUserTokenInfo() + "&offset=0");
						} else {
							sendRequest(MATConfig.VIDEOPLAYER_PURCHASE,
									getUserTokenInfo() + "&offset=0");
						}

						break;
					// Plays currentBuyVideo rather than the checked track; onItemBtnClick sets
					// both to the same row before the check.
					case 2:
						playVideo(currentBuyVideo);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cached child views of a catalogue row, filled once per inflated view.
	 */
	class VideoPlayerTopHolder {
		LoadImageView videoItemImage;
		DTextView title;
		DTextView genre;
		DTextView period;
		DTextView rent_coin;
		DTextView purchase_coin;
		LinearLayout rent_layout;
		LinearLayout buy_layout;
		ImageView rent_img;
		ImageView buy_img;
		TextView rent_text;
		TextView buy_text;
	}

	/**
	 * Like VideoPlayerTopHolder, plus the button group and drag handle swapped in edit mode.
	 */
	class VideoPurHolder {
		LoadImageView videoItemImage;
		DTextView title;
		DTextView genre;
		DTextView period;
		DTextView rent_coin;
		DTextView purchase_coin;
		LinearLayout rent_layout;
		LinearLayout buy_layout;
		LinearLayout purchaseBtns;
		ImageView dragBtn;
		ImageView rent_img;
		ImageView buy_img;
		TextView rent_text;
		TextView buy_text;
	}

	// 更新videoList界面上显示的时间
	public void updateList(boolean mIsAllList, int mPosition,
			VideoPlayerDetailTrack detail) {
		// The position is one more than the list index, so a position of 3 updates element 2; a
		// position of 0 would go out of range.
		if (mIsAllList) {
			VideoPlayerListTrack item = (VideoPlayerListTrack) mListAdapter.getItem(mPosition - 1);
			item.setPurchase_date(detail.getPurchase_date());
			item.setPurchase_type(detail.getPurchase_type());
			mListAdapter.notifyDataSetChanged();
		} else {
			VideoPlayerPurchaseTrack item = purListAdapter.getItem(mPosition - 1);
			// The detail screen's purchase date is stored as the purchase list's purchase time,
			// which the adapter parses with the seconds pattern.
			item.setPurchase_time(detail.getPurchase_date());
			item.setPurchase_type(detail.getPurchase_type());
			purListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Checked by onPurchaseClicked to force a reload; it is reset to false there.
	 */
	private boolean refreshMyVideo = false;
	/**
	 * Set by a drop that moved a row; when set, leaving edit mode posts the order and a successful
	 * reply clears it.
	 */
	private boolean sortMyVideo = false;
	/**
	 * Handles replies to rent and buy requests; it also stops the pull spinner, since it shares
	 * that view with list loads.
	 */
	private Handler purchaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pullView.onRefreshComplete();
			if (msg.what == 2000 && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				parsePurchaseData(msg.obj.toString());
			}
		}
	};

	/**
	 * On "0200" it shows the success popup and reloads; on "0014" it shows the not-enough popup;
	 * other statuses do nothing.
	 */
	private void parsePurchaseData(String serverData) {
		if ((serverData != null)) {
			Response res = GsonUtils.string2Obj(serverData, Response.class);
			if ((res != null) && (res.getStatus() != null)) {
				if (res.getStatus().equals("0200")) {
					if (isRent) {
						showRentSuccess();
					} else {
						showPurchaseSuccess();
					}
					// Reloads the current tab from offset 0 so the row shows its new purchase
					// type.
					refresh_type = 0;
					if (isAllList) {
						sendRequest(MATConfig.VIDEOPLAYER_TOP,
								getUserTokenInfo() + "&offset=0");
						// Emptying the other list makes the next switch to that tab fetch it again
						// instead of showing old rows.
						purchaseList.clear();
					} else {
						sendRequest(MATConfig.VIDEOPLAYER_PURCHASE,
								getUserTokenInfo() + "&offset=0");
						allList.clear();
					}
				} else if (res.getStatus().equals("0014")) {
					showNotEnoughPopup();
				}
			}
		}
	}

}
