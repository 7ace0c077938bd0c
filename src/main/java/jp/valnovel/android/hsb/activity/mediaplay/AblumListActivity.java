/*
 * Shows a pull-to-refresh list of albums for one music category, fetched from music/music_top, and
 * opens an album's details when a row is tapped. The activity holds the state: type, the chosen
 * menu entry kept across recreation, and loadType, the category id sent with each request. The
 * inner fragment reads and writes both through host(). A request starts when the view is created,
 * on each pull and whenever the top menu switches category; ResponseHandler then fills dataList,
 * which the adapter draws from.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.Album;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.musicmenuskin.MusicMenuSkinFactoryInterface;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.MusicTopResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MusicTopListView;
import jp.valnovel.android.hsb.view.MusicTopListWindow;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class AblumListActivity extends BackBaseActivity {
	/**
	 * Selected menu entry. It is -1 when neither the saved state nor the launching intent carries
	 * one. It is saved in onSaveInstanceState and forwarded to album details as topType.
	 */
	private int type ;
	/**
	 * Category id sent as music_category_id. setTopBg or the menu sets it, e.g. type 2 gives 7,
	 * and it falls back to 2 when type is -1.
	 */
	private int loadType;

	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		title.setText("Player");
		backButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		// A saved bundle takes precedence over the intent, so a type picked in the menu after
		// launch survives recreation.
		if (arg!=null) {
			type = arg.getInt("type", -1);
		}else {
			type = getIntent().getIntExtra("type", -1);
		}
		// type must be set before this, since the fragment's onCreateView reads it to choose the
		// category.
		AblumListFragment fragment = new AblumListFragment();
		replaceContent(R.id.back_container, fragment);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onSaveInstanceState()");
		outState.putInt("type", type);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MATLog.d(Valnovel_Test_P2.TAG, "++++AblumListActivity onRestoreInstanceState()");
	}
	/**
	 * Static so the framework can recreate it; it reads and changes the activity's type and
	 * loadType through host().
	 */
	public static class AblumListFragment extends BaseFragment{
		private BaseActivity mActivity = null;
		private View mContextView = null;
		private LayoutInflater mLayoutInflater = null;
		private PullToRefreshListView pullView;
		private ListView listView;
		private MusicMenuSkinFactoryInterface menuSkin;

		private ArrayList<Album> dataList = new ArrayList<Album>();
		private AblumListAdapter ablumListAdapter;
		private Button musicListButton;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The cast ties the fragment to a BaseActivity host; host() further casts it to
			// AblumListActivity.
			mActivity = (BaseActivity) getActivity();
			mLayoutInflater = LayoutInflater.from(mActivity);
			imageLoader = ImageLoader.getInstance();
			menuSkin = ThemeHelper.getInstance().getMusicMenuSkin();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mContextView = mLayoutInflater.inflate(
					R.layout.player_list_fragment_layout, container, false);

			// init must run before setTopBg, which uses the musicListButton found there.
			init();
			
			if (host().type==-1) {
				host().loadType = 2;
			}else {
				setTopBg(host().type);
			}
			// A refreshType of -1 sends no refresh_type, and the response only appends, here to an
			// empty list.
			getMusicTop(-1,0);
			// The tutorial shows once: the flag defaults to true and is cleared right after
			// showing it.
			boolean isFirstOpen =  DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_music", true);
			if (isFirstOpen) {
				TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.MUSIC_FIREST_OPEN);
				DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_music", false);
			}
			return mContextView;
		}

		/**
		 * Maps a menu type to its icon and category id: 1 gives 2, 2 gives 7 and 3 gives 3. Any
		 * other value leaves both the icon and loadType unchanged.
		 */
		private void setTopBg(int type) {
			switch (type) {
			case 1:
				musicListButton.setBackgroundResource(menuSkin.getMenuMusicIcon());
				host().loadType = 2;
				break;
			case 2:
				musicListButton.setBackgroundResource(menuSkin.getMenuLiveListIcon());
				host().loadType = 7;
				break;
			case 3:
				musicListButton.setBackgroundResource(menuSkin.getMenuOffVocalListIcon());
				host().loadType = 3;
				break;
			default:
				break;
			}
		}

		/**
		 * refreshType 0 reloads from the start and 1 loads more. The same value goes to
		 * ResponseHandler, which uses it to decide whether to clear dataList. offset is the number
		 * of albums already held, e.g. with 20 shown a pull-up sends offset 20.
		 */
		private void getMusicTop(int refreshType,int offset) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("music_category_id", String.valueOf(host().loadType));
			map.put("offset", String.valueOf(offset));
			if (refreshType !=-1) {
				map.put("refresh_type", String.valueOf(refreshType));
			}
			host().getData(new ResponseHandler(refreshType),"music/music_top",map);
		}

		private AblumListActivity host() {
			return (AblumListActivity) mActivity;
		}

		private void init() {
			pullView = (PullToRefreshListView) mContextView
					.findViewById(R.id.player_lsitview);
			// BOTH enables pull-down reload and pull-up paging.
			pullView.setMode(PullToRefreshBase.Mode.BOTH);
			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					getMusicTop(0, 0);
					
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					getMusicTop(1,dataList.size());
				}
			});
			listView = pullView.getRefreshableView();
			ablumListAdapter = new AblumListAdapter();
			listView.setAdapter(ablumListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Click positions are one ahead of dataList here, while getView indexes
					// dataList directly, because the list has one leading row before the adapter's
					// rows.
					Album album = dataList.get(position - 1);
					Intent intent = new Intent(getActivity(),
							AblumDetailsActivity.class);
					intent.putExtra("albumId", album.getAlbum_id());
					intent.putExtra("topType", host().type);
					HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_LIST_ITEM);
					host().startActivityAnim(intent);
				}
			});
			mContextView.findViewById(R.id.playerlist_topmenu_layout).setBackgroundResource(menuSkin.getMenuBg());
 			musicListButton = (Button) mContextView.findViewById(R.id.playerlist_topmenu);
			// The default icon matches type 1; setTopBg may replace it afterwards.
			musicListButton.setBackgroundResource(menuSkin.getMenuMusicIcon());
 			musicListButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_PLAYLIST_BUTTON);
					// The popup reports the chosen entry back through MenuMessage.sendMessage.
					MusicTopListView musicTopListView = new MusicTopListView(activity, new MenuMessage(),menuSkin.getItemArrow(),menuSkin.getItemBg());
					MusicTopListWindow.showSharePopup(mContextView.findViewById(R.id.playerlist_topmenu_layout), musicTopListView);
				}
			});
		}

		private class AblumListAdapter extends BaseAdapter {

			private static final String songs = " Songs";
			private static final String song = " Song";

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Album getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView==null) {
					 holder = new ViewHolder();
					 convertView = mLayoutInflater.inflate(R.layout.playerlist_item_layout, null, false);
					 holder.ablumImage = (MyRemoteImageView) convertView.findViewById(R.id.playerlist_item_image);
					 holder.ablumName = (DTextView) convertView.findViewById(R.id.playerlist_item_ablum);
					 holder.trackName = (DTextView) convertView.findViewById(R.id.playerlist_item_track);
					 holder.timeTv = (DTextView) convertView.findViewById(R.id.playerlist_item_time);
					 convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}
				Album album = dataList.get(position);
				if (album !=null) {
					holder.ablumName.setText(album.getTitle());
					TextPaint tp = holder.ablumName.getPaint();  
					tp.setFakeBoldText(true);  
					holder.trackName.setText(album.getArtist_name());
					holder.ablumImage.setImageUrl(album.getImage());
					holder.ablumImage.start();
					int count = album.getCount();
					// Only counts above 1 take the plural: 0 and 1 show "0 Song" and "1 Song",
					// while 3 shows "3 Songs".
					if (count>1) {
						holder.timeTv.setText(count+songs);
					}else {
						holder.timeTv.setText(count+song);
					}
				}
				return convertView;
			}
		}

		private class MenuMessage implements Messageable {

			@Override
			public void sendMessage(int message) {
				Intent intent = null ;
				switch (message) {
				case 0:
					intent = new Intent(activity, MyPlayListActivity.class);
					break;
				case 1:
					musicListButton.setBackgroundResource(menuSkin.getMenuMusicIcon());
					host().loadType = 2;
					break;
				case 2:
					musicListButton.setBackgroundResource(menuSkin.getMenuLiveListIcon());
					host().loadType = 7;
					break;
				case 3:
					musicListButton.setBackgroundResource(menuSkin.getMenuOffVocalListIcon());
					host().loadType = 3;
					break;
				case 4:
					intent = new Intent(activity, ArtistRecommendActivity.class);
					break;

				}
				if (intent != null) {
					intent.putExtra("type", message);
					startActivity(intent);
				} else {
					// Only a reloaded category is stored, so it is saved on rotation and passed
					// on as topType.
					host().type = message;
					// Clearing and notifying first empties the screen at once. The reload with -1
					// then appends the new category to an empty list.
					dataList.clear();
					ablumListAdapter.notifyDataSetChanged();
					getMusicTop(-1, 0);
				}
				
			}
		}

		/**
		 * Each request gets its own handler, which remembers the refreshType it was sent with so
		 * the response is applied as a reload or an append.
		 */
		class ResponseHandler implements ResponseListener {
			int  refreshType ;
			public ResponseHandler(int refreshType) {
				this.refreshType = refreshType;
			}
			@Override
			public void onResponse(String result) {
				// Stops the pull indicator before parsing, so it also stops when the result cannot
				// be parsed.
				pullView.onRefreshComplete();
				MusicTopResponse musicTopRes = GsonUtils.string2Obj(result,
						MusicTopResponse.class);
				if (musicTopRes != null) {
					// The artist name and image go into static MATConfig fields, which are shared
					// beyond this screen.
					MATConfig.artistName = musicTopRes.getArtist_name();
					MATConfig.ARTIST_IMAGE_URL = musicTopRes.getArtist_image();
					// Only a pull-down reload replaces the list; load-more and initial loads
					// append.
					if (refreshType==0) {
						dataList.clear();
					}
					if (musicTopRes.getAlbum_list()!=null) {
						dataList.addAll(musicTopRes.getAlbum_list());
						ablumListAdapter.notifyDataSetChanged();
					}
					// The header image from the same response is drawn into the activity's
					// topImage.
					imageLoader.displayImage(musicTopRes.getTop_img_url(), host().topImage,ImageLoadUtil.mDisplayOptions);
				}
			}

		}
	}

	/**
	 * Holds a row's four views. It is stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		MyRemoteImageView ablumImage;
		DTextView ablumName;
		DTextView trackName;
		DTextView timeTv;
	}
}
