/*
 * Runs the alarm top screen: it syncs locally stored alarm, sleep-timer and voice audio with the
 * server's list, restyles itself for day or night, and starts and stops the alarm session. At
 * creation a DataLoader request returns through handler to parseResult, which updates or deletes
 * t_resource rows and files and hands the files to fetch to saveDownloadFile. onCreateView binds
 * the views, picks the day or night look from the hour, and starts a shared polling thread that
 * broadcasts each day/night change and restyles the screen. The start button runs startAlarm,
 * which checks resources and picks the next alarm and sleep timer, then startAlarmReal, which
 * starts AlarmTask. The task reports back through taskListenter, whose callbacks post every view
 * change to handler.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.AlarmObj;
import jp.valnovel.android.hsb.dto.AlarmSound;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.dto.SleepTimerObj;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.AlarmTopResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.view.DayView;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.NightView;

/**
 * 闹钟主界面
 */
public class AlarmFragment extends BaseFragment implements View.OnClickListener {

	
	/**
	 * Dragging upward on this area moves countdownLayout up, and releasing past a third of its
	 * height stops the running task.
	 */
	RelativeLayout stopTouchLayout;	//按下关闭的Layout
	LinearLayout countdownLayout;	//倒数计时
	RelativeLayout backgroundView;	//背景图
	RelativeLayout settingLayout;	//设置Layout
	ImageView backBtn;	//返回按钮
	ImageView helpBtn;	//帮助按钮
	ImageView volumeBtn;	//音量按钮
	ImageView stopArrow;	//上滑关闭闹钟箭头

	TextView bellText;	//铃声文字
	TextView timerText;	//睡眠计时文字
	TextView startText;	//开始文字
	TextView countdownTitle1;	//闹钟倒数title
	TextView countdownTitle2;	//睡眠计时倒数title
	TextView countdown1;	//闹钟倒数
	TextView countdown2;	//睡眠计时倒数
	TextView stopText;	//上滑停止文字
	ImageView bellBtn;	//主页闹钟按钮
	ImageView timerBtn;	//主页睡眠计时按钮
	LinearLayout animLayout;	//背景动画
	ImageView helpBubble; // 首次帮助气泡
	
	private BaseActivity mActivity;
	private View mView;
	
	/**
	 * Cleared in onDestroy; the polling loop and the switches it posts both check it, so a switch
	 * queued before destruction no longer touches the views.
	 */
	boolean threadFlag = true;	//是否检测亮暗的线程
	/**
	 * Static, so it outlives a fragment instance: it is null only until the first loop pass of the
	 * first thread, and a later thread compares its first reading against the value the previous
	 * one left.
	 */
	public static Boolean isDayLight = null;//当前的背景是否为DayLight背景
	public static String ACTION_NIGHT = "action_night";	//夜晚Intent Action
	public static String ACTION_DAYLIGHT = "action_daylight";	//白天Intent Action
	/**
	 * Matches both broadcasts the polling thread sends; the static block adds ACTION_NIGHT beside
	 * ACTION_DAYLIGHT.
	 */
	public static IntentFilter intentFilter = new IntentFilter(ACTION_DAYLIGHT);	//监听亮暗变化用的Filter
	static{
		intentFilter.addAction(ACTION_NIGHT);
	}
	/*
	 * 判断是否亮暗的线程
	 */
	public static Thread timerThread = null;
	
	/**
	 * Replaced each time an alarm starts playing; any previous dialog still showing is dismissed
	 * first.
	 */
	AlertDialog alarmDialog;	//闹钟关闭对话框
	
	/**
	 * Null until startAlarmReal runs; the swipe handler and onDestroyView call into it.
	 */
	private AlarmTask alarmTask;	//闹钟任务
	/**
	 * Set by startAlarm from the t_alarm rows with status 1; null when none exists.
	 */
	AlarmObj nextAlarm;			//下一个闹钟
	/**
	 * Set by startAlarm from the first active t_sleeptimer row, or null when there is none.
	 */
	SleepTimerObj nextSleepTimer;	//下一个睡眠计时
	
