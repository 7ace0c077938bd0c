/*
 * Shows a pull-to-refresh list of photo book rows that it fetches from the server in pages.
 * onCreateView inflates the layout, wires the list in init and requests the first page only when
 * no rows are held yet. Pulling down reloads from offset 0, and pulling up asks for the next page,
 * starting at the number of pieces received so far. sendRequest starts a DataLoader that answers
 * through the handler, which ends the spinner, clears the busy flag and passes a successful body
 * to parseResult. refresh_type is set before each request and tells parseResult and addAllPieces
 * whether to replace or append the held pieces and rows.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.PhotoBookResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;

public class PhotoBookListFragment extends BaseFragment {
    BaseActivity mActivity = null;
    View mContextView = null;
    ListView mPhotoBookList = null;

    /**
     * dataList holds every piece with an image URL received since the last reload; itemList holds
     * the rows built from those pieces, which the adapter displays.
     */
    ArrayList<PhotoBookItemPiece> dataList = new ArrayList<PhotoBookItemPiece>();
    List<PhotoBookItem> itemList = new ArrayList<PhotoBookItem>();
    LayoutInflater mLayoutInflater = null;
    PhotoBookListAdapter photoBookListAdapter = null;
    private PullToRefreshListView pullView;
    /**
     * Set by sendRequest and cleared by the handler on any reply; while it is set, new requests
     * are dropped, so at most one load runs at a time.
     */
    private boolean isRefreshing = false;


    /**
     * 0 makes the next reply replace both lists (pull down); 1 makes it append (first load or pull
     * up).
     */
    private int refresh_type;
    /**
     * Offset for the next page; counts every returned piece, including those skipped for an empty
     * image URL, so it can differ from dataList's size.
     */
    private int photoNumFromServer = 0;

    /**
     * Completes the pull animation and clears the busy flag on every reply, success or not, so the
     * list can be pulled again; only a MSG_SUCCESS message with a non-empty body is parsed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            pullView.onRefreshComplete();
            isRefreshing = false;

            if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
                    && !MATHelper.isEmpty(msg.obj.toString())) {
                parseResult(msg.obj.toString());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (BaseActivity) getActivity();
        title_res_id = R.string.photo_book_title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayoutInflater = LayoutInflater.from(mActivity);
        mContextView = mLayoutInflater.inflate(R.layout.photobook_fragment_layout, null, false);

        init();

        // When the view is recreated while rows are already held, they are shown again without a
        // request; the first load uses type 1 and so appends to the empty lists.
        if (itemList.isEmpty()) {
            refresh_type = 1;
            String urlSring = getUserTokenInfo() + "&artist_id=" + MATConfig.ARTIST_ID + "&offset=0&limit=" + PhotoBookTemplates.getPhotoNumForTemplates(0);
            sendRequest(urlSring);
        }

        // The flag defaults to true, so the tutorial shows on the first open and is then switched
        // off for later opens.
        if (DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_photobook", true)) {
            TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.PHOTOBOOK_FIREST_OPEN);
            DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_photobook", false);
        }
        return mContextView;
    }

    private void init() {

        pullView = (PullToRefreshListView) mContextView.findViewById(R.id.photobook_list);
        pullView.setMode(PullToRefreshBase.Mode.BOTH);
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh_type = 0;
                String urlSring = getUserTokenInfo() + "&artist_id=" + MATConfig.ARTIST_ID + "&offset=0&limit=" + PhotoBookTemplates.getPhotoNumForTemplates(0);
                sendRequest(urlSring);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh_type = 1;
                // The next page starts after all pieces counted so far; the limit comes from the
                // current row count.
                String urlSring = getUserTokenInfo() + "&artist_id=" + MATConfig.ARTIST_ID + "&offset=" + photoNumFromServer + "&limit=" + PhotoBookTemplates.getPhotoNumForTemplates(itemList.size());
                sendRequest(urlSring);
            }
        });

        mPhotoBookList = pullView.getRefreshableView();
        photoBookListAdapter = new PhotoBookListAdapter();
        mPhotoBookList.setAdapter(photoBookListAdapter);
    }

    private void sendRequest(final String params) {
        // A pull made while a load is pending sends nothing; its spinner is ended when the pending
        // reply reaches the handler.
        if (!isRefreshing) {
            isRefreshing = true;
            DataLoader dataLoader = new DataLoader(activity, MATConfig.PHOTOBOOK_TOP, handler);
            dataLoader.execute(params);
        }
    }

    private void parseResult(String result) {
        if (result != null) {
            PhotoBookResponse res = GsonUtils.string2Obj(result, PhotoBookResponse.class);
            // A body that fails to parse or carries a status other than OK leaves both lists
            // unchanged.
            if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
                MATConfig.artistName = res.getArtist_name();
                if (refresh_type == 0) {
                    dataList.clear();
                    itemList.clear();
                }
                addAllPieces(res.getPhotoBookItemPiece_list());

                // Rows are rebuilt from the pieces and the adapter notified only when at least one
                // piece is held.
                if (dataList.size() != 0) {
                    PhotoBookTemplates.addData(itemList, dataList);
                    photoBookListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void addAllPieces(ArrayList<PhotoBookItemPiece> photoBookItemPieces) {
        if (refresh_type == 0) {
            photoNumFromServer = 0;
        }
        // Example: a reload that returns 12 pieces, 2 of them without an image URL, sets the
        // offset to 12 and adds 10 pieces to dataList.
        photoNumFromServer += photoBookItemPieces.size();
        for (PhotoBookItemPiece photoBookItemPiece : photoBookItemPieces) {
            if (TextUtils.isEmpty(photoBookItemPiece.getImage_url())) {
                continue;
            }
            dataList.add(photoBookItemPiece);
        }
    }

    static class Holder {
        PhotoBookListItemView photoView;

    }

    private class PhotoBookListAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_SHORT = 0;
        private static final int ITEM_TYPE_LONG = 1;

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make the list reuse a row view only for a row of the same kind; rows
            // whose aspectRatio equals this constant are the short type, and all others are long.
            return (getItem(position).aspectRatio == 0.7931034482758621) ? ITEM_TYPE_SHORT : ITEM_TYPE_LONG;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public PhotoBookItem getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = mLayoutInflater.inflate(R.layout.photobook_top_item_layout, null, false);

                holder.photoView = (PhotoBookListItemView) convertView.findViewById(R.id.photo_item_view);
                holder.photoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // The aspect ratio is set only when the row view is inflated; a reused view keeps
                // it and relies on getItemViewType to match it to a row of the same kind.
                holder.photoView.setAspectRatio(getItem(position).aspectRatio);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Adds each non-null piece of the row, up to photoNum, into the row view at its own
            // slot index.
            for (int i = 0; i < itemList.get(position).photoNum; i++) {
                if (itemList.get(position).pieces[i] == null) {
                    continue;
                }
                holder.photoView.addView(itemList.get(position).pieces[i], i);
            }
            holder.photoView.setOnItemClick(listener);

            return convertView;
        }
    }

    protected View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // v is the tapped PhotoBookListItemButton; its piece's id goes to the detail fragment
            // as the "photobook_id" argument, and the host, cast to MainActivity, swaps that
            // fragment in.
            int photobook_id = ((PhotoBookListItemButton) v).getPiece().getPhotobook_id();

            PhotoBookDetailFragment fragment = new PhotoBookDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("photobook_id", photobook_id);
            fragment.setArguments(bundle);
            ((MainActivity) activity).replace(fragment);
        }
    };

}
