/*
 * Shows a paged list of blog entries fetched from the server, with pull-down to reload and pull-up
 * to load more. Each request goes through sendRequest to a DataLoader, whose reply returns to the
 * handler on the main thread. The handler ends the refresh animation, clears the in-flight flag
 * and hands the body to parseResult, which fills dataList for the adapter. The refresh_type field,
 * set just before each request, tells parseResult whether to replace or append. Tapping a row
 * marks it read and opens its detail screen, and an ad banner is shown only when payStatus is not
 * 1.
 */
package jp.valnovel.android.hsb.fragment.blog;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.Blog;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.BlogResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TextSpanHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class BlogFragment extends BaseFragment {

	/**
	 * Host activity cached in onCreate, used as the context for inflating views, creating loaders
	 * and reading stored flags.
	 */
	BaseActivity mActivity = null;
	View mContextView = null;
	ListView mBlogList = null;

	/**
	 * Backing list for BlogListAdapter; it lives as long as the fragment instance, so when the
	 * view is rebuilt for the same instance an already filled list is not fetched again.
	 */
	ArrayList<Blog> dataList = new ArrayList<Blog>();

	LayoutInflater mLayoutInflater = null;

	BlogListAdapter blogAdapter = null;
	
    private AdView adView;
    
	private PullToRefreshListView pullView;
	/**
	 * 0 means the next result replaces dataList, 1 means it is appended; parseResult reads it when
	 * the reply arrives, not when the request is sent.
	 */
	private int refresh_type;

	/**
	 * Set by sendRequest and cleared only in the handler, so at most one request is in flight and
	 * further pulls are ignored until the reply comes back.
	 */
	private boolean isRefreshing = false;

	/**
	 * Receives the loader's result message; the refresh indicator is reset for every message, but
	 * the list changes only on a success message with a non-empty body.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pullView.onRefreshComplete();
			isRefreshing = false;
			if (msg.what == MATConfig.MSG_SUCCESS) {
                if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(msg.obj.toString());
					blogAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.blog_title;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContextView = mLayoutInflater.inflate(R.layout.blog_fragment_layout,
				null, false);
		// init must run before the first request, since the reply path uses pullView and
		// blogAdapter.
		init();
		// The first load sends only the token string and, with refresh_type 1, appends to the
		// empty list.
		if (dataList.isEmpty()) {
			refresh_type = 1;
			sendRequest(getUserTokenInfo());
		}
		
        // tutorial
        if (DataStoreUtil.getInstance(mActivity)
                .getBooleanFromDb("first_open_blog", true)) {
            TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.BLOG_FIREST_OPEN);
            DataStoreUtil.getInstance(mActivity).setDataBooleanDb(
                    "first_open_blog", false);
        }
        
		return mContextView;
	}
    
    /**
     * 对Ad做处理
     */
    private void initAdView() {
        // ads
        adView = (AdView) mContextView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	
	private void init() {
        // The banner is loaded only when payStatus is not 1; otherwise adView stays null, which is
        // why onPause, onResume and onDestroy check it.
        if (MATConfig.payStatus != 1) {
            initAdView();
        }
		pullView = (PullToRefreshListView) mContextView
				.findViewById(R.id.blog_list);
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from the start and replaces the whole list.
				refresh_type = 0;
				sendRequest(String.format("%s&refresh_type=0",
						getUserTokenInfo()));
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page starting at the current size, e.g. with 20
				// entries loaded it sends offset=20 and the reply is appended after them.
				refresh_type = 1;
				sendRequest(String.format("%s&refresh_type=1&offset=%s",
						getUserTokenInfo(), Integer.valueOf(dataList.size())));
			}

		});
		mBlogList = pullView.getRefreshableView();
		blogAdapter = new BlogListAdapter();
		mBlogList.setAdapter(blogAdapter);

		// Alpha 00 makes the list background fully transparent.
		mBlogList.setBackgroundColor(Color.parseColor("#00ffffff"));

		mBlogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				// position 0 is the pull-to-refresh header
				Blog blog = dataList.get(position - 1);
				// Marking the entry read hides its new-icon when the list is drawn again on
				// return.
				blog.setIs_read(1);
				BlogDetailFragment fragment = new BlogDetailFragment();
				Bundle parasBundle = new Bundle();
				parasBundle.putInt("id", blog.getBlog_id());
				parasBundle.putBoolean("from_push", false);
				fragment.setArguments(parasBundle);
				((MainActivity) activity)
						.replace(fragment);

			}
		});
	}

	private void sendRequest(String parames) {

		if (!isRefreshing) {
			isRefreshing = true;
			DataLoader dataLoader = new DataLoader(activity,
					MATConfig.BLOG_TOP, handler);
			dataLoader.execute(parames);
		}
	}
	
	/**
	 * Unparseable or non-OK responses leave the list as it was; on success the artist name is also
	 * stored in the shared MATConfig.
	 */
	private void parseResult(String result) {
		if (result != null) {
			BlogResponse res = GsonUtils.string2Obj(result,
					BlogResponse.class);
			if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
				MATConfig.artistName = res.getArtist_name();
				if (refresh_type == 0) {
					dataList.clear();
				}

				dataList.addAll(res.getBlog_list());
				blogAdapter.notifyDataSetChanged();
			}
		}
	}

	private class BlogListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused through the Holder kept in the view tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mLayoutInflater.inflate(
						R.layout.blog_list_item_layout, null, false);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.blog_item_new_icon);
				holder.item_img = (MyRemoteImageView) convertView
						.findViewById(R.id.blog_item_img);
				holder.time = (DTextView) convertView
						.findViewById(R.id.blog_item_time_str);
				holder.title = (DTextView) convertView
						.findViewById(R.id.blog_item_title_str);
				holder.detail = (DTextView) convertView
						.findViewById(R.id.blog_item_msg_str);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Blog blog = dataList.get(position);
			if (blog != null) {
				holder.item_img.setImageUrl(blog.getImage_url());
				holder.item_img.start();

				holder.title.setText(blog.getTitle());

				TextPaint tp = holder.title.getPaint();
				tp.setFakeBoldText(true);

				TextSpanHelper.setTextSpanStyle(holder.detail,
						blog.getDescription());
				// Reformats the begin time to year/month/day with slashes, dropping the time part.
				String temp = DateFormatUtil.StringPattern(
						blog.getBegin_at(), "yyyy-MM-dd hh:mm:ss",
						"yyyy/MM/dd");
				holder.time.setText(temp);

				// The new-icon is shown for any is_read value other than 1.
				if (blog.getIs_read() == 1) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}

	static class Holder {
		ImageView icon;
		MyRemoteImageView item_img;
		DTextView time, title, detail;
	}

}
