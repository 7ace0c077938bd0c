/*
 * Shows a pageable list of radio tracks loaded from the "radio/index" endpoint, with a dialog that
 * changes the sort order and a tap that starts playback. The activity hosts an inner fragment. Its
 * getMRadioResponse builds each request from an offset, the shared orderType and an optional
 * refresh_type, and its ResponseHandler either replaces or extends dataList, which the adapter
 * then renders. The sort choice is kept in the "radio" preferences under "order" and read again
 * each time the dialog opens. Tapping a row marks it read, then either reopens the player on the
 * stream already playing or builds a one-album playlist from every loaded track.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.dto.RadioTrack;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.MRadioResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class MRadioActivity extends BackBaseActivity {

	/**
	 * Single fragment instance; the dialog row handlers cast it to MRadioFragment to reload the
	 * list.
	 */
	private Fragment mFragment;
	private Drawable drawableStar;
    /**
     * Sort key sent as the "sort" parameter; the dialog checks it against "desc", "asc" and "no",
     * and the stored default is "desc".
     */
    private String orderType;
    private SharedPreferences.Editor editor;
    private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText("M Radio");
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		if (mFragment == null) {
			mFragment = new MRadioFragment();
		}
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createDialog();
			}
		});
		tvStar.setVisibility(View.VISIBLE);
		// Down-arrow icon matching the theme; createDialog swaps it for the up variant and the
		// dismiss listener puts the down one back.
		if(ThemeHelper.getInstance().getCurThemeId()==ThemeHelper.ThemeColor.WHITE){
			drawableStar = getResources().getDrawable(R.drawable.black_down);
			tvStar.setBackground(drawableStar);
		}else{
			drawableStar = getResources().getDrawable(R.drawable.white_down);
			tvStar.setBackground(drawableStar);
		}
		replaceContent(R.id.back_container, mFragment);
		sp=getSharedPreferences("radio", MODE_PRIVATE);
		editor=sp.edit();
		orderType = sp.getString("order", "desc");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onRestoreInstanceState()");
	}
	/**
	 * Dialog state is rebuilt on every createDialog call, so these fields always refer to the most
	 * recently shown dialog.
	 */
	AlertDialog.Builder builder;
	AlertDialog dlg = null;
	ImageView iv1, iv2,iv3;
	public void createDialog(){
		if(ThemeHelper.getInstance().getCurThemeId()==ThemeHelper.ThemeColor.WHITE){
			drawableStar = getResources().getDrawable(R.drawable.black_up);
			tvStar.setBackground(drawableStar);
		}else{
			drawableStar = getResources().getDrawable(R.drawable.white_up);
			tvStar.setBackground(drawableStar);
		}
		// Reloads the stored order so the check marks reflect the last committed choice, not just
		// this activity's field.
		sp = getSharedPreferences("radio", MODE_PRIVATE);
		editor=sp.edit();
		orderType = sp.getString("order", "desc");
		builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_radio_activity, null);
		builder.setView(view);
		dlg = builder.create();
		dlg.setCancelable(true);
		iv1 = (ImageView) view.findViewById(R.id.iv_dialog1);
		iv2 = (ImageView) view.findViewById(R.id.iv_dialog2);
		iv3=(ImageView) view.findViewById(R.id.iv_dialog3);
		// Example: a stored "asc" makes iv2 visible, while "no" shows the same first mark as
		// "desc".
		if(orderType.equals("desc")){
			iv1.setVisibility(View.VISIBLE);
		}
		if(orderType.equals("asc")){
			iv2.setVisibility(View.VISIBLE);
		}
		if(orderType.equals("no")){
			iv1.setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.rl_dialog1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit writes the preference synchronously, and orderType is set before the
				// reload so the new request carries "desc".
				editor.putString("order", "desc");
				editor.commit();
				iv1.setVisibility(View.VISIBLE);
				iv2.setVisibility(View.GONE);
				iv2.setVisibility(View.GONE);
				orderType = "desc";
				((MRadioFragment)mFragment).getMRadioResponse(0,0);
				dlg.dismiss();
			}
		});
		view.findViewById(R.id.rl_dialog2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the first row, storing and sending "asc" instead.
				editor.putString("order", "asc");
				editor.commit();
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.VISIBLE);
				iv3.setVisibility(View.GONE);
				orderType = "asc";
				((MRadioFragment)mFragment).getMRadioResponse(0,0);
				dlg.dismiss();
			}
		});
		view.findViewById(R.id.rl_dialog3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The third row only moves the check mark and closes; it stores nothing and does
				// not reload the list.
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.GONE);
				iv3.setVisibility(View.VISIBLE);
				dlg.dismiss();
			}
		});
		dlg.show();
		// Registered after show, but it still runs on any later dismissal, whether from a row tap
		// or a cancel.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(ThemeHelper.getInstance().getCurThemeId()==ThemeHelper.ThemeColor.WHITE){
					drawableStar = getResources().getDrawable(R.drawable.black_down);
					tvStar.setBackground(drawableStar);
				}else{
					drawableStar = getResources().getDrawable(R.drawable.white_down);
					tvStar.setBackground(drawableStar);
				}
			}
		});
	}
	class MRadioFragment extends BaseFragment{
		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LayoutInflater mLayoutInflater = null;
		private PullToRefreshListView pullView;
		private ListView listView;
		private MRadioAdapter radioAdapter;
		/**
		 * Shared by the adapter, the response handler and the click listener; list row positions
		 * are one higher than indexes here.
		 */
		private ArrayList<RadioTrack> dataList = new ArrayList<RadioTrack>();
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity)getActivity();
			mLayoutInflater = LayoutInflater.from(mActivity);
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mContextView = mLayoutInflater.inflate(R.layout.mradio_list_fragment_layout, container, false);
			init();
			// First page: offset 0, refresh type 0, so the list starts from a clean replace.
			getMRadioResponse(0,0);
			// The flag defaults to true, so the tutorial appears on the first open only and is
			// then switched off.
			if (DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_radio", true)) {
				TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.RADIO_FIREST_OPEN);
				DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_radio", false);
			}
			return mContextView;
		}
		/**
		 * A refreshType of -1 leaves refresh_type out of the request; the handler still appends in
		 * that case, because only type 0 clears.
		 */
		public void getMRadioResponse(int refreshType,int offset) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(offset));
			map.put("sort", orderType);
			if (refreshType != -1) {
				map.put("refresh_type", String.valueOf(refreshType));
			}
			MRadioActivity.this.getData(new ResponseHandler(refreshType),"radio/index",map);
		}
		private void init(){
			pullView =(PullToRefreshListView)mContextView.findViewById(R.id.mradio_lsitview);
			// BOTH enables both pull gestures: pull-down reloads from the start and pull-up pages
			// onward.
			pullView.setMode(PullToRefreshBase.Mode.BOTH);
			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getMRadioResponse(0,0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The offset is the count already loaded. Example: with 20 tracks shown, the
					// request sends offset 20 and refresh_type 1, and the result is appended.
					getMRadioResponse(1,dataList.size());
				}
				
			});
			listView = pullView.getRefreshableView();
			radioAdapter = new MRadioAdapter();
			listView.setAdapter(radioAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
					// position is offset by one for the pull-to-refresh header row
					dataList.get(position-1).setIs_read(1);
					radioAdapter.notifyDataSetChanged();
					// Music mode playback is stopped before the radio playlist is considered.
					if(MATConfig.currentModel == MATConfig.MUSIC_MODEL){
						Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
					}
					
					Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
					// If the selected stream is this row's file, album_id is -1 (marking radio
					// playback) and the player is running, the player simply reopens without
					// rebuilding.
					if(playList!=null&&!playList.isEmpty()){
						String stream = playList.getSelectedTrack().getTrack().getStream();
						int tempId = DataStoreUtil.getInstance(activity).getIntFromDb("album_id", -1);
						if(stream.equals(radioAdapter.getItem(position-1).getFile())&&tempId == -1&&!Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isStop()){
							PlayerActivity.launchHasBeginSound(activity,null);
							return;
						}
					}
					// Any other playback is stopped before the radio playlist replaces it.
					if(!Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isStop()){
							Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
					}
					// Resetting album_id to -1 lets a later tap on the same track be recognised as
					// current radio playback.
					DataStoreUtil.getInstance(activity).writeIntToDb("album_id", -1);
					DataStoreUtil.getInstance(activity).writeIntToDb("mylist_type", -1);
					// Each loaded track becomes a PlayTrack in one album, and the tapped row is
					// selected. Example: position 3 selects index 2.
					int size = dataList.size();
					if (size > 0) {
						Playlist mPlaylist = new Playlist();
						PlayTrack[] tracks = new PlayTrack[size];
						for (int i = 0; i < size; i++) {
							tracks[i] = new PlayTrack();
							RadioTrack track = dataList.get(i);
							tracks[i].setStream(track.getFile());
							tracks[i].setName(track.getName());
							tracks[i].setMusic_image(track.getImage());
							tracks[i].setShow_at(track.getShow_at());
							tracks[i].setId(track.getRadio_id());
						}
						PlayAlbum[] albums = new PlayAlbum[1];
						albums[0] = new PlayAlbum();
						albums[0].setTracks(tracks);
						mPlaylist.addTracks(albums[0]);
						mPlaylist.select(position -1);
						PlayerActivity.launchHasBeginSound(getActivity(), mPlaylist);
						// The model is switched to radio only after launching, and only when a
						// playlist was built.
						MATConfig.currentModel = MATConfig.M_RADIO_MODEL;
					}
				
				}
			});
		}
		class ResponseHandler implements ResponseListener {
			int type;
			public ResponseHandler(int type) {
				this.type = type;
			}

			@Override
			public void onResponse(String result) {
				// Stops the refresh indicator first, so it clears even when parsing yields null
				// and nothing else changes.
				pullView.onRefreshComplete();
				MRadioResponse radioResponse=GsonUtils.string2Obj(result, MRadioResponse.class);
				if (radioResponse != null) {
					MATConfig.artistName = radioResponse.getArtist_name();
					if(radioResponse.getArtist_radio_list() != null){
						// Only type 0 (first load, pull-down or re-sort) replaces the list; every
						// other type appends the page.
						if(type == 0){
							dataList.clear();
						}
						dataList.addAll(radioResponse.getArtist_radio_list());
						Log.i("qzj",result);
						radioAdapter.notifyDataSetChanged();
					}
					// The header image updates whenever a response parses, even if it carries no
					// track list.
					imageLoader.displayImage(radioResponse.getTop_img_url(), MRadioActivity.this.topImage, ImageLoadUtil.mDisplayOptions);
				}
			}
		}
	private class MRadioAdapter extends BaseAdapter{
		/**
		 * Formats show_at as year/month/day separated by slashes.
		 */
		private SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
		@Override
		public int getCount() {
			// Counts only the data rows; the pull-to-refresh header is not included, which is why
			// click positions are shifted by one.
			return dataList.size();
		}

		@Override
		public RadioTrack getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored as their tag and skip the findViewById
			// lookups.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.mradio_item_layout, null, false);
				holder.radioImage = (MyRemoteImageView)convertView.findViewById(R.id.mradio_item_image);
				holder.newIcon=(ImageView)convertView.findViewById(R.id.mradio_item_new_icon);
				holder.titleTv=(DTextView)convertView.findViewById(R.id.mradio_item_title);
				holder.timeTv=(DTextView)convertView.findViewById(R.id.mradio_item_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			RadioTrack radioTrack = dataList.get(position);
			if(radioTrack!=null){
				holder.radioImage.setImageUrl(radioTrack.getImage());
				holder.radioImage.start();
				holder.titleTv.setText(radioTrack.getName());
				TextPaint tp = holder.titleTv.getPaint(); 
				tp.setFakeBoldText(true);  
				holder.timeTv.setText(sf.format(radioTrack.getShow_at()));
				// is_read of 1 hides the new badge; a row tap sets it to 1 and then notifies, so
				// the badge disappears at once.
				if(radioTrack.getIs_read()==1){
					holder.newIcon.setVisibility(View.GONE);
				}else{
					holder.newIcon.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}
	
	}
		
	}
/**
 * Holds a row's child views so that getView rebinds data without searching the layout again.
 */
static class ViewHolder{
	MyRemoteImageView radioImage;
	ImageView newIcon;
	DTextView titleTv,timeTv;
}
}
