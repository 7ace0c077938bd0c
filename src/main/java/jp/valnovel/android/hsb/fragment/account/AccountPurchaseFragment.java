/*
 * Shows the list of purchasable items. onCreateView requests the props/top URL through a
 * DataLoader, sending the user's token and device_type=2, and handler fills dataList from the
 * PurchaseResponse. Once the list loads, a PraisePurchase helper is built over the same dataList
 * and handles taps on list rows. Activity results and onDestroy are forwarded to that helper. The
 * header has back and now-playing buttons, and an underlined link opens the transaction
 * instructions in a web view fragment. An optional Runnable given to the constructor runs when the
 * view is destroyed.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.dto.PurchaseDetails;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.purchase.PraisePurchase;
import jp.valnovel.android.hsb.response.PurchaseResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class AccountPurchaseFragment extends BaseFragment {

    public static final String tag = "AccountPurchaseFragment";
    EllipsizingTextView title;
    private ListView listView;
    /**
     * Shared by the adapter and, after loading, by the PraisePurchase helper. The list object is
     * never replaced, only cleared and refilled.
     */
    private ArrayList<PurchaseDetails> dataList = new ArrayList<PurchaseDetails>();
    private PurchaseAdapter adapter;
    private LinearLayout nowPlaying;
    private TextView tradingView;
    private View contentView;
    private PraisePurchase purchase;
    private final String url = MATConfig.URL + "props/top";
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2000 carries the response body, and only status "0200" replaces the list
            // contents with res.getList(). A new adapter is then set, and a new PraisePurchase is
            // built over dataList with this handler as its callback. A second successful load
            // therefore replaces the helper.
            if (msg.what == 2000 && msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                PurchaseResponse res = GsonUtils.string2Obj(String.valueOf(msg.obj), PurchaseResponse.class);
                if (res != null) {
                    if (res.getStatus().equals("0200")) {
                        dataList.clear();
                        dataList.addAll(res.getList());
                        adapter = new PurchaseAdapter(activity);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        purchase = new PraisePurchase(getActivity(), handler, dataList);
                        Log.i("test", "test");
                    }
                }
            } else if (msg.what == 0) {
                adapter.notifyDataSetChanged();
                tradingView.setVisibility(View.VISIBLE);
            }
            // The trading link is shown after any message, whatever its code or outcome.
            tradingView.setVisibility(View.VISIBLE);
        };
    };

    /**
     * Optional callback set by the second constructor; it stays null with the no-argument
     * constructor.
     */
    private Runnable runable;

    public AccountPurchaseFragment() {

    }

    public AccountPurchaseFragment(Runnable runnable) {
        this.runable = runnable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Runs before super each time the view is torn down, not only when the fragment itself is
        // destroyed.
        if (runable != null)
            runable.run();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.account_purchase_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent();
        String params = getUserTokenInfo();
        DataLoader dataLoader = new DataLoader(activity, url, handler);
        // The token string is extended with device_type=2 and sent as the request's single
        // parameter; the response arrives on handler.
        dataLoader.execute(new String[] { params + "&device_type=2" });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the playlist each time the screen returns, since playback may have started or
        // stopped while this screen was hidden.
        updateNowPlaying();
    }

    private void updateNowPlaying() {
        Playlist playList = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist();
        // The bar is visible and clickable only when the playlist is non-empty. Otherwise it keeps
        // its place in the layout as INVISIBLE and its listener is removed.
        if (playList != null && !playList.isEmpty()) {
            nowPlaying.setVisibility(View.VISIBLE);
            nowPlaying.setOnClickListener(clickListener);
        } else {
            nowPlaying.setVisibility(View.INVISIBLE);
            nowPlaying.setOnClickListener(null);
        }
    }

    private void initComponent() {
        title = (EllipsizingTextView) contentView.findViewById(R.id.title);
        title.setTextBold(true);
        nowPlaying = (LinearLayout) contentView.findViewById(R.id.now_playing);
        updateNowPlaying();
        contentView.findViewById(R.id.back).setOnClickListener(clickListener);
        tradingView = (TextView) contentView.findViewById(R.id.purchase_trading);
        tradingView.setText(tradingView.getText());
        tradingView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tradingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instructions page is added on top of the current content in
                // main_content_area and pushed onto the back stack, so pressing back returns here.
                Fragment tradingFragment = new MATWebviewFragment(R.string.account_top_trading, MATConfig.URL + "instruction/transaction");
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                trans.add(R.id.main_content_area, tradingFragment);
                trans.addToBackStack(null);
                trans.commit();
            }
        });
        listView = (ListView) contentView.findViewById(R.id.purchase_lsitview);
        // Starts with an empty adapter so the list can show before the request returns.
        adapter = new PurchaseAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                // Rows exist only after a successful load, which is also when purchase is created,
                // so a tap on a row reaches a built helper.
                if (adapter.getItem(position) != null)
                    purchase.purchaseItem(adapter.getItem(position));
            }
            
        });
        contentView.setBackgroundResource(R.drawable.purchase_bg);

    }

    /**
     * Returns the helper's answer, or false before the list has loaded.
     */
    public boolean onResult(int request, int resultCode, Intent data) {
        if (purchase != null) {
            return purchase.onActivityResult(request, resultCode, data);
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the helper before calling super.
        if(purchase != null){
            purchase.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the helper; skipped if the list never loaded.
        if (purchase != null)
            purchase.onDestory();
        super.onDestroy();
    }

    /**
     * Shared by the back button and the now-playing bar. Back casts the host to MainActivity, and
     * now-playing calls dealRightClicked on the host activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    ((MainActivity) activity).back();
                    break;
                case R.id.now_playing:
                    activity.dealRightClicked();
                    break;
            }
        }
    };

    /**
     * Reads the enclosing fragment's dataList directly, so calling notifyDataSetChanged is enough
     * after the list changes.
     */
    private class PurchaseAdapter extends BaseAdapter {
        LayoutInflater mLayoutInflater;

        public PurchaseAdapter(BaseActivity mActivity) {
            mLayoutInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public PurchaseDetails getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            final ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder tag, and recycled rows
            // reuse the cached views. The price font is loaded from assets once for each newly
            // inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = mLayoutInflater.inflate(R.layout.purchase_item_layout, null, false);
                holder.logoIv = (MyRemoteImageView) itemView.findViewById(R.id.item_image);
                holder.titleTv = (TextView) itemView.findViewById(R.id.item_title);
                holder.priceTv = (TextView) itemView.findViewById(R.id.item_price);
                holder.priceTv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaObl-Thin.ttf"));
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            PurchaseDetails purchaseDetails = dataList.get(position);
            // A null entry leaves a recycled row showing its previous content.
            if(purchaseDetails!=null){
                holder.logoIv.setImageUrl(purchaseDetails.getProps_image());
                holder.logoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.logoIv.start();
                holder.titleTv.setText(purchaseDetails.getProps_name());
                // A space is appended after the price.
                holder.priceTv.setText(purchaseDetails.getProps_price() + " ");
            }
            
            return itemView;
        }
    }

    static class ViewHolder {
        MyRemoteImageView logoIv;
        TextView titleTv;
        TextView priceTv;
    }
}
