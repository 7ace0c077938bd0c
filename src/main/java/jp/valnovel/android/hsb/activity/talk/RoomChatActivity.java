/*
 * Shows one chat room and lets the user read, send, share, report and delete its messages over the
 * socket from IOSocketManager. The activity reads the room fields from the launching intent,
 * decides whether the user owns the room, sets the title and a right-hand button (edit for the
 * owner, favorite toggle for others), then adds a ChatFragment that reads and writes those same
 * fields. Requests are emitted as socket events, and listeners for the matching "_resp" events
 * handle the replies; those callbacks hop to the main thread through runOnUiThread or the
 * fragment's Handler. Pushed events such as new messages, deletions, room updates and reconnects
 * arrive as local broadcasts and are dispatched by their TYPE extra. Loaded messages collect in
 * chatRecordList, which ChatRecordAdapter draws in eight row types with styled bubbles.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendetra.dxlibrary.util.UrlTextView;
import com.fendetra.dxlibrary.views.DxTextView3;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.valnovel.android.hsb.FrameConfig;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.map.ArtistFriendsDetailsActivity;
import jp.valnovel.android.hsb.biz.FireBiz;
import jp.valnovel.android.hsb.dto.MsgStyle;
import jp.valnovel.android.hsb.dto.talk.MsgStyleModel;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.DelMsgResponse;
import jp.valnovel.android.hsb.response.MarkRoomResponse;
import jp.valnovel.android.hsb.response.RoomDetailResponse;
import jp.valnovel.android.hsb.response.RoomHistoryMsgsResponse;
import jp.valnovel.android.hsb.response.TalkMarkResponse;
import jp.valnovel.android.hsb.response.TmpFetchMsgResponse;
import jp.valnovel.android.hsb.response.UpdateRoomResponse;
import jp.valnovel.android.hsb.service.ChatService;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.ColorHelper;
import jp.valnovel.android.hsb.util.DRect;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.CircleBitmapDisplayer;
import jp.valnovel.android.hsb.view.LoadImageView;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.MsgShareView;
import jp.valnovel.android.hsb.view.MyGifView;
import jp.valnovel.android.hsb.view.MyRemoteImageViewNew;
import jp.valnovel.android.hsb.view.PromptInfoWindow;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.talk.TalkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomChatActivity extends BackBaseActivity {

	/**
	 * Error codes compared against args[0] of fetch_room_msg_resp and send_msg_resp.
	 * ROOM_FORBIDDEN opens a non-cancelable dialog whose OK finishes the activity; USER_FORBIDDEN
	 * only shows a notice, and the screen stays open.
	 */
	private static final String ROOM_FORBIDDEN = "0002";
	private static final String USER_FORBIDDEN = "0001";
	/**
	 * Intent extra keys read in onCreate. The owner's edit button sends CHAT_ROOM_NAME,
	 * CHAT_ROOM_ID and CHAT_ROOM_IMAGE back out to CreateRoomActivity under the same keys.
	 */
	public static final String CHAT_ROOM_ID = "chat_room_id";
	public static final String CHAT_ROOM_NAME = "chat_room_name";
	public static final String CHAT_ROOM_IMAGE = "chat_room_image";
	public static final String CHAT_ROOM_OWNER_ID = "chat_room_owner_id";
	public static final String CHAT_ROOM_MSG_ID = "chat_room_msg_id";
	/**
	 * Values of a message body's msg_type. For MSG_TYPE_EMOJI the body text is a stamp type number
	 * in decimal, which is later read with Integer.parseInt and passed to
	 * StampChooseFragment.findStampByType.
	 */
	public static final String MSG_TYPE_TEXT = "text";
	public static final String MSG_TYPE_IMAGE = "image";

	public static final String MSG_TYPE_EMOJI = "emoji";

	/**
	 * Direction values sent as "type" with fetch_room_msg. updateMsgList puts an OLD page in front
	 * of the list and appends a NEW or BETWEEN page at the end.
	 */
	public static final String BETWEEN = "between";
	public static final String NEW = "new";
	public static final String OLD = "old";

	/**
	 * Static, so it is shared by every instance and outlives the activity. It holds the time from
	 * the last successful mark_bad_msg_resp. While it is nonzero, ChatFragment.onCreate hands
	 * hadler to the application again, and the report action in the share popup does nothing.
	 */
	public static int reTime = 0;
	
	public static final String MSG_TIP_SEPE = ": ";
	
	private String chatRoomId;
	private String chatRoomName;
	private String chatRoomImage;
	private String ownerId;
	private String msgId;
	/**
	 * -1 until fetch_room_detail_resp fills it from is_fav. setRightView treats only the value 1
	 * as favorited, so -1 and 0 both show the outline icon.
	 */
	private int isFavorite = -1;
	//标示用户是不是聊天室的创建者
	private boolean isMyRoom = false;
	private InputMethodManager imm;
	/**
	 * Rebuilt on every long-press. Whether it ends up holding "caption" or "picture" decides
	 * whether a share sends the message itself or the stamp image path.
	 */
	private LinkedHashMap<String, String> share_params;
	/**
	 * Page size sent with every fetch_room_msg. A NEW page shorter than this means the list has
	 * reached the latest message.
	 */
	private final int limit = 10;
	/**
	 * True once chatRecordList ends at the room's latest message: after any page fetched with
	 * offset "0", or after a short NEW or BETWEEN page. While it is false, an incoming message is
	 * not appended, because that would leave a gap between the loaded history and the new message.
	 */
	private boolean isNewestMsg = false;
	/**
	 * Non-cancelable, so its only way out is OK, which finishes the activity. It is shown through
	 * dialogHandle because the code that triggers it runs on a socket thread.
	 */
	private AlertDialog friendshipRemovedDialog;
	private ImageView rightIv;

	/**
	 * Reads the intent extras, decides ownership, and either sets up the owner's edit button at
	 * once or asks the server for room details, which later fill in the title and the button. The
	 * fragment is attached last, after every field it reads from the activity has been set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		share_params = new LinkedHashMap<String, String>();
		initFacebook();
		// ADJUST_RESIZE shrinks the window while the soft keyboard is up, so the input bar at the
		// bottom stays visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		chatRoomId = getIntent().getStringExtra(CHAT_ROOM_ID);
		chatRoomName = getIntent().getStringExtra(CHAT_ROOM_NAME);
		chatRoomImage = getIntent().getStringExtra(CHAT_ROOM_IMAGE);
		ownerId = getIntent().getStringExtra(CHAT_ROOM_OWNER_ID);
		msgId = getIntent().getStringExtra(CHAT_ROOM_MSG_ID);

		// Room owners are identified by the id form "user_<USER_ID>". Opened from the account page
		// before the chat login, the room also gives myRoomId, which onResume checks.
		if (ownerId != null && ownerId.equalsIgnoreCase("user_"+MATConfig.USER_ID)) {
			isMyRoom = true;
			// Fills myRoomId only when it is unset, so an id already stored there is not
			// overwritten by this room.
			if (MATConfig.myRoomId == null) {
				MATConfig.myRoomId = chatRoomId;
			}
		}

		title.setText(chatRoomName);
		backButton.setVisibility(View.VISIBLE);

		rightIv = (ImageView) findViewById(R.id.right_iv);

		// Only an owner with a known room name skips the network call. Every other case, including
		// an owner opened without a name, goes through getRoomDetails, whose reply decides the
		// icon from the server's owner id and favorite flag.
		if (isMyRoom && !TextUtils.isEmpty(chatRoomName)) {
			rightIv.setVisibility(View.VISIBLE);
			MATConfig.myRoomName = chatRoomName;
			setRightView(true,false);
		} else {
			getRoomDetails();
		}

		// Built here but shown only from dialogHandle, when the room-detail reply carries code
		// "0003" in its first argument.
		friendshipRemovedDialog = MATAlertDialog.createDialog(this, null, getString(R.string.tip_room_friendship_removed));
		friendshipRemovedDialog.setCancelable(false);
		friendshipRemovedDialog.setButton(DialogInterface.BUTTON1, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});

		replaceContent(R.id.back_container, new ChatFragment());
	}


	/**
	 * Counts getRoomDetails attempts made while the socket is disconnected, and is reset to 0 once
	 * it is connected. Trace: calls one and two raise it to 1 and 2 and retry; the third raises it
	 * to 3, shows "Connect Error" and stops retrying.
	 */
	private int times = 0;

	/**
	 * Posts the stored user id, token and artist id to talk/login. With a null listener the reply
	 * is not handled here. getRoomDetails calls this before each retry so the chat session can
	 * come back up.
	 */
	private void login() {

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("user_id", MATConfig.USER_ID);
		map.put("user_token", MATConfig.USER_TOKEN);
		map.put("artist_id", MATConfig.ARTIST_ID + "");

		getData(null, "talk/login", map, false);
	}



	/**
	 * Created as a field of the activity, so it is bound to the main thread. Socket callbacks send
	 * it an empty message, which shows the dialog on the main thread.
	 */
	private Handler dialogHandle = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			friendshipRemovedDialog.show();
		}
	};


	/**
	 * While the socket is down, starts ChatService, logs in again and calls itself again 500 ms
	 * later, giving up after three tries. Once connected, it registers a one-shot listener for
	 * fetch_room_detail_resp before emitting fetch_room_detail with room_id, so the reply cannot
	 * arrive before the listener exists.
	 */
	private void getRoomDetails() {


		IOSocketManager manager = IOSocketManager.getInstance();
		final Socket socket = manager.getSocket();

		if (!manager.isConnected()) {
			if ((++times) >= 3) {
				Toast.makeText(this, "Connect Error", Toast.LENGTH_SHORT).show();
			} else {
				ChatService.startAction(this, null);
				login();
				getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						getRoomDetails();
					}
				}, 500);

			}
		} else {
			times = 0;

			JSONObject obj = new JSONObject();

			try {
				obj.put("room_id", chatRoomId);
			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			// once() removes the listener after its first call, so repeated calls do not pile up
			// handlers for the same event.
			socket.once("fetch_room_detail_resp", new Emitter.Listener() {


				@Override
				public void call(Object... args) {

					MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_room_detail_resp");

					if(args[0]!=null&&args[0].equals("0003")){
						dialogHandle.sendEmptyMessage(0);
						return;
					}

					// Each non-null argument is logged and parsed as RoomDetailResponse. A parse
					// failure returns at once, leaving the title and the right button unchanged.
					for (Object object : args) {
						if (object != null) {
							MATLog.d(Valnovel_Test_P2.TAG, object.toString());
							RoomDetailResponse res;
							try {
								res = GsonUtils.string2Obj(object.toString(), RoomDetailResponse.class);
							} catch (JsonSyntaxException e) {

								e.printStackTrace();
								return;
							}
							if (res != null) {
								chatRoomImage = res.getIcon();
								chatRoomName = res.getName();
								ownerId = res.getOwner_id();
								isFavorite = res.getIs_fav();
								// The fields are written on the socket thread, but the views are
								// changed only inside runOnUiThread, because Android views may be
								// touched only from the main thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										rightIv.setVisibility(View.VISIBLE);
										title.setText(chatRoomName);
										// Repeats onCreate's "user_<USER_ID>" test, this time
										// against the owner id reported by the server, and passes
										// favorited only when is_fav equals 1.
										setRightView(ownerId.equalsIgnoreCase("user_"+MATConfig.USER_ID),isFavorite == 1);
									}
								});
							}
						}
					}
				}
			});
			socket.emit("fetch_room_detail", obj);
		}
	}

	/**
	 * The parameter isMyRoom shadows the field of the same name. The owner gets the edit icon,
	 * which opens CreateRoomActivity. Anyone else gets a favorite icon whose listener sends the
	 * opposite state: a filled icon sends 0 and an outline icon sends 1. The current theme chooses
	 * between the black and the default drawables.
	 */
	private void setRightView(boolean isMyRoom,boolean favorite) {
		if (isMyRoom){
			// Stored globally so that onResume can put the possibly edited name back into the
			// title.
			MATConfig.myRoomName = chatRoomName;
			rightIv.setImageResource(ThemeHelper.getInstance().getRoomEditIcon());

			rightIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent i = new Intent();
					i.setClass(RoomChatActivity.this, CreateRoomActivity.class);
					i.putExtra(CHAT_ROOM_NAME, chatRoomName);
					i.putExtra(CHAT_ROOM_ID, chatRoomId);
					i.putExtra(CHAT_ROOM_IMAGE, chatRoomImage);
					startActivity(i);
				}
			});
		} else {
			if (favorite){
				if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.BLACK){
					rightIv.setImageResource(R.drawable.video_cliped_icon_black);
				} else {
					rightIv.setImageResource(R.drawable.black_cliped_icon_room);
				}
				rightIv.setOnClickListener(new ClickClipListen(chatRoomId, 0));
			} else{
				if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.BLACK){
					rightIv.setImageResource(R.drawable.video_clip_icon_black);
				} else {
					rightIv.setImageResource(R.drawable.black_clip_icon_room);
				}
				rightIv.setOnClickListener(new ClickClipListen(chatRoomId, 1));
			}
		}
	}

	/**
	 * Emits mark_room with room_id and is_favorite, with a one-shot reply listener; when the
	 * socket is disconnected nothing is sent. On an error, a text containing "Room count
	 * limitation" opens the maximum-favorites dialog and any other text is toasted. On success,
	 * the tapped view gets the new icon and a listener carrying the opposite value, so each
	 * successful tap toggles the state.
	 */
	private void markRoom(final View v,final String roomId,final int isFavourite) {

		IOSocketManager manager = IOSocketManager.getInstance();
		final Socket socket = manager.getSocket();

		if (manager.isConnected()) {

			JSONObject obj = new JSONObject();

			try {
				obj.put("room_id", roomId);
				obj.put("is_favorite", isFavourite);
			} catch (JSONException e1) {

				e1.printStackTrace();
			}

			socket.once("mark_room_resp", new Emitter.Listener() {

				@Override
				public void call(Object... args) {

					MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>mark_room_resp");
					for (Object object : args) {
						if (object != null) {
							MATLog.d(Valnovel_Test_P2.TAG, object.toString());
						}
					}

					TalkMarkResponse markRes;
					// Like the other reply handlers in this file, it treats args[0] as an error
					// string and args[1] as the payload, and reads args[1] only when args[0] is
					// null.
					if (args[0] != null) {
						
						final String err = args[0].toString();

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if(err.contains("Room count limitation")){
									MATAlertDialog.showAlertDialog(RoomChatActivity.this, R.string.talk_fav_max);
								}else{
									Toast.makeText(RoomChatActivity.this, err, Toast.LENGTH_LONG).show();
								}
							}
						});
					} else if(args[1] != null) {
						try {
							markRes = GsonUtils.string2Obj(args[1].toString(), TalkMarkResponse.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							return;
						}
						// Applies the result only when the room id in the reply matches the one
						// requested, so a reply for another room leaves this icon alone.
						if (markRes.getRoom_id().equals(roomId)) {
							if (v != null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (isFavourite == 1) {
											if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.BLACK) {
												((ImageView)v).setImageResource(R.drawable.video_cliped_icon_black);
											} else {
												((ImageView)v).setImageResource(R.drawable.black_cliped_icon_room);												
											}
											((ImageView)v).setOnClickListener(new ClickClipListen(roomId,0));
										} else {
											if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.BLACK) {
												((ImageView)v).setImageResource(R.drawable.video_clip_icon_black);
											} else {
												((ImageView)v).setImageResource(R.drawable.black_clip_icon_room);												
											}
											((ImageView)v).setOnClickListener(new ClickClipListen(roomId,1));
										}
									}
								});
							}
						}
					}
				}
			});
			socket.emit("mark_room", obj);
		}
	}


	/**
	 * For an owner, a null MATConfig.myRoomId closes the screen. Otherwise the owner's title is
	 * refreshed from MATConfig.myRoomName, which may have changed while another screen was in
	 * front.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (isMyRoom && MATConfig.myRoomId == null) {
			finish();
		} else if (isMyRoom) {
			chatRoomName = MATConfig.myRoomName;
			title.setText(MATConfig.myRoomName);
		}

		
		// The base class's right button is hidden on every resume; the right-hand action of this
		// screen is rightIv.
		rightButton.setVisibility(View.GONE);
	}

	/**
	 * Binds a room id and a target favorite value when created. Because the value is fixed,
	 * markRoom installs a fresh listener after each success so that the next tap sends the
	 * opposite value.
	 */
	private class ClickClipListen implements View.OnClickListener{

		private String room_id;
		private int isFav;

		public ClickClipListen(String room_id,int isFav) {
			this.room_id = room_id;
			this.isFav = isFav;
		}

		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			markRoom(v, room_id, isFav);
		}
	}
	
	/**
	 * A non-static inner fragment, so it reads and writes the activity's fields directly
	 * (chatRoomId, msgId, isNewestMsg, share_params, imm). TalkExtBarFragment calls back into it
	 * through onTakeImage, onMakeNewMsg and onStampSelected.
	 */
	public class ChatFragment extends Fragment implements View.OnClickListener, TalkExtBarFragment.ExtBarStatusListener {
		
		/*----------------------------field------------------------------*/
		public static final int MSG_BAD_COUNT_TIMER = 5;
		public EditText editText;
		View sendIv;
		Button moreButton;
		View mContextView;
		private RelativeLayout bottomLayout;
		private RelativeLayout bottomBoard;
		private TextView mMemberCoverTv;
		private TextView newMsgTv;
		private MyGifView uploadImageTipTv;
		/**
		 * Kept up to date by onScroll; it is true while the last rows are on screen. When a new
		 * message arrives from someone else, this flag decides between scrolling to it and showing
		 * the new-message tip.
		 */
		private boolean scrollToLast = false;
		ListView listView;
		PullToRefreshListView pullView;
		ChatRecordAdapter adapter;

		SimpleDateFormat df;
		private View footerView;
		BaseActivity mActivity;
		LayoutInflater mLayoutInflater;
		/**
		 * Created lazily by showDialog; dismissDialog sets it back to null, so the next showDialog
		 * creates a new one.
		 */
		MATLoading dialog = null;
		StampChooseFragment stampFragment = null;
		//聊天文字
		ArrayList<TmpFetchMsgResponse> chatRecordList = new ArrayList<TmpFetchMsgResponse>();
		//消息的标识符
		private final int MSG_RECEIVE_MSG = 1;
		private final int MSG_SEND_MSG = 2;
		private final int MSG_DISMIS_DIALOG = 3;
		private final int MSG_COMPLETE_PULLVIEW = 4;
		private Socket socket = null;
		private IOSocketManager manager = null;



		/**
		 * Runs stamp and styled-text sends as tasks. onDestroy calls sendFreeTask on it.
		 */
		private FireBiz mSendImageBiz = null;
		private CheckBox mExtBarSwitch = null;
		/**
		 * The popup from the latest long-press. The report reply and the timer ticks update it,
		 * and they check it for null first.
		 */
		MsgShareView shareView = null;

		//子线程和主线程通信
		@SuppressLint("HandlerLeak")
		Handler hadler = new Handler() {

			// Bound to the main thread, so work queued here by socket callbacks and broadcast
			// handlers can touch views.
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_RECEIVE_MSG:
					MATLog.d(Valnovel_Test_P2.TAG, msg.obj.toString());
					Log.i("qzj", msg.obj.toString());
					TmpFetchMsgResponse res;
					try {
						res = GsonUtils.string2Obj(msg.obj.toString(), TmpFetchMsgResponse.class);
					} catch (JsonSyntaxException e) {

						e.printStackTrace();
						break;
					}

					if (res != null) {
						// Messages for other rooms arrive on the same path and are dropped here.
						if (res.getRoom().getId().equalsIgnoreCase(chatRoomId)) {

							// An arriving image hides the upload spinner. For text, each "<br>"
							// becomes a newline so the text view breaks lines; for example
							// "hi<br>there" becomes "hi\nthere".
							if (res.getBody().getMsg_type().equals(MSG_TYPE_IMAGE)) {
								uploadImageTipTv.setVisibility(View.GONE);
							}else {
								String oriMsg = res.getBody().getMsg();
								if (!TextUtils.isEmpty(oriMsg) && oriMsg.contains("<br>")) {
									String tempMsg = oriMsg.replaceAll("<br>", "\n");
									res.getBody().setMsg(tempMsg);
								}
							}
							// A message counts as the user's own when its sender id equals "user_"
							// followed by MATConfig.USER_ID.
							boolean isMine = res.getFrom().getId().equals(String.format("%s_%s", "user", MATConfig.USER_ID));
							// Once the newest page is loaded, the message is appended. If it is
							// the user's own or the list is at the bottom, the list scrolls to it;
							// otherwise the tip is shown. Before the newest page is loaded, the
							// user's own message clears the list and reloads the newest page so it
							// becomes visible, while others' messages only show the tip.
							if (isNewestMsg) {
								chatRecordList.add(res);
								if (scrollToLast || isMine) {
									adapter.notifyDataSetChanged();
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									}, 50);
									// List positions run one ahead of adapter indices (the click
									// handlers subtract one), so position size() lands on the last
									// message.
									setSelection(chatRecordList.size());
									newMsgTv.setVisibility(View.GONE);
								}else {
									adapter.notifyDataSetChanged();
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									}, 50);
									showMsgTip(res);
								}
							} else {
								if (isMine) {
									chatRecordList.clear();
									adapter.notifyDataSetChanged();
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									}, 50);
									// Offset "0" with OLD asks for the latest page. Its reply sets
									// isNewestMsg to true and scrolls to the end.
									fetchRoomMsg("0", OLD);
								} else {
									showMsgTip(res);
								}
							}
						}
					}
					break;
				case MSG_SEND_MSG:
					editText.setText("");
					break;
				case MSG_DISMIS_DIALOG:
					dismissDialog();
					break;
				case MSG_COMPLETE_PULLVIEW:
					pullView.onRefreshComplete();
					break;
				case MSG_BAD_COUNT_TIMER:
					if (shareView != null) 
						shareView.setReleaseTime();
					break;
				}
			}
		};

		/**
		 * Action of the local broadcasts this fragment receives. The receiver is registered in
		 * onCreate and unregistered in onDestroy.
		 */
		private final IntentFilter mFilter = new IntentFilter("jp.valnovel.android.hsb.activity.talk.msg");
		private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleNotification(intent);
			}
		};


		/**
		 * Called from handleNotification. If the payload fails to parse, it returns without
		 * changing anything.
		 */
		private void onUpdateRoomEvent(Object object) {

			UpdateRoomResponse res;
			try {
				res = GsonUtils.string2Obj(object.toString(), UpdateRoomResponse.class);
			} catch (JsonSyntaxException e) {

				e.printStackTrace();
				return;
			}
			// Updates of other rooms arrive on the same broadcast and are dropped.
			if (res != null && chatRoomId.equalsIgnoreCase(res.getId()) && res.getName() != null) {
				title.setText(res.getName());
			}
		}

		/**
		 * Dispatches on the TYPE extra: 1 removes a deleted message, 2 closes the screen when this
		 * room was deleted, 3 shows a new message, 4 renames the title, 6 dismisses the loading
		 * dialog and reloads history, 7 hides the upload spinner. A TYPE of -1 or a missing VALUE
		 * is ignored, and a missing TYPE reads as 0, which matches no branch.
		 */
		private void handleNotification(Intent intent) {

			Bundle bundle = intent.getExtras();
			int type = bundle.getInt("TYPE");
			String object = bundle.getString("VALUE", null);
			if (type == -1 || object == null) {
				return;
			}
			if (type == 1) {
				DelMsgResponse res;
				try {
					res = GsonUtils.string2Obj(object.toString(), DelMsgResponse.class);
				} catch (JsonSyntaxException e) {

					e.printStackTrace();
					return;
				}
				if (res != null) {
					if (chatRoomId.equalsIgnoreCase(res.getRoom_id())) {
						delMsgRefreshUI(res.getMsg_id());
					}
				}
			} else if (type == 2) {
				// For TYPE 2, VALUE is a room id. Only a match with this room opens the
				// non-cancelable dialog whose OK finishes the activity.
				if (!object.toString().equals(chatRoomId)) {
					return;
				} else {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog dialog = MATAlertDialog.createDialog(mActivity, null, mActivity.getString(R.string.tip_room_deleted));
							dialog.setCancelable(false);
							dialog.setButton(DialogInterface.BUTTON1,"OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									finish();
								}
							});
							dialog.show();
						}
					});
				}
			} else if (type == 3) {
				updateListView(object);
			} else if (type == 4) {
				onUpdateRoomEvent(object);
			} else if (type == 6) {
				// Repeats the start-up steps of onCreateView: it registers the send-reply
				// listener, then loads either the page around msgId or the latest page.
				dismissDialog();
				getSendMsgResponse();
				if (msgId != null) {
					fetchRoomMsg(msgId, BETWEEN);
				} else {
					fetchRoomMsg("0", OLD);
				}
			} else if (type == 7) {
				uploadImageTipTv.setVisibility(View.GONE);
				Toast.makeText(mActivity, "talk disconnect!", Toast.LENGTH_LONG);
			} else if (type == 8) {
				Toast.makeText(mActivity, "talk reconnect!", Toast.LENGTH_LONG);
			}
		}

		/**
		 * Registers the broadcast receiver and takes the shared socket before any view exists.
		 * When an earlier report left reTime above 0, hadler is handed to the application again so
		 * the running timer's ticks reach this fragment.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity) getActivity();
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMsgReceiver, mFilter);
			mLayoutInflater = LayoutInflater.from(mActivity);
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			manager = IOSocketManager.getInstance();
			socket = manager.getSocket();
			mSendImageBiz = new FireBiz();
			
			if (reTime > 0) {
				Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
				app.setHandler(hadler);
			}
			
		}

		/**
		 * Users with payStatus 1 get the input bar. Anyone else sees a cover that opens the
		 * membership screen, and the bar is set INVISIBLE rather than GONE so the layout keeps its
		 * space. When location is enabled, updates are requested from the network provider if it
		 * exists, otherwise from GPS, every LOCATION_REFRESH_TIME ms with no minimum distance;
		 * onPause removes them.
		 */
		@Override
		public void onResume() {

			super.onResume();
			if (MATConfig.payStatus == 1) {
				mMemberCoverTv.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				mMemberCoverTv.setOnClickListener(this);
				mMemberCoverTv.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
			}
			if (MATHelper.isShowLocation()) {
				if (mLocationManager.getAllProviders().contains(
						LocationManager.NETWORK_PROVIDER)) {
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							LOCATION_REFRESH_TIME, 0, mLocationListener);
				} else if (mLocationManager.getAllProviders().contains(
						LocationManager.GPS_PROVIDER)) {
					mLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							LOCATION_REFRESH_TIME, 0, mLocationListener);
				}
			}
		}
		
		/**
		 * Before onCreateView creates footerView, this does nothing. Worked example: with a 120 px
		 * board on a density-2 screen, 5 dp is about 10 px, so the footer becomes about 130 px.
		 */
		public void setFooterHeight(int height) {
			if (footerView != null) {
				// The footer is kept 5 dp taller than the given bottom panel height so the last
				// message stays above it. Its own layout params keep the list's footer view type;
				// new ones would read as a text row's type, and the list would recycle it as one.
				ViewGroup.LayoutParams layoutParams = footerView.getLayoutParams();
				layoutParams.height = UnitConvertUtils.dip2px(mActivity, 5) + height;
				footerView.setLayoutParams(layoutParams);
			}
		}
		
		/**
		 * Builds the list with a 60 dp footer spacer, pull-to-load-older, scroll tracking,
		 * long-press sharing and tap handling, then the input bar and the extension-bar switch.
		 * History is fetched at once if the socket is connected; otherwise a loading dialog stays
		 * up until the TYPE 6 broadcast reloads it.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			mContextView = mLayoutInflater.inflate(R.layout.chat_layout, container, false);
			testImg = (ImageView) mContextView.findViewById(R.id.test_img);
			bottomBoard = (RelativeLayout) mContextView.findViewById(R.id.ext_bottom_board);
			newMsgTv = (TextView) mContextView.findViewById(R.id.chat_new_msg);
			newMsgTv.setOnClickListener(this);
			uploadImageTipTv = (MyGifView) mContextView.findViewById(R.id.chat_upload_image_tip);
			mMemberCoverTv = (TextView) mContextView.findViewById(R.id.chat_join_member_tv);

			bottomLayout = (RelativeLayout) mContextView.findViewById(R.id.bottom_send_layout);
			pullView = (PullToRefreshListView) mContextView.findViewById(R.id.chat_listview);

			listView = pullView.getRefreshableView();
			listView.setFooterDividersEnabled(true);
			footerView = new View(mActivity);
			// List children need AbsListView.LayoutParams; -1 is MATCH_PARENT. setFooterHeight
			// later keeps this same params object.
			footerView.setLayoutParams(new AbsListView.LayoutParams(-1, UnitConvertUtils.dip2px(mActivity, 60)));
			listView.addFooterView(footerView);
			// Only pulling down from the start is enabled, so pulling down is the path that loads
			// older messages.
			pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// The refresh indicator is closed through the Handler right away, and
					// fetchRoomMsg shows its own loading dialog. The oldest loaded id becomes the
					// offset, so for a list starting at id "500" the request asks for up to 10
					// messages older than it.
					hadler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
					if (chatRecordList.isEmpty()) {
						fetchRoomMsg("0", OLD);
					} else {
						fetchRoomMsg(chatRecordList.get(0).getId(), OLD);
					}

				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {

					hadler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
					if (chatRecordList.isEmpty()) {
						fetchRoomMsg("0", OLD);
					} else {
						fetchRoomMsg(chatRecordList.get(chatRecordList.size()-1).getId(), NEW);
					}
				}
			});

			adapter = new ChatRecordAdapter();
			listView.setAdapter(adapter);
			// Stacking from the bottom keeps a short history against the input bar.
			// TRANSCRIPT_MODE_NORMAL scrolls to added rows only when the list is already at its
			// end.
			listView.setStackFromBottom(true);
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {

				}

				@Override
				public void onScroll(AbsListView lw, final int firstVisibleItem,
									 final int visibleItemCount, final int totalItemCount) {
					// totalItemCount includes the footer and header, so showing the footer or the
					// last message counts as being at the bottom. Example: first 5, visible 6,
					// total 12 gives lastItem 11 >= 11, so scrollToLast is true.
					int lastItem = firstVisibleItem + visibleItemCount;

					MATLog.d(Valnovel_Test_P2.TAG, "firstVisibleItem=" + firstVisibleItem +
								";visibleItemCount=" + visibleItemCount +
								";lastItem=" + lastItem
							);

					MATLog.d(Valnovel_Test_P2.TAG, "totalItemCount=" + totalItemCount);
					if (lastItem >= totalItemCount-1) {
						scrollToLast = true;
						if (isNewestMsg) {
							newMsgTv.setVisibility(View.GONE);
						}
					} else {
						scrollToLast = false;
					}
				}
			});

			// A long-press fills share_params from the message, hides the keyboard and opens a
			// MsgShareView popup. The popup's actions are share to Facebook (0), share to Twitter
			// (1), and report or delete (2).
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onItemLongClick(
						AdapterView<?> parent, View view, int position,
						long id) {

					// the footer spacer is not a message
					if (position > adapter.getCount()) {
						return false;
					}
					
					share_params.clear();
					share_params.put("other", "true");
					// Position is one ahead of the adapter index, hence position - 1.
					final TmpFetchMsgResponse msg = adapter.getItem(position - 1);

					if (msg.getApp() != null) {
						MATConfig.artistName = msg.getApp().getName();
						share_params.put("link", TextUtils.isEmpty(msg.getApp().getMarket())?MATConfig.APP_URL:msg.getApp().getMarket());
					}
					// owen_type is 0 for the user's own message and 1 otherwise. type packs it
					// into bit 16 with an emoji flag in bit 0: another user's stamp gives 1<<16 |
					// 1 = 65537, and the user's own text gives 0.
					final int owen_type = msg.getFrom().getId().equalsIgnoreCase("user_"+MATConfig.USER_ID)?0:1;
					int type = owen_type<<16 | (msg.getBody().getMsg_type().equals(MSG_TYPE_EMOJI)?1:0);
					final boolean isBad = (msg.getIs_bad() == 1)?true:false;
					final String msgType = msg.getBody().getMsg_type();
					final String msgS = msg.getBody().getMsg();
					if (msgType.equals(MSG_TYPE_IMAGE)) {

						share_params.put("picture", msgS);
						share_params.put("description", "from "+msg.getFrom().getName());
					} else if (!msgType.equals(MSG_TYPE_EMOJI) && !TextUtils.isEmpty(msgS)) {

						// Captions are cut to 70 characters plus "...". A 100-character message
						// shares its first 70 characters and the ellipsis; a 70-character one is
						// shared whole.
						if (msgS.length() > 70) {
							share_params.put("caption", msgS.substring(0, 70)+"...");
						} else {
							share_params.put("caption", msgS);
						}
						share_params.put("description", "from "+msg.getFrom().getName());
					}

					boolean isBaseUser = msg.getFrom().getType().equalsIgnoreCase("user");
					// Popup offset: 104, plus 52 when a paying viewer long-presses a user's
					// message, minus 52 for a stamp. Example: payStatus 1 on a user's stamp gives
					// 104 + 52 - 52 = 104.
					int marginBottom = (MATConfig.payStatus == 1 && isBaseUser)?(104+52):104;
					if (msg.getBody().getMsg_type().equals(MSG_TYPE_EMOJI)) 
						marginBottom -= 52;
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					SharePopupWindow.showSharePopup(view, (shareView = new MsgShareView(mActivity, new Messageable() {

						@Override
						public void sendMessage(int message) {
							
							// A stamp adds neither "caption" nor "picture", so the else branches
							// handle stamps: msgS holds the stamp type, which is turned into an
							// asset path to share.
							switch (message) {
							case 0:
								SharePopupWindow.dismissPopupWindow();
								if (share_params.containsKey("caption")
										|| share_params.containsKey("picture")) {
									mActivity.share_msg(share_params);
								} else {
									
									int stampType = Integer.parseInt(msgS);
									String savePath = StampChooseFragment.findStampByType(stampType).toAssetPath();
									openShareDialog(mActivity, new PromptInfoWindow.PromptInfoListener<String>() {

										@Override
										public void onPromptInfoWindowClosed(
												View eventView, String... params) {
											
											if (!NetWorkUtil.checkNetworkWithDialog(mActivity)) {
												return ;
											}
											// The prompt starts with an empty parameter array and
											// gets one element only when the share button is
											// pressed. The length check therefore posts to
											// Facebook only after that button, and any other close
											// does nothing.
											if (params != null && params.length >= 1) {
												int stampType = Integer.parseInt(msgS);
												String savePath = StampChooseFragment.findStampByType(stampType).getPath();
												Bitmap bitmap = MATBitmapFactory.getBitmapFromAsset(mActivity, savePath);
												facebook.fb_shareImage(bitmap, null, MATConfig.APP_URL);
											}
										}
									}, savePath);
								}
								break;
							case 1:
								SharePopupWindow.dismissPopupWindow();
								if (share_params.containsKey("caption")
										|| share_params.containsKey("picture")) {
									MyTwitter.getInstance().twitter_share(mActivity, share_params);
								} else {
									int stampType = Integer.parseInt(msgS);
									String savePath = StampChooseFragment.findStampByType(stampType).getPath();
									MyTwitter.getInstance().shareImage(RoomChatActivity.this, savePath, MATConfig.artistName, share_params);
								}
								break;
							case 2:
								// Another person's message is reported, and only while no report
								// timer is running (reTime 0). The user's own message is deleted,
								// and the popup closes first.
								if (owen_type == 1) {
									if (reTime == 0)
										markBadMsg(msg.getId(), msg.getFrom().getId());
								} else {
									SharePopupWindow.dismissPopupWindow();
									deleteMsg(msg.getId());
								}
								break;
							default:
								break;
							}
						}
					}, type, isBad, isBaseUser)), marginBottom);
					return true;
				}
			});

			// A tap closes the extension bar and hides the keyboard. If a stamp picker is open, it
			// is closed and stampFlag is set so that the same tap does not reopen it. Image rows
			// open the viewer, and stamp rows open the picker for paying users.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// A field of this listener, so its value carries from one tap to the next.
				boolean stampFlag = false;
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										final int position, long id) {
					mExtBarSwitch.setChecked(false);
					// Positions beyond getCount() belong to the footer, so taps there are ignored.
					if (position <= adapter.getCount()) {
						hideSoftKeyboard();
						TmpFetchMsgResponse msg = adapter.getItem(position - 1);
						int type = adapter.getItemViewType(position - 1);
						if (stampFragment != null || (mTalkExtBarFragment != null &&  mTalkExtBarFragment.isStampFragmentShow())) {
							if (stampFragment != null) {
								mActivity.getSupportFragmentManager().beginTransaction().remove(stampFragment).commit();
								setFooterHeight(bottomLayout.getHeight());
							}
							if (mTalkExtBarFragment != null) mTalkExtBarFragment.RemoveStampShowFragment();
							stampFragment = null;
							stampFlag = true;
						} 
						
						// These are the four image view types (2, 3, 6, 7), which include stamps
						// as well as pictures.
						if (2 == type || 3 == type || 6 == type || 7 == type) {
							ArrayList<String> imgUrls = new ArrayList<String>();
							if (MSG_TYPE_EMOJI.equals(msg.getBody().getMsg_type())) {

								if (MATConfig.payStatus == 1) {
									if (stampFlag) {
										stampFlag = false;
										return;
									}
									stampFragment = new StampChooseFragment();
									stampFragment.setStampListener(new StampChooseFragment.StampListener() {
										
										@Override
										public void onStampSelected(final int type,final String path) {
											mActivity.getSupportFragmentManager().beginTransaction().remove(stampFragment).commit();
											setFooterHeight(bottomLayout.getHeight());
											if (mTalkExtBarFragment != null) mTalkExtBarFragment.RemoveStampShowFragment();
											stampFragment = null;
											mSendImageBiz.sendTask(new FireBiz.IFireTask() {
												
												@Override
												public void handle() {

													sendMsgToRoom(type+"", MSG_TYPE_EMOJI);	
													HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_STAMP_SEND);
												}
											});
										}
									});
									// The footer is resized 100 ms after the picker is added,
									// because the board's height is still 0 until it has been laid
									// out.
									mActivity.getSupportFragmentManager().beginTransaction().add(R.id.ext_bottom_board, stampFragment).commit();
									hadler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											setFooterHeight(bottomBoard.getHeight()+bottomLayout.getHeight());
										}
									}, 100);	
								
								}
								stampFlag = false;
								return;
							}
							
							imgUrls.add(msg.getBody().getMsg());
							ShowTalkImageActivity.launch(mActivity, imgUrls, 0);
						}
						stampFlag = false;
					}
				}
			});
			editText = (EditText) mContextView.findViewById(R.id.chat_table_et);
			sendIv = mContextView.findViewById(R.id.chat_table_send);
			sendIv.setOnClickListener(this);

			mExtBarSwitch = (CheckBox)mContextView.findViewById(R.id.chat_table_more);
			// Checking the switch adds a new TalkExtBarFragment to ext_bottom_bar. Unchecking
			// closes it and drops the reference. Other code toggles the switch with performClick,
			// which goes through this same listener.
			mExtBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
					if (isChecked) {
						mTalkExtBarFragment = new TalkExtBarFragment(ChatFragment.this, bottomBoard, bottomLayout);
						fragmentTransaction.add(R.id.ext_bottom_bar, mTalkExtBarFragment);
						mTalkExtBarFragment.setStatusListener(ChatFragment.this);
						fragmentTransaction.commit();
					} else {
						if (mTalkExtBarFragment != null) 
							mTalkExtBarFragment.close();
						mTalkExtBarFragment = null;
					}
				}
			});

			// The send-reply listener is registered before the first history request, so replies
			// to sends made right after opening are handled.
			if (manager.isConnected()) {

				getSendMsgResponse();
				if(msgId!=null){
					fetchRoomMsg(msgId, BETWEEN);
				}else{
					fetchRoomMsg("0", OLD);
				}

			} else {
				showDialog();
			}
			// When location is enabled, the address is looked up and posted on a new thread,
			// because the Geocoder can block on network I/O. Otherwise an empty string is posted.
			if(MATHelper.isShowLocation()){
				if(mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, 0, mLocationListener);
				}else if(mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){		
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, 0, mLocationListener);
				}
				new Thread(){
					@Override
					public void run() {
						getLocationAndPost();
					}
				}.start();
			}else{
				postLocation("");
			}

			return mContextView;
		}

		/**
		 * The message is not read; only the tip becomes visible.
		 */
		private void showMsgTip(TmpFetchMsgResponse res) {
			newMsgTv.setVisibility(View.VISIBLE);
		}

		private LocationManager mLocationManager;
		private Location mLocation = null;
		private final int LOCATION_REFRESH_TIME = 300000; //5min（断位置刷新间隔）
		/**
		 * Runs on a worker thread. When no fix is stored, it tries the last known GPS, network and
		 * passive locations in that order. It geocodes one address into "locality, admin area,
		 * country"; a missing part prints as "null". Nothing is posted when there is no fix, when
		 * the Geocoder throws, or when it finds no address.
		 */
		private void getLocationAndPost(){
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (mLocation == null) {
				MATLog.d(Valnovel_Test_P2.TAG, "mLocation = null");
			}else{
				MATLog.d(Valnovel_Test_P2.TAG, "Latitude:"+mLocation.getLatitude()+" Longitude:"+mLocation.getLongitude());
				
				Geocoder gCoder = new Geocoder(mActivity);
				List<Address> addresses = null;
				try {
					addresses = gCoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if(addresses!=null && addresses.size() > 0){	
					MATLog.d(Valnovel_Test_P2.TAG, addresses.get(0).toString());
					Address ad = addresses.get(0);
					
					String location = ad.getLocality()+", "+ad.getAdminArea()+", "+ad.getCountryName();
					postLocation(location);
				}
			}
		}
		/**
		 * Handles the talk/location reply by ignoring it.
		 */
		class ResponseHandler implements ResponseListener{

			@Override
			public void onResponse(String result) {
				
			}

		}
		/**
		 * A null location skips the request; an empty string is still posted.
		 */
		private void postLocation(String location) {

			if (location != null) {
				MATLog.d(Valnovel_Test_P2.TAG, "location"+location);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("location", location);
				mActivity.getData(new ResponseHandler(), "talk/location", map, false);
			}
		}

		/**
		 * Does nothing while the socket is disconnected. Otherwise it shows the loading dialog and
		 * emits fetch_room_msg. The reply listener removes itself on its first call, so it acts as
		 * a one-shot listener. An error code opens the forbidden dialogs; a page goes to
		 * updateMsgList, and offset "0" marks the list as newest.
		 */
		private void fetchRoomMsg(final String offset,final String type) {

			if (manager.isConnected()) {
				showDialog();
				JSONObject params = new JSONObject();
				try {
					params.put("room_id", chatRoomId);
					params.put("offset", offset);
					params.put("limit", limit);
					params.put("type", type);
				} catch (JSONException e) {

					e.printStackTrace();
					dismissDialog();
					return;
				}
				socket.on("fetch_room_msg_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {

						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_room_msg_resp");

						dismissDialog();
						socket.off("fetch_room_msg_resp",this);

						for (Object object : args) {
							if (object != null) {
								MATLog.d(Valnovel_Test_P2.TAG, object.toString());
							}
						}


						if (args[0] != null ) {
							final String err = args[0].toString();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (err.equals(ROOM_FORBIDDEN)) {
										AlertDialog dialog = MATAlertDialog.createDialog(mActivity, null,mActivity.getString(R.string.tip_room_not_avaliable));
										dialog.setCancelable(false);
										dialog.setButton(DialogInterface.BUTTON1,"OK", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {

												finish();
											}
										});
										dialog.show();
									} else if(err.equals(USER_FORBIDDEN)){
										MATAlertDialog.showAlertDialog(mActivity,null, mActivity.getString(R.string.tip_prohibit_speech));
									}
								}
							});

						}else if(args[1] != null){
							if (offset.equals("0")) {
								isNewestMsg = true;
							}
							updateMsgList(offset,args[1],type);																	
						}
					}
				});
				socket.emit("fetch_room_msg", params);
			}
		}

		/**
		 * The reply is a bare JSON array, so it is wrapped as {"rooms": ...} to parse into
		 * RoomHistoryMsgsResponse; "[{..},{..}]" becomes "{\"rooms\":[{..},{..}]}". An empty page,
		 * a null parse result or a parse failure changes nothing. Every loaded message gets is_bad
		 * reset to 0 and "<br>" turned into newlines before the list is merged on the main thread.
		 */
		private void updateMsgList(final String offset,Object obj,final String type) {

			Log.i("qzj", ""+obj.toString());
			final RoomHistoryMsgsResponse res;
			try {
				res = GsonUtils.string2Obj("{\"rooms\":"+obj.toString()+"}", RoomHistoryMsgsResponse.class);
				if (res == null) {
					return;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}

			final ArrayList<TmpFetchMsgResponse> list = res.getRooms();
			if (list == null || list.isEmpty()) {
				return;	
			}
			for(TmpFetchMsgResponse msg:list){
				msg.setIs_bad(0);
				String oriMsg = msg.getBody().getMsg(); 
				if (!TextUtils.isEmpty(oriMsg) && oriMsg.contains("<br>")) {
					String tempMsg = oriMsg.replaceAll("<br>", "\n");
					msg.getBody().setMsg(tempMsg);
				}
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pullView.onRefreshComplete();
					int length = list.size();
					// OLD pages go in front. With offset "0" the list jumps to the end; otherwise
					// it jumps to position length, which with the one-position offset is the last
					// prepended message. With 10 older messages added, the view sits where the new
					// ones meet the old.
					if (type.equals(OLD)) {
						chatRecordList.addAll(0, list);
						adapter.notifyDataSetChanged();
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						}, 50);
						if (offset.equals("0")) {
							setSelection(chatRecordList.size());
						} else {
							setSelection(length);
						}
					} else if (type.equals(BETWEEN)) {
						// A BETWEEN page of fewer than 20 items marks the list as newest. The jump
						// targets getSelectPosi() + 1, which with the one-position offset is the
						// msgId message itself.
						if (length< 20) {
							isNewestMsg = true;
						}
						chatRecordList.addAll(list);
						adapter.notifyDataSetChanged();
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						}, 50);
						setSelection(getSelectPosi()+1);
					} else {

						// A NEW page shorter than limit means the end was reached; for example, 7
						// items against a limit of 10 sets isNewestMsg to true.
						if (length<limit) {
							isNewestMsg = true;
						}
						chatRecordList.addAll(list);

						adapter.notifyDataSetChanged();
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						}, 50);
						setSelection(chatRecordList.size());
					}
				}
			});
		}

		/**
		 * Delayed 100 ms so the list has applied the new data before jumping; an immediate jump
		 * could use the old item count.
		 */
		private void setSelection(final int position) {


			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setSelection(position);
				}
			}, 100);
		}

		/**
		 * Returns the index of msgId in chatRecordList, or 0 when msgId is null or not loaded.
		 */
		private int getSelectPosi() {


			int j = 0;
			int select = 0;
			if (msgId != null) {
				select = chatRecordList.size();
				for (int i = 0; i < select; i++) {
					if (msgId.equals(chatRecordList.get(i).getId())) {
						j = i;
						MATLog.e(Valnovel_Test_P2.TAG, "select item position:"+j);
						break;
					}
				}
			}
			return j;
		}

		/**
		 * Hands hadler to the application and starts its timer with MSG_BAD_COUNT_TIMER. Each tick
		 * arrives as that what value and updates shareView.
		 */
		@SuppressLint("NewApi")
		private void startTimer() {
			Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
			app.setHandler(hadler);
			app.startTimer(MSG_BAD_COUNT_TIMER);
		}
		
		/**
		 * Emits mark_bad_msg with the room, message and sender ids. Errors are toasted. On
		 * success, reTime is set from the reply, the timer starts and the open popup is switched
		 * to its reported state.
		 */
		private void markBadMsg(String msgId,final String fromId) {

			if (manager.isConnected()) {
				showDialog();
				JSONObject params = new JSONObject();
				try {
					params.put("room_id", chatRoomId);
					params.put("msg_id", msgId);
					params.put("msg_owner_id", fromId);
				} catch (JSONException e) {

					e.printStackTrace();
					dismissDialog();
					return;
				}
				socket.on("mark_bad_msg_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {

						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>mark_bad_msg_resp");

						dismissDialog();

						for (Object object : args) {
							if (object != null) {
								MATLog.d(Valnovel_Test_P2.TAG, object.toString());
							}
						}

						MarkRoomResponse res;
						if (args[0] != null ) {

							final String err = args[0].toString();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(RoomChatActivity.this, err, Toast.LENGTH_LONG).show();
								}
							});

						}else if(args[1] != null){
							try {
								res = GsonUtils.string2Obj(args[1].toString(), MarkRoomResponse.class);
								if (res == null) {
									return;
								}
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								return;
							}
							// Messages before the reported one get is_bad 0 and the loop stops at
							// the match. Messages after it keep their flag.
							for (TmpFetchMsgResponse msg:chatRecordList) {
								if (msg.getId().equals(res.getMsg_id())) {
									msg.setIs_bad(1);
									reTime = res.getTime();
									startTimer();
									if (shareView != null)
										shareView.setIsBad(true);
									hadler.sendEmptyMessage(MSG_BAD_COUNT_TIMER);
									break;
								}else {
									msg.setIs_bad(0);
								}
							}
						}
					}
				});
				socket.emit("mark_bad_msg", params);
			}
		}

		/**
		 * Handles only the error side here. A successful delete is expected back as a TYPE 1
		 * broadcast, which delMsgRefreshUI uses to remove the row.
		 */
		private void deleteMsg(String msgId) {

			if (manager.isConnected()) {
				showDialog();
				JSONObject params = new JSONObject();
				try {
					params.put("room_id", chatRoomId);
					params.put("msg_id", msgId);
				} catch (JSONException e) {

					e.printStackTrace();
					dismissDialog();
					return;
				}
				socket.on("del_msg_resp", new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>del_msg_resp");

						dismissDialog();

						for (Object object : args) {
							if (object != null) {
								MATLog.d(Valnovel_Test_P2.TAG, object.toString());
							}
						}

						if (args[0] != null) {
							final String err = args[0].toString();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(RoomChatActivity.this, err, Toast.LENGTH_LONG).show();
								}
							});

						}
					}
				});
				socket.emit("del_msg", params);
			}
		}

		/**
		 * The new-message tip scrolls to the end when the newest page is loaded, or clears the
		 * list and reloads the latest page when it is not. The member cover opens
		 * JoinMmemberActivity. Send trims the text and toasts on an empty result; the keyboard is
		 * hidden in both cases.
		 */
		@Override
		public void onClick(View arg0) {

			switch (arg0.getId()) {
			case R.id.chat_new_msg:
				newMsgTv.setVisibility(View.GONE);
				if (isNewestMsg) {
					adapter.notifyDataSetChanged();
					setSelection(chatRecordList.size());
				} else {
					chatRecordList.clear();
					adapter.notifyDataSetChanged();
					fetchRoomMsg("0", OLD);
				}
				break;
			case R.id.chat_join_member_tv:
				Intent i = new Intent();
				i.setClass(mActivity, JoinMmemberActivity.class);
				mActivity.startActivity(i);
				break;
			case R.id.chat_table_send:

				String sendMsg = editText.getText().toString().trim();

				if (!sendMsg.isEmpty()) {
					sendMsgToRoom(sendMsg, "text");
				} else {

					Toast.makeText(mActivity, "mssage is empty", 0).show();
				}
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				break;
			}
		}

		/**
		 * Registered without a matching off() here; onDestroy removes every send_msg_resp
		 * listener. A successful send changes nothing here except the upload spinner. The sent
		 * message appears when it returns as a TYPE 3 broadcast, handled by the isMine branch in
		 * hadler.
		 */
		private void getSendMsgResponse() {

			socket.on("send_msg_resp", new Emitter.Listener() {

				@Override
				public void call(Object... args) {

					MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>send_msg_resp");
					int i = 0;
					for (Object object : args) {
						if (object != null) {
							MATLog.d(Valnovel_Test_P2.TAG, "args[" + i + "] = " + object.toString());
						}
						i++;
					}

					if (args[0] != null) {//当参数列表的第一个参数不为空时，表示服务器返回消息失败

						final String desp = args[0].toString();

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (desp.equalsIgnoreCase(ROOM_FORBIDDEN)) {
									AlertDialog dialog = MATAlertDialog.createDialog(mActivity, null, mActivity.getString(R.string.tip_room_not_avaliable));
									dialog.setCancelable(false);
									dialog.setButton(DialogInterface.BUTTON1,"OK", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											finish();
										}
									});
									dialog.show();
								} else if (desp.equalsIgnoreCase(USER_FORBIDDEN)) {
									MATAlertDialog.showAlertDialog(mActivity, null, mActivity.getString(R.string.tip_prohibit_speech));
								}
							}
						});

					}
					// The visibility is read on the socket thread, but the view is changed inside
					// runOnUiThread.
					if(uploadImageTipTv.getVisibility()==View.VISIBLE){
						//update ui
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								uploadImageTipTv.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}

		/**
		 * Callers include worker threads (image upload, FireBiz tasks). When disconnected, a
		 * dialog is posted whose retry button calls this method again. When connected, it builds a
		 * MsgStyle from the extension-bar model or a default, emits send_style_msg and clears the
		 * input.
		 */
		private void sendMsgToRoom(final String msg, final String type) {

			if (!manager.isConnected()) {
				// Posted to the main-thread Handler because this method may run on a worker
				// thread, where a dialog cannot be shown.
				hadler.post(new Runnable() {

					@Override
					public void run() {

						MATAlertDialog.showAlertDialog(RoomChatActivity.this, null, 
								R.string.error_3g_msg,
								R.string.error_3g_title,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								sendMsgToRoom(msg, type);//重试
							}
						}, new DialogInterface.OnClickListener() {//取消    
							@Override
							public void onClick(DialogInterface arg0,int arg1) {
								arg0.dismiss();
							}
						}, getString(R.string.account_setting_purchase_retry),//确认button
								getString(R.string.cancel));//取消button
					}
				});
			} else {
				JSONObject obj = new JSONObject();
				try {
					MsgStyle style;
					if (model!=null) {
						style = new MsgStyle();
						// Two frame colors go out under different bg_color values: "#21d18a" is
						// sent as "#232222" and "#f2262c" as "#ffffff". getView maps them back, so
						// a round trip restores the frame color.
						if (model.getFrameStyle().getColorEnum().getColor16().equals("#21d18a")) {
							style.setBg_color("#232222");
						}else if(model.getFrameStyle().getColorEnum().getColor16().equals("#f2262c")){
							style.setBg_color("#ffffff");
						}else{
							style.setBg_color(model.getFrameStyle().getColorEnum().getColor16());
						}
						// Border type is sent as the decimal picture type. getView parses it back
						// with Integer.parseInt, and an empty value there means 0.
						style.setBorder_type(""+model.getFrameStyle().getPicEnum().getPicType());
						style.setFont_color(model.getTxtColor());
						style.setFont_size(model.getTxtSizeType().getSizeType());
					} else {
						style = new MsgStyle();
						style.setBg_color("#ffffff");
						style.setBorder_type("0");
						style.setFont_color("#232222");
						style.setFont_size("S");
						// Only the default style sets extra_type "1". getView draws such a message
						// with messageBtn instead of the framed bubble.
						style.setExtra_type("1");
					}
					
					obj.put("room_id", chatRoomId);
					obj.put("msg", msg);
					obj.put("msg_type", type);
					String styleStr = new Gson().toJson(style);
					obj.put("style",new JSONObject(styleStr));
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
				// The style is put in as a nested object, so the message text keeps its escapes.
				// If the result doesn't parse, the catch below skips the emit and nothing is sent.
				String str = obj.toString();
				Log.i("qzj", str);
				// The model applies to one send only, so a later send without a new model uses the
				// default style.
				model = null;
				try {
					socket.emit("send_style_msg", new JSONObject(str));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted to the EditText, so the text is cleared on the main thread even when the
				// send ran on a worker thread.
				editText.post(new Runnable() {

					@Override
					public void run() {

						editText.setText("");
					}
				});
			}
		}

		/**
		 * Finds the first row with a matching id, ignoring case, and removes it on the main
		 * thread.
		 */
		private void delMsgRefreshUI(String msgId) {

			for (int i = 0; i < chatRecordList.size(); i++) {
				if (msgId.equalsIgnoreCase(chatRecordList.get(i).getId())) {
					final int k = i;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {
								chatRecordList.remove(k);
							} catch (Exception e) {

							}
							adapter.notifyDataSetChanged();
						}
					});
					break;
				}
			}
		}

		/**
		 * Wraps the raw broadcast value into a MSG_RECEIVE_MSG message for hadler, so parsing and
		 * list changes happen on the main thread in arrival order.
		 */
		private void updateListView(Object packet) {

			Message mes = Message.obtain();
			mes.what = MSG_RECEIVE_MSG;
			mes.obj = packet;
			mes.setTarget(hadler);
			mes.sendToTarget();
		}

		/**
		 * getViewTypeCount returns all eight row types, so the list only hands getView a recycled
		 * view of the same type, and with it the matching holder.
		 */
		class ChatRecordAdapter extends BaseAdapter {

			public static final int TYPE_ITEM_MY = 0;
			public static final int TYPE_ITEM_OTHER = 1;
			public static final int TYPE_ITEM_MINE_IMAGE = 2;
			public static final int TYPE_ITEM_OTHER_IMAGE = 3;
			public static final int TYPE_ITEM_ARTIST = 4;
			public static final int TYPE_ITEM_ARTIST_FRIEND = 5;
			public static final int TYPE_ITEM_ARTIST_IMAGE = 6;
			public static final int TYPE_ITEM_ARTIST_FRIEND_IMAGE = 7;
			public static final int TYPE_MAX_COUNT = 8;

			private static final String TYPE_USER = "user";
			DisplayImageOptions headerOption = null;

			/**
			 * Stamps and pictures share the image types. For a user sender, "user_<USER_ID>" gives
			 * 2 and anyone else 3; for an artist sender, "artist_<ARTIST_ID>" gives 6 and anyone
			 * else 7; any other sender type gives 3. Text uses 0, 1, 4 and 5 in the same way.
			 * Example: text from "artist_12" with ARTIST_ID 12 gives 4, and an unknown message
			 * type falls back to 1.
			 */
			@Override
			public int getItemViewType(int position) {
				int result = TYPE_ITEM_OTHER;
				TmpFetchMsgResponse tfmr = chatRecordList.get(position);
				if ("image".equals(tfmr.getBody().getMsg_type()) || MSG_TYPE_EMOJI.equals(tfmr.getBody().getMsg_type())) {
					if (TYPE_USER.equalsIgnoreCase(tfmr.getFrom().getType())) {
						result = String.format("%s_%s", TYPE_USER, MATConfig.USER_ID).equalsIgnoreCase(tfmr.getFrom().getId())?
								TYPE_ITEM_MINE_IMAGE:TYPE_ITEM_OTHER_IMAGE;
					} else if ("artist".equalsIgnoreCase(tfmr.getFrom().getType())) {
						result = String.format("%s_%s", "artist", MATConfig.ARTIST_ID).equalsIgnoreCase(tfmr.getFrom().getId())?
								TYPE_ITEM_ARTIST_IMAGE:TYPE_ITEM_ARTIST_FRIEND_IMAGE;
					} else {
						result = TYPE_ITEM_OTHER_IMAGE;
					}
				} else if ("text".equals(tfmr.getBody().getMsg_type())) {
					if (TYPE_USER.equalsIgnoreCase(tfmr.getFrom().getType())) {
						result = String.format("%s_%s", TYPE_USER, MATConfig.USER_ID).equalsIgnoreCase(tfmr.getFrom().getId())?
								TYPE_ITEM_MY:TYPE_ITEM_OTHER;
					} else if ("artist".equalsIgnoreCase(tfmr.getFrom().getType())) {
						result = String.format("%s_%s", "artist", MATConfig.ARTIST_ID).equalsIgnoreCase(tfmr.getFrom().getId())?
								TYPE_ITEM_ARTIST:TYPE_ITEM_ARTIST_FRIEND;
					}
				}
				return result;
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}

			@Override
			public int getCount() {
				return chatRecordList.size();
			}

			@Override
			public TmpFetchMsgResponse getItem(int arg0) {
				return chatRecordList.get(arg0);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Rebuilds the bubble style from the message's container: border type to FramePicEnum,
			 * background color mapped back to a frame color, PIC_1 and COLOR_WHITE as fallbacks,
			 * and both REL colors forced to plain white PIC_1. The frame image is then split into
			 * three bands for stretching: with a repeat rect from 20 to 40 and a picture height of
			 * 60, top is 0–20, middle 20–40 and bottom 40–60.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = convertView;

				final int type = getItemViewType(position);
				TmpFetchMsgResponse chatRecord = chatRecordList.get(position);
				MsgStyle msgStyle = null;
				int[] rgba = null;
				msgStyle = chatRecord.getContainer();

				String bubbleType = chatRecord.getContainer().getBorder_type();
				FrameConfig.FramePicEnum picEnum = FrameConfig.FramePicEnum.getEnumByType(
						MATHelper.isEmpty(bubbleType) ? 0 : Integer.parseInt(bubbleType));
				FrameConfig.FrameColorEnum colorEnum;
				if (chatRecord.getContainer().getBg_color().equals("#232222")) {
					colorEnum = FrameConfig.FrameColorEnum.getEnumByColor("#21d18a");
				 } else if (chatRecord.getContainer().getBg_color().equals("#ffffff")) {
					colorEnum = FrameConfig.FrameColorEnum.getEnumByColor("#f2262c");
				} else {
					colorEnum = FrameConfig.FrameColorEnum
							.getEnumByColor(chatRecord.getContainer().getBg_color());
				}
				if (picEnum == null) {
					picEnum = FrameConfig.FramePicEnum.PIC_1;
				} 
				if (colorEnum == null) {
					colorEnum = FrameConfig.FrameColorEnum.COLOR_WHITE;
				}

				if (FrameConfig.FrameColorEnum.COLOR_BLACK_REL == colorEnum
						|| FrameConfig.FrameColorEnum.COLOR_WHITE_REL == colorEnum) {
					picEnum = FrameConfig.FramePicEnum.PIC_1;
					colorEnum = FrameConfig.FrameColorEnum.COLOR_WHITE;
				}

				MsgStyleModel styleModel = new MsgStyleModel();


				styleModel.setFrameStyle(picEnum.findFrameStyle(colorEnum));
				styleModel.setTxtSizeType(FrameConfig.FrameTxtSizeTypeEnum
						.toTxtSizeTypeEnum(chatRecord.getContainer().getFont_size()));
				styleModel.setTxtColor(chatRecord.getContainer().getFont_color());

				Rect middleRect = styleModel.getFrameStyle().getRepeatRect().toRect();
				Rect topRect = new Rect(0, 0, middleRect.right, middleRect.top);
				Rect bottomRect = new Rect(0, middleRect.bottom, middleRect.right,
						styleModel.getFrameStyle().getPicEnum().getHeight());

				if (FrameConfig.FrameColorEnum.COLOR_WHITE != colorEnum)
					rgba = ColorHelper
							.toRGBA(styleModel.getFrameStyle().getColorEnum().getColor());

				// A new view gets a new holder stored as its tag; a recycled one returns the
				// holder from its tag.
				ViewHolder holder;
				if (v == null) {
					holder = new ViewHolder();
					v = createView(type, rgba, holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				// init view
				if (chatRecord != null) {

					// Artist icons are drawn circular; all other senders' icons are drawn plain.
					if (chatRecord.getFrom().getType().equals("artist")) {
						headerOption = ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144,false, true,new CircleBitmapDisplayer());
						holder.header.setImageUrl(chatRecord.getFrom().getIcon(),true);
					} else {
						headerOption = ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144,false, true,new SimpleBitmapDisplayer());
						holder.header.setImageUrl(chatRecord.getFrom().getIcon(),false);

					}
					holder.header.setOption(headerOption);
					holder.header.start();
					// The user's own header has no click action. Other headers open a user profile
					// or an artist page.
					if (chatRecord.getFrom() != null &&  chatRecord.getFrom().getId() != null 
							&& !chatRecord.getFrom().getId().equals("user_"+MATConfig.USER_ID)) {
						if (chatRecord.getFrom().getType().equals("user")) {
							holder.header.setOnClickListener(new HeadClickListener(chatRecord, false));
						} else {
							holder.header.setOnClickListener(new HeadClickListener(chatRecord, true));
						}
					} else {
						holder.header.setOnClickListener(null);
					}
					holder.fromTv.setText(chatRecord.getFrom().getName());
					holder.dateTv.setText(getTime(chatRecord.getCreate_at()));

					DRect padding;
					RelativeLayout.LayoutParams params;

					boolean artistFlag = chatRecord.getFrom().getType().equals("artist");
					switch (type) {
					// Own text hides the name and header and draws the frame flipped. With
					// extra_type "1" the bubble is hidden and messageBtn shows the text, with the
					// date placed left of it. Otherwise the bold bubble shows and the date sits
					// left of the bubble.
					case TYPE_ITEM_MY:
						holder.fromTv.setVisibility(View.GONE);
						holder.header.setVisibility(View.GONE);

						holder.messageTv.setTextSize(styleModel.getTxtSizeType().getSize(dm.density));
						holder.messageTv.setTextColor(Color.parseColor(styleModel.getTxtColor()));
						holder.messageTv.setBackgroundImage(MATBitmapFactory.flipAroundBitmap(MATBitmapFactory.getBitmapFromAssets(mActivity, styleModel.getFrameStyle().getImagePath(), 1, Bitmap.Config.ARGB_4444), true), true);
						holder.messageTv.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
						holder.messageTv.setRepeatRect(topRect, middleRect, bottomRect);
						padding = styleModel.getFrameStyle().getPicEnum().getTextPadding();
						holder.messageTv.setPadding(padding.left, padding.top, padding.right, padding.bottom);
						
						if ((msgStyle.getExtra_type() != null) && (msgStyle.getExtra_type().equals("1"))) {
							holder.messageTv.setVisibility(View.GONE);
							if (holder.messageBtn != null) {
								params = new RelativeLayout.LayoutParams(-2, -2);
								params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageBtn);
	                            params.addRule(RelativeLayout.LEFT_OF, R.id.messageBtn);
	                            holder.dateTv.setLayoutParams(params);
	                            holder.messageBtn.setVisibility(View.VISIBLE);
								holder.messageBtn.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
							}
						} else {
							holder.messageTv.setVisibility(View.VISIBLE);
							holder.messageTv.setTextBold(true);
                            params = new RelativeLayout.LayoutParams(-2, -2);
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_message_body);
                            params.addRule(RelativeLayout.LEFT_OF, R.id.item_message_body);
                            holder.dateTv.setLayoutParams(params);
                            if (holder.messageBtn != null)
                            	holder.messageBtn.setVisibility(View.GONE);
						}
						break;

					case TYPE_ITEM_OTHER:
						holder.messageTv.setTextSize(styleModel.getTxtSizeType().getSize(dm.density));

						// The literal shown is treated as "#ffffff". Any other value goes to
						// Color.parseColor, which accepts forms such as "#RRGGBB" and throws on
						// anything it cannot parse.
						if (styleModel.getTxtColor().equals("白色")) {
							holder.messageTv.setTextColor(Color.parseColor("#ffffff"));
						} else {
							holder.messageTv.setTextColor(Color.parseColor(styleModel.getTxtColor()));
						}

						holder.messageTv.setBackgroundImage(MATBitmapFactory.getBitmapFromAssets(mActivity, styleModel.getFrameStyle().getImagePath(), 1, Bitmap.Config.ARGB_4444), true);

						holder.messageTv.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
						holder.messageTv.setRepeatRect(topRect, middleRect, bottomRect);
						padding = styleModel.getFrameStyle().getPicEnum().getTextPadding();
						holder.messageTv.setPadding(padding.left, padding.top, padding.right, padding.bottom);
						
						if ((msgStyle.getExtra_type() != null) && (msgStyle.getExtra_type().equals("1"))) {
							holder.messageTv.setVisibility(View.GONE);
							if (holder.messageBtn != null) {
								params = new RelativeLayout.LayoutParams(-2, -2);
								params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageBtn);
                                params.addRule(RelativeLayout.RIGHT_OF, R.id.messageBtn);
                                holder.dateTv.setLayoutParams(params);
								holder.messageBtn.setVisibility(View.VISIBLE);
								holder.messageBtn.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
							}
						} else {
							holder.messageTv.setVisibility(View.VISIBLE);
							holder.messageTv.setTextBold(true);
                            params = new RelativeLayout.LayoutParams(-2, -2);
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_message_body);
                            params.addRule(RelativeLayout.RIGHT_OF, R.id.item_message_body);
                            holder.dateTv.setLayoutParams(params);
                            if (holder.messageBtn != null)
                            	holder.messageBtn.setVisibility(View.GONE);
						}
						
						break;
					case TYPE_ITEM_MINE_IMAGE:
					case TYPE_ITEM_OTHER_IMAGE:
					case TYPE_ITEM_ARTIST_IMAGE:
					case TYPE_ITEM_ARTIST_FRIEND_IMAGE:
						// A stamp row shows the asset for its parsed type in a 200 dp square,
						// aligned to the start. A picture row loads the URL rounded, aligned to
						// the end for the user's own pictures and to the start for others'. An
						// empty body loads nothing.
						if (MSG_TYPE_EMOJI.equals(chatRecord.getBody().getMsg_type())) {
							holder.talkImageView.setScaleType(ImageView.ScaleType.FIT_START);
							LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.talkImageView.getLayoutParams();
							params2.width = UnitConvertUtils.dip2px(mActivity, 200);
							params2.height =UnitConvertUtils.dip2px(mActivity, 200);
							holder.talkImageView.setLayoutParams(params2);
							String msg = chatRecord.getBody().getMsg();
							if (!MATHelper.isEmpty(msg)) {
								int stampType = Integer.parseInt(msg);
								holder.talkImageView.setImageURL(StampChooseFragment.findStampByType(stampType).toAssetPath());
							}

						} else {
							if (type == TYPE_ITEM_MINE_IMAGE) {
								holder.talkImageView.setScaleType(ImageView.ScaleType.FIT_END);
							} else {
								holder.talkImageView.setScaleType(ImageView.ScaleType.FIT_START);
							}
							LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.talkImageView.getLayoutParams();
							params2.width = UnitConvertUtils.dip2px(mActivity, 200);
							params2.height =UnitConvertUtils.dip2px(mActivity, 200);
							holder.talkImageView.setLayoutParams(params2);
							if (!MATHelper.isEmpty(chatRecord.getBody().getMsg())) {
								holder.talkImageView
								.setImageRoundURL(chatRecord.getBody()
										.getMsg());
							}
							Log.i("test", "success");
						}
						break;
						// Artist text rows use the same frame and extra_type handling as other
						// users' text, but align the date to other_item_message_body, the id in
						// the artist layout.
						case TYPE_ITEM_ARTIST:
						case TYPE_ITEM_ARTIST_FRIEND:
							
							holder.messageTv.setTextSize(styleModel.getTxtSizeType().getSize(dm.density));
							holder.messageTv.setTextColor(Color.parseColor(styleModel.getTxtColor()));
							holder.messageTv.setBackgroundImage(MATBitmapFactory.getBitmapFromAssets(mActivity, styleModel.getFrameStyle().getImagePath(), 1, Bitmap.Config.ARGB_4444), true);
							holder.messageTv.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
							holder.messageTv.setRepeatRect(topRect, middleRect, bottomRect);
							padding = styleModel.getFrameStyle().getPicEnum().getTextPadding();
							holder.messageTv.setPadding(padding.left, padding.top, padding.right, padding.bottom);
							
							if ((msgStyle.getExtra_type() != null) && (msgStyle.getExtra_type().equals("1"))) {
								holder.messageTv.setVisibility(View.GONE);
								if (holder.messageBtn != null) {
									params = new RelativeLayout.LayoutParams(-2, -2);
									params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageBtn);
	                                params.addRule(RelativeLayout.RIGHT_OF, R.id.messageBtn);
	                                holder.dateTv.setLayoutParams(params);
									holder.messageBtn.setVisibility(View.VISIBLE);
									holder.messageBtn.setUrlText(RoomChatActivity.this, chatRecord.getBody().getMsg());
								}
							} else {
								holder.messageTv.setVisibility(View.VISIBLE);
								holder.messageTv.setTextBold(true);
	                            params = new RelativeLayout.LayoutParams(-2, -2);
	                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.other_item_message_body);
	                            params.addRule(RelativeLayout.RIGHT_OF, R.id.other_item_message_body);
	                            holder.dateTv.setLayoutParams(params);
							    if (holder.messageBtn != null)
	                            	holder.messageBtn.setVisibility(View.GONE);
							}

							break;
					}
				}

				return v;
			}

			/**
			 * Inflates the layout for the row type and fills the holder. The friend variants reuse
			 * the artist layouts and set artist_logo to triangle_blue_icon.
			 */
			private View createView(int type,int[] rgba, ViewHolder holder) {

				View v = null;

				switch (type) {
				case TYPE_ITEM_MY:
					v = createTxtItemView(R.layout.chat_my_item_layout, holder);
					break;
				case TYPE_ITEM_OTHER:
					v = createTxtItemView(R.layout.chat_other_item_layout, holder);
					break;
				case TYPE_ITEM_MINE_IMAGE:
					v = createImageItemView(holder, false);
					break;
				case TYPE_ITEM_OTHER_IMAGE:
					v = createImageItemView(holder, true);
					break;
				case TYPE_ITEM_ARTIST:
					v = createArtistItemView(holder);
					break;
				case TYPE_ITEM_ARTIST_FRIEND:
					v = createArtistItemView(holder);
					((ImageView)v.findViewById(R.id.artist_logo)).setImageResource(R.drawable.triangle_blue_icon);
					break;
				case TYPE_ITEM_ARTIST_IMAGE:
					v = createArtistImageItemView(holder);
					break;
				case TYPE_ITEM_ARTIST_FRIEND_IMAGE:
					v = createArtistImageItemView(holder);
					((ImageView)v.findViewById(R.id.artist_logo)).setImageResource(R.drawable.triangle_blue_icon);
					break;
				}

				// The holder is stored as the tag so a recycled view can find its child views
				// without calling findViewById again.
				v.setTag(holder);
				return v;
			}

			private View createArtistImageItemView(ViewHolder holder) {

				View v;
				v = mLayoutInflater.inflate(R.layout.chat_artist_image_item_layout, null, false);

				holder.fromTv = (TextView) v.findViewById(R.id.other_item_from);
				holder.dateTv = (TextView) v.findViewById(R.id.item_date);
				holder.talkImageView = (LoadImageView) v.findViewById(R.id.item_image);

				holder.header = (MyRemoteImageViewNew) v.findViewById(R.id.other_item_img);
				holder.header.setOption(headerOption);
				return v;
			}

			private View createTxtItemView(int layoutId,ViewHolder holder) {

				View v;

				v = mLayoutInflater.inflate(layoutId, null, false);

				holder.messageBtn = (UrlTextView) v.findViewById(R.id.messageBtn);
				holder.fromTv = (TextView) v.findViewById(R.id.item_from);
				holder.dateTv = (TextView) v.findViewById(R.id.item_date);
				holder.messageTv = (DxTextView3) v.findViewById(R.id.item_message_body);
				holder.header = (MyRemoteImageViewNew) v.findViewById(R.id.item_img);
				holder.header.setOption(headerOption);
				return v;
			}

			private View createImageItemView(ViewHolder holder,boolean isOther) {

				View v;


				if (isOther) {

					v = mLayoutInflater.inflate(R.layout.chat_image_other_item_layout, null, false);
				}else {

					v = mLayoutInflater.inflate(R.layout.chat_image_item_layout, null, false);
				}


				holder.fromTv = (TextView) v.findViewById(R.id.my_item_from);
				holder.dateTv = (TextView) v.findViewById(R.id.item_date);
				holder.talkImageView = (LoadImageView) v.findViewById(R.id.my_item_image);

				holder.header = (MyRemoteImageViewNew) v.findViewById(R.id.my_item_img);
				holder.header.setOption(headerOption);

				return v;
			}



			private View createArtistItemView(ViewHolder holder) {

				View v;

				v = mLayoutInflater.inflate(R.layout.chat_artist_item_layout, null, false);

				holder.messageBtn = (UrlTextView) v.findViewById(R.id.messageBtn);
				holder.fromTv = (TextView) v.findViewById(R.id.other_item_from);
				holder.messageTv = (DxTextView3) v.findViewById(R.id.other_item_message_body);
				holder.dateTv = (TextView) v.findViewById(R.id.item_date);
				holder.header = (MyRemoteImageViewNew) v.findViewById(R.id.other_item_img);
				holder.header.setOption(headerOption);

				return v;
			}



			/**
			 * create_at is read as epoch milliseconds and compared with now in GMT+0 calendars.
			 * The same day formats as "HH:mm", the same week as "EEE HH:mm", the same year as
			 * "MM/dd HH:mm", and older dates as "yyyy/MM/dd HH:mm". An empty value returns "".
			 */
			private String getTime(String times) {

				String date = "";

				if (!MATHelper.isEmpty(times)) {
					TimeZone zeroTimezone = TimeZone.getTimeZone("GMT+0");
					Calendar oldCalendar = Calendar.getInstance(zeroTimezone);
					oldCalendar.setTimeInMillis(Long.parseLong(times));//毫秒数
					Date oldDate = oldCalendar.getTime();
					Calendar newCalendar = Calendar.getInstance(zeroTimezone);

					try {
						SimpleDateFormat sdf;
						if (newCalendar.get(Calendar.YEAR) == oldCalendar.get(Calendar.YEAR)) {
							//同一年
							//同一天
							if (newCalendar.get(Calendar.DAY_OF_YEAR) == oldCalendar.get(Calendar.DAY_OF_YEAR)) {
								sdf = new SimpleDateFormat("HH:mm",Locale.ENGLISH);
							}else if (newCalendar.get(Calendar.WEEK_OF_YEAR)==oldCalendar.get(Calendar.WEEK_OF_YEAR)) {
								//同一周
								sdf = new SimpleDateFormat("EEE HH:mm",Locale.ENGLISH);
							}else {
								sdf = new SimpleDateFormat("MM/dd HH:mm",Locale.ENGLISH);
							}
							date = sdf.format(oldDate);
						} else {
							sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.ENGLISH);
							date = sdf.format(oldDate);
						}
					} catch (Exception e) {
					}
				}

				return date;
			}
		}

		/**
		 * Location updates stop while the fragment is not in front; onResume requests them again.
		 */
		@Override
		public void onPause() {

			super.onPause();
			hideSoftKeyboard();
			mLocationManager.removeUpdates(mLocationListener);
		}

		@Override
		public void onStop() {

			super.onStop();
			hideSoftKeyboard();
		}

		

		/**
		 * Unregisters the receiver, removes every send_msg_resp listener on the shared socket,
		 * frees pending send tasks, closes any loading dialog and stops location updates.
		 */
		@Override
		public void onDestroy() {

			super.onDestroy();
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMsgReceiver);
			socket.off("send_msg_resp");
			mSendImageBiz.sendFreeTask();
			dismissDialog();
			mLocationManager.removeUpdates(mLocationListener);
		}

		private void dismissDialog() {

			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}
		}

		/**
		 * Shows the loading dialog at most once at a time; a call while it is already showing does
		 * nothing.
		 */
		private void showDialog() {
			if (this.dialog == null) {
				this.dialog = new MATLoading(mActivity);
			}
			if (this.dialog != null && !this.dialog.isShowing()) {					
				this.dialog.show();
			}
		}

		/**
		 * A newly enabled provider or a new fix replaces mLocation and starts a new thread that
		 * geocodes and posts the address. Status changes and disabled providers are only logged.
		 */
		private LocationListener mLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
				MATLog.i(Valnovel_Test_P2.TAG, "onStatusChanged()");
			}

			@Override
			public void onProviderEnabled(String provider) {
				MATLog.i(Valnovel_Test_P2.TAG, "onProviderEnabled()");
				mLocation = mLocationManager.getLastKnownLocation(provider);
				new Thread(){
					@Override
					public void run() {
						getLocationAndPost();
					}
				}.start();
			}
			
			@Override
			public void onProviderDisabled(String arg0) {
				MATLog.i(Valnovel_Test_P2.TAG, "onProviderDisabled()");
			}
			
			@Override
			public void onLocationChanged(Location location) {
				MATLog.i(Valnovel_Test_P2.TAG, "onLocationChanged()");
				mLocation = location;
				new Thread(){
					@Override
					public void run() {
						getLocationAndPost();
					}
				}.start();
			}
		};
		private TalkExtBarFragment mTalkExtBarFragment = null;

		/**
		 * On a worker thread, decodes the photo at up to 480×800, rotates it by the file's
		 * orientation, base64-encodes it with 512 as the size argument, adds a
		 * "data:image/png;base64," prefix and sends it as an image message. The spinner is shown
		 * meanwhile, and performClick closes the extension bar.
		 */
		@Override
		public void onTakeImage(final String imgPath) {

			new Thread() {
				@Override
				public void run() {			
					Bitmap oriBitmap = MATBitmapFactory.getBitmapFromFile(imgPath, 480, 800, Bitmap.Config.ARGB_8888);
					String bitmapStr = TalkImageView.Bitmap2Base64(BitmapUtil.getRotatedBitmap(imgPath, oriBitmap), 512);
					bitmapStr = "data:image/png;base64,"+bitmapStr;
					bitmapStr = ""+bitmapStr;
					sendMsgToRoom(bitmapStr, "image");
				}
			}.start();
			uploadImageTipTv.setVisibility(View.VISIBLE);
			mExtBarSwitch.performClick();
		}
		
		
		/**
		 * Style chosen in the extension bar. onMakeNewMsg sets it and the next sendMsgToRoom uses
		 * it and clears it.
		 */
		private MsgStyleModel model = null;
		@Override
		public void onMakeNewMsg(final String key, final String msg, MsgStyleModel model) {
			mExtBarSwitch.performClick();
			this.model = model;
			if (MATHelper.isEmpty(key)) {
				return ;
			}
			if ("msg_str".equals(key)) {
				mSendImageBiz.sendTask(new FireBiz.IFireTask() {
					
					@Override
					public void handle() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						sendMsgToRoom(msg, MSG_TYPE_TEXT);
					}
				});
				
			} else if ("pre_str".equals(key)) {
				editText.setText(msg);
			}
		}

		/**
		 * Closes any open stamp picker, sends the chosen stamp type as an emoji message through a
		 * FireBiz task with the stamp sound, then toggles the extension bar switch.
		 */
		@Override
		public void onStampSelected(final int type, final String path) {
			if (stampFragment != null) {
				mActivity.getSupportFragmentManager().beginTransaction().remove(stampFragment).commit();
				stampFragment = null;
			}
			mSendImageBiz.sendTask(new FireBiz.IFireTask() {
				
				@Override
				public void handle() {

					sendMsgToRoom(type+"", MSG_TYPE_EMOJI);		
					HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_STAMP_SEND);
				}
			});
			
			mExtBarSwitch.performClick();
		}
		
		/**
		 * Options for the one-time share preview: neither memory nor disk caching, with
		 * no_image_small shown for an empty or failed source.
		 */
		DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.no_image_small)
				.showImageOnFail(R.drawable.no_image_small)
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.ARGB_4444)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		/**
		 * Opens a non-cancelable dialog the width of the screen and the height of the visible
		 * window area, and loads the image preview when it shows. The share button passes the
		 * comment text as the only parameter and closes the dialog. Touching the image clears the
		 * comment's focus.
		 */
		private void openShareDialog(final Activity activity, final PromptInfoWindow.PromptInfoListener<String> l, final String savePath) {
			Rect displayRect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
			final PromptInfoWindow<String> shareDialog = new PromptInfoWindow<String>(activity).init(R.layout.share_image_dialog, Gravity.CENTER, dm.widthPixels, displayRect.height(), 0, 0);
			shareDialog.setCancelable(false);
			shareDialog.setPromptInfoListener(l, new String[0]);
			shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface arg0) {
					ImageLoader.getInstance().displayImage(savePath, (ImageView) shareDialog.findViewById(R.id.share_image), previewOptions);
				}
			});
			shareDialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EditText commentView = (EditText) shareDialog.findViewById(R.id.comment_msg);
					CharSequence charSequence = commentView.getText();
					shareDialog.setParams(new String[]{charSequence==null?"":charSequence.toString()});
					shareDialog.dismiss();
				}
			});
			shareDialog.findViewById(R.id.share_image).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					shareDialog.findViewById(R.id.comment_msg).clearFocus();
					return false;
				}
			});
			shareDialog.show();
		}
	}

	/**
	 * Does nothing when no view has focus.
	 */
	public void hideSoftKeyboard() {
		if(getCurrentFocus()!=null)
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	public void showSoftKeyboard(){
		if (getCurrentFocus()!=null)
		imm.showSoftInput(getCurrentFocus(), 2); 
	}


	private ImageView testImg;
	
	/**
	 * The user id comes from the sender id after its first underscore: "user_42" gives "42".
	 * Artists open ArtistFriendsDetailsActivity with friend_id; users open FriendsAccountActivity
	 * with their id and this message's room id and name.
	 */
	class HeadClickListener implements View.OnClickListener {

		private TmpFetchMsgResponse chatRecord;
		private boolean isArtist;
		public HeadClickListener(TmpFetchMsgResponse chatRecord, boolean b) {
			 this.chatRecord = chatRecord;
			 isArtist = b;
		}
		@Override
		public void onClick(View arg0) {
			Intent i = new Intent();
			if (isArtist) {
				i.setClass(RoomChatActivity.this, ArtistFriendsDetailsActivity.class);
				i.putExtra("friend_id", chatRecord.getFrom().getId().split("_")[1]);
				startActivity(i);
			} else {
				i.setClass(RoomChatActivity.this, FriendsAccountActivity.class);
				i.putExtra("USER_ID",chatRecord.getFrom().getId().split("_")[1]);
				i.putExtra("TALK_ROOM_ID", chatRecord.getRoom().getId());
				i.putExtra("TALK_ROOM_NAME", chatRecord.getRoom().getName());
				startActivity(i);
			}
		}
		
	}

	/**
	 * Which fields are set depends on the row layout: image rows leave messageTv and messageBtn
	 * null, and text rows leave talkImageView null.
	 */
	static class ViewHolder {

		TextView dateTv;
		TextView fromTv;
		DxTextView3 messageTv;
		UrlTextView messageBtn;
		MyRemoteImageViewNew header;
		LoadImageView talkImageView;

	}
	
	/**
	 * For what 1, shows testBitmap in testImg when the bitmap is set; other values are ignored.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				if (testBitmap != null) {
					testImg.setVisibility(View.VISIBLE);
					testImg.setImageBitmap(testBitmap);
				}
				break;

			default:
				break;
			}
		}
	};
	private Bitmap testBitmap = null;
}
