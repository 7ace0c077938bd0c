/*
 * Counts phone shakes from the accelerometer, keeps the count in the data store, and sends it to
 * the server on request. onCreate reads the stored count and builds a wake lock; onResume acquires
 * the lock, refreshes the now-playing shortcut, shows the stored count and registers the sensor
 * listener, and onPause undoes the lock and the listener. Each qualifying reading increments,
 * shows and stores the count. The send button posts the count through DataLoader and locks
 * counting; the handler clears the count and shows a closing dialog on success, or unlocks
 * counting on failure.
 */
package jp.valnovel.android.hsb.fragment.livetool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.PromptInfoWindow;

/**
 * Shake fragment
 * 
 */
public class ShakeFragment extends BaseFragment {

	private SensorManager mSensorManager = null;
	private BaseActivity mActivity = null;

	/**
	 * Mirrors the value stored under SHAKE_COUNT and is written back after every counted shake.
	 */
	private long gShakeCount = 0;
	
	private View mContextView = null;
	private TextView tvShakeCount = null;
	private Bitmap mBgBitmap = null;
	/**
	 * Groups thousands, so 12345 shows as "12,345".
	 */
	private NumberFormat formater = new DecimalFormat("###,###");
	/**
	 * Threshold in m/s² on any single axis; gravity alone, about 9.8, stays below it, so only a
	 * hard movement counts.
	 */
	private final int medumValue = 13;

