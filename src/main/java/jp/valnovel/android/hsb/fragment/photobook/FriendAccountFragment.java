/*
 * Shows another user's profile: a photo pager, icon, name, coin count, description, paid status
 * and five activity scores drawn both as a pentagon chart and as bar images. The profile user id
 * comes in through the constructor; onCreateView wires the views and requests account/user_profile
 * with the token and that id. The handler turns the JSON reply into an AccountTopResponse with
 * Gson; parseResult spreads it into the images list, the levels and totals arrays and the chart
 * views, and inflateViewData fills the header views. Tapping the chart swaps it for the bar graph
 * and back, and the arrows page through the photos.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.UserPhotoDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.AccountTopResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.PolygonInPentagonView;

public class FriendAccountFragment extends BaseFragment implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_res_id = R.string.account_top_title;
	}

	/**
	 * Reads images directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	ImagePagerAdapter adapter;
	private ViewPager pager;
	private RelativeLayout viewPagerLayout;
	private View contentView;
	private ImageView iconView;
	private DTextView userNameView, profileView, coinsTv;
	private DTextView descriptionView;

	private PolygonInPentagonView mPolygonInPentagon;
	private RelativeLayout barGraphLayout;
	private ImageView selectLeftIv;
	private ImageView selectRightIv;
	private TextView ringTextView;
	/**
	 * Bar order matches levels: purchase, like, shake, talk, share.
	 */
	private int[] barGraphIds = { R.id.member_bar, R.id.like_bar, R.id.shake_bar, R.id.talk_bar, R.id.share_bar };
	/**
	 * Six images cover score levels 0 to 5; a level is used directly as an index here.
	 */
	private int[] barGraphImageIds = { R.drawable.score_0, R.drawable.score_1, R.drawable.score_2, R.drawable.score_3,
			R.drawable.score_4, R.drawable.score_5 };
	/**
	 * Five formatted counts shown by the pentagon chart, in the same order as barGraphIds.
	 */
	private String[] totals = new String[5];
	private int[] levels = new int[5];
	private ArrayList<UserPhotoDetail> images;
	/**
	 * Groups thousands with commas, so 1234567 becomes "1,234,567".
	 */
	private NumberFormat formater = new DecimalFormat("###,###");
	/**
	 * Tracks the shown page; onPageSelected updates it on swipes, and the arrow clicks update it
	 * before moving the pager.
	 */
	int currentIndex = 0;
	String profileUserId;

	/**
	 * The id is appended to the profile request so the server returns that user's data.
	 */
	public FriendAccountFragment(String profileUserId) {
		this.profileUserId = profileUserId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.friends_account_top_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponents();
		DataLoader dataLoader = new DataLoader(activity, MATConfig.URL + "account/user_profile", handler);
		dataLoader.execute(getUserTokenInfo() + "&profile_user_id=" + profileUserId);
		return contentView;
	}

	private void initComponents() {
		viewPagerLayout = (RelativeLayout) contentView.findViewById(R.id.account_viewpage_layout);
		// The list must exist before the adapter is attached, since getCount reads its size.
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

		selectLeftIv = (ImageView) contentView.findViewById(R.id.left_arrow);
		selectRightIv = (ImageView) contentView.findViewById(R.id.right_arrow);
		selectLeftIv.setOnClickListener(this);
		selectRightIv.setOnClickListener(this);

		mPolygonInPentagon = (PolygonInPentagonView) contentView.findViewById(R.id.polygon);
		mPolygonInPentagon.setOnClickListener(this);
		barGraphLayout = (RelativeLayout) contentView.findViewById(R.id.bar_graph_layout);
		barGraphLayout.setOnClickListener(this);

		iconView = (ImageView) contentView.findViewById(R.id.account_top_icon_img);
		userNameView = (DTextView) contentView.findViewById(R.id.account_top_username_text_view);
		profileView = (DTextView) contentView.findViewById(R.id.account_top_profile_text_view);
		coinsTv = (DTextView) contentView.findViewById(R.id.account_top_coins_count_text_view);
		descriptionView = (DTextView) contentView.findViewById(R.id.account_top_description_text_view);
		// Starts as the gray unpaid style; parseResult switches to black with the colored icon
		// when is_pay is "1".
		profileView.setTextColor(Color.GRAY);
		profileView.setBackgroundResource(R.drawable.account_top_gray_fire_icon);

		ringTextView = (DTextView) contentView.findViewById(R.id.account_ring_tv);
		ringTextView.setVisibility(View.VISIBLE);

		ringTextView.setOnClickListener(this);

	}

	/**
	 * Each value must be between 0 and 5 to index barGraphImageIds, and values needs at least as
	 * many entries as barGraphIds.
	 */
	private void initBarGraph(int[] values) {
		for (int i = 0; i < barGraphIds.length; i++) {
			((ImageView) contentView.findViewById(barGraphIds[i])).setImageResource(barGraphImageIds[values[i]]);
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
			// Stops at the first page; currentIndex never goes below 0.
			if (currentIndex > 0) {
				currentIndex--;
				pager.setCurrentItem(currentIndex, true);
			}
			break;
		case R.id.right_arrow:
			// Stops at the last photo; with an empty list size() - 1 is -1, so nothing moves.
			if (currentIndex < images.size() - 1) {
				currentIndex++;
				pager.setCurrentItem(currentIndex, true);
			}
			break;
		// Tapping the pentagon hides it and shows the bar graph; tapping the bar graph does the
		// reverse, so exactly one is visible after either tap.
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
		default:
			break;
		}

	}

	/**
	 * Only MSG_SUCCESS with a non-empty payload is handled; parseResult must run first because
	 * inflateViewData reads accountTopRes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MATConfig.MSG_SUCCESS:
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(String.valueOf(msg.obj));
					inflateViewData();
				}
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Set by parseResult and read by inflateViewData; null until the first reply arrives.
	 */
	AccountTopResponse accountTopRes = null;

	private void parseResult(String value) {
		accountTopRes = GsonUtils.string2Obj(value, AccountTopResponse.class);
		// A non-empty photo list replaces the pager's contents; an empty one hides the whole pager
		// area instead.
		if (accountTopRes.getPhoto_list().size() > 0) {
			images.clear();
			images.addAll(accountTopRes.getPhoto_list());
			adapter.notifyDataSetChanged();
		} else {
			viewPagerLayout.setVisibility(View.GONE);
		}

		// The five levels feed both the pentagon's inner polygon and the bar images, so both
		// charts always show the same scores.
		levels[0] = accountTopRes.getLevel().getUser_purchase_level();
		levels[1] = accountTopRes.getLevel().getUser_like_level();
		levels[2] = accountTopRes.getLevel().getUser_shake_level();
		levels[3] = accountTopRes.getLevel().getUser_talk_level();
		levels[4] = accountTopRes.getLevel().getUser_share_level();

		// Only the purchase count gets a suffix: 12 purchase days becomes "12day", while the
		// others stay bare numbers such as "1,234".
		totals[0] = formater.format(accountTopRes.getTotal().getUser_purchase_days()) + "day";
		totals[1] = formater.format(accountTopRes.getTotal().getUser_like_total()) + "";
		totals[2] = formater.format(accountTopRes.getTotal().getUser_shake_total()) + "";
		totals[3] = formater.format(accountTopRes.getTotal().getUser_talk_total()) + "";
		totals[4] = formater.format(accountTopRes.getTotal().getUser_share_total()) + "";
		mPolygonInPentagon.setInnerTopValues(levels);
		mPolygonInPentagon.setCounts(totals);
		initBarGraph(levels);
		// Only the exact string "1" counts as paid; null or any other value gets the gray style.
		if (accountTopRes.getIs_pay() != null && accountTopRes.getIs_pay().equals("1")) {
			profileView.setTextColor(Color.BLACK);
			profileView.setBackgroundResource(R.drawable.account_top_fire_icon);
		} else {
			profileView.setTextColor(Color.GRAY);
			profileView.setBackgroundResource(R.drawable.account_top_gray_fire_icon);
		}

	}

	private void inflateViewData() {
		if (accountTopRes != null) {
			// The icon loads asynchronously from the URL in the response.
			imageLoader.displayImage(accountTopRes.getIcon(), iconView);
			userNameView.setText(accountTopRes.getUser_name());
			// The coin total is shown unformatted, without the thousands separators used for the
			// chart counts.
			coinsTv.setText(String.valueOf(accountTopRes.getTotal().getUser_coin_total()));
			descriptionView.setText(accountTopRes.getDescription());

			userNameView.setOnClickListener(this);
			descriptionView.setOnClickListener(this);

		}

	}

	/**
	 * Pages over the images list; since getItemPosition returns POSITION_NONE, each
	 * notifyDataSetChanged rebuilds every page from the current list.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		public ImagePagerAdapter() {
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// 这个方法用来告诉ViewPager数据已经发生改变 引导View会根据返回的数值来删除或者 新增指定position位置的View对象 如果增加了返回POSITION_NONE
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Each page inflates its own layout holding an image and a loading spinner.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			imageLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// Loads the photo with corners rounded to a radius of 10 and no_image_small as the
			// placeholder; the listener shows the spinner while loading and hides it on success or
			// failure.
			imageLoader.displayImage(images.get(position).getPhoto_url(), imageView,
					ImageLoadUtil.getDisplayImageOptions(R.drawable.no_image_small, false, true,
							new RoundedBitmapDisplayer(10)), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							String message = null;
							// Maps the failure type to a short message shown as a toast.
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
			// Matches because instantiateItem returns the page view itself as its key.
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

	}

}
