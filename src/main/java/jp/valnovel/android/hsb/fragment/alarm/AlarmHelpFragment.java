/*
 * Shows the alarm help as a vertical list of eight drawable pages, each decoded without density
 * scaling and sized to the screen width with its aspect ratio kept. The title bar starts in day or
 * night styling from AlarmFragment's flag. It switches when AlarmFragment broadcasts a change,
 * through a receiver registered in onCreateView and removed in onDestroyView.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;

/**
 * 
 * <p>
 * クラス名：AlarmHelpFragment<br/>
 * クラス機能：アラームのヘルプ画面<br/>
 * </p>
 * 
 * 
 */
public class AlarmHelpFragment extends BaseFragment {
	/**
	 * Help pages in display order; the adapter's count and positions come straight from this
	 * array.
	 */
	private int[] images = new int[] { R.drawable.alarm_help_content_00,
			R.drawable.alarm_help_content_01,R.drawable.alarm_help_content_02,
			R.drawable.alarm_help_content_03,R.drawable.alarm_help_content_04,
			R.drawable.alarm_help_content_05,R.drawable.alarm_help_content_06,
			R.drawable.alarm_help_content_07};
	private HelpImageAdapter adapter;
	private View mView;
	private TextView titleText;
	private RelativeLayout backgroundView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.alarm_help_layout, container, false);
		backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
		mView.findViewById(R.id.alarm_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
				activity.onBackPressed();
			}
		});
		mView.findViewById(R.id.alarm_right_btn).setVisibility(View.INVISIBLE);
		titleText = (TextView) mView.findViewById(R.id.alarm_title);
		titleText.setText(R.string.alarm_help_title);
		ListView imageList = (ListView) mView.findViewById(R.id.alarm_help_image);
		adapter = new HelpImageAdapter();
		imageList.setAdapter(adapter);
		// Null counts as daytime, which is the layout's default styling, so only night is applied.
		if (AlarmFragment.isDayLight == null || AlarmFragment.isDayLight) {
		} else {
			toNight();
		}
		// Paired with the unregister in onDestroyView.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
		return mView;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
		super.onDestroyView();
	}

	private void toNight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
		((ImageView)mView.findViewById(R.id.alarm_back)).setColorFilter(Color.WHITE);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((TextView)mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
	}

	private void toDayLight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
		((ImageView)mView.findViewById(R.id.alarm_back)).setColorFilter(0xFF202020);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView)mView.findViewById(R.id.alarm_title)).setTextColor(0xFF202020);
	}

	/**
	 * Restyles the header on night or daylight broadcasts; the list refresh then rebinds the
	 * visible pages.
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

	private class HelpImageAdapter extends BaseAdapter {
		/**
		 * One set of decode options shared by every page.
		 */
		private BitmapFactory.Options options = new BitmapFactory.Options();
		
		public HelpImageAdapter(){
			// With inDensity equal to inTargetDensity, the decode scale factor is one, so each
			// bitmap keeps its pixel size; inPurgeable lets older platforms reclaim the pixel
			// memory.
			options.inTargetDensity = dm.densityDpi;
			options.inScaled = true;
			options.inPurgeable = true;
			options.inDensity = dm.densityDpi;
		}
		
		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Integer getItem(int position) {
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain ImageViews, created once and then reused; CENTER_CROP fills the view
			// if its size differs from the bitmap.
			if (convertView == null) {
				convertView = new ImageView(activity);
				((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// The bitmap is decoded again on each bind; nothing is cached between calls.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), images[position], options);
			
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// A freshly created view has no layout params yet, so a new set is made before sizing.
			if (params == null) {
				params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			} 
			
			params.width = dm.widthPixels;
			// Keeps the image's aspect ratio, and multiplying by the width first means the integer
			// division loses little. Example: width 1080 and a 750 by 1334 bitmap give 1080 * 1334
			// / 750 = 1920.
			params.height =  params.width * bmp.getHeight() / bmp.getWidth();
			convertView.setLayoutParams(params);
			((ImageView) convertView).setImageBitmap(bmp);
			return convertView;
		}
	}

}
