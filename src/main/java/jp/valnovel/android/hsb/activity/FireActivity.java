/*
 * Runs a shake-to-score screen on top of a Cocos2d-x activity. After the user confirms in a
 * dialog, it downloads the active schedules, and two single-thread executors then keep queueing a
 * validity check and a point upload as tasks on mFireBiz. Each check compares the device position,
 * supplied by a bound location service, and a locally advanced clock against each schedule's place
 * and time window. The check sorts schedules into the valid and expired lists. Hard shakes add a
 * point to each valid schedule's row in the SQLite table fire_point_info. Uploads send every row,
 * and rows of expired schedules are deleted once their last upload is answered.
 */
package jp.valnovel.android.hsb.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.valnovel.android.hsb.IDuHandler;
import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.biz.FireBiz;
import jp.valnovel.android.hsb.biz.FireSqliteBiz;
import jp.valnovel.android.hsb.fragment.livetool.LiveToolTopFragment;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.service.EquipmentLocationService;
import jp.valnovel.android.hsb.service.ILocationCallback;
import jp.valnovel.android.hsb.service.ILocationService;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.PromptInfoWindow;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FireActivity extends Cocos2dxActivity implements View.OnClickListener,
		IDuHandler {
	private static final String TAG = "FireActivity";

	/**
	 * Set in onCreate and cleared in onDestroy; onCloseFireAndExit and the schedule reply callback
	 * use it to tell whether a live instance exists.
	 */
	private static FireActivity activity = null;

	/**
	 * Taken only by checkOriScheduleList, around its rebuild of the valid and expired lists.
	 */
	private static final Object _lock_schedule_list = new Object();

	private Handler mMainHandler = new Handler();

	/**
	 * Compared with SensorEvent.timestamp, which is in nanoseconds, so this requires at least one
	 * second between counted shakes.
	 */
	private final long DELAY_TIME = 1000000000L;

	/**
	 * Acceleration limit in m/s² on any one axis; gravity alone is about 9.8, so a phone lying
	 * still does not count as a shake.
	 */
	private final int medumValue = 13;

	/**
	 * Timestamp of the last counted shake; starting at 0 lets the first qualifying event pass the
	 * gap test.
	 */
	private long start_time = 0;

	private Camera mCamera = null;

	private SensorManager mSensorManager = null;

	/**
	 * The camera work is queued on mFlashLight, not run on the caller's thread. A throwaway
	 * SurfaceTexture is attached because the camera needs a preview target before startPreview,
	 * and torch mode only lights while a preview runs. An IOException from setPreviewTexture is
	 * swallowed, and mCamera stays as opened.
	 */
	private void turnLightOn() {
		mFlashLight.sendTask(new FireBiz.IFireTask() {
			@Override
			public void handle() {
				try {
					MATLog.e("", "turnOnLight");
					mCamera = Camera.open();

					if (null != mCamera) {
						mCamera.setPreviewTexture(new SurfaceTexture(0));

						Camera.Parameters parameters = mCamera.getParameters();

						if (null != parameters) {
							parameters
									.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							mCamera.setParameters(parameters);

							mCamera.startPreview();
						}
					}

				} catch (IOException e) {
				}
			}
		});
	}

	/**
	 * Nothing is done if no camera is held. Releasing the camera and nulling mCamera means the
	 * next turnLightOn opens a fresh instance.
	 */
	private void turnLightOff() {
		mFlashLight.sendTask(new FireBiz.IFireTask() {

			@Override
			public void handle() {
				if (null != mCamera) {
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			}
		});
	}

	private SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			final int sensorType = event.sensor.getType();
			final float[] values = event.values;
			final long time = event.timestamp;

			// Worked case: the last counted shake was at 1.2e9 ns and this event is at 2.5e9 ns, a
			// gap of 1.3e9, which is over the limit. With values[1] = -14.2, |−14.2| > 13, so
			// start_time becomes 2.5e9 and one ADD_POINT task is queued.
			if ((time - start_time) > DELAY_TIME && (sensorType == Sensor.TYPE_ACCELEROMETER)) {
				if (Math.abs(values[0]) > medumValue
						|| Math.abs(values[1]) > medumValue
						|| Math.abs(values[2]) > medumValue) {
					// Only counted shakes move start_time, so one long shake scores about once per
					// second rather than once per event.
					start_time = event.timestamp;

					sendTask(FireTaskType.ADD_POINT);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * One schedule from the server reply. distance is set by each check, and gShakeCount is set by
	 * addPoint from the stored row. Until the first check, Double.MAX_VALUE makes the debug board
	 * show ">3.0".
	 */
	private class Schedule {
		public int id;
		public double latitude;
		public double longitude;
		public Date startTime;
		public Date endTime;

		public Schedule(int _id, double _latitude, double _longitude,
				Date _start_time, Date _end_time) {
			id = _id;
			latitude = _latitude;
			longitude = _longitude;
			startTime = _start_time;
			endTime = _end_time;
		}

		public double distance = Double.MAX_VALUE;
		public long gShakeCount = 0;
	}

	/**
	 * Parsed reply state. serverCurrentTime comes from the device clock at parse time and is then
	 * advanced by validCheckSeconds on each check after the first. save2ServerTime and
	 * next2ServerTime are only kept for the debug board.
	 */
	private class ScheduleInfo {
		public Date serverCurrentTime = null;

		public int gpsCheckSeconds = 0;
		public int pointToServerSeconds = 0;
		public int validCheckSeconds = 1;

		public List<Schedule> oriScheduleList = null;

		public Date save2ServerTime = null;
		public Date next2ServerTime = null;
	}

	/**
	 * The first check uses the parsed time as it is, and every later check moves it forward first.
	 */
	private boolean isFirstValidCheck = true;

	private ArrayList<Schedule> mValidScheduleList = new ArrayList<Schedule>();

	private ArrayList<Schedule> mInvalidScheduleList = new ArrayList<Schedule>();

	/**
	 * Each executor has one thread. onDestroy shuts both down and nulls them, and the schedule
	 * reply callback tests for that null.
	 */
	private ScheduledThreadPoolExecutor mScheduledValidExecutor = new ScheduledThreadPoolExecutor(
			1);

	private ScheduledThreadPoolExecutor mScheduledS2SExecutor = new ScheduledThreadPoolExecutor(
			1);

	private ServiceConnection mServiceConnection = null;

	private ILocationService mLocationService = null;

	/**
	 * Latest position from mLocationCallback. It stays 0,0 until the first fix, so earlier checks
	 * measure distance from that point.
	 */
	private double mLatitude = 0;

	private double mLongitude = 0;

	/**
	 * Static entry point: plays the opening sound, starts this activity and slides it in from the
	 * right.
	 */
	public static void lunch(Activity from) {
		HSBSoundPool.INSTANCE
				.play(HSBSoundPool.SOUND_OF_OPENING_LIVE_TOOL_SHAKE_FIRE);

		Intent intent = new Intent(from, FireActivity.class);
		from.startActivity(intent);
		from.overridePendingTransition(R.anim.right_in, R.anim.keep);
	}

	/**
	 * Only stores the reported coordinates; checkOriScheduleList reads them on its next run.
	 */
	private ILocationCallback.Stub mLocationCallback = new ILocationCallback.Stub() {

		@Override
		public void onLocationChanged(String provider, double latitude,
				double longitude, double altitude) throws RemoteException {
			MATLog.e(TAG, provider + " lt:" + latitude + " , lg:" + longitude
					+ " , al:" + altitude);
			mLatitude = latitude;
			mLongitude = longitude;
		}
	};

	/**
	 * mFireBiz takes every schedule, database and upload task. mFlashLight only takes torch tasks.
	 */
	private FireBiz mFireBiz = null;
	private FireBiz mFlashLight = null;
	private FireSqliteBiz mFireSqliteBiz = null;
	private CheckBox fireLiveStatus = null;
	private RelativeLayout mView = null;
	private CheckBox mLightSwitch = null;
	private View bgViewArea = null;
	
	private boolean isFire = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		isFire = false;

		initView();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		initLocationService();

		mFireBiz = new FireBiz();

		mFlashLight = new FireBiz();

		mFireSqliteBiz = new FireSqliteBiz(this);

		showConfirmDialog();
	}

	/**
	 * The inflated layout is added over the Cocos2d-x content with addContentView. The live-status
	 * checkbox is made unclickable because it only shows the state set by switchFireLiveStatus.
	 */
	private void initView() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.fire_layout, null, false);
		addContentView(mView, lp);
		this.bgViewArea = mView.findViewById(R.id.bg_img_area);
		mView.findViewById(R.id.close_btn).setOnClickListener(this);
		mLightSwitch = (CheckBox) mView.findViewById(R.id.cb_light_switch);
		mLightSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						HSBSoundPool.INSTANCE
								.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
						if (mLightSwitch.isChecked()) {
							turnLightOn();
						} else {
							turnLightOff();
						}
					}
				});
		fireLiveStatus = (CheckBox) mView.findViewById(R.id.cb_fire_live_status);
		fireLiveStatus.setClickable(false);
	}
	
	/**
	 * The dialog cannot be cancelled. Its close button finishes the activity. Its start button
	 * posts the schedule download, hides the background image and runs nativeOpenFireAnim on the
	 * GL thread. Either way out sets LiveToolTopFragment.enable when the dialog is dismissed.
	 */
	private void showConfirmDialog() {
		final PromptInfoWindow<String> confirmDialog = new PromptInfoWindow<String>(this).init(R.layout.dialog_fire_fg_confirm);
		confirmDialog.setCancelable(false);
		confirmDialog.show();
		confirmDialog.setPromptInfoListener(new PromptInfoWindow.PromptInfoListener<String>() {

			@Override
			public void onPromptInfoWindowClosed(View eventView,
					String... params) {
				if(eventView != null){
					if(eventView.getId() == R.id.close_btn){
						finish();
					}
				}
			}
		});
		
		confirmDialog.findViewById(R.id.tv_dialog_fire).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isFire = true;
				confirmDialog.dismiss();
				mMainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						initScheduleData(true);
						
						bgViewArea.setVisibility(View.GONE);
						
						runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								nativeOpenFireAnim();
							}
						});
					}
				});
			}
		});
		
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				LiveToolTopFragment.enable = true;
			}
		});
	}

	/**
	 * Called from checkOriScheduleList, which runs as a queued task, so the checkbox change is
	 * posted to the main handler.
	 */
	private void switchFireLiveStatus(final boolean onlive) {
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				fireLiveStatus.setChecked(onlive);
			}
		});

	}

	private boolean isActive = false;

	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * The checkbox keeps its state, so onResume can turn the torch back on. Shakes made while
	 * paused are not counted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;

		if (mLightSwitch.isChecked()) {
			turnLightOff();
		}

		mSensorManager.unregisterListener(mSensorEventListener);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mLocationService != null) {
			try {
				mLocationService.unregistCallback(mLocationCallback);
			} catch (RemoteException e1) {
			} catch (Exception e1) {
			}
		}

		unbindService(mServiceConnection);

		if (mScheduledValidExecutor != null
				&& !mScheduledValidExecutor.isShutdown()) {
			mScheduledValidExecutor.shutdown();
			mScheduledValidExecutor = null;
		}

		if (mScheduledS2SExecutor != null && !mScheduledS2SExecutor.isShutdown()) {
			mScheduledS2SExecutor.shutdown();
			mScheduledS2SExecutor = null;
		}

		sendTask(FireTaskType.SAVE_POINT_2_SERVER);

		mFireBiz.sendFreeTask();
		mFlashLight.sendFreeTask();

		activity = null;
	}

	/**
	 * Static, so it needs no instance reference; it does nothing once onDestroy has cleared
	 * activity.
	 */
	public static void onCloseFireAndExit() {
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		if (mLightSwitch.isChecked()) {
			turnLightOn();
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(mSensorEventListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public Handler getActivityHandler() {
		return mMainHandler;
	}

	/**
	 * The close button does not finish the activity itself; it only starts the native close
	 * animation on the GL thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					nativeCloseFireAnim();
				}
			});
			break;

		default:
			break;
		}
	}

	public native void nativeCloseFireAnim();

	public native void nativeOpenFireAnim();

	/**
	 * Binds with BIND_AUTO_CREATE. On connection it registers mLocationCallback and ignores any
	 * exception. On disconnection it only drops the reference.
	 */
	private void initLocationService() {
		Intent mIntent = new Intent(this, EquipmentLocationService.class);

		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mLocationService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mLocationService = ILocationService.Stub.asInterface(service);

				if (mLocationService != null) {
					try {
						mLocationService.registCallback(mLocationCallback);
					} catch (RemoteException e) {
					} catch (Exception e) {
					}
				}
			}
		};

		bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * True while parseData replaces mScheduleInfo; a check arriving meanwhile skips its round
	 * instead of waiting.
	 */
	private boolean isUpdatingOriScheduleData = false;

	private ScheduleInfo mScheduleInfo = null;

	/**
	 * The valid list is rebuilt from scratch on every run. Expired schedules accumulate in
	 * mInvalidScheduleList until an answered end upload clears it.
	 */
	private void checkOriScheduleList() {
		if (!isUpdatingOriScheduleData) {
			synchronized (_lock_schedule_list) {
				MATLog.d(TAG, "checkAllScheduleList");
				if (mScheduleInfo != null
						&& mScheduleInfo.oriScheduleList != null) {

					mValidScheduleList.clear();

					// Date.setSeconds rolls over into minutes, so 10:00:58 plus 5 seconds becomes
					// 10:01:03.
					if (isFirstValidCheck) {
						isFirstValidCheck = false;
					} else {
						// loop check data
						mScheduleInfo.serverCurrentTime.setSeconds(mScheduleInfo.serverCurrentTime
								.getSeconds()
								+ mScheduleInfo.validCheckSeconds);
					}

					// Worked case: the clock is 10:00:05. A schedule open 10:00–10:30 at distance
					// 1.2 becomes valid and its id goes to mFireSqliteBiz.addRecord. A schedule
					// that ended at 09:59 moves to the expired list wherever the device is.
					for (int i = 0; i < mScheduleInfo.oriScheduleList.size(); i++) {
						Schedule item = mScheduleInfo.oriScheduleList.get(i);

						double distance = EquipmentLocationService.getDistance(
								mLatitude, mLongitude, item.latitude,
								item.longitude);

						item.distance = distance;

						final long serverCurTime = mScheduleInfo.serverCurrentTime
								.getTime();
						final long scheduleStartTime = item.startTime.getTime();
						final long scheduleEndTime = item.endTime.getTime();

						// Both ends are inclusive, and 3.0 is in whatever units
						// EquipmentLocationService.getDistance returns.
						final boolean dateValid = (serverCurTime >= scheduleStartTime && serverCurTime <= scheduleEndTime);

						if (serverCurTime > scheduleEndTime) {
							mInvalidScheduleList.add(item);
							mScheduleInfo.oriScheduleList.remove(item);
							// the next item has moved into this index
							i--;
						} else if (distance <= 3.0d && dateValid) {
							mValidScheduleList.add(item);
							mFireSqliteBiz.addRecord(item.id);
						}
					}

					if (mValidScheduleList == null
							|| mValidScheduleList.size() < 1) {
						switchFireLiveStatus(false);
					} else {
						switchFireLiveStatus(true);
					}
					
					// This runs on every check while expired schedules remain, so an end upload is
					// queued each time until one is answered.
					if(mInvalidScheduleList != null && mInvalidScheduleList.size() >= 1){
						sendTask(FireTaskType.SAVE_POINT_2_SERVER_END);
					}
				}
			}
		}
	}

	/**
	 * Runs one kind of work chosen by taskType. sendTask puts every instance on mFireBiz.
	 */
	public class FireTask implements FireBiz.IFireTask {
		public static final String TAG = "FireTask";

		private FireTaskType taskType = null;

		public FireTask(FireTaskType _type) {
			taskType = _type;
		}

		@Override
		public void handle() {
			switch (taskType) {
			case CHECK_DATA:
				MATLog.i(TAG, "checkOriData");
				checkOriScheduleList();
				break;
			case ADD_POINT:
				addPoint();
				break;
			case SAVE_POINT_2_SERVER:
				MATLog.i(TAG, "SAVE_POINT_2_SERVER");
				savePointData();
				break;
			case SAVE_POINT_2_SERVER_END:
				MATLog.i(TAG, "SAVE_POINT_2_SERVER_END");
				savePointDataEnd();
				break;

            default:
                break;
			}
		}

		/**
		 * For each valid schedule, reads the stored point (if several rows match, the last one
		 * wins), pre-increments it and writes it back. Example: a stored 4 gives gShakeCount 5,
		 * and 5 is written. With no matching row, the in-memory count is used and the UPDATE
		 * changes nothing.
		 */
		private void addPoint() {
			SQLiteDatabase db = mFireSqliteBiz.getWritableDatabase();

			for (int i = 0; i < mValidScheduleList.size(); i++) {
				Schedule schdeule = mValidScheduleList.get(i);

				Cursor cur = db.rawQuery(String.format(
						"select point  from %s where schedule_id=?;",
						"fire_point_info"), new String[] { ""
						+ schdeule.id });

				if (cur != null) {
					while (cur.moveToNext()) {
						schdeule.gShakeCount = cur.getInt(0);
					}
					cur.close();
				}

				db.execSQL(String.format(
						"update %s set point=? where schedule_id=?;",
						"fire_point_info"), new Object[] {
						++schdeule.gShakeCount, schdeule.id });
			}

			db.close();

			MATLog.i(TAG, "addPoint:" + getValidSchedulesPointParams());
		}
	}

	/**
	 * Wraps the type in a FireTask and queues it on mFireBiz.
	 */
	protected void sendTask(FireTaskType type) {
		mFireBiz.sendTask(new FireTask(type));
	}

	public enum FireTaskType {
		CHECK_DATA, ADD_POINT, SAVE_POINT_2_SERVER, SAVE_POINT_2_SERVER_END;
	}

	/**
	 * Null unless addDebugInfo has run; refreshDebugInfo does nothing while it is null.
	 */
	private LinearLayout debugInfoBoardView = null;

	private static final String debugStrFormat = "Tour Id:%s\nOpen Date:%s\nClose Date:%s\nServer Time:%s\nLocation:%s Km\nPoint:%s \nRequest Time:%s\nNext Request Time:%s\n------------------------------------\n";

	/**
	 * Rebuilds the board on the main thread with one DTextView per schedule. A distance above 3.0
	 * is shown as ">3.0".
	 */
	private void refreshDebugInfo() {
		if (debugInfoBoardView != null) {
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					debugInfoBoardView.removeAllViews();
					if (mScheduleInfo != null
							&& mScheduleInfo.oriScheduleList != null) {
						for (int i = 0; i < mScheduleInfo.oriScheduleList
								.size(); i++) {
							Schedule item = mScheduleInfo.oriScheduleList
									.get(i);

							DTextView item_tv = new DTextView(FireActivity.this);

							String showStr = String
									.format(debugStrFormat,
											"" + item.id,
											MATHelper.dateToString(item.startTime),
											MATHelper.dateToString(item.endTime),
											MATHelper.dateToString(mScheduleInfo.serverCurrentTime),
											(item.distance > 3.0 ? ">3.0" : item.distance),
											"" + item.gShakeCount,
											MATHelper.dateToString(mScheduleInfo.save2ServerTime),
											MATHelper.dateToString(mScheduleInfo.next2ServerTime));

							item_tv.setText(showStr);
							debugInfoBoardView.addView(item_tv);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds a half-transparent scrolling panel over mView. The 60 dp top margin and 100 dp bottom
	 * margin are converted to pixels with the screen density.
	 */
	private void addDebugInfo() {
		debugInfoBoardView = new LinearLayout(this);
		android.widget.RelativeLayout.LayoutParams rlp = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		rlp.topMargin = MATHelper.dpToPix(dm.density, 60);
		rlp.bottomMargin = MATHelper.dpToPix(dm.density, 100);

		debugInfoBoardView.setOrientation(LinearLayout.VERTICAL);

		ScrollView dsv = new ScrollView(this);

		dsv.addView(debugInfoBoardView);

		dsv.setBackgroundColor(Color.parseColor("#80000000"));
		mView.addView(dsv, rlp);
	}

	/**
	 * A fresh ScheduleInfo replaces the old one before parsing, so a bad reply leaves the
	 * defaults: no list, period 0 for uploads and 1 for checks. A missing or empty schedule_list
	 * leaves oriScheduleList null, and every check then does nothing.
	 */
	private void parseData(String result) {
		MATLog.e("FireActivity", "parseData");
		isUpdatingOriScheduleData = true;

		try {
			mScheduleInfo = new ScheduleInfo();
			JSONObject resultObj = new JSONObject(result);
			JSONArray schedule_list = resultObj.optJSONArray("schedule_list");

			if (schedule_list != null && schedule_list.length() >= 1) {
				mScheduleInfo.oriScheduleList = new ArrayList<Schedule>();
				for (int i = 0; i < schedule_list.length(); i++) {
					JSONObject item = schedule_list.getJSONObject(i);

					mScheduleInfo.oriScheduleList
							.add(new Schedule(item.optInt("schedule_id"), item
									.optDouble("latitude"), item
									.optDouble("longitude"),
									MATHelper.stringToDate(item
											.optString("start_time")),
									MATHelper.stringToDate(item
											.optString("end_time"))));
				}
			}

			JSONObject server_time = resultObj.optJSONObject("server_time");

			if (server_time != null) {
				// The clock is the device's time when the reply is parsed, not a value from the
				// reply; only the three periods are read from server_time.
				mScheduleInfo.serverCurrentTime = new Date();

				mScheduleInfo.gpsCheckSeconds = server_time
						.optInt("gps_check_seconds");
				mScheduleInfo.pointToServerSeconds = server_time
						.optInt("point_to_server_seconds");
				mScheduleInfo.validCheckSeconds = server_time.optInt(
						"valid_check_seconds", 1);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}

		isUpdatingOriScheduleData = false;
	}

	/**
	 * Runs a DownloadTask on BaseActivity.threadPool with the full URL and the parameters encoded
	 * by DownloadTask.mapParams2String.
	 */
	private void getData(final ResponseListener listener, String relativeutl,
			HashMap<String, String> params, boolean showPrompt) {
		DownloadTask task = new DownloadTask(this, listener, showPrompt);

		task.executeOnExecutor(BaseActivity.threadPool, new String[] {
				MATConfig.URL + relativeutl,
				DownloadTask.mapParams2String(params) });
	}

	/**
	 * Requests "schedule/active" with no parameters. The reply is dropped if onDestroy already
	 * ran, because the executors would then be null.
	 */
	private void initScheduleData(final boolean showPrompt) {
		HashMap<String, String> params = new HashMap<String, String>();

		getData(new ResponseListener() {

			@Override
			public void onResponse(String result) {
				// Any of these is null only after onDestroy.
				if (activity == null || mScheduledValidExecutor == null
						|| mScheduledS2SExecutor == null) {
					return;
				}

				parseData(result);

				// Initial delay 0 runs the first check at once. Later runs start the given number
				// of seconds after the previous one has finished. A period of 0, as when the reply
				// lacks it or did not parse, schedules nothing: the executor refuses it.
				if (mScheduleInfo.validCheckSeconds > 0) {
					mScheduledValidExecutor.scheduleWithFixedDelay(new Runnable() {

						@Override
						public void run() {
							sendTask(FireTaskType.CHECK_DATA);
						}
					}, 0, mScheduleInfo.validCheckSeconds, TimeUnit.SECONDS);
				}

				if (mScheduleInfo.pointToServerSeconds > 0) {
					mScheduledS2SExecutor.scheduleWithFixedDelay(new Runnable() {

						@Override
						public void run() {
							sendTask(FireTaskType.SAVE_POINT_2_SERVER);
						}
					}, 0, mScheduleInfo.pointToServerSeconds, TimeUnit.SECONDS);
				}
			}
		}, "schedule/active", params, showPrompt);
	}

	/**
	 * Sends every row of fire_point_info, not only the valid schedules, and nothing when the table
	 * is empty. The reply is only logged. The debug times are advanced as soon as the request is
	 * queued. Example with period 30: first save 10:00:00 with next 10:00:30, then 10:00:30 with
	 * next 10:01:00.
	 */
	private void savePointData() {
		HashMap<String, String> params = new HashMap<String, String>();
		String valuesStr = getValidSchedulesPointParams();

		if (!MATHelper.isEmpty(valuesStr)) {
			params.put("values", valuesStr);
			MATLog.e("FireActivity", "save point:" + params.get("values"));
			getData(new ResponseListener() {

				@Override
				public void onResponse(String result) {
					MATLog.e("FireActivity", "save point result:" + result);
				}
			}, "schedule/point", params, false);

			if (mScheduleInfo != null) {
				if (mScheduleInfo.save2ServerTime == null) {
					mScheduleInfo.save2ServerTime = new Date(
							mScheduleInfo.serverCurrentTime.getTime());
				} else {
					mScheduleInfo.save2ServerTime
							.setSeconds(mScheduleInfo.save2ServerTime
									.getSeconds()
									+ mScheduleInfo.pointToServerSeconds);
				}

				mScheduleInfo.next2ServerTime = new Date(
						mScheduleInfo.save2ServerTime.getTime());
				mScheduleInfo.next2ServerTime
						.setSeconds(mScheduleInfo.save2ServerTime.getSeconds()
								+ mScheduleInfo.pointToServerSeconds);
			}
		}
	}
	
	/**
	 * Sends the same values as savePointData. When answered, it queues deletion of every expired
	 * schedule's row and empties the expired list.
	 */
	private void savePointDataEnd() {
		HashMap<String, String> params = new HashMap<String, String>();
		String valuesStr = getValidSchedulesPointParams();

		if (!MATHelper.isEmpty(valuesStr)) {
			params.put("values", valuesStr);
			MATLog.e("FireActivity", "save point:" + params.get("values"));
			getData(new ResponseListener() {

				@Override
				public void onResponse(String result) {
					MATLog.e("FireActivity", "save point result:" + result);
					// The rows of expired schedules are deleted only after the request answers,
					// whatever the body holds. Until then, and after a request that got no
					// answer, they are still sent with every save.
					if (result == null) {
						return;
					}
					// The deleting is a task as well: fire.db and the lists belong to mFireBiz.
					mFireBiz.sendTask(new FireBiz.IFireTask() {
						@Override
						public void handle() {
							for (int i = 0; i < mInvalidScheduleList.size(); i++) {
								Schedule schdeule = mInvalidScheduleList
										.get(i);

								delPointRecord(schdeule.id);
							}

							mInvalidScheduleList.clear();
						}
					});
				}
			}, "schedule/point", params, false);
		}
	}

	/**
	 * Opens its own database handle for the delete and closes it again.
	 */
	private void delPointRecord(int schedule_id) {
		SQLiteDatabase db = mFireSqliteBiz.getWritableDatabase();
		db.execSQL(
				String.format("delete from %s where schedule_id=?;",
						"fire_point_info"),
				new Object[] { schedule_id });

		db.close();
	}

	/**
	 * Each row adds ",id:point", and the leading comma is cut off. Rows (12,5) and (15,0) give
	 * "12:5,15:0", while an empty table gives "".
	 */
	private String getValidSchedulesPointParams() {
		StringBuffer result = new StringBuffer();

		SQLiteDatabase db = mFireSqliteBiz.getWritableDatabase();
		Cursor cur = db.rawQuery(String.format(
				"select schedule_id , point  from %s ;",
				"fire_point_info"), null);

		if (cur != null) {
			while (cur.moveToNext()) {
				result.append(String.format(",%d:%d", cur.getInt(0),
						cur.getInt(1)));
			}
			cur.close();
		}

		db.close();

		return result.length() >= 2 ? result.toString().substring(1) : "";
	}
}
