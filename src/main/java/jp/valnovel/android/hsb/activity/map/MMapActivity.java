/*
 * Shows a map screen that switches between two modes: lines from an artist's location to the
 * artist's friends, or category-iconed spots. The activity holds the current mode, the map center
 * and the Play services result, and the nested fragment reads and writes them directly. Opening
 * the view or pressing the right-hand icon requests either "map/artist_friend" or
 * "map/artist_spot". The matching response listener sets the center and the list, then calls
 * setUpMapIfNeeded to place markers. Marker icons start as a scaled default bitmap and are
 * replaced once each avatar image finishes loading, while a location listener adds the device's
 * own marker whenever a fix arrives.
 */
package jp.valnovel.android.hsb.activity.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.ArtistLocation;
import jp.valnovel.android.hsb.dto.SpotDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.ArtistFriendsResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.SpotsResponse;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.RecycleUtils;
import jp.valnovel.android.hsb.util.ThemeHelper;

@SuppressLint({ "HandlerLeak"})
public class MMapActivity extends BackBaseActivity {

	private ImageView rightIv;
	private String artistHeadImg;
	// Map center taken from the last accepted response, used both for the first camera move and as
	// the shared start point of every friend line.
	private LatLng center = null;
	// Result code of the Play services check made in onCreateView; RightClick reads it so the mode
	// only toggles when the map could be set up.
	private int googleMapAvailable;
	// Current mode, true for friends and false for spots; it picks the request, the markers, the
	// click target and the right-hand icon.
	private boolean isFriendsPage = true;
	// Fallback marker height in pixels; init replaces it with the height of the scaled default
	// marker bitmap, which sizes avatar loads and their round crop.
	private int markerH = 80;
	private MMapFragment mFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText(getString(R.string.mmap_title));
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		topImage.setVisibility(View.GONE);
		rightIv =(ImageView) findViewById(R.id.right_iv);
		rightIv.setVisibility(View.VISIBLE);
		rightIv.setOnClickListener(new RightClick());
		// Sets the icon before any click, so it shows the other mode's icon (location icon while
		// on friends, friends icon while on spots).
		setRightIV();
		//  fragmentの作成
		if(mFragment == null)
			mFragment = new MMapFragment();
		replaceContent(R.id.back_container, mFragment);
	}

	// The icon offers the mode the user can switch to, so it is the opposite of the current page.
	private void setRightIV(){
		if(isFriendsPage)
			rightIv.setBackgroundResource(ThemeHelper.getInstance().getMapLocationIcon());
		else
			rightIv.setBackgroundResource(ThemeHelper.getInstance().getMapFriendsIcon());
	}
  

	// Owns the map, the markers and the location updates; both network response listeners and the
	// right-hand click feed data into it through shared fields.
	class MMapFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener {
		private View mContextView=null;
		private GoogleMap mMap;
		private ArrayList<ArtistLocation> artistsLocations;
		/**
		 * One point list per friend, filled by getAllPoints and read by addPolylines one segment
		 * at a time using repeatCount as the index.
		 */
		private ArrayList<ArrayList<LatLng>> allLatLngs;
		/**
		 * Four midpoint rounds grow a two-point line to 17 points (2, 3, 5, 9, 17), which equals
		 * LINE_DIVIDE.
		 */
		private final int DIVIDE_TIMES = 4 ;
		private final int LINE_DIVIDE = 17;
		private int delay = 1500;
		private int period = 50 ;
		/**
		 * Friend positions collected while markers are added; the delayed runnable in setUpMap
		 * draws a line from the center to each of them.
		 */
		private final ArrayList<LatLng> endLatLngs = new ArrayList<LatLng>(); 
		private LocationManager mLocationManager;
		private Location mLocation;
		private BitmapDescriptor defaultDescriptor;
		/**
		 * Spot category id to icon, keyed from 1 so that category k uses spotsIcons[k-1]; filled
		 * in init.
		 */
		private HashMap<Integer, BitmapDescriptor> spotsMap = new HashMap<Integer, BitmapDescriptor>();
		/**
		 * Markers currently on the map; an avatar that finishes loading is applied only to a
		 * marker still in this list.
		 */
		private ArrayList<Marker> markerList = new ArrayList<Marker>();
		private int[] spotsIcons = new int[]{R.drawable.map_shop,R.drawable.map_apaler,R.drawable.map_restarant,R.drawable.map_bar,R.drawable.map_spot,R.drawable.map_live};
		private ArrayList<SpotDetail> spotsList;
		/**
		 * Scaled default marker bitmap, used as the plain icon and as the background behind each
		 * round avatar.
		 */
		private Bitmap markerBgBmp;

		@Override
		public void onDestroy() {
			// Location updates are removed here because the listener only stops them itself once
			// it has obtained a fix.
			RecycleUtils.recycleBmp(markerBgBmp);
			mLocationManager.removeUpdates(mLocationListener);
			spotsMap.clear();
			spotsMap = null;
			super.onDestroy();
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
	        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	        // Uses the network provider when the device has one, otherwise GPS, with a 5000 ms
	        // minimum interval and no minimum distance.
	        if(mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
	        	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, 0, mLocationListener);
	        else if(mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
	        	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, 0, mLocationListener);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mContextView=LayoutInflater.from(activity).inflate(R.layout.mmap_fragment_layout, null, false);
			// Everything map-related runs only if Play services report SUCCESS; otherwise only the
			// error dialog is requested.
			googleMapAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());         
			if(googleMapAvailable == ConnectionResult.SUCCESS){
				init();
				if(isFriendsPage)
					mFragment.getArtistFriends();
				else
					mFragment.getArtistSpots();
			}
			else{
				GooglePlayServicesUtil.getErrorDialog(googleMapAvailable,activity,googleMapAvailable);
			}
			// The stored flag defaults to true, so the tutorial opens on the first visit and is
			// then switched off for later visits.
			if(DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_map", true)){
				TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.MAP_FIREST_OPEN);
				DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_map", false);
			}
			return mContextView;
		}
		
		@Override
		public void onStop() {
			stopTimer();
			super.onStop();
		}

		public void getArtistFriends(){
			HashMap<String, String> map = new HashMap<String, String>();
			activity.getData(new GetFriendsResponse(), "map/artist_friend", map);
		}

		public void getArtistSpots(){
			HashMap<String, String> map = new HashMap<String, String>();
			activity.getData(new GetSpotResponse(), "map/artist_spot", map);
		}

		/**
		 * Loops from 1 to the icon count so that the keys match the category ids in the spot data,
		 * e.g. category 3 gets spotsIcons[2] scaled by 1.5.
		 */
		private void init(){
			for(int i=1;i<=spotsIcons.length;i++){
				spotsMap.put(i, BitmapDescriptorFactory.fromBitmap(BitmapUtil.scaleBitmap(BitmapUtil.getBitmap(activity, spotsIcons[i-1]), 1.5f)));
			}
			markerBgBmp = BitmapUtil.getBitmap(activity, R.drawable.map_default_marker);
			markerBgBmp = BitmapUtil.scaleBitmap(markerBgBmp, 1.5f);
			defaultDescriptor = BitmapDescriptorFactory
					.fromBitmap(markerBgBmp);
			markerH=markerBgBmp.getHeight();
		}


		@SuppressLint("NewApi")
		private void setUpMapIfNeeded() {
			// Do a null check to confirm that we have not already instantiated the map.
			if (mMap == null) {
				mMap = ((SupportMapFragment) activity.getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 8));
			}
			addUserMarker();
			setUpMap();
		}

		private void setUpMap() {
			if (mMap != null) {
				mMap.setOnMarkerClickListener(this);
				if(isFriendsPage){
					// Lines are drawn 1500 ms after the markers, and the runnable checks the mode
					// again so nothing is drawn if the user has switched to spots in the meantime.
					if(artistsLocations.size()>0){
						addFriendsMarkers();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(isFriendsPage)
									for(int i=0;i<endLatLngs.size();i++){
										mMap.addPolyline(options.add(center,endLatLngs.get(i)));
									}
							}

						}, delay);
					}
					// The artist's own marker is added even when there are no friends.
					addMyMarker();
				}else{
					addSpotsMarkers();
				}
			}
		}


		private void addSpotsMarkers() {
			for(SpotDetail spotDetail:spotsList){
				LatLng ll = new LatLng(spotDetail.getLatitude(), spotDetail.getLongitude());
				// Title holds the spot id and snippet the category id; onMarkerClick reads both
				// back to decide which detail screen to open.
				MarkerOptions opt = new MarkerOptions().position(ll).anchor(0.15f, 1f).snippet(String.valueOf(spotDetail.getCategory_id())).title(String.valueOf(spotDetail.getSpot_id()));
				opt.icon(spotsMap.get(spotDetail.getCategory_id()));
				mMap.addMarker(opt);
			}
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_OPEN_FEED_BACK);
			Intent i = new Intent();
			// The device marker is titled USER_ID and is skipped first, because on the friends
			// page every other title is parsed as an integer artist id.
			if(!marker.getTitle().equals(MATConfig.USER_ID)){
				if(isFriendsPage){
					// Clicking the artist's own marker, titled ARTIST_ID, opens nothing.
					if(MATConfig.ARTIST_ID!=Integer.parseInt(marker.getTitle())){
						i.setClass(activity, ArtistFriendsDetailsActivity.class);
						i.putExtra("friend_id", marker.getTitle());
						activity.startActivity(i);
					}
				}else{
					// category 6 is a schedule entry
					if(marker.getSnippet().equals(String.valueOf(6))){
						i.setClass(activity, ScheduleDetailActivity.class);
						i.putExtra("scheduleId", marker.getTitle());
					}else{
						i.setClass(activity, SpotDetailsActivity.class);
						i.putExtra("spot_id", marker.getTitle());
					}
					activity.startActivity(i);		
				}
			}
			// Returning true consumes the click, so the map's default marker behaviour does not
			// run.
			return true;
		}

		public void clearMap(){
			// Resets the segment index and empties markerList, so avatar loads still in flight
			// find their marker missing and do nothing.
			repeatCount=0;
			if(mMap!=null){
				mMap.clear();
			}
			markerList.clear();
		}
		
		private void addMyMarker(){
			Marker marker = mMap.addMarker(new MarkerOptions()
			.position(center).anchor(0.5f, 0.5f).title(String.valueOf(MATConfig.ARTIST_ID))
			.icon(defaultDescriptor)); 
			markerList.add(marker);
			if(artistHeadImg!=null&&!artistHeadImg.isEmpty()){
				loadImagesForMarker(marker, artistHeadImg);
			}
		}
		
		/**
		 * Without a fix yet, only locationFlag is set; the handler then calls this again once the
		 * location listener reports a location.
		 */
		private void addUserMarker(){
			if(mLocation==null){
				locationFlag = true;
			}else{
				Marker marker= mMap.addMarker(new MarkerOptions()
				.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())).title(MATConfig.USER_ID));
				markerList.add(marker);
			}
		}

		private void addFriendsMarkers(){
			for(ArtistLocation artistLocation:artistsLocations){
				LatLng ll = new LatLng(artistLocation.getLatitude(), artistLocation.getLongitude());
				endLatLngs.add(ll);
				Marker marker = mMap.addMarker(new MarkerOptions()
				.position(ll).anchor(0.5f, 0.5f).title(String.valueOf(artistLocation.getArtist_id()))
				.icon(defaultDescriptor)); 
				markerList.add(marker);
				if(artistLocation.getImage()!=null&&!artistLocation.getImage().isEmpty()){
					loadImagesForMarker(marker, artistLocation.getImage());
				}
			}
		}
		
		/**
		 * Midpoint is taken in screen pixels with integer division, e.g. points at (100,40) and
		 * (301,60) give (200,50), which is then projected back to a LatLng.
		 */
		private LatLng getMiddleLatLng(LatLng begin,LatLng end){ 
			LatLng middle = null;
			if(begin != null && end!=null){
				Projection pro = mMap.getProjection();
				Point beginPoint = pro.toScreenLocation(begin);
				Point endPoint = pro.toScreenLocation(end);
				Point centerPoint = new Point((beginPoint.x+endPoint.x)/2,(beginPoint.y+endPoint.y)/2);
				middle = pro.fromScreenLocation(centerPoint);
			}
			return middle;
		}

		/**
		 * Expects at least one point; n points become 2n-1 by inserting each pair's midpoint, e.g.
		 * [A,B,C] becomes [A,AB,B,BC,C].
		 */
		private ArrayList<LatLng> getLatLngList(ArrayList<LatLng> oriLatLng){
			if(oriLatLng!=null){
				int size = oriLatLng.size();
				ArrayList<LatLng> middleLatLng = new ArrayList<LatLng>();
				int i = 0;
				for( ;i < size-1 ; i++){//get middle latLng
					middleLatLng.add(getMiddleLatLng(oriLatLng.get(i),oriLatLng.get(i+1)));
				}
				ArrayList<LatLng> totalLatLng = new ArrayList<LatLng>();
				for(i=0;i<size-1;i++){//get all LatLng list
					totalLatLng.add(oriLatLng.get(i));
					totalLatLng.add(middleLatLng.get(i));
				}
				totalLatLng.add(oriLatLng.get(size-1));
				return totalLatLng;
			}
			return null;
		}

		private ArrayList<LatLng> getAllLatLng(LatLng begin,LatLng end){		
			ArrayList<LatLng> tempList = new ArrayList<LatLng>();
			tempList.add(begin);
			tempList.add(end);
			for(int i=0 ; i<DIVIDE_TIMES ; i++){
				tempList = getLatLngList(tempList);
			}
			return tempList;
		}

		/**
		 * Builds a two-point list per friend, all starting at beginLatLng.
		 */
		private void getAllPoints(LatLng beginLatLng,ArrayList<LatLng> endLatLngs){
			int friendsSize = endLatLngs.size();
			allLatLngs = new ArrayList<ArrayList<LatLng>>();
			for(int i=0;i < friendsSize;i++){
				ArrayList<LatLng> temp = new ArrayList<LatLng>();		
				temp.add(beginLatLng);
				temp.add(endLatLngs.get(i));
				allLatLngs.add(temp);
			}
		}

		private void addPolylineTwoPoint(LatLng beginLatLng , LatLng endLatLng){
			if(beginLatLng != null && endLatLng!=null){
				PolylineOptions options = new PolylineOptions().width(5).color(Color.rgb(160, 81, 206));
				mMap.addPolyline(options.add(beginLatLng,endLatLng));
			}
		}

		private void addPolylines(){
			int friendsSize = endLatLngs.size();			
			// Only indexes below 16 are drawn, since 17 points give 16 segments and repeatCount+1
			// must stay a valid index.
			if( (repeatCount+1) < LINE_DIVIDE ){
				for( int i=0; i<friendsSize; i++ ){
					addPolylineTwoPoint(allLatLngs.get(i).get(repeatCount), allLatLngs.get(i).get(repeatCount+1));
				}		
			}
		}
	
		/**************************** about location start ****************************************/

		private static final int LOCATION_REFRESH_TIME = 5000;      
		private boolean locationFlag = false;

		/**
		 * Created on the thread that builds the fragment, so the marker is added there rather than
		 * on the location worker thread.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1413) { // success get locaion
					if(locationFlag)//onsuccess location the make marker 
					addUserMarker();
				}
			}
		};

		/**
		 * Stores the new fix, then on a worker thread falls back to the last known GPS, network
		 * and passive locations; once any is found it notifies the handler and stops updates.
		 */
		private final LocationListener mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				MATLog.i(Valnovel_Test_P2.TAG, "onLocationChanged()");
				mLocation = location;
				new Thread() {
					@Override
					public void run() {
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						}
						if (mLocation != null){
							handler.sendEmptyMessage(1413);
							mLocationManager.removeUpdates(mLocationListener);
						}
					}
				}.start();
			}

			@Override
			public void onProviderDisabled(String provider) {
				MATLog.i(Valnovel_Test_P2.TAG, "onProviderDisabled()");
			}

			@Override
			public void onProviderEnabled(String provider) {
				MATLog.i(Valnovel_Test_P2.TAG, "onProviderEnabled()");
				// Starts from the enabled provider's last known location, then applies the same
				// fallback chain and stop condition as onLocationChanged.
				mLocation = mLocationManager.getLastKnownLocation(provider);
				new Thread() {
					@Override
					public void run() {
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
						if (mLocation == null) {
							mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						}
						if (mLocation != null){
							handler.sendEmptyMessage(1413);
							mLocationManager.removeUpdates(mLocationListener);
						}
					}
				}.start();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				MATLog.i(Valnovel_Test_P2.TAG, "onStatusChanged()");
			}
		};
		/**************************** about location end ****************************************/

		private Timer mTimer = null;
		private TimerTask mTimerTask = null;
		private int repeatCount = 0;

		/**
		 * Shared options used by the delayed friend lines in setUpMap, purple and 5 pixels wide.
		 */
		PolylineOptions options = new PolylineOptions().width(5).color(Color.rgb(160, 81, 206));

		/**
		 * Cancels and drops both timer objects, if present, so the next start needs new instances.
		 */
		private void stopTimer(){
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
			}
			if(mTimerTask != null){
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}

		private final Handler mHandler = new Handler(){
			public void handleMessage(Message msg){
			}
		};

		class GetFriendsResponse implements ResponseListener{
			@Override
			public void onResponse(String result) {
				ArtistFriendsResponse res = GsonUtils.string2Obj(result, ArtistFriendsResponse.class);				
				// A reply is used only if it parses, reports STATUS_OK and the page is still the
				// friends page, so a reply that arrives after switching to spots is dropped.
				if(res != null && isFriendsPage && res.getStatus().equals(Response.STATUS_OK)){
					center = new LatLng(res.getArtist_latitude(), res.getArtist_longitude());
					artistHeadImg=res.getArtist_thumb_url();
					artistsLocations=res.getFriend_list();
					// The friend list is reversed in place before markers are added.
					Collections.reverse(artistsLocations);
					setUpMapIfNeeded();
				}
			}
		}

		class GetSpotResponse implements ResponseListener{
			@Override
			public void onResponse(String result) {
				SpotsResponse res = GsonUtils.string2Obj(result, SpotsResponse.class);				
				// Same checks as the friends reply but for the spots page; the spot list is also
				// reversed before use.
				if(res != null && !isFriendsPage && res.getStatus().equals(Response.STATUS_OK)){
					center = new LatLng(res.getArtist_latitude(), res.getArtist_longitude());
					spotsList = res.getSpot_list();
					Collections.reverse(spotsList);
					setUpMapIfNeeded();
				}
			}
		}
		
		class ImageLoadListener implements ImageLoadingListener{
			private Marker marker;
			public ImageLoadListener(Marker marker) {
				this.marker=marker;
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Applies the avatar only if the image and the background are both still usable
				// and the marker is still listed, i.e. the map was not cleared during the load.
				if(loadedImage!=null&&!loadedImage.isRecycled()&&marker!=null&&markerList.contains(marker)&&markerBgBmp!=null&&!markerBgBmp.isRecycled()){
					// The avatar is cropped round to 18 pixels less than the marker height so it
					// fits inside the background before the two are overlaid.
					loadedImage=BitmapUtil.getRoundBitmap(loadedImage,markerH-18);
					loadedImage=BitmapUtil.overlay(markerBgBmp, loadedImage);
					BitmapDescriptor bitmapDescriptor=BitmapDescriptorFactory.fromBitmap(loadedImage);
					marker.setIcon(bitmapDescriptor);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			
			}
			
		}
		
		private void loadImagesForMarker(Marker marker,String url){
			// Requests the image at markerH by markerH; the result arrives asynchronously in
			// ImageLoadListener for this marker.
			ImageLoader.getInstance().loadImage(url, new ImageSize(markerH, markerH), ImageLoadUtil.mDisplayOptions, new ImageLoadListener(marker));
		}

	}

	class RightClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// The mode only toggles when the map was set up; it clears the map, flips the icon and
			// requests data for the new mode.
			if(googleMapAvailable == ConnectionResult.SUCCESS){
				isFriendsPage=!isFriendsPage;
				setRightIV();
				mFragment.clearMap();
				if(isFriendsPage)
					mFragment.getArtistFriends();
				else
					mFragment.getArtistSpots();
			}
		}
	}

}
