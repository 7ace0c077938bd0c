/*
 * Plays a looping crowd-noise clip alongside the track returned by Valnovel_Test_P2 and shapes its
 * loudness with a fade state machine driven by the track's playback position. startCheer creates
 * or reuses a MediaPlayer for the chosen raw resource and schedules SeekRunner every 100 ms on a
 * single-thread executor. Each tick reads the track's position and duration, advances fadeState
 * and currentVolume, then pushes currentVolume times the overall volume through setVolume. The
 * player and fade state are static, so all instances share them, while pause and isActive belong
 * to the instance whose runner reads them; the runner, startCheer and clear lock on the class
 * object.
 */
package jp.valnovel.android.hsb.media.effect;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;

public class CheerEngine {
	/**
	 * 音量変更スレッド用.100msec周期で処理をする
	 */
	private static final int THREAD_RUNNING_INTERVAL = 100;

	/**
	 * Only one executor at a time: startCheer shuts down any previous one before scheduling a new
	 * runner.
	 */
	private static ScheduledExecutorService scheduledEx = null;

	/**
	 * A tick at track position 500 ms or less starts a fade-in, provided fadeState is Idle or the
	 * last fade-in was the end-of-track one.
	 */
	private static final int CHEER_START = 500; //msec。この時間以内に曲頭付近（=fresh)として判定する
	/**
	 * Measured back from the track duration: with a 200000 ms track, the end fade-in can start
	 * from 193000 ms.
	 */
	private static final int CHEER_END = 7000; //msec。この時間以内に曲終わり付近（＝終わりに近づいている）として判定する

	private static final float CHEER_MAX_VOL = 1.0f; //この値を超えないように調整

	/**
	 * Cheerの音量最小値。通常時はこちらを使う
	 */
	private static final float CHEER_MIN_VOL = 0.25f;
	/**
	 * Floor used instead of CHEER_MIN_VOL after an end-of-track fade-in, both in Idle and in
	 * EndStartConnection.
	 */
	private static final float CHEER_END_MIN_VOL = 0.6f;
	/**
	 * Base step per 100 ms tick; states scale it: FadeIn ×3 = 0.1125, Peek ×0.6 = 0.0225,
	 * FadeOutStart ×0.8 = 0.03.
	 */
	private static final float CHEER_FEED_VAL = 0.0375f;
	private static final float CHEER_PADDING = (float)1.0E-10;

	/**
	 * Cheer音量のフェード状態
	 */
	enum FadeState {
		Idle,
		FadeInStart,
		FadeIn,
		Peek,
		FadeOutStart,
		FadeOutStartIdle,
		FadeOut,
		EndStartConnection
	}

	/**
	 * 現在のPlayData
	 */
	private static int playData = R.raw.audience_arena30sec;
	/**
	 * Compared with playData in startCheer: when they are equal and a player exists, the player is
	 * kept rather than rebuilt.
	 */
	private static int prevData = 0;
	private static MediaPlayer mediaPlayer = null;

	/**
	 * Fade gain in 0..1 computed by the runner; what the player hears is this multiplied by
	 * volume.
	 */
	private static float currentVolume = 0.0f;
	private static float volume = 0.0f; // cheer overall volume

	private static boolean isCheerPlaying = false;
	private static FadeState fadeState = FadeState.Idle;
	/**
	 * Counts completed 3-second rounds in FadeOutStart, and marks which of two stages FadeOut is
	 * in.
	 */
	private static int fadeCount = 0;
	/**
	 * Set on entry to each fading state; Idle reuses whatever value the last state left.
	 */
	private static float fadeSpeed = 0.0f;
	/**
	 * Track position in ms when the current state was entered; every state duration is measured as
	 * current - stateTime.
	 */
	private static float stateTime = 0.0f;
	/**
	 * True when the fade-in began near the end of the track; it shortens Peek, routes to
	 * EndStartConnection and raises the Idle floor to 0.6.
	 */
	private static boolean isEnd = false;  // for fade in,out control.
	/**
	 * False means the next tick is the first in its state and runs that state's entry setup;
	 * transitions set it back to false.
	 */
	private static boolean isStateFirst = false;
	/**
	 * Set by EndStartConnection so the next FadeInStart caps at 0.7 instead of 0.5; cleared when
	 * FadeIn is entered.
	 */
	private static boolean isConnect = false;

