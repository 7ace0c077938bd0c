/*
 * Shows the users who retweeted one tweet as a tappable list. The view asks MyTwitter for the
 * retweets of the Status passed to the constructor, receiverHandler fills dataList from the reply,
 * and RetweetUserAdapter draws each entry's author with name, avatar and a color. dataList is
 * shared by the handler, the adapter and the item click listener, and it outlives the view, so a
 * rebuilt view reuses it instead of fetching again. Tapping a row hides this fragment behind an
 * account page for that retweeter, and the header offers back and a jump to the tweet editor.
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

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.User;

public class TwitterRetweetUsersFragment extends BaseFragment {

    protected View backHeader;
    protected Button backButton;
    protected EllipsizingTextView title;
    protected FrameLayout flayout;
    private ImageView rightIv;
    private View contentView;

    private PullToRefreshListView pullView;
    private ListView listView;
    protected List<Status> dataList = new ArrayList<Status>();
    private Status tweetStatus;
    private TextView emptyText;

    private RetweetUserAdapter adapter;

    /**
     * The Status is kept only for its id, which keys every retweet request, so it must be non-null
     * before onCreateView runs.
     */
    public TwitterRetweetUsersFragment(Status status) {
        this.tweetStatus = status;
    }

    private ResponseList<Status> lastData;

    /**
     * Needs contentView to be inflated first, since every lookup goes through it, so onCreateView
     * calls it straight after inflating. The shared header hides its text right button and uses
     * the image button in its place.
     */
    private void SetTitleBar() {
        // headview
        backHeader = contentView.findViewById(R.id.back_top);
        backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());

        contentView.findViewById(R.id.right_button).setVisibility(View.GONE);
        rightIv = (ImageView) contentView.findViewById(R.id.right_iv);
        rightIv.setVisibility(View.VISIBLE);
        backButton = (Button) contentView.findViewById(R.id.back_button);
        title = (EllipsizingTextView) contentView.findViewById(R.id.title);
        title.setMaxLines(1);
        flayout = (FrameLayout) contentView.findViewById(R.id.left_buttons);
        // Back is handed to the host activity, which must be a PickupBackActivity or the cast
        // fails.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((PickupBackActivity) getActivity()).dealBackClicked();
            }
        });

        // The edit icon plays the push sound and swaps in the tweet editor, so the host must be a
        // PickupActivity.
        rightIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                ((PickupActivity) getActivity()).replace(new PickupEditFragment());
            }
        });

        // The white theme gets black icons and title text, and every other theme gets white ones,
        // so they stand out against the header color set above.
        if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE) {
            backButton.setBackgroundResource(R.drawable.back_black);
            rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
            title.setTextColor(Color.BLACK);
        }
        else {
            backButton.setBackgroundResource(R.drawable.back_white);
            rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
            title.setTextColor(Color.WHITE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.pickup_fragment_result_layout, container, false);
        SetTitleBar();
        title.setText("Retweet");

        // Views and the adapter must exist before the request, because the reply goes to
        // receiverHandler, which touches adapter, pullView and emptyText.
        initComponents();
        // dataList is a field, not view state, so when the view is rebuilt after the fragment was
        // hidden, the rows already loaded are reused and no second request is sent.
        if (dataList.size() == 0) {
            MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_GET_RETWEETIDS, -1, tweetStatus.getId() + "", receiverHandler);
        }
        return contentView;
    }

    private void initComponents() {
        emptyText = (TextView) contentView.findViewById(R.id.twitter_search_empty);
        pullView = (PullToRefreshListView) contentView.findViewById(R.id.pickup_refreshlsitview);
        // Pulling is turned off, so the list is filled only by the request from onCreateView; the
        // listener below runs only if the mode is changed.
        pullView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Repeats the first request for the same tweet id.
                MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_GET_RETWEETIDS, -1, tweetStatus.getId() + "", receiverHandler);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        // The adapter goes on the inner ListView that PullToRefreshListView wraps.
        listView = pullView.getRefreshableView();
        adapter = new RetweetUserAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The row's Status is read back through the view's own adapter, and its author's
            // screen name opens a PickupAccountFragment, which the host shows by hiding this
            // fragment rather than replacing it.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no data there is no Status to open, so the tap is ignored.
                if (dataList.isEmpty()) {
                    return;
                }
                else {
                    ((PickupActivity) activity).hide(TwitterRetweetUsersFragment.this, new PickupAccountFragment(((Status) ((Adapter) parent.getAdapter())
                            .getItem(position)).getUser().getScreenName()));
                }
            }
        });

    }

    /**
     * handleMessage matches TWITTER_GET_RETWEETIDS in msg.what. An arg1 of -1 replaces the list
     * instead of appending to it, and a what of TWITTER_ERROR only stops the refresh spinner, so
     * the rows already shown stay.
     */
    private Handler receiverHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MyTwitter.TWITTER_GET_RETWEETIDS) {
                lastData = ((ResponseList<twitter4j.Status>) msg.obj);
                if (msg.arg1 == -1) {
                    dataList.clear();
                }
                dataList.addAll(((List<twitter4j.Status>) msg.obj));
                adapter.notifyDataSetChanged();
                pullView.onRefreshComplete();
                // An empty result swaps the list for the empty message; for example, a tweet with
                // zero retweets leaves pullView invisible and emptyText visible.
                if (dataList.size() == 0) {
                    pullView.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            else if (msg.what == MyTwitter.TWITTER_ERROR) {
                pullView.onRefreshComplete();
            }
        }
    };

    /**
     * Reads dataList directly, so every change to it must be followed by notifyDataSetChanged, as
     * the handler does.
     */
    private class RetweetUserAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;

        public RetweetUserAdapter() {
            // Built from the inherited activity field, so that field must be set by the time
            // initComponents creates the adapter.
            mLayoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public twitter4j.Status getItem(int position) {
            return dataList.get(position);
        }

        /**
         * Seeds a fresh Random with random_t plus the tweet id, so a given retweet always maps to
         * the same palette entry while random_t stays the same, and scrolling away and back keeps
         * its color. nextInt(colors.length) yields an index from 0 to length - 1; with 5 colors,
         * any seed lands on one of indexes 0 through 4.
         */
        public int getItemColor(int position) {
            return Color.parseColor(PickupActivity.colors[new Random(PickupActivity.random_t + getItem(position).getId())
                    .nextInt(PickupActivity.colors.length)]);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever dataList is reordered or replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups run only once per inflated row.
            if (convertView == null) { // 初回表示時
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.pickup_item_layout, null, false);
                holder.titleTv = (DTextView) convertView.findViewById(R.id.pickup_item_tv);
                holder.underLine = convertView.findViewById(R.id.pickup_underline);
                holder.userIcon = (MyRemoteImageView) convertView.findViewById(R.id.twitter_user_icon);
                holder.userIcon.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            twitter4j.User user = dataList.get(position).getUser();
            if (user != null) {
                // The name is wrapped in b tags and parsed as HTML so it shows in bold.
                holder.titleTv.setText(Html.fromHtml("<b>" + user.getName() + "</b>"));
                // One color is used for both the underline and the name.
                int t = getItemColor(position);

                holder.underLine.setBackgroundColor(t);
                holder.titleTv.setTextColor(t);

                holder.userIcon.setImageUrl(user.getProfileImageURL());
                holder.userIcon.start(ImageLoadUtil.getDisplayImageOptions(R.drawable.user_header_144, true, true, new SimpleBitmapDisplayer()));
            }

            return convertView;
        }

    }

    /**
     * Holds one row's views so getView can rebind them without searching the layout again.
     */
    class ViewHolder {
        DTextView titleTv;
        MyRemoteImageView userIcon;
        View underLine;
    }
}
