/*
 * Shows the voices of one feature as a list and plays a voice when its row is tapped. The list is
 * loaded by a DataLoader whose Handler hands successful JSON to parseResult. A tap stores the
 * voice in selectVoice, downloads its file or reuses an existing one, records it in t_resource and
 * plays it. The adapter marks selectVoice with a flag, and the exit runnable passes it to the
 * VoiceSelectCallback. A local broadcast receiver switches night and daylight colors, and one
 * MediaPlayer field is shared by the tap handler, the buy button and the exit runnable.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kogitune.activity_transition.fragment.ExitFragmentTransition;
import com.kogitune.activity_transition.fragment.FragmentTransition;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.AlarmVoiceResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.AllHeightListView;

/**
 * featureのVOICEリスト表示(点击features进去后的选择voice画面)
 *
 */
public class FeatureDetailFragment extends BaseFragment implements View.OnClickListener {
	private String					mFeatureId;
	private String					mFeatureName;
	private String					mFeatureImage;
	private View					mView;
	/**
	 * The last tapped voice, or null. It is set before the download starts, compared in getView to
	 * place the flag, and delivered to mCallback on exit.
	 */
	public AlarmVoice				selectVoice;
	/**
	 * Replaced as a whole by parseResult: default voices first, then the other voices. The adapter
	 * reads this list directly.
	 */
	private List<AlarmVoice>		voices		= new ArrayList<AlarmVoice>();
	private AllHeightListView		featureListView;
	private VoiceAdapter			adapter;

	/**
	 * Null when nothing is loaded. Each path that drops the player stops it only if it is playing,
	 * then releases it before nulling it, so at most one player is held.
	 */
	private MediaPlayer				mediaPlayer	= null;
	private ExitFragmentTransition	exitFragmentTransition;

	private RelativeLayout			backgroundView;
	private View					featureListLayout;
	private VoiceSelectCallback		mCallback;

	/**
	 * Only stores its arguments; mCallback may be null, which the exit runnable checks for.
	 */
	public FeatureDetailFragment(String featureID, String featureName, String featureImage, VoiceSelectCallback callback) {
		mFeatureId = featureID;
		mFeatureName = featureName;
		mFeatureImage = featureImage;
		this.mCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.feature_voice_choose_layout, container, false);

		backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
		featureListLayout = mView.findViewById(R.id.feature_list_layout);
		featureListLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.delay_fade_in));
		mView.findViewById(R.id.feature_name_bar).setAnimation(AnimationUtils.loadAnimation(activity, R.anim.delay_fade_in));
		mView.findViewById(R.id.alarm_back).setOnClickListener(this);
		mView.findViewById(R.id.alarm_voice_buy_btn).setOnClickListener(this);
		mView.findViewById(R.id.alarm_right_btn).setVisibility(View.INVISIBLE);

		RelativeLayout scollHeight = (RelativeLayout) mView.findViewById(R.id.scrollview_hight);

		((TextView) mView.findViewById(R.id.alarm_title)).setText(R.string.alarm_voice);
		((TextView) mView.findViewById(R.id.feature_name)).setText(mFeatureName);
		ImageView imageView = (ImageView) mView.findViewById(R.id.feature_img);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// Height follows screen width, e.g. a 1080 px wide screen with a proportion of 0.5 gives
		// 540 px; the proportion is shared with AlarmFeatureListFragment.
		imageParams.height = (int) (dm.widthPixels * AlarmFeatureListFragment.imageHeightProportion);
		imageView.setLayoutParams(imageParams);

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.resetViewBeforeLoading(false).build();
		imageLoader.displayImage(mFeatureImage, imageView, options);
		featureListView = (AllHeightListView) mView.findViewById(R.id.alarm_voice_list);
		adapter = new VoiceAdapter();
		featureListView.setAdapter(adapter);
		MATHelper.setListViewHeightBasedOnChildren(featureListView);

		featureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the download callbacks act on this tap even if a later tap
				// changes selectVoice.
				final AlarmVoice tappedVoice = adapter.getItem(position);
				selectVoice = tappedVoice;
				File soundDir = new File(activity.getFilesDir(), "voice");
				// If the directory is missing and cannot be created, nothing plays, the list is
				// not refreshed, and selectVoice still holds the tapped voice.
				if (!soundDir.exists() && !soundDir.mkdirs()) {
					MATLog.e("FileDownload", "创建文件夹失败");
				} else {
					// The previous preview is released before the new download, so two voices
					// never play at once.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
						mediaPlayer = null;
					}
					DownloadHelper.FileDownload(activity, new DownloadHelper.DownloadListener() {
						@Override
						public void onSuccess(String fileName, String fileDir, DownloadHelper.DownloadPakge pakge) {
							SQLiteHelper helper = new SQLiteHelper(activity);
							SQLiteDatabase wdb = helper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("type", 1);
							values.put("server_id", tappedVoice.getVoice_id());
							values.put("display_name", tappedVoice.getTitle());
							values.put("text", mFeatureName);
							values.put("updated_at", tappedVoice.getUpdated_at());
							values.put("version", tappedVoice.getVersion());
							values.put("path", fileDir + "/" + fileName);
							// The row is matched by type 1 and this voice id; sqlEscapeString
							// quotes the id as a SQL string literal. The stored path is fileDir +
							// "/" + fileName.
							SQLiteHelper.save(wdb, "t_resource", values,
									"type=1 and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(tappedVoice.getVoice_id())));

							try {
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setDataSource(new FileInputStream(new File(fileDir, fileName)).getFD());
								mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										mediaPlayer.start();
									}
								});
								// Preparation runs asynchronously, and playback starts only in
								// onPrepared, so the UI thread is not blocked while the file is
								// prepared.
								mediaPlayer.prepareAsync();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onExisted(String fileName, String fileDir, DownloadHelper.DownloadPakge pakge) {
							// An already downloaded file is recorded and played exactly like a
							// fresh download.
							onSuccess(fileName, fileDir, pakge);
						}

						@Override
						public boolean onFailure(Exception e, DownloadHelper.DownloadPakge pakge) {
							// The selection is cleared only if no other voice has been tapped
							// since this download began.
							if (selectVoice == tappedVoice) {
								selectVoice = null;
							}
							return false;
						}
					}, new DownloadHelper.DownloadPakge(selectVoice.getFile(), selectVoice, soundDir.getPath()));
					// Redraws immediately so the flag moves to the tapped row before the download
					// finishes.
					adapter.notifyDataSetChanged();
				}
			}
		});

		DataLoader dataLoader = new DataLoader(activity, MATConfig.ALARM_GET_VOICE, handler);
		// The query looks like "artist_id=A&user_id=U&user_token=T&feature_id=F"; the user parts
		// are present only when a token exists.
		dataLoader.execute(getUserTokenInfo() + "&feature_id=" + mFeatureId);
		// Screen height minus 50 dp in pixels, e.g. 1920 px at density 3 gives 1920 − 150 = 1770
		// px.
		int height = ScreenManager.getDM(activity).heightPixels - UnitConvertUtils.dip2px(activity, 50);
		ViewGroup.LayoutParams layoutParams = scollHeight.getLayoutParams();
		layoutParams.height = height;
		scollHeight.setLayoutParams(layoutParams);
		// Must run before setQuitThisFragment, which uses exitFragmentTransition.
		exitFragmentTransition = FragmentTransition.with(this).to(imageView).start(savedInstanceState);
		setQuitThisFragment();
		MATConfig.TRACKER.setScreenName("feature詳細画面");

		// Null counts as daylight, the layout default; only an explicit false switches to night
		// here.
		if (AlarmFragment.isDayLight != null && !AlarmFragment.isDayLight) {
			toNight();
		}
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
		// Registered once per created view and paired with the unregister call in onDestroyView.
		instance.registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);
		return mView;
	}

	private BroadcastReceiver	mBroadcastReceiver	= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent intent) {
															String action = intent.getAction();
															if (action.equals(AlarmFragment.ACTION_NIGHT)) {
																toNight();
															} else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
																toDayLight();
															}
															// Refreshes every row for any received action, so
															// getView re-reads AlarmFragment.isDayLight and
															// recolors the rows.
															adapter.notifyDataSetChanged();
														}
													};

	@Override
	public void onDestroyView() {
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
		instance.unregisterReceiver(mBroadcastReceiver);
		super.onDestroyView();
	}

	/**
	 * Every view recolored here is also recolored in toDayLight, so a view added to one method
	 * must be added to the other.
	 */
	private void toNight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
		((ImageView) mView.findViewById(R.id.alarm_back)).setColorFilter(Color.WHITE);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
		((TextView) mView.findViewById(R.id.feature_detail_text1)).setTextColor(Color.WHITE);
		((TextView) mView.findViewById(R.id.feature_detail_text1)).setBackgroundColor(Color.parseColor("#38FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_voice_buy_btn)).setTextColor(Color.WHITE);
		((TextView) mView.findViewById(R.id.alarm_voice_buy_btn)).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((ImageView) mView.findViewById(R.id.item_arrow)).setColorFilter(Color.WHITE);
	}

	private void toDayLight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
		((ImageView) mView.findViewById(R.id.alarm_back)).setColorFilter(Color.parseColor("#202020"));
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.parseColor("#202020"));
		((TextView) mView.findViewById(R.id.feature_detail_text1)).setTextColor(Color.parseColor("#202020"));
		((TextView) mView.findViewById(R.id.feature_detail_text1)).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_voice_buy_btn)).setTextColor(Color.parseColor("#202020"));
		((TextView) mView.findViewById(R.id.alarm_voice_buy_btn)).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((ImageView) mView.findViewById(R.id.item_arrow)).setColorFilter(null);
	}

	/**
	 * On leaving, the registered runnable delivers the selection with the feature name as its
	 * text, releases the player, plays the back sound and fades out the list and name bar. It then
	 * calls the no-argument startExitListening last.
	 */
	private void setQuitThisFragment() {
		/** 前の画面に戻る場合はイベントリスナーを設定する */
		exitFragmentTransition.startExitListening(null, new Runnable() {
			public void run() {
				if (mCallback != null && selectVoice != null) {
					selectVoice.setText(mFeatureName);
					mCallback.Callback(selectVoice);
				}
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
				Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fade_out_now);
				// Keeps the faded views hidden after the animation ends instead of snapping back.
				fadeout.setFillAfter(true);
				featureListLayout.startAnimation(fadeout);
				mView.findViewById(R.id.feature_name_bar).startAnimation(fadeout);
				exitFragmentTransition.startExitListening();
			}
		});
	}

	/**
	 * Backed directly by voices; item ids are just positions.
	 */
	private class VoiceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return voices.size();
		}

		@Override
		public AlarmVoice getItem(int position) {
			return voices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder view;
			// New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.alarm_sound_choose_item, null);
				view = new ViewHolder();
				view.flag = (ImageView) convertView.findViewById(R.id.alarm_sound_choose_item_flag);
				view.titleView = (TextView) convertView.findViewById(R.id.alarm_sound_choose_item_title);
				view.textView = (TextView) convertView.findViewById(R.id.alarm_sound_choose_item_text);
				// The secondary text is hidden in every row.
				view.textView.setVisibility(View.GONE);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			AlarmVoice itemData = voices.get(position);
			// Compared with equals, so the match depends on AlarmVoice.equals; INVISIBLE rather
			// than GONE keeps the row layout from shifting.
			if (itemData.equals(selectVoice)) {
				view.flag.setVisibility(View.VISIBLE);
			} else {
				view.flag.setVisibility(View.INVISIBLE);
			}
			view.titleView.setText(itemData.getTitle());
			// Same rule as onCreateView: null or true is daylight.
			if (AlarmFragment.isDayLight == null || AlarmFragment.isDayLight) {
				view.titleView.setTextColor(Color.parseColor("#202020"));
				view.textView.setTextColor(Color.parseColor("#202020"));
				convertView.findViewById(R.id.select_sound_item_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
			} else {
				view.titleView.setTextColor(Color.WHITE);
				view.textView.setTextColor(Color.WHITE);
				convertView.findViewById(R.id.select_sound_item_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
			}
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView	flag;
		TextView	titleView;
		TextView	textView;
	}

	/**
	 * A result that does not parse leaves the current list unchanged; a parsed result replaces it
	 * and redraws the list.
	 */
	protected void parseResult(String result) {
		AlarmVoiceResponse res = GsonUtils.string2Obj(result, AlarmVoiceResponse.class);
		if (res != null) {
			voices.clear();
			voices.addAll(res.getVoice_list().getDefault_voice());
			voices.addAll(res.getVoice_list().getVoice());
			adapter.notifyDataSetChanged();
		}
	}

	private Handler	handler	= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// Only success messages with a non-empty payload are parsed;
									// all others are ignored.
									if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
										parseResult(msg.obj.toString());
									}
								}
							};

	@Override
	public String getUserTokenInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("artist_id=" + MATConfig.ARTIST_ID);
		// Without a token the result is only "artist_id=…", with no user fields.
		if (MATConfig.USER_TOKEN != null) {
			sb.append("&user_id=");
			sb.append(MATConfig.USER_ID);
			sb.append("&user_token=");
			sb.append(MATConfig.USER_TOKEN);
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		// A back key press is simulated; Instrumentation.sendKeyDownUpSync must not be called on
		// the main thread, hence the new thread.
		if (v.getId() == R.id.alarm_back) {
			new Thread(new Runnable() {
				public void run() {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}
			}).start();
		} else if (v.getId() == R.id.alarm_voice_buy_btn) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// Stops the preview before the purchase screen opens.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// When the purchase screen returns, the runnable re-registers the exit listener and
			// reloads this feature's voice list.
			add(new AlarmPayVoiceFragment(mFeatureId, mFeatureImage, mFeatureName, new Runnable() {
				@Override
				public void run() {
					setQuitThisFragment();
					DataLoader dataLoader = new DataLoader(activity, MATConfig.ALARM_GET_VOICE, handler);
					dataLoader.execute(getUserTokenInfo() + "&feature_id=" + mFeatureId);
				}
			}));
		}
	}

	/**
	 * Receives the chosen voice after its text has been set to the feature name.
	 */
	public interface VoiceSelectCallback {
		public void Callback(AlarmVoice selectVoice);
	}
}