	private boolean pause = false;

	/**
	 * ボタンが押されているかを示す。押されているかを基準にCheer音声を再生する
	 */
	private boolean isActive = false;

	class SeekRunner implements Runnable {
		private String name;

		public SeekRunner(String name) {
			this.name = name;
		}

		int cheerStartTime = -1;
		boolean isLast = false;

		@Override
		public void run() {
			// Shares the class lock with startCheer and clear, so the player cannot be released
			// halfway through a tick.
			synchronized (CheerEngine.class) {

			if (!pause) {

				if (mediaPlayer != null) {
					// Restarts a player that was paused by stop(); if the track is in its first
					// second, the gain is zeroed so the cheer comes back silent.
					if (mediaPlayer.isPlaying() == false) {
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
						if (Valnovel_Test_P2.getInstance().getmCurrentMedia() != null
								&& Valnovel_Test_P2.getInstance().getmCurrentMedia().isPlaying()) {
							if (Valnovel_Test_P2.getInstance().getmCurrentMedia().getCurrentPosition() < 1000) {
								currentVolume = 0.0f;
							}
						}
					}
				}


				// Without the button held, the gain is forced to 0 every tick but fadeState is
				// left as it is.
				if (isActive == false) {
					// ボタンが押されていなければ音量を0にする
					currentVolume = 0.0f;
					isCheerPlaying = false;
				} else if (Valnovel_Test_P2.getInstance().getmCurrentMedia() != null) {
					// ボタンが押されているので.以下の状態遷移する

					// 曲の再生位置からフェード開始を判定する
					int current = Valnovel_Test_P2.getInstance().getmCurrentMedia().getCurrentPosition();
					int max = Valnovel_Test_P2.getInstance().getmCurrentMedia().getDuration();
					// The isEnd test lets a track that loops back to its start re-trigger after an
					// end fade; the near-end trigger fires only from Idle and only once, because
					// it sets isEnd.
					if (current <= CHEER_START
							&& (fadeState == FadeState.Idle || isEnd == true)) {
						fadeState = FadeState.FadeInStart;
						isEnd = false;
						stateTime = 0;
					} else if (current >= max - CHEER_END
							&& fadeState == FadeState.Idle && isEnd == false) {

						fadeState = FadeState.FadeInStart;
						isEnd = true;
						stateTime = 0;
					}

					if (isActive == false || pause == true) {
						currentVolume = 0.0f;
					} else {
						int sign = 0;
						float goal = 0;
						switch (fadeState) {
						case Idle:
							if (isEnd) {
								goal = CHEER_END_MIN_VOL;
							} else {
								goal = CHEER_MIN_VOL;
							}

							// Gives +1 or -1 toward goal; when currentVolume equals goal, 0/0 is
							// NaN and the int cast gives 0, which lands in the snap branch.
							// Example: gain 0.5, goal 0.25, speed 0.0375 gives sign -1 and 0.4625.
							sign = fadeSpeed == 0 ? 0 : (int) ((goal - currentVolume) / Math.abs(currentVolume - goal));
							currentVolume += sign * fadeSpeed;

							if (sign > 0) {
								if (currentVolume > goal) {
									currentVolume = goal;
								}
							} else if (sign < 0) {
								if (currentVolume < goal) {
									currentVolume = goal;
								}
							} else {
								// fadeSpeedがないときとかにくるから。。。
								currentVolume = isEnd ? CHEER_END_MIN_VOL
										: CHEER_MIN_VOL;
							}
							break;
						case FadeInStart:
							if (isStateFirst == false) {
								isStateFirst = true;
								stateTime = current;
								fadeSpeed = CHEER_FEED_VAL;
							}

							// Both values are milliseconds, so this passes on the first tick after
							// entry on which the track position has moved forward.
							if (current - stateTime >= 0.5f) {

								fadeState = FadeState.FadeIn;
								isStateFirst = false;
								isConnect = false;
								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
							} else {
								currentVolume += fadeSpeed;
								if (currentVolume > (isConnect ? 0.7 : 0.5)) {
									currentVolume = isConnect ? 0.7f : 0.5f;
								}
							}
							break;
						case FadeIn:
							if (isStateFirst == false) {
								isStateFirst = true;
								stateTime = current;
								fadeSpeed = CHEER_FEED_VAL * 3.0f;
							}

							// Measured in track time; at 0.1125 per tick the gain climbs from 0.5
							// to the 0.95 cap in 4 ticks.
							if (current - stateTime >= 1000.0f * 1.5f) { // 1.5秒後

								fadeState = FadeState.Peek;
								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
								isStateFirst = false;
							} else {
								currentVolume += fadeSpeed;
								if (currentVolume > 0.95f) {
									currentVolume = 0.95f;
								}
							}

							break;
						case Peek:

							if (isStateFirst == false) {
								isStateFirst = true;
								stateTime = current;
								fadeSpeed = CHEER_FEED_VAL * 0.6f;
							}

							// Lasts 2000 ms, or 1150 ms after an end-of-track fade-in, while the
							// gain decays 0.0225 per tick toward a 0.9 floor.
							if (current - stateTime >= (isEnd ? 2000 * 0.575 : 2000)) {

								fadeState = isEnd ? FadeState.EndStartConnection
										: FadeState.FadeOutStart;
								isStateFirst = false;
								fadeCount = 0;
								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
							} else {
								currentVolume -= fadeSpeed;
								if (currentVolume < CHEER_MAX_VOL * 0.9f) {
									currentVolume = CHEER_MAX_VOL * 0.9f;
								}
							}

							break;
						case FadeOutStart:
							if (isStateFirst == false) {
								isStateFirst = true;
								stateTime = current;
								fadeSpeed = CHEER_FEED_VAL * 0.8f;
							}

							if (current - stateTime >= 3000.0f) { // 3秒後

								// Two 3-second rounds before FadeOut; the floor is 0.8 - 0.1 ×
								// (fadeCount + 1), so 0.7 in the first round and 0.6 in the
								// second.
								fadeCount = fadeCount + 1;
								if (fadeCount >= 2) {
									fadeState = FadeState.FadeOut;
									fadeCount = 0;
								} else {
									fadeState = FadeState.FadeOutStart;
								}

								isStateFirst = false;
								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
							} else {
								currentVolume -= fadeSpeed;
								if (currentVolume < (CHEER_MAX_VOL * 0.8f
										- 0.1f * (fadeCount + 1))) {
									currentVolume = CHEER_MAX_VOL * 0.8f - 0.1f
											* (fadeCount + 1);
								}
							}

							break;

						case FadeOut:

							if (isStateFirst == false) {
								isStateFirst = true;
								stateTime = current;
								// fadeCount is zeroed before fadeSpeed is computed, so the step is
								// 0.00625 and stays so while fadeCount later becomes 1.
								fadeCount = 0;
								fadeSpeed = 0.00625f
										* (fadeCount * 2 + 1);
							}

							// First stage: once the gain drops below 0.45, fadeCount moves to 1 on
							// a tick with no decrement; the second stage ends in Idle once the
							// 0.25 floor is reached.
							if (fadeCount == 0 && currentVolume < 0.45f) {
								fadeCount = fadeCount + 1;
								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
							} else if (fadeCount == 1
									&& currentVolume <= CHEER_MIN_VOL) {

								Log.d("CHEER", "max: " + max + "  current: "
										+ current + "  current: " + currentVolume
										+ " state:" + fadeState);
								fadeState = FadeState.Idle;
								isStateFirst = false;
								stateTime = 0;
							} else {
								currentVolume -= fadeSpeed;
								if (currentVolume < CHEER_MIN_VOL * 1.0f) {
									currentVolume = CHEER_MIN_VOL * 1.0f;
								}
							}

							break;

						case EndStartConnection:
							if (isStateFirst == false) {
								isStateFirst = true;
								isConnect = true;
							}

							// Steps down 0.0375 per tick to 0.6, then goes Idle with isEnd still
							// true, so Idle holds 0.6 until the track restarts and fades in again
							// with the 0.7 cap.
							if (currentVolume <= 0.6f) {
								fadeState = FadeState.Idle;
								isStateFirst = false;
								stateTime = 0;
								currentVolume = 0.6f;
							} else {
								currentVolume -= 0.0375f;
								if (currentVolume < 0.6f)
									currentVolume = 0.6f;
							}

							break;
						// FadeOutStartIdle has no case of its own and reaches this reset to Idle.
						default:
							fadeState = FadeState.Idle;
							isStateFirst = false;
							break;
						}
						Log.d("CHEER", "max: " + max + "  current: " + current
								+ "  current: " + currentVolume + " state:"
								+ fadeState);
					}

					// ２重チェック
					if (currentVolume > CHEER_MAX_VOL) {
						currentVolume = CHEER_MAX_VOL;
					} else if (currentVolume < 0) {
						currentVolume = 0.0f;
					}

				}
				// Runs on every unpaused tick, even when no track is present, so any change to
				// currentVolume reaches the player within 100 ms.
				setVolume(CheerEngine.volume);
			}
			}
		}
	};

