/*
 * Shows one Twitter account, chosen by the screen name passed to the constructor, in four panels
 * switched by a radio group: profile, tweet history, mentions and favorites. onCreateView builds
 * the title bar and then calls init. init wires the views, list adapters and pull-to-refresh
 * listeners, and when no user is loaded yet it clicks the first radio button so a panel is shown
 * and its data requested. Requests go through the MyTwitter singleton. Profile, history, favorite
 * and follow results come back as messages to handler, while mention searches come back through
 * searchReceiver. Each list is an ArrayList shared with its adapter, filled in place and redrawn
 * with notifyDataSetChanged.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.ShadowView;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.User;

public class PickupAccountFragment extends BaseFragment {

	/**
	 * Screen name of the shown account; every request uses it, and the mention search queries "@"
	 * plus this name.
	 */
	private String ScreenName;
	private View view;
	private RelativeLayout infoView;
	private PullToRefreshListView atView;
	private PullToRefreshListView favoriteView;
	private PullToRefreshListView historyView;
	private TwitterListAdapter historyAdapter;
	private TwitterListAdapter favoriteAdapter;
	private TwitterListAdapter mentionAdapter;
	private TextView nameView;
	private TextView screenNameView;
	private TextView descriptionView;
	private MyRemoteImageView userIcon;
	private TextView userURL;
	private TextView tweetsCount;
	private TextView followCount;
	private TextView follwerCount;
	private ImageView isFollowed;
	private TextView notAuthorizedView;
	private ShadowView userIconShadow;
	/**
	 * Follower count to display after an unfollow reply. It is the loaded count minus one when the
	 * account was already followed, otherwise the count as loaded.
	 */
	private int followerNum;
	/**
	 * Picked once in init at random from PickupActivity.colors; it tints the name, URL,
	 * description links and icon shadow.
	 */
	private int infoColor;
	/**
	 * Last page requested for history: pull-down resets it to 1, and pull-up increments it before
	 * sending.
	 */
	private int historyPage = 1;
	/**
	 * Same paging for favorites as historyPage does for history.
	 */
	private int favroitePage = 1;
	protected EllipsizingTextView title;
	protected Button backButton;
	private ImageView rightIv;
	protected FrameLayout flayout;
	protected User showUser = null;
	// Whether the signed-in account follows showUser (arg1 of the user-info message).
	protected boolean showUserFollowed = false;
	/**
	 * These three lists are handed to their adapters in init and changed in place, so a change
	 * shows only after the adapter's notifyDataSetChanged.
	 */
	protected List<Status> historyList = new ArrayList<Status>();
	protected List<Status> mentionList = new ArrayList<Status>();
	protected List<Status> favoriteList = new ArrayList<Status>();
	protected View backHeader;

	public PickupAccountFragment(String name) {
		ScreenName = name;
	}

	/**
	 * Sets up the shared header bar. The back button defers to PickupBackActivity, and the right
	 * icon plays a sound and swaps in PickupEditFragment. Icons and title text are black on the
	 * white theme and white on any other theme.
	 */
	private void SetTitleBar(){
		backHeader = view.findViewById(R.id.back_top);
		backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
		view.findViewById(R.id.right_button).setVisibility(View.GONE);
		rightIv = (ImageView)view.findViewById(R.id.right_iv);
		rightIv.setVisibility(View.VISIBLE);
		backButton = (Button) view.findViewById(R.id.back_button);
		title = (EllipsizingTextView)view.findViewById(R.id.title);
		title.setMaxLines(1);
		flayout = (FrameLayout)view.findViewById(R.id.left_buttons);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PickupBackActivity)getActivity()).dealBackClicked();
			}
		});
		rightIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				((PickupActivity)getActivity()).replace(new PickupEditFragment());
			}
		});
		if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE) {
			backButton.setBackgroundResource(R.drawable.back_black);
			rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
			title.setTextColor(0xff000000);
		} else {
			backButton.setBackgroundResource(R.drawable.back_white);
			rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
			title.setTextColor(0xffffffff);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.pickup_account_layout, null);
		// SetTitleBar must come first: init may click a radio button, and the listener then writes
		// into title.
		SetTitleBar();
		init();
		return view;
	}

	private void init() {
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
		// The radio buttons in touchable order; the loop and the later items.get calls index into
		// this list.
		ArrayList<View> items = rg.getTouchables();
		int t = 0;
		for (View b : items) {
			// Each button gets its own selector drawable, 50 dip square, set to level 0, 1, 2… in
			// turn, so the selector can show a different image for each button.
			Drawable d = getResources().getDrawable(
					R.drawable.pickup_account_info_selector);
			d.setBounds(0, 0, UnitConvertUtils.dip2px(activity, 50),
					UnitConvertUtils.dip2px(activity, 50));
			((RadioButton) b).setCompoundDrawables(null, d, null, null);
			d.setLevel(t++);
		}
		// The listener and the panels it toggles are set up before the performClick below, because
		// that click runs the listener at once.
		rg.setOnCheckedChangeListener(checkedChangeListener);
		infoView = (RelativeLayout) view
				.findViewById(R.id.pickup_account_info_layout);
		historyView = (PullToRefreshListView) view
				.findViewById(R.id.pickup_account_history_layout);
		atView = (PullToRefreshListView) view
				.findViewById(R.id.pickup_account_at_layout);
		favoriteView = (PullToRefreshListView) view
				.findViewById(R.id.pickup_account_favorite_layout);
		notAuthorizedView = (TextView) view
				.findViewById(R.id.pickup_account_not_authorized);
		nameView = (TextView) view.findViewById(R.id.twitter_item_title);
		screenNameView = (TextView) view.findViewById(R.id.twitter_item_to);
		descriptionView = (TextView) view.findViewById(R.id.twitter_item_text);
		userIcon = (MyRemoteImageView) view.findViewById(R.id.twitter_user_icon);
		userURL = (TextView) view.findViewById(R.id.twitter_item_url);
		tweetsCount = (TextView) view.findViewById(R.id.twitter_item_tweets);
		followCount = (TextView) view.findViewById(R.id.twitter_item_follow);
		follwerCount = (TextView) view.findViewById(R.id.twitter_item_follower);
		isFollowed = (ImageView) view.findViewById(R.id.twitter_isfollowed);
		userIconShadow = (ShadowView) view.findViewById(R.id.twitter_user_icon_shadow);

		// Only selects a panel when no user is loaded yet. The click checks the first button, and
		// the listener shows its panel and starts its request.
		if (showUser == null) {
			items.get(0).performClick();
		}
		infoColor = Color.parseColor(PickupActivity.colors[
				new Random().nextInt(PickupActivity.colors.length)]);
		nameView.setTextColor(infoColor);
		userURL.setTextColor(infoColor);
		descriptionView.setLinkTextColor(infoColor);
		userURL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(showUser.getURL());
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		userIconShadow.SetShadowColor(infoColor);

		view.findViewById(R.id.twitter_item_follower_layout)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((PickupActivity) activity).hide(
								PickupAccountFragment.this,
								new TwitterFollowFragment(ScreenName, 0));
					}
				});
		view.findViewById(R.id.twitter_item_follow_me_layout)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((PickupActivity) activity).hide(
								PickupAccountFragment.this,
								new TwitterFollowFragment(ScreenName, 1));
					}
				});
		view.findViewById(R.id.twitter_item_tweet_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicking the tweets count selects the second radio button, switching
						// panels as a tab tap would.
						items.get(1).performClick();
					}
				});
		isFollowed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Level 0 sends a follow and level 1 an unfollow. Level 2, set when a follow
				// request is pending, matches neither, so the click does nothing.
				if (isFollowed.getDrawable().getLevel() == 0) {
					MyTwitter.getInstance().RunAction(
							MyTwitter.TWITTER_FOLLOW_SOMEBODY, 1L, ScreenName,
							handler);
					}
				else if (isFollowed.getDrawable().getLevel() == 1) {
						MyTwitter.getInstance().RunAction(
								MyTwitter.TWITTER_UNFOLLOW_SOMEBODY, 1L,
								ScreenName, handler);
					}
			}
		});
		historyAdapter = new TwitterListAdapter(activity,this, historyList,
				ScreenName, "list_type_timeline");
		setListViewAdapter(historyView, historyAdapter,
				new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down always asks for page 1. The reply carries arg1 1, so handler
						// clears the list before adding.
						MyTwitter.getInstance().RunAction(
								MyTwitter.TWITTER_GET_USER_HISTORY, 1L, ScreenName,
								handler);
						historyPage = 1;
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pre-increment, so from page 1 this asks for page 2, and so on.
						MyTwitter.getInstance().RunAction(
								MyTwitter.TWITTER_GET_USER_HISTORY, ++historyPage,
								ScreenName, handler);
					}
				});
		mentionAdapter = new TwitterListAdapter(activity,this, mentionList,
				ScreenName, "");
		setListViewAdapter(atView, mentionAdapter,
				new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A max id of 0 marks a fresh search; searchReceiver clears the mention
						// list before adding the results.
						MyTwitter.getInstance().SearchTwitter
						(activity, "@" + ScreenName, 0L, searchReceiver);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// nothing loaded yet: start from the newest mentions. Otherwise one below the
						// last one's id, so that mention is not listed again.
						long maxId = mentionList.isEmpty() ? 0L
								: mentionList.get(mentionList.size() - 1).getId() - 1;
						MyTwitter.getInstance().SearchTwitter
						(activity, "@" + ScreenName,
								maxId, searchReceiver);
					}
				});
		favoriteAdapter = new TwitterListAdapter(activity,this, favoriteList,
				ScreenName, "");
		setListViewAdapter(favoriteView, favoriteAdapter,
				new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						MyTwitter.getInstance().RunAction(
								MyTwitter.TWITTER_GET_USER_FARVORITE, 1L, ScreenName,
								handler);
						favroitePage = 1;
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						MyTwitter.getInstance().RunAction(
								MyTwitter.TWITTER_GET_USER_FARVORITE, ++favroitePage,
								ScreenName, handler);
					}
				});
	}

	private void setListViewAdapter(PullToRefreshListView pullView,
			final TwitterListAdapter adapter, PullToRefreshBase.OnRefreshListener2 listener2) {
		// BOTH lets pull-down reload and pull-up load more; scrolling is blocked while a refresh
		// is running.
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setScrollingWhileRefreshingEnabled(false);
		pullView.setOnRefreshListener(listener2);
		ListView listView = pullView.getRefreshableView();
		listView.setAdapter(adapter);
		// A row tap opens TweetDetailFragment through the activity's hide. The status comes from
		// the list view's own adapter at position, while the color index passed is one lower.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				((PickupActivity) activity).hide(
						PickupAccountFragment.this,
						new TweetDetailFragment((Status) ((Adapter) arg0
								.getAdapter()).getItem(position),adapter.getItemColor(position-1)));
			}
		});
	}

	/**
	 * Groups digits in threes: "1234567" gives "1,234,567", and null or empty gives "0". Callers
	 * pass String.valueOf of an int, so parseLong gets digits with at most a leading minus.
	 */
	private String getSplitedStr(String iniNum) {
		DecimalFormat df = new DecimalFormat("###,###");
		return (iniNum == null || TextUtils.isEmpty(iniNum)) ? "0" : df
				.format(Long.parseLong(iniNum));
	}

	private void setUserInfoToView() {
		nameView.setText(showUser.getName());
		screenNameView.setText("@" + showUser.getScreenName());
		descriptionView.setText(showUser.getDescription());
		userURL.setText(showUser.getURL());
		// The URL row is hidden when the URL is null or empty and shown otherwise.
		if (TextUtils.isEmpty(showUser.getURL()))
			userURL.setVisibility(View.GONE);
		else
			userURL.setVisibility(View.VISIBLE);

		tweetsCount.setText(getSplitedStr(String.valueOf(showUser
				.getStatusesCount())));
		followCount.setText(getSplitedStr(String.valueOf(showUser
				.getFriendsCount())));
		follwerCount.setText(getSplitedStr(String.valueOf(showUser
				.getFollowersCount())));
		userIcon.setImageUrl(showUser.getProfileImageURL());
		userIcon.start();

		isFollowed.setVisibility(View.VISIBLE);
		// The drawable level encodes follow state for the click listener. Example: 120 followers
		// and already followed gives followerNum 119 and level 1, so a later unfollow reply can
		// show 119 without fetching again.
		if (showUserFollowed) {
			followerNum = showUser.getFollowersCount() - 1;
			isFollowed.getDrawable().setLevel(1);
		} else {
			followerNum = showUser.getFollowersCount();

			// Not followed: level 2 if a follow request is pending, else 0.
			if (showUser.isFollowRequestSent())
				isFollowed.getDrawable().setLevel(2);
			else
				isFollowed.getDrawable().setLevel(0);
		}
	}

	private void setUserHistoryToView() {
		// The history, mention and favorite setters only notify; the lists are already filled by
		// the caller.
		historyAdapter.notifyDataSetChanged();
	}

	private void setFollowedToView() {
		mentionAdapter.notifyDataSetChanged();
	}

	private void setFavoriteToView() {
		favoriteAdapter.notifyDataSetChanged();
	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Every tab change hides the not-authorized notice; handler also hides it on any
			// non-error message.
			notAuthorizedView.setVisibility(View.INVISIBLE);
			// Each case shows one panel and hides the other three, then loads. Profile, mentions
			// and favorites reload on every selection; history loads only while its list is empty.
			switch (checkedId) {
			case R.id.account_info:
				infoView.setVisibility(View.VISIBLE);
				historyView.setVisibility(View.INVISIBLE);
				atView.setVisibility(View.INVISIBLE);
				favoriteView.setVisibility(View.INVISIBLE);
				title.setText("Profile");
				OnAccountInfoChecked();
				break;
			case R.id.account_history:
				infoView.setVisibility(View.INVISIBLE);
				historyView.setVisibility(View.VISIBLE);
				atView.setVisibility(View.INVISIBLE);
				favoriteView.setVisibility(View.INVISIBLE);
				title.setText("History");
				OnAccountHistoryChecked();
				break;
			case R.id.account_at:
				infoView.setVisibility(View.INVISIBLE);
				historyView.setVisibility(View.INVISIBLE);
				atView.setVisibility(View.VISIBLE);
				favoriteView.setVisibility(View.INVISIBLE);
				title.setText("Mention");
				OnAccountAtMeChecked();
				break;
			case R.id.account_favorite:
				infoView.setVisibility(View.INVISIBLE);
				historyView.setVisibility(View.INVISIBLE);
				atView.setVisibility(View.INVISIBLE);
				favoriteView.setVisibility(View.VISIBLE);
				title.setText("Favorite");
				OnAccountFavoriteChecked();
				break;
			default:
				break;
			}

		}
	};
	
	MyTwitter.SearchReceiver searchReceiver = new MyTwitter.SearchReceiver() {
		
		@Override
		public void onReceiver(final List<Status> listTmp, final long maxId) {
			// The list, the adapter and the refresh view are only touched through a post to the
			// main looper.
			Handler handler = new Handler(activity.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// 0 means the search began from the newest mentions (pull-down or tab change),
					// so earlier results are dropped.
					if(maxId == 0) {
						mentionList.clear();
					}
					mentionList.addAll(listTmp);
					mentionAdapter.notifyDataSetChanged();
					// Ends the pull-to-refresh spinner that a pull on the mention list started.
					atView.onRefreshComplete();
				}
			});
		}
	};

	/**
	 * Created without a looper, so it runs on the looper of the thread that constructs the
	 * fragment. All list and view updates in handleMessage happen there.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyTwitter.TWITTER_GET_USER_INFO:
				showUser = (User) msg.obj;
				// arg1 of 1 means the signed-in account follows this user; this decides the icon
				// level and followerNum.
				showUserFollowed = msg.arg1 == 1;
				setUserInfoToView();
				break;
			case MyTwitter.TWITTER_GET_USER_HISTORY:
				// arg1 1 marks a reply to a page-1 request, which replaces the list; any other
				// page appends to it.
				if (msg.arg1 == 1) {
					historyList.clear();
				}
				historyList.addAll((List<Status>) msg.obj);

				setUserHistoryToView();
				historyView.onRefreshComplete();
				break;

			case MyTwitter.TWITTER_UNFOLLOW_SOMEBODY:
				isFollowed.getDrawable().setLevel(0);
				// Uses followerNum from the last profile load instead of fetching the count again.
				follwerCount.setText(getSplitedStr(String.valueOf(followerNum)));
				break;
			case MyTwitter.TWITTER_FOLLOW_SOMEBODY:
				// A follow reply fetches the profile again; the TWITTER_GET_USER_INFO reply then
				// sets the count and icon level from fresh data.
				MyTwitter.getInstance().ShowUser(activity, ScreenName, handler);
				break;
			case MyTwitter.TWITTER_GET_USER_FARVORITE:
				if (msg.arg1 == 1) {
					favoriteList.clear();
				}
				favoriteList.addAll((List<Status>) msg.obj);

				setFavoriteToView();
				favoriteView.onRefreshComplete();
				break;
			case MyTwitter.TWITTER_ERROR:
				// This case does not check which request failed, so all three lists end their
				// refresh.
				historyView.onRefreshComplete();
				atView.onRefreshComplete();
				favoriteView.onRefreshComplete();
				// 401 shows the pickup_must_follow_someone text with "XXX" replaced by "@" plus
				// the screen name; msg.obj is cast to TwitterException.
				if (((TwitterException) msg.obj).getStatusCode() == 401) {
					notAuthorizedView.setVisibility(View.VISIBLE);
					notAuthorizedView.setText(getResources().getString(
							R.string.pickup_must_follow_someone).replace("XXX",
							"@" + ScreenName));
				}
				break;
			}
			// Any successful reply clears a notice left by an earlier 401.
			if (msg.what != MyTwitter.TWITTER_ERROR)
				notAuthorizedView.setVisibility(View.INVISIBLE);
		}
	};

	void OnAccountInfoChecked() {
		// Fetches the profile on every selection of the info panel; the result arrives as
		// TWITTER_GET_USER_INFO.
		MyTwitter.getInstance().ShowUser(activity, ScreenName, handler);
	}

	void OnAccountAtMeChecked() {
		// Starts a fresh mention search (max id 0), so searchReceiver replaces the list.
		MyTwitter.getInstance().SearchTwitter(
				activity, "@" + ScreenName, 0L, searchReceiver);
	}

	void OnAccountHistoryChecked() {
		// History is fetched only while empty; after that only the pull gestures reload it.
		if (historyList.size() == 0) {
			MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_GET_USER_HISTORY,
					1L, ScreenName, handler);
		}
	}

	void OnAccountFavoriteChecked() {
		// Favorites always reload page 1 on selection, and the reply clears the list, but
		// favroitePage is left unchanged here.
		MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_GET_USER_FARVORITE, 1L,
				ScreenName, handler);
	}

}
