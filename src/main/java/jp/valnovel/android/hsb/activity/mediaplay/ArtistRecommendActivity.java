/*
 * Shows a server-supplied list of recommended tracks on a back-navigation screen, with pull-down
 * reload and pull-up paging. The activity hosts one inner fragment that requests pages from
 * "music/recommended_music" through the activity's getData. A ResponseHandler replaces or extends
 * the shared dataList, and an adapter draws each entry, marking the row whose id matches the
 * player's selected track. The fragment registers a player list listener while resumed, so track
 * changes redraw rows. Tapping a row either reopens the player for a track that is already playing
 * or stores the list type and starts playback from dataList.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.dto.Track;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.media.PlayerListListener;
import jp.valnovel.android.hsb.musicmenuskin.MusicMenuSkinFactoryInterface;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.MyPlayListResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class ArtistRecommendActivity extends BackBaseActivity {

	private int type;
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type defaults to -1 when the intent carries no extra. It is saved under "type" on
		// state save and is later written as "mylist_type" when a row starts playback.
		type = getIntent().getIntExtra("type", -1);
		title.setText("Player");
		if (mFragment == null) {
			mFragment = new MyPlayListFragment();
		}
		// The fragment fills back_container, so this screen shows only that fragment under the
		// base activity's title bar.
		replaceContent(R.id.back_container, mFragment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onSaveInstanceState()");
		outState.putInt("type", type);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onRestoreInstanceState()");

	}

	/**
	 * The class is inner rather than static so that it can reach the activity's getData, topImage,
	 * playMusic, getPlayerEngine and type.
	 */
	class MyPlayListFragment extends BaseFragment {
		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LayoutInflater mLayoutInflater = null;
		private MyListAdapter myListAdapter;
		private ListView listView;
		private DTextView songsTv;
		private MyRemoteImageView ablumImage;
		private DTextView ablumName;
		private DTextView trackName;
		private PlayerListListener listListener;
		private MusicMenuSkinFactoryInterface menuSkin;
		private PullToRefreshListView pullView;
		/**
		 * dataList is read and changed by the adapter, the response handler, the click handler and
		 * the pull-up offset, so all of them see the same rows.
		 */
		private ArrayList<Track> dataList = new ArrayList<Track>();
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity) getActivity();
			mLayoutInflater = LayoutInflater.from(mActivity);
			imageLoader = ImageLoader.getInstance();
			listListener = new ListListener();
			menuSkin = ThemeHelper.getInstance().getMusicMenuSkin();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mContextView = mLayoutInflater.inflate(
					R.layout.recommend_fragment_layout, container, false);
			init();
			// The first load uses refresh type 0 and offset 0, so any earlier rows are replaced.
			getRecommendList(0, 0);
			return mContextView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener is set on the shared singleton only while resumed and is cleared in
			// onStop. This keeps track changes from redrawing a list that is not visible.
			Valnovel_Test_P2.getInstance().setmPlayerListListener(listListener);
			if(myListAdapter!=null)
			myListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onStop() {
			Valnovel_Test_P2.getInstance().setmPlayerListListener(null);
			super.onStop();
		}
		/**
		 * refreshType 0 makes the response replace the list and 1 appends to it. -1 leaves out the
		 * refresh_type parameter. For example, with 20 rows loaded, a pull-up sends offset "20"
		 * and refresh_type "1".
		 */
		private void getRecommendList(int refreshType, int offset){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(offset));
			if (refreshType != -1) {
				map.put("refresh_type", String.valueOf(refreshType));
			}
			ArtistRecommendActivity.this.getData(new ResponseHandler(refreshType), "music/recommended_music", map);

		}
		private void init() {
			mContextView.findViewById(R.id.recommend_top_layout).setBackgroundResource(menuSkin.getMenuBg());
			((DTextView) mContextView.findViewById(R.id.recommend_title)).setTextColor(ThemeHelper.getInstance().getThemeColor());

			mContextView.findViewById(R.id.playerlist_item_arrow).setVisibility(View.GONE);

			songsTv = (DTextView) mContextView.findViewById(R.id.playerlist_item_time);
			ablumImage = (MyRemoteImageView) mContextView.findViewById(R.id.playerlist_item_image);
			ablumName = (DTextView) mContextView.findViewById(R.id.playerlist_item_ablum);
			trackName = (DTextView) mContextView.findViewById(R.id.playerlist_item_track);

			pullView = (PullToRefreshListView) mContextView.findViewById(R.id.recommend_lsitview);
			// BOTH turns on pull-down reload and pull-up paging, which the two callbacks below
			// handle.
			pullView.setMode(PullToRefreshBase.Mode.BOTH);
			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getRecommendList(0, 0);
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The current row count is used as the offset, so the next page starts right
					// after the last row shown.
					getRecommendList(1, dataList.size());
				}
			});
			listView = pullView.getRefreshableView();
			myListAdapter = new MyListAdapter();
			listView.setAdapter(myListAdapter);
			listView.setOnItemClickListener(itemClickListener);
		}

		class ResponseHandler implements ResponseListener {
			/**
			 * This field holds the refresh type from getRecommendList, not the activity's list
			 * type it shadows.
			 */
			int type;
			public ResponseHandler(int type ){
				this.type = type; 
			}
			@Override
			public void onResponse(String result) {
				// The refresh indicator is stopped before parsing, so it also stops when the
				// result cannot be turned into a response.
				pullView.onRefreshComplete();
				MyPlayListResponse myListRes = GsonUtils.string2Obj(result, MyPlayListResponse.class);
				if (myListRes != null) {
					// A reload clears the old rows before the new page is added. An append keeps
					// them.
					if(type==0) {
						dataList.clear();
						myListAdapter.notifyDataSetChanged();
					}
					// An empty page hides the header block even during a pull-up, while the rows
					// already loaded stay in the list.
					if (myListRes.getMusic_list().isEmpty()) {
						mContextView.findViewById(R.id.allablums_item_layout).setVisibility(View.GONE);
					} else {
						mContextView.findViewById(R.id.allablums_item_layout).setVisibility(View.VISIBLE);
						dataList.addAll(myListRes.getMusic_list());
						myListAdapter.notifyDataSetChanged();
						imageLoader.displayImage(myListRes.getTop_img_url(), ArtistRecommendActivity.this.topImage,ImageLoadUtil.mDisplayOptions);
						ablumImage.setImageUrl(myListRes.getCategory().getImage());
						ablumImage.start();
						ablumName.setText(myListRes.getCategory().getTitle());
						trackName.setText(myListRes.getArtist_name());

						// The label counts every loaded row, not just this page. For example, 12
						// rows give "12Songs" with no space, and 1 row gives "1 Song". Zero cannot
						// occur here because rows were just added.
						int size = dataList.size();
						if (size > 1) {
							songsTv.setText(new StringBuilder(String.valueOf(dataList.size())).append("Songs").toString());
						} else if (size == 1) {
							songsTv.setText("1 Song");
						}
					}
				}
			}
		}

		/**
		 * Row positions are shifted down by one before indexing dataList, so list position 1 maps
		 * to the first track.
		 */
		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
				int tempId = -1;
				if (playList != null && !playList.isEmpty()) {
					String stream = playList.getSelectedTrack().getTrack().getStream();
					tempId = DataStoreUtil.getInstance(activity).getIntFromDb("mylist_type", -1);
					// When the tapped track's file matches the stream now selected and a list type
					// was stored earlier, the player screen opens without restarting playback.
					if (stream.equals(myListAdapter.getItem(position -1).getMusic_file()) && tempId != -1) {
						PlayerActivity.launch(activity, null);
						return;
					}
				}
				// The album id is reset to -1 and this activity's type is stored, so a later tap
				// on the same track takes the reopen path above.
				DataStoreUtil.getInstance(activity).writeIntToDb("album_id", -1);
				DataStoreUtil.getInstance(activity).writeIntToDb("mylist_type", ArtistRecommendActivity.this.type);
				ArtistRecommendActivity.this.playMusic(position - 1, dataList);
			}
		};

		/**
		 * Only track changes have an effect. They redraw rows so that the play icon moves to the
		 * new track.
		 */
		class ListListener implements PlayerListListener {

			@Override
			public void onTrackChanged(PlaylistEntry playlistEntry) {
				if (myListAdapter != null) {
					myListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onTrackProgress(int seconds) {
			}

			@Override
			public void onTrackStreamError() {
			}
		}

		private class MyListAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Track getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The item id is simply the position, because tracks supply no stable id to the
				// adapter.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A new row is inflated only when there is none to recycle. Its views are cached
				// in a ViewHolder tag so later binds can skip findViewById.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.ablum_details_item_layout, null, false);
					holder.titleTv = (DTextView) convertView.findViewById(R.id.ablum_details_item_title);
					holder.playIcon = (ImageView) convertView.findViewById(R.id.track_play_icon);
					holder.indexTv = (DTextView) convertView.findViewById(R.id.track_index_text);
					holder.searchIcon = (ImageView) convertView.findViewById(R.id.myplaylist_item_search_icon);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final Track track = dataList.get(position);
				if (track != null) {
					// Rows are numbered from 1, so position 0 shows "1.".
					holder.indexTv.setText(new StringBuilder(String.valueOf(position + 1)).append(".").toString());
					holder.titleTv.setText(track.getMusic_title());
					// The index and play icon are switched only when the engine has a playlist.
					// The row whose music id equals the selected track's id shows the icon in
					// place of its number.
					if (ArtistRecommendActivity.this.getPlayerEngine() != null && ArtistRecommendActivity.this.getPlayerEngine().getPlaylist() != null) {
						int playTrackId = ArtistRecommendActivity.this.getPlayerEngine().getPlaylist().getSelectedTrack().getTrack().getId();
						if (playTrackId == track.getMusic_id()) {
							holder.indexTv.setVisibility(View.GONE);
							holder.playIcon.setVisibility(View.VISIBLE);
						} else {
							holder.indexTv.setVisibility(View.VISIBLE);
							holder.playIcon.setVisibility(View.GONE);
						}
					}
					// A new listener is set on every bind, so a recycled row always searches for
					// the track it now shows.
					holder.searchIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The web view opens a web search whose query is the track title
							// appended to the search address.
							WebUtils.gotoWebView(activity, track.getMusic_title(), "https://www.google.co.jp/#q=".concat(track.getMusic_title()));
						}
					});
					
				}
				return convertView;
			}
		}
	}

	/**
	 * The class is static because it holds only view references for one row.
	 */
	static class ViewHolder {
		DTextView titleTv;
		ImageView playIcon;
		DTextView indexTv;
		ImageView searchIcon;
	}
}
