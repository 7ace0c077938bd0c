/*
 * Shows the user's saved music list on a screen hosting one fragment, which loads pages from the
 * server, plays a tapped track and lets the user reorder or delete rows. The fragment keeps one
 * list of tracks, dataList, behind one adapter that backs two views: a pull-to-refresh list for
 * browsing and a drag-sort list shown only in edit mode. Server replies arrive through handler
 * objects that refill dataList and rebuild orderbyList, the order values captured at load time.
 * Drops move rows locally and widen the sortFrom..sortTo range. When the stored list type is 0 and
 * the queue is as long as the list, drops are mirrored in the queue. Leaving edit mode posts that
 * range to the server.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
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
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;

/**
 * The activity reads the list type from its launch intent and puts the fragment into the back
 * container; the fragment does all loading, playing and editing.
 */
public class MyPlayListActivity extends BackBaseActivity {
    private Fragment mFragment;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays -1 when the launcher gave no "type" extra; playPositonMusic later stores this
        // value as "mylist_type".
        type = getIntent().getIntExtra("type", -1);
        title.setText("Player");
        if (mFragment == null) {
            mFragment = new MyPlayListFragment();
        }
        replaceContent(R.id.back_container, mFragment);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onSaveInstanceState()");
        // Saved under the same key as the intent extra.
        outState.putInt("type", type);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MATLog.d(Valnovel_Test_P2.TAG, "++++MyPlayListActivity onRestoreInstanceState()");

    }

    class MyPlayListFragment extends BaseFragment {
        private BaseActivity mActivity = null;
        private View mContextView = null;
        private LayoutInflater mLayoutInflater = null;
        private DTextView editView;
        private boolean canDeleteItem = false;
        private PlayerListListener listListener;
        private MusicMenuSkinFactoryInterface menuSkin;
        private MyListAdapter myListAdapter;
        private PullToRefreshListView pullView;
        private ListView listView;
        /**
         * Rows in display order; the adapter, both list views, the sort request and playback all
         * read this list, so each change must be followed by notifyDataSetChanged.
         */
        private ArrayList<Track> dataList = new ArrayList<Track>();
        /**
         * Order values of the rows as loaded, by index; drops do not reorder it, so getSortString
         * can pair each moved track with the order value its new slot had before editing.
         */
        private ArrayList<Integer> orderbyList = new ArrayList<Integer>();
        private ArrayList<SortItem> sortItems = new ArrayList<SortItem>();
        private DTextView titleView;

        private DragSortController mController;
        private DragSortListView mDslv;

        /**
         * Smallest and largest index touched by drops since edit mode began; MAX_VALUE and -1 mean
         * nothing moved, which the Edit button checks before posting a sort.
         */
        private int sortFrom = Integer.MAX_VALUE;
        private int sortTo = -1;

        /**
         * Defaults handed to the drag controller by buildController; sorting and dragging stay off
         * until the Edit button turns them on.
         */
        public int dragStartMode = 0;
        public boolean removeEnabled = true;
        public int removeMode = 0;
        public boolean sortEnabled = false;
        public boolean dragEnabled = false;

        /**
         * Called from DSLV when an item is dropped. Moves the item from position
         * 'from' to position 'to' and keeps the playing list in sync.
         */

        private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    Track item = myListAdapter.getItem(from);
                    myListAdapter.remove(item);
                    myListAdapter.insert(item, to);
                    myListAdapter.notifyDataSetChanged();
                    // The range only grows: dropping row 3 at 1 makes it at least 1..3, and a
                    // later drop from 6 to 4 widens it to 1..6.
                    int tempFrom = getMin(from, to);
                    int tempTo = getMax(from, to);

                    sortFrom = getMin(sortFrom, tempFrom);
                    sortTo = getMax(sortTo, tempTo);

                    // Written when a track is played from this screen (see playPositonMusic); 0
                    // here is taken to mean the queue was filled from this list.
                    int curType = DataStoreUtil.getInstance(activity).getIntFromDb(
                            "mylist_type", -1);
                    Playlist playlist = MyPlayListActivity.this.getPlayerEngine().getPlaylist();
                    // 当前播放列表是myList时，同步拖拽的位置
                    // Positions only match while the queue holds as many tracks as the list, e.g.
                    // not after a pull-up loaded more rows than were queued.
                    if (playlist != null && curType == 0 && playlist.size() == dataList.size()) {
                        // When the dragged row is the one playing, the other entries are shifted
                        // around it instead of removing and reinserting the playing entry itself.
                        if (from == playlist.getSelectedIndex()) {
                            Playlist tempList = new Playlist();
                            // Example from 5 to 2: entries 2, 3 and 4 are copied and inserted in
                            // reverse at 6, so they follow the playing entry in order; three
                            // removals at index 2 then drop the originals, leaving the playing
                            // entry at 2.
                            if (to < from) {
                                sortFrom = getMin(sortFrom, to);
                                sortTo = getMax(sortTo, from);
                                for (int i = to; i < from; i++) {
                                    tempList.addPlaylistEntry(playlist.getTrack(i));

                                }
                                int tempSize = tempList.size();
                                for (int i = tempSize - 1; i >= 0; i--) {
                                    playlist.insertPlaylistEntry(from + 1, tempList.getTrack(i));
                                }
                                for (int i = 0; i < tempSize; i++) {
                                    playlist.remove(to);
                                }
                            } else {
                                // Example from 2 to 5: entries 3, 4 and 5 are copied and inserted
                                // at 2, 3 and 4 ahead of the playing entry, which shifts to 5;
                                // three removals at index 6 then drop the originals.
                                sortFrom = getMin(sortFrom, from);
                                sortTo = getMax(sortTo, to);
                                for (int i = from + 1; i <= to; i++) {
                                    tempList.addPlaylistEntry(playlist.getTrack(i));
                                }
                                int tempSize = tempList.size();
                                for (int i = 0; i < tempList.size(); i++) {
                                    playlist.insertPlaylistEntry(from + i,
                                            tempList.getTrack(i));
                                }
                                for (int i = 0; i < tempSize; i++) {
                                    playlist.remove(from + 1 + tempList.size());
                                }
                            }

                        } else {
                            // Any other row is taken out of the queue and reinserted at its new
                            // index.
                            move(from, to);
                        }
                    }

                }
            }
        };

        private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // Only a delete request is sent here; the rows are rebuilt when
                // DeleteResponseHandler gets the reply.
                Track track = myListAdapter.getItem(which);
                deleteMyPlayList(which, track.getMusic_id());
            }
        };

        /**
         * The row's search icon acts as the drag handle and its delete image as the tap-to-remove
         * button; the other settings come from the public fields above.
         */
        public DragSortController buildController(DragSortListView dslv) {
            DragSortController controller = new DragSortController(dslv);
            controller.setDragHandleId(R.id.myplaylist_item_search_icon);
            controller.setClickRemoveId(R.id.myplaylist_item_delete);
            controller.setRemoveEnabled(removeEnabled);
            controller.setSortEnabled(sortEnabled);
            controller.setDragInitMode(dragStartMode);
            controller.setRemoveMode(removeMode);
            return controller;
        }

        private int getMax(int v1, int v2) {
            return (v1 <= v2) ? v2 : v1;
        }

        private int getMin(int v1, int v2) {
            return (v1 <= v2) ? v1 : v2;
        }

        /**
         * The entry is read before it is removed, and the insert happens after the removal, so to
         * indexes the shortened queue, as it does in the adapter's remove-then-insert.
         */
        private void move(int from, int to) {
            Playlist playlist = MyPlayListActivity.this.getPlayerEngine().getPlaylist();
            PlaylistEntry entry = playlist.getTrack(from);
            playlist.remove(from);
            playlist.insertPlaylistEntry(to, entry);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = (BaseActivity) getActivity();
            mLayoutInflater = LayoutInflater.from(mActivity);
            imageLoader = ImageLoader.getInstance();
            // Created once here and registered with the app singleton in onResume.
            listListener = new ListListener();
            menuSkin = ThemeHelper.getInstance().getMusicMenuSkin();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Uses the inflater captured in onCreate; init must run after this so its findViewById
            // calls see the inflated layout.
            mContextView = mLayoutInflater.inflate(R.layout.myplaylist_fragment_layout, container,
                    false);
            init();
            editView.setVisibility(View.VISIBLE);
            titleView.setText("My Playlist");
            return mContextView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume reloads the first page and replaces the rows.
            getMyPlayList(0, 0);
            // Registered only while visible; onStop clears it so track changes stop redrawing
            // these rows.
            Valnovel_Test_P2.getInstance().setmPlayerListListener(listListener);
            if (myListAdapter != null) {
                myListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStop() {
            Valnovel_Test_P2.getInstance().setmPlayerListListener(null);
            super.onStop();
        }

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

        /**
         * One music id per request; position goes to the handler, but the reply triggers a full
         * reload rather than a one-row removal.
         */
        private void deleteMyPlayList(int position, int music_id) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("music_ids", String.valueOf(music_id));
            MyPlayListActivity.this.getData(new DeleteResponseHandler(position),
                    "music/delete_from_my_music_list", map);
        }

        /**
         * refreshType 0 replaces the rows and 1 appends them (see ResponseHandler); -1 would leave
         * out refresh_type, though calls here pass only 0 or 1. offset is the number of rows
         * already held.
         */
        private void getMyPlayList(int refreshType, int offset) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("offset", String.valueOf(offset));
            if (refreshType != -1) {
                map.put("refresh_type", String.valueOf(refreshType));
            }
            MyPlayListActivity.this.getData(new ResponseHandler(refreshType), "music/my_music_list", map);
        }

        class ResponseHandler implements ResponseListener {
            int type;

            public ResponseHandler(int type) {
                this.type = type;
            }

            @Override
            public void onResponse(String result) {
                // Called before parsing so the pull indicator stops even when the reply cannot be
                // read.
                pullView.onRefreshComplete();
                MyPlayListResponse myListRes = GsonUtils.string2Obj(result,
                        MyPlayListResponse.class);
                if (myListRes != null) {
                    // A first-page load replaces the rows; a pull-up load keeps them and appends
                    // the new page.
                    if (type == 0) {
                        dataList.clear();
                    }
                    Log.i("qzj", result);
                    dataList.addAll(myListRes.getMusic_list());
                    myListAdapter.notifyDataSetChanged();
                    imageLoader.displayImage(myListRes.getTop_img_url(), MyPlayListActivity.this.topImage,
                            ImageLoadUtil.mDisplayOptions);
                    // Rebuilt after each successful parse so orderbyList lines up with dataList
                    // index for index.
                    getOrderbyList();
                }
            }
        }

        private void getOrderbyList() {
            // An empty list leaves the previous order values in place.
            if (!dataList.isEmpty()) {
                orderbyList.clear();
                int size = dataList.size();
                for (int i = 0; i < size; i++) {
                    Track track = dataList.get(i);
                    orderbyList.add(track.getOrderby());
                }
            }
        }

        class DeleteResponseHandler implements ResponseListener {
            int position;

            public DeleteResponseHandler(int position) {
                this.position = position;
            }

            @Override
            public void onResponse(String result) {
                Response response = GsonUtils.string2Obj(result, Response.class);
                // Any parsed reply, whatever its status, clears the rows and reloads from offset
                // 0.
                if (response != null) {
                    dataList.clear();
                    myListAdapter.notifyDataSetChanged();
                    getMyPlayList(0, 0);
                }
            }

        }

        private void init() {
            mContextView.findViewById(R.id.myplaylist_topmenu_layout).setBackgroundResource(
                    menuSkin.getMenuBg());
            ((DTextView) mContextView.findViewById(R.id.myplaylist_topmenu_title))
                    .setTextColor(ThemeHelper.getInstance().getThemeColor());
            pullView = (PullToRefreshListView) mContextView.findViewById(R.id.myplaylist_pushlist);
            // BOTH enables pull-down, which reloads the first page, and pull-up, which fetches the
            // next page at offset dataList.size().
            pullView.setMode(PullToRefreshBase.Mode.BOTH);
            pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getMyPlayList(0, 0);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getMyPlayList(1, dataList.size());
                }
            });

            listView = pullView.getRefreshableView();
            myListAdapter = new MyListAdapter();
            listView.setAdapter(myListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the pull-to-refresh header takes position 0
                    playPositonMusic(position - 1);
                }
            });
            // The drag-sort list shares the adapter with the browsing list, so both show the same
            // rows; the Edit button keeps only one visible at a time.
            mDslv = (DragSortListView) mContextView.findViewById(R.id.myplaylist_lsitview);
            mDslv.setAdapter(myListAdapter);
            mDslv.setDropListener(onDrop);
            mDslv.setRemoveListener(onRemove);
            mController = buildController(mDslv);
            mDslv.setFloatViewManager(mController);
            mDslv.setOnTouchListener(mController);
            mDslv.setDragEnabled(dragEnabled);
            // This list has no pull-to-refresh header, so its positions are used unchanged.
            mDslv.setOnItemClickListener(itemClickListener);
            titleView = (DTextView) mContextView.findViewById(R.id.myplaylist_topmenu_title);
            editView = (DTextView) mContextView.findViewById(R.id.myplaylist_edit_button);
            editView.setTextColor(ThemeHelper.getInstance().getThemeColor());
            editView.setTextColor(ThemeHelper.getInstance().getThemeColor());
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while the list is empty, so edit mode can't be entered with
                    // nothing to sort.
                    if (!dataList.isEmpty()) {
                        canDeleteItem = !canDeleteItem;
                        // Entering edit mode turns off row taps so a tap can't start playback,
                        // resets the moved range and swaps the drag-sort list in for the browsing
                        // list.
                        if (canDeleteItem) {
                            editView.setText("Done");
                            mDslv.setDragEnabled(true);
                            mController.setSortEnabled(true);
                            mDslv.setOnItemClickListener(null);
                            refreSort();
                            mDslv.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                        } else {
                            editView.setText("Edit");
                            mDslv.setDragEnabled(false);
                            mController.setSortEnabled(false);
                            mDslv.setOnItemClickListener(itemClickListener);
                            // A sort is posted only if some drop widened the range; otherwise
                            // nothing is sent.
                            if (sortFrom != Integer.MAX_VALUE) {
                                String sortString = getSortString();
                                sortMyPlayList(sortString);
                            }
                            mDslv.setVisibility(View.INVISIBLE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        // Redraws so getView shows or hides the drag handle and delete button for
                        // the new mode.
                        myListAdapter.notifyDataSetChanged();
                    }

                }

            });
        }

        private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playPositonMusic(position);
            }
        };

        /**
         * Resets the range to its "nothing moved" markers.
         */
        private void refreSort() {
            sortFrom = Integer.MAX_VALUE;
            sortTo = -1;
        }

        private void sortMyPlayList(String sort) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sort", sort);
            MyPlayListActivity.this.postData(new SortResponseHandler(), "music/sort_my_music_list", map,
                    true);
        }

        /**
         * Clamps the range to the row bounds, then pairs the music_id of each row in it with the
         * order value that index held at load time. Example: rows A, B, C with order values 10,
         * 20, 30 and C dragged to the top give range 0..2 and pairs C-10, A-20, B-30, serialized
         * as JSON.
         */
        private String getSortString() {
            sortItems.clear();
            if (sortFrom < 0) {
                sortFrom = 0;
            }
            if (sortTo >= dataList.size() - 1) {
                sortTo = dataList.size() - 1;
            }
            for (int i = sortFrom; i <= sortTo; i++) {
                SortItem item = new SortItem();
                Track track = dataList.get(i);
                item.orderby = orderbyList.get(i);
                item.music_id = track.getMusic_id();
                sortItems.add(item);
            }
            MATLog.d(Valnovel_Test_P2.TAG, "+++" + GsonUtils.obj2String(sortItems));
            return GsonUtils.obj2String(sortItems);
        }

        /**
         * One entry of the sort payload built by getSortString.
         */
        class SortItem {
            public int orderby;
            public int music_id;
        }

        private class SortResponseHandler implements ResponseListener {

            @Override
            public void onResponse(String result) {
                Response response = GsonUtils.string2Obj(result, Response.class);
                // Only a reply with OK status turns dragging off again, restores row taps and
                // clears the range.
                if (response != null && response.getStatus().equals(Response.STATUS_OK)) {
                    editView.setText("EDIT");
                    mDslv.setDragEnabled(false);
                    mController.setSortEnabled(false);
                    mDslv.setOnItemClickListener(itemClickListener);
                    refreSort();
                    myListAdapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * If the queue's selected track has the same stream as the tapped row and a list type is
         * stored, the player screen opens without restarting playback. Otherwise the list type is
         * stored and playback starts at position with dataList as the queue.
         */
        private void playPositonMusic(int position) {
            Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface()
                    .getPlaylist();
            if (playList != null && !playList.isEmpty()) {
                String stream = playList.getSelectedTrack().getTrack().getStream();
                int tempId = DataStoreUtil.getInstance(activity).getIntFromDb("mylist_type", -1);
                if (stream.equals(myListAdapter.getItem(position).getMusic_file())
                        && tempId != -1) {
                    PlayerActivity.launch(activity, null);
                    return;
                }
            }
            // album_id -1 and mylist_type record that the queue came from this list; onDrop reads
            // mylist_type to decide whether to mirror drags in the queue.
            DataStoreUtil.getInstance(activity).writeIntToDb("album_id", -1);
            DataStoreUtil.getInstance(activity).writeIntToDb("mylist_type", MyPlayListActivity.this.type);
            MyPlayListActivity.this.playMusic(position, dataList);
        }

        private class MyListAdapter extends BaseAdapter {

            /**
             * insert and remove change dataList directly; callers must call notifyDataSetChanged
             * afterward, as onDrop does.
             */
            public void insert(Track item, int to) {
                dataList.add(to, item);
            }

            /**
             * List.remove(Object) drops the first element equal to item, not an index.
             */
            public void remove(Track item) {
                dataList.remove(item);
            }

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
                // Row ids are positions, so they change whenever rows move.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are inflated once and then reused; the ViewHolder kept as the tag spares
                // repeated findViewById calls.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.ablum_details_item_layout, null,
                            false);
                    holder.titleTv = (DTextView) convertView
                            .findViewById(R.id.ablum_details_item_title);
                    holder.playIcon = (ImageView) convertView.findViewById(R.id.track_play_icon);
                    holder.indexTv = (DTextView) convertView.findViewById(R.id.track_index_text);
                    holder.deleteImage = (ImageView) convertView
                            .findViewById(R.id.myplaylist_item_delete);
                    holder.searchIcon = (ImageView) convertView
                            .findViewById(R.id.myplaylist_item_search_icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Track track = dataList.get(position);
                if (track != null) {
                    // Labels are one-based, so position 0 reads "1.".
                    holder.indexTv.setText(new StringBuilder(String.valueOf((position + 1))).append(
                            ".").toString());
                    holder.titleTv.setText(track.getMusic_title());
                    if (MyPlayListActivity.this.getPlayerEngine() != null
                            && MyPlayListActivity.this.getPlayerEngine().getPlaylist() != null) {
                        int playTrackId = MyPlayListActivity.this.getPlayerEngine().getPlaylist().getSelectedTrack()
                                .getTrack().getId();
                        if (playTrackId != track.getMusic_id()) {
                            holder.indexTv.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.indexTv.setVisibility(View.VISIBLE);
                    // The delete button shows in edit mode only when the play icon is hidden; the
                    // block below also shows it in edit mode, along with the drag handle.
                    if (canDeleteItem && holder.playIcon.getVisibility() == View.GONE) {
                        holder.deleteImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteImage.setVisibility(View.GONE);
                    }

                    if (canDeleteItem) {
                        holder.searchIcon.setImageResource(R.drawable.drag);
                        holder.searchIcon.setVisibility(View.VISIBLE);
                        holder.deleteImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.searchIcon.setVisibility(View.GONE);
                    }
                }
                return convertView;
            }
        }

    }

    /**
     * Caches one row's child views; created in getView and kept as that row's tag.
     */
    static class ViewHolder {
        DTextView titleTv;
        ImageView playIcon;
        DTextView indexTv;
        ImageView deleteImage;
        ImageView searchIcon;
    }

}
