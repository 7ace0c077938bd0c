/*
 * Builds the account page: profile, coin balance, membership prompt, joined chat room and a pager
 * of up to five profile photos over a blurred header image. onCreateView inflates the layout,
 * wires the views in initComponents and starts a DataLoader with the user token. The handler
 * receives the response; parseResult fills the room button and the images list, then
 * inflateViewData fills the profile, coins and membership texts. The images list backs
 * ImagePagerAdapter and is shared with the upload listener, removePager and the arrow and trash
 * clicks, which all keep currentIndex and the arrow visibility in step with it.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.dto.UserPhotoDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment.TelSetType;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.AccountTopResponse;
import jp.valnovel.android.hsb.response.AccountTopResponse.Room;
import jp.valnovel.android.hsb.response.PhotoUploadResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SelectPictureTool;
import jp.valnovel.android.hsb.util.SelectPictureTool.UploadListener;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.RoundedLoadImageView;
import jp.valnovel.android.hsb.view.SelectImagePopupWindow;
import jp.valnovel.android.hsb.view.SelectImageView;

/**
 * Handles the title-bar, ranking, room, coin, member, arrow and trash clicks in one switch keyed
 * on view id.
 */
public class AccountTopFragment extends BaseFragment implements
		OnClickListener {
	public static final String ACCOUN_FIRST_LOGIN = "AccountFirstLogin";
	private LinearLayout roomBtn;
	private TextView userNameView;
	private TextView coinsTv;
	private TextView profileView;
	private DTextView descriptionView;
	private ImageView trashIv;
	private TextView memberButton;
	private TextView MmemberText;
	private LinearLayout MmemberLayout;

	private RoundedLoadImageView iconView;
	private TextView roomName;
	/**
	 * Null until a response lists a valid room, so a room button click does nothing before data
	 * arrives.
	 */
	private String roomId = null;
	private ImageView selectLeftIv;
	private ImageView selectRightIv;
	private ViewPager pager;
	private View contentView;
	private SelectPictureTool uploadImagesTool = null;

	/**
	 * The last entry has an empty photo_url whenever fewer than MAX_SIZE photos exist; that entry
	 * is the add-photo page.
	 */
	private ArrayList<UserPhotoDetail> images;
	private ImagePagerAdapter adapter;
	/**
	 * Counts pager slots, including the add-photo slot, so at most five pages are shown.
	 */
	private final int MAX_SIZE = 5;
	/**
	 * Groups thousands, so a balance of 12345 is shown as 12,345.
	 */
	private NumberFormat formater = new DecimalFormat("###,###");
	/**
	 * Index of the page on screen, kept in step by onPageSelected and by the arrow clicks, and
	 * used by the trash and delete actions.
	 */
	int currentIndex = 0;
	/**
	 * Stays -1 until inflateViewData stores the loaded balance, which gates the get-coin click.
	 */
	private int coin = -1;

	/**
	 * Set when the room chat is opened so that onResume reloads the account data on return.
	 */
	private boolean refresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default tool for adding a new photo; its listener inserts the uploaded photo locally
		// instead of reloading the whole page.
		uploadImagesTool = new SelectPictureTool(activity,
				"account/upload_photo");
		uploadImagesTool.setUploadListen(new UploadListener() {

			@Override
			public void onUploadSuccess(String result, String localPath) {
				PhotoUploadResponse uploadRes = GsonUtils.string2Obj(result,
						PhotoUploadResponse.class);
				String url = uploadRes.getPhoto_url();
				// A response without a URL leaves the list and pager unchanged.
				if (url != null && !url.isEmpty()) {
					UserPhotoDetail photo = new UserPhotoDetail();
					photo.setPhoto_id(uploadRes.getPhoto_id());
					photo.setPhoto_url(url);
					// With four photos plus the add slot (size 5), the add slot at index 4 is
					// replaced, leaving five photos and no add page.
					if (images.size() == MAX_SIZE) {
						images.set(4, photo);
					} else {
						// Otherwise the photo goes just before the add slot, e.g. size 3 inserts
						// at index 2 and the add slot moves to index 3.
						images.add(images.size() - 1, photo);
					}

					adapter.notifyDataSetChanged();

					// Arrows are set for the full-list case, for two or fewer pages and for pages
					// in between.
					if (MAX_SIZE == images.size()) {
						trashIv.setVisibility(View.GONE);
						selectLeftIv.setVisibility(View.VISIBLE);
						selectRightIv.setVisibility(View.GONE);
					} else if (images.size() <= 2) {
						selectLeftIv.setVisibility(View.GONE);
						selectRightIv.setVisibility(View.VISIBLE);
					} else {
						selectLeftIv.setVisibility(View.VISIBLE);
						selectRightIv.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		((MainActivity) activity).setPhotoTool(null);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.account_top_fragment_layout,
				container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponents();
		DataLoader dataLoader = new DataLoader(activity,
				MATConfig.ACCOUNT_TOP, handler);
		dataLoader.execute(getUserTokenInfo());

		// The tutorial is shown only on the first visit; the stored flag is then set false so
		// later openings skip it.
		if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_account", true)) {
			TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.UESR_FIREST_OPEN);
			DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_account", false);
		}
		return contentView;
	}

	private int[] getRandomVaules() {
		int[] values = new int[5];
		for (int i = 0; i < 5; i++) {
			values[i] = new Random().nextInt(6);
			if (values[i] == 0) {
				values[i] = 1;
			}
		}
		return values;
	}

	private void initComponents() {
		contentView.findViewById(R.id.account_title_bar).setBackgroundColor(
				ThemeHelper.getInstance().getHeaderBgColor());

		TextView titleText = (TextView) contentView
				.findViewById(R.id.title_text);
		titleText.setText(R.string.account_top_title);
		int color = ThemeHelper.getInstance().getHeaderBgColor();
		// Title text is black on a white header and white on any other header colour, so it stays
		// readable.
		if (color == Color.parseColor("#ffffff")) {
			titleText.setTextColor(Color.BLACK);
		} else {
			titleText.setTextColor(Color.WHITE);
		}

		ImageView rightBtn1 = (ImageView) contentView
				.findViewById(R.id.title_right1);
		ImageView rightBtn2 = (ImageView) contentView
				.findViewById(R.id.title_right2);
		ImageView backBtn = (ImageView) contentView
				.findViewById(R.id.title_back);
		rightBtn2.setImageResource(ThemeHelper.getInstance().getRankingIcon());
		rightBtn1.setImageResource(ThemeHelper.getInstance().getEditIcon());
		backBtn.setImageResource(ThemeHelper.getInstance().getMenuIcon());
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HSBSoundPool.INSTANCE.play(
						HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
				activity.onBackPressed();
			}
		});

		rightBtn2.setOnClickListener(this);
		rightBtn1.setOnClickListener(this);

		final ImageView topImage = (ImageView) contentView.findViewById(R.id.account_top_background);
		ImageLoader.getInstance().displayImage(MATConfig.TOP_IMAGE_URL,
				topImage, ImageLoadUtil.mDisplayOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						MATLog.d("PickupActivity", "onLoadingStarted");
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						MATLog.d("PickupActivity", "onLoadingFailed");
					}

					// The loaded header image is replaced by a blurred copy with radius 25.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						MATLog.d("PickupActivity", "onLoadingComplete");

						topImage.setImageBitmap(BitmapUtil.blurBitmap(activity,
								loadedImage, 25.0f));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						MATLog.d("PickupActivity", "onLoadingCancelled");
						// On cancel, whatever bitmap is already in the view is blurred, provided
						// the drawable exists; the cast expects a BitmapDrawable.
						if (topImage.getDrawable() != null) {
							topImage.setImageBitmap(BitmapUtil.blurBitmap(
									activity, ((BitmapDrawable) topImage
											.getDrawable()).getBitmap(), 25.0f));
						}
					}
				});

		MmemberText = (TextView) contentView
				.findViewById(R.id.account_top_memeber_surplus);
		MmemberLayout = (LinearLayout) contentView
				.findViewById(R.id.account_mmember_layout);

		roomBtn = (LinearLayout) contentView
				.findViewById(R.id.account_top_room_btn);
		roomName = (TextView) contentView
				.findViewById(R.id.account_top_room_name);
		contentView.findViewById(R.id.account_top_ranking_btn).setOnClickListener(this);

		// Initialize and setup pager
		images = new ArrayList<UserPhotoDetail>();
		adapter = new ImagePagerAdapter();

		pager = (ViewPager) contentView.findViewById(R.id.account_pager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentIndex);
		// Placed before the arrow views are looked up, but it only fires on later page changes,
		// after both arrow fields are set.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;

				int size = images.size();
				// Shows only the arrows that lead somewhere: with three pages, page 0 shows only
				// right, page 2 only left and page 1 both; one page shows neither.
				if (size > 1) {
					if (currentIndex == 0) {
						selectLeftIv.setVisibility(View.GONE);
						selectRightIv.setVisibility(View.VISIBLE);
					} else if (currentIndex == size - 1) {
						selectLeftIv.setVisibility(View.VISIBLE);
						selectRightIv.setVisibility(View.GONE);
					} else {
						selectLeftIv.setVisibility(View.VISIBLE);
						selectRightIv.setVisibility(View.VISIBLE);
					}
				} else {
					selectLeftIv.setVisibility(View.GONE);
					selectRightIv.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		selectLeftIv = (ImageView) contentView.findViewById(R.id.left_arrow);
		selectRightIv = (ImageView) contentView.findViewById(R.id.right_arrow);
		selectLeftIv.setOnClickListener(this);
		selectRightIv.setOnClickListener(this);

		// Arrows and trash start hidden until parseResult or a page change knows how many pages
		// exist.
		selectLeftIv.setVisibility(View.GONE);
		selectRightIv.setVisibility(View.GONE);

		// Initialize and setup trash button
		trashIv = (ImageView) contentView.findViewById(R.id.account_trash);
		trashIv.setVisibility(View.GONE);
		trashIv.setOnClickListener(this);

		iconView = (RoundedLoadImageView) contentView
				.findViewById(R.id.account_top_icon_img);

		userNameView = (TextView) contentView
				.findViewById(R.id.account_top_username_text_view);
		profileView = (TextView) contentView
				.findViewById(R.id.account_top_profile_text_view);
		coinsTv = (TextView) contentView
				.findViewById(R.id.account_top_coins_count_text_view);

		contentView.findViewById(R.id.account_get_coin).setOnClickListener(this);

		// Posted so the view has been laid out and getHeight returns its real height.
		coinsTv.post(new Runnable() {
			@Override
			public void run() {
				int viewHeight = coinsTv.getHeight();
				// The gradient runs vertically from one sixth to four sixths of the height, e.g.
				// 10 to 40 pixels for a 60-pixel view, and CLAMP holds the end colours outside
				// that band.
				Shader textShader = new LinearGradient(
						0, viewHeight/6, 
						0, 4*viewHeight/6,
						new int[] { 0xFF35CF8C, 0xFF0743CF, 0xFF2D85D9, 0xFFDC2256 }, 
						null, TileMode.CLAMP);
				coinsTv.getPaint().setShader(textShader);
				coinsTv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/HiraKakuProW3.ttf"));
			}
		});

		descriptionView = (DTextView) contentView.findViewById(R.id.account_top_description_text_view);
		descriptionView.setMovementMethod(new ScrollingMovementMethod());
		
        //Scrollview 和 textview 冲突
        final ScrollView sv = (ScrollView)contentView.findViewById(R.id.scrollview);
        // Touches on the ScrollView let its parent intercept again, undoing the request made by
        // the description view.
        sv.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		            sv.getParent().requestDisallowInterceptTouchEvent(false);
		            return false;
			}
		});
        
        // While the description is touched, its ancestors are asked not to intercept, so the text
        // scrolls on its own instead of moving the outer ScrollView.
        descriptionView.setOnTouchListener(new OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) {
                    descriptionView.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
            } 
        }); 

		// The profile view is shown only when payStatus is 1.
		if (MATConfig.payStatus == 1) {
			profileView.setVisibility(View.VISIBLE);
		} else {
			profileView.setVisibility(View.GONE);
		}
		memberButton = (TextView) contentView
				.findViewById(R.id.account_top_memeber_button);
		memberButton.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading so that a later resume does not fetch again.
		if (refresh) {
			refresh = false;
			DataLoader dataLoader = new DataLoader(activity,
					MATConfig.ACCOUNT_TOP, handler);
			dataLoader.execute(getUserTokenInfo());
		}

	}

	@Override
	public void onClick(View v) {
		// Stays -1 unless the stored certify status text is non-empty, which must then be numeric
		// for parseInt.
		int user_certify_status = -1;
		switch (v.getId()) {
		case R.id.title_right1:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Replaces this fragment and adds the step to the back stack so Back returns to the
			// account page.
			Fragment settingFragment = new AccountSettingFragment();
			FragmentTransaction trans = getActivity()
					.getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.main_content_area, settingFragment);
			trans.addToBackStack(null);
			trans.commit();
			break;
		case R.id.account_top_ranking_btn:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			Fragment rankingFragment = new RankingFragment();
			// jumpFragment adds the ranking page over this one instead of replacing it.
			jumpFragment(rankingFragment);
			break;
		case R.id.account_top_room_btn:
			if (roomId != null) {
				refresh = true;
				Intent i = new Intent();
				i.setClass(activity, RoomChatActivity.class);
				i.putExtra("chat_room_id", roomId);
				// The owner id is the current user's id prefixed with "user_".
				i.putExtra("chat_room_owner_id", "user_" + MATConfig.USER_ID);
				activity.startActivity(i);
			}
			break;
		case R.id.account_get_coin:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Purchase opens only after the balance has been loaded, since coin is -1 until then.
			if (coin > -1) {
				Fragment accountPurchaseFragment = new AccountPurchaseFragment();

				FragmentTransaction trans1 = getActivity()
						.getSupportFragmentManager().beginTransaction();
				trans1.replace(R.id.main_content_area,
						accountPurchaseFragment, "AccountPurchaseFragment");
				trans1.addToBackStack(null);
				trans1.commit();
			}
			break;
		case R.id.account_top_memeber_button:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);

			if (!TextUtils.isEmpty(MATConfig.user_certify_status)) {
				user_certify_status = Integer
						.parseInt(MATConfig.user_certify_status);
			}

			Fragment memberFragment = null;

			// Certified users who are not paying open the member page; uncertified non-paying
			// users open phone registration; when payStatus is 1 no fragment is chosen and nothing
			// opens.
			if (user_certify_status == 1 && MATConfig.payStatus != 1) {//已经认证
				memberFragment = new AccountMemberFragment();
			} else if (user_certify_status == 1 && MATConfig.payStatus == 1) {
				
			} else if (user_certify_status != 1 && MATConfig.payStatus != 1) {
				memberFragment = new SetPhoneNumberFragment(TelSetType.APP_REGIST);
			} else if (user_certify_status != 1 && MATConfig.payStatus == 1) {
				
			}
			if (memberFragment != null) {
				FragmentTransaction memberTrans = getActivity()
						.getSupportFragmentManager().beginTransaction();
				memberTrans.replace(R.id.main_content_area,
						memberFragment, "account_member_fragment");
				memberTrans.addToBackStack(null);
				memberTrans.commit();
			}
			break;
		case R.id.left_arrow:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Moves one page left and animates; at page 0 nothing happens.
			if (currentIndex > 0) {
				currentIndex--;
				pager.setCurrentItem(currentIndex, true);
			}
			break;
		case R.id.right_arrow:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Moves one page right only while a later page exists.
			if (currentIndex < images.size() - 1) {
				currentIndex++;
				pager.setCurrentItem(currentIndex, true);
			}
			break;
		case R.id.account_trash:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Deletes the photo on the current page; the list changes only after the server
			// replies OK.
			askRemoveApi(images.get(currentIndex).getPhoto_id());
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the remove_photo reply and drops the page only when the status equals STATUS_OK.
	 */
	private class RemoveImageListener implements ResponseListener {

		@Override
		public void onResponse(String result) {
			MATLog.d(Valnovel_Test_P2.TAG, result);
			Response res = GsonUtils.string2Obj(result, Response.class);
			if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
				removePager();
			}
		}
	};

	private void askRemoveApi(String photoId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("photo_id", photoId);
		// Passes the photo id to account/remove_photo through the activity; RemoveImageListener
		// handles the reply.
		activity.getData(new RemoveImageListener(), "account/remove_photo",
				param, true);
	}

	/**
	 * Drops the page at currentIndex and restores the add-photo slot when the list was full of
	 * photos.
	 */
	private void removePager() {
		if (!images.isEmpty()) {
			images.remove(currentIndex);
			// Runs only when the list had MAX_SIZE entries: with five photos, deleting one leaves
			// four, the last has a URL, so an empty add slot is appended and the size returns to
			// 5.
			if (MAX_SIZE == images.size() + 1) {
				UserPhotoDetail photo1 = images.get(images.size() - 1);
				if (!photo1.getPhoto_url().equals("")) {
					UserPhotoDetail photo = new UserPhotoDetail();
					photo.setPhoto_url("");
					images.add(photo);
				}
			}
			// A single remaining page is the add slot, so trash and both arrows are hidden.
			if (images.size() == 1) {
				trashIv.setVisibility(View.GONE);
				selectLeftIv.setVisibility(View.GONE);
				selectRightIv.setVisibility(View.GONE);
			} else if (currentIndex == 0) {
				selectLeftIv.setVisibility(View.GONE);
				selectRightIv.setVisibility(View.VISIBLE);
			} else {
				selectLeftIv.setVisibility(View.VISIBLE);
				selectRightIv.setVisibility(View.VISIBLE);
			}

			adapter.notifyDataSetChanged();
		}
	}

	private void jumpFragment(Fragment fragment) {
		jumpFragment(fragment, null);
	}

	/**
	 * Uses add rather than replace, so this fragment stays underneath and Back pops the added one.
	 */
	private void jumpFragment(Fragment fragment, String tag) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (tag == null) {
			trans.add(R.id.main_content_area, fragment);
		} else {
			trans.add(R.id.main_content_area, fragment, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Receives the DataLoader result on the main thread; parseResult must run first because
	 * inflateViewData reads the accountTopRes it stores.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Failures, null results and empty text leave the screen as it was.
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				parseResult(String.valueOf(msg.obj));

				inflateViewData();
			}
		}
	};

	/**
	 * Builds one page per images entry; an empty URL gives the add-photo page, any other a photo
	 * page with a long-press menu.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public ImagePagerAdapter() {
			inflater = activity.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		// Recreate every page whenever the data set changes
		@Override
		public int getItemPosition(Object object) {
			// Because inserts and removals shift every later index, returning POSITION_NONE makes
			// the pager drop the old pages and build them again from images.
			return POSITION_NONE;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			imageLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 取消硬件加速
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			// The add-photo page: a click fills the upload tool's user parameters, opens its
			// picker dialog and registers it with MainActivity.
			if (images.get(position).getPhoto_url().isEmpty()) {
				imageView.setScaleType(ScaleType.CENTER);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						 HashMap<String, String> param = new HashMap<String, String>();
						 param.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
						 param.put("user_id", MATConfig.USER_ID);
						 param.put("user_token", MATConfig.USER_TOKEN);
						uploadImagesTool.setParam(param);
						uploadImagesTool.createDialog(null);
						uploadImagesTool
								.setRelativePath("account/upload_photo");
						((MainActivity) activity)
								.setPhotoTool(uploadImagesTool);
					}

				});
			} else {
				// A long press on a real photo opens the album, camera and delete menu for that
				// photo.
				imageView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						showSelectImagePopup(arg0, position, images.get(position).getPhoto_id());
						return false;
					}
				});

				// The spinner shows while the photo loads and hides on success or failure.
				imageLoader.displayImage(
						images.get(position).getPhoto_url(), imageView,
						ImageLoadUtil.getDisplayImageOptions(
								R.drawable.no_image_small, true, false,
								new SimpleBitmapDisplayer()),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Each listed failure type gives a short toast text before the
								// spinner is hidden.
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
								}
								Toast.makeText(activity, message,
										Toast.LENGTH_SHORT).show();

								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});
			}

			((ViewPager) view).addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Menu choices are sent as what: 0 picks from the album, 1 takes a camera shot, 2 deletes.
		 */
		private void showSelectImagePopup(View view, int position, final String photoId) {// 显示选择图片popwindow
			SelectImagePopupWindow.showSelectImagePopup(view, new SelectImageView(activity, new Messageable() {
				
				@Override
				public void sendMessage(int what) {
					// The camera file name is the current date's hash code plus ".jpg".
					String photoName= String.valueOf(new Date().hashCode()).concat(".jpg");
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("photo_id", photoId);
					// A new tool posts to account/update_photo with this photo_id and replaces the
					// shared uploadImagesTool field.
					uploadImagesTool = new SelectPictureTool(activity, "account/update_photo");
					uploadImagesTool.setParam(param);
					
					((MainActivity) activity)
							.setPhotoTool(uploadImagesTool);
					uploadImagesTool.setUploadListen(new UploadListener() {

						@Override
						public void onUploadSuccess(String result, String localPath) {
							
							// After a replaced photo uploads, the whole account page is reloaded
							// rather than patched locally.
							DataLoader dataLoader = new DataLoader(activity,
									MATConfig.ACCOUNT_TOP, handler);
							dataLoader.execute(getUserTokenInfo());
							
						}
					});
					
					switch (what) {
					case 0:
						uploadImagesTool.selectFromAlbum(0);
						break;
					case 1:
						uploadImagesTool.setPhotoName(photoName);
						uploadImagesTool.selectFromCamera(1, photoName);
						break;
					case 2:
						// Deletes the photo on the current page through the same remove_photo call
						// as the trash button.
						askRemoveApi(images.get(currentIndex).getPhoto_id());
						break;
					default:
						break;
					}
				}
			}));
		}
	}

	/**
	 * Stores the parsed response, updates the global email, the room button and the images list,
	 * then refreshes the pager.
	 */
	private void parseResult(String value) {
		accountTopRes = GsonUtils.string2Obj(value,
				AccountTopResponse.class);
		MATConfig.USER_EMAIL = accountTopRes.getUser_email();
		ArrayList<Room> roomIds = accountTopRes.getUser_valid_room_ids();
		// Only the first valid room is shown and opened by the room button.
		if (roomIds != null && !roomIds.isEmpty()) {
			roomBtn.setVisibility(View.VISIBLE);
			roomBtn.setOnClickListener(this);
			roomName.setText(roomIds.get(0).getRoom_name());
			roomId = roomIds.get(0).getRoom_id();
		} else {
			roomBtn.setVisibility(View.GONE);
		}

		images.clear();
		images.addAll(accountTopRes.getPhoto_list());
		// Fewer than five photos gets the empty add-photo slot appended; with two photos the pager
		// then has three pages.
		if (images.size() < 5) {
			UserPhotoDetail photo = new UserPhotoDetail();
			photo.setPhoto_url("");
			images.add(photo);
		}
		adapter.notifyDataSetChanged();
		// With more than one page the view opens on the first, so only the right arrow is shown.
		if (images.size() > 1) {
			selectLeftIv.setVisibility(View.GONE);
			selectRightIv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Filled by parseResult and read by inflateViewData; null until the first successful load.
	 */
	AccountTopResponse accountTopRes = null;

	/**
	 * Fills the icon, name, coin balance, description and the membership prompt from the stored
	 * response.
	 */
	private void inflateViewData() {
		if (accountTopRes != null) {
			iconView.setImageUrl(accountTopRes.getIcon());
			iconView.start(ImageLoadUtil.getDisplayImageOptions(
					R.drawable.user_header_144, true, true,
					new SimpleBitmapDisplayer()));

			userNameView.setText(accountTopRes.getUser_name());
			// Storing the balance here enables the get-coin click.
			coin = accountTopRes.getTotal().getUser_coin_total();
			// The balance is grouped by the formatter and wrapped in italic tags for
			// Html.fromHtml.
			coinsTv.setText(Html.fromHtml("<i>" + formater.format(coin)
					+ " </i>"));
			descriptionView.setText(accountTopRes.getDescription());
			int user_certify_status;
			if (TextUtils.isEmpty(MATConfig.user_certify_status)) {
				user_certify_status = -1;
			} else {
				user_certify_status = Integer
						.parseInt(MATConfig.user_certify_status);
			}
			// Certified non-paying users see the join prompt with "xx" in the text replaced by
			// freeTime; paying users see no prompt; uncertified non-paying users see the phone
			// certify prompt.
			if (user_certify_status == 1 && MATConfig.payStatus != 1) {
				memberButton.setText(R.string.join_m_member);
				MmemberText.setText(MmemberText.getResources()
						.getString(R.string.try_m_member)
						.replace("xx",
								new StringBuilder(MATConfig.freeTime + "")
										.toString()));
				MmemberLayout.setVisibility(View.VISIBLE);

				// With no free time the text is made INVISIBLE, so it keeps its space in the
				// layout.
				if (MATConfig.freeTime == 0) {
					MmemberText.setVisibility(View.INVISIBLE);
				}
			} else if (user_certify_status == 1 && MATConfig.payStatus == 1) {

				MmemberLayout.setVisibility(View.GONE);
			} else if (user_certify_status != 1 && MATConfig.payStatus != 1) {
				memberButton.setText(R.string.tel_certify);
				MmemberText.setText(R.string.tel_certify_x_day);
				MmemberLayout.setVisibility(View.VISIBLE);
			} else if (user_certify_status != 1 && MATConfig.payStatus == 1) {
				MmemberLayout.setVisibility(View.GONE);
			}
		}
	}

}
