/*
 * Runs one alarm-clock session as a single shared instance. It has a sleep phase that plays an
 * optional voice clip and then a looping sound until a countdown ends. It also has an alarm that
 * fires at a set hour and minute, plays the alarm's voices in order with its sound between them,
 * and then arms the next enabled alarm read from the database. init must run before start, because
 * start reads the alarm, the sleep settings and the listener that init stores. start arms the
 * alarm timer, begins sleep playback, and starts a once-a-second tick that reports remaining times
 * until stop clears isRuning. All audio goes through the one mediaPlayer field, which stopMusic
 * stops, releases and nulls, and Timer threads and player callbacks all read and write these
 * fields.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.valnovel.android.hsb.dto.AlarmObj;
import jp.valnovel.android.hsb.dto.AlarmSound;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.dto.SleepTimerObj;
import jp.valnovel.android.hsb.util.SQLiteHelper;

public enum AlarmTask {

    /**
     * The only instance; init and start return it so calls can be chained.
     */
    INSTANCE;

    private static String TAG = AlarmTask.class.getSimpleName();

    private AlarmObj mAlarmObj;
    private SleepTimerObj mSleepTimerObj;
    private Context mContext;

    /**
     * Pending ten-minute snooze; each snooze replaces it, and stopCurrent, stop and clearAlarm
     * cancel it.
     */
    private Timer snoozeTimer;
    /**
     * The single player shared by sleep and alarm audio; it is null whenever stopMusic has
     * released it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Position in mAlarmObj.voices of the next voice playAlarm will play; it returns to 0 on
     * snooze and when the list wraps.
     */
    private int voiceIndex = 0;
    /**
     * Number of voices in a row that failed to load, used to end the retry chain when the alarm
     * has no sound.
     */
    private int failedVoices = 0;
    /**
     * Ends the sleep phase; sleepTimerDate is its end time, which the tick turns into a countdown.
     */
    private Timer sleepTimer;
    private Date sleepTimerDate;
    private Timer alarmTimer;
    private Date alarmTimerDate;
    private AlarmTaskListenter taskListenter;
    /**
     * Set by start and cleared by stop; the per-second tick cancels itself on the first run that
     * reads false.
     */
    private boolean isRuning = false;

    private AudioManager audioManager;

    /**
     * Only stores its arguments; no timer or playback begins until start.
     */
    public AlarmTask init(Context context, AlarmObj mAlarmObj, SleepTimerObj mSleepTimerObj, AudioManager audioManager,
            AlarmTaskListenter taskListenter) {
        this.mAlarmObj = mAlarmObj;
        mContext = context;
        this.mSleepTimerObj = mSleepTimerObj;
        this.taskListenter = taskListenter;
        this.audioManager = audioManager;

        return INSTANCE;
    }

    public AlarmTask start() {

        isRuning = true;

        // Armed first so that alarmTimerDate is already set when the voice-only branch below
        // reports the remaining alarm time.
        startAlarmCountdown(mAlarmObj);

        if (mSleepTimerObj != null) {
            mediaPlayer = new MediaPlayer();
            String playPath = null;
            try {
                if (mSleepTimerObj.voiceObj != null) {

                    // 没有睡眠音乐
                    if (mSleepTimerObj.soundObj == null && taskListenter != null) {
                        // Reports the alarm countdown at once, with -1 as the sleep time, because
                        // no sleep countdown will start in this case.
                        long alarmTime = 0;
                        if (alarmTimerDate != null && alarmTimerDate.after(new Date())) {
                            alarmTime = alarmTimerDate.getTime() - System.currentTimeMillis();
                        }
                        taskListenter.onTimeChanged(alarmTime, -1);
                    }

                    // 有人声
                    playPath = mSleepTimerObj.voiceObj.getFile();
                    // When the voice ends, a looping sleep sound takes over and only then does the
                    // sleep countdown start; with no sound, the listener is told that the sleep
                    // phase is over.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // 人声播放结束
                            stopMusic();
                            if (mSleepTimerObj != null && mSleepTimerObj.soundObj != null) {
                                mediaPlayer = new MediaPlayer();

                                try {
                                    mediaPlayer.setDataSource(mSleepTimerObj.soundObj.getFile());
                                    mediaPlayer.setLooping(true);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();

                                    // Called after the new player exists, so the countdown task
                                    // captures this player as the one it may stop.
                                    startSleepTimer();

                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                taskListenter.onSleepTimerFinish();
                            }
                        }
                    });

                    // Set to now so the tick reports 0 sleep time while the voice plays, until
                    // startSleepTimer sets the real end.
                    sleepTimerDate = new Date();

                } else if (mSleepTimerObj.soundObj != null) {
                    // Sound only: the countdown starts before setDataSource, which is fine because
                    // the task captures the player object that already exists here.
                    mediaPlayer.setLooping(true);
                    playPath = mSleepTimerObj.soundObj.getFile();
                    if (playPath != null) {
                        startSleepTimer();
                    }
                }

                // Shared load-and-play for whichever clip was chosen; failures are only logged,
                // and the alarm and tick keep running.
                if (playPath != null) {
                    mediaPlayer.setDataSource(playPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (taskListenter != null) {
            taskListenter.onSleepTimerFinish();
        }

        // Ticks every 1000 ms from now and sends remaining milliseconds, or 0 once a time has
        // passed or is unset; for example, an alarm at 07:00 at 06:59:30 gives 30000.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isRuning) {
                    if (taskListenter != null) {
                        long alarmTime = 0;
                        long sleepTime = 0;
                        if (alarmTimerDate != null && alarmTimerDate.after(new Date())) {
                            alarmTime = alarmTimerDate.getTime() - System.currentTimeMillis();
                        }
                        if (sleepTimerDate != null && sleepTimerDate.after(new Date())) {
                            sleepTime = sleepTimerDate.getTime() - System.currentTimeMillis();
                        }

                        taskListenter.onTimeChanged(alarmTime, sleepTime);
                    }
                } else {
                    cancel();
                }
            }
        }, 0, 1000);

        return INSTANCE;
    }

    /**
     * Finds the next time today that matches the alarm's hour and minute, or the same time
     * tomorrow. When it fires, it fades and stops sleep audio, plays the alarm and re-arms itself
     * with getNextAlarm. A null alarm tells the listener the chain has ended.
     */
    private void startAlarmCountdown(final AlarmObj alarmObj) {

        if (alarmObj != null) {
            alarmTimer = new Timer();

            alarmTimerDate = new Date();
            alarmTimerDate.setHours(alarmObj.hour);
            alarmTimerDate.setMinutes(alarmObj.minute);
            alarmTimerDate.setSeconds(0);
            // For example, at 08:00 an alarm for 07:30 is already past today, so 86,400,000 ms are
            // added, giving 07:30 tomorrow.
            if (alarmTimerDate.before(new Date())) {
                alarmTimerDate = new Date(alarmTimerDate.getTime() + 1000 * 60 * 60 * 24);
            }

            alarmTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // The fade lowers the volume by 1/30 every 100 ms, so over the 3 s wait it
                    // reaches about zero just before stopMusic.
                    sleepTimerMusicFadeout();

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    stopMusic();

                    if (taskListenter != null) {
                        taskListenter.onSleepTimerFinish();

                        taskListenter.onAlarmPlaying(alarmObj);
                    }

                    // Stored so that playAlarm and a later snooze act on the alarm that fired.
                    mAlarmObj = alarmObj;

                    playAlarm();

                    // At this point the current minute equals the alarm's minute, so the same-hour
                    // query in getNextAlarm skips it. If this is the only enabled alarm, it comes
                    // back from the fallback query and is pushed to tomorrow above.
                    startAlarmCountdown(getNextAlarm());
                }
            }, alarmTimerDate);
        } else {
            if (taskListenter != null) {
                taskListenter.onAlarmFinish();
            }
        }
    }

    /**
     * Fade level shared with the fade task; each fade starts again from 1.0.
     */
    float curVolume = 1.0f;

    /**
     * Fades only while a sleep countdown is active. The task cancels itself once sleepTimer has
     * been nulled by stopMusic.
     */
    private void sleepTimerMusicFadeout() {
        curVolume = 1.0f;
        if (sleepTimer != null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (sleepTimer == null) {
                        cancel();
                    }
                    curVolume = curVolume - (float) 1 / 30;
                    // The check keeps negative levels from being passed once the 30 steps have run
                    // out.
                    if (mediaPlayer != null && curVolume >= 0) {
                        mediaPlayer.setVolume(curVolume, curVolume);
                    }
                }
            }, 0, 100);
        }
    }

    /**
     * Plays voices[voiceIndex]; when it ends, the alarm sound plays once if there is one, and then
     * the next voice plays. Past the end of the list the index wraps, so the alarm repeats until
     * it is stopped. For example, voices A and B with sound S play A, S, B, S, A and so on, and
     * without S they play A, B, A. With no voices, the sound alone replays itself.
     */
    private void playAlarm() {
        if (mAlarmObj.voices != null && mAlarmObj.voices.size() > 0 && mAlarmObj.voices.size() > voiceIndex) {
            String playPath = mAlarmObj.voices.get(voiceIndex).getFile();
            mediaPlayer = new MediaPlayer();
            // Routes the voice to the alarm stream so the alarm volume applies; it must be set
            // before prepare.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Held in a local so the IOException path below can call it directly to skip a voice.
            final MediaPlayer.OnCompletionListener voiceDone = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopMusic();
                    if (mAlarmObj.soundObj != null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        try {
                            mediaPlayer.setDataSource(mAlarmObj.soundObj.getFile());
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // 音乐播放结束，播放下一个人声
                                    stopMusic();
                                    voiceIndex++;
                                    playAlarm();
                                }
                            });
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 人声播放结束，播放下一个人声
                        stopMusic();
                        voiceIndex++;
                        playAlarm();
                    }
                }
            };
            mediaPlayer.setOnCompletionListener(voiceDone);
            try {
                mediaPlayer.setDataSource(playPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // A voice that starts ends the streak of failures.
                failedVoices = 0;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Moves on as if the voice had finished. Without a sound, gives up once every
                // voice has failed in a row.
                if (mAlarmObj.soundObj != null || ++failedVoices < mAlarmObj.voices.size()) {
                    voiceDone.onCompletion(mediaPlayer);
                } else {
                    failedVoices = 0;
                }
            }
        } else if (voiceIndex == 0) {
            // Sound-only alarm: each completion calls playAlarm again, and voiceIndex stays 0, so
            // the sound replays.
            String playPath = mAlarmObj.soundObj.getFile();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopMusic();
                    playAlarm();
                }
            });
            try {
                mediaPlayer.setDataSource(playPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Wraps back to the first voice after the last one.
            voiceIndex = 0;
            playAlarm();
        }
    }

    /**
     * Sets the sleep end to now plus the set hours and minutes; for example, 1 h 30 min adds
     * 5,400,000 ms. This product is computed as an int, which stays exact up to about 596 hours.
     */
    private void startSleepTimer() {
        sleepTimer = new Timer();
        sleepTimerDate = new Date(
                System.currentTimeMillis() + mSleepTimerObj.hour * 60 * 60 * 1000 + mSleepTimerObj.minute * 60 * 1000);

        sleepTimer.schedule(new TimerTask() {

            // Captured when the task is scheduled, so the run acts only if this player is still
            // the current one.
            MediaPlayer scheduledPlayer = mediaPlayer;

            @Override
            public void run() {

                if (mediaPlayer.equals(scheduledPlayer)) {
                    sleepTimerMusicFadeout();

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The listener is told first; stopMusic then sees sleepTimer still set and may
                    // notify it again.
                    if (taskListenter != null) {
                        taskListenter.onSleepTimerFinish();
                    }
                    stopMusic();
                }
            }
        }, sleepTimerDate);
    }

    /**
     * Silences the ringing and drops any pending snooze. The alarm timer and the tick keep
     * running, so the next alarm still fires.
     */
    public void stopCurrent() {

        if (snoozeTimer != null) {
            snoozeTimer.cancel();
        }
        snoozeTimer = null;

        stopMusic();

    }

    /**
     * Replays the same alarm from its first voice in 10 minutes (600,000 ms); the stopMusic call
     * at the end silences it right away.
     */
    public void snoozeCurrent() {

        if (snoozeTimer != null) {
            snoozeTimer.cancel();
        }
        voiceIndex = 0;
        snoozeTimer = new Timer();

        Date alarmSnoozeTimerDate = new Date(System.currentTimeMillis() + 1000 * 60 * 10);

        snoozeTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                playAlarm();

                taskListenter.onAlarmPlaying(mAlarmObj);
            }
        }, alarmSnoozeTimerDate);

        stopMusic();

    }

    /**
     * Ends the whole session: the tick stops on its next run, the alarm and snooze timers are
     * cancelled, and stopMusic cancels the sleep timer.
     */
    public void stop() {

        isRuning = false;
        if (snoozeTimer != null) {
            snoozeTimer.cancel();
        }
        snoozeTimer = null;

        if (alarmTimer != null) {
            alarmTimer.cancel();
        }
        alarmTimer = null;

        stopMusic();

        if (taskListenter != null) {
            taskListenter.onTaskStop();
        }
    }

    /**
     * Cancelling the sleep timer here also reports the sleep phase as finished, so any stop of
     * playback ends that phase. The player is stopped only if it is playing, but it is always
     * released and nulled.
     */
    private void stopMusic() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
            if (taskListenter != null) {
                taskListenter.onSleepTimerFinish();
            }
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Forgets the alarm and any snooze; the session ends only when no sleep timer remains either.
     */
    public void clearAlarm() {
        this.mAlarmObj = null;
        if (snoozeTimer != null) {
            snoozeTimer.cancel();
        }
        snoozeTimer = null;
        if (mSleepTimerObj == null) {
            stop();
        }
    }

    /**
     * Counterpart of clearAlarm: the session ends only when no alarm remains either.
     */
    public void clearSleepTimer() {
        this.mSleepTimerObj = null;
        if (mAlarmObj == null) {
            stop();
        }
    }

    /**
     * Tries three queries in turn: a later minute in the current hour, then a later hour, then the
     * earliest enabled alarm overall, which startAlarmCountdown treats as tomorrow. For example,
     * at 07:30 with enabled alarms at 06:00 and 09:00, it returns 09:00, and with only 06:00 it
     * returns 06:00. It returns null when no alarm is enabled.
     */
    public AlarmObj getNextAlarm() {
        AlarmObj mAlarmObj = null;
        SQLiteHelper dbHepler = new SQLiteHelper(mContext);
        SQLiteDatabase db = dbHepler.getReadableDatabase();

        Time now = new Time();
        now.setToNow();
        Cursor cursor = null;
        // 获取当天需要闹铃的时间
        cursor = db.query("t_alarm", null,
                "hour = " + now.hour + " AND minute > " + now.minute + " AND status = 1 ORDER BY hour,minute LIMIT 1",
                null, null, null, null);

        if (cursor.moveToFirst()) {
        } else {
            cursor.close();
            cursor = db.query("t_alarm", null, "hour > " + now.hour + " AND status = 1 ORDER BY hour,minute LIMIT 1",
                    null, null, null, null);

            if (cursor.moveToFirst()) {
            } else {
                cursor.close();
                cursor = db.query("t_alarm", null, "status = 1 ORDER BY hour,minute LIMIT 1", null, null, null, null);
            }

        }
        if (cursor.moveToFirst()) {
            mAlarmObj = new AlarmObj();
            mAlarmObj.hour = cursor.getInt(cursor.getColumnIndex("hour"));
            mAlarmObj.minute = cursor.getInt(cursor.getColumnIndex("minute"));

            mAlarmObj.is_snooze = cursor.getInt(cursor.getColumnIndex("is_snooze"));
            mAlarmObj.status = cursor.getInt(cursor.getColumnIndex("status"));

            mAlarmObj.name = cursor.getString(cursor.getColumnIndex("name"));

            mAlarmObj.sound = cursor.getString(cursor.getColumnIndex("sound"));

            mAlarmObj.voice = cursor.getString(cursor.getColumnIndex("voice"));

            cursor.close();

            // The sound resource is the type-2 row with the alarm's sound id; with no such row,
            // soundObj is null.
            mAlarmObj.soundObj = new AlarmSound();
            cursor = db.query("t_resource", null, "server_id=" + mAlarmObj.sound + " AND type=2", null,
                    null, null, null);

            mAlarmObj.soundObj.setSound_id(mAlarmObj.sound);
            if (cursor.moveToFirst()) {
                mAlarmObj.soundObj.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                mAlarmObj.soundObj.setFile(cursor.getString(cursor.getColumnIndex("path")));
            } else {
                mAlarmObj.soundObj = null;
            }
            cursor.close();

            // The voice column is a comma-separated list of ids; for example, "3,7" becomes
            // "(server_id=3 OR server_id=7) AND type=1". An empty value leaves an empty list.
            mAlarmObj.voices = new ArrayList<AlarmVoice>();
            String voices = mAlarmObj.voice;

            if (!TextUtils.isEmpty(voices)) {
                String[] ids = voices.split(",");
                String whereStr = "(";
                for (int i = 0; i < ids.length; i++) {
                    whereStr += "server_id=" + ids[i] + (ids.length - 1 - i == 0 ? "" : " OR ");
                }

                whereStr += ") AND type=1";
                cursor = db.query("t_resource", null, whereStr, null, null, null, null);
                ArrayList<AlarmVoice> scanfVoices = null;
                // Every listed id must match exactly one row. For example, "3,3" returns one row
                // against two ids, so voices becomes null.
                if (cursor.moveToFirst() && cursor.getCount() == ids.length) {
                    scanfVoices = new ArrayList<AlarmVoice>();
                    do {
                        AlarmVoice mAlarmVoice = new AlarmVoice();
                        mAlarmVoice.setTitle(cursor.getString(cursor.getColumnIndex("display_name")));
                        mAlarmVoice.setText(cursor.getString(cursor.getColumnIndex("text")));
                        mAlarmVoice.setVoice_id(cursor.getInt(cursor.getColumnIndex("server_id")) + "");
                        mAlarmVoice.setFile(cursor.getString(cursor.getColumnIndex("path")));

                        scanfVoices.add(mAlarmVoice);
                    } while (cursor.moveToNext());
                    mAlarmObj.voices.clear();
                    // 按闹铃中设置的顺序排列人声
                    for (String vid : ids) {
                        for (AlarmVoice voice : scanfVoices) {
                            if (vid.equals(voice.getVoice_id() + "")) {
                                mAlarmObj.voices.add(voice);
                                break;
                            }
                        }
                    }
                } else {
                    mAlarmObj.voices = null;
                }
                cursor.close();
            }
        } else {
            cursor.close();
        }
        cursor.close();
        db.close();
        dbHepler.close();
        return mAlarmObj;
    }

    /**
     * Callbacks from this task; many come from Timer background threads, and times are in
     * milliseconds.
     */
    public interface AlarmTaskListenter {
        public void onTimeChanged(long alarmTime, long sleepTime);

        public void onTaskStop();

        public void onSleepTimerFinish();

        public void onAlarmFinish();

        public void onAlarmPlaying(AlarmObj alarmObj2);
    }
}
