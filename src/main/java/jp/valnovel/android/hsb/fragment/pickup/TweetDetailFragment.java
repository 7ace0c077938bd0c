/*
 * Shows one tweet in detail. The constructor asks MyTwitter to load the status by id, and the
 * handler stores each loaded Status. Once the list exists, setDataInView fills the header row,
 * action buttons and quoted-tweet card. The load may finish before or after onCreateView, so both
 * paths call setDataInView, which needs init to have looked up every view first. The status's
 * media entities are shared with TweetAdapter, which lists them under the header; tapping one
 * shows it in a zoomable full-screen image that a single tap or the back key hides again, while
 * retweet changes reload the status.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.ListItemLoadImageView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.ShadowView;

import twitter4j.MediaEntity;
import twitter4j.Status;

public class TweetDetailFragment extends BaseFragment {

    View detailView = null;
    ListView tweetDataView = null;
    /**
     * Latest Status delivered to the handler; it stays null until the first TWITTER_SHOW_STATUS
     * reply, which is why the click listeners check it before use.
     */
    private Status status = null;
    /**
     * Media entities of the current status, refreshed on every setDataInView and read by
     * TweetAdapter and the display-URL click.
     */
    private MediaEntity [] medias = null;
    private TextView nameText;

    private TextView atText;
    private TextView statusText;
    private MyRemoteImageView userIcon;
    private TextView createat;
    private TextView retweet;
    private TextView displayUrl;
    private ImageView retweetBtn;
    private ImageView farvoriteBtn;
    private ImageView retweetBtn2;
    public RelativeLayout quoteStatuseLayout;
    public TextView quoteStatuseName;
    public TextView quoteStatuseText;
    public MyRemoteImageView quoteStatuseImg;
    public TextView quoteStatuseScreenName;

    private ImageViewTouch bigImage;
    /**
     * Id of the user's own retweet of this status, or -1 before any load; the undo branch of
     * retweetBtn2 deletes this id, not the original status id.
     */
    private long retweetID = -1;

    private ImageView rightIv;

    /**
     * Tag color applied in init to the name, URL, icon shadow and link text; it is assigned in the
     * constructor, which runs before init.
     */
    private int color;


    // Reloads the status after a retweet change and shows the loaded status
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MyTwitter.TWITTER_RETWEET:
                // The message carries the newly created retweet, whose id is kept for a later
                // undo; the original is then reloaded so counts and selection states refresh.
                retweetID = ((Status)msg.obj).getId();
                MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_SHOW_STATUS, status.getId(), null, this);
                break;
            case MyTwitter.TWITTER_DESTROY_RETWEET:
                MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_SHOW_STATUS, status.getId(), null, this);
                break;
            case MyTwitter.TWITTER_SHOW_STATUS:
                status = (Status)msg.obj;
                // Refreshed on every load, so the undo button always targets the retweet the
                // server currently reports for this user.
                retweetID = status.getCurrentUserRetweetId();
                // Before onCreateView the list is still null, so the status is only stored here
                // and onCreateView draws it later.
                if (tweetDataView != null) {
                    setDataInView();
                }
                break;
            }
        }

    };
    protected EllipsizingTextView title;

    protected FrameLayout flayout;
    protected Button backButton;
    protected View backHeader;


    public TweetDetailFragment(Status status,int tagColor) {
        // The load starts as soon as the fragment is built, so the reply can arrive before or
        // after the view exists; the handler covers both orders.
        MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_SHOW_STATUS, status.getId(), null, handler);
        color = tagColor;
    }


    /**
     * Must run before the title is set in onCreateView, because it assigns title, backButton and
     * rightIv.
     */
    private void SetTitleBar() {
        backHeader = detailView.findViewById(R.id.back_top);
        backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
        detailView.findViewById(R.id.right_button).setVisibility(View.GONE);
        rightIv = (ImageView)detailView.findViewById(R.id.right_iv);
        rightIv.setVisibility(View.VISIBLE);
        backButton = (Button)detailView.findViewById(R.id.back_button);
        title = (EllipsizingTextView)detailView.findViewById(R.id.title);
        title.setMaxLines(1);
        flayout = (FrameLayout)detailView.findViewById(R.id.left_buttons);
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
        // The white theme gets dark back and edit icons with a black title; every other theme gets
        // white icons and a white title.
        if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE) {
            backButton.setBackgroundResource(R.drawable.back_black);
            rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
            title.setTextColor(Color.BLACK);
        }else {
            backButton.setBackgroundResource(R.drawable.back_white);
            rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
            title.setTextColor(Color.WHITE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // detailView has to be set first, since SetTitleBar and init both look up their views
        // inside it.
        detailView = inflater.inflate(R.layout.pickup_tweet_detail_layout, null);
        SetTitleBar();
        title.setText("Feed");
        init();

        // Covers the case where the status reply came back before the view was created.
        if (status != null) {
            setDataInView();
        }
        return detailView;
    }


    private void init() {
        tweetDataView = (ListView)detailView.findViewById(R.id.pickup_detail_list);
        // The tweet itself is shown as a list header, so it occupies position 0 and the media rows
        // start at position 1.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.twitter_search_item_layout, null);
        headerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tweetDataView.addHeaderView(headerView);
        tweetDataView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a header present, ListView wraps the adapter so positions are offset by
                // one: tapping position 2 yields medias[1]. Position 0, the header, opens nothing.
                if (position > 0) {
                    bigImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    TweetDetailFragment.imageLoader.displayImage(((MediaEntity)parent.getAdapter().getItem(position)).getMediaURL(), bigImage);
                    bigImage.setVisibility(View.VISIBLE);
                    title.setText("Picture");
                }
            }
        });

        nameText = (TextView)headerView.findViewById(R.id.twitter_item_title);
        bigImage = (ImageViewTouch)detailView.findViewById(R.id.pickup_detail_big_image);
        // A single tap on the enlarged image hides it and restores the "Feed" title set in
        // onCreateView.
        bigImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                bigImage.setVisibility(View.INVISIBLE);
                title.setText("Feed");
            }
        });
        atText = (TextView)headerView.findViewById(R.id.twitter_item_to);
        statusText = (TextView)headerView.findViewById(R.id.twitter_item_text);
        userIcon = (MyRemoteImageView)headerView.findViewById(R.id.twitter_user_icon);
        createat = (TextView)headerView.findViewById(R.id.twitter_item_createat);
        retweet = (TextView)headerView.findViewById(R.id.twitter_item_retweet);
        displayUrl = (TextView)headerView.findViewById(R.id.twitter_item_url);
        headerView.findViewById(R.id.twitter_item_tweetimg).setVisibility(View.GONE);
        ShadowView userIconShadow = (ShadowView)headerView.findViewById(R.id.twitter_user_icon_shadow);
        nameText.setTextColor(color);
        displayUrl.setTextColor(color);
        userIconShadow.SetShadowColor(color);
        statusText.setLinkTextColor(color);

        retweetBtn = (ImageView)detailView.findViewById(R.id.tweet_retweet);
        farvoriteBtn = (ImageView)detailView.findViewById(R.id.tweet_farvorite);
        retweetBtn2 = (ImageView)detailView.findViewById(R.id.tweet_retweet2);
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == null) {
                    return;
                }
                ((PickupActivity)activity).hide(TweetDetailFragment.this, new PickupAccountFragment(status.getUser().getScreenName()));
            }
        });
        displayUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the link from the web_scheme string, "://", and the first media entity's
                // expanded URL, then opens it with a VIEW intent.
                Uri uri = Uri.parse(new StringBuilder(getResources().getString(R.string.web_scheme)).append("://").append(medias[0].getExpandedURL()).toString());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                startActivity(intent);
            }
        });
        retweetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == null) {
                    return;
                }
                ((PickupActivity)activity).replace(new PickupEditFragment(status.getUser().getScreenName(),status.getId()));
            }
        });
        farvoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == null) {
                    return;
                }
                // The selected state stands for "favorited" and is flipped locally right after the
                // request is sent, without waiting for a reply.
                if (farvoriteBtn.isSelected()) {
                    MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_DESTROY_FARVORITE, status.getId(), null, handler);
                    farvoriteBtn.setSelected(false);
                }else {
                    MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_CREATE_FARVORITE, status.getId(), null, handler);
                    farvoriteBtn.setSelected(true);
                }
            }
        });
        retweetBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == null) {
                    return;
                }
                // Selected means the user has retweeted; undoing deletes retweetID, and the
                // handler's TWITTER_DESTROY_RETWEET branch then reloads the status so the button
                // state updates.
                if (retweetBtn2.isSelected()) {
                    MyTwitter.getInstance().RunAction(MyTwitter.TWITTER_DESTROY_RETWEET, retweetID, null, handler);
                }else {
                    // Not yet retweeted: the popup gets this fragment's handler so its result can
                    // come back through handleMessage.
                    ReTweetPopupFragment.show((PickupActivity)activity, status, handler);
                }
            }
        });
        quoteStatuseName = (TextView)detailView.findViewById(R.id.retweet_status_name);
        quoteStatuseScreenName = (TextView)detailView.findViewById(R.id.retweet_status_screen_name);
        quoteStatuseText = (TextView)detailView.findViewById(R.id.retweet_status_text);
        quoteStatuseImg = (MyRemoteImageView)detailView.findViewById(R.id.retweet_status_img);
        quoteStatuseLayout = (RelativeLayout)detailView.findViewById(R.id.twitter_item_retweet_status);
        quoteStatuseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PickupActivity)activity).hide(TweetDetailFragment.this, new TweetDetailFragment(status.getQuotedStatus(),color));
            }
        });

        // The root view must be focusable and focused to receive the key events handled below.
        detailView.setFocusableInTouchMode(true);
        detailView.requestFocus();
        detailView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // While the enlarged image is shown, both the down and up events of Back are
                // consumed so the activity does not navigate away; the image is hidden only on the
                // up event.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if (bigImage.getVisibility() == View.VISIBLE) {
                        result = true;
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            bigImage.setVisibility(View.INVISIBLE);
                        }
                        title.setText("Feed");
                    }
                }
                return result;
            }
        });
    }

    private void setDataInView() {
        // medias is set before the adapter is attached because TweetAdapter reads its count and
        // items from this field.
        medias = status.getMediaEntities();
        tweetDataView.setAdapter(new TweetAdapter());
        nameText.setText(status.getUser().getName());
        atText.setText("@"+status.getUser().getScreenName());
        String tweetText = status.getText();
        if (medias.length > 0 || status.getQuotedStatus() != null) {
            tweetText = tweetText.substring(0, status.getText().lastIndexOf("http"));
        }
        statusText.setText(tweetText);
        // Linkify puts the web_scheme string and "://" in front of each matched URL that lacks it,
        // so taps route through that scheme.
        Linkify.addLinks( statusText, Patterns.WEB_URL, new StringBuilder(getResources().getString(R.string.web_scheme)).append("://").toString());  
        // Despite the name, this matches hashtags: "#" followed by word characters, so in "#sale!"
        // only "#sale" becomes a link, prefixed with the pickup_scheme string.
        Pattern mentionsPattern = Pattern.compile("#[\\w]+");
        Linkify.addLinks( statusText, mentionsPattern, new StringBuilder(getResources().getString(R.string.pickup_scheme)).append("://").toString() );

        // A count of 0 hides the line; otherwise, for example, 1234 is shown as "1,234 retweet".
        if (status.getRetweetCount() > 0) {
            retweet.setText(new StringBuilder(getSplitedStr(new StringBuilder().append(status.getRetweetCount()).toString()))
                    .append(" retweet").toString());
            retweet.setVisibility(View.VISIBLE);
        }else {
            retweet.setVisibility(View.GONE);
        }
        userIcon.setImageUrl(status.getUser().getProfileImageURL());
        userIcon.start();
        // Button selection mirrors the server state of the freshly loaded status, overriding any
        // local toggle made earlier.
        farvoriteBtn.setSelected(status.isFavorited());
        retweetBtn2.setSelected(status.isRetweetedByMe());
        createat.setText(DateFormatUtil.GetShortTimeFromNow(status.getCreatedAt()));
        // Only the first media entity's display URL is shown, even when the tweet has several.
        if (medias.length > 0) {
            displayUrl.setText(medias[0].getDisplayURL());
        }else {
            displayUrl.setVisibility(View.GONE);
        }

        // The quote card appears only when a quoted status exists and the tweet carries no media
        // of its own; otherwise the media list takes its place.
        if (status.getQuotedStatus() == null || status.getMediaEntities().length > 0) {
            quoteStatuseLayout.setVisibility(View.GONE);
        }else {
            Status quoteStatus = status.getQuotedStatus();
            quoteStatuseLayout.setVisibility(View.VISIBLE);
            // The card shows only the first media image of the quoted tweet, center-cropped;
            // without media the image is hidden.
            if (quoteStatus.getMediaEntities().length > 0) {
                quoteStatuseImg.setImageUrl(quoteStatus.getMediaEntities()[0].getMediaURL());
                quoteStatuseImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                quoteStatuseImg.start();
                quoteStatuseImg.setVisibility(View.VISIBLE);
            }else {
                quoteStatuseImg.setVisibility(View.GONE);
            }
            quoteStatuseName.setText(quoteStatus.getUser().getName());
            quoteStatuseScreenName.setText("@"+quoteStatus.getUser().getScreenName());
            quoteStatuseText.setText(quoteStatus.getText());
        }
    }

    /**
     * Formats a decimal count with comma grouping: "1234567" gives "1,234,567". A null or empty
     * string gives "0", and the text must parse as a long.
     */
    private String getSplitedStr(String iniNum) {
        DecimalFormat df = new DecimalFormat("###,###");
        return (iniNum != null && !TextUtils.isEmpty(iniNum)) ? df.format(Long.parseLong(iniNum)) : "0";
    }

    /**
     * One row per media entity of the current status; it reads the medias field on each call, so
     * it follows whatever setDataInView last stored.
     */
    class TweetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return medias.length;
        }

        @Override
        public Object getItem(int position) {
            return medias[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemLoadImageView imageView = null;
            // New rows are inflated once and keep their image view in the tag, so recycled rows
            // skip the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.image_list_item_layout, null);
                convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imageView = (ListItemLoadImageView)convertView.findViewById(R.id.item_image);
                convertView.setTag(imageView);
            }else {
                imageView = (ListItemLoadImageView)convertView.getTag();
            }
            // Rounding and URL are set on every call, because a recycled row may still show the
            // previous item's image.
            imageView.setRounded(20);
            imageView.setImageURL(((MediaEntity)getItem(position)).getMediaURL());
            return convertView;
        }

    }

}
