/*
 * Lets the user pick an alarm or sleep-timer sound from two lists, purchased and default, which
 * are fetched from the server by a DataLoader. The JSON result comes back through the handler, and
 * parseResult refills the two shared lists that the adapters display. Tapping a row downloads the
 * sound file or reuses an existing one, records it in the t_resource table, and plays it as a
 * preview through a single MediaPlayer. When the view is destroyed, the preview is released and
 * the current selection is handed to SelectCallback. Local broadcasts switch the screen between
 * day and night styling.
 */
package jp.valnovel.android.hsb.fragment.alarm;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.AlarmSound;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.AlarmSoundResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.view.AllHeightListView;

/**
 * The screen works in one of two modes, set once in the constructor, and that mode drives the
 * titles, storage folder, request URL and resource type.
 */
public class AlarmSoundChooseFragment extends BaseFragment implements
		View.OnClickListener {
	
	/**
	 * Receives the selection when the view is destroyed: a list item, a sound with id "none" from
	 * the delete button, or null if nothing was picked or the download failed.
	 */
	public interface SelectCallback {
		void Callback(AlarmSound sound);
	}

	public static enum SoundChooseType {
		ALARM_SOUND, SLEEP_SOUND
	}

	public static final String tag = "AlarmSoundChooseFragment";
	private SoundChooseType mChooseType;
	private LinearLayout backgroundView;
	private View mView;
	private TextView title1;
	private TextView title2;
	private TextView goBuyBtn;
	/**
	 * Starts as null and is changed by a row tap, by the delete button, and by a download failure
	 * (back to null).
	 */
	private AlarmSound selectSound = null;
	private AllHeightListView soundListViewBuy;
	private AllHeightListView soundListViewDef;
	/**
	 * Written to the "type" column of t_resource; onCreateView sets it to 2 for alarm sounds and 3
	 * for sleep sounds.
	 */
	private int mType = 0;
	private SelectCallback callback;
	private RelativeLayout deleteBtn;
	private ImageView deleteFlag;
	/**
	 * Both adapters keep references to these exact lists, so they are cleared and refilled in
	 * place rather than reassigned.
	 */
	private List<AlarmSound> soundsDef = new ArrayList<AlarmSound>();
	private List<AlarmSound> soundsBuy = new ArrayList<AlarmSound>();
	/**
	 * Holds at most one preview player; every path that starts a new preview or opens another
	 * screen stops and releases the old one first.
	 */
	private MediaPlayer mediaPlayer = null;
	private SoundAdapter adapter_buy;
	private SoundAdapter adapter_default;
	private String mSubUrl;
	private String mSubPath;

	public AlarmSoundChooseFragment(SoundChooseType type,SelectCallback callback) {
		mChooseType = type;
		this.callback  = callback;
	}

	/**
	 * Only an MSG_SUCCESS message with a non-empty payload is parsed; any other message leaves the
	 * lists unchanged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MATConfig.MSG_SUCCESS) {
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(msg.obj.toString());
				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.alarm_sound_choose_layout, container,
				false);

		backgroundView = (LinearLayout) mView
				.findViewById(R.id.alarm_background);
		mView.findViewById(R.id.alarm_back).setOnClickListener(this);
		mView.findViewById(R.id.alarm_right_btn).setVisibility(View.INVISIBLE);
		
		goBuyBtn = (TextView) mView.findViewById(R.id.alarm_sound_select_btn);
		title1 = (TextView) mView.findViewById(R.id.select_sound_text1);
		title2 = (TextView) mView.findViewById(R.id.select_sound_text2);
		// 是否是睡眠下的声音选择
		if (mChooseType == SoundChooseType.SLEEP_SOUND) {
			title1.setText(R.string.alarm_sleeptimer_string_buy);
			title2.setText(R.string.alarm_sleeptimer_string);
			((TextView) mView.findViewById(R.id.alarm_title))
					.setText(R.string.alarm_sleeptimer_string);
			goBuyBtn.setText(R.string.alarm_buy_sleep_sound);
			
			
		} else {
			title1.setText(R.string.alarm_string_buy);
			title2.setText(R.string.alarm_string);
			((TextView) mView.findViewById(R.id.alarm_title))
					.setText(R.string.alarm_alarm_string);
		}
		goBuyBtn.setOnClickListener(this);

		soundListViewBuy = (AllHeightListView) mView
				.findViewById(R.id.alarm_sound_list_buy);
		soundListViewDef = (AllHeightListView) mView
				.findViewById(R.id.alarm_sound_list_def);

		// Each adapter wraps one of the field lists, so a later parseResult only has to notify the
		// adapters.
		adapter_buy = new SoundAdapter(soundsBuy);
		adapter_default = new SoundAdapter(soundsDef);

		soundListViewBuy.setAdapter(adapter_buy);
		soundListViewDef.setAdapter(adapter_default);
		
		MATHelper.setListViewHeightBasedOnChildren(soundListViewBuy);
		MATHelper.setListViewHeightBasedOnChildren(soundListViewDef);
		

		deleteBtn = (RelativeLayout) mView.findViewById(R.id.alarm_delete_sound_btn);
		deleteFlag = (ImageView) mView.findViewById(R.id.alarm_sound_choose_item_flag);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new AlarmSound with id "none" marks "no sound". The adapters redraw so each
				// row flag is compared against it, and the separate delete-row flag is shown.
				selectSound = new AlarmSound();
				selectSound.setSound_id("none");
				adapter_buy.notifyDataSetChanged();
				adapter_default.notifyDataSetChanged();
				deleteFlag.setVisibility(View.VISIBLE);
				
				// 释放mediaplayer
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		});
		
		// This must run before the loader and the item listener use mSubUrl, mSubPath and mType.
		// The default branch would leave them null and 0, but both enum values are covered.
		switch (mChooseType) {
		case ALARM_SOUND:
			mSubPath = "sound";
			mSubUrl = MATConfig.ALARM_GET_ALARM_SOUND;
			mType = 2;
			break;
		case SLEEP_SOUND:
			mSubPath = "sleeptimer";
			mSubUrl = MATConfig.ALARM_GET_SLEEPTIMER_SOUND;
			mType = 3;
			break;

		default:
			break;
		}

		soundListViewBuy.setOnItemClickListener(itemClickListener);
		soundListViewDef.setOnItemClickListener(itemClickListener);

		// 执行请求声音的命令
		DataLoader dataLoader = new DataLoader(activity, mSubUrl, handler);
		dataLoader.execute(getUserTokenInfo());

		switch (mChooseType) {
		case ALARM_SOUND:
			MATConfig.TRACKER.setScreenName("alarm sound一覧画面");
			break;
		case SLEEP_SOUND:
			MATConfig.TRACKER.setScreenName("sleeptimer sound一覧画面");
			break;

		default:
			break;
		}

		// A null isDayLight counts as daytime, so only an explicit false applies night styling
		// when the view is created.
		if (AlarmFragment.isDayLight != null && !AlarmFragment.isDayLight) {
			toNight();
		}
		// 注册广播
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mBroadcastReceiver, AlarmFragment.intentFilter);

		return mView;
	}

	/**
	 * Parse failure (res null) returns without touching the lists. Otherwise both lists are
	 * cleared and refilled from one response. selectSound is not reset, so a row stays marked only
	 * if its item equals the kept selection.
	 */
	protected void parseResult(String result) {
		AlarmSoundResponse res = GsonUtils.string2Obj(result,
				AlarmSoundResponse.class);
		if (res != null) {
			soundsBuy.clear();
			soundsDef.clear();
			// 默认列表
			soundsDef.addAll(res.getAlarm_sound_list().getDefault_sound());
			Log.i("qzj", result);
			// 付费列表
			soundsBuy.addAll(res.getAlarm_sound_list().getSound());

			adapter_buy.notifyDataSetChanged();
			adapter_default.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on every view destruction, including the back button, so the caller receives
	 * selectSound each time the screen closes.
	 */
	@Override
	public void onDestroyView() {
		// 注销广播
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mBroadcastReceiver);
		
		callBack();
		super.onDestroyView();
	}

	/**
	 * Stops and releases the preview before reporting the selection; a null callback just skips
	 * the report.
	 */
	private void callBack() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		if(callback != null){
			callback.Callback(selectSound);
		}
	}

	/**
	 * Night styling uses white text and translucent white backgrounds. List rows are styled
	 * separately in getView.
	 */
	private void toNight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
		((ImageView) mView.findViewById(R.id.alarm_back)).setColorFilter(Color.WHITE);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
		((TextView) mView.findViewById(R.id.alarm_delete_sound_btn_text)).setTextColor(Color.WHITE);
		((ImageView) mView.findViewById(R.id.item_arrow)).setColorFilter(Color.WHITE);
		title1.setTextColor(Color.WHITE);
		title1.setBackgroundColor(Color.parseColor("#38FFFFFF"));
		title2.setTextColor(Color.WHITE);
		title2.setBackgroundColor(Color.parseColor("#38FFFFFF"));
		mView.findViewById(R.id.alarm_sound_select_btn).setBackgroundColor(Color.parseColor("#19FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_sound_select_btn)).setTextColor(Color.WHITE);
		deleteBtn.setBackgroundColor(Color.parseColor("#19FFFFFF"));
	}

	/**
	 * The daytime counterpart of toNight, setting dark 0xFF202020 text and a more opaque white
	 * background on the same views.
	 */
	private void toDayLight() {
		backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
		((ImageView) mView.findViewById(R.id.alarm_back)).setColorFilter(0xFF202020);
		mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(0xFF202020);
		((TextView) mView.findViewById(R.id.alarm_delete_sound_btn_text)).setTextColor(0xFF202020);
		((ImageView) mView.findViewById(R.id.item_arrow)).setColorFilter(null);
		title1.setTextColor(0xFF202020);
		title1.setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		title2.setTextColor(0xFF202020);
		title2.setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		mView.findViewById(R.id.alarm_sound_select_btn).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
		((TextView) mView.findViewById(R.id.alarm_sound_select_btn)).setTextColor(0xFF202020);
		deleteBtn.setBackgroundColor(Color.parseColor("#A5FFFFFF"));
	}

	/**
	 * A tap selects the item, makes sure the storage folder exists, stops any preview, then
	 * downloads the file; the database write and playback happen in the download listener.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectSound = (AlarmSound) parent.getAdapter().getItem(position);
			// Captured because selectSound can change before the download finishes (another tap,
			// the delete button), and the database row and preview must belong to this tap.
			final AlarmSound tappedSound = selectSound;
			deleteFlag.setVisibility(View.INVISIBLE);
			// 下载对应的sound
			// 创建本地存储目录
			File soundDir = new File(activity.getFilesDir(), mSubPath);
			if (!soundDir.exists()) {
				if (!soundDir.mkdirs()) {
					MATLog.e("FileDownload", "创建文件夹失败");
					return;
				}
			}
			
			// 释放mediaplayer
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}

			// 开始下载对应的sound
			DownloadHelper.FileDownload(activity,
					new DownloadHelper.DownloadListener() {

						@Override
						public boolean onFailure(Exception e,DownloadHelper.DownloadPakge pakge) {
							selectSound = null;
							return false;
						}

						@Override
						public void onExisted(String fileName, String filePath,DownloadHelper.DownloadPakge pakge) {
							this.onSuccess(fileName, filePath,pakge);
						}

						@Override
						public void onSuccess(String fileName, String filePath,DownloadHelper.DownloadPakge pakge) {
							// 把对应的数据插入到数据库里面
							SQLiteHelper helper = new SQLiteHelper(activity);
							SQLiteDatabase wdb = helper.getWritableDatabase();
							ContentValues values = new ContentValues();
							// 资源类型
							values.put("type", mType);
							// 资源id
							values.put("server_id", tappedSound.getSound_id());
							// 显示名字
							values.put("display_name", tappedSound.getTitle());
							// 文本说明
							values.put("text", tappedSound.getText());
							// 更新时间
							values.put("updated_at", tappedSound.getUpdated_at());
							// 版本
							values.put("version", tappedSound.getVersion());
							// 本地路径
							values.put("path", filePath+"/"+fileName);
							// 数据库插入操作
							SQLiteHelper.save(wdb, "t_resource", values, "type="
									+ mType
									+ " and server_id="
									+ DatabaseUtils.sqlEscapeString(String.valueOf(tappedSound.getSound_id())));

							try {
								// The preview is prepared asynchronously and started in
								// onPrepared; any setup exception is printed and the preview is
								// skipped.
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setDataSource(new FileInputStream(
										new File(filePath, fileName)).getFD());

								mediaPlayer
										.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											@Override
											public void onPrepared(MediaPlayer mp) {
												mediaPlayer.start();
											}
										});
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
					},
					new DownloadHelper.DownloadPakge(selectSound.getFile(),selectSound,soundDir.getPath()));
			// The lists redraw right away so the tapped row shows its flag before the download
			// completes.
			adapter_buy.notifyDataSetChanged();
			adapter_default.notifyDataSetChanged();
		}

	};

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView flag;
		TextView titleView;
		TextView textView;
	}

	/**
	 * Shows one list of sounds; item ids are just positions.
	 */
	private class SoundAdapter extends BaseAdapter {

		private List<AlarmSound> sounds;

		SoundAdapter(List<AlarmSound> sounds) {
			this.sounds = sounds;
		}

		@Override
		public int getCount() {
			return sounds.size();
		}

		@Override
		public Object getItem(int position) {
			return sounds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.alarm_sound_choose_item, null);
				holder = new ViewHolder();
				holder.flag = (ImageView) convertView
						.findViewById(R.id.alarm_sound_choose_item_flag);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.alarm_sound_choose_item_title);
				holder.textView = (TextView) convertView
						.findViewById(R.id.alarm_sound_choose_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AlarmSound itemData = sounds.get(position);
			// The check mark depends on AlarmSound.equals against the current selection, so the
			// "none" sound or null leaves every flag hidden unless equals matches it.
			if(itemData.equals(selectSound)){
				holder.flag.setVisibility(View.VISIBLE);
			}else{
				holder.flag.setVisibility(View.INVISIBLE);
			}
			holder.titleView.setText(itemData.getTitle());
			holder.textView.setText(itemData.getText());
			// Colors are set on every bind because recycled rows may still carry the other theme.
			if(AlarmFragment.isDayLight == null || AlarmFragment.isDayLight){
				holder.titleView.setTextColor(0xFF202020);
				holder.textView.setTextColor(0xFF202020);
				convertView.findViewById(R.id.select_sound_item_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
			}else{
				holder.titleView.setTextColor(Color.WHITE);
				holder.textView.setTextColor(Color.WHITE);
				convertView.findViewById(R.id.select_sound_item_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
			}
			return convertView;
		}
	}

	/**
	 * Handles the back arrow and the go-buy button; the delete button has its own listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_back:
			// 系统设置的音效
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
			activity.onBackPressed();
			break;
		case R.id.alarm_sound_select_btn:
			
			// 释放mediaplayer
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}

			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			// 跳到购买界面
			addWithTag(new AlarmPaySoundFragment(mChooseType == SoundChooseType.SLEEP_SOUND,new Runnable() {
				@Override
				public void run() {
					// 执行请求声音的命令
					DataLoader dataLoader = new DataLoader(activity, mSubUrl, handler);
					dataLoader.execute(getUserTokenInfo());
					
				}
			}), "AlarmSoundChooseFragment");
			break;
		default:
			break;
		}
	}

	/**
	 * Only the night and daylight actions change the screen styling, but every received intent
	 * redraws both lists so rows pick up the current isDayLight.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AlarmFragment.ACTION_NIGHT)) {
				toNight();
			} else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
				toDayLight();
			}
			adapter_buy.notifyDataSetChanged();
			adapter_default.notifyDataSetChanged();
		}
	};
}
