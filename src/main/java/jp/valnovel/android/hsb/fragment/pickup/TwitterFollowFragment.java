/*
 * Shows a pull-to-refresh list of Twitter users who follow, or are followed by, one screen name,
 * under a header whose back and edit buttons hand control to the hosting activity. onCreateView
 * builds the header and list, then asks the MyTwitter singleton for the first page unless users
 * are already held. Results and errors come back as messages on receiverHandler, which fills the
 * shared dataList that FollowerAdapter reads. Pulling down reloads from the start, and pulling up
 * asks for the page after lastData's cursor. Tapping a row hides this fragment behind the chosen
 * user's account page.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

import twitter4j.PagableResponseList;
import twitter4j.User;

public class TwitterFollowFragment extends BaseFragment {
	protected View backHeader;
	protected FrameLayout flayout;
	protected Button backButton;
	protected EllipsizingTextView title;
	/**
	 * Held on the fragment rather than the view, so loaded users outlive a rebuilt view;
	 * FollowerAdapter reads this list directly.
	 */
	protected List<User> dataList = new ArrayList<User>();
	
	private View contentView;
	private TextView emptyText;
	private ListView listView;
	private PullToRefreshListView pullView;
	private FollowerAdapter adapter;
	/**
	 * Screen name whose relations are listed; it is passed unchanged to every request.
	 */
	private String ScreenName;
	/**
	 * 0 selects followers and any other value selects followed accounts, both for the title and
	 * for the request action.
	 */
	private int type;
	private ImageView rightIv;
	/**
	 * Last page received; only its next cursor is used, when pulling up.
	 */
	private PagableResponseList<User> lastData;
	
	/**
	 * Arguments arrive through the constructor rather than a Bundle.
	 */
	TwitterFollowFragment(String ScreenName,int type){
		this.ScreenName = ScreenName;
		this.type = type;
	}
	
	/**
	 * Must run after contentView is inflated, since every lookup goes through it. It hides the
	 * generic right button in favour of the edit icon, and picks dark artwork and a black title on
	 * the white theme, light ones on any other theme.
	 */
	private void SetTitleBar() {
		backHeader = contentView.findViewById(R.id.back_top);
		backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
		contentView.findViewById(R.id.right_button).setVisibility(View.GONE);
		rightIv = (ImageView) contentView.findViewById(R.id.right_iv);
		rightIv.setVisibility(View.VISIBLE);
		backButton = (Button) contentView.findViewById(R.id.back_button);
		title = (EllipsizingTextView) contentView.findViewById(R.id.title);
		title.setMaxLines(1);
		flayout = (FrameLayout) contentView.findViewById(R.id.left_buttons);
		// The cast requires the host activity to be a PickupBackActivity, otherwise a
		// ClassCastException is thrown on tap.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PickupBackActivity)getActivity()).dealBackClicked();
			}
		});
		rightIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The press sound plays before the edit screen replaces this one.
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				((PickupActivity)getActivity()).replace(new PickupEditFragment());
			}
		});
		if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE){
    		backButton.setBackgroundResource(R.drawable.back_black);
    		rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
    		title.setTextColor(Color.BLACK);
    	}else{
    		backButton.setBackgroundResource(R.drawable.back_white);
    		rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
    		title.setTextColor(Color.WHITE);
    	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(
				R.layout.pickup_fragment_result_layout, container, false);
		SetTitleBar();
		title.setText(type == 0 ? "Followers":"Follow");
		initComponents();
		// Only an empty list triggers a fetch, so when the view is rebuilt after returning from
		// another fragment the held users are shown again without a new request; -1L asks for the
		// first page.
		if(dataList.size() == 0){
			// action 10 loads followers, 13 loads followed users
			MyTwitter.getInstance().RunAction(type == 0 ? MyTwitter.TWITTER_GET_FOLLOWERS : MyTwitter.TWITTER_GET_HIS_FOLLOW,-1L,ScreenName,receiverHandler);
		}
		return contentView;
	}
	
	private void initComponents(){
		emptyText = (TextView) contentView.findViewById(R.id.twitter_search_empty);
		pullView = (PullToRefreshListView) contentView.findViewById(R.id.pickup_refreshlsitview);
		// BOTH turns on pull-down and pull-up, and scrolling is locked while a request runs.
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setScrollingWhileRefreshingEnabled(false);
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down always passes -1L, the same as the initial load, so the reply replaces
				// the list.
				MyTwitter.getInstance().RunAction(type == 0 ? MyTwitter.TWITTER_GET_FOLLOWERS : MyTwitter.TWITTER_GET_HIS_FOLLOW,
						-1L,ScreenName,receiverHandler);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up continues from lastData's next cursor; before any page has arrived
				// lastData is null and it falls back to -1L, acting like a fresh load.
				MyTwitter.getInstance().RunAction(type == 0 ? MyTwitter.TWITTER_GET_FOLLOWERS : MyTwitter.TWITTER_GET_HIS_FOLLOW,
						lastData == null ? -1L : lastData.getNextCursor(),ScreenName,receiverHandler);
			}
		});
		listView = pullView.getRefreshableView();
		adapter = new FollowerAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps are ignored while nothing is loaded; the user comes from the parent's
				// adapter, and this fragment is hidden, not removed, behind the account page.
				if(!dataList.isEmpty()){
					((PickupActivity)activity).hide(TwitterFollowFragment.this, new PickupAccountFragment(((User)((Adapter)parent.getAdapter()).getItem(position)).getScreenName()));
				}
			}
		});
	}
	
	/**
	 * Built with the no-argument constructor, so messages are delivered on the Looper of the
	 * thread that creates the fragment.
	 */
	private Handler receiverHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyTwitter.TWITTER_GET_HIS_FOLLOW:
			case MyTwitter.TWITTER_GET_FOLLOWERS:
				// msg.obj is expected to hold a page of users; the cast is unchecked.
				lastData = ((PagableResponseList<User>)msg.obj);
				// arg1 == -1 means a fresh load, so replace the list
				if(msg.arg1 == -1){
					dataList.clear();
				}
				// When the list is not cleared the page is appended, e.g. 20 held users plus a
				// 20-user page give 40 rows.
				dataList.addAll((PagableResponseList<User>)msg.obj);
				adapter.notifyDataSetChanged();
				// Closes the pull indicator for initial loads and pulls alike.
				pullView.onRefreshComplete();
				// An empty result swaps the list for the empty-text view.
				if(dataList.size() == 0){
					pullView.setVisibility(View.INVISIBLE);
					emptyText.setVisibility(View.VISIBLE);
				}
				break;
			// On error only the indicator is closed; the rows already shown stay.
			case MyTwitter.TWITTER_ERROR:
				pullView.onRefreshComplete();
				break;
			}
		}
	};
	
	/**
	 * Reads the outer dataList directly, so calling notifyDataSetChanged after changing that list
	 * is enough to redraw.
	 */
	private class FollowerAdapter extends BaseAdapter{
		private LayoutInflater mLayoutInflater = null;
		
		public FollowerAdapter() {
			mLayoutInflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public User getItem(int position) {
			return dataList.get(position);
		}
		
		/**
		 * A new Random is seeded with random_t plus the user id and picks an index into colors; an
		 * equal seed always yields the same index, so a user keeps one color across rebinds while
		 * random_t is unchanged.
		 */
		public int getItemColor(int position){
			return Color.parseColor(PickupActivity.colors[new Random(PickupActivity.random_t + getItem(position).getId()).nextInt(PickupActivity.colors.length)]);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			// Only new rows are inflated and searched for views; recycled rows get their holder
			// back from the tag.
			if(convertView == null){
				holder = new ViewHolder();
				itemView = mLayoutInflater.inflate(R.layout.pickup_item_layout, null,false);
				holder.titleTv = (DTextView) itemView.findViewById(R.id.pickup_item_tv);
				holder.underLine = itemView.findViewById(R.id.pickup_underline);
				holder.userIcon = (MyRemoteImageView) itemView.findViewById(R.id.twitter_user_icon);
				holder.userIcon.setVisibility(View.VISIBLE);
				itemView.setTag(holder);
			}else{
				holder = (ViewHolder) itemView.getTag();
			}
			User user = dataList.get(position);
			if(user != null){
				// The name is wrapped in bold tags and parsed with Html.fromHtml.
				holder.titleTv.setText(Html.fromHtml("<b>"+user.getName()+"</b>"));
				int color = getItemColor(position);
				holder.underLine.setBackgroundColor(color);
				holder.titleTv.setTextColor(color);
				holder.userIcon.setImageUrl(user.getProfileImageURL());
				// Loading starts after the URL is set, with options built on the user_header_144
				// drawable.
				holder.userIcon.start(ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, true, true, new SimpleBitmapDisplayer()));
			}
			return itemView;
		}
		
	}
	
	/**
	 * Caches the three row views looked up once per inflated row.
	 */
	class ViewHolder{
		DTextView titleTv;
		MyRemoteImageView userIcon;
		View underLine;
	}
	
}
