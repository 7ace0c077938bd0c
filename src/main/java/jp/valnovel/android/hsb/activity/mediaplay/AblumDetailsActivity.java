/*
 * Lists the tracks of one album, loaded page by page from "music/music_album_top" through the
 * activity's getData, and starts playback from the tapped track. A pull-down reloads from offset 0
 * and replaces the list, while a pull-up asks for the next page at the current list size and
 * appends it. When a track is tapped, the app reopens the player screen if that track is already
 * the playlist's selected stream, or else stops playback, stores the album id and plays from that
 * index. The adapter marks the track that is now playing, and a listener set on the app singleton
 * between onResume and onStop refreshes those marks when the track changes. The top menu button
 * opens a popup whose choices go to other music list screens.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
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
import jp.valnovel.android.hsb.response.MusicAlbumTopResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MusicTopListView;
import jp.valnovel.android.hsb.view.MusicTopListWindow;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

@SuppressWarnings("rawtypes")
public class AblumDetailsActivity extends BackBaseActivity {

	/**
	 * Both come from intent extras and are -1 when missing; albumId is also the album every loaded
	 * track is stamped with.
	 */
	private int albumId;
	private int topType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The inner fragment cannot be re-instantiated by the framework, so its saved state is
		// dropped; a new fragment is added below from the intent extras.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		title.setText("Player");
		albumId = getIntent().getIntExtra("albumId", -1);
		topType = getIntent().getIntExtra("topType", -1);
		// Without an album id, no fragment is added and the container stays empty.
		if (albumId != -1) {
			replaceContent(R.id.back_container, new AblumDetailsFragment());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onSaveInstanceState()");
		// The values are also put in the saved bundle, though onCreate reads both from the intent.
		outState.putInt("albumId", albumId);
		outState.putInt("topType", topType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onRestoreInstanceState()");
	}

	/**
	 * A non-static inner class, so it reads the activity's albumId and topType and calls the
	 * activity's getData, playMusic and getPlayerEngine.
	 */
	public class AblumDetailsFragment extends BaseFragment {

		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LayoutInflater mLayoutInflater = null;
		private static final String song = " Song";
		private static final String songs = " Songs";
		private MusicAlbumTopResponse musicAlbumTopRes;
		private ArrayList<Track> dataList = new ArrayList<Track>();
		private PullToRefreshListView pullView;
		private ListView listView;
		private Button musicListButton;
		private PlayerListListener listListener;
		private MusicMenuSkinFactoryInterface menuSkin;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = (BaseActivity) getActivity();
			mLayoutInflater = LayoutInflater.from(mActivity);
			imageLoader = ImageLoader.getInstance();
			// Created once per fragment and registered on the app singleton only while the
			// fragment is resumed.
			listListener = new ListListener();
			this.menuSkin = ThemeHelper.getInstance().getMusicMenuSkin();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mContextView = mLayoutInflater.inflate(R.layout.ablum_details_fragment_layout, container, false);
			init();
			// init must run first because setTopBg changes musicListButton; with -1 the default
			// music icon set in init stays.
			if (topType != -1) {
				setTopBg(topType);
			}
			// First load uses refreshType 0 at offset 0, so the response replaces the list.
			getMusicAlbumTop(albumId, 0, 0);
			return mContextView;
		}

		/**
		 * Types 1 to 3 pick the button icon from the current skin; any other value keeps the
		 * current icon.
		 */
		private void setTopBg(int type) {
			switch (type) {
			case 1:
				musicListButton.setBackgroundResource(menuSkin.getMenuMusicIcon());
				break;
			case 2:
				musicListButton.setBackgroundResource(menuSkin.getMenuLiveListIcon());
				break;
			case 3:
				musicListButton.setBackgroundResource(menuSkin.getMenuOffVocalListIcon());
				break;
			default:
				break;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Paired with the null set in onStop; the notify redraws the playing marker, which may
			// have moved while the screen was hidden.
			Valnovel_Test_P2.getInstance().setmPlayerListListener(listListener);
			if (trackAdapter != null) {
				trackAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onStop() {
			Valnovel_Test_P2.getInstance().setmPlayerListListener(null);
			super.onStop();
		}

		/**
		 * A refreshType of -1 leaves out the refresh_type parameter, and the callers here pass 0
		 * or 1; the same type goes to ResponseHandler to decide between clearing and appending.
		 * For example, a pull-up with 20 tracks loaded sends offset "20" and refresh_type "1".
		 */
		private void getMusicAlbumTop(int albumId, int refreshType, int offset) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("album_id", String.valueOf(albumId));
			map.put("offset", String.valueOf(offset));
			if (-1 != refreshType) {
				map.put("refresh_type", String.valueOf(refreshType));
			}
			AblumDetailsActivity.this.getData(new ResponseHandler(refreshType), "music/music_album_top", map);
		}

		/**
		 * Runs over the whole list after each response, so every track carries this screen's album
		 * id and not whatever the server sent.
		 */
		private void setListAlbumId() {
			for (Track track : dataList) {
				track.setAlbum_id(albumId);
			}
		}

		private void setListAlbumImage(String image) {
			for (Track track : dataList) {
				track.setMusic_image(image);
			}
		}

		private void init() {
			mContextView.findViewById(R.id.playerlist_topmenu_layout).setBackgroundResource(menuSkin.getMenuBg());
			songsTv = (DTextView) mContextView.findViewById(R.id.playerlist_item_time);
			ablumImage = (MyRemoteImageView) mContextView.findViewById(R.id.playerlist_item_image);
			ablumName = (DTextView) mContextView.findViewById(R.id.playerlist_item_ablum);
			trackName = (DTextView) mContextView.findViewById(R.id.playerlist_item_track);
			pullView = (PullToRefreshListView) mContextView.findViewById(R.id.track_lsitview);
			// BOTH turns on pull-down and pull-up, which map to the two callbacks below.
			pullView.setMode(PullToRefreshBase.Mode.BOTH);
			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getMusicAlbumTop(albumId, 0, 0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The offset is the number of tracks already held, so the next page starts
					// right after the last loaded track.
					getMusicAlbumTop(albumId, 1, dataList.size());
				}
			});
			listView = pullView.getRefreshableView();
			trackAdapter = new TrackAdapter();
			listView.setAdapter(trackAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// When MATConfig.currentModel is M_RADIO_MODEL, playback is stopped before anything else.
					if (MATConfig.currentModel == MATConfig.M_RADIO_MODEL) {
						Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
					}

					// The list has a pull-to-refresh header, so list positions are shifted by one
					Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
					if (playList != null && !playList.isEmpty()) {
						String stream = playList.getSelectedTrack().getTrack().getStream();
						// A value of -1 means no album id has been stored yet, which blocks the
						// reopen shortcut below.
						int tempId = DataStoreUtil.getInstance(activity).getIntFromDb("album_id", -1);
						// When the tapped track's file equals the selected track's stream, the
						// player screen is shown and playback is not restarted.
						if (stream.equals(trackAdapter.getItem(position - 1).getMusic_file()) && tempId != -1) {
							PlayerActivity.launch(activity, null);
							return;
						}
					}

					// Stops only when something is playing, before the new queue is started.
					if (!Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isStop()) {
						Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
					}
					// The stored album id is what the reopen check above reads on later taps;
					// mylist_type is set to -1 at the same time.
					DataStoreUtil.getInstance(activity).writeIntToDb("album_id", albumId);
					DataStoreUtil.getInstance(activity).writeIntToDb("mylist_type", -1);
					// Plays the whole loaded list, starting at the tapped index after the header
					// shift.
					AblumDetailsActivity.this.playMusic(position - 1, dataList);
				}
			});

			mContextView.findViewById(R.id.playerlist_item_arrow).setVisibility(View.GONE);

			musicListButton = (Button) mContextView.findViewById(R.id.playerlist_topmenu);
			musicListButton.setBackgroundResource(menuSkin.getMenuMusicIcon());
			musicListButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The popup is anchored to the top menu bar, and the chosen item comes back
					// through MenuMessage.sendMessage.
					MusicTopListWindow.showSharePopup(mContextView.findViewById(R.id.playerlist_topmenu_layout),
							new MusicTopListView(activity, new MenuMessage(), menuSkin.getItemArrow(),
									menuSkin.getItemBg()));
				}
			});
		}

		/**
		 * Code 0 opens MyPlayListActivity, 1 to 3 open AblumListActivity, and 4 opens
		 * ArtistRecommendActivity; each passes the code as the "type" extra, and other codes do
		 * nothing.
		 */
		private class MenuMessage implements Messageable {

			@Override
			public void sendMessage(int message) {
				switch (message) {
				case 0:
					Intent intent = new Intent(activity, MyPlayListActivity.class);
					intent.putExtra("type", message);
					startActivity(intent);
					break;
				case 1:
				case 2:
				case 3:
					// Codes 1 to 3 clear every activity but the main one, start the album list
					// with the activity's animation, and close this screen.
					ScreenManager.getScreenManager().popAllActivityWithOutMain();
					Intent intent2 = new Intent(activity, AblumListActivity.class);
					intent2.putExtra("type", message);
					AblumDetailsActivity.this.startActivityAnim(intent2);
					AblumDetailsActivity.this.finish();
					break;
				case 4:
					Intent intent3 = new Intent(activity, ArtistRecommendActivity.class);
					intent3.putExtra("type", message);
					startActivity(intent3);
					break;
				default:
					break;
				}
			}

		}

		private TrackAdapter trackAdapter;

		/**
		 * Only track changes cause a redraw; progress and stream errors are ignored here.
		 */
		class ListListener implements PlayerListListener {

			@Override
			public void onTrackProgress(int seconds) {

			}

			@Override
			public void onTrackStreamError() {

			}

			@Override
			public void onTrackChanged(PlaylistEntry playlistEntry) {
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}

		}

		private class TrackAdapter extends BaseAdapter {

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
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					itemView = mLayoutInflater.inflate(R.layout.ablum_details_item_layout, null, false);
					holder.titleTv = (DTextView) itemView.findViewById(R.id.ablum_details_item_title);
					holder.playIcon = (ImageView) itemView.findViewById(R.id.track_play_icon);
					holder.indexTv = (DTextView) itemView.findViewById(R.id.track_index_text);
					holder.searchIcon = (ImageView) itemView.findViewById(R.id.myplaylist_item_search_icon);
					itemView.setTag(holder);
				} else {
					holder = (ViewHolder) itemView.getTag();
				}

				final Track track = dataList.get(position);
				if (track != null) {

					// The label is one-based, so position 0 shows "1.".
					holder.indexTv.setText(position + 1 + ".");
					holder.titleTv.setText(track.getMusic_title());

					// When an engine and a playlist exist, the row whose music id equals the
					// selected track's id shows the play icon in place of its number.
					if (AblumDetailsActivity.this.getPlayerEngine() != null
							&& AblumDetailsActivity.this.getPlayerEngine().getPlaylist() != null) {
						int playTrackId = AblumDetailsActivity.this.getPlayerEngine().getPlaylist().getSelectedTrack()
								.getTrack().getId();
						if (playTrackId == track.getMusic_id()) {
							holder.indexTv.setVisibility(View.GONE);
							holder.playIcon.setVisibility(View.VISIBLE);
						} else {
							holder.indexTv.setVisibility(View.VISIBLE);
							holder.playIcon.setVisibility(View.GONE);
						}
					}

					// The listener is set again on every bind, so a recycled row searches for the
					// title of the track it shows now.
					holder.searchIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens an in-app web view with a web search for the track title.
							WebUtils.gotoWebView(activity, track.getMusic_title(), "https://www.google.co.jp/#q=".concat(track.getMusic_title()));
						}
					});
				}
				return itemView;
			}
		}

		/**
		 * A type of 0 replaces the list and any other type appends to it; the header fields and
		 * the song count are refreshed on every successful response.
		 */
		class ResponseHandler implements ResponseListener {
			int type;

			public ResponseHandler(int type) {
				this.type = type;
			}

			@Override
			public void onResponse(String result) {
				// Ends the refresh spinner before parsing, so it stops even when the response
				// cannot be parsed.
				pullView.onRefreshComplete();
				musicAlbumTopRes = GsonUtils.string2Obj(result, MusicAlbumTopResponse.class);
				if (musicAlbumTopRes != null) {

					// The artist name is kept in the static MATConfig field for use by other
					// screens.
					MATConfig.artistName = musicAlbumTopRes.getArtist_name();

					if (0 == type) {
						dataList.clear();
					}
					dataList.addAll(musicAlbumTopRes.getAlbum_music_list());
					setListAlbumId();
					setListAlbumImage(musicAlbumTopRes.getAlbum_image());
					trackAdapter.notifyDataSetChanged();
					ablumName.setText(musicAlbumTopRes.getAlbum_name());
					trackName.setText(musicAlbumTopRes.getArtist_name());
					// The count covers every loaded track: 1 gives "1 Song", 3 gives "3 Songs",
					// and 0 gives "0 Song" because only counts above 1 take the plural.
					int count = dataList.size();
					if (count > 1) {
						songsTv.setText(count + songs);
					} else {
						songsTv.setText(count + song);
					}
					ablumImage.setImageUrl(musicAlbumTopRes.getAlbum_image());
					ablumImage.start();
					// The album's top image is drawn into the activity's header ImageView.
					imageLoader.displayImage(musicAlbumTopRes.getTop_img_url(), AblumDetailsActivity.this.topImage, ImageLoadUtil.mDisplayOptions);
				}
			}
		}

		private MyRemoteImageView ablumImage;
		private DTextView ablumName;
		private DTextView trackName;
		private DTextView songsTv;

	}

	/**
	 * Caches a row's views in the row tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		ImageView playIcon;
		DTextView titleTv;
		DTextView duration;
		DTextView indexTv;
		ImageView searchIcon;
	}

}