	/*
	 * 处理请求结果
	 */
	private Handler handler = new Handler(){
		// A no-argument Handler binds to the looper of the thread that builds the fragment, so the
		// polling thread and task callbacks post to it for every view change.
		@Override
		public void handleMessage(Message msg){
			// Only MSG_SUCCESS is handled; other message codes and an empty body are ignored, so a
			// failed check leaves local resources as they are.
			switch(msg.what){
			case MATConfig.MSG_SUCCESS:	// 请求成功
				if(msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())){
					parseResult(msg.obj.toString());
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity)getActivity();
		// 去服务端检测闹钟资源是否更新
		DataLoader dataLoader = new DataLoader(activity, MATConfig.ALARM_CHECK_RESOURCE, handler);
		// The user token is the only parameter; the response comes back through handler as a JSON
		// string.
		dataLoader.execute(new String[]{getUserTokenInfo()});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载布局
		mView = LayoutInflater.from(mActivity).inflate(
				R.layout.alarm_main_layout, container, false);

		backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
		// 按钮
		bellBtn = (ImageView) mView.findViewById(R.id.alarm_bell);
		timerBtn = (ImageView) mView.findViewById(R.id.alarm_timer);
		backBtn = (ImageView) mView.findViewById(R.id.alarm_back);
		helpBtn = (ImageView) mView.findViewById(R.id.alarm_help);
		helpBubble = (ImageView) mView.findViewById(R.id.alarm_help_bubble);
		// 判断是否为首次打开
		if (DataStoreUtil.getInstance(activity).getBooleanFromDb("isFirestOpenAlarmHelp", true)){
			helpBubble.setVisibility(View.VISIBLE);
		}
		volumeBtn = (ImageView) mView.findViewById(R.id.alarm_top_volume);
		
		startText = (TextView) mView.findViewById(R.id.alarm_start_text);
		bellText = (TextView) mView.findViewById(R.id.alarm_bell_text);
		timerText = (TextView) mView.findViewById(R.id.alarm_timer_text);
		// 背景动画
		animLayout = (LinearLayout) mView.findViewById(R.id.alarm_anim_layout);
		// 设置
		settingLayout = (RelativeLayout) mView.findViewById(R.id.alarm_show_setting_layout);
		// 上滑关闭区域
		stopTouchLayout = (RelativeLayout) mView.findViewById(R.id.alarm_top_stop_layout);
		// Clicks on all other buttons are wired after the background is styled further below.
		volumeBtn.setOnClickListener(this);

		// A long-clickable view consumes touch events in its own onTouchEvent, so it keeps
		// receiving MOVE and UP even though the listener returns false.
		stopTouchLayout.setLongClickable(true);
		stopTouchLayout.setOnTouchListener(new View.OnTouchListener() {
			// offset holds the raw Y at finger-down and height the countdown layout height at that
			// moment; both drive the release threshold.
			float offset =0;
			int height =0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Selected marks a drag in progress; onTimeChanged skips countdown updates
					// while it is set.
					stopTouchLayout.setSelected(true);
					offset = event.getRawY();
					height =countdownLayout.getHeight();
					MATLog.d(TAG, "ACTION_DOWN:"+offset );
					break;
				case MotionEvent.ACTION_MOVE:
					MATLog.d(TAG, "ACTION_MOVE" + event.getRawY()+","+offset);
					// Only upward movement is applied: a negative delta becomes a negative top,
					// shifting the countdown layout up with the finger.
					if(event.getRawY()-offset<0){
						countdownLayout.setTop((int) (event.getRawY()-offset));
					}
					break;
				case MotionEvent.ACTION_UP:
					stopTouchLayout.setSelected(false);
					// height/3 uses integer division before negation: with height 300 the
					// threshold is -100, so releasing 150 px above the start stops the task, while
					// 60 px snaps the layout back to top 0.
					if(event.getRawY()-offset < height/3*-1){
						//关闭
						alarmTask.stop();
					}else{
						countdownLayout.setTop(0);
					}
					offset=0;
					break;
				}
				// Returning false lets the view's own long-click handling run after this listener.
				return false;
			}
		});
		// The touch listener above reads countdownLayout only when touched, by which time this
		// assignment has run.
		countdownLayout = (LinearLayout) mView.findViewById(R.id.alarm_show_timer_layout);
		countdown1 = (TextView) mView.findViewById(R.id.alarm_top_countdown1);
		countdown2 = (TextView) mView.findViewById(R.id.alarm_top_countdown2);
		countdownTitle1 = (TextView) mView.findViewById(R.id.alarm_top_countdown_title1);
		countdownTitle2 = (TextView) mView.findViewById(R.id.alarm_top_countdown_title2);
		stopText = (TextView) mView.findViewById(R.id.alarm_top_stop_text);
		stopArrow = (ImageView)mView.findViewById(R.id.alarm_top_stop_icon);
		// Both countdown labels load the same asset font; a missing asset would throw here while
		// the view is built.
		countdown1.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeue-UltraLight.ttf"));
		countdown2.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeue-UltraLight.ttf"));
		// 获取时间
		final Time now = new Time();
		now.setToNow();
		// 判断是否为白天
		int h = now.hour;
		// Hours 6 to 17 count as day, so 18:00 through 05:59 uses the night look.
		if ((h >= 6) && (h < 18)) {
			dayLight();
		} else {
			night();
		}
		// 判断时间变化的线程
		threadFlag = true;
		// timerThread is static, so it is started only while it is null; onDestroy stops and
		// clears it so that the next fragment starts its own. It keeps running while screens
		// opened with replace() cover this one, as they follow its broadcasts.
		if (timerThread == null) {
			// The hour is read again every second on this background thread; only changes are
			// forwarded to the UI thread.
			timerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					MATLog.d("Thread", Thread.currentThread().getName()+" start" );
					// The loop ends when this fragment's flag is cleared or when the static
					// reference no longer points to this thread, so a thread from a destroyed
					// fragment ends even if a new one has started.
					while (threadFlag && timerThread == Thread.currentThread()) {
						// 设置数据
						now.timezone = TimeZone.getDefault().getID();
						now.setToNow();
						final int h = now.hour;
						final boolean flag = (h >= 6) && (h < 18);
						// The first reading only records the state; continue skips the sleep, so
						// the next pass follows at once.
						if (isDayLight == null) {
							isDayLight = flag;
							continue;
						}
						// A change is posted to handler because views and the broadcast must be
						// handled on the UI thread.
						if (isDayLight != flag) {
							if (flag) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Checked again when the posted runnable runs, because the
										// fragment may be destroyed between posting and running.
										if (threadFlag) {
											// 发送广播
											LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_DAYLIGHT));
											// 切换为白天背景
											dayLight();
										}
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (threadFlag) {
											// 发送广播
											LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_NIGHT));
											// 切换为夜晚背景
											night();
										}
									}
								});
							}
						}
						// Updated after posting, so each transition is posted exactly once.
						isDayLight = flag;

						try {
							// Polling every second means a switch appears within about a second of
							// 06:00 or 18:00.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt only prints the trace; the loop keeps going until its
							// condition fails.
							e.printStackTrace();
						}
					}
				}
			});
			timerThread.start();
		}
		
		// 监听按键
		backBtn.setOnClickListener(this);
		bellBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		timerBtn.setOnClickListener(this);
		startText.setOnClickListener(this);
		// GA
		MATConfig.TRACKER.setScreenName("目覚しトップ画面");
		return mView;
	}
	
	/*
	 * 解析请求结果
	 */
	protected void parseResult(String resultjson){
		// A response that Gson cannot parse yields null and skips the whole sync.
		AlarmTopResponse res = GsonUtils.string2Obj(resultjson, AlarmTopResponse.class);
		if( res != null ){
			// 获得服务器上存在的音频资源id
			List<AlarmSound> alarm_sounds = res.getAlart_sound_resource().getAllSound();//闹钟铃声
			List<AlarmSound> sleeptimer_sounds = res.getSleeptimer_sound_resource().getAllSound();//睡眠计时铃声
			List<AlarmVoice> voices = res.getVoice_resource().getAllVoice();//声音
			
			int alart_sounds_length = alarm_sounds.size();
			int sleeptimer_sounds_length = sleeptimer_sounds.size();
			int voices_length = voices.size();
			
			// Builds a parameterised clause: with three sounds it becomes "(server_id not
			// in(?,?,?) AND type=2)", a comma following every placeholder but the last.
			String alart_sound_sql = "(server_id not in(";
			List<String> alart_sound_args = new ArrayList<String>();
			for (int i = 0; i < alart_sounds_length; i++) {
				alart_sound_sql += "?" + ((alart_sounds_length - 1 - i) == 0 ? "" : ",");
				alart_sound_args.add(String.valueOf(alarm_sounds.get(i).getSound_id()));
			}
			alart_sound_sql += ") AND type=2)";
			
			String sleeptimer_sound_sql = "(server_id not in(";
			List<String> sleeptimer_sound_args = new ArrayList<String>();
			for (int i = 0; i < sleeptimer_sounds_length; i++) {
				sleeptimer_sound_sql += "?" + ((sleeptimer_sounds_length - 1 - i) == 0 ? "" : ",");
				sleeptimer_sound_args.add(String.valueOf(sleeptimer_sounds.get(i).getSound_id()));
			}
			sleeptimer_sound_sql += ") AND type=3)";
			
			String voices_sql = "(server_id not in(";//已保存但服务器上已不存在的声音
			List<String> voices_args = new ArrayList<String>();
			for (int i = 0; i < voices_length; i++) {
				voices_sql += "?" + ((voices_length - 1 - i) == 0 ? "" : ",");
				voices_args.add(String.valueOf(voices.get(i).getVoice_id()));
			}
			voices_sql += ") AND type=1)";
			
			// A type's clause joins the OR chain only when its list is non-empty, so an empty list
			// leaves stored rows of that type alone.
			String WHERE = "";
			List<String> whereArgs = new ArrayList<String>();
			if (alarm_sounds != null && alarm_sounds.size()>0) {
				WHERE += alart_sound_sql;
				whereArgs.addAll(alart_sound_args);
			}
			if (sleeptimer_sounds != null && sleeptimer_sounds.size()>0) {
				if (!TextUtils.isEmpty(WHERE)) {
					WHERE += " OR ";
				}
				WHERE += sleeptimer_sound_sql;
				whereArgs.addAll(sleeptimer_sound_args);
			}
			if (voices !=null && voices.size()>0) {
				if (!TextUtils.isEmpty(WHERE)) {
					WHERE += " OR ";
				}
				WHERE += voices_sql;
				whereArgs.addAll(voices_args);
			}
			
			// 查询出所有多余的资源,并删掉文件
			SQLiteHelper sqlHelper = new SQLiteHelper(activity);
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			// Selects stored rows whose server_id no longer appears in the server list for their
			// type.
			Cursor sqlCursor = db.query("t_resource", null, WHERE, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
			SQLiteDatabase wdb = sqlHelper.getWritableDatabase();
			if (sqlCursor.moveToFirst()){
				// 删除掉相应的数据
				String deleteSql_IN = "_id in(";
				do{
					deleteSql_IN += sqlCursor.getInt(sqlCursor.getColumnIndex("_id"));
					deleteSql_IN += (sqlCursor.isLast() ? ")" : ",");
				} while (sqlCursor.moveToNext());
				// 删除数据
				wdb.delete("t_resource", deleteSql_IN, null);
				
			
				// The same cursor is rewound for a second pass that deletes each row's file on
				// disk.
				if (sqlCursor.moveToFirst()) {
					do{
						// 删除文件
						try{
							// Any exception, such as a null path, is swallowed so one bad row does
							// not stop the rest.
							final File f = new File(sqlCursor.getString(sqlCursor.getColumnIndex("path")));
							f.delete();
						}catch(Exception e){
							
						}
					}while( sqlCursor.moveToNext());
				}
					
			}
			sqlCursor.close();
			
			// 从服务器先得到所有的当前需要下载的文件
			List<AlarmSound> default_sound = res.getAlart_sound_resource().getDefault_sound();
			List<AlarmSound> sleep_default_sounds = res.getSleeptimer_sound_resource().getDefault_sound();
			List<AlarmVoice> default_voice = res.getVoice_resource().getDefault_voice();
			// 检测是否存在音频
			for(AlarmVoice alarmVoice : voices){
				// Same version but different updated_at rewrites only the title, text and
				// timestamp and keeps the file; a different version deletes the file and queues
				// the voice again; a voice with no stored row is not changed here.
				sqlCursor = db.query("t_resource", null, "server_id=? AND type=1", new String[]{String.valueOf(alarmVoice.getVoice_id())}, null, null,
						null);
				// 检测数据库版本号已确认重新下载文件
				if(sqlCursor.moveToFirst()){
					if( alarmVoice.getVersion() == sqlCursor.getInt(sqlCursor.getColumnIndex("version")) ){
						if( !alarmVoice.getUpdated_at().equals(sqlCursor.getString(sqlCursor.getColumnIndex("updated_at"))) ){
		        			// 更新数据
		        			// 写入数据
		        			ContentValues cv = new ContentValues();
		        			cv.put("display_name", alarmVoice.getTitle());
		        			cv.put("text", alarmVoice.getText());
		        			cv.put("updated_at", alarmVoice.getUpdated_at());
		        			// The server id is quoted with sqlEscapeString because this where
		        			// clause is built by concatenation.
		        			SQLiteHelper.save(wdb, "t_resource", cv, "type=1 and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(alarmVoice.getVoice_id())));
		        		}
					}else{
						try{
							final File f = new File(sqlCursor.getString(sqlCursor.getColumnIndex("path")));
							f.delete();
						}catch(Exception e){
							
						}
						default_voice.add(alarmVoice);
					}
				}
				sqlCursor.close();
			}
			
			// 检测是否存在睡眠计时声音
			for(AlarmSound alarmSound : sleeptimer_sounds){
				sqlCursor = db.query("t_resource", null, "server_id=? AND type=3", new String[]{String.valueOf(alarmSound.getSound_id())}, null, null,
						null);
				if( sqlCursor.moveToFirst() ){
					if( alarmSound.getVersion() == sqlCursor.getInt(sqlCursor.getColumnIndex("version")) ){
						if( !alarmSound.getUpdated_at().equals(sqlCursor.getString(sqlCursor.getColumnIndex("updated_at"))) ){
							// 写入数据
	        				ContentValues cv = new ContentValues();
	        				cv.put("display_name", alarmSound.getTitle());
	        				cv.put("text", alarmSound.getText());
	        				cv.put("updated_at", alarmSound.getUpdated_at());
	        				SQLiteHelper.save(wdb, "t_resource", cv, "type=3 and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(alarmSound.getSound_id())));
	        			}
					}else{
						try{
							final File f = new File(sqlCursor.getString(sqlCursor.getColumnIndex("path")));
							f.delete();
						}catch(Exception e){
							
						}
						sleep_default_sounds.add(alarmSound);
					}
				}	
				sqlCursor.close();
			}
			
			// 检测是否存在闹钟声音
			for ( AlarmSound a : alarm_sounds ){
				sqlCursor = db.query("t_resource", null, "server_id=? AND type=2", new String[]{String.valueOf(a.getSound_id())}, null, null, null);
				if(sqlCursor.moveToFirst()){
					if( a.getVersion() == sqlCursor.getInt(sqlCursor.getColumnIndex("version")) ){
						if( !a.getUpdated_at().equals(sqlCursor.getString(sqlCursor.getColumnIndex("updated_at"))) ){
							// 写入数据
	        				ContentValues cv = new ContentValues();
	        				cv.put("display_name", a.getTitle());
	        				cv.put("text", a.getText());
	        				cv.put("updated_at", a.getUpdated_at());
	        				SQLiteHelper.save(wdb, "t_resource", cv, "type=2 and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(a.getSound_id())));
	        			}
					}else{
						try{
							File f = new File(sqlCursor.getString(sqlCursor.getColumnIndex("path")));
							f.delete();
						}catch(Exception e){
							
						}
						default_sound.add(a);
					}
				}	
				sqlCursor.close();
			}
			
			// 关闭数据库
			wdb.close();
			db.close();
			sqlHelper.close();
			
			// 准备下载音频
			DownloadHelper.DownloadPakge[] downloadPakges = new DownloadHelper.DownloadPakge[default_sound.size()];
			File soundDir = new File(activity.getFilesDir(), "sound"); // 获得目录
			// Any folder that cannot be created returns before any download starts, for all three
			// types.
			if (soundDir.exists() == false) // 不存在则创建
			{
				if (soundDir.mkdirs() == false) // 创建失败
				{
					MATLog.e("FileDownload", "创建文件夹失败");
					return;
				}
			}
			// 准备闹钟铃声下载包
			for (int i = 0; i < default_sound.size(); ++i) {
				// Type 2 is stamped on the object so onSuccess can store it; sleep sounds get 3,
				// and voices are written as 1 by their class instead.
				default_sound.get(i).setType(2);
				downloadPakges[i] = new DownloadHelper.DownloadPakge((default_sound.get(i)).getFile(), default_sound.get(i), soundDir.getPath());
			}
			
			// 准备下载睡眠计时铃声
			DownloadHelper.DownloadPakge[] sleeptimerPakges = new DownloadHelper.DownloadPakge[sleep_default_sounds.size()];
			File sleeptimersoundDir = new File(activity.getFilesDir(), "sleeptimer"); // 获得目录
			if (sleeptimersoundDir.exists() == false) // 不存在则创建
			{
				if (sleeptimersoundDir.mkdirs() == false) // 创建失败
				{
					MATLog.e("FileDownload", "创建文件夹失败");
					return;
				}
			}
			// 准备睡眠计时铃声下载包
			for (int i = 0; i < sleep_default_sounds.size(); ++i) {
				sleep_default_sounds.get(i).setType(3);
				sleeptimerPakges[i] = new DownloadHelper.DownloadPakge((sleep_default_sounds.get(i)).getFile(),
						sleep_default_sounds.get(i), sleeptimersoundDir.getPath());
			}
			
			// 准备下载声音
			DownloadHelper.DownloadPakge[] voiceDownloadPackages = new DownloadHelper.DownloadPakge[default_voice.size()];
			File voiceDir = new File(activity.getFilesDir(), "voice");
			if( voiceDir.exists() == false ){
				if( voiceDir.mkdirs() == false ){
					MATLog.e("FileDownload", "创建文件夹失败");
					return;
				}
			}
			for( int i=0; i<default_voice.size(); i++ ){
				voiceDownloadPackages[i] = new DownloadHelper.DownloadPakge(default_voice.get(i).getFile(), default_voice.get(i), voiceDir.getPath());
			}
			
			// 开始下载所有文件
			downloadPakges = MATHelper.concat(downloadPakges, sleeptimerPakges);
			downloadPakges = MATHelper.concat(downloadPakges, voiceDownloadPackages);
			saveDownloadFile(downloadPakges);
		}
	}
	
	/*
	 * 下载
	 */
	private void saveDownloadFile(final DownloadHelper.DownloadPakge[] downloadPakges){
		// Each finished file writes its t_resource row through a fresh helper, since callbacks
		// arrive independently of parseResult's closed handles.
		DownloadHelper.FileDownload(activity, new DownloadHelper.DownloadListener() {
			
			@Override
			public void onSuccess(String fileName, String filePath, DownloadHelper.DownloadPakge pakge) {
				SQLiteHelper sqlHelper = new SQLiteHelper(activity);
				SQLiteDatabase wdb = sqlHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				// 判断类型
				if(pakge.getObject() instanceof AlarmSound){
					AlarmSound sound = (AlarmSound)pakge.getObject();
					cv.put("type", sound.getType());
					cv.put("server_id", sound.getSound_id());
					cv.put("display_name", sound.getTitle());
					cv.put("text", sound.getText());
					cv.put("updated_at", sound.getUpdated_at());
					cv.put("version", sound.getVersion());
					// The stored path joins the download folder and file name with a slash;
					// startAlarm later reads it back as the file to play.
					cv.put("path", filePath+"/"+fileName);
		
					// The where clause keys the row on type plus server id, matching the lookups
					// done in parseResult and startAlarm.
					SQLiteHelper.save(wdb, "t_resource", cv, "type=" + sound.getType() + " and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(sound.getSound_id())));
				} else if(pakge.getObject() instanceof AlarmVoice){
					AlarmVoice voice = (AlarmVoice)pakge.getObject();
					cv.put("type", 1);
					cv.put("server_id", voice.getVoice_id());
					cv.put("display_name", voice.getTitle());
					cv.put("text", voice.getText());
					cv.put("updated_at", voice.getUpdated_at());
					cv.put("version", voice.getVersion());
					cv.put("path", filePath+"/"+fileName);
					SQLiteHelper.save(wdb, "t_resource", cv, "type=1 and server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(voice.getVoice_id())));
				}
				
				// 关闭数据库
				wdb.close();
				sqlHelper.close();
			}

			@Override
			public boolean onFailure(Exception e, DownloadHelper.DownloadPakge pakge) {
				// 显示对话框
				handler.post(new Runnable() {
					@Override
					public void run() {
						MATAlertDialog.showAlertDialog(activity, R.string.alarm_download_failure_msg, R.string.alarm_download_failure_title, false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 再一次下载
								saveDownloadFile(downloadPakges);
							}
						});
					}
				});
				
				return false;
			}

			@Override
			public void onExisted(String fileName, String filePath, DownloadHelper.DownloadPakge pakge) {
				// 等同于下载成功
				onSuccess(fileName, filePath, pakge);
			}
		}, downloadPakges);
	}

	@Override
	public void onDestroyView(){
		try{
			// Unregistering a receiver that was never registered throws, which happens when the
			// alarm was never started; the error is only logged.
			activity.unregisterReceiver(batterReceiver);
		}catch(Exception e){
			MATLog.e(TAG, "unregisterReceiver:batterReceiver---error");
		}
		
		// A started task is stopped when the view goes away, so it does not keep calling into dead
		// views.
		if( alarmTask != null ){
			alarmTask.stop();
		}
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy(){
		// Clearing the static reference lets the next fragment start its own thread; this one
		// exits at its next loop check, within about a second.
		threadFlag = false;
		timerThread = null;
		super.onDestroy();
	}
	
	/*
	 * 设置为白天背景
	 */
	private void dayLight(){
		// The global night flag is set along with the styling, for code elsewhere that reads
		// MATConfig.isNight.
		MATConfig.isNight = false;
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_light);
		bellBtn.setImageResource(R.drawable.alarm_bell);
		timerBtn.setImageResource(R.drawable.alarm_timer);
		backBtn.setImageResource(R.drawable.alarm_main_back);
		helpBtn.setImageResource(R.drawable.alarm_help);
		stopArrow.setImageResource(R.drawable.alarm_top_push_arrow);
		volumeBtn.setImageResource(R.drawable.alarm_top_vlome_light);
		helpBubble.setImageResource(R.drawable.alarm_help_bubble_daylight);
		startText.setTextColor(Color.WHITE);
		bellText.setTextColor(Color.WHITE);
		timerText.setTextColor(Color.WHITE);
		countdown1.setTextColor(Color.WHITE);
		countdown2.setTextColor(Color.WHITE);
		countdownTitle1.setTextColor(Color.WHITE);
		countdownTitle2.setTextColor(Color.WHITE);
		stopText.setTextColor(Color.WHITE);
		// The animated scene is replaced, not layered, so repeated switches keep one child in
		// animLayout.
		animLayout.removeAllViews();
		animLayout.addView(new DayView(activity));
	}
	/*
	 * 设置为夜晚背景
	 */
	private void night(){
		// Mirrors dayLight with night drawables, dark blue-grey text rgb(1,35,54) and a NightView
		// scene.
		MATConfig.isNight = true;
		backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
		bellBtn.setImageResource(R.drawable.alarm_bell_night);
		timerBtn.setImageResource(R.drawable.alarm_timer_night);
		backBtn.setImageResource(R.drawable.alarm_main_back_night);
		helpBtn.setImageResource(R.drawable.alarm_help_night);
		stopArrow.setImageResource(R.drawable.alarm_top_push_arrow_night);
		volumeBtn.setImageResource(R.drawable.alarm_top_vlome_night);
		helpBubble.setImageResource(R.drawable.alarm_help_bubble_night);
		startText.setTextColor(Color.rgb(1, 35, 54));
		bellText.setTextColor(Color.rgb(1, 35, 54));
		timerText.setTextColor(Color.rgb(1, 35, 54));
		countdown1.setTextColor(Color.rgb(1, 35, 54));
		countdown2.setTextColor(Color.rgb(1, 35, 54));
		countdownTitle1.setTextColor(Color.rgb(1, 35, 54));
		countdownTitle2.setTextColor(Color.rgb(1, 35, 54));
		stopText.setTextColor(Color.rgb(1, 35, 54));
		animLayout.removeAllViews();
		animLayout.addView(new NightView(activity));
	}

	/*
	 * 播放白天转夜晚动画
	 */
	@SuppressWarnings("unused")
	private void nightWithAnimation(){
		// 设置动画
		backgroundView.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.day_fade_out));
		// The background fades out, then after a 2000 ms delay the night look is applied and it
		// fades back in.
		backgroundView.postDelayed(new Runnable() {
			@Override
			public void run() {
				night();	//动画结束后将布局改为夜晚风景
				backgroundView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.day_fade_in));
			}
		}, 2000);
	}
	
	/*
	 * 播放夜晚转白天动画
	 */
	@SuppressWarnings("unused")
	private void daylightWithAnimation(){
		// 设置动画
		backgroundView.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.day_fade_out));
		// Same two-step fade as the night variant, ending in the day look.
		backgroundView.postDelayed(new Runnable() {
			@Override
			public void run() {
				dayLight();		//动画结束后设置为白天风格
				backgroundView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.day_fade_in));
			}
		}, 2000);
	}
	
	/*
	 * 充电监听
	 */
	BroadcastReceiver batterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only unplugging is acted on; battery-changed broadcasts that also match the filter
			// are ignored, and the initial sticky one is handled directly in startAlarmReal.
			if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())){
				//断开充电
				whenPowerConnectChanged(intent);
			}
		}
	};
	/*
	 * 充电监听
	 */
	private AlertDialog batteryDialog;
	/**
	 * An unplug intent carries no EXTRA_STATUS, so status reads -1, counts as not charging, and
	 * the warning is shown.
	 */
	private void whenPowerConnectChanged(Intent intent) {
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		//判断是否充电
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		//只要不是充电就提示
		if (!isCharging) {
			MATLog.d("123", status + "");
			// The dialog is built once and reused; the showing check keeps repeated unplugs from
			// stacking copies.
			if (batteryDialog == null) {
				batteryDialog = MATAlertDialog.createDialog(
						activity,
						getString(R.string.alarm_top_charging_msg),
						getString(R.string.alarm_top_charging_title));
				batteryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								batteryDialog.dismiss();
							}
						});
			}
			if (!batteryDialog.isShowing()) {
				batteryDialog.show();
			}
		}

	}
	
	/*
	 * 开始按钮
	 */
	private void startAlarm(){
		//判断是否有不合法的资源
		SQLiteHelper sqlHelper = new SQLiteHelper(activity);
		// Opens a readable database for every check and lookup below; it is closed only at the end
		// of the method.
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// Every active alarm is checked before anything starts; the first invalid one shows a
		// dialog and aborts.
		Cursor cursor_check = db.query("t_alarm", null, "status=1", null, null, null, null);
		if(cursor_check.moveToFirst()){
			boolean abort = false;
			do{
				String check_sound = cursor_check.getString(cursor_check.getColumnIndex("sound"));
				String check_voice = cursor_check.getString(cursor_check.getColumnIndex("voice"));
				
				// A non-empty sound id must match a type 2 resource row.
				if( !TextUtils.isEmpty(check_sound) ){
					// 判断铃声
					Cursor resCursor = db.query("t_resource", null, "server_id=? AND type=2", new String[]{check_sound}, null, null, null);
					if(!resCursor.moveToFirst()){
						MATAlertDialog.showAlertDialog(activity, R.string.alarm_top_task_incloud_invalid_resource);
						abort = true;
						break;
					}
					resCursor.close();
				}
				
				if( !TextUtils.isEmpty(check_voice) ) {
					// The voice column is a comma-separated id list turned into "(server_id=? OR
					// server_id=?) AND type=1" with the ids as arguments.
					String voices[] = check_voice.split(",");
					String where = "(";
					for(int i=0; i<voices.length; i++){
						where += "server_id=?" + ((voices.length - 1 - i) == 0 ? "" : " OR ");
					}
					where += ") AND type=1";
					// 判断声音
					Cursor resCursor = db.query("t_resource", null, where, voices, null, null, null);
					// The row count must equal the number of ids, so a repeated id such as "5,5"
					// finds one row against two ids and aborts.
					if(!resCursor.moveToFirst() || resCursor.getCount() != voices.length){
						if( resCursor.getCount() != voices.length ){
							MATAlertDialog.showAlertDialog(activity, R.string.alarm_top_task_incloud_invalid_resource);
							abort = true;
							break;
						}
					}
					resCursor.close();
				}
			}while(cursor_check.moveToNext());
			// Returning here skips the cursor and database closes below.
			if(abort){
				return;
			}
		}
		cursor_check.close();
		
		//查询下一个闹钟和睡眠计时
		final Time now = new Time();
		now.setToNow();
		// Searches three tiers: later this hour, later today, then the earliest overall. At 14:30
		// with alarms at 07:00, 14:20 and 16:00, the first query misses 14:20 and the second
		// returns 16:00; with only 07:00 and 14:20, the third returns 07:00.
		Cursor cursor = db.query("t_alarm", null, "hour = " + now.hour + " AND minute > " + now.minute + " AND status = 1 ORDER BY hour,minute LIMIT 1", null, null, null, null);
		if(cursor.moveToFirst()){
			//有能够使用的本小时内的闹钟
		}else{
			cursor.close();
			cursor = db.query("t_alarm", null, "hour > " + now.hour + " AND status = 1 ORDER BY hour,minute LIMIT 1", null, null, null, null);
			if(cursor.moveToFirst()){
				//有能够使用的当天稍后的闹钟
			}else{
				cursor.close();
				cursor = db.query("t_alarm", null, "status = 1 ORDER BY hour,minute LIMIT 1", null, null, null, null);
			}
		}
		
		// Only the first active sleep-timer row is used.
		Cursor cursor_sleep_timer = db.query("t_sleeptimer", null, "status=1", null, null, null, null);
		
		if(cursor.moveToFirst()){
			nextAlarm = new AlarmObj();
			nextAlarm.hour = cursor.getInt(cursor.getColumnIndex("hour"));
			nextAlarm.minute = cursor.getInt(cursor.getColumnIndex("minute"));
			nextAlarm.is_snooze = cursor.getInt(cursor.getColumnIndex("is_snooze"));
			nextAlarm.status = cursor.getInt(cursor.getColumnIndex("status"));
			nextAlarm.name = cursor.getString(cursor.getColumnIndex("name"));
			nextAlarm.sound = cursor.getString(cursor.getColumnIndex("sound"));
			nextAlarm.voice = cursor.getString(cursor.getColumnIndex("voice"));
			cursor.close();
			
			nextAlarm.soundObj = new AlarmSound();
			// A sound with no matching type 2 row leaves soundObj null rather than a partial
			// object.
			cursor = db.query("t_resource", null, "server_id=? AND type=2", new String[]{String.valueOf(nextAlarm.sound)}, null, null, null);
			nextAlarm.soundObj.setSound_id(nextAlarm.sound);
			if(cursor.moveToFirst()){
				nextAlarm.soundObj.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
				nextAlarm.soundObj.setFile(cursor.getString(cursor.getColumnIndex("path")));
			}else{
				nextAlarm.soundObj = null;
			}
			cursor.close();
			
			//查询声音
			nextAlarm.voices = new ArrayList<AlarmVoice>();
			String check_voice = nextAlarm.voice;
			if( !TextUtils.isEmpty(check_voice) ) {
				String voices[] = check_voice.split(",");
				String where = "(";
				for(int i=0; i<voices.length; i++){
					where += "server_id=?" + ((voices.length - 1 - i) == 0 ? "" : " OR ");
				}
				where += ") AND type=1";
				// 判断声音
				cursor = db.query("t_resource", null, where, voices, null, null, null);
				// Voices are kept only when every listed id is found; otherwise voices becomes
				// null.
				if(cursor.moveToFirst() && cursor.getCount() == voices.length){
					ArrayList<AlarmVoice> scanfVoices = new ArrayList<AlarmVoice>();
					//有效
					do{
						AlarmVoice voice = new AlarmVoice();
						voice.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
						voice.setText(cursor.getString(cursor.getColumnIndex("text")));
						// The integer server_id is turned back into a string so it can be matched
						// against the split ids.
						voice.setVoice_id(cursor.getInt(cursor.getColumnIndex("server_id")) + "");
						voice.setFile(cursor.getString(cursor.getColumnIndex("path")));
						scanfVoices.add(voice);
					}while(cursor.moveToNext());
					
					//排序声音
					nextAlarm.voices.clear();
					// Rows come back in database order, so they are reordered to match the stored
					// id list.
					for(String s : voices){
						for( AlarmVoice v : scanfVoices ){
							if( s.equals(v.getVoice_id() + "") ){
								nextAlarm.voices.add(v);
								break;
							}
						}
					}
				}else{
					//无效
					nextAlarm.voices = null;
				}
				cursor.close();
			}
		}else{
			nextAlarm = null;
			cursor.close();
		}
		
		// A sleep timer holds one sound id (type 3) and one voice id (type 1), not a list.
		if(cursor_sleep_timer.moveToFirst()){
			nextSleepTimer = new SleepTimerObj();
			nextSleepTimer.hour = cursor_sleep_timer.getInt(cursor_sleep_timer.getColumnIndex("hour"));
			nextSleepTimer.minute = cursor_sleep_timer.getInt(cursor_sleep_timer.getColumnIndex("minute"));
			nextSleepTimer.status = cursor_sleep_timer.getInt(cursor_sleep_timer.getColumnIndex("status"));
			nextSleepTimer.sound = cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("sound"));
			nextSleepTimer.voice = cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("voice"));
			cursor_sleep_timer.close();
			
			if(!TextUtils.isEmpty(nextSleepTimer.sound)){
				cursor_sleep_timer = db.query("t_resource", null, "server_id=? AND type=3", new String[]{nextSleepTimer.sound}, null, null, null);
				nextSleepTimer.soundObj = new AlarmSound();
				nextSleepTimer.soundObj.setSound_id(nextSleepTimer.sound);
				if(cursor_sleep_timer.moveToFirst()){
					nextSleepTimer.soundObj.setTitle(cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("display_name")));
					nextSleepTimer.soundObj.setFile(cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("path")));
				}else{
					nextSleepTimer.soundObj = null;
				}
				cursor_sleep_timer.close();
			}else{
				nextSleepTimer.soundObj = null;
			}
			
			if(!TextUtils.isEmpty(nextSleepTimer.voice)){
				cursor_sleep_timer = db.query("t_resource", null, "server_id=? AND type=1", new String[]{nextSleepTimer.voice}, null, null, null);
				nextSleepTimer.voiceObj = new AlarmVoice();
				nextSleepTimer.voiceObj.setVoice_id(nextSleepTimer.voice);
				if(cursor_sleep_timer.moveToFirst()){
					nextSleepTimer.voiceObj.setTitle(cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("display_name")));
					nextSleepTimer.voiceObj.setFile(cursor_sleep_timer.getString(cursor_sleep_timer.getColumnIndex("path")));
				}else{
					nextSleepTimer.voiceObj = null;
				}
			}else{
				nextSleepTimer.voiceObj = null;
			}
			cursor_sleep_timer.close();
		}else{
			nextSleepTimer = null;
		}
		
		// Checked in order: nothing to run, then an invalid sleep-timer sound, then an invalid
		// sleep-timer voice; only when all pass does the session start.
		if(nextAlarm == null && nextSleepTimer == null){//没有闹钟和睡眠计时
			MATAlertDialog.showAlertDialog(activity, R.string.alarm_top_no_task_can_use);
		}else if(nextSleepTimer != null && !TextUtils.isEmpty(nextSleepTimer.sound) && nextSleepTimer.soundObj == null ){//睡眠计时的sound
			MATLog.e(TAG, "error:SleepTimer的Sound为不合法资源");
			MATAlertDialog.showAlertDialog(activity, R.string.alarm_top_task_incloud_invalid_resource);
		}else if(nextSleepTimer != null && !TextUtils.isEmpty(nextSleepTimer.voice) && nextSleepTimer.voiceObj == null){//睡眠计时的Voice
			MATLog.e(TAG, "error:SleepTimer的Voice为不合法资源");
			MATAlertDialog.showAlertDialog(activity, R.string.alarm_top_task_incloud_invalid_resource);
		}else{
			// 首次进入进行引导
			if (DataStoreUtil.getInstance(activity).getBooleanFromDb("isFirestStartAlarm", true)) {
				// On the first start the tutorial runs and the flag is stored as false; the task
				// then starts from onActivityResult.
				AlarmTutorialActivity.ShowTutorial(this);
				DataStoreUtil.getInstance(activity).setDataBooleanDb("isFirestStartAlarm", false);
			} else {
				startAlarmReal();
			}
			// Resets any upward offset a previous drag left behind.
			countdownLayout.setTop(0);
			
			mView.setFocusableInTouchMode(true);
			mView.requestFocus();
			// The back key is swallowed while a session runs; onTaskStop removes this listener.
			mView.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK ){ 
						return true; 
					} else {
					return false;
					}
				}
			});
			countdownLayout.setVisibility(View.VISIBLE);
			countdown2.setVisibility(View.VISIBLE);
			// Placeholder text until the first onTimeChanged callback arrives.
			countdown1.setText("00:00");
			countdown2.setText("00:00:00");
			countdownTitle2.setVisibility(View.VISIBLE);
			countdown1.setVisibility(View.VISIBLE);
			countdownTitle1.setVisibility(View.VISIBLE);
			backBtn.setVisibility(View.INVISIBLE);
			helpBtn.setVisibility(View.INVISIBLE);
		}
		cursor_sleep_timer.close();
		cursor.close();
		db.close();
		sqlHelper.close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 1 starts the task whatever the result code.
		if( requestCode == 1 ){
			// 教程结束
			startAlarmReal();
		}
	}
	
	/*
	 * 真实开始
	 */
	private void startAlarmReal(){
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// The alarm stream is raised to its maximum, with flags 0, so no volume UI is shown.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 
			        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
			        0);
		
		//监听充电
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// For the sticky ACTION_BATTERY_CHANGED, registerReceiver returns the current battery
		// intent, so the not-charging warning can appear at once if the device is unplugged.
		Intent batteryStatus = activity.registerReceiver(
				batterReceiver, filter);
		whenPowerConnectChanged(batteryStatus);
		// The same AlarmTask instance is set up with this screen's next alarm, sleep timer and
		// listener, then started.
		alarmTask = AlarmTask.INSTANCE.init(activity,nextAlarm,nextSleepTimer,audioManager,taskListenter);
		alarmTask.start();
	}
	
	@Override
	public void onClick(View v) {
		// Every click plays a sound after it is handled: the back button uses its own sound, all
		// other ids the default push sound.
		int soundid = HSBSoundPool.SOUND_OF_PUSH_NOMOAL;
		switch (v.getId()) {
			case R.id.alarm_back:	// 返回上级页面
				soundid = HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION;
				mActivity.onBackPressed();
				break;
			case R.id.alarm_bell:	// 闹钟
				replace(new AlarmListFragment());
				break;
			case R.id.alarm_top_volume:	// 音量调节
				AlarmSetVolumeFragment setVolumeFragment = new AlarmSetVolumeFragment();
				// The volume screen is added on top with a back-stack entry instead of replacing,
				// so this screen and its session stay in place.
				activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content_area, setVolumeFragment).addToBackStack(null).commit();
				break;
			case R.id.alarm_timer:	// 设置睡眠计时
				replace(new AlarmEditSleepTimerFragment());
				break;
			case R.id.alarm_help:	// 帮助按钮点击事件
				// 隐藏帮助气泡
				DataStoreUtil.getInstance(activity).setDataBooleanDb("isFirestOpenAlarmHelp", false);
				helpBubble.setVisibility(View.GONE);
				replace(new AlarmHelpFragment());
				break;
			case R.id.alarm_start_text:
				startAlarm();	//开始闹钟
				//GA
				MATConfig.TRACKER.send(new HitBuilders.EventBuilder().setCategory("startAlarm").setAction("start_alarm").setLabel("開始する").setValue(1).build());
				break;
		}
		HSBSoundPool.INSTANCE.play(soundid);
	}

	/**
	 * The strings are built in the callback and only the view changes are posted to handler.
	 */
	AlarmTask.AlarmTaskListenter taskListenter = new AlarmTask.AlarmTaskListenter() {
		
		@Override
		public void onTimeChanged(long alarmTime, long sleepTime) {
			// While a swipe is in progress, countdown updates are skipped entirely.
			if( !stopTouchLayout.isSelected() ){	//避免在滑动调整位置时被设置
				if( alarmTime > 0 ){	//闹钟
					// Adding 59 s rounds the millisecond count up to a whole minute: 90,000 ms
					// becomes 149,000 and shows "00:02".
					long tmp = alarmTime + 59 * 1000;
					String tString = "";
					long h = tmp / 1000 / 60 / 60;
					tString += ((h < 10) ? ("0" + h) : (h + ""));
					tString += ":";
					long m = tmp / 1000 / 60 % 60;
					tString += ((m < 10) ? ("0" + m) : (m + ""));
					
					final String tString_final = tString;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 条件
							if (tString_final.compareTo("23:45") <= 0 && tString_final.compareTo("00:00") >= 0) {
								countdown1.setVisibility(View.VISIBLE);
								countdownTitle1.setVisibility(View.VISIBLE);
								countdown1.setText(tString_final);
							} else {
								countdown1.setVisibility(View.INVISIBLE);
								countdownTitle1.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
				
				if( sleepTime >= 0 ){	//睡眠定时
					// Adding 999 rounds up to the next second: 1,500 ms becomes 2,499 and shows
					// "00:00:02", and 0 ms shows "00:00:00".
					long tmp = sleepTime + 999;
					String tString = "";
					long h = tmp / 1000 / 60 / 60;
					tString += ((h < 10) ? ("0" + h) : (h + ""));
					tString += ":";
					long m = tmp / 1000 / 60 % 60;
					tString += ((m < 10) ? ("0" + m) : (m + ""));
					tString += ":";
					long s = tmp / 1000 % 60;
					tString += ((s < 10) ? ("0" + s) : (s + ""));
					
					final String tString_final = tString;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 倒数
							countdown2.setText(tString_final);
						}
					});
				}else{
					// A negative sleep time means no sleep timer, so its countdown and title are
					// hidden.
					handler.post(new Runnable() {
						@Override
						public void run() {
							countdown2.setVisibility(View.INVISIBLE);
							countdownTitle2.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}
		
		@Override
		public void onSleepTimerFinish() {
			// The task's sleep timer is cleared before its countdown is hidden.
			alarmTask.clearSleepTimer();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					countdown2.setVisibility(View.INVISIBLE);
					countdownTitle2.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		@Override
		public void onAlarmFinish() {
			// The finished alarm is cleared in the task before the alarm countdown is hidden.
			alarmTask.clearAlarm();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 隐藏闹钟倒数
					countdown1.setVisibility(View.INVISIBLE);
					countdownTitle1.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		@Override
		public void onTaskStop() {
			// Restores the idle layout, re-enables back and help, removes the back-key lock and
			// stops listening for unplugging; the unregister error from a never-registered
			// receiver is only logged.
			handler.post(new Runnable() {
				@Override
				public void run() {
					countdownLayout.setVisibility(View.GONE);
					countdown2.setVisibility(View.VISIBLE);
					countdownTitle2.setVisibility(View.VISIBLE);
					countdown1.setVisibility(View.VISIBLE);
					countdownTitle1.setVisibility(View.VISIBLE);
					backBtn.setVisibility(View.VISIBLE);
					helpBtn.setVisibility(View.VISIBLE);
					// 解除返回键锁定
					mView.setOnKeyListener(null);
					try{
						activity.unregisterReceiver(batterReceiver);
					}catch(Exception e){
						MATLog.e(TAG, "unregisterReceiver:batterReceiver---error");
					}
				}
			});
		}
		
		@Override
		public void onAlarmPlaying(final AlarmObj alarmObj) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Any dialog left from an earlier alarm is dismissed so only one stays on
					// screen.
					if( alarmDialog != null ){
						if( alarmDialog.isShowing() ){
							alarmDialog.dismiss();
						}
					}
					alarmDialog = MATAlertDialog.createDialog(
							activity,
							AlarmFragment.this.getString(R.string.alarm_string),
							null);
					alarmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK stops only the alarm that is playing.
								alarmTask.stopCurrent();
								alarmDialog.dismiss();
							}
						});
					// The snooze button is added only when the alarm row has is_snooze equal to 1.
					if (alarmObj.is_snooze == 1) {
						alarmDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
								AlarmFragment.this.getString(R.string.alarm_snooze),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										alarmTask.snoozeCurrent();
										alarmDialog.dismiss();
									}
								});
					}
					alarmDialog.show();
				}
			});
		}
	};
}
