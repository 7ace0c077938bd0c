/*
 * Shows the chat stamp picker: a vertical layout with a ViewPager of three-column grids, six
 * stamps per page, above an IndicatorView that marks the current page. onCreate must run before
 * onCreateView, because the views are built from the activity and display metrics it stores.
 * initView then works out the page count and attaches the pager adapter. Each page is a GridView
 * whose StampAdapter takes its slice of the static STAMP_RES table by page index. A tapped cell
 * comes back to this fragment's onItemClick, which hands the stamp's type and asset path to the
 * registered StampListener.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.talk.StampObj;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.view.IndicatorView;

/**
 * スタンプ選択
 */
public class StampChooseFragment extends Fragment implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener{
    private BaseActivity mActivity;
    private LinearLayout mContextView;
    private ViewPager stampViewPager;
    private PagerAdapter adapter;
    private DisplayMetrics dm = null;
    private IndicatorView mIndicatorView = null;
    /**
     * Set in initView before the pager adapter is built; both the adapter's grid count and the
     * indicator's dot count are read from it.
     */
    private int pageNums = 0;// Grid的Adapter的数量
    /**
     * Stays null until setStampListener is called; while it is null, taps on stamps do nothing.
     */
    private StampListener mStampListener = null;
    /**
     * The array order is the display order: types 44 to 69 fill the first pages, then types 1 to
     * 43. Each type from 1 to 69 appears exactly once, so 69 entries give ceil(69 / 6) = 12 pages.
     */
    private static final StampObj[] STAMP_RES = {
        new StampObj(44, "talk_stamp/44.png"), new StampObj(45, "talk_stamp/45.png"),
        new StampObj(46, "talk_stamp/46.png"), new StampObj(47, "talk_stamp/47.png"), 
        new StampObj(48, "talk_stamp/48.png"), new StampObj(49, "talk_stamp/49.png"),
        new StampObj(50, "talk_stamp/50.png"), new StampObj(51, "talk_stamp/51.png"), 
        new StampObj(52, "talk_stamp/52.png"), new StampObj(53, "talk_stamp/53.png"),
        new StampObj(54, "talk_stamp/54.png"), new StampObj(55, "talk_stamp/55.png"), 
        new StampObj(56, "talk_stamp/56.png"), new StampObj(57, "talk_stamp/57.png"),
        new StampObj(58, "talk_stamp/58.png"), new StampObj(59, "talk_stamp/59.png"), 
        new StampObj(60, "talk_stamp/60.png"), new StampObj(61, "talk_stamp/61.png"),
        new StampObj(62, "talk_stamp/62.png"), new StampObj(63, "talk_stamp/63.png"), 
        new StampObj(64, "talk_stamp/64.png"), new StampObj(65, "talk_stamp/65.png"),
        new StampObj(66, "talk_stamp/66.png"), new StampObj(67, "talk_stamp/67.png"), 
        new StampObj(68, "talk_stamp/68.png"), new StampObj(69, "talk_stamp/69.png"),
        new StampObj(1, "talk_stamp/1.png"), new StampObj(2, "talk_stamp/2.png"), 
        new StampObj(3, "talk_stamp/3.png"), new StampObj(4, "talk_stamp/4.png"),
        new StampObj(5, "talk_stamp/5.png"), new StampObj(6, "talk_stamp/6.png"), 
        new StampObj(7, "talk_stamp/7.png"), new StampObj(8, "talk_stamp/8.png"),
        new StampObj(9, "talk_stamp/9.png"), new StampObj(10, "talk_stamp/10.png"), 
        new StampObj(11, "talk_stamp/11.png"), new StampObj(12, "talk_stamp/12.png"),
        new StampObj(13, "talk_stamp/13.png"), new StampObj(14, "talk_stamp/14.png"), 
        new StampObj(15, "talk_stamp/15.png"), new StampObj(16, "talk_stamp/16.png"),
        new StampObj(17, "talk_stamp/17.png"), new StampObj(18, "talk_stamp/18.png"), 
        new StampObj(19, "talk_stamp/19.png"), new StampObj(20, "talk_stamp/20.png"),
        new StampObj(21, "talk_stamp/21.png"), new StampObj(22, "talk_stamp/22.png"), 
        new StampObj(23, "talk_stamp/23.png"), new StampObj(24, "talk_stamp/24.png"),
        new StampObj(25, "talk_stamp/25.png"), new StampObj(26, "talk_stamp/26.png"), 
        new StampObj(27, "talk_stamp/27.png"), new StampObj(28, "talk_stamp/28.png"),
        new StampObj(29, "talk_stamp/29.png"), new StampObj(30, "talk_stamp/30.png"), 
        new StampObj(31, "talk_stamp/31.png"), new StampObj(32, "talk_stamp/32.png"),
        new StampObj(33, "talk_stamp/33.png"), new StampObj(34, "talk_stamp/34.png"), 
        new StampObj(35, "talk_stamp/35.png"), new StampObj(36, "talk_stamp/36.png"),
        new StampObj(37, "talk_stamp/37.png"), new StampObj(38, "talk_stamp/38.png"), 
        new StampObj(39, "talk_stamp/39.png"), new StampObj(40, "talk_stamp/40.png"),
        new StampObj(41, "talk_stamp/41.png"), new StampObj(42, "talk_stamp/42.png"), 
        new StampObj(43, "talk_stamp/43.png")
    };
    /**
     * Six stamps per page fill two rows of the three-column grid.
     */
    private static final int STAMP_NUM = 6;
    public interface StampListener {
        public void onStampSelected(int type, String path);
    }
    /**
     * Scans the table in order and returns the entry whose type matches. Because every type
     * appears once, the match is unique. A type outside 1 to 69 returns null, so callers must
     * check for it.
     */
    public static final StampObj findStampByType(int type)
    {
        for (StampObj item : STAMP_RES)
        {
            if (item.getType() == type)
            {
                return item;
            }
        }
        return null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        mActivity = (BaseActivity)getActivity();
        dm = getResources().getDisplayMetrics();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIndicatorView = new IndicatorView(mActivity);
        mContextView = new LinearLayout(mActivity);
        mContextView.setOrientation(LinearLayout.VERTICAL);
        // 表情滑动窗口的实例化
        stampViewPager = new ViewPager(mActivity);
        // Each grid cell is widthPixels / 3 on a side, so two-thirds of the width fits exactly two
        // rows. On a 1080-pixel-wide screen the pager is 1080 / 3 * 2 = 720 pixels high.
        stampViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dm.widthPixels / 3 * 2));
        mContextView.addView(stampViewPager);
        // The indicator strip sits under the pager and is 20dp high, converted to pixels with the
        // screen density.
        mContextView.addView(mIndicatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                MATHelper.dpToPix(dm.density, 20.0F)));
        // Must run after stampViewPager and mIndicatorView exist, because initView attaches the
        // adapter and listener to them.
        initView();
        return mContextView;
    }
    private void initView() {
        mContextView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        // 总的页数=总数/每页数量，并取整
        pageNums = (int) Math.ceil(STAMP_RES.length / (double) STAMP_NUM);
        // The adapter constructor builds one GridView per page from pageNums, so it must be
        // created after pageNums is set; created earlier, it would build no pages.
        adapter = new StampPageAdapter();
        stampViewPager.setAdapter(adapter);
        mIndicatorView.setCount(pageNums);
        stampViewPager.setOnPageChangeListener(this);
    }
    public void setStampListener(StampListener listener)
    {
        mStampListener = listener;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every page grid shares this fragment as its click listener, so the grid's own adapter is
        // what shows which page's slice was tapped.
        if (parent.getAdapter() instanceof StampAdapter)
        {
            StampAdapter adapter = (StampAdapter)parent.getAdapter();
            StampObj stampobj = adapter.getItem(position);
            if (mStampListener != null)
            {
                mStampListener.onStampSelected(stampobj.getType(), stampobj.getPath());
            }
        }
    }
    /**
     * StampAdapter 一页GridView中表情的适配器
     */
    private class StampAdapter extends BaseAdapter {
        /**
         * Zero-based page number; the page's first stamp is STAMP_RES[pageIndex * STAMP_NUM].
         */
        int pageIndex = 0;
        StampAdapter(int index)
        {
            pageIndex = index;
        }
        @Override
        public int getCount() {
            // Only a page whose full slice would run past the end of the table uses the remainder.
            // For page 11, 11 * 6 + 6 = 72 > 69, so the page shows 69 % 6 = 3 stamps; every other
            // page shows 6.
            return (pageIndex * STAMP_NUM + STAMP_NUM) > STAMP_RES.length ? STAMP_RES.length % STAMP_NUM : STAMP_NUM;
        }
        @Override
        public StampObj getItem(int position) {
            return STAMP_RES[pageIndex * STAMP_NUM + position];
        }
        @Override
        public long getItemId(int position) {
            // The id is the position in STAMP_RES, not the stamp type. For example, page 1,
            // position 2 gives id 8, which holds type 52.
            return pageIndex * STAMP_NUM + position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = null;
            if (convertView == null) {
                view = new ImageView(mActivity);
            } else {
                view = (ImageView) convertView;
            }
            String filePath = getItem(position).getPath();
            // The bitmap is decoded from the asset path each time a cell is bound, whether or not
            // the view was recycled.
            Bitmap resIv = MATBitmapFactory.getBitmapFromAssets(mActivity, filePath, 1, Bitmap.Config.ARGB_4444);
            view.setImageDrawable(new BitmapDrawable(resIv));
            // The square cell size matches the pager height set in onCreateView, so two rows fill
            // one page.
            view.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels / 3, dm.widthPixels / 3));
            return view;
        }
    }
    private class StampPageAdapter extends PagerAdapter
    {
        /**
         * All page grids are built once, up front, and kept for the adapter's lifetime.
         * instantiateItem and destroyItem only attach and detach these same views.
         */
        private ArrayList<GridView> layouts = new ArrayList<GridView>();
        StampPageAdapter()
        {
            for (int i = 0; i < pageNums; i++) {
                GridView gv = new GridView(mActivity);
                StampAdapter adapter = new StampAdapter(i);
                gv.setAdapter(adapter);
                gv.setNumColumns(3);
                gv.setOnItemClickListener(StampChooseFragment.this);
                layouts.add(gv);
            }
        }
        @Override
        public int getCount()
        {
            return pageNums;
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the GridView itself as the page key, so checking whether a
            // view belongs to a key is a plain equality test.
            return arg0.equals(arg1);
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(layouts.get(position));
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(layouts.get(position), 0);
            return layouts.get(position);
        }
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        
    }
    @Override
    public void onPageSelected(int arg0) {
        // Keeps the indicator's highlighted dot in step with the page that was swiped to; the
        // index runs from 0 to pageNums - 1.
        mIndicatorView.setIndex(arg0);
    }
}
