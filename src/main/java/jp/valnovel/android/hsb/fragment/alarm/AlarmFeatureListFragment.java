/*
 * Shows the alarm voice feature list. The list is requested with the user token through
 * DataLoader, whose handler message goes to parseResult, which refills features and refreshes
 * FeatureAdapter. Each row shows a cover image taller than its frame, and both the scroll listener
 * and getView slide that image inside the frame for a parallax effect. They use the list's screen
 * top and height, which a posted runnable captures. Tapping a row opens FeatureDetailFragment; the
 * voice it reports is kept in selectVoice and handed to the constructor's callback when this view
 * is destroyed.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kogitune.activity_transition.fragment.FragmentTransitionLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.AlarmFeature;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.AlarmFeatureResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;

/**
 * 
 * AlarmFeatureListFragment<br/>
 * <p>
 * クラス機能：Feature一覧画面<br/>
 * </p>
 * 
 * 
 */
public class AlarmFeatureListFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Row frame height as a fraction of dm.widthPixels; at 720 px wide it is 405 px.
	 */
	public static double cellHeightProportion = 0.5625;
	/**
	 * Cover image height as a fraction of dm.widthPixels, larger than the frame so the image has
	 * room to slide; at 720 px it is 495 px, leaving 90 px of travel.
	 */
	public static double imageHeightProportion = 0.6875;
	private View mView;
	private ListView featureListView;
	/**
	 * Backing list for FeatureAdapter; parseResult refills it in place, so the adapter keeps
	 * reading the same list object.
	 */
	private List<AlarmFeature> features = new ArrayList<>();
	private FeatureAdapter adapter;
	/**
	 * Last non-null voice reported by a detail screen; it stays null if none was picked, and it is
	 * what onDestroyView passes to callback.
	 */
	public AlarmVoice selectVoice;
	/**
	 * Screen Y of the list's top and the list's height, filled in after layout by the posted
	 * runnable; both are zero until then.
	 */
	protected int listViewLocation;
	protected int listViewHeight;
	private View backgroundView;
	/** 声一覧画面コールバック */
	private FeatureDetailFragment.VoiceSelectCallback callback;

	public AlarmFeatureListFragment(FeatureDetailFragment.VoiceSelectCallback callback) {
		this.callback = callback;
	}

	/**
	 * Receives DataLoader results; only MSG_SUCCESS with a non-null, non-empty body is parsed, and
	 * any other message is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MATConfig.MSG_SUCCESS:
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(msg.obj.toString());
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.alarm_list_layout, container, false);
		backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
		mView.findViewById(R.id.alarm_back).setOnClickListener(this);
		mView.findViewById(R.id.alarm_right_btn).setVisibility(View.INVISIBLE);
		((TextView) mView.findViewById(R.id.alarm_title))
				.setText(R.string.alarm_voice);
		featureListView = (ListView) mView.findViewById(R.id.alarm_list);

		adapter = new FeatureAdapter();
		featureListView.setAdapter(adapter);
		featureListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Recomputes each visible row's image offset on every scroll, so the image slides
			// within its frame as the row moves through the list.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				for (int i = 0; i < visibleItemCount; i++) {
					View itemView = view.getChildAt(i);

					// getChildAt returns null past the attached children, so the loop stops there
					// rather than dereference it.
					if (itemView == null) {
						break;
					}

					LinearLayout linearLayout = (LinearLayout) itemView
							.findViewById(R.id.scroll_image);
					View imageView = itemView.findViewById(R.id.feature_img);
					int[] location = new int[2];
					linearLayout.getLocationOnScreen(location);

					int layerHeight = linearLayout.getHeight();
					int imageHeight = imageView.getHeight();

					// Row top relative to the list top; the row lies fully inside the list while
					// offset is between 0 and listViewHeight - layerHeight.
					int offset = location[1] - listViewLocation;

					// Inside that band the scroll is interpolated; rows cut off at the top keep
					// the maximum scroll and rows cut off at the bottom keep zero, matching the
					// two ends of the interpolation.
					if (offset >= 0
							&& offset <= (listViewHeight - layerHeight)) {
						// The 1f forces float division, since integer offset / range would be only
						// 0 or 1. Example: list 1000, frame 405, image 495 gives a range of 595;
						// offset 0 scrolls 90 (bottom of image shown), offset 297 scrolls about
						// 45, offset 595 scrolls 0.
						int imageLocation = (int) ((imageHeight - layerHeight - 1f
								* offset / (listViewHeight - layerHeight)
								* (imageHeight - layerHeight)));
						linearLayout.scrollTo(0, imageLocation);
					} else if (offset < 0) {
						linearLayout.scrollTo(0, imageHeight - layerHeight);
					} else {
						linearLayout.scrollTo(0, 0);
					}

				}
			}
		});
		featureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				View imageView = view.findViewById(R.id.feature_img);
				AlarmFeature itemData = adapter.getItem(position);
				// The detail screen gets its own callback that only records a non-null voice here;
				// the outer callback is not called until onDestroyView.
				FeatureDetailFragment toFragment = new FeatureDetailFragment(
						itemData.getFeature_id(), itemData.getTitle(),
						itemData.getCover_img(), new FeatureDetailFragment.VoiceSelectCallback() {
							
							@Override
							public void Callback(AlarmVoice voice) {
								if(voice != null){
									selectVoice = voice;
								}
							}
						});
				// Prepares the shared-element transition from the tapped row's image before the
				// fragment is added.
				FragmentTransitionLauncher.with(activity).from(imageView)
						.prepare(toFragment);
				// Added over main_content_area rather than replacing it, and put on the back stack
				// so back returns to this list.
				activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content_area, toFragment).addToBackStack(null).commit();
			}
		});
		// Runs after the list is laid out, when its screen position and height are known; rows
		// positioned before then see zero values.
		featureListView.post(new Runnable() {

			@Override
			public void run() {
				int[] location = new int[2];
				featureListView.getLocationOnScreen(location);
				listViewLocation = location[1];
				listViewHeight = featureListView.getHeight();
			}
		});

		// Fetches the feature list with the user token; the response reaches handler and then
		// parseResult.
		DataLoader dataLoader = new DataLoader(activity,
				MATConfig.ALARM_GET_FEATURE_LIST, handler);
		dataLoader.execute(new String[] { getUserTokenInfo() });
		//tracker一覧画面
		MATConfig.TRACKER.setScreenName("feature\u4e00\u89a7\u753b\u9762");
		
		// A null flag counts as daytime, and the layout's defaults are the daytime styling, so
		// only night needs applying here.
		if (AlarmFragment.isDayLight == null || AlarmFragment.isDayLight) {
		} else {
			toNight();
		}
		// Registered here and unregistered in onDestroyView, so the receiver only acts while this
		// fragment's views exist.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);

		return mView;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
		// Reports the selection to the owner each time the view is destroyed, with null if no
		// voice was chosen.
		callBack();
		super.onDestroyView();
	}

	private void toNight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
		((ImageView) mView.findViewById(R.id.alarm_back))
				.setColorFilter(Color.WHITE);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
	}

	private void toDayLight() {
		backgroundView
				.setBackgroundResource(R.drawable.alarm_blurry_background);
		((ImageView) mView.findViewById(R.id.alarm_back))
				.setColorFilter(0xFF202020);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(0xFF202020);
	}

	/**
	 * Parses the JSON body; if parsing yields null, the current list is left as it is.
	 */
	protected void parseResult(String result) {
		AlarmFeatureResponse res = GsonUtils.string2Obj(result,
				AlarmFeatureResponse.class);
		if (res != null) {
			features.clear();
			features.addAll(res.getFeature_list());
			adapter.notifyDataSetChanged();
		}
	}

	private void callBack() {
		if (callback != null) {
			callback.Callback(selectVoice);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_back:
			HSBSoundPool.INSTANCE
					.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
			activity.onBackPressed();
			break;
		default:
			break;
		}
	}

	private class FeatureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return features.size();
		}

		@Override
		public AlarmFeature getItem(int position) {
			return features.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Sizing and the first image offset are set only when a row is first inflated;
			// recycled rows keep them and are repositioned by the scroll listener.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.alarm_feature_item, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.feature_img);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.feature_name);
				holder.scrollImage = (LinearLayout) convertView
						.findViewById(R.id.scroll_image);
				RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) holder.scrollImage
						.getLayoutParams();
				
				//Background Layout
				topParams.height = (int) (dm.widthPixels * cellHeightProportion);
				holder.scrollImage.setLayoutParams(topParams);
				
				
				LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.imageView
						.getLayoutParams();
				//Imageの高さ比率（Backgroundより高くし、スクロールで移動させる）
				imageParams.height = (int) (dm.widthPixels * imageHeightProportion);
				holder.imageView.setLayoutParams(imageParams);

				//Imageの移動
				int[] location = new int[2];
				holder.scrollImage.getLocationOnScreen(location);

				int layerHeight = topParams.height;
				int imageHeight = imageParams.height;

				// Same offset mapping as the scroll listener, so a new row starts at the offset a
				// scroll would give it.
				int offset = location[1] - listViewLocation;

				if (offset >= 0
						&& offset <= (listViewHeight - layerHeight)) {
					int imageLocation = (int) ((imageHeight - layerHeight - 1f
							* offset / (listViewHeight - layerHeight) * (imageHeight - layerHeight)));
					holder.scrollImage.scrollTo(0, imageLocation);
				} else if (offset < 0) {
					holder.scrollImage.scrollTo(0, imageHeight - layerHeight);
				} else {
					holder.scrollImage.scrollTo(0, 0);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AlarmFeature itemData = features.get(position);
			holder.titleView.setText(itemData.getTitle());
			// The cover loads on every bind; resetViewBeforeLoading clears a recycled view so a
			// row does not briefly show another feature's cover.
			ImageAware imageAware = new ImageViewAware(holder.imageView, false);
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
					.build();
			imageLoader.displayImage(itemData.getCover_img(), imageAware, options);

			return convertView;
		}

	}

	private class ViewHolder {
		ImageView imageView;
		TextView titleView;
		LinearLayout scrollImage;
	}
	
	/**
	 * Switches the styling on AlarmFragment's night and daylight actions, then refreshes the rows.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context localContext, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AlarmFragment.ACTION_NIGHT)) {
				toNight();
			} else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
				toDayLight();
			}
			adapter.notifyDataSetChanged();
		}
	};
}