	private long start_time = 0;
	/**
	 * 600,000,000 ns is 0.6 s, compared against SensorEvent timestamps, which are in nanoseconds.
	 */
	private final long DELAY_TIME = 600000000;
	private LinearLayout nowPlaying;
	public static final String SHAKE_COUNT = "shake_count";
	PowerManager.WakeLock mWakeLock;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			dismissProDialog();

			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {

				gShakeCount = 0;
				tvShakeCount.setText("");
				DataStoreUtil.getInstance(activity).removeDataFromDb(SHAKE_COUNT);
				showConfirmDialog();

			} else {
				// On failure the count is kept and counting resumes, so the user can send again.
				shakeLocked = false;
			}
		};
	};

	private MATLoading loadingView;
	/**
	 * Set by showProDialog; only the failure path clears it, so counting stays blocked during and
	 * after a successful send.
	 */
	private boolean shakeLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (BaseActivity) getActivity();
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		gShakeCount = DataStoreUtil.getInstance(activity).getLongFromDb(SHAKE_COUNT, 0);
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);      
		// Keeps the screen on, dimmed, while shaking; acquire in onResume and release in onPause
		// must stay paired.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, Valnovel_Test_P2.TAG);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.lt_shake_fragment_layout, container, false);
		init();

		return mContextView;
	}
	
	private void updateNowPlaying(){
		Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
		// The shortcut is shown and clickable only with a non-empty playlist; INVISIBLE keeps its
		// layout space.
		if(playList!=null && !playList.isEmpty()){
			nowPlaying.setVisibility(View.VISIBLE);
			nowPlaying.setOnClickListener(clickListener);
		}else{
			nowPlaying.setVisibility(View.INVISIBLE);
			nowPlaying.setOnClickListener(null);
		}
	}

	private void init() {

		
		// Consumes every touch so it does not pass to views beneath this screen.
		mContextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		
				return true;
			}
		});
		
		tvShakeCount = (TextView) mContextView
				.findViewById(R.id.tv_shake_count);
		
		
		mContextView.findViewById(R.id.btn_send_my_feeling).setOnClickListener(clickListener);
		nowPlaying =  (LinearLayout) mContextView.findViewById(R.id.now_playing);
		
		mContextView.findViewById(R.id.back).setOnClickListener(clickListener);
		
		// Decodes the large background off the main thread, then applies it through the activity
		// handler.
		new Thread() {
			@Override
			public void run() {
				mBgBitmap = MATBitmapFactory.getBitmap(mActivity,
						R.drawable.shake_bg,Bitmap.Config.ARGB_8888);

				if (mBgBitmap != null) {
					mActivity.getHandler().post(new Runnable() {

						@Override
						public void run() {
							mContextView
									.setBackgroundDrawable(new BitmapDrawable(
											mBgBitmap));
						}
					});
				}
			}

		}.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		mWakeLock.acquire();
		
		updateNowPlaying();
		long count = DataStoreUtil.getInstance(activity).getLongFromDb(SHAKE_COUNT, 0);
		
		// A stored zero leaves the text as it is, for example the empty text left by a successful
		// send.
		if(count!=0 &&  tvShakeCount!=null ){
			String shakeCount = formater.format(count);
			tvShakeCount.setText(shakeCount);
		}
		mSensorManager.registerListener(mSensorEventListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWakeLock.release();
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	private SensorEventListener mSensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(shakeLocked){
				return ;
			}
			
			int sensor = event.sensor.getType();
			float[] values = event.values;
			// start_time begins at 0, so the first qualifying reading always counts.
			long present_time = event.timestamp;
			// count at most one shake per DELAY_TIME nanoseconds
			if (present_time - start_time > DELAY_TIME) {
				
				if (sensor == Sensor.TYPE_ACCELEROMETER) {
					// A reading of (2, 15, 9) counts because 15 exceeds 13; a reading at timestamp
					// t then blocks counting until t plus 0.6 s.
					if ((Math.abs(values[0]) > medumValue) || Math.abs(values[1]) > medumValue
							|| Math.abs(values[2]) > medumValue) {
						start_time = event.timestamp;
						gShakeCount++;
						String shakeCount = formater
								.format(gShakeCount);
						tvShakeCount.setText(shakeCount);

						// Stored on every shake so the count survives leaving the screen.
						saveShakeCount(gShakeCount);

					}
				}
			}

		}
	};

	private void saveShakeCount(long value) {
	DataStoreUtil.getInstance(activity).writeLongToDb(SHAKE_COUNT, value);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mContextView.setBackgroundDrawable(null);
		if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
			mBgBitmap.recycle();
			mBgBitmap = null;
		}
	}

	private void sendMyShake() {

		// A zero count sends nothing and shows no loading view.
		if(gShakeCount > 0 ){
			
			// Created once, lazily, and cannot be cancelled by the user.
			if(loadingView==null){
				loadingView = new MATLoading(activity);
				loadingView.setEnableCancel(false);
			}
			
			showProDialog();

			DataLoader dataLoader = new DataLoader(activity,
					MATConfig.LIVE_TOOLS_SAVE_SHAKE, handler);
			// The request body is the user token string followed by "&shake_num=N".
			String params = String.format("%s&shake_num=%s",getUserTokenInfo(),gShakeCount );

			dataLoader.execute(params);
		}

	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.btn_send_my_feeling:
				
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				sendMyShake();
				break;

			case R.id.back:
				((MainActivity) mActivity).back();
				break;

			case R.id.now_playing:
				mActivity.dealRightClicked();
				break;
			default:
				break;
			}

		}
	};
	

	private void showConfirmDialog() {
		
		// Posted to the activity handler; closing the dialog leaves this screen through back.
		mActivity.getHandler().post(new Runnable() {
			public void run() {
				MATHelper.showOkConfirmDialog(mActivity, "Sent Your Feeling !!",
						new PromptInfoWindow.PromptInfoListener<String>() {
							@Override
							public void onPromptInfoWindowClosed(View eventView,
									String... params) {
								((MainActivity) getActivity()).back();
							}
						});
			}
		});
		
	}

	private void dismissProDialog() {
		if (loadingView != null && loadingView.isShowing()) {
			loadingView.dismiss();
		}
	}

	private void showProDialog() {
		// The lock is set before the loading view shows, so no shakes are counted while the
		// request is pending.
		shakeLocked = true;
		if (loadingView != null && !loadingView.isShowing()) {
			loadingView.show();
		}
	}

}
