/*
 * Shows another user's profile for a chat: the activity reads the profile user id and an optional
 * talk room id and name from its Intent, then hosts one fragment in the back container. The
 * fragment requests the profile over HTTP when its view is built. A success message on its handler
 * drives parseResult and then inflateViewData, which fill the photo pager, the level pentagon and
 * bar graph, the paid-member badge and the room link. When a talk room id was passed, a bell
 * button sends a socket.io request and reports the reply in a dialog. Tapping the artist image can
 * swap in a profile fragment, and the activity's back handling swaps the stashed fragment back in.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.map.ArtistFriendsDetailsActivity;
import jp.valnovel.android.hsb.dto.UserPhotoDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.profile.ProfileTopFragment;
import jp.valnovel.android.hsb.response.AccountTopResponse;
import jp.valnovel.android.hsb.service.ChatService;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.PolygonInPentagonView;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAccountActivity extends  BackBaseActivity {

	
	/**
	 * Intent extra keys read in onCreate; a non-null TALK_ROOM_ID makes the bell row visible, and
	 * TALK_ROOM_NAME fills the bell dialog text and request.
	 */
	public static final String USER_ID = "USER_ID";
	public static final String TALK_ROOM_ID = "TALK_ROOM_ID";
	public static final String TALK_ROOM_NAME = "TALK_ROOM_NAME";
	
	private String profileUserId;
	private String talkRoomId = null;
	private String talkRoomName = null;
	/**
	 * Holds the friend fragment while the own-artist profile page replaces it; non-null tells
	 * dealBackClicked to restore it rather than leave the activity.
	 */
	private BaseFragment friendFrament =null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are stored before the fragment is added, since the fragment reads
		// profileUserId and talkRoomId through host() when it builds its view.
		profileUserId = getIntent().getStringExtra(USER_ID);
		talkRoomId = getIntent().getStringExtra(TALK_ROOM_ID);
		talkRoomName = getIntent().getStringExtra(TALK_ROOM_NAME);
		backButton.setVisibility(View.VISIBLE);
		
		replaceContent(R.id.back_container, new FriendFragment());
		
	}
	
	@Override
	protected void dealBackClicked() {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
		// First back press after opening the profile page puts the friend fragment back and clears
		// the stash, so the next press falls through to onBackPressed.
		if(friendFrament !=null){
			replaceContent(R.id.back_container, friendFrament);
			friendFrament = null;
		}else{
			super.onBackPressed();
		}
	}
	
	public static class FriendFragment extends BaseFragment implements View.OnClickListener{
		
		private View contentView;

		/**
		 * Casts the fragment's activity field, so this fragment only works inside
		 * FriendsAccountActivity.
		 */
		private FriendsAccountActivity host() {
			return (FriendsAccountActivity) activity;
		}
		
		private ImageView  iconView;
		private DTextView  roomView;
		private DTextView ringView;
		private DTextView userNameView;
		private DTextView  mMemberView;
		private DTextView  descriptionView;
		
		
		private PolygonInPentagonView mPolygonInPentagon;
		private ViewPager pager;
		private ImagePagerAdapter adapter;
		private ArrayList<UserPhotoDetail> images;
		private ImageView selectLeftIv, selectRightIv;
		private RelativeLayout  barGraphLayout;
		private RelativeLayout viewPagerLayout;
		private MATLoading dialog = null;
		private MyRemoteImageView artistHeadIv;
		private TextView artistNameTv;
		
		// 棒グラフ
		private int[]  barGraphIds =
			{R.id.member_bar,R.id.like_bar,R.id.shake_bar,R.id.talk_bar,R.id.share_bar};
		
		/**
		 * Indexed by a level value in initBarGraph, so each level must lie in 0 to 5 to pick one
		 * of these six images.
		 */
		private int[]  barGraphImageIds =
			{R.drawable.score_0,R.drawable.score_1,R.drawable.score_2,R.drawable.score_3,R.drawable.score_4,R.drawable.score_5};
		
		/**
		 * Slot order is purchase, like, shake, talk, share, matching barGraphIds; parseResult
		 * fills both arrays and hands them to the pentagon view and the bar graph.
		 */
		private String[] totals = new String[5];
		private int[] levels= new int[5];
		
		//桁区切りにしたい場合
		private NumberFormat formater = new DecimalFormat("###,###");

		/**
		 * Page shown in the pager, kept in step by onPageSelected so swipes and arrow taps move
		 * from the same index.
		 */
		int currentIndex = 0;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ChatService.startAction(host(),null);
		}
		
		@Override
		public void onDestroy() {
			// Releases the loading dialog that ringTheBell may still be showing.
			dismissDialog();
			super.onDestroy();
		}
		
		/**
		 * DataLoader is given this handler; built with no Looper argument, it is bound to the
		 * Looper of the thread that creates the fragment.
		 */
		private Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == MATConfig.MSG_SUCCESS){
					// Other message codes and empty bodies are ignored, leaving the views as
					// initComponents set them.
					if (null != msg.obj && !MATHelper.isEmpty(msg.obj.toString())) {
						parseResult(String.valueOf(msg.obj));
						// parseResult must run first because inflateViewData reads the
						// accountTopRes it stores.
						inflateViewData();
					}
				}
			};
		};
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.friends_account_top_layout, container,false);
			TouchDismissUtil.dismissTouchEvent(contentView);
			initComponents();
			DataLoader loader = new DataLoader(activity,
					MATConfig.URL + "account/user_profile", handler);
			// Sends the user token parameters with profile_user_id appended; it runs after
			// initComponents so the reply can fill views that already exist.
			loader.execute(getUserTokenInfo() + "&profile_user_id="+ host().profileUserId);
			return contentView;
		}
		
		private void initComponents() {
			artistNameTv = (TextView) contentView.findViewById(R.id.artist_name_tv);
			artistHeadIv = (MyRemoteImageView) contentView.findViewById(R.id.artist_head_Iv);
			artistHeadIv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			viewPagerLayout = (RelativeLayout) contentView.findViewById(R.id.account_viewpage_layout);
			images = new ArrayList<UserPhotoDetail>();
			adapter = new ImagePagerAdapter();
			
			pager = (ViewPager) contentView.findViewById(R.id.account_pager);
			pager.setAdapter(adapter);
			pager.setCurrentItem(currentIndex);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					currentIndex = position;
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			selectLeftIv=(ImageView) contentView.findViewById(R.id.left_arrow);
			selectRightIv=(ImageView) contentView.findViewById(R.id.right_arrow);
			
			selectLeftIv.setOnClickListener(this);
			selectRightIv.setOnClickListener(this);
			
			
			mPolygonInPentagon  = (PolygonInPentagonView)contentView.findViewById(R.id.polygon);
			mPolygonInPentagon.setOnClickListener(this);
			
			barGraphLayout =(RelativeLayout) contentView.findViewById(R.id.bar_graph_layout);
			barGraphLayout.setOnClickListener(this);
			
			//chat room 
			iconView = (ImageView ) contentView.findViewById(R.id.account_top_icon_img);
			roomView = (DTextView) contentView.findViewById(R.id.account_room_tv);
			
			ringView = (DTextView) contentView.findViewById(R.id.account_ring_tv);
			// The bell and the bottom row appear only when a talk room id was passed;
			// inflateViewData may still show the bottom row later for the room link.
			if(null != host().talkRoomId){
				ringView.setVisibility(View.VISIBLE);
				ringView.setOnClickListener(this);
				contentView.findViewById(R.id.friend_account_bottom_layout).setVisibility(View.VISIBLE);
			}else{
				ringView.setVisibility(View.GONE);
				contentView.findViewById(R.id.friend_account_bottom_layout).setVisibility(View.GONE);
			}
			
			userNameView =(DTextView) contentView.findViewById(R.id.account_top_username_text_view);
			mMemberView = (DTextView) contentView.findViewById(R.id.account_top_profile_text_view);
			descriptionView =(DTextView) contentView.findViewById(R.id.account_top_description_text_view);
			descriptionView.setMovementMethod(new ScrollingMovementMethod());
			final ScrollView sv = (ScrollView) contentView.findViewById(R.id.scrollview);
			sv.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the page scroll view lets its parent intercept touches again,
					// undoing what the description listener asked for.
					sv.getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});
			
			
			descriptionView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Asks ancestors not to intercept so a drag scrolls the description's own text
					// instead of the page; returning false keeps normal touch handling.
					descriptionView.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			
			// Non-paying look by default until parseResult reads is_pay.
			mMemberView.setTextColor(Color.GRAY);
			mMemberView.setBackgroundResource(R.drawable.account_top_gray_fire_icon);
		}
		
		/**
		 * For example, levels {3,0,5,1,2} shows score_3 on member_bar, score_0 on like_bar,
		 * score_5 on shake_bar and so on, one image per bar.
		 */
		private void initBarGraph(int[] values){
			for(int i = 0; i < barGraphIds.length; i++){
				ImageView imageView = (ImageView) contentView.findViewById(barGraphIds[i]);
				imageView.setImageResource(barGraphImageIds[values[i]]);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
		}
		
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_arrow:
				// Stops at the first page; the pager itself also animates to the page.
				if (currentIndex > 0) {
					currentIndex--;
					pager.setCurrentItem(currentIndex, true);
				}
				break;
			case R.id.right_arrow:
				// With 3 photos the last index is 2, so a tap at index 2 does nothing; with no
				// photos size minus one is -1 and nothing moves.
				if (currentIndex < images.size() - 1) {
					currentIndex++;
					pager.setCurrentItem(currentIndex, true);
				}
				break;
			// The pentagon and bar graph show the same levels; tapping either hides it and shows
			// the other.
			case R.id.polygon:
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				barGraphLayout.setVisibility(View.VISIBLE);
				mPolygonInPentagon.setVisibility(View.GONE);
				break;	
			case R.id.bar_graph_layout:
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				barGraphLayout.setVisibility(View.GONE);
				mPolygonInPentagon.setVisibility(View.VISIBLE);
				break;	
			case R.id.account_room_tv:
				
				// roomId is set only in inflateViewData when the profile lists a valid room, so a
				// tap before that opens nothing.
				if(null != roomId){
					Intent i = new Intent();
					i.setClass(activity, RoomChatActivity.class);
					i.putExtra("chat_room_id", roomId);
					// The owner id is the profile user id with a "user_" prefix.
					i.putExtra("chat_room_owner_id", "user_"+host().profileUserId);
					activity.startActivity(i);
				}
				
				break;
			case R.id.account_ring_tv:

				// The confirm message is built from the profile's user name and the talk room name
				// passed in the Intent.
				AlertDialog alertDialog = MATAlertDialog.createDialog(
						activity,
						String.format(activity.getString(R.string.ring_bell_msg),
								accountTopRes.getUser_name(), host().talkRoomName),
						null);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						activity.getString(R.string.ring_bell_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								ringTheBell();
							}
						});
				alertDialog.show();
				break;	
			default:
				break;
			}
		}

		/**
		 * 相手ユーザーのベルを鳴らします。
		 * 
		 * */
		private void ringTheBell() {
			final FriendsAccountActivity host = host();
			// Without a live socket the bell is not sent and only a toast is shown.
			if (!IOSocketManager.getInstance().isConnected()) {
				Toast.makeText(activity,"sorry! disconnect server.",Toast.LENGTH_LONG).show();
			} else {
				// The loading dialog stays up until the reply listener, a JSON failure or
				// onDestroy dismisses it.
				showDialog();
				JSONObject params = new JSONObject();
				try {
					params.put("artist_id", MATConfig.ARTIST_ID);
					params.put("sender_id", MATConfig.USER_ID);
					params.put("sender_name", accountTopRes.getLogin_user_name());
					params.put("room_name", host.talkRoomName);
					params.put("room_id", host.talkRoomId);
					params.put("action", "user_call");
					params.put("recipient_id", host.profileUserId);
					params.put("recipient_name", accountTopRes.getUser_name());
				} catch (JSONException e) {
					e.printStackTrace();
					dismissDialog();
					// Returning here means no request is emitted with a partly filled object.
					return;
				}
				Socket mSocket = IOSocketManager.getInstance().getSocket();
				// Reads the reply arguments by position, so the reply must carry at least three;
				// the first two checks below decide which dialog appears.
				Emitter.Listener errListener = new Emitter.Listener() {
					@Override
					public void call(final Object... args) {
						MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>user_ring_the_bell_resp");
						dismissDialog();
						int index = 0;

						for (Object object : args) {
							if (object != null) {
								MATLog.d(Valnovel_Test_P2.TAG, "args[" + index + "] = "
										+ object.toString());
							}
							index++;
						}
						// Only the third argument set means an error, shown with that text.
						if(args[0] == null && args[1] == null && args[2] != null){
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MATAlertDialog.showAlertDialog(
													activity,
													String.format(
															getString(R.string.ring_bell_error),
															args[2].toString()), null);
								}
							});
						}else if(args[1] != null){
							// A second argument is the ring count; it must be integer text for
							// parseInt, and 0 shows the not-rung dialog with the third argument,
							// any other count the after dialog.
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_RING_THE_BELL);
							// Dialogs are posted with runOnUiThread so they are shown on the UI
							// thread, whatever thread delivers the reply.
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int ringCount = Integer.parseInt(args[1].toString());
									if (ringCount == 0) {
										MATAlertDialog.showAlertDialog(
												activity,
												String.format(
														getString(R.string.ring_bell_not),
														args[2].toString()),
												getString(R.string.ring_bell_not_title));
									} else {
										MATAlertDialog.showAlertDialog(
												activity,
												String.format(
														getString(R.string.ring_bell_after),
														args[1].toString()), null);
									}
								}
							});
							
						}else{
							// With no count and no error text the bell sound plays without a
							// dialog.
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_RING_THE_BELL);
						}
					}
				};
				// The one-time listener is registered before the emit so the reply cannot arrive
				// with no listener, and it is removed after one reply so repeated rings do not
				// stack handlers.
				mSocket.once("user_ring_the_bell_resp", errListener);
				mSocket.emit("user_ring_the_bell", params);
			}
		}

		private void showDialog() {
			// Created lazily, since dismissDialog drops the instance each time.
			if (null == dialog) {
				dialog = new MATLoading(activity);
			}

			if (null != dialog && !dialog.isShowing()) {
				dialog.show();
			}
		}

		protected void dismissDialog() {
			if (null != dialog) {
				dialog.dismiss();
				// Clearing the field makes the next showDialog build a new dialog rather than
				// reuse a dismissed one.
				dialog = null;
			}
		}
		
		AccountTopResponse accountTopRes = null;
		
		private void parseResult(String value){
			// If Gson yields null, nothing below runs and the screen keeps its defaults.
			accountTopRes = GsonUtils.string2Obj(value, AccountTopResponse.class);
			if(null != accountTopRes){
				host().title.setText(accountTopRes.getUser_name());
				// A non-empty list replaces the pager's photos; an empty list hides the whole
				// pager area instead.
				if(accountTopRes.getPhoto_list().size() > 0){
					images.clear();
					images.addAll(accountTopRes.getPhoto_list());
					adapter.notifyDataSetChanged();
				}else{
					viewPagerLayout.setVisibility(View.GONE);
				}
				
				levels[0] = accountTopRes.getLevel().getUser_purchase_level();
				levels[1] = accountTopRes.getLevel().getUser_like_level();
				levels[2] = accountTopRes.getLevel().getUser_shake_level();
				levels[3] = accountTopRes.getLevel().getUser_talk_level();
				levels[4] = accountTopRes.getLevel().getUser_share_level();
				
				// Totals use grouping with no decimals, so in a locale with comma grouping 1234567
				// becomes "1,234,567" and 12 purchase days becomes "12day".
				totals[0] =  formater.format(accountTopRes.getTotal().getUser_purchase_days())+"day";
				totals[1] = String.valueOf(formater.format(accountTopRes.getTotal().getUser_like_total()));
				totals[2] = String.valueOf(formater.format(accountTopRes.getTotal().getUser_shake_total()));
				totals[3] = String.valueOf(formater.format(accountTopRes.getTotal().getUser_talk_total()));
				totals[4] = String.valueOf(formater.format(accountTopRes.getTotal().getUser_share_total()));
				
				mPolygonInPentagon.setInnerTopValues(levels);
				mPolygonInPentagon.setCounts(totals);
				initBarGraph(levels);
				
				// Only the string "1" counts as paid; null or any other value gets the gray look.
				if(null != accountTopRes.getIs_pay() && accountTopRes.getIs_pay().equals("1")){
					mMemberView.setTextColor(Color.BLACK);
					mMemberView.setBackgroundResource(R.drawable.account_top_fire_icon);
				}else{
					mMemberView.setTextColor(Color.GRAY);
					mMemberView.setBackgroundResource(R.drawable.account_top_gray_fire_icon);
				}
			}
		}
		
		private String roomId = null;
		
		private void inflateViewData(){
			if(null != accountTopRes){
				
				imageLoader.displayImage(accountTopRes.getIcon(), iconView);
				userNameView.setText(accountTopRes.getUser_name());
				descriptionView.setText(accountTopRes.getDescription());
				
				
				artistHeadIv.setImageUrl(accountTopRes.getOther_artist_image());
				artistHeadIv.start();
				artistNameTv.setText(accountTopRes.getOther_artist_name());
				
				artistHeadIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The artist id is compared as a string with this app's ARTIST_ID: equal
						// opens the in-app profile page, otherwise the other artist's detail
						// screen.
						if(accountTopRes.getOther_artist_id().equals(String.valueOf(MATConfig.ARTIST_ID))){
							// Stashing this fragment lets dealBackClicked bring it back with its
							// loaded data.
							host().friendFrament = FriendFragment.this;
							ProfileTopFragment topFrament = new ProfileTopFragment();
							host().replaceContent(R.id.back_container, topFrament);
							host().title.setText(R.string.profile_top_title);
						}else{
							Intent i = new Intent();
							i.setClass(activity,ArtistFriendsDetailsActivity.class);
							i.putExtra("friend_id", accountTopRes.getOther_artist_id());
							activity.startActivity(i);
						}
					}
				});
				
				ArrayList<AccountTopResponse.Room> roomIds = accountTopRes.getUser_valid_room_ids();
				// Only the first valid room is used, for both the label and the roomId that
				// onClick opens.
				if(null != roomIds && !roomIds.isEmpty()){
					contentView.findViewById(R.id.friend_account_bottom_layout).setVisibility(View.VISIBLE);
					roomView.setVisibility(View.VISIBLE);
					roomView.setOnClickListener(this);
					roomView.setText(roomIds.get(0).getRoom_name());
					roomId = roomIds.get(0).getRoom_id();
					contentView.findViewById(R.id.account_room_line).setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * 画像のピカーの設定
		 */
		private class ImagePagerAdapter extends PagerAdapter {

			/**
			 * Built from the fragment's activity when the adapter is created in initComponents, so
			 * the fragment must be attached by then.
			 */
			private LayoutInflater inflater = FriendFragment.this.activity.getLayoutInflater();

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public int getCount() {
				return images.size();
			}
			
			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager drop and rebuild every page on
				// notifyDataSetChanged, so a new photo list replaces the old views.
				return POSITION_NONE;
			}

	

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public Object instantiateItem(ViewGroup view, int position) {
				// Each page is inflated afresh, and destroyItem removes it from the pager when it
				// leaves.
				View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
				imageLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
				final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
				// Shows the small no-image drawable while loading; the spinner runs from load
				// start until completion or failure.
				imageLoader.displayImage(images.get(position).getPhoto_url(), imageView,
						ImageLoadUtil.getDisplayImageOptions(R.drawable.no_image_small,false,true,new SimpleBitmapDisplayer()),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// The toast text comes from the failure type; a type not listed
								// leaves it null.
								String message = null;
								switch (failReason.getType()) {
								case IO_ERROR:
									message = "Input/Output error";
									break;
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error";
									break;
								case UNKNOWN:
									message = "Unknown error";
									break;
								default:
									break;
								}
								Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});

				((ViewPager) view).addView(imageLayout, 0);
				return imageLayout;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key returned by instantiateItem is the page view itself.
				return view.equals(object);
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Nothing is saved, so restoreState has nothing to restore and pages come back
				// from the images list.
				return null;
			}

			@Override
			public void startUpdate(View container) {
			}
		}
	}
}
