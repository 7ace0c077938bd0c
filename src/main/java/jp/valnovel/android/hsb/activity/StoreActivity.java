/*
 * Shows the store screen, a pull-to-refresh list of store entries loaded from MATConfig.STORE_TOP.
 * StoreActivity sets the title and header buttons, loads the top image, and places StoreFragment
 * into R.id.back_container. The fragment requests the list when it has no data or when the user
 * pulls down from the top, and its handler parses the JSON reply into StoreObj items that
 * StoreListAdapter binds to rows. Tapping a row opens its store_url in an outside viewer and
 * reports the visit with the store id. isRefreshing keeps a second list request from starting
 * while one is in flight.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.view.DTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends BackBaseActivity {
    private BaseFragment mFragment;

    /**
     * Shared options for row background images: memory and disc caching, power-of-two downsampling
     * and RGB_565 bitmaps, which take two bytes per pixel instead of four. resetViewBeforeLoading
     * clears a recycled row's image before the new one arrives.
     */
    public static DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheInMemory(true)
            .cacheOnDisc(true).considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
            .build();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        title.setText("Store");

        // Only the menu button is shown in the header; the back and right buttons are INVISIBLE,
        // so they still take up their layout space.
        backButton.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        if (mFragment == null) {
            mFragment = new StoreFragment();
        }
        replaceContent(R.id.back_container, mFragment);
    }

    public void setTopImage(ImageLoader imageLoader) {
        // Uses ImageLoadUtil's display options rather than this class's mDisplayOptions for the
        // header image.
        imageLoader.displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions);
    }

    class FrameImage {
        public String url;
        public int id;
    }

    public static class StoreFragment extends BaseFragment {
        BaseActivity mActivity = null;
        View mContextView = null;

        ListView mStoreList = null;

        ArrayList<StoreObj> dataList = new ArrayList<StoreObj>();

        LayoutInflater mLayoutInflater = null;

        private PullToRefreshListView pullView;

        StoreListAdapter storeAdapter = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires the host to be a BaseActivity, and the next call further requires a
            // StoreActivity, so this fragment works only inside StoreActivity.
            mActivity = (BaseActivity) getActivity();
            //加载上面的图片
            ((StoreActivity) getActivity()).setTopImage(imageLoader);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The inflater is kept in mLayoutInflater because the adapter reuses it to inflate
            // rows.
            mLayoutInflater = LayoutInflater.from(mActivity);
            mContextView = mLayoutInflater.inflate(
                    R.layout.store_fragment_layout, null, false);

            init();

            // dataList lives on the fragment and survives view recreation, so the list is
            // requested only while nothing has been loaded yet.
            if (dataList.isEmpty()) {
                sendRequest(getUserTokenInfo());
            }

            // The flag defaults to true, so the tutorial shows on the first visit; it is saved as
            // false straight after, so later visits skip it.
            if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_store", true)) {
                TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.STORE_FIREST_OPEN);
                DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_store", false);
            }

            return mContextView;
        }

        private void init() {
            pullView = (PullToRefreshListView) mContextView.findViewById(R.id.store_list);
            // PULL_FROM_START enables only the pull-down gesture, so onPullUpToRefresh is left
            // empty.
            pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    sendRequest(getUserTokenInfo());
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
            // The inner ListView returned here is the one that holds the adapter and the item
            // click listener.
            mStoreList = pullView.getRefreshableView();
            storeAdapter = new StoreListAdapter();
            mStoreList.setAdapter(storeAdapter);

            mStoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Position is shifted back by one to index dataList, which matches the header
                    // row the pull-to-refresh list puts first; tapping position 3 reads item 2.
                    StoreObj store = storeAdapter.getItem(position - 1);
                    if (store != null) {
                        // Rows without a store_url do nothing beyond playing the click sound.
                        if (!MATHelper.isEmpty(store.url)) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(store.url));
                            activity.startActivity(i);

                            // After the link opens, the visit is reported with the user token
                            // followed by "&store_id=" and the id; for example, store 12 adds
                            // "&store_id=12". The reply goes to handlerStoreAccess.
                            DataLoader dataLoader = new DataLoader(activity, MATConfig.STORE_ACCESS_HISTORY, handlerStoreAccess);
                            dataLoader.execute(new String[]{getUserTokenInfo() + "&store_id=" + store.id});
                        }
                    }
                }
            });
        }

        /**
         * Set when a list request starts and cleared in handler on any reply, success or failure,
         * so overlapping pulls cannot start a second request.
         */
        private boolean isRefreshing = false;

        /**
         * 发送请求，获取列表数据
         */
        private void sendRequest(String params) {
            if (!isRefreshing) {
                isRefreshing = true;
                DataLoader dataLoader = new DataLoader(
                        activity, MATConfig.STORE_TOP, handler);
                dataLoader.execute(new String[]{getUserTokenInfo()});
            }
        }

        /**
         * Created on the fragment's thread, so it can touch views. It ends the pull animation and
         * clears isRefreshing before it checks the result, so a failed request still allows a new
         * one.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                pullView.onRefreshComplete();
                isRefreshing = false;
                if (msg.what == MATConfig.MSG_SUCCESS) {
                    if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                        parseResult(msg.obj.toString());
                        storeAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        /**
         * Builds the new items in tempList and moves them into dataList only after every entry has
         * parsed, so a JSON error leaves the old list in place. store_id is required: getInt
         * throws when it is missing, which drops the whole reply. The text fields default to empty
         * strings. For example, two objects under "store_list" give two rows in the same order.
         */
        private void parseResult(String result) {
            if (!MATHelper.isEmpty(result)) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray storeJsonArray = jsonObj.getJSONArray("store_list");
                    List<StoreObj> tempList = new ArrayList<StoreObj>();
                    StoreObj storeItemObj = null;
                    for (int i = 0; i < storeJsonArray.length(); i++) {
                        JSONObject storeItem = storeJsonArray.getJSONObject(i);
                        storeItemObj = new StoreObj();

                        storeItemObj.id = storeItem.getInt("store_id");
                        storeItemObj.bgImgUrl = storeItem.optString("image_url", "");
                        storeItemObj.storeTitleStr = storeItem.optString("title", "");
                        storeItemObj.contentStr = storeItem.optString("description", "");
                        storeItemObj.url = storeItem.optString("store_url", "");

                        tempList.add(storeItemObj);
                    }
                    // clear and addAll keep the same list object that the adapter reads from.
                    dataList.clear();
                    dataList.addAll(tempList);

                    storeAdapter.notifyDataSetChanged();
                } catch (JSONException e) {

                } catch (Exception e) {

                }
            }

        }

        /**
         * Keeps a row's child views in the row's tag so that recycled rows skip findViewById.
         */
        class Holder {
            ImageView bgImg = null;
            DTextView title = null;
            DTextView detail = null;
        }

        public class StoreObj {
            public int id;
            public String bgImgUrl;
            public String storeTitleStr;
            public String contentStr;
            public int clickNum;
            public String url;
        }

        private class StoreListAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public StoreObj getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated once and then recycled; a recycled row is cleared first so its
                // old image and text do not show while the new image loads.
                Holder holder = null;
                if (convertView == null) {
                    holder = new Holder();
                    convertView = mLayoutInflater.inflate(R.layout.store_list_item_layout, null, false);
                    holder.bgImg = (ImageView) convertView.findViewById(R.id.store_bg);
                    holder.title = (DTextView) convertView.findViewById(R.id.store_titile);
                    holder.detail = (DTextView) convertView.findViewById(R.id.store_description);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                    holder.bgImg.setImageDrawable(null);
                    holder.title.setText("");
                    holder.detail.setText("");
                }

                StoreObj storeObj = dataList.get(position);
                if (storeObj != null) {
                    // The image loads asynchronously through imageLoader with mDisplayOptions,
                    // while the title and description are set at once.
                    imageLoader.displayImage(storeObj.bgImgUrl, holder.bgImg, mDisplayOptions);
                    holder.title.setText(storeObj.storeTitleStr);
                    holder.detail.setText(storeObj.contentStr);
                }

                return convertView;
            }

        }

        private Handler handlerStoreAccess = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MATConfig.MSG_SUCCESS) {
                    if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {

                    }
                }
            }
        };

    }
}
