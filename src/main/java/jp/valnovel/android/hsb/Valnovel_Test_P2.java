package jp.valnovel.android.hsb;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.fragment.MainFragment;
import jp.valnovel.android.hsb.media.LRUCache;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.PlayerListListener;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.service.PlayerService;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactory;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.ThemeHelper;

public class Valnovel_Test_P2 extends Application {
    
    public static String TAG = "Valnovel";
    private static Valnovel_Test_P2 instance;

    private MediaPlayer mCurrentMedia;
    private EffectorManager mEffectorManager;
    private PlayerEngineListener mPlayerEngineListener;
    private PlayerListListener mPlayerListListener;
    private LRUCache<String, String> trackCache;

    /**
     * MediaPlayer からのデータを受けるよう
     */
    private Visualizer mVisualizer;

    private Playlist mPlaylist;

    /**
     * サービスのプレーヤーエンジン. 直接このサービスのプレーヤーエンジンへアクセスするのではなく
     * PlayerEngine を取得して、その Interface 経由でアクセスするのが望ましい
     */
    public PlayerEngine mServicePlayerEngine;
    /**
     * @see Valnovel_Test_P2#getPlayerEngineInterface()
     * @see PlayerEngine
     */
    private PlayerEngine mIntentPlayerEngine;


    /**
     * Equalizer
     */
    private Equalizer mEqualizer;
    private Equalizer.Settings mEqualizerSettings;
    private short mEqualizerPreset = -2;
    
    
    public static Map<Integer,Integer> videoProgressMap = new HashMap<Integer,Integer>();
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private Handler handler;
    public static final int MESSAGE_CLICK = 1;
    private final int delay = 0;
    private final int period = 1000;

    /**
     * With no handler set, ticks still count reTime down but notify no one.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    /**
     * Does nothing while a timer exists, so a second call keeps the first call's msg until
     * stopTimer runs.
     */
    public void startTimer(final int msg) {

        if (mTimer == null) {
            mTimer = new Timer();

            if (mTimerTask == null) {
                // Runs on the Timer's background thread, so the UI only learns of each tick
                // through the handler message. First tick is immediate (delay 0), then every 1000
                // ms. For example, reTime 3 gives 2, 1, 0, then -1 clamped to 0 and stopped: four
                // messages in total.
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        RoomChatActivity.reTime--;
                        if(RoomChatActivity.reTime <= -1) {
                            RoomChatActivity.reTime = 0;
                            // Cancelling from inside the task lets this run finish, so the final
                            // message below is still sent after the timer has stopped.
                            stopTimer();
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(msg);
                        }

                    }
                };
            }

