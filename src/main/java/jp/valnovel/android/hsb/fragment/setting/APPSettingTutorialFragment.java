/*
 * Shows a settings list with one row per app feature, each with an icon and an upper-cased title,
 * and replays that feature's tutorial when a row is tapped. The enum is the only source of rows:
 * TAdapter reads its values() array for the count, the item and each row, so list order is
 * declaration order. The click listener casts the adapter item back to the enum to get the
 * FirstAction handed to TutorialActivity.ShowTutorialWithBackground. Rows keep a holder in their
 * tag so recycled views skip the view lookups.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity.FirstAction;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

public class APPSettingTutorialFragment extends BaseFragment {
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inherited title resource in onCreate, so it is in place before the view is
		// built.
		title_res_id = R.string.account_top_tutorial_str;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.setting_tutorial_fragment, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);
		return contentView;
	}

	private void initComponent(View mContextView) {
		listView = (ListView) mContextView.findViewById(R.id.tutorial_item_list);
		listView.setAdapter(new TAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast holds because TAdapter.getItem returns the enum constant for the tapped
				// position, so the tapped row decides which FirstAction is shown.
				TutorialActivity.ShowTutorialWithBackground(activity, ((FunctionItemEnum)parent.getAdapter().getItem(position)).action);
			}
		});
	}
	/**
	 * Constant order fixes both row order and position, with 20 rows from News at position 0 to
	 * Setting at position 19. A new entry appears in the list wherever it is declared.
	 */
	private enum FunctionItemEnum {
		News(R.drawable.tutorial_list_news,R.string.news_title,FirstAction.NEWS_FIREST_OPEN),
		Blog(R.drawable.tutorial_list_blog,R.string.blog_title,FirstAction.BLOG_FIREST_OPEN),
		Talk(R.drawable.tutorial_list_talk,R.string.talk_title,FirstAction.TALK_FIREST_OPEN),
		Pickup(R.drawable.tutorial_list_pickup,R.string.pickup_title,FirstAction.PICKUP_FIREST_OPEN),
		CloudPlayer(R.drawable.tutorial_list_cloud_player,R.string.cloudvideo_top_title,FirstAction.CLOUD_FIREST_OPEN),
		VideoPlayer(R.drawable.tutorial_list_video,R.string.videoplayer_top_title,FirstAction.VIDEO_FIREST_OPEN),
		
		Tour(R.drawable.tutorial_list_tour,R.string.schedule_title,FirstAction.TOUR_FIREST_OPEN),
		MMap(R.drawable.tutorial_list_map,R.string.setting_mmap_title,FirstAction.MAP_FIREST_OPEN),
		Music(R.drawable.tutorial_list_music,R.string.music_top_title,FirstAction.MUSIC_FIREST_OPEN),
		MRadio(R.drawable.tutorial_list_radio,R.string.mradio_top_title,FirstAction.RADIO_FIREST_OPEN),
		Photobook(R.drawable.tutorial_list_photobook,R.string.photo_book_title,FirstAction.PHOTOBOOK_FIREST_OPEN),
		MPhoto(R.drawable.tutorial_list_mphoto,R.string.mphoto_top_title,FirstAction.MPHOTO_FIREST_OPEN),
		Store(R.drawable.tutorial_list_store,R.string.store_top_title,FirstAction.STORE_FIREST_OPEN),
		Livetools(R.drawable.tutorial_list_livetools,R.string.live_top_title,FirstAction.LIVETOOLS_FIREST_OPEN),
		
		Profile(R.drawable.tutorial_list_profile,R.string.profile_top_title,FirstAction.PROFILE_FIREST_OPEN),
		MyWish(R.drawable.tutorial_list_mywish,R.string.mywish_top_title,FirstAction.MYWISH_FIREST_OPEN),
		SNS(R.drawable.tutorial_list_sns,R.string.sns_top_title,FirstAction.SNS_FIREST_OPEN),
		Feedback(R.drawable.tutorial_list_feedback,R.string.feedback_top_title,FirstAction.FEEDBACK_FIREST_OPEN),
		User(R.drawable.tutorial_list_user,R.string.account_title,FirstAction.UESR_FIREST_OPEN),
		Setting(R.drawable.tutorial_list_setting,R.string.account_setting_title,FirstAction.SETTING_FIRST_OPEN);
		int titleId;
		int iconId;
		FirstAction action;
		/**
		 * The constructor takes the icon first and the title second, so in a constant such as News
		 * the drawable comes before the string resource.
		 */
		FunctionItemEnum(int iconId,int titleId,FirstAction action){
			this.titleId = titleId;
			this.iconId = iconId;
			this.action =action;
		}
	}
	private class TAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// values() is called for every count and item. Count and positions therefore always
			// follow the enum, with nothing to keep in step.
			return FunctionItemEnum.values().length;
		}

		@Override
		public FunctionItemEnum getItem(int position) {
			return FunctionItemEnum.values()[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes if the constants are reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHodler  hodler = null;
			// A new row is inflated and its holder built only when there is no recycled view.
			// Otherwise the holder stored in the tag is reused.
			if(itemView == null){
				itemView = LayoutInflater.from(activity).inflate(R.layout.setting_tutorial_item, null);
				hodler = new ViewHodler();
				hodler.icon = (ImageView) itemView.findViewById(R.id.item_icon);
				hodler.title = (DTextView) itemView.findViewById(R.id.item_title);
				itemView.setTag(hodler);
			}else{
				hodler = (ViewHodler) itemView.getTag();
			}
			
			// Icon and title are set on every call, including for recycled rows, so a reused row
			// never shows the previous row's data.
			hodler.icon.setImageResource(getItem(position).iconId);
			// The title string is resolved through the fragment and upper-cased before display.
			hodler.title.setText(getString(getItem(position).titleId).toUpperCase());
			return itemView;
		}
		
	}
	private class ViewHodler{
		ImageView icon;
		DTextView title;
	}
}