	/**
	 * CheerのPlayDataを設定する
	 */
	public void setPlayData(int s) {
		// The next startCheer then sees prevData differ from playData and rebuilds the player for
		// the new resource.
		prevData = playData;
		playData = s;
	}

	/**
	 * Cheer全体の音量を設定し、現在のフェード音量に掛けてプレイヤーへ反映する
	 */
	public void setVolume(float v) {
		// Stored even with no player, so a player created later by startCheer picks it up.
		volume = v;

		if (mediaPlayer != null) {

			float vol = currentVolume * volume;

			mediaPlayer.setVolume(vol, vol);

		}
	}

	public float getVolume() {
		return volume;
	}

	/**
	 * After this the player is null, and a new one is built by startCheer.
	 */
	public void clear() {
		synchronized (CheerEngine.class) {
		stop();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			// The player keeps its old volume until the next setVolume call or runner tick applies
			// the zero gain.
			currentVolume = 0;
		}
	}

	public void pause() {
		// The runner skips its whole body while this is set, so it won't restart the player;
		// startCheer's resume branch clears it.
		pause = true;
		isCheerPlaying = false;
		if (mediaPlayer != null){
			mediaPlayer.pause();
		}
	}

	public void startCheer(Context context) {
		synchronized (CheerEngine.class) {
		try {

			if (scheduledEx != null) {
				scheduledEx.shutdown();
				scheduledEx = null;
			}

			scheduledEx = Executors.newSingleThreadScheduledExecutor();
			// Scheduled while this thread holds the class lock, so the first tick waits until
			// startCheer returns.
			scheduledEx.scheduleAtFixedRate(new SeekRunner("seek task"), 0,
					THREAD_RUNNING_INTERVAL, TimeUnit.MILLISECONDS);

			if (pause == false) {
				// Same resource and an existing player: keep it playing and only reset the fade
				// machine to Idle.
				if (prevData == playData && mediaPlayer != null) {
					// 現在playDataがnull以外で、同じのが設定されているときはなにもしない
					if (fadeState != FadeState.Idle) {
						fadeState = FadeState.Idle;
						isStateFirst = true;
						stateTime = 0;
						isEnd = false; // force for restart
					}
				} else {
					// playDataの状態に変化があったとき

					prevData = playData;
					if (mediaPlayer != null) {
						currentVolume = 0.0f;
						// The class lock is reentrant, so calling clear here while holding it does
						// not block.
						clear();
					}

					if (prevData != playData) {
						isCheerPlaying = true;
					}

					String path = "android.resource://"
							+ context.getPackageName() + "/" + playData;

					// create returns a player that is already prepared, so start can be called
					// straight away.
					mediaPlayer = MediaPlayer.create(context, Uri.parse(path));

					mediaPlayer.setLooping(true);
					setVolume(volume);
					mediaPlayer.start();

					if (fadeState != FadeState.Idle) {
						fadeState = FadeState.Idle;
						isStateFirst = true;
						stateTime = 0;
						isEnd = false; // force for restart
					}
				}
			} else {
				// Resume path: pause is cleared only if a player exists; otherwise it stays set
				// and the runner stays idle.
				if (mediaPlayer != null) {
					pause = false;

					mediaPlayer.setLooping(true);
					setVolume(volume);
					mediaPlayer.start();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		}
	}

	public void setActive(boolean isAct) {
		isActive = isAct;
		// Sets the per-instance flag that each runner tick checks to decide whether the cheer is
		// audible.
		isCheerPlaying = isActive;
	}

	public boolean getActive() {
		return isActive;
	}

}