            if(mTimer != null && mTimerTask != null )
                mTimer.schedule(mTimerTask, delay, period);
        }
    }

    public void stopTimer(){
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            // A cancelled TimerTask cannot be scheduled again, so the field is cleared and the
            // next startTimer builds a fresh task.
            mTimerTask = null;
        }
    }

    public Visualizer getmVisualizer() {
        return mVisualizer;
    }

    public void setmVisualizer(Visualizer mVisualizer) {
        this.mVisualizer = mVisualizer;
    }

    public LRUCache<String, String> getTrackCache() {
        return trackCache;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Lifecycle 
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public static Valnovel_Test_P2 getInstance() {
        return instance;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set before anything else so code reached from the rest of onCreate can use
        // getInstance(); before onCreate it returns null.
        instance = this;
     // SET UpMediaPlayer Cache
        if(MATConfig.ALLOW_CACHE)
            trackCache = new LRUCache<String, String>(5);
        restoreEqualizerSettings();

        StorageUtils.getCacheDirectory( getApplicationContext() );

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();
         // Initialize ImageLoader with created configuration. Do it once.
             ImageLoader.getInstance().init(config);
        L.disableLogging();

        initAppConfig();
    }

    /**
     * <h3> 例外発生時にアプリを再起動させる </h3>
     */
    PendingIntent restartIntent;
    private void setExceptionRestart() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), StartActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so a
        // new restart never reuses a stale one. restartHandler fires this intent and needs it set
        // first.
        restartIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Thread.setDefaultUncaughtExceptionHandler(restartHandler);
    }

    public String _tickerText = "Notification";
    public String _contentTitle = "Notification";
    public String _contentText = "Notification";
    /**
     * Order matters: clear the playlist, drop the notification and activities, arm the alarm, and
     * only then exit the process. The alarm outlives the process and relaunches StartActivity
     * about 100 ms later.
     */
    public Thread.UncaughtExceptionHandler restartHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    MATLog.e(TAG, ex.toString());

                    // Goes through IntentPlayerEngine, which clears the kept playlist and, if
                    // bound, the service engine's playlist too.
                    Valnovel_Test_P2.getInstance().getPlayerEngineInterface().openPlaylist(null); // reset Playlist
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // NotificationManager.cancel only removes a notification posted under this
                    // same id with no tag.
                    mNotificationManager.cancel(667667);

                    ScreenManager.getScreenManager().popAllActivity();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.MILLISECOND, 100); // 100ミリ秒後に再起動
                    AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP fires even if the device is asleep.
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartIntent);
                    System.exit(0);
                }
            };


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // API 
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void setMyCurrentMedia(MediaPlayer aMedia) {
        mCurrentMedia = aMedia;
    }

    public MediaPlayer getmCurrentMedia() {
        return mCurrentMedia;
    }
    /**
     * Set the current instance of the PlayerEngine
     *
     * @param playerEngine the instance of the player engine
     */
    public void setConcretePlayerEngine(PlayerEngine playerEngine) {
        mServicePlayerEngine = playerEngine;
    }

    /**
     * Get the player engine listener
     *
     * @return the player engine listener
     */
    public PlayerEngineListener fetchPlayerEngineListener() {
        return mPlayerEngineListener;
    }

    /**
     * Fetch the current playlist
     *
     * @return the current playlist
     */
    public Playlist fetchPlaylist() {
        return mPlaylist;
    }

    /**
     * Get the current Player Engine
     *
     * @return the current Player Engine
     */
    public PlayerEngine getPlayerEngineInterface() {
        // Lazily created and then reused, so every caller shares one wrapper and its listener.
        if (mIntentPlayerEngine == null) {
            mIntentPlayerEngine = new IntentPlayerEngine();
        }

        return mIntentPlayerEngine;
    }

    public void setPlayerEngineListener(PlayerEngineListener l) {
        getPlayerEngineInterface().setListener(l);
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // implements
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Intent based player engine
     *
     * This implementation has a real implementation/instance of the player
     * engine running inside the PlayerService. Calls to this thus control
     * the {@link android.media.MediaPlayer} indirectly (i.e. by going
     * through the intent/service as a middle-man).
     * <p/>
     * When no concrete player engine is set, the PlayerService is started
     * with an action (e.g. "play", "next", &c).
     */
    private class IntentPlayerEngine implements PlayerEngine {

        public IntentPlayerEngine() {
        }

        /**
         * Fetch the currently opened playlist
         *
         * @see PlayerEngine#getPlaylist()
         */
        public Playlist getPlaylist() {
            return mPlaylist;
        }

        /**
         * Query to see if the player engine is currently playing audio
         *
         * @see PlayerEngine#isPlaying()
         */
        public boolean isPlaying() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPlaying();
        }

        /**
         * Skip to the next audio content element
         *
         * @see PlayerEngine#next()
         */
        public void next() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.next();
            } else {
                startAction("next");
            }
        }

        /**
         * Open a new playlist using the player engine
         *
         * @param playlist the playlist to use the player engine with
         * @see PlayerEngine#openPlaylist(Playlist)
         */
        public void openPlaylist(Playlist playlist) {
            // Kept even while no service engine is bound, so playlistCheck can push it once one
            // is.
            mPlaylist = playlist;
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.openPlaylist(playlist);

            }
        }

        /**
         * Pause the playing of audio content by the player engine
         *
         * @see PlayerEngine#pause()
         */
        public void pause() {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.pause();
            }
        }

        /**
         * Play the active audio content by the player engine
         *
         * @param aPlaySound whether to play the begin sound
         * @see PlayerEngine#play(boolean)
         */
        public void play(boolean aPlaySound) {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.play(aPlaySound);
            } else {
                startAction("play", aPlaySound);
            }
        }

        /**
         * Change the player engine to the previous audio content
         *
         * @see PlayerEngine#prev()
         */
        public void prev() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.prev();
            } else {
                startAction("prev");
            }
        }

        /**
         * Set the listener on the player engine
         *
         * @param playerEngineListener the listener to set.
         * @see PlayerEngine#setListener(PlayerEngineListener)
         */
        public void setListener(PlayerEngineListener playerEngineListener) {
            mPlayerEngineListener = playerEngineListener;

            // Sends nothing only when both are null, i.e. when clearing the listener before the
            // service engine is set.
            if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
                startAction("bind_listener");
            }
        }

        /**
         * Skip to a specific audio content element
         *
         * @param index the index of the audio content to to play
         * @see PlayerEngine#skipTo(int)
         */
        public void skipTo(int index) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.skipTo(index);
            }
        }

        /**
         * Stop playback of the audio content by the player engine
         *
         * @see PlayerEngine#stop()
         */
        public void stop() {
            // Always goes through the service, bound or not.
            startAction("stop");
        }

        /**
         * Call {@link Context#startService(android.content.Intent)} with the input as an action
         *
         * @param action the name of the action to perform on the PlayerService
         *               (e.g. "play", "stop", &c).
         */
        private void startAction(String action) {
            Intent intent = new Intent(Valnovel_Test_P2.this, PlayerService.class); // インテント初期化
            intent.setAction(action); // インテントにアクション追加
            startService(intent); // インテント送信
        }

        /**
         * Call {@link Context#startService(android.content.Intent)} with the input as an action
         *
         * @param action the name of the action to perform on the PlayerService
         *               (e.g. "play", "stop", &c).
         */
        private void startAction(String action, boolean playBeginSound) {
            Intent intent = new Intent(Valnovel_Test_P2.this, PlayerService.class); // インテント初期化
            intent.setAction(action); // インテントにアクション追加
            intent.putExtra("playBeginSound", playBeginSound);
            startService(intent); // インテント送信
        }

        /**
         * Checks the playlist for the intent player engine
         * <p/>
         * Due to the asynchronicity of the system, the actual concrete player
         * engine may not be ready when we call an action to play content. In
         * order to deal of the actual bind to play us happening, we STILL have
         * to first fetch a playlist and set it so that it is active and ready
         * on the concrete player engine. This just allows us to check if the
         * playlist is set on the concrete player engine, and if not, push the
         * active playlist to the concrete player.
         */
        private void playlistCheck() {
            // Only fills an empty engine; a playlist already on the service engine is never
            // replaced.
            if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null && mPlaylist != null) {
                mServicePlayerEngine.openPlaylist(mPlaylist);
            }
        }

        /**
         * Set the playback mode of the current playlist
         */
        @Override
        public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
            // Requires an open playlist; mPlaylist is not null-checked here or in getPlaybackMode.
            mPlaylist.setPlaylistPlaybackMode(aMode);
        }
        @Override
        public Playlist.PlaylistPlaybackMode getPlaybackMode(){
            return mPlaylist.getPlaylistPlaybackMode();
        }

        @Override
        public void forward(int sec) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.forward(sec);
            }
        }

        @Override
        public void rewind(int sec) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.rewind(sec);
            }
        }

        @Override
        public void prevList(){
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.prevList();
            }
        }

        @Override
        public boolean isStop() {
            // With no engine bound this reports stopped, while isPlaying and isPause report false
            // and getCurrentPosition reports 0.
            return mServicePlayerEngine == null || mServicePlayerEngine.isStop();
        }

        @Override
        public int getCurrentPosition() {
            return mServicePlayerEngine != null ? mServicePlayerEngine.getCurrentPosition(): 0;
        }

        @Override
        public boolean isPause() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPause();
        }
    }

    public EffectorManager getMyEffectorManager() {
        return mEffectorManager;
    }
    public void setMyEffectorManager(EffectorManager mEffectorManager) {
        this.mEffectorManager = mEffectorManager;
    }

    public void setMyEqualizer(Equalizer aEqualizer) {
        mEqualizer = aEqualizer;
    }
    public Equalizer getMyEqualizer() {
        return mEqualizer;
    }

    public Equalizer.Settings getEqualizerSettigns() {
        return mEqualizerSettings;
    }
    /**
     * Settings are stored and persisted even when they cannot be applied now, so a later equalizer
     * can pick them up through getEqualizerSettigns.
     */
    public void updateEqualizerSettings(Equalizer.Settings settigns) {
        if (isEqualizerRunning()) {
            try {
                mEqualizer.setProperties(settigns);
            } catch (UnsupportedOperationException e) {
            }
        }
        mEqualizerSettings = settigns;
        storeEqualizerSettings(mEqualizerSettings);
    }

    private void storeEqualizerSettings(Equalizer.Settings settings) {
        // Written with Settings.toString() so restoreEqualizerSettings can parse it back with the
        // String constructor.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("equalizer", settings.toString())
                .apply();
    }

    private void restoreEqualizerSettings() {
        // 以前のイコライザーのデータを取得
        String eqSettings = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("equalizer", null);
        if (eqSettings != null && eqSettings.length() > 0) {
            // Runs inside onCreate; the stored text must be in the form toString() produced, since
            // the parsing constructor rejects anything else.
            mEqualizerSettings = new Equalizer.Settings(eqSettings);
        }
    }

    /**
     * Any RuntimeException from getProperties, such as on a released equalizer, counts as not
     * running.
     */
    public boolean isEqualizerRunning() {
        if (mEqualizer != null) {
            try {
                // test if the equalizer is currently enabled
                mEqualizer.getProperties();
                return true;
            } catch (RuntimeException e) {
                // not enabled
            }
        }
        return false;
    }

    public void setEqualizerPreset(short equalizerPreset) {
        mEqualizerPreset = equalizerPreset;
    }
    public short getEqualizerPreset() {
        return mEqualizerPreset;
    }

    public PlayerListListener getmPlayerListListener() {
        return mPlayerListListener;
    }

    public void setmPlayerListListener(PlayerListListener mPlayerListListener) {
        this.mPlayerListListener = mPlayerListListener;
    }

    private void initAppConfig() {
        // リソースから設定を復元する
        Resources res = getResources();
        MATConfig.APP_URL = res.getString(R.string.app_url);
        MATConfig.SENDER_ID = res.getString(R.string.sender_id);
        MATConfig.SKU_INFINITE_GAS = res.getString(R.string.sku_infinite_gas);
        MATConfig.CONSUMER_KEY = res.getString(R.string.consumer_key);
        MATConfig.CONSUMER_SECRET = res.getString(R.string.consumer_secret);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Hits are dispatched every 20 seconds.
        analytics.setLocalDispatchPeriod(20);
        Tracker t = analytics.newTracker(getString(R.string.ga_tracking_id));
        t.enableAdvertisingIdCollection(true);

        MATConfig.RES = res;
        MATConfig.TRACKER = t;
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.app_id));

        //set skin mode
        PlayerSkinFactory.SkinColor currentColor = PlayerSkinFactory.SkinColor.valueOf(res.getString(R.string.skin_color).toUpperCase().trim());
        PlayerSkinFactory.currentColor = currentColor;

        // set theme
        ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.valueOf(res.getString(R.string.theme_color).toUpperCase().trim());
        ThemeHelper.getInstance().setCurThemeId(themeColor);

        // set main foundation icon list
        String[] logoes = res.getStringArray(R.array.foundation_icon_list);
        MainFragment.initMainFoundationIconList(logoes);

        // main fragment foundation icon update

        MainFragment.IconOrientation iconLunchMode = MainFragment.IconOrientation.valueOf(res.getString(R.string.icon_orientation).toUpperCase().trim());
        MainFragment.receiveLunchMode(iconLunchMode);
    }
    @Override
    public void onLowMemory() {
        MATLog.d(TAG, "onLowMemory()");
        super.onLowMemory();
        System.gc();
    }

    private Tracker mTracker = null;

    /**
     * Builds its own tracker, separate from MATConfig.TRACKER, without advertising id collection.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(getString(R.string.ga_tracking_id));
            mTracker = t;
        }
        return mTracker;
    }
}
