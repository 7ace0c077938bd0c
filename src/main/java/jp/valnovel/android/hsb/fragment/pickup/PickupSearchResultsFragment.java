/*
 * Searches posts for a keyword, with " -RT" added to the query, and lists them in a
 * pull-to-refresh list that can be pulled both ways. Every search hands its results to
 * searchReceiver, which moves onto the main thread. A result for max id 0 replaces the list, and
 * any other result is appended as an older page. The UI handler ends the refresh animation, and it
 * swaps in the empty-text view when a fresh search finds nothing. Tapping a row opens its detail,
 * and the header's right icon opens a blank editor.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.MATLoading;

import twitter4j.Status;

public class PickupSearchResultsFragment extends BaseFragment {
	private View contentView;
	protected FrameLayout flayout;
	protected View backHeader;
	protected Button backButton;
	protected EllipsizingTextView title;
	private ImageView rightIv;
	private TextView emptyText;

	private PullToRefreshListView pullView;

	private ListView listView;
	private TwitterListAdapter adapter;
	private String keyWord;
	private MATLoading dialog;

	/**
	 * Message codes for handler; refresh-list and complete-pullview both only end the refresh
	 * animation.
	 */
	private final int MSG_DISMISS_DIALOG = 0;
	private final int MSG_SHOW_DIALOG = 1;
	private final int MSG_REFRESH_LIST = 2;
	private final int MSG_COMPLETE_PULLVIEW = 3;
	private final int MSG_SHOW_EMPTY_TEXT = 4;

	/**
	 * Handed to TwitterListAdapter, which shows this same list, so notifyDataSetChanged has to
	 * follow each change.
	 */
	protected List<Status> dataList = new ArrayList<Status>();

	PickupSearchResultsFragment(String keyWord) {
		super();
		this.keyWord = keyWord;
	}

	/**
	 * Orders newest first, by the creation time of the retweeted original when there is one and of
	 * the post itself otherwise; a retweet of a week-old post sorts as a week old.
	 */
	private void sortTweetsByCreateDate(List<Status> tweets) {
		Collections.sort(tweets, new Comparator<Status>() {
			@Override
			public int compare(Status lhs, Status rhs) {
				Status lhsOriginal = lhs.getRetweetedStatus() == null ? lhs : lhs.getRetweetedStatus();
				Status rhsOriginal = rhs.getRetweetedStatus() == null ? rhs : rhs.getRetweetedStatus();

				return rhsOriginal.getCreatedAt().compareTo(lhsOriginal.getCreatedAt());
			}
		});
	}

	MyTwitter.SearchReceiver searchReceiver = new MyTwitter.SearchReceiver() {
		@Override
		public void onReceiver(final List<Status> list, final long maxId) {
			// List and adapter changes are posted to the main looper so they run on the UI thread,
			// whatever thread calls the receiver.
			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					// Max id 0 marks a fresh search, so the old rows are cleared, and an empty
					// first page shows the empty text. An empty later page just adds nothing.
					if (maxId == 0) {
						dataList.clear();
						if (list.size() == 0) {
							handler.sendEmptyMessage(MSG_SHOW_EMPTY_TEXT);
						}
					}
					dataList.addAll(list);
					adapter.notifyDataSetChanged();
					handler.sendEmptyMessage(MSG_COMPLETE_PULLVIEW);
				}
			});
		}
	};

	private void SetTitleBar() {
		backHeader = contentView.findViewById(R.id.back_top);
		backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
		contentView.findViewById(R.id.right_button).setVisibility(View.GONE);
		rightIv = (ImageView) contentView.findViewById(R.id.right_iv);
		rightIv.setVisibility(View.VISIBLE);
		backButton = (Button) contentView.findViewById(R.id.back_button);
		title = (EllipsizingTextView) contentView.findViewById(R.id.title);
		title.setMaxLines(1);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PickupBackActivity) getActivity()).dealBackClicked();
			}
		});

		// Plays the push sound, then replaces this screen with an editor that has no reply or
		// quote.
		rightIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				((PickupActivity) getActivity()).replace(new PickupEditFragment());
			}
		});
		flayout = (FrameLayout) contentView.findViewById(R.id.left_buttons);

		// The white theme gets black icons and a black title; any other theme gets white ones.
		if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE) {
			backButton.setBackgroundResource(R.drawable.back_black);
			rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
			title.setTextColor(Color.BLACK);
		} else {
			backButton.setBackgroundResource(R.drawable.back_white);
			rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
			title.setTextColor(Color.WHITE);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_DIALOG:
				dismissDialog();
				break;
			case MSG_SHOW_DIALOG:
				showDialog();
				break;
			case MSG_REFRESH_LIST:
				pullView.onRefreshComplete();
				break;
			case MSG_COMPLETE_PULLVIEW:
				pullView.onRefreshComplete();
				break;
			case MSG_SHOW_EMPTY_TEXT:
				pullView.setVisibility(View.INVISIBLE);
				emptyText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.pickup_fragment_result_layout, container, false);
		// Appended to the keyword before any search is made.
		keyWord += " -RT";
		SetTitleBar();
		title.setText("Feed");
		initComponents();

		// Searches only when no data is held, so a view rebuilt with a filled list shows it
		// without a new request.
		if (dataList.size() == 0) {
			MyTwitter.getInstance().SearchTwitter(activity, keyWord, 0, searchReceiver);
		}

		return contentView;
	}

	private void initComponents() {
		emptyText = (TextView) contentView.findViewById(R.id.twitter_search_empty);
		pullView = (PullToRefreshListView) contentView.findViewById(R.id.pickup_refreshlsitview);
		// BOTH enables pull-down for a fresh search and pull-up for older results; scrolling is
		// locked while a load runs.
		pullView.setMode(PullToRefreshBase.Mode.BOTH);
		pullView.setScrollingWhileRefreshingEnabled(false);

		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				MyTwitter.getInstance().SearchTwitter(activity, keyWord, 0, searchReceiver);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Older page: the max id is one below the last tweet's id so that tweet is not
				// repeated. For example, last id 1000 gives 999. With nothing loaded yet it
				// searches afresh, as pulling down does.
				MyTwitter.getInstance().SearchTwitter(activity, keyWord, dataList.isEmpty() ? 0 : dataList.get((dataList.size() - 1)).getId() - 1, searchReceiver);
			}
		});

		listView = pullView.getRefreshableView();
		adapter = new TwitterListAdapter(activity, PickupSearchResultsFragment.this, dataList, null, "");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is fetched from the list's own adapter with the raw position, while
				// TwitterListAdapter gets position - 1 for the row color, so position 3 uses color
				// index 2.
				if (!dataList.isEmpty()) {
					((PickupActivity) activity).replace(new TweetDetailFragment((Status) ((Adapter) parent.getAdapter()).getItem(position), adapter.getItemColor(position - 1)));
				}
			}
		});

	}

	/**
	 * Dropping the reference lets showDialog build a new loading dialog next time.
	 */
	protected void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Creates the loading dialog on first use, and shows it only if it is not already up.
	 */
	private void showDialog() {
		if (dialog == null) {
			dialog = new MATLoading(activity);
		}

		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}
}
