/*
 * Binds tweet statuses into list rows: author name and handle, text with a trailing link cut off,
 * retweet count, the first attached image, relative time, and a box for a quoted tweet. Each row
 * gets a color picked from PickupActivity.colors by seeding Random with random_t plus the status
 * id, and that color is applied to the name, icon shadow, link text and the detail page. Tapping
 * the icon opens the author's account unless it is the list's own screen name, and tapping the
 * quote box opens the quoted tweet's detail page. The hosting activity must be a PickupActivity
 * for both taps.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DateFormatUtil;
import jp.valnovel.android.hsb.view.ListItemLoadImageView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;
import jp.valnovel.android.hsb.view.ShadowView;

import twitter4j.Status;
import twitter4j.User;

public class TwitterListAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's argument, so the adapter shares the caller's list and shows
	 * its changes after notifyDataSetChanged.
	 */
	private List<twitter4j.Status> dataList = new ArrayList<Status>();
	/**
	 * Copied once at construction; later changes to PickupActivity.random_t do not recolor this
	 * adapter's rows.
	 */
	private int random_t;
	private Activity mActivity;
	private String screenName;
	private BaseFragment mFragment;
	/**
	 * Compared with LIST_TYPE_TIMELINE to decide whether a zero retweet count is shown.
	 */
	private String mListType;
	
	public static final String LIST_TYPE_TIMELINE = "list_type_timeline";
	
	TwitterListAdapter(Activity activity,BaseFragment nowFragment,List<Status> data,String screenName,String listType){
		mActivity = activity;
		random_t = PickupActivity.random_t;
		dataList = data;
		this.screenName = screenName;
		mFragment = nowFragment;
		mListType = listType;
		// A null type becomes an empty string so the equals check in getView cannot throw.
		if(listType == null){
			mListType = "";
		}else{
			mListType = listType;
		}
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
	 * The same seeding as in getView, so getItemColor(position) and the row's drawn color agree.
	 */
	public int getItemColor(int position){
		return Color.parseColor(PickupActivity.colors[new Random(random_t + getItem(position).getId()).nextInt(PickupActivity.colors.length)]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Groups digits with the ###,### pattern, e.g. "1234567" becomes "1,234,567"; a null or empty
	 * input gives "0", and non-digit input makes Long.parseLong throw.
	 */
	private String getSplitedStr(String iniNum){
		DecimalFormat df =new DecimalFormat("###,###");
		return iniNum==null||TextUtils.isEmpty(iniNum)?"0":df.format(Long.parseLong(iniNum));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View itemView;
		final ViewHolder holder;
		final twitter4j.Status status;
		final int color;
		// A row without a holder tag is treated as new and fully inflated.
		if(convertView == null || convertView.getTag() == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.twitter_search_item_layout, null);
			itemView = convertView;
			holder.title = (TextView) itemView.findViewById(R.id.twitter_item_title);
			holder.at = (TextView) itemView.findViewById(R.id.twitter_item_to);
			holder.text = (TextView) itemView.findViewById(R.id.twitter_item_text);
			holder.userIcon = (MyRemoteImageView) itemView.findViewById(R.id.twitter_user_icon);
			holder.createat = (TextView) itemView.findViewById(R.id.twitter_item_createat);
			holder.retweet = (TextView) itemView.findViewById(R.id.twitter_item_retweet);
			holder.picUrl = (TextView) itemView.findViewById(R.id.twitter_item_url);
			holder.quoteStatuseName = (TextView) itemView.findViewById(R.id.retweet_status_name);
			holder.quoteStatuseScreenName = (TextView) itemView.findViewById(R.id.retweet_status_screen_name);
			holder.quoteStatuseText = (TextView) itemView.findViewById(R.id.retweet_status_text);
			holder.quoteStatuseImg = (MyRemoteImageView) itemView.findViewById(R.id.retweet_status_img);
			holder.quoteStatuseLayout = (RelativeLayout) itemView.findViewById(R.id.twitter_item_retweet_status);
			holder.userIconShadow = (ShadowView) itemView.findViewById(R.id.twitter_user_icon_shadow);
			itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			holder.imageView = (ListItemLoadImageView) itemView.findViewById(R.id.twitter_item_tweetimg);
			itemView.setTag(holder);
		}else{
			itemView = convertView;
			holder = (ViewHolder)convertView.getTag();
		}
		status = getItem(position);
		// Equal to getItemColor(position); it is kept in a final local so the click listeners
		// below can capture it.
		color = Color.parseColor(PickupActivity.colors[new Random(random_t + status.getId()).nextInt(PickupActivity.colors.length)]);
		holder.title.setText(status.getUser().getName());
		holder.title.setTextColor(color);
		holder.at.setText("@"+status.getUser().getScreenName());
		String tweetText = status.getText();
		// drop the trailing media or quote link from the text
		if(status.getMediaEntities().length > 0 || status.getQuotedStatus() != null){
			int linkIndex = status.getText().lastIndexOf("http");
			if(linkIndex >= 0){
				tweetText = status.getText().substring(0, linkIndex);
			}
		}
		holder.text.setText(tweetText);
		// Visibility is reset because a recycled row may have hidden the count.
		holder.retweet.setVisibility(View.VISIBLE);
		if(mListType.equals(LIST_TYPE_TIMELINE) && !TextUtils.isEmpty(screenName) && !screenName.equals(status.getUser().getScreenName())){
			//other's timeline -> always show the retweet count
			holder.retweet.setText(getSplitedStr(status.getRetweetCount()+"")+" retweet");
		}else{
			// Other list types, or one's own timeline, show the count only when it is positive,
			// e.g. 0 hides the line and 1500 shows "1,500 retweet".
			if(status.getRetweetCount() > 0){
				holder.retweet.setText(getSplitedStr(status.getRetweetCount()+"")+" retweet");
			}else{
				holder.retweet.setVisibility(View.GONE);
			}
		}
		// Only the first media entity is used; its display URL is written and colored, but that
		// text stays hidden and the image is shown instead.
		if(status.getMediaEntities().length > 0){
			holder.picUrl.setText(status.getMediaEntities()[0].getDisplayURL());
			holder.picUrl.setTextColor(color);
			holder.picUrl.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setRounded(20);
			holder.imageView.setrHeight(1);
			holder.imageView.setImageURL(status.getMediaEntities()[0].getMediaURL());
		}else{
			holder.picUrl.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}
		holder.userIcon.setImageUrl(status.getUser().getProfileImageURL());
		holder.userIcon.start();
		// A new listener per bind captures this row's status, so recycled rows never open a stale
		// account.
		holder.userIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!status.getUser().getScreenName().equals(screenName))
					((PickupActivity)mActivity).hide(mFragment, new PickupAccountFragment(status.getUser().getScreenName()));
			}
		});
		holder.userIconShadow.SetShadowColor(color);
		holder.createat.setText(DateFormatUtil.GetShortTimeFromNow(status.getCreatedAt()));
		// The quote box is shown only when the outer status has no media, so an attached image
		// takes precedence over a quoted tweet.
		if(status.getQuotedStatus() != null && status.getMediaEntities().length <= 0){
			Status quoteStatus = status.getQuotedStatus();
			holder.quoteStatuseLayout.setVisibility(View.VISIBLE);
			if(quoteStatus.getMediaEntities().length > 0){
				holder.quoteStatuseImg.setImageUrl(quoteStatus.getMediaEntities()[0].getMediaURL());
				holder.quoteStatuseImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.quoteStatuseImg.start();
				holder.quoteStatuseImg.setVisibility(View.VISIBLE);
			}else{
				holder.quoteStatuseImg.setVisibility(View.GONE);
			}
			User quoteUser = quoteStatus.getUser();
			if(quoteUser != null){
				holder.quoteStatuseName.setText(quoteStatus.getUser().getName());
				holder.quoteStatuseScreenName.setText("@"+quoteStatus.getUser().getScreenName());
			}
			holder.quoteStatuseText.setText(quoteStatus.getText());
		}else{
			holder.quoteStatuseLayout.setVisibility(View.GONE);
		}
		// Attached on every bind, even when the box is hidden; it opens the quoted status with
		// this row's color.
		holder.quoteStatuseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					((PickupActivity)mActivity).hide(mFragment, new TweetDetailFragment(status.getQuotedStatus(),color));
			}
		});
		return itemView;
	}

	/**
	 * Caches the row's views, looked up once when the row is inflated.
	 */
	private class ViewHolder{
		public TextView title;
		public TextView at;
		public TextView text;
		public TextView createat;
		public TextView retweet;
		public TextView picUrl;
		public TextView quoteStatuseName;
		public TextView quoteStatuseScreenName;
		public TextView quoteStatuseText;
		public MyRemoteImageView userIcon;
		public MyRemoteImageView quoteStatuseImg;
		public ShadowView userIconShadow;
		public RelativeLayout quoteStatuseLayout;
		public ListItemLoadImageView imageView;
	}
}
