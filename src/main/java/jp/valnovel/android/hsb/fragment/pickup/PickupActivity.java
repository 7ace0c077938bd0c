/*
 * Runs the pickup screen. After the base class inflates the layout, it loads the top background
 * image and swaps in a blurred copy once the load ends, then picks the first fragment from the
 * launch intent's data URI. With no URI it shows PickupFragment, which requests tweet/top data and
 * gets the reply through its Handler into parseResult, which fills a keyword list and a profile
 * header. Taps on keywords, the search box, the header and the edit icon open new fragments
 * through replace, which puts each on the back stack so that back returns here. The activity-wide
 * screenName is set by parseResult and read when the account fragment opens.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.TwitterProfile;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.WebFragment;
import jp.valnovel.android.hsb.response.TwitterTopResponse;
import jp.valnovel.android.hsb.util.BitmapUtil;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.EllipsizingTextView;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

public class PickupActivity extends PickupBackActivity {

	private PickupFragment mFragment;

	/**
	 * Colour strings parsed with Color.parseColor; a keyword row picks one by index, so any entry
	 * added here must be a format parseColor accepts.
	 */
	static String[] colors = { "#f62221", "#fe69a3", "#b424de", "#319dff", "#92d013", "#ffd200", "#ff8901" };
	
	/**
	 * Seed base in 0 to 99, set in onCreate and shared by every keyword row, so colours can differ
	 * between launches but stay fixed within one.
	 */
	static int random_t;
	
	/**
	 * Set by parseResult from the profile block and read by the header click to open
	 * PickupAccountFragment; it is null until a reply with a profile arrives.
	 */
	public String screenName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Math.random() is in [0,1), so multiplying by 100 and truncating gives 0 to 99.
		random_t = (int)(Math.random()*100);
		// Overrides the mode the base class set, so the window resizes instead of panning when the
		// keyboard opens over the search box.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
				// 键盘显示方式
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 加载背景
		topImage.setVisibility(View.VISIBLE);
		// topImage was found in super.onCreate; this loads the same URL again with a listener, so
		// the finished bitmap can be blurred with radius 25 before it is shown.
		ImageLoader.getInstance().displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions,
				new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
				MATLog.d("PickupActivity", "onLoadingStarted");
			}
			
			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				MATLog.d("PickupActivity", "onLoadingFailed");
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// 生成模糊图片
				MATLog.d("PickupActivity", "onLoadingComplete");
				topImage.setImageBitmap(BitmapUtil.blurBitmap(PickupActivity.this, loadedImage, 25f));
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				MATLog.d("PickupActivity", "onLoadingCancelled");
				// 生成模糊图片
				if (topImage.getDrawable() != null) {
					// On cancel, blurs whatever bitmap is already shown, relying on that drawable
					// being a BitmapDrawable.
					topImage.setImageBitmap(BitmapUtil.blurBitmap(PickupActivity.this,
							((BitmapDrawable) topImage.getDrawable())
									.getBitmap(), 25f));
				}
			}
		});
		if (mFragment == null) {
			mFragment = new PickupFragment();
		}

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// No data URI means a normal launch, so the keyword list becomes the root fragment.
		if (uri == null) {
			replaceContent(R.id.back_container, mFragment);
		} else {
			String uriStr = uri.toString();
			// The prefix is the pickup_scheme string plus "://", and everything after it becomes
			// the search term; a prefix of 9 characters on a 14-character URI gives substring(9,
			// 14), the last 5 characters. A URI matching neither scheme leaves the container
			// empty.
			if (uri.toString().startsWith(
					getResources().getString(R.string.pickup_scheme) + "://")) {
				replaceContent(
						R.id.back_container,
						new PickupSearchResultsFragment(uriStr.substring(
								(getResources().getString(R.string.pickup_scheme) + "://")
										.length(), uriStr.length())));
			} else if (uri.toString().startsWith(
					getResources().getString(R.string.web_scheme) + "://")) {
				replaceContent(
						R.id.back_container,
						new WebFragment(uriStr.substring(
								(getResources().getString(R.string.web_scheme) + "://")
										.length(), uriStr.length())));
			}
		}

		// The flag defaults to true, so the tutorial shows on the first open; it is then stored as
		// false and never shows again.
		if(DataStoreUtil.getInstance(this).getBooleanFromDb("first_open_pickup", true)) {
			TutorialActivity.ShowTutorial(this, TutorialActivity.FirstAction.PICKUP_FIREST_OPEN);
			DataStoreUtil.getInstance(this).setDataBooleanDb("first_open_pickup", false);
		}
	}

	/**
	 * Swaps the visible fragment and records the swap on the back stack, so the onBackPressed in
	 * dealBackClicked pops back to the previous fragment; every navigation in PickupFragment uses
	 * this.
	 */
	protected void replace(BaseFragment newFragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.right_in, R.anim.right_out)
				.replace(R.id.back_container, newFragment).addToBackStack(null)
				.commit();
	}

	/**
	 * Unlike replace, keeps the current fragment's view in the container underneath the new one.
	 */
	protected void add(BaseFragment newFragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.right_in, R.anim.right_out)
				.add(R.id.back_container, newFragment).addToBackStack(null)
				.commit();
	}

	/**
	 * Hides the current fragment instead of removing it, so its view and state survive under the
	 * new one; popping the back stack undoes both steps.
	 */
	protected void hide(BaseFragment hideFragment, BaseFragment showFragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.right_in, R.anim.right_out)
				.hide(hideFragment).add(R.id.back_container, showFragment)
				.addToBackStack(null).commit();
	}

	public class PickupFragment extends BaseFragment implements
			View.OnClickListener {

		private View contentView;
		protected Button backButton;
		protected View backHeader;
		protected EllipsizingTextView title;
		private ImageView rightIv;
		private View footer, header;
		private MyRemoteImageView iconIv;
		private DTextView nameTv, screenNameTv;
		private EditText searchEt;
		private ImageView searchX;
		private String twitterSearchUrl;
		private String profileUrl = null;

		private ArrayList<String> dataList = new ArrayList<String>();
		private ListView listView = null;
		private KeywordAdapter adapter = null;
		private RelativeLayout headLayout = null;

		/**
		 * Raw JSON of the last reply, kept so that a rebuilt view can be filled without another
		 * request.
		 */
		private String twitterTopResponse = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.pickup_fragment_layout,
					container, false);
			// Must run before the setText below, because it is what assigns title.
			SetTitleBar();
			title.setText(R.string.pickup_title);
			TouchDismissUtil.dismissTouchEvent(contentView);
			// ListView
			initComponents();
			// Stays hidden until parseResult has a parsed reply, so an empty list is never shown
			// first.
			listView.setVisibility(View.INVISIBLE);
			// After replace and a later back-stack pop, this same fragment instance is reused but
			// its view is created again, so the cached reply is parsed instead of being loaded
			// again.
			if (twitterTopResponse == null) {
				DataLoader dataLoader = new DataLoader(activity,
						MATConfig.URL + "tweet/top", handler);
				dataLoader.execute(getUserTokenInfo());
			} else {
				parseResult(twitterTopResponse);
			}
			return contentView;
		}

		private void initComponents() {

			footer = LayoutInflater.from(activity).inflate(
					R.layout.pickup_footer_layout, null, false);
			header = LayoutInflater.from(activity).inflate(
					R.layout.pickup_head_layout, null, false);

			listView = (ListView) contentView
					.findViewById(R.id.pickup_lsitview);
			// The header takes list position 0, so every item position is one more than its
			// dataList index.
			listView.addHeaderView(header);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			adapter = new KeywordAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HSBSoundPool.INSTANCE
							.play(HSBSoundPool.SOUND_OF_CLICK_LIST_ITEM);
					// Nothing opens while the list is empty; otherwise list position 3 maps to
					// dataList index 2.
					if (!dataList.isEmpty()) {
						// position - 1 skips the header view
						PickupSearchResultsFragment fragment = new PickupSearchResultsFragment(
								adapter.getItem(position - 1));
						PickupActivity.this.replace(fragment);
					}
				}
			});

			iconIv = (MyRemoteImageView) header
					.findViewById(R.id.twitter_top_image);
			nameTv = (DTextView) header.findViewById(R.id.twitter_top_name);
			screenNameTv = (DTextView) header
					.findViewById(R.id.twitter_top_screen_name);
			headLayout = (RelativeLayout) header
					.findViewById(R.id.pickup_head_layout);

			headLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// profileUrl is only set by parseResult, so taps before a profile arrives do
					// nothing; the account screen gets the shared screenName.
					if (profileUrl != null) {
						HSBSoundPool.INSTANCE
								.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
						PickupAccountFragment fragment = new PickupAccountFragment(screenName);
						PickupActivity.this.replace(fragment);
					}

				}
			});

			searchEt = (EditText) contentView
					.findViewById(R.id.pickup_search_edittext);
			searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only the search action starts a search; returning false also lets the
					// default handling of the event run.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 修改回车键功能
						// 先隐藏键盘
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(v
									.getApplicationWindowToken(), 0);
						}
						searchInputWord();
					}
					return false;
				}
			});

			searchX = (ImageView) contentView
					.findViewById(R.id.pickup_search_icon);
			searchX.setOnClickListener(this);
		}

		/**
		 * Trims the input and searches only when the text is non-blank and the reply carried a
		 * search URL, so a search before data loads does nothing. Only the keywords go to the
		 * results fragment, not the URL.
		 */
		private void searchInputWord() {
			String keywords = searchEt.getText().toString().trim();
			if (!TextUtils.isEmpty(keywords) && !TextUtils.isEmpty(twitterSearchUrl)) {
				PickupSearchResultsFragment fragment = new PickupSearchResultsFragment(
						keywords);
				PickupActivity.this.replace(fragment);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pickup_search_icon:
				// 根据输入框内容加载数据
				searchInputWord();
				break;

			default:
				break;
			}
		}

		/**
		 * Adapter over dataList; the header belongs to the ListView, so counts and positions here
		 * cover keywords only.
		 */
		private class KeywordAdapter extends BaseAdapter {
			private LayoutInflater mLayoutInflater = null;

			public KeywordAdapter() {
				mLayoutInflater = LayoutInflater.from(activity);
			}

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public String getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				ViewHolder holder;
				// Inflates a row only when none is recycled and keeps its views in a ViewHolder
				// tag, so rebinding skips findViewById.
				if (v == null) {
					holder = new ViewHolder();
					v = mLayoutInflater.inflate(R.layout.pickup_item_layout,
							null, false);
					holder.titleTv = (DTextView) v.findViewById(R.id.pickup_item_tv);
					holder.underLine = v.findViewById(R.id.pickup_underline);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				String keyword = dataList.get(position);
				// A null keyword leaves the recycled row's old text and colours in place.
				if (keyword != null) {
					// The keyword is placed inside HTML markup, so any tags in it are interpreted
					// as well.
					holder.titleTv.setText(Html.fromHtml("<b>" + keyword + "</b>"));
					// Seeded per row so colours stay stable while scrolling
					Random r = new Random(random_t + position * 2);
					// With random_t 40, row 3 is seeded with 46; the same seed always gives the
					// same index, so the underline and the text share one colour that stays the
					// same when the row is rebound.
					int cIndex = r.nextInt(colors.length);
					holder.underLine.setBackgroundColor(Color
							.parseColor(colors[cIndex]));
					holder.titleTv.setTextColor(Color.parseColor(colors[cIndex]));
				}
				return v;
			}

		}

		/**
		 * Bound to the looper of the thread that creates the fragment; only MSG_SUCCESS with a
		 * non-empty payload is parsed, and any other message leaves the list hidden.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MATConfig.MSG_SUCCESS: {
					if (msg.obj != null
							&& !MATHelper.isEmpty(msg.obj.toString())) {
						MATLog.d(TAG, msg.obj.toString());
						parseResult(String.valueOf(msg.obj));
					}

				}
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Caches the raw reply first, then parses it; if parsing gives null nothing else changes
		 * and the list stays hidden. Each nested block is null-checked, so a missing keywords or
		 * profile block leaves its fields null.
		 */
		private void parseResult(String value) {
			twitterTopResponse = value;
			TwitterTopResponse res = GsonUtils.string2Obj(value,
					TwitterTopResponse.class);
			if (res != null) {
				twitterSearchUrl = res.getTwitter_keywords() != null ? res.getTwitter_keywords().getSearch_url() : null;
				profileUrl = res.getTwitter_profile() != null ? res.getTwitter_profile().getProfile_url() : null;
				screenName = res.getTwitter_profile() != null ? res.getTwitter_profile().getTwitter_screen_name() : null;
				List<String> keywords = res.getTwitter_keywords() != null ? res.getTwitter_keywords().getKeywords() : null;

				// Clears before adding, so parsing the cached reply again does not duplicate
				// keywords.
				if (keywords != null && !keywords.isEmpty()) {
					dataList.clear();
					dataList.addAll(keywords);
					adapter.notifyDataSetChanged();
				} else {
					// When keywords are missing or empty, the footer shows in place of rows.
					listView.addFooterView(footer);
				}
				TwitterProfile tp = res.getTwitter_profile();
				// The header shows only when both the name and the icon are present; otherwise
				// GONE removes it from the layout.
				if (tp != null && !TextUtils.isEmpty(tp.getTwitter_name())
						&& !TextUtils.isEmpty(tp.getTwitter_icon())) {
					iconIv.setImageUrl(tp.getTwitter_icon());
					// An empty or failed icon load falls back to the launcher icon; images are
					// cached in memory and on disk.
					iconIv.start(new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.ic_launcher)
							.showImageOnFail(R.drawable.ic_launcher)
							.resetViewBeforeLoading(false).cacheInMemory(true)
							.cacheOnDisc(true).considerExifParams(false)
							.displayer(new SimpleBitmapDisplayer())
							.handler(new Handler()).build());
					nameTv.setText(tp.getTwitter_name());
					screenNameTv.setText("@" + tp.getTwitter_screen_name());
					headLayout.setVisibility(View.VISIBLE);
				} else {
					headLayout.setVisibility(View.GONE);
				}
				listView.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Adapts the shared header layout: back_button is hidden and menu_button acts as back,
		 * while the right icon opens PickupEditFragment.
		 */
		private void SetTitleBar() {
			backHeader = contentView.findViewById(R.id.back_top);
			backHeader.setBackgroundColor(ThemeHelper.getInstance()
					.getHeaderBgColor());
			contentView.findViewById(R.id.right_button).setVisibility(
					View.GONE);
			rightIv = (ImageView) contentView.findViewById(R.id.right_iv);
			rightIv.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.back_button).setVisibility(
					View.INVISIBLE);
			backButton = (Button) contentView.findViewById(R.id.menu_button);
			backButton.setVisibility(View.VISIBLE);
			title = (EllipsizingTextView) contentView.findViewById(R.id.title);
			title.setMaxLines(1);
			title.setTextBold(true);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PickupBackActivity) getActivity()).dealBackClicked();
				}
			});
			rightIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HSBSoundPool.INSTANCE
							.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
					PickupEditFragment fragment = new PickupEditFragment();
					((PickupActivity) getActivity()).replace(fragment);
				}
			});

			ThemeHelper.ThemeColor curColor = ThemeHelper.getInstance()
					.getCurThemeId();
			// The white theme gets dark icons and text; every other theme uses the white variants.
			if (curColor == ThemeHelper.ThemeColor.WHITE) {
				backButton.setBackgroundResource(R.drawable.menu_black);
				rightIv.setBackgroundResource(R.drawable.edit_twitter_black);
				title.setTextColor(Color.BLACK);
			} else {
				backButton.setBackgroundResource(R.drawable.menu_white);
				rightIv.setBackgroundResource(R.drawable.edit_twitter_white);
				title.setTextColor(Color.WHITE);
			}

		}
	}

	/**
	 * Holds one keyword row's views; being static, it keeps no reference to the activity.
	 */
	static class ViewHolder {
		DTextView titleTv;
		View underLine;
	}
}
