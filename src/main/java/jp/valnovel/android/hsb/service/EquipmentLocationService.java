/*
 * Runs a bound Android service that gathers the device location and pushes each fix to remote
 * callbacks. At creation it may open the location settings screen, sends the best last known fix,
 * then requests updates from the network and GPS providers. Each fix is stored in the mCur fields
 * and sent by callBack to every callback registered through the ILocationService binder. onDestroy
 * removes the listeners, and getDistance is a static helper for the distance between two
 * coordinates.
 */
package jp.valnovel.android.hsb.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.Iterator;

import jp.valnovel.android.hsb.util.MATLog;

/**
 * 位置服务
 * 
 */
public class EquipmentLocationService extends Service {
	public static final String TAG = "EquipmentLocationService";

	/**
	 * Given in kilometres, so getDistance returns kilometres.
	 */
	private static final double EARTH_RADIUS = 6378.137;

	// update interval (ms)
	private static final int LOCATION_REFRESH_TIME = 100;

	private LocationManager mLocationManager;
	private Location mLocation = null;
	/**
	 * RemoteCallbackList drops a callback when its process dies and ignores a second registration
	 * of the same callback.
	 */
	private RemoteCallbackList<ILocationCallback> mCallbacks = new RemoteCallbackList<ILocationCallback>();

	/**
	 * The last position sent out, written by the location listeners and by openTestThread's
	 * thread, and read by callBack.
	 */
	double mCurLatitude;
	double mCurLongitude;
	double mCurAltitude;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// mLocationManager is null if startup threw before assigning it; the catch absorbs
			// that and any other removal error.
			mLocationManager.removeGpsStatusListener(listener);
			mLocationManager.removeUpdates(locationListenerNetwork);
			mLocationManager.removeUpdates(locationListenerGps);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onCreate() {
		try {
			// Failures are only logged, which leaves the service running with no location updates.
			startLocationService();
		} catch (UnknownError ex) {
			MATLog.e(TAG, "UnknownError");
		} catch (Exception ex) {
			MATLog.e(TAG, "Exception");
		}
	}

	private ILocationService.Stub mBinder = new ILocationService.Stub() {
		@Override
		public void unregistCallback(ILocationCallback cb) throws RemoteException {
			mCallbacks.unregister(cb);
		}

		@Override
		public void registCallback(ILocationCallback cb) throws RemoteException {
			mCallbacks.register(cb);
		}
	};

	final void callBack(String provider) {
		// beginBroadcast takes a snapshot and must be paired with finishBroadcast, which runs
		// after the loop even on break; a RemoteException stops the loop, so the callbacks after
		// it miss this fix.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onLocationChanged(provider, mCurLatitude, mCurLongitude,
						mCurAltitude);
			} catch (RemoteException e) {
				break;
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * One listener per provider, so onDestroy can remove each one on its own.
	 */
	private LocationListener locationListenerNetwork = new ELocationListener(
			LocationManager.NETWORK_PROVIDER);
	private LocationListener locationListenerGps = new ELocationListener(LocationManager.GPS_PROVIDER);

	private void startLocationService() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent GPSIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// NEW_TASK is required to start an activity from a service; startup continues whether
			// or not the user turns GPS on.
			GPSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(GPSIntent);
		}

		// Falls back from the GPS to the network to the passive last known fix; if all three are
		// null, handLocationInfo sends nothing.
		if (mLocation == null) {
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (mLocation == null) {
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (mLocation == null) {
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		handLocationInfo(mLocation);

		mLocationManager.addGpsStatusListener(listener);
		// A minimum time of 100 ms and a minimum distance of 0, so every fix the provider reports
		// is delivered regardless of movement.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, 0,
				locationListenerNetwork);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, 0,
				locationListenerGps);
	}

	private void handLocationInfo(Location location) {
		if (location != null) {
			mCurLatitude = location.getLatitude();// 纬度
			mCurLongitude = location.getLongitude();// 经度
			mCurAltitude = location.getAltitude();
			callBack(location.getProvider());
		}
	}

	/**
	 * 返回查询条件
	 * 
	 * @return
	 */
	private Criteria getCriteria() {
		// Fine accuracy at low power, with no speed, bearing, altitude or cost required.
		Criteria criteria = new Criteria();
		// 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false);
		criteria.setBearingRequired(false);
		criteria.setAltitudeRequired(false);
		// 设置耗电要求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	private static double rad(double d) {
		// Converts degrees to radians: 180 gives π.
		return d * Math.PI / 180.0;
	}

	/**
	 * 获取两点直线距离（公里）
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula on a sphere of EARTH_RADIUS: two points one degree of latitude apart
		// on one meridian give a = 0.017453 rad and s = 0.017453, about 111.32 km.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	public class ELocationListener implements LocationListener {
		private String flag = "";

		public ELocationListener(String flag) {
			this.flag = flag;
		}

		public void onLocationChanged(Location location) {
			mLocation = location;
			handLocationInfo(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
			// When a provider is turned on, its last known fix is sent at once; a null fix sends
			// nothing.
			Location location = mLocationManager.getLastKnownLocation(provider);
			handLocationInfo(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			MATLog.e(TAG, "onStatusChanged-" + provider + ",status:" + status);
			switch (status) {
			case LocationProvider.AVAILABLE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.OUT_OF_SERVICE:
				break;
			}
		}
	}

	GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 判断第一次修正
			case GpsStatus.GPS_EVENT_FIRST_FIX:

				break;
			// 定位启动
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			// 得到卫星状态
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// 取当前状态
				GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);

				int maxSatellites = gpsStatus.getMaxSatellites();
				// 创建一个迭代器保存所有卫星
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count = 0;

				while (iters.hasNext() && count <= maxSatellites) {
					GpsSatellite gpsSatellite = iters.next();
					count++;
				}
				break;
			}
		}
	};

	/**
	 * Sends the two fixed coordinates in order on a new thread, 300 ms apart, as GPS fixes to all
	 * callbacks; an interrupt ends the run early.
	 */
	public void openTestThread() {
		final double tpos[][] = { { 30.634145736694336, 104.07533264160156, 0 },
				{ 30.661909103393555, 104.07696533203125, 0 } };

		new Thread() {
			public void run() {
				// 依次推送测试坐标
				for (double[] p : tpos) {
					mCurLatitude = p[0];
					mCurLongitude = p[1];
					mCurAltitude = p[2];
					callBack(LocationManager.GPS_PROVIDER);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}.start();
	}
}
