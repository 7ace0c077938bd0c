/*
 * Shows the talk section's top screen: a list of chat rooms or, in the other mode, a feed of
 * recent messages across rooms, both loaded over a socket.io connection. The activity starts the
 * chat service, logs in, picks the starting filter from a push, saved state or the intent, and
 * hosts one fragment that owns all lists, adapters and socket requests. For each request the
 * fragment registers a one-shot listener and then emits the event, and results reach the screen
 * through a Handler or runOnUiThread. Server pushes arrive as local broadcasts whose type code
 * picks a handler that edits the cached lists in place. isRoomList, listType and listOrder are
 * shared state that many methods read, so changing a filter means resetting them and fetching
 * again.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.map.ArtistFriendsDetailsActivity;
import jp.valnovel.android.hsb.dto.MsgHistory;
import jp.valnovel.android.hsb.dto.RoomInfo;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.musicmenuskin.MusicMenuSkinFactoryInterface;
import jp.valnovel.android.hsb.response.DelMsgResponse;
import jp.valnovel.android.hsb.response.FavRoomsIdResponse;
import jp.valnovel.android.hsb.response.FetchAddRoomResponse;
import jp.valnovel.android.hsb.response.FetchHistoryMsgResponse;
import jp.valnovel.android.hsb.response.TalkLoginResponse;
import jp.valnovel.android.hsb.response.TalkMarkResponse;
import jp.valnovel.android.hsb.response.TalkTopResponse;
import jp.valnovel.android.hsb.response.UpdateRoomResponse;
import jp.valnovel.android.hsb.service.ChatService;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.CircleBitmapDisplayer;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.MusicTopListWindow;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.MyRemoteImageViewNew;
import jp.valnovel.android.hsb.view.TalkTopListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkTopActivity extends BackBaseActivity{
	/**
	 * Integer filter codes. MenuMessage stores whatever code it receives as listType, and
	 * setTopType maps each one to its server string in the TYPE_*_S constants below.
	 */
	private static final int TYPE_ALL = 0;
	private static final int TYPE_ARTIST = 1;
	private static final int TYPE_CIRCLE = 2;
	private static final int TYPE_MYROOM = 3;
	private static final int TYPE_FAVORITE = 4;
	
	private static final String TYPE_ALL_S = "ALL";
	private static final String TYPE_ARTIST_S = "ARTIST";
	private static final String TYPE_CIRCLE_S = "CIRCLE";
	private static final String TYPE_MYROOM_S = "MY_ROOM";
	private static final String TYPE_FAVORITE_S = "FAVORITE";
	private static final String TYPE_USER = "user";
	
	/**
	 * Sort codes. The order label cycles through them with (listOrder + 1) % 3, so they must stay
	 * 0, 1 and 2; for example 1 goes to 2, 2 goes to 0 and 0 goes to 1.
	 */
	private static final int ORDER_CREATE_TIME = 0;
	private static final int ORDER_TOTAL_COMMENT = 1;
	private static final int ORDER_LASTEST_COMMENT = 2;
	
	private static final String ORDER_CREATE_TIME_S = "create_at";
	private static final String ORDER_TOTAL_COMMENT_S = "total_comment";
	private static final String ORDER_LASTEST_COMMENT_S = "latest_comment";
	
	/**
	 * Labels shown on the order button for ORDER_CREATE_TIME, ORDER_TOTAL_COMMENT and
	 * ORDER_LASTEST_COMMENT respectively.
	 */
	private static final String NEWEST = "Newest";
	private static final String POPULARITY = "Popularity";
	private static final String RECENTY = "Recently";
	
	/**
	 * Server-side strings for the current filter and order. setTopType and setTopOrder derive them
	 * from listType and listOrder, and they go out with each room or message fetch.
	 */
	private String curType;
	private String curOrder;
	
	private int listType;
	private int listOrder;
	
	/**
	 * True while the screen shows rooms and false while it shows the message feed. The two search
	 * flags say whether search results replace the normal list in each mode.
	 */
	private boolean isRoomList = true;
	private boolean isSearchHistoryList = false;
	private boolean isSearchRoomList = false;
	
	private ImageView modelChangeIv;
	
	/**
	 * Push type from the launching intent; -1 means none.
	 */
	private int pushType;
	public static final String PUSH_TYPE = "push_type";
	
	/**
	 * Whether the user owns a room: -1 not yet known, 0 none, 1 one. It decides whether the create
	 * button opens the create screen and whether the my-room label opens the chat.
	 */
	private int myRoomCount = -1;
	/**
	 * Step counter for the empty My Room case: 0 idle, 1 after the create-room screen was opened
	 * automatically, 2 after returning from it. It keeps getTalkRooms from opening the create
	 * screen a second time on the refetch that follows the return.
	 */
	private int refreshRoomState;
	
	@Override
	protected void onDestroy() {
		// Clears the new-talk flag and sends STOP to the chat service, pairing with the start
		// request in onCreate.
		DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).setDataBooleanDb("is_talk_have_new", false);
		ChatService.startAction(this, "STOP");
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).setDataBooleanDb("is_talk_have_new", false);
		// Starts the chat service with a null action; onDestroy later sends STOP.
		ChatService.startAction(this, null);
		
		// Push type 17 opens on the favorite filter and 18 on the artist filter. pushType is reset
		// to -1 afterwards so it is applied only once.
		pushType = getIntent().getIntExtra(PUSH_TYPE, -1);
		if(pushType != -1){
			switch(pushType){
			case 17:
				listType = TYPE_FAVORITE;
				break;
			case 18:
				listType = TYPE_ARTIST;
				break;
			}
			pushType = -1;
		}
		
		// The fragment loads lists right away only if the socket is already connected; otherwise
		// it shows a loading dialog until a type 6 broadcast reaches OnLogin.
		login();
		
		title.setText("Let's talk");
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		
		modelChangeIv = (ImageView) findViewById(R.id.right_iv);
		modelChangeIv.setVisibility(View.VISIBLE);
		setRightIv();
		
		// Saved state wins over the intent, and in that branch the push-derived filter is
		// overwritten. The intent's "type" defaults to the push value, so a launch from a push
		// alone keeps it. A -1 from either source is replaced by defaults in the fragment's
		// onCreateView.
		if(arg0 != null){
			listType = arg0.getInt("type", -1);
			listOrder = arg0.getInt("order", -1);
		}else{
			listType = getIntent().getIntExtra("type", listType);
			listOrder = getIntent().getIntExtra("order", -1);
		}
		
		// mFragment is an activity field that is still null when onCreate runs, so each activity
		// instance gets a new fragment.
		if(mFragment == null){
			mFragment = new TalkTopFragment();
		}
		replaceContent(R.id.back_container, mFragment);
		
		// Starting idle lets the first empty My Room reply open the create-room screen.
		refreshRoomState = 0;
	}
	
	private Fragment mFragment;
	
	/**
	 * Sends the user id, token and artist id to "talk/login" through the base activity's getData.
	 */
	private void login(){
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("user_id", MATConfig.USER_ID);
		map.put("user_token", MATConfig.USER_TOKEN);
		map.put("artist_id", MATConfig.ARTIST_ID + "");
		
		//发送登录
		getData(null, "talk/login", map, false);
	}

	/**
	 * Shows a comment icon while rooms are listed and a room icon while messages are listed, with
	 * a black variant under the white theme. Call it again after each mode switch.
	 */
	private void setRightIv(){
		if(isRoomList){
			if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE){
				modelChangeIv.setImageResource(R.drawable.talk_comment_icon_black);
			}else{
				modelChangeIv.setImageResource(R.drawable.talk_comment_icon);
			}
		}else{
			if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE){
				modelChangeIv.setImageResource(R.drawable.talk_room_icon_black);
			}else{
				modelChangeIv.setImageResource(R.drawable.talk_room_icon);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the base layout's right button on each resume; the mode icon is the separate
		// right_iv view.
		rightButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onSaveInstanceState()");
		
		// Only filter and order survive recreation; mode and search state start over.
		outState.putInt("type", listType);
		outState.putInt("order", listOrder);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onRestoreInstanceState()");
	}
	
	
	/**
	 * Row views for RoomListAdapter. Each row type fills only its own group of fields (user,
	 * artist or other), and the rest stay null.
	 */
	static class ViewHolder {
		MyRemoteImageView artistImage;
		MyRemoteImageView otherImage;
		MyRemoteImageView userImage;
		
		ImageView artistClipIcon;
		ImageView otherClipIcon;
		ImageView otherDeleteIv;
		ImageView otherDragItemIv;
		TextView artistTotalTalks;
		ImageView artistDragIv;
		
		TextView userRoomName;
		TextView userArtistName;
		TextView userTotalTalks;
		
		ImageView artistLogo;
		TextView artistRoomName;
		TextView artistName;
		
		TextView otherRoomName;
		TextView otherArtistName;
		TextView otherTotalTalks;
		
	}
	
	/**
	 * Row views for SearchRoomListAdapter, split into user-row and artist-row fields.
	 */
	static class SearchViewHolder {
		MyRemoteImageView artistImage;
		MyRemoteImageView userImage;
		
		TextView userTime;
		TextView artistTime;
		
		TextView userRoomName;
		ImageView artistLogo;
		TextView artistRoomName;
	}
	
	/**
	 * Row views for RoomCommentListAdapter. Avatars use MyRemoteImageViewNew and message pictures
	 * use MyRemoteImageView.
	 */
	static class HisViewHolder {
		MyRemoteImageViewNew artistImage;
		MyRemoteImageViewNew otherImage;
		MyRemoteImageViewNew userImage;
		
		ImageView artistLogo;
		TextView artistName;
		MyRemoteImageView artistMsgImage;
		TextView artistMsg;
		TextView artistRoomName;
		TextView artistMsgTime;
		
		TextView otherName;
		TextView otherRoomName;
		MyRemoteImageView otherMsgImage;
		TextView otherMsg;
		TextView otherMsgTime;
		
		TextView userRoomName;
		MyRemoteImageView userMsgImage;
		TextView userMsg;
		TextView userMsgTime;
	}
	
	/**
	 * Holds every list, adapter and socket request of the screen. As an inner class it reads and
	 * writes the activity's filter, mode and my-room fields directly.
	 */
	public class TalkTopFragment extends BaseFragment implements View.OnClickListener{
		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LayoutInflater mLayoutInflater = null;
		private ListView listView;
		private PullToRefreshListView pullView;
		private MATLoading dialog = null;
		
		private Button talkListButton;
		private Button createButton;
		private Button searchButton;
		private TextView orderTv;
		private ImageView searchX;
		private TextView myRoomTv;
		
		/**
		 * Three adapters swap on the same ListView: rooms, the message feed (backed by
		 * curCommentList) and room search results.
		 */
		private RoomListAdapter roomListAdapter;
		private RoomCommentListAdapter commentListAdapter;
		private SearchRoomListAdapter searchListAdapter;
		
		private RelativeLayout talkMenuLayout;
		private LinearLayout talkSearchLayout;
		private EditText searchEt;
		private ImageView cancelTv;
		private MusicMenuSkinFactoryInterface menuSkin;
		
		/**
		 * roomList and commentList hold the loaded pages, and searchRoomList and searchCommentList
		 * hold search results. curCommentList is the copy the message adapter shows, rebuilt from
		 * either commentList or searchCommentList after each change. favRoomIds filters pushed
		 * messages under the favorite filter.
		 */
		private List<RoomInfo> roomList = Collections.synchronizedList(new ArrayList<RoomInfo>());
		private List<MsgHistory> commentList = Collections.synchronizedList(new ArrayList<MsgHistory>());
		private ArrayList<RoomInfo> searchRoomList = new ArrayList<RoomInfo>();
		private ArrayList<MsgHistory> searchCommentList = new ArrayList<MsgHistory>();
		private ArrayList<MsgHistory> curCommentList = new ArrayList<MsgHistory>();
		private List<String> favRoomIds = new ArrayList<String>();
		
		/**
		 * Sent with each normal room fetch and replaced by the batch version the server returns.
		 */
		private String batchversion = "1";
		/**
		 * Page size for both fetches. MSG_REFRESH_LIST also uses it to tell a full replacement
		 * from an appended page.
		 */
		private final int LIMIT = 30;
		
		/**
		 * manager.isConnected() gates every request. socket is the shared socket used for emit,
		 * once and off.
		 */
		private IOSocketManager manager;
		private Socket socket;
		
		private SimpleDateFormat dateFormat = null;
		
		/**
		 * Drag-sort list for reordering and removing favorite rooms. It shares roomListAdapter
		 * with the normal list and is visible only in edit mode.
		 */
		private DragSortListView mDslv;
		private int dragStartMode = 0;
		private boolean removeEnabled = true;
		private int removeMode = 0;
		private boolean sortEnabled = false;
		private boolean dragEnabled = false;
		private DragSortController mController;
		/**
		 * True while the favorite list is in edit mode. In that state item clicks are ignored and
		 * rows show drag handles instead of clip icons.
		 */
		private boolean isCanEditMode = false;
		
		/**
		 * Message codes for handler, which lets socket callbacks change the dialog and the lists
		 * on the thread that created the fragment.
		 */
		private final int MSG_DISMISS_DIALOG = 0x00;
		private final int MSG_SHOW_DIALOG = 0x01;
		private final int MSG_REFRESH_LIST = 0x02;
		private final int MSG_COMPLETE_PULLVIEW = 0x03;
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_DISMISS_DIALOG:
					dismissDialog();
					break;
				case MSG_SHOW_DIALOG:
					showDialog();
					break;
				// Ends the pull refresh, then adds the page to the list of the current mode.
				case MSG_REFRESH_LIST:
					pullView.onRefreshComplete();
					if(isRoomList){
						// A reply longer than LIMIT replaces the list instead of adding to it. For
						// example, 31 rooms clear the old entries first, while 30 or fewer are
						// appended as the next page.
						if(((List<RoomInfo>)msg.obj).size() > LIMIT){
							roomList.clear();
						}
						roomList.addAll((List<RoomInfo>)msg.obj);
						roomListAdapter.notifyDataSetChanged();
					}else{
						if(((List<MsgHistory>)msg.obj).size() > LIMIT){
							commentList.clear();
						}
						commentList.addAll((List<MsgHistory>)msg.obj);
						// The message adapter reads curCommentList, so it is rebuilt from
						// commentList after each append.
						curCommentList.clear();
						curCommentList.addAll(commentList);
						commentListAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_COMPLETE_PULLVIEW:
					pullView.onRefreshComplete();
					break;
				}
			}
		};
		
		/**
		 * dialog is set to null after dismiss, so showDialog builds a new one the next time.
		 */
		protected void dismissDialog() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * Reuses the existing dialog and shows it only if it is hidden, so repeated
		 * MSG_SHOW_DIALOG messages don't stack dialogs.
		 */
		private void showDialog() {
			if (dialog == null)
				dialog = new MATLoading(mActivity);

			if (dialog != null && !dialog.isShowing())
				dialog.show();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Activity, inflater, image loader, skin and socket are cached once per fragment.
			mActivity = (BaseActivity) getActivity();
			mLayoutInflater = LayoutInflater.from(mActivity);
			imageLoader = ImageLoader.getInstance();
			menuSkin = ThemeHelper.getInstance().getMusicMenuSkin();
			
			manager = IOSocketManager.getInstance();
			socket = manager.getSocket();
			
			// All three adapters share this formatter for row times.
			dateFormat = new SimpleDateFormat("MM/dd hh:mm");
			
			// Receives server pushes for the whole fragment lifetime; onDestroy unregisters the
			// receiver.
			LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMsgReceiver, mFilter);
		}
		
		@Override
		public void onResume() {
			// Each resume refreshes the buttons and reloads rooms from offset 0. A state of 1
			// (back from the auto-opened create screen) becomes 2, so an empty My Room reply does
			// not open that screen again.
			super.onResume();
			setRoomView();
			if( refreshRoomState == 1){
				refreshRoomState = 2;
			}
			refreRoomList();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mContextView = mLayoutInflater.inflate(R.layout.talk_top_fragment_layout, container, false);
			init();
			
			// -1 means no value came from saved state or the intent; the defaults are the All
			// filter and Popularity order.
			if(listType == -1){
				listType = TYPE_ALL;
			}
			if(listOrder == -1){
				listOrder = ORDER_TOTAL_COMMENT;
			}
			setTopType(listType);
			setTopOrder();
			changeOrederView();
			
			modelChangeIv.setOnClickListener(this);
			
			// Without a connection only the loading dialog shows, and OnLogin fetches the first
			// list when the login broadcast arrives.
			if(!manager.isConnected()){
				showDialog();
			}else{
				if(isRoomList){
					roomList.clear();
					getTalkRooms(0, null);
				}else{
					commentList.clear();
					getTalkComments("0");
				}
				setRoomView();
			}
			
			// The tutorial shows on the first opening of this screen, and the stored flag makes
			// later openings skip it.
			if(DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_talk", true)){
				TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.TALK_FIREST_OPEN);
				DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_talk", false);
			}
			return mContextView;
		}
		
		/**
		 * The create button and the my-room label appear only in message mode and only when
		 * payStatus is 1. A set myRoomId shows the label (count 1); otherwise the create button
		 * shows (count 0). In room mode or any other pay state both are hidden and myRoomCount is
		 * left unchanged.
		 */
		private void setRoomView(){
			if(MATConfig.payStatus == 1){
				if(!isRoomList){
					if(MATConfig.myRoomId != null){
						myRoomCount = 1;
						myRoomTv.setVisibility(View.VISIBLE);
						createButton.setVisibility(View.GONE);
					}else{
						myRoomCount = 0;
						createButton.setVisibility(View.VISIBLE);
						myRoomTv.setVisibility(View.GONE);
					}
				}else{
					createButton.setVisibility(View.GONE);
					myRoomTv.setVisibility(View.GONE);
				}
			}else{
				createButton.setVisibility(View.GONE);
				myRoomTv.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMsgReceiver);
			dismissDialog();
			super.onDestroy();
		}
		
		/**
		 * Switches between rooms and messages, resetting to the All filter and clearing every
		 * loaded page. socket.off removes the pending reply listener of the mode being left, so a
		 * late reply is not handled. The adapter being left is notified after the clear, before
		 * the list takes the other adapter.
		 */
		private void onModelChange(){
			isRoomList = !isRoomList;
			setRightIv();
			roomList.clear();
			commentList.clear();
			curCommentList.clear();
			listType = TYPE_ALL;
			setTopType(listType);
			resetMenuBar();
			if(isRoomList){
				orderTv.setVisibility(View.VISIBLE);
				createButton.setVisibility(View.GONE);
				myRoomTv.setVisibility(View.GONE);
				commentListAdapter.notifyDataSetChanged();
				listView.setAdapter(roomListAdapter);
				socket.off("fetch_history_msg_resp");
				getTalkRooms(0, null);
			}else{
				orderTv.setVisibility(View.GONE);
				setRoomView();
				roomListAdapter.notifyDataSetChanged();
				listView.setAdapter(commentListAdapter);
				socket.off("fetch_room_resp");
				getTalkComments("0");
			}
		}
		/**
		 * Local broadcast receiver that passes each intent to handleNotification.
		 */
		private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleNotification(intent);
			}
		};

		/**
		 * TYPE defaults to 0 when it is missing, which matches no case. A missing VALUE also drops
		 * the intent.
		 */
		private void handleNotification(Intent intent) {
			Bundle bundle = intent.getExtras();
			int type = bundle.getInt("TYPE");
			String object = bundle.getString("VALUE", null);
			if (type != -1 && object != null) {
				// 1: message deleted, 2: room deleted, 3: new message, 4: room updated, 5: room added, 6: login
				switch (type) {
				case 1:
					onDelMsgEvent(object);
					break;
				case 2:
					refreshDelRoom(object.toString());
					break;
				case 3:
					// New messages are handled only in message mode; the room list is not touched.
					if(!isRoomList){
						updateCommentListView(object);
					}
					break;
				case 4:
					onUpdateRoomEvent(object);
					break;
				case 5:
					onAddRoomEvent(object);
					break;
				case 6:
					dismissDialog();
					OnLogin(object);
					break;
				}
			}
		}
		
		/**
		 * Fetches the current mode again from the start, then stores the first id in
		 * my_valid_room_ids as MATConfig.myRoomId and refreshes the buttons. A parse failure, a
		 * missing list or an empty list leaves myRoomId unchanged.
		 */
		private void OnLogin(Object object){
			if(isRoomList){
				roomList.clear();
				getTalkRooms(0, null);
			}else{
				commentList.clear();
				getTalkComments("0");
			}
			
			TalkLoginResponse loginRes;
			try {
				loginRes = GsonUtils.string2Obj(object.toString(), TalkLoginResponse.class);
			} catch (JsonSyntaxException e) {
				loginRes = null;
				e.printStackTrace();
			}
			if(loginRes != null && loginRes.getMy_valid_room_ids() != null){
				int count = loginRes.getMy_valid_room_ids().size();
				if(count > 0){
					MATConfig.myRoomId = loginRes.getMy_valid_room_ids().get(0);
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setRoomView();
					}
				});
			}
		}
		
		/**
		 * Builds a RoomInfo from the pushed room and puts it at the top of roomList, even in
		 * message mode; the screen is redrawn only in room mode. The new room starts unfavorited,
		 * and its creation time also serves as its latest comment time.
		 */
		private void onAddRoomEvent(Object object){
			FetchAddRoomResponse res;
			try {
				res = GsonUtils.string2Obj(object.toString(), FetchAddRoomResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if(res == null){
				return;
			}
			RoomInfo room = new RoomInfo();
			room.setCreate_at(res.getCreate_at());
			room.setIcon(res.getIcon());
			room.setId(res.getId());
			room.setIs_favorite(0);
			room.setLatest_comment(res.getCreate_at());
			room.setName(res.getName());
			room.setOwner_id(res.getOwner_id());
			room.setOwner_type(res.getOwner_type());
			room.setRoom_name(res.getName());
			room.setTotal_comment(res.getTotal_log());
			
			roomList.add(0, room);
			
			if(isRoomList){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						roomListAdapter.notifyDataSetChanged();
						listView.setSelection(0);
					}
				});
			}
		}
		
		/**
		 * Parses the pushed room update and applies it to the cached lists; a parse failure or
		 * null result is ignored.
		 */
		private void onUpdateRoomEvent(Object object){
			UpdateRoomResponse res;
			try {
				res = GsonUtils.string2Obj(object.toString(), UpdateRoomResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if(res == null){
				return;
			}
			refreshUpdateRoom(res);
		}
		
		/**
		 * Applies only in message mode. It searches the list on screen (search results or the
		 * feed) for the message id, removes the first match inside a UI-thread runnable, and
		 * rebuilds curCommentList. The index k is captured before the runnable runs, so the list
		 * must not change in between.
		 */
		private void onDelMsgEvent(Object object){
			if(isRoomList){
				return;
			}
			DelMsgResponse res;
			try {
				res = GsonUtils.string2Obj(object.toString(), DelMsgResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if(res == null){
				return;
			}
			
			if(isSearchHistoryList){
				int i = 0;
				for(final MsgHistory msg : searchCommentList){
					if(msg.getId().equals(res.getMsg_id())){
						final int k = i;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								searchCommentList.remove(k);
								curCommentList.clear();
								curCommentList.addAll(searchCommentList);
								commentListAdapter.notifyDataSetChanged();
							}
						});
						return;
					}
					i++;
				}
			}else{
				int i = 0;
				for(final MsgHistory msg : commentList){
					if(msg.getId().equals(res.getMsg_id())){
						final int k = i;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								commentList.remove(k);
								curCommentList.clear();
								curCommentList.addAll(commentList);
								commentListAdapter.notifyDataSetChanged();
							}
						});
						return;
					}
					i++;
				}
			}
		}
		
		/**
		 * Adds a pushed message to the top of the feed only if it fits the current filter.
		 */
		private void updateCommentListView(Object object){
			MsgHistory res;
			try {
				res = GsonUtils.string2Obj(object.toString(), MsgHistory.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if(res == null){
				return;
			}
			boolean canAtdd = false;
			// All keeps messages in artist-owned rooms or from senders with no artist id or with
			// this app's artist id. Artist keeps artist-type senders whose id is "artist_" plus
			// this artist id. Circle keeps artist-type senders with any other id. My Room keeps
			// messages sent by this user. Favorite keeps messages whose room id is in favRoomIds.
			switch(listType){
			case TYPE_ALL:
				if("artist".equalsIgnoreCase(res.getRoom().getOwner_type()) ){
					canAtdd = true;
				}else if(res.getFrom().getArtist_id() == null || ("artist_"+ MATConfig.ARTIST_ID).equalsIgnoreCase(res.getFrom().getArtist_id())){
					canAtdd = true;
				}
				break;
			case TYPE_ARTIST:
				if(res.getFrom().getId().equalsIgnoreCase("artist_"+MATConfig.ARTIST_ID) && res.getFrom().getType().equals("artist")){
					canAtdd = true;
				}
				break;
			case TYPE_CIRCLE:
				if(!res.getFrom().getId().equalsIgnoreCase("artist_"+MATConfig.ARTIST_ID) && res.getFrom().getType().equals("artist")){
					canAtdd = true;
				}
				break;
			case TYPE_MYROOM:
				if(res.getFrom().getId().equals("user_"+ MATConfig.USER_ID)){
					canAtdd = true;
				}
				break;
			case TYPE_FAVORITE:
				if (!favRoomIds.isEmpty()) {
					for (String id : favRoomIds) {
						if (id.equals(res.getRoom().getId())) {
							canAtdd = true;
							break;
						}
					}
				}
				break;
			}
			if(canAtdd){
				commentList.add(0, res);
				// In search mode the new message is only added to commentList, so the search
				// results stay in the shown list.
				if(!isSearchHistoryList){
					curCommentList.clear();
					curCommentList.addAll(commentList);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							commentListAdapter.notifyDataSetInvalidated();
							listView.setSelection(0);
						}
					});
				}
			}
		}
		
		/**
		 * Removes a deleted room wherever it appears: the first matching room in roomList and
		 * searchRoomList, and every message of that room in commentList and searchCommentList.
		 * upListUI then redraws only what changed.
		 */
		private void refreshDelRoom(String roomId){
			boolean delRoomList = false;
			boolean delHisList = false;
			boolean delRoomSearchList = false;
			boolean delHisSearchList = false;
			int k = 0;
			if(!roomList.isEmpty()){
				k = 0;
				for(RoomInfo room : roomList){
					if(roomId.equalsIgnoreCase(room.getId())){
						delRoomList = true;
						break;
					}
					k++;
				}
				if(delRoomList){
					roomList.remove(k);
				}
			}
			if(!searchRoomList.isEmpty()){
				k = 0;
				for(RoomInfo room : searchRoomList){
					if(roomId.equalsIgnoreCase(room.getId())){
						delRoomSearchList = true;
						break;
					}
					k++;
				}
				if(delRoomSearchList){
					searchRoomList.remove(k);
				}
			}
			ArrayList<Integer> deletePositions; 
			if(!commentList.isEmpty()){
				deletePositions = new ArrayList<Integer>();
				k = 0;
				for(MsgHistory room : commentList){
					if(roomId.equalsIgnoreCase(room.getRoom().getId())){
						delHisList = true;
						deletePositions.add(k);
					}
					k++;
				}
				if(delHisList){
					// Indices are gathered in ascending order, and each earlier removal shifts the
					// rest down by one, so the i-th index is reduced by i. Example: matches at 1,
					// 3 and 4 remove index 1, then 2, then 2. The subtraction yields an int, so
					// List.remove(int) by index is called, not remove(Object).
					for(int i=0;i< deletePositions.size();i++){
						commentList.remove(deletePositions.get(i)-i);
					}
				}
			}
			if(!searchCommentList.isEmpty()){
				deletePositions = new ArrayList<Integer>();
				k = 0;
				for(MsgHistory room : searchCommentList){
					if(roomId.equalsIgnoreCase(room.getRoom().getId())){
						delHisSearchList = true;
						deletePositions.add(k);
					}
					k++;
				}
				if(delHisSearchList){
					for(int i=0;i< deletePositions.size();i++){
						searchCommentList.remove(deletePositions.get(i)-i);
					}
				}
			}
			upListUI(delRoomList, delHisList, delRoomSearchList, delHisSearchList);
		}
		
		/**
		 * Room lists take the new icon and name at the first matching room only. Cached messages
		 * take only the new name, at every match, since many messages share one room. The flags
		 * record which lists changed and go to upListUI.
		 */
		private void refreshUpdateRoom(UpdateRoomResponse res){
			boolean delRoomList = false;
			boolean delHisList = false;
			boolean delRoomSearchList = false;
			boolean delHisSearchList = false;
			if(!roomList.isEmpty()){
				for(RoomInfo room : roomList){
					if(res.getId().equalsIgnoreCase(room.getId())){
						if(res.getIcon() != null){
							room.setIcon(res.getIcon());
							delRoomList = true;
						}
						if(res.getName()!=null){
							room.setName(res.getName());
							delRoomList = true;
						}
						break;
					}
				}
			}
			if(!searchRoomList.isEmpty()){
				for(RoomInfo room : searchRoomList){
					if(res.getId().equalsIgnoreCase(room.getId())){
						if(res.getIcon() != null){
							room.setIcon(res.getIcon());
							delRoomSearchList = true;
						}
						if(res.getName()!=null){
							room.setName(res.getName());
							delRoomSearchList = true;
						}
						break;
					}
				}
			}
			if(!commentList.isEmpty()){
				for(MsgHistory room : commentList){
					if(res.getId().equalsIgnoreCase(room.getRoom().getId())){
						if(res.getName()!=null){
							room.getRoom().setName(res.getName());
							delHisList = true;
						}
					}
				}
			}
			if(!searchCommentList.isEmpty()){
				for(MsgHistory room : searchCommentList){
					if(res.getId().equalsIgnoreCase(room.getRoom().getId())){
						if(res.getName()!=null){
							room.getRoom().setName(res.getName());
							delHisSearchList = true;
						}
					}
				}
			}
			upListUI(delRoomList, delHisList, delRoomSearchList, delHisSearchList);
		}
		
		/**
		 * Posts one UI runnable, and only when some list changed. It redraws only the adapter on
		 * screen: rooms, room search, the feed or message search, each comment case rebuilt into
		 * curCommentList from its own source.
		 */
		private void upListUI(final boolean delRoomList, final boolean delHisList,
				final boolean delRoomSearchList, final boolean delHisSearchList){
			if(delRoomList || delHisList || delRoomSearchList || delHisSearchList){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isRoomList && delRoomList){
							roomListAdapter.notifyDataSetChanged();
						}
						if(isSearchRoomList && delRoomSearchList){
							searchListAdapter.notifyDataSetChanged();
						}
						// Each comment branch rebuilds curCommentList only from the list being
						// shown: the whole list, or the search results.
						if(!isRoomList && !isSearchHistoryList && delHisList){
							curCommentList.clear();
							curCommentList.addAll(commentList);
							commentListAdapter.notifyDataSetChanged();
						}
						if(!isRoomList && isSearchHistoryList && delHisSearchList){
							curCommentList.clear();
							curCommentList.addAll(searchCommentList);
							commentListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
		
		
		/**
		 * Fetches one page of rooms for the current filter and order, or runs a search when
		 * keyword is set. A reply has an error in args[0] or data in args[1]. Replies that arrive
		 * after a switch to message mode are ignored.
		 */
		private void getTalkRooms(final int offset, final String keyword){
			if(manager.isConnected()){
				handler.sendEmptyMessage(MSG_SHOW_DIALOG);
				JSONObject obj = new JSONObject();
				try {
					// keyword is sent only for searches, and offset and limit are sent as strings.
					if(keyword != null){
						obj.put("keyword", keyword);
					}
					obj.put("type", curType);
					obj.put("order", curOrder);
					obj.put("batch_version", batchversion);
					obj.put("offset", String.valueOf(offset));
					obj.put("limit", String.valueOf(LIMIT));
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}
				
				if(curType == TYPE_MYROOM_S){
					talkListButton.setText("My Room");
				}
					
				socket.once("fetch_room_resp", new Emitter.Listener() {
					
					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_room_resp");
						handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						if(isRoomList){
							for (Object s : args) {
								if (s != null) {
									MATLog.d(Valnovel_Test_P2.TAG, s.toString());
								}
							}
							if(args[0] != null){
								final String err = args[0].toString();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
									}
								});
							}else if(args[1] != null){
								TalkTopResponse talkTopRes;
								try {
									talkTopRes = GsonUtils.string2Obj(args[1].toString(), TalkTopResponse.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
									return;
								}
								if(talkTopRes == null){
									return;
								}
								MATLog.d(Valnovel_Test_P2.TAG, talkTopRes.getBatch_version());
								
								// A search reply replaces searchRoomList and puts the search
								// adapter on the list. Batch version and My Room handling apply
								// only to normal fetches.
								if(keyword != null){
									final List<RoomInfo> rooms = talkTopRes.getRooms();
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											searchRoomList.clear();
											searchRoomList.addAll(rooms);
											listView.setAdapter(searchListAdapter);
											searchListAdapter.notifyDataSetChanged();
										}
									});
								}else{
									if(talkTopRes.getRooms() != null){
										
										if(talkTopRes.getBatch_version() != null){
											batchversion = talkTopRes.getBatch_version();
										}
										
										// On an empty My Room reply with refreshRoomState 0 and a
										// paying user, the create-room screen opens and the state
										// becomes 1. After the return the state is 2, so the next
										// empty reply only resets it to 0. An empty reply sends no
										// list update, and a non-empty one records that the user
										// owns a room.
										if(curType.equalsIgnoreCase(TYPE_MYROOM_S)){
											int count = talkTopRes.getRooms().size();
											if(count <= 0){
												myRoomCount = 0;
												if(isRoomList){
													if(refreshRoomState == 0){
														curType = TYPE_MYROOM_S;
														
														if (MATConfig.payStatus != 0) {
															refreshRoomState = 1;
															Intent i = new Intent(); 
															i.setClass(mActivity, CreateRoomActivity.class); 
															startActivity(i); 
														} 
														return;
													}
													refreshRoomState = 0;
												}
												return;
											}else{
												myRoomCount = 1;
												refreshRoomState = 0;
											}
										}
										
										// Rooms reach roomList through handler, so the list and
										// its adapter change on the handler's thread.
										Message msg = handler.obtainMessage();
										msg.what = MSG_REFRESH_LIST;
										msg.obj = talkTopRes.getRooms();
										handler.sendMessage(msg);
									}
								}
							}
						}
					}
				});
				// The request goes out only after the reply listener is registered.
				socket.emit("fetch_room", obj);
			}
		}
		
		/**
		 * Fetches one page of the message feed. offset is "0" for the first page, or the id of the
		 * last loaded message for the next one, as the pull-up handler passes it.
		 */
		private void getTalkComments(final String offset){
			if(manager.isConnected()){
				handler.sendEmptyMessage(MSG_SHOW_DIALOG);
				JSONObject obj = new JSONObject();
				try {
					obj.put("type", curType);
					obj.put("offset", String.valueOf(offset));
					obj.put("limit", String.valueOf(LIMIT));
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}
				socket.once("fetch_history_msg_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_history_msg_resp");
						handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						if(!isRoomList){
							for (Object s : args) {
								if (s != null) {
									MATLog.d(Valnovel_Test_P2.TAG, s.toString());
									// Only array arguments are parsed. Each one is wrapped as
									// {"rooms": [...]} so it fits FetchHistoryMsgResponse.
									if(s.toString().startsWith("[")){
										FetchHistoryMsgResponse historyRes;
										try {
											historyRes = GsonUtils.string2Obj("{\"rooms\":" + s.toString() + "}", FetchHistoryMsgResponse.class);
										} catch (JsonSyntaxException e) {
											e.printStackTrace();
											return;
										}
										if(historyRes != null && historyRes.getRooms() != null){
											Message msg = handler.obtainMessage();
											msg.what = MSG_REFRESH_LIST;
											msg.obj = historyRes.getRooms();
											handler.sendMessage(msg);
										}
									}
								}
							}
						}
					}
				});
				socket.emit("fetch_history_msg", obj);
			}
		}
		
		/**
		 * Room search reuses the room fetch at offset 0 with the keyword.
		 */
		private void searchRoom(String keyword){
			getTalkRooms(0, keyword);
		}
		
		/**
		 * First step of a message search: the server returns the full array of matching ids, kept
		 * in roomIds, and searchRoomLogStep2 fetches the first slice of up to ten. Later slices
		 * come from the pull-up handler with the same roomIds. Only the first non-null argument is
		 * used, and it is cast to JSONArray.
		 */
		private void searchRoomLog(String keyword){
			if(manager.isConnected()){
				JSONObject obj = new JSONObject();
				try {
					obj.put("keyword", keyword);
					obj.put("type", curType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				socket.once("search_log_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>search_log_resp");
						for (Object s : args) {
							if (s != null) {
								MATLog.d(Valnovel_Test_P2.TAG, s.toString());
							}else{
								continue;
							}
							roomIds = (JSONArray) s;
							JSONArray temp = null;
							try {
								temp = getJsonArray(roomIds);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(temp != null){
								searchRoomLogStep2(temp);
							}
							MATLog.d(Valnovel_Test_P2.TAG, "length = " + roomIds.length());
							break;
						}
					}
				});
				socket.emit("search_log", obj);
			}
		}
		
		private JSONArray roomIds;
		
		/**
		 * Returns the next slice of up to ten ids, starting at the number of results already in
		 * searchCommentList, or null when all are loaded. Examples: 35 ids with 0 loaded give
		 * indices 0 to 9; 25 ids with 20 loaded give 20 to 24; 20 ids with 20 loaded give null.
		 */
		private JSONArray getJsonArray(JSONArray ids) throws JSONException{
			int curSize = searchCommentList.size();
			int totalSize = ids.length();
			JSONArray array = null;
			if(curSize < totalSize){
				array = new JSONArray();
				if(curSize + 10 < totalSize){
					for(int i=curSize;i<curSize + 10;i++){
						array.put(ids.get(i));
					}
				}else{
					for(int i=curSize;i<totalSize;i++){
						array.put(ids.get(i));
					}
				}
			}
			return array;
		}
		
		/**
		 * Second step: sends the id slice and appends the returned messages to searchCommentList,
		 * which also moves the start that getJsonArray uses next. Any reply ends the dialog and
		 * the pull refresh.
		 */
		private void searchRoomLogStep2(JSONArray roomIds){
			if(manager.isConnected()){
				
				handler.sendEmptyMessage(MSG_SHOW_DIALOG);
				socket.once("fetch_searched_log_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_searched_log_resp");
						handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
						for (Object s : args) {
							if (s != null) {
								MATLog.d(Valnovel_Test_P2.TAG, s.toString());
								FetchHistoryMsgResponse res;
								try {
									res = GsonUtils.string2Obj("{\"rooms\":" + s.toString() + "}", FetchHistoryMsgResponse.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
									return;
								}
								if(res == null){
									return;
								}
								// Each fetched slice is appended to the search results.
								final List<MsgHistory> slice = res.getRooms();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchCommentList.addAll(slice);
										curCommentList.clear();
										curCommentList.addAll(searchCommentList);
										commentListAdapter.notifyDataSetChanged();
									}
								});
								break;
							}
						}
					}
				});
				// The id slice itself is the payload.
				socket.emit("fetch_searched_log", roomIds);
			}
		}
		
		/**
		 * Sets (isFavourite 1) or clears (0) a room's favorite mark. A room-limit error shows the
		 * talk_fav_max dialog and other errors a toast. On success the favorite filter drops the
		 * room from the list, while other filters swap the clip icon and rebind it to the opposite
		 * action. When v is null, as from the drag list's remove, neither the screen nor the
		 * cached flag is changed.
		 */
		private void markRoom(final View v, final String roomId, final int isFavourite){
			if(manager.isConnected()){
				JSONObject obj = new JSONObject();
				try {
					obj.put("room_id", roomId);
					obj.put("is_favorite", isFavourite);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}
				socket.once("mark_room_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>mark_room_resp");
						handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						for (Object s : args) {
							if (s != null) {
								MATLog.d(Valnovel_Test_P2.TAG, s.toString());
							}
						}
						if(args[0] != null){
							final String err = args[0].toString();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(err.contains("Room count limitation")){
										MATAlertDialog.showAlertDialog(activity, getString(R.string.talk_fav_max), null);
									}else{
										Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
									}
								}
							});
						}else if(args[1] != null){
							TalkMarkResponse markRes;
							try {
								markRes = GsonUtils.string2Obj(args[1].toString(), TalkMarkResponse.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								return;
							}
							// A reply for a different room is ignored.
							if (markRes.getRoom_id().equals(roomId)) {
								if(v != null){
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Under the favorite filter the room is removed from
											// the list whichever mark was sent.
											if (listType == TYPE_FAVORITE) {
												for (RoomInfo item : roomList) {
													if (item.getId().equals(roomId)) {
														roomList.remove(item);
														break;
													}
												}
												roomListAdapter.notifyDataSetChanged();
											}else{
												if (isFavourite == 1) {
													((ImageView) v).setImageResource(R.drawable.black_cliped_icon);
													((ImageView) v).setOnClickListener(new ClickClipListen(roomId, 0));
												} else {
													((ImageView) v).setImageResource(R.drawable.black_clip_icon);
													((ImageView) v).setOnClickListener(new ClickClipListen(roomId, 1));
												}
											}
										}
									});
									updateRoomList(isFavourite, roomId);
								}
							}
						}
					}
				});
				socket.emit("mark_room", obj);
			}
		}
		
		/**
		 * Records the new favorite state on the matching cached room, stopping at the first match.
		 */
		private void updateRoomList(int isFavourite, String roomId) {
			for (RoomInfo item : roomList) {
				if (item.getId() == roomId) {
					if (isFavourite == 1) {
						item.setIs_favorite(1);
					} else {
						item.setIs_favorite(0);
					}
					break;
				}
			}
		}
		
		/**
		 * Click handler for a clip icon. It carries the room id and the state to request: 1 adds
		 * the favorite, 0 removes it.
		 */
		private class ClickClipListen implements View.OnClickListener {
			private String room_id;
			private int isFav;

			public ClickClipListen(String room_id, int isFav) {
				this.room_id = room_id;
				this.isFav = isFav;
			}

			@Override
			public void onClick(View v) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				markRoom(v, this.room_id, this.isFav);
			}
		}
		
		/**
		 * Maps a filter code to curType and to the menu label, which differs by mode. An unknown
		 * code leaves both unchanged.
		 */
		private void setTopType(int type){
			switch(type){
			case TYPE_ALL:
				curType = TYPE_ALL_S;
				if(isRoomList){
					talkListButton.setText("All Room");
				}else{
					talkListButton.setText("All Talk");
				}
				break;
			case TYPE_ARTIST:
				curType = TYPE_ARTIST_S;
				if(isRoomList){
					talkListButton.setText("Artist Room");
				}else{
					talkListButton.setText("Artist Talk");
				}
				break;
			case TYPE_CIRCLE:
				curType = TYPE_CIRCLE_S;
				if(isRoomList){
					talkListButton.setText("Artist's Friends' Room");
				}else{
					talkListButton.setText("Artist's Friends' Talk");
				}
				break;
			case TYPE_MYROOM:
				curType = TYPE_MYROOM_S;
				if(isRoomList){
					talkListButton.setText("My Room");
				}else{
					talkListButton.setText("My Talk");
				}
				break;
			case TYPE_FAVORITE:
				curType = TYPE_FAVORITE_S;
				if(isRoomList){
					talkListButton.setText("Favorite Room");
				}else{
					talkListButton.setText("Favorite Room Talk");
				}
				break;
				default:break;
			}
		}
		
		/**
		 * Maps listOrder to curOrder; an unknown value leaves curOrder unchanged.
		 */
		private void setTopOrder(){
			switch(listOrder){
			case ORDER_CREATE_TIME:
				curOrder = ORDER_CREATE_TIME_S;
				break;
			case ORDER_TOTAL_COMMENT:
				curOrder = ORDER_TOTAL_COMMENT_S;
				break;
			case ORDER_LASTEST_COMMENT:
				curOrder = ORDER_LASTEST_COMMENT_S;
				break;
			default:break;
			}
		}
		
		/**
		 * Finds the views and wires the listeners. It must run before setTopType and the other
		 * calls in onCreateView, which use these views.
		 */
		private void init(){
			pullView = (PullToRefreshListView) mContextView.findViewById(R.id.talk_room_lsitview);
			// Both pull directions are enabled, but pull-down only ends the refresh animation;
			// pull-up loads the next page.
			pullView.setMode(PullToRefreshBase.Mode.BOTH);
			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Room pages use the loaded count as offset, so 30 loaded rooms ask for offset
					// 30. Favorites are not paged.
					if(isRoomList){
						if(listType != TYPE_FAVORITE){
							getTalkRooms(roomList.size(), null);
						}else{
							handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
						}
					}else{
						// Search results page through the saved id list from searchRoomLog, ten
						// ids per request. With no ids, or none left, the refresh just ends.
						if(isSearchHistoryList){
							if(roomIds != null){
								JSONArray temp = null;
								try {
									temp = getJsonArray(roomIds);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(temp != null){
									searchRoomLogStep2(temp);
								}else{
									handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
								}
							}else{
								handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
							}
						}else{
							// Feed pages continue from the id of the last loaded message.
							if(commentList.isEmpty()){
								getTalkComments("0");
							}else{
								getTalkComments(commentList.get(commentList.size()-1).getId());
							}
						}
					}
				}
				
			});
			listView = pullView.getRefreshableView();
			
			roomListAdapter = new RoomListAdapter();
			commentListAdapter = new RoomCommentListAdapter();
			if(isRoomList){
				listView.setAdapter(roomListAdapter);
			}else{
				listView.setAdapter(commentListAdapter);
			}
			// The click position is one higher than the index in the backing list, so one is
			// subtracted. In room mode the room comes from search results or roomList. In message
			// mode it comes from curCommentList, and the message id is added. Clicks do nothing
			// while favorites are being edited.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					if(listType==TYPE_FAVORITE && isCanEditMode){}else{
						String roomName;
						String roomId;
						String roomImage;
						String ownerId;
						String msgId = null;
						if(isRoomList){
							RoomInfo info;
							if(isSearchRoomList){
								info = searchRoomList.get(position - 1);
							}else{
								info = roomList.get(position - 1);
							}
							roomName = info.getName();
							roomId = info.getId();
							roomImage = info.getIcon();
							ownerId = info.getOwner_id();
						}else{
							MsgHistory info = curCommentList.get(position - 1);
							roomName = info.getRoom().getName();
							roomId = info.getRoom().getId();
							roomImage = info.getFrom().getIcon();
							ownerId = info.getRoom().getOwner_id();
							msgId = info.getId();
						}
						loginRoom(roomName, roomId, roomImage, ownerId, msgId);
					}
				}
			});
			
			// Skin resources and the theme color style the menu bar.
			mContextView.findViewById(R.id.talk_top_layout).setBackgroundResource(menuSkin.getMenuBg());
			talkListButton = (Button) mContextView.findViewById(R.id.talk_topmenu);
			talkListButton.setBackgroundResource(menuSkin.getTalkMenuIcon());
			
			talkListButton.setText("All Room");
			talkListButton.setTextColor(ThemeHelper.getInstance().getThemeColor());
			talkListButton.setOnClickListener(this);
			searchButton = (Button) mContextView.findViewById(R.id.talk_topmenu_search);
			searchButton.setOnClickListener(this);
			searchButton.setBackgroundResource(menuSkin.getSearchIcon());
			createButton = (Button) mContextView.findViewById(R.id.talk_topmenu_create);
			createButton.setBackgroundResource(menuSkin.getAddHomeIcon());
			createButton.setVisibility(View.GONE);
			createButton.setOnClickListener(this);
			myRoomTv = (TextView) mContextView.findViewById(R.id.talk_topmenu_myroom);
			myRoomTv.setTextColor(ThemeHelper.getInstance().getThemeColor());
			myRoomTv.setOnClickListener(this);
			
			talkSearchLayout = (LinearLayout) mContextView.findViewById(R.id.talk_search_layout);
			talkMenuLayout = (RelativeLayout) mContextView.findViewById(R.id.talk_topmenu_layout);
			cancelTv = (ImageView) mContextView.findViewById(R.id.talk_search_cancel);
			cancelTv.setOnClickListener(this);
			orderTv = (TextView) mContextView.findViewById(R.id.talk_topmenu_order_text);
			orderTv.setOnClickListener(this);
			orderTv.setTextColor(ThemeHelper.getInstance().getThemeColor());
			orderTv.setAlpha(1.0f);
			searchEt = (EditText) mContextView.findViewById(R.id.talk_search_edittext);
			// The search key hides the keyboard and runs the search; returning false also lets the
			// default editor action run.
			searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
						}
						searchRoomOrMsg();
					}
					return false;
				}
			});
			searchEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}

				// The clear icon shows only while the field has text.
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(TextUtils.isEmpty(searchEt.getText())){
						searchX.setVisibility(View.GONE);
					}else{
						searchX.setVisibility(View.VISIBLE);
					}
				}
			});
			mContextView.findViewById(R.id.talk_search_icon).setOnClickListener(this);
			
			// Drag-sort list: drops reorder roomList, remove clicks unmark favorites, and dragging
			// stays off until edit mode.
			mDslv = (DragSortListView) mContextView.findViewById(R.id.talk_edit_list);
			mDslv.setAdapter(roomListAdapter);
			mDslv.setDropListener(onDrop);
			mDslv.setRemoveListener(onRemove);
			mController = buildController(mDslv);
			mDslv.setFloatViewManager(mController);
			mDslv.setOnTouchListener(mController);
			mDslv.setDragEnabled(dragEnabled);
			
			searchX = (ImageView) mContextView.findViewById(R.id.talk_search_x);
			searchX.setOnClickListener(this);
		}
		
		/**
		 * Toggles favorite edit mode. Entering shows the drag list and hides the normal list.
		 * Leaving hides it and, if a drop changed the order, sends the new order to the server.
		 * The adapter is invalidated so rows switch between drag handle and clip icon.
		 */
		private void onEditClicked(){
			if(isCanEditMode){
				isCanEditMode = false;
				hideDragListView();
				if(sortFavorite){
					String jsonArray = getSortArray();
					sortFavoriteList(jsonArray);
				}
			}else{
				isCanEditMode = true;
				orderTv.setText("Done");
				mDslv.setDragEnabled(true);
				mController.setSortEnabled(true);
				mDslv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				sortFavorite = false;
			}
			roomListAdapter.notifyDataSetInvalidated();
		}
		
		/**
		 * Returns to the normal list. Leaving edit mode, switching mode and changing the filter
		 * all call it.
		 */
		private void hideDragListView(){
			orderTv.setText("Edit");
			mDslv.setDragEnabled(false);
			mController.setSortEnabled(false);
			mDslv.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			mDslv.setVisibility(View.GONE);
		}
		
		/**
		 * Sends the favorite order. An error shows a toast, and any reply resets sortFavorite.
		 */
		private void sortFavoriteList(String jsonArray) {
			if (manager.isConnected()) {
				handler.sendEmptyMessage(MSG_SHOW_DIALOG);
				socket.once("sort_user_favorite_room_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>sort_user_favorite_room_resp");
						handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						for (Object s : args) {
							if (s != null) {
								MATLog.d(Valnovel_Test_P2.TAG, s.toString());
							}
						}
						if(args[0] != null){
							final String err = args[0].toString();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
								}
							});
						}
						sortFavorite = false;
					}
				});
				// The order goes out as the JSON string from getSortArray.
				socket.emit("sort_user_favorite_room", jsonArray);
			}
		}
		
		/**
		 * Set by a drop that moves a room, and cleared on entering edit mode and after the server
		 * replies.
		 */
		private boolean sortFavorite = false;
		/**
		 * Moves the dragged room within roomList and marks the order as changed; a drop onto its
		 * own spot changes nothing.
		 */
		private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				if (from != to) {
					sortFavorite = true;
					RoomInfo item = roomListAdapter.getItem(from);
					roomListAdapter.remove(item);
					roomListAdapter.insert(item, to);
					roomListAdapter.notifyDataSetChanged();
				}
			}
		};

		/**
		 * Loads the ids of favorite rooms into favRoomIds, which updateCommentListView uses to
		 * filter pushed messages under the favorite filter. The array reply is wrapped as
		 * {roomIds: [...]} so it parses into FavRoomsIdResponse.
		 */
		private void getFavoriteRoomIds(){
			if (manager.isConnected()) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("type", TYPE_FAVORITE_S);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}
				socket.once("fetch_circle_favorite_list_resp",new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_circle_favorite_list_resp");
						for (Object s : args) {
							if (s != null) {
								MATLog.d(Valnovel_Test_P2.TAG, s.toString());
							}
						}
						if(args[0] != null){
							final String err = args[0].toString();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
								}
							});
						}else if(args[1] != null){
							FavRoomsIdResponse res;
							try {
								res = GsonUtils.string2Obj("{roomIds:" + args[1].toString() + "}", FavRoomsIdResponse.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								return;
							}
							if(res == null){
								return;
							}
							favRoomIds.clear();
							favRoomIds.addAll(res.getRoomIds());
						}
					}
				});
				socket.emit("fetch_circle_favorite_list", obj);
			}
		}
		
		/**
		 * One entry of the sort request; Gson serializes it with these field names.
		 */
		private class SortItem {
			public int order_by;

			public String room_id;
		}
		
		/**
		 * Removing a row in edit mode drops the room locally and asks the server to unmark it. The
		 * null view keeps markRoom from changing anything else on screen.
		 */
		private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				RoomInfo item = roomListAdapter.getItem(which);
				roomListAdapter.remove(item);
				roomListAdapter.notifyDataSetChanged();
				markRoom(null, item.getId(), 0);
			}
		};
		
		/**
		 * Buffer reused by getSortArray and cleared on each call.
		 */
		private ArrayList<SortItem> sortItems = new ArrayList<TalkTopActivity.TalkTopFragment.SortItem>();

		/**
		 * Builds the sort request from roomList in its shown order, giving the top room the
		 * highest order_by. Example: rooms A, B and C yield order_by 3, 2 and 1.
		 */
		private String getSortArray(){
			sortItems.clear();
			int size = roomList.size();
			for(int i=0;i<size;i++){
				SortItem item = new SortItem();
				RoomInfo room = roomList.get(i);
				item.order_by = size - i;
				item.room_id = room.getId();
				sortItems.add(item);
			}
			MATLog.d(Valnovel_Test_P2.TAG, "+++" + GsonUtils.obj2String(sortItems));
			return GsonUtils.obj2String(sortItems);
		}
		
		/** Builds the drag/sort controller for the favorite edit list */
		public DragSortController buildController(DragSortListView dslv) {
			// The drag handle and delete icon ids must match the row layouts. Remove is enabled
			// from the start, while sorting turns on only in onEditClicked.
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
		 * Under the favorite filter in room mode the order label becomes an outlined Edit or Done
		 * button. Otherwise it loses the outline and shows the current order name. setBackground
		 * exists from API 16, so older versions use setBackgroundDrawable.
		 */
		private void resetMenuBar(){
			
			if (listType == TYPE_FAVORITE && isRoomList) {
				GradientDrawable gdEdit = new GradientDrawable();
				gdEdit.setColor(Color.parseColor("#00ffffff"));
				gdEdit.setCornerRadius(10F);
				gdEdit.setStroke((int) mActivity.getResources().getDimension(R.dimen.button_border_stroke_width),
						ThemeHelper.getInstance().getThemeColor());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					orderTv.setBackground(gdEdit);
				}else{
					orderTv.setBackgroundDrawable(gdEdit);
				}
				if(isCanEditMode)
					orderTv.setText("Done");
				else
					orderTv.setText("Edit");
			}else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					orderTv.setBackground(null);
				}else{
					orderTv.setBackgroundDrawable(null);
				}
				changeOrederView();
			}
		}
		
		@Override
		public void onClick(View arg0) {
			switch(arg0.getId()){
				case R.id.talk_topmenu:
					HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_PLAYLIST_BUTTON);
					// Opens the filter menu as a popup; the chosen code comes back through
					// MenuMessage.
					MusicTopListWindow.showSharePopup(mContextView.findViewById(R.id.talk_top_layout), new TalkTopListView(this.activity, new MenuMessage(), menuSkin.getItemArrow(), menuSkin.getItemBg(), isRoomList));
					break;
				case R.id.talk_topmenu_create:
					// Opens the create-room screen only when the user is known to own no room.
					if(myRoomCount == 0){
						Intent i = new Intent(); 
						i.setClass(mActivity, CreateRoomActivity.class); 
						startActivity(i); 
					}
					break;
				case R.id.talk_topmenu_myroom:
					// Opens the chat of the user's own room with the stored name and icon.
					if(myRoomCount == 1 && MATConfig.myRoomId != null){
						loginRoom(MATConfig.myRoomName, MATConfig.myRoomId, MATConfig.myRoomIcon, "user_"+MATConfig.USER_ID, null);
					}
					break;
				case R.id.talk_search_x:
					// Clears the keyword and the message search results only; room search results
					// stay.
					searchEt.setText(null);
					curCommentList.clear();
					searchCommentList.clear();
					commentListAdapter.notifyDataSetChanged();
					break;
				case R.id.talk_search_icon:
					searchRoomOrMsg();
					break;
				case R.id.talk_topmenu_search:
					// Search is disabled in edit mode. Room mode puts an empty search adapter on
					// the list. Message mode empties curCommentList but keeps commentList for when
					// the search is cancelled.
					if(!isCanEditMode){
						talkSearchLayout.setVisibility(View.VISIBLE);
						talkMenuLayout.setVisibility(View.GONE);
						if(isRoomList){
							if(searchListAdapter == null){
								searchListAdapter = new SearchRoomListAdapter();
							}
							searchRoomList.clear();
							listView.setAdapter(searchListAdapter);
							searchListAdapter.notifyDataSetChanged();
							isSearchRoomList = true;
						}else{
							isSearchHistoryList = true;
							curCommentList.clear();
							commentListAdapter.notifyDataSetChanged();
						}
					}
					break;
				case R.id.talk_topmenu_order_text:
					if(listType == TYPE_FAVORITE){
						onEditClicked();
					}else{
						// Cycles the order 1, 2, 0 (Popularity, Recently, Newest) and reloads
						// rooms from the start. Under the favorite filter the label toggles edit
						// mode instead.
						listOrder = listOrder + 1;
						listOrder = listOrder % 3;
						setTopOrder();
						changeOrederView();
						refreRoomList();
					}
					break;
				case R.id.talk_search_cancel:
					// Leaves search. Room mode restores roomList. Message mode drops the id list
					// used for paging and restores the feed from commentList.
					talkSearchLayout.setVisibility(View.GONE);
					talkMenuLayout.setVisibility(View.VISIBLE);
					searchEt.setText(null);
					if(isRoomList){
						searchRoomList.clear();
						isSearchRoomList = false;
						listView.setAdapter(roomListAdapter);
						roomListAdapter.notifyDataSetChanged();
					}else{
						isSearchHistoryList = false;
						roomIds = null;
						curCommentList.clear();
						curCommentList.addAll(commentList);
						listView.setAdapter(commentListAdapter);
						commentListAdapter.notifyDataSetChanged();
						searchCommentList.clear();
					}
					break;
				case R.id.right_iv:
					HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
					// Any open search is cancelled first through the cancel button's click; then
					// edit mode ends and the mode switches.
					if(isSearchHistoryList || isSearchRoomList){
						cancelTv.performClick();
					}
					isCanEditMode = false;
					hideDragListView();
					onModelChange();
					break;
			}
		}
		
		/**
		 * The keyword is trimmed, and blank input does nothing. Message search clears old results
		 * and sets the search flag before the first request.
		 */
		private void searchRoomOrMsg(){
			String keyword = searchEt.getText().toString().trim();
			if(keyword != null && !keyword.isEmpty()){
				if(isRoomList){
					searchRoom(keyword);
				}else{
					curCommentList.clear();
					searchCommentList.clear();
					commentListAdapter.notifyDataSetChanged();
					isSearchHistoryList = true;
					searchRoomLog(keyword);
				}
			}
		}
		
		/**
		 * Clears roomList and reloads rooms from offset 0. Resume and order changes call it.
		 */
		private void refreRoomList(){
			roomList.clear();
			roomListAdapter.notifyDataSetChanged();
			getTalkRooms(0, null);
		}
		
		private void changeOrederView(){
			switch(listOrder){
			case ORDER_CREATE_TIME:
				orderTv.setText(NEWEST);
				break;
			case ORDER_TOTAL_COMMENT:
				orderTv.setText(POPULARITY);
				break;
			case ORDER_LASTEST_COMMENT:
				orderTv.setText(RECENTY);
				break;
				default:break;
			}
		}
		
		/**
		 * Opens the chat screen for a room. msgId is null when the chat is opened from a room
		 * rather than from a message.
		 */
		private void loginRoom(String roomName, String id, String roomImage, String ownerId, String msgId){
			Intent i = new Intent(); 
			i.setClass(mActivity, RoomChatActivity.class); 
			i.putExtra("chat_room_name", roomName);
			i.putExtra("chat_room_id", id);
			i.putExtra("chat_room_image", roomImage);
			i.putExtra("chat_room_owner_id", ownerId);
			i.putExtra("chat_room_msg_id", msgId);
			mActivity.startActivity(i); 
		}
		
		/**
		 * Adapter for room search results with two row types: rooms owned by this user, and all
		 * others.
		 */
		private class SearchRoomListAdapter extends BaseAdapter{
			private static final int TYPE_ITEM_USER = 0;
			private static final int TYPE_ITEM_ARTIST = 1;
			private static final int TYPE_MAX_COUNT = TYPE_ITEM_ARTIST + 1;
			
			@Override
			public int getItemViewType(int position) {
				RoomInfo roomInfo = searchRoomList.get(position);
				if(roomInfo.getOwner_id().equals("user_"+MATConfig.USER_ID)){
					return TYPE_ITEM_USER;
				}else{
					return TYPE_ITEM_ARTIST;
				}
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}
			
			@Override
			public int getCount() {
				return searchRoomList.size();
			}

			@Override
			public RoomInfo getItem(int position) {
				return searchRoomList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = getItemViewType(position);
				SearchViewHolder holder = null;
				if (convertView == null) {
					holder = new SearchViewHolder();
					switch(type){
					case TYPE_ITEM_USER:
						convertView = mLayoutInflater.inflate(R.layout.search_list_user_item_layout, null, false);
						holder.userImage = (MyRemoteImageView)convertView.findViewById(R.id.search_list_user_item_img);
						holder.userRoomName = (TextView)convertView.findViewById(R.id.search_list_user_item_name);
						holder.userTime = (TextView)convertView.findViewById(R.id.search_list_user_item_time);
						break;
					case TYPE_ITEM_ARTIST:
						convertView = mLayoutInflater.inflate(R.layout.search_list_artist_item_layout, null, false);
						holder.artistImage = (MyRemoteImageView)convertView.findViewById(R.id.search_list_artist_item_img);
						holder.artistLogo = (ImageView)convertView.findViewById(R.id.search_list_artist_item_logo);
						holder.artistRoomName = (TextView)convertView.findViewById(R.id.search_list_artist_item_name);
						holder.artistTime = (TextView)convertView.findViewById(R.id.search_list_artist_item_time);
						break;
					}
					convertView.setTag(holder);
				}else{
					holder = (SearchViewHolder) convertView.getTag();
				}
				RoomInfo room = searchRoomList.get(position);
				if(room != null){
					switch(type){
					case TYPE_ITEM_USER:
						holder.userRoomName.setText(room.getName());
						holder.userTime.setText(MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
						
						holder.userImage.setImageUrl(room.getIcon());
						holder.userImage.start();
						break;
					case TYPE_ITEM_ARTIST:
						holder.artistRoomName.setText(room.getName());
						holder.artistTime.setText(MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
						
						holder.artistImage.setImageUrl(room.getIcon());
						holder.artistImage.start();
						
						// User-owned rooms in the artist-row layout hide the triangle. Artist
						// rooms show purple for this app's artist id and blue otherwise.
						if (room.getOwner_type().equals("user")) {
							holder.artistLogo.setVisibility(View.GONE);
						} else {
							holder.artistLogo.setVisibility(View.VISIBLE);
							if(room.getOwner_id().equalsIgnoreCase("artist_"+MATConfig.ARTIST_ID)){
								holder.artistLogo.setImageResource(R.drawable.triangle_purple_icon);
							}else{
								holder.artistLogo.setImageResource(R.drawable.triangle_blue_icon);
							}
						}
						break;
					}
				}
				return convertView;
			}
		}
		
		/**
		 * Adapter over roomList, shared by the normal list and the drag list, with three row
		 * types.
		 */
		private class RoomListAdapter extends BaseAdapter{
			private final String NEW_ROOM = "New Room : ";
			private final String TALKS = "Talks : ";
			private final String NEW_COMMENT = "New Comment : ";
			
			private static final int TYPE_ITEM_USER = 0;
			private static final int TYPE_ITEM_OTHER = 1;
			private static final int TYPE_ITEM_ARTIST = 2;
			private static final int TYPE_MAX_COUNT = TYPE_ITEM_ARTIST + 1;
			
			/**
			 * Rooms owned by users split into this user's (user row) and other users' (other row);
			 * every other owner type uses the artist row.
			 */
			@Override
			public int getItemViewType(int position) {
				if(roomList.get(position).getOwner_type().equals("user")){
					if(roomList.get(position).getOwner_id().equals("user_"+MATConfig.USER_ID)){
						return TYPE_ITEM_USER;
					}else{
						return TYPE_ITEM_OTHER;
					}
				}
				return TYPE_ITEM_ARTIST;
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}
			
			@Override
			public int getCount() {
				return roomList.size();
			}

			@Override
			public RoomInfo getItem(int position) {
				return roomList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			/**
			 * insert and remove edit roomList directly, so drag changes are what getSortArray
			 * later sends.
			 */
			public void insert(RoomInfo item, int to){
				roomList.add(to, item);
			}
			
			public void remove(RoomInfo item){
				roomList.remove(item);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int itemType = getItemViewType(position);
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					switch(itemType){
					case TYPE_ITEM_USER:
						convertView = mLayoutInflater.inflate(R.layout.room_list_user_item_layout, null, false);
						holder.userImage = (MyRemoteImageView)convertView.findViewById(R.id.roomlist_user_item_img);
						holder.userRoomName = (TextView)convertView.findViewById(R.id.roomlist_user_item_roomname);
						holder.userTotalTalks = (TextView)convertView.findViewById(R.id.roomlist_user_item_total_talks);
						holder.userArtistName = (TextView)convertView.findViewById(R.id.roomlist_user_item_artist_name);
						break;
					case TYPE_ITEM_ARTIST:
						convertView = mLayoutInflater.inflate(R.layout.room_list_item_artist_layout, null, false);
						holder.artistDragIv = (ImageView)convertView.findViewById(R.id.item_drag_icon);
						holder.artistImage = (MyRemoteImageView)convertView.findViewById(R.id.talk_item_image);
						holder.artistLogo = (ImageView)convertView.findViewById(R.id.talk_item_logo);
						holder.artistClipIcon = (ImageView)convertView.findViewById(R.id.talk_item_clip);
						holder.artistRoomName = (TextView)convertView.findViewById(R.id.item_room_name);
						holder.artistTotalTalks = (TextView)convertView.findViewById(R.id.item_total_talks);
						holder.artistName = (TextView)convertView.findViewById(R.id.item_artist_name);
						break;
					case TYPE_ITEM_OTHER:
						convertView = mLayoutInflater.inflate(R.layout.room_list_other_item_layout, null, false);
						holder.otherImage = (MyRemoteImageView) convertView.findViewById(R.id.roomlist_other_item_img);
						holder.otherClipIcon = (ImageView) convertView.findViewById(R.id.talk_other_item_clip);
						holder.otherDeleteIv = (ImageView) convertView.findViewById(R.id.item_delete_icon);
						holder.otherDragItemIv = (ImageView) convertView.findViewById(R.id.item_drag_icon);
						holder.otherRoomName = (TextView) convertView.findViewById(R.id.roomlist_other_item_roomname);
						holder.otherTotalTalks = (TextView) convertView.findViewById(R.id.roomlist_other_item_total_talks);
						holder.otherArtistName = (TextView) convertView.findViewById(R.id.roomlist_other_item_artist_name);
						break;
					}
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				RoomInfo room = roomList.get(position);
				if (room != null) {
					switch(itemType){
					case TYPE_ITEM_USER:
						holder.userRoomName.setText(room.getName());
						holder.userArtistName.setText(room.getOwner_name());
						setTaklView(room, holder.userTotalTalks);
						
						holder.userImage.setImageUrl(room.getIcon());
						holder.userImage.start();
						break;
					case TYPE_ITEM_ARTIST:
						holder.artistRoomName.setText(room.getName());
						holder.artistName.setText(room.getOwner_name());
						setTaklView(room, holder.artistTotalTalks);
						
						holder.artistImage.setImageUrl(room.getIcon());
						holder.artistImage.start();
						
						setDragClipView(room, holder.artistDragIv, holder.artistClipIcon, null);
						if(room.getOwner_id().equalsIgnoreCase("artist_"+MATConfig.ARTIST_ID)){
							holder.artistLogo.setImageResource(R.drawable.triangle_purple_icon);
						}else{
							holder.artistLogo.setImageResource(R.drawable.triangle_blue_icon);
						}
						break;
					case TYPE_ITEM_OTHER:
						holder.otherRoomName.setText(room.getName());
						holder.otherArtistName.setText(room.getOwner_name());
						setTaklView(room, holder.otherTotalTalks);
						
						holder.otherImage.setImageUrl(room.getIcon());
						holder.otherImage.start();
						
						setDragClipView(room, holder.otherDragItemIv, holder.otherClipIcon, holder.otherDeleteIv);
						break;
					}
				}
				return convertView;
			}
			
			/**
			 * In favorite edit mode the row shows its drag handle instead of the clip icon.
			 * Otherwise the clip icon shows the current state, and its listener requests the
			 * opposite: 1 when unfavorited, 0 when favorited.
			 */
			private void setDragClipView(RoomInfo room, ImageView dragView, ImageView clipView, ImageView deleteView){
				if (isCanEditMode && listType == TYPE_FAVORITE) {
					dragView.setVisibility(View.VISIBLE);
					clipView.setVisibility(View.GONE);
				} else{
					dragView.setVisibility(View.GONE);
					if (room.getIs_favorite() == 1) {
						clipView.setImageResource(R.drawable.black_cliped_icon);
						clipView.setOnClickListener(new ClickClipListen(room.getId(), 0));
					} else {
						clipView.setImageResource(R.drawable.black_clip_icon);
						clipView.setOnClickListener(new ClickClipListen(room.getId(), 1));
					}
				}
			}
			
			/**
			 * The counter text follows the current order: creation date, talk count or latest
			 * comment date. Examples: total_comment "12" gives "12 Talks" and an empty one gives
			 * "0 Talks". A latest comment date with total_comment "0" still shows only "New
			 * Comment : ".
			 */
			private void setTaklView(RoomInfo room, TextView view){
				switch(listOrder){
				case ORDER_CREATE_TIME:
					if(TextUtils.isEmpty(room.getCreate_at())){
						view.setText(NEW_ROOM);
					}else{
						view.setText(NEW_ROOM + MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
					}
					break;
				case ORDER_TOTAL_COMMENT:
					if(TextUtils.isEmpty(room.getTotal_comment())){
						view.setText("0 Talks");
					}else{
						view.setText(room.getTotal_comment() + " Talks");
					}
					break;
				case ORDER_LASTEST_COMMENT:
					int comment;
					if(room.getTotal_comment() != null){
						// parseInt needs total_comment to be numeric whenever it is present.
						comment = Integer.parseInt(room.getTotal_comment());
					}else{
						comment = 0;
					}
					if(TextUtils.isEmpty(room.getLatest_comment()) || comment == 0){
						view.setText(NEW_COMMENT);
					}else{
						view.setText(NEW_COMMENT + MATHelper.formatDate(dateFormat, room.getLatest_comment(), "GMT+0"));
					}
					break;
					default:break;
				}
			}
		}
		
		/**
		 * Adapter over curCommentList, so a change to commentList or searchCommentList must be
		 * copied into curCommentList before the adapter is notified.
		 */
		private class RoomCommentListAdapter extends BaseAdapter{

			private static final int TYPE_ITEM_OWEN = 0;
			private static final int TYPE_ITEM_OTHER = 1;
			private static final int TYPE_ITEM_ARTIST = 2;
			private static final int TYPE_MAX_COUNT = TYPE_ITEM_ARTIST + 1;
			
			ImageLoader mImageLoader = ImageLoader.getInstance();
			DisplayImageOptions headerOption = null;
			
			@Override
			public int getItemViewType(int position) {
				MsgHistory comment = curCommentList.get(position);
				if(comment != null && comment.getFrom() != null && comment.getFrom().getType() != null && comment.getFrom().getType().equals(TYPE_USER)){
					if(comment.getFrom().getId().equals("user_"+MATConfig.USER_ID)){
						return TYPE_ITEM_OWEN;
					}else{
						return TYPE_ITEM_OTHER;
					}
				}else{
					return TYPE_ITEM_ARTIST;
				}
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}
			
			@Override
			public int getCount() {
				return curCommentList.size();
			}

			@Override
			public MsgHistory getItem(int position) {
				return curCommentList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = getItemViewType(position);
				HisViewHolder holder = null;
				if (convertView == null) {
					holder = new HisViewHolder();
					switch(type){
					case TYPE_ITEM_OTHER:
						convertView = mLayoutInflater.inflate(R.layout.history_list_other_item_layout, null, false);
						holder.otherImage = (MyRemoteImageViewNew) convertView.findViewById(R.id.hislist_other_item_img);
						holder.otherMsg = (TextView) convertView.findViewById(R.id.hislist_other_item_msg);
						holder.otherMsgImage = (MyRemoteImageView) convertView.findViewById(R.id.hislist_other_item_image_msg);
						holder.otherMsgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.otherName = (TextView) convertView.findViewById(R.id.hislist_other_item_name);
						holder.otherRoomName = (TextView) convertView.findViewById(R.id.hislist_other_item_room_name);
						holder.otherMsgTime = (TextView) convertView.findViewById(R.id.hislist_other_item_msg_time);
						break;
					case TYPE_ITEM_ARTIST:
						convertView = mLayoutInflater.inflate(R.layout.history_list_item_artist_layout, null, false);
						holder.artistImage = (MyRemoteImageViewNew)convertView.findViewById(R.id.hislist_artist_item_image);
						holder.artistMsgImage = (MyRemoteImageView)convertView.findViewById(R.id.hislist_artist_item_image_msg);
						holder.artistMsgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.artistLogo = (ImageView)convertView.findViewById(R.id.hislist_artist_item_logo);
						holder.artistName = (TextView)convertView.findViewById(R.id.hislist_artist_item_name);
						holder.artistMsg = (TextView)convertView.findViewById(R.id.hislist_artist_item_msg);
						holder.artistRoomName = (TextView)convertView.findViewById(R.id.hislist_artist_item_roomname);
						holder.artistMsgTime = (TextView)convertView.findViewById(R.id.hislist_artist_item_msg_time);
						break;
					case TYPE_ITEM_OWEN:
						convertView = mLayoutInflater.inflate(R.layout.history_list_user_item_layout, null, false);
						holder.userImage = (MyRemoteImageViewNew) convertView.findViewById(R.id.hislist_user_item_img);
						holder.userMsg = (TextView) convertView.findViewById(R.id.hislist_user_item_msg);
						holder.userMsgImage = (MyRemoteImageView) convertView.findViewById(R.id.hislist_user_item_image_msg);
						holder.userMsgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.userRoomName = (TextView) convertView.findViewById(R.id.hislist_user_item_room_name);
						holder.userMsgTime = (TextView) convertView.findViewById(R.id.hislist_user_item_msg_time);
						break;
					}
					
					convertView.setTag(holder);
				} else {
					holder = (HisViewHolder) convertView.getTag();
				}

				final MsgHistory room = curCommentList.get(position);
				// Artist avatars are drawn round with CircleBitmapDisplayer, and other rows use
				// the plain displayer; both use the same placeholder.
				if(type == TYPE_ITEM_ARTIST){
					headerOption = ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, false, true,new CircleBitmapDisplayer());
				}else{
					headerOption = ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, false, true,new SimpleBitmapDisplayer());
				}
				if (room != null) {
					switch(type){
					case TYPE_ITEM_ARTIST:
						holder.artistRoomName.setText(room.getRoom().getName());
						holder.artistName.setText(room.getFrom().getName());
						holder.artistMsgTime.setText(MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
						setMsgTypes(room, holder.artistMsgImage, holder.artistMsg);
						
						holder.artistImage.setImageUrl(room.getFrom().getIcon(),true);
						holder.artistImage.setOption(headerOption);
						holder.artistImage.start();
						// Only avatars of other artists get a click listener to their details
						// page.
						if(room.getFrom().getId().equalsIgnoreCase("artist_"+MATConfig.ARTIST_ID)){
							holder.artistLogo.setImageResource(R.drawable.triangle_purple_icon);
						}else{
							holder.artistLogo.setImageResource(R.drawable.triangle_blue_icon);
							holder.artistImage.setOnClickListener(new HeadClickListener(room,true));
						}
						break;
					case TYPE_ITEM_OTHER:
						holder.otherName.setText(room.getFrom().getName());
						holder.otherRoomName.setText(room.getRoom().getName());
						holder.otherMsgTime.setText(MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
						setMsgTypes(room, holder.otherMsgImage, holder.otherMsg);
						
						holder.otherImage.setImageUrl(room.getFrom().getIcon(),false);
						holder.otherImage.setOption(headerOption);
						holder.otherImage.start();
						// Other users' avatars open their account page.
						holder.otherImage.setOnClickListener(new HeadClickListener(room,false));
						break;
					case TYPE_ITEM_OWEN:
						holder.userRoomName.setText(room.getRoom().getName());
						holder.userMsgTime.setText(MATHelper.formatDate(dateFormat, room.getCreate_at(), "GMT+0"));
						holder.userImage.setImageUrl(room.getFrom().getIcon(),false);
						holder.userImage.setOption(headerOption);
						holder.userImage.start();
						setMsgTypes(room, holder.userMsgImage, holder.userMsg);
						break;
					}
				}
				return convertView;
			}
			
			/**
			 * Opens the sender's details: artists go to the friend details screen, and users go to
			 * the account screen with the room id and name. The id passed is the part after the
			 * first underscore, so "user_42" gives "42".
			 */
			private class HeadClickListener implements View.OnClickListener{
				private MsgHistory chatRoom;
				private boolean isArtist;
				
				public HeadClickListener(MsgHistory chatRoom, boolean isArtist) {
					this.chatRoom = chatRoom;
					this.isArtist = isArtist;
				}

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(); 
					if(isArtist){
						i.setClass(TalkTopActivity.this, ArtistFriendsDetailsActivity.class);
						i.putExtra("friend_id", chatRoom.getFrom().getId().split("_")[1]);
						TalkTopActivity.this.startActivity(i); 
					}else{
						i.setClass(TalkTopActivity.this, FriendsAccountActivity.class);
						i.putExtra("USER_ID", chatRoom.getFrom().getId().split("_")[1]);
						i.putExtra("TALK_ROOM_ID", chatRoom.getRoom().getId()); 
						i.putExtra("TALK_ROOM_NAME", chatRoom.getRoom().getName()); 
						TalkTopActivity.this.startActivity(i); 
					}
				}
				
			}
			/**
			 * Text messages show with "<br>" turned into line breaks. "emoji" messages parse the
			 * body as a stamp number and show that stamp's asset. Any other type treats the body
			 * as an image URL. The type is compared case-insensitively for text and exactly for
			 * emoji.
			 */
			private void setMsgTypes(MsgHistory room, MyRemoteImageView imageIv, TextView textTv){
				if (room.getBody().getMsg_type().equalsIgnoreCase("text")) {
					textTv.setText(room.getBody().getMsg().replace("<br>", "\n"));
					textTv.setVisibility(View.VISIBLE);
					imageIv.setVisibility(View.GONE);
				}else if("emoji".equals(room.getBody().getMsg_type())){
					String msg = room.getBody().getMsg();
					if(!MATHelper.isEmpty(msg)){
						int stampType = Integer.parseInt(msg);
						imageIv.setScaleType(ImageView.ScaleType.FIT_XY);
						imageIv.setImageUrl(StampChooseFragment.findStampByType(stampType).toAssetPath());
						imageIv.start();
					}
					textTv.setVisibility(View.GONE);
					imageIv.setVisibility(View.VISIBLE);
				}else{
					imageIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageIv.setImageUrl(room.getBody().getMsg());
					imageIv.start();
					textTv.setVisibility(View.GONE);
					imageIv.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Receives the filter chosen in the menu popup. Picking My Room in room mode when the user
		 * owns no room either reloads (payStatus 0) or opens the create screen and sets
		 * refreshRoomState to 1, and returns before listType changes. Picking Favorite also
		 * refreshes favRoomIds. Otherwise edit mode ends, the filter is applied and the current
		 * mode reloads from the start.
		 */
		private class MenuMessage implements Messageable{
			@Override
			public void sendMessage(int message) {
				if(message == TalkTopActivity.TYPE_MYROOM){
					talkListButton.setText("My Room");
					curType = TYPE_MYROOM_S;
					if(myRoomCount == 0 && isRoomList){
						if (MATConfig.payStatus == 0) {
							roomList.clear();
							roomListAdapter.notifyDataSetChanged();
							getTalkRooms(0, null);
						} else {
							Intent i = new Intent();
							i.setClass(mActivity, CreateRoomActivity.class);
							startActivity(i);
							refreshRoomState = 1;
						}
						return;
					}
				}else if(message == TYPE_FAVORITE){
					getFavoriteRoomIds();
				}
				
				isCanEditMode = false;
				hideDragListView();
				listType = message;
				setTopType(listType);
				resetMenuBar();
				if(isRoomList){
					roomList.clear();
					roomListAdapter.notifyDataSetChanged();
					getTalkRooms(0, null);
				}else{
					commentList.clear();
					commentListAdapter.notifyDataSetChanged();
					getTalkComments("0");
				}
			}
		}
		
		/**
		 * Action of the local broadcasts that deliver server pushes to mMsgReceiver.
		 */
		private IntentFilter mFilter = new IntentFilter("jp.valnovel.android.hsb.activity.talk.msg");
	}
}
