/*
 * Builds and drives a five-band equalizer screen inside an effector activity. Vertical seek bars
 * set band levels on the shared EffectorManager, while a Bezier curve and a UI view redraw from
 * the bars' thumb positions. A pinch gesture rescales the dB range the bars cover. Bar position
 * and engine level convert through EQMAX and the current range width CUEQMAX, which every path
 * reads and several rewrite. The selected band lives in focusBand: focus listeners and touch
 * starts set it, and the reset, on/off and redraw code read it. The fragment also mirrors player
 * state in its play controls and title, forwards FFT data to a visualizer, and posts play history
 * when a track is prepared.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.media.effect.VisualizerEngine;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.OnSeekToListenerImp;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.SeekToMode;
import jp.valnovel.android.hsb.view.EqualizerBezierLineView;
import jp.valnovel.android.hsb.view.EqualizerLineView;
import jp.valnovel.android.hsb.view.EqualizerUIView;
import jp.valnovel.android.hsb.view.MarqueeTextView;
import jp.valnovel.android.hsb.view.VerticalProgressBar;
import jp.valnovel.android.hsb.view.VerticalSeekBar;
import jp.valnovel.android.hsb.view.VisualizerView;

/**
 * The fragment is its own ScaleGestureDetector listener for the pinch zoom, and its own touch
 * listener, which passes events to that detector. It needs a live EffectorActivity with a player
 * engine before onCreateView runs, because the constructor and the view setup both call
 * _getPlayerEngine() directly.
 */
public class EqualizerFragment extends Fragment implements OnScaleGestureListener, OnTouchListener {

	private static final String TAG = "MAT_PLAYER_EQ";
	/* **********dialog ID*********** */
	private static final int SAVE_DIALOG = 1;
	/**
	 * Seek bar maximum. Progress EQMAX / 2 (1500) is the flat, zero-gain position, so progress
	 * minus 1500 is the signed offset handed to the engine.
	 */
	private static int EQMAX = 3000;
	/**
	 * Lower bound for CUEQMAX while pinching; EQMAX doubles as the upper bound.
	 */
	private static int EQMIN = 600;
	/**
	 * Width of the level range the bars currently span. It is static, so every instance shares it.
	 * It is rewritten from the engine in the eqUiView layout pass, updateSeekBar and onScale.
	 */
	private static int CUEQMAX = 1000;

	/**
	 * Index i in this array is band number i everywhere: engine calls, Bezier points, colours and
	 * focusBand.
	 */
	int seekBarID[] = { R.id.EqualizerBand1, R.id.EqualizerBand2, R.id.EqualizerBand3, R.id.EqualizerBand4,
			R.id.EqualizerBand5 };
	/**
	 * -1 means no band is selected; the per-band reset and on/off actions do nothing in that
	 * state.
	 */
	private int focusBand = -1;
	/**
	 * Local mirror of the engine's all-band on/off state, toggled by
	 * allEqBandActiveChangeEffectListener.
	 */
	private boolean isActive = true;
	/**
	 * Loop flag for fftThread; onPause clears it so the loop ends after its current pass.
	 */
	private boolean isThread = false;
	private EqualizerBezierLineView eqBezLine = null;
	private EqualizerLineView eqLineView = null;
	private VisualizerView visualizerView = null;
	private EqualizerUIView eqUiView = null;
	private Button eqBandActive;// 各バンドのOn/OFF
	private Button eqBandReset;
	private Button eqAllBandActive;// 全バンドのOn/OFF
	private Button eqAllBandReset;
	/**
	 * Counts touch events since the last pinch; onTouch uses it to decide when to pull focus back
	 * to the equalizer container.
	 */
	int f = 0;
	private OnSeekToListenerImp mOnForwardTouchListener;
	private OnSeekToListenerImp mOnRewindTouchListener;
	private PlayerEngineListener mPlayerEngineListener;
	private Button playIv, nextIv, prevIv;
	private MarqueeTextView trackName;
	private Handler viewHandler;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_equalizer, container, false);

		Button modeButton = (Button) mView.findViewById(R.id.reverbModeButton);
		modeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (mEffectorListener != null) {
					mEffectorListener.OnSelectEffectorMode();

				}

			}
		});

		Button easyButton = (Button) mView.findViewById(R.id.EasyModeButton);
		easyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (mEffectorListener != null) {
					mEffectorListener.OnSelectEasyMode();

				}

			}
		});

		// Each control below is looked up and wired only if the layout contains it, so layouts
		// without these buttons still inflate.
		eqBandActive = (Button) mView.findViewById(R.id.EachEffectActiveButton);
		if (eqBandActive != null) {
			eqBandActive.setOnClickListener(eachEqBandActiveChangeEffectListener);
		}

		eqBandReset = (Button) mView.findViewById(R.id.EachEffectReserButton);
		if (eqBandReset != null) {
			eqBandReset.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Resetting needs a selected band. The engine level is reset, the bar is
					// recentred to 1500 (zero offset), and the curve is redrawn from the new thumb
					// position.
					if (focusBand != -1) {
						Log.d(TAG, "onDoubleTapTrackingTouch");

						EffectorManager eq = Valnovel_Test_P2.getInstance().getMyEffectorManager();
						if (eq != null) {
							eq.resetEqalizerBandLevel((short) focusBand);

							VerticalProgressBar vi = (VerticalProgressBar) mView.findViewById(seekBarID[focusBand]);
							vi.setProgress(EQMAX / 2);
						}
						updateBeizer();
					}
				}
			});
		}

		eqAllBandActive = (Button) mView.findViewById(R.id.AllEffectActiveButton);
		if (eqAllBandActive != null) {
			eqAllBandActive.setOnClickListener(allEqBandActiveChangeEffectListener);
			// Waits for the first layout so the button can take its initial look from the engine's
			// all-band state. The listener then removes itself to run only once.
			eqAllBandActive.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
							isActive = effect.isAllBandActive();
							setDrawableBandActiveView(eqAllBandActive, isActive);
							eqAllBandActive.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
		}

		eqAllBandReset = (Button) mView.findViewById(R.id.AllEffectResetButton);
		if (eqAllBandReset != null) {
			eqAllBandReset.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "onDoubleTapTrackingTouch");

					EffectorManager eq = Valnovel_Test_P2.getInstance().getMyEffectorManager();
					// Resets every band in the engine and recentres each bar. The curve is redrawn
					// after each bar, so it ends up reflecting all five.
					for (int i = 0; i < seekBarID.length; i++) {
						if (eq != null) {
							eq.resetEqalizerBandLevel((short) i);
						}
						VerticalProgressBar vi = (VerticalProgressBar) mView.findViewById(seekBarID[i]);
						vi.setProgress(EQMAX / 2);

						updateBeizer();
					}
				}
			});
		}

		// Focus on the container counts as band -1, so focusing it clears the band selection and
		// disables the per-band on/off button.
		View v = mView.findViewById(R.id.EequalizerView);
		if (v != null) {
			v.setFocusableInTouchMode(true);
			v.setFocusable(true);
			v.setOnFocusChangeListener(new FocusListener(v.getOnFocusChangeListener(), -1) {
			});
		}

		mEffectorActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		playIv = (Button) mView.findViewById(R.id.EffectPlayerPlay);
		if (playIv != null) {
			playIv.setOnClickListener(mPlayOnClickListener);
			// Picks the initial play or pause background from the engine's current playing state.
			playIv.setBackgroundResource(!mEffectorActivity._getPlayerEngine().isPlaying()
					? R.drawable.effect_play_button : R.drawable.effect_pause_button);
		}

		nextIv = (Button) mView.findViewById(R.id.EffectPlayerNext);
		if (nextIv != null) {
			nextIv.setOnTouchListener(mOnForwardTouchListener);
		}

		prevIv = (Button) mView.findViewById(R.id.EffectPlayerPrev);
		if (prevIv != null) {
			prevIv.setOnTouchListener(mOnRewindTouchListener);
		}

		trackName = (MarqueeTextView) mView.findViewById(R.id.EffectMusicTitle);
		if (trackName != null) {
			// The listener stays registered until a playlist exists. Until then it retries on
			// every later layout pass, and once the title is set it starts or clears the marquee
			// depending on whether the text overflows.
			trackName.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (mEffectorActivity._getPlayerEngine() != null) {
						if (mEffectorActivity._getPlayerEngine().getPlaylist() != null) {
							trackName.setText(mEffectorActivity._getPlayerEngine().getPlaylist().getSelectedTrack()
									.getTrack().getName());
							if (trackName.isOverText()) {
								trackName.startMarquee();
							} else {
								trackName.clearMarquee();
							}

							trackName.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		}

		eqLineView = (EqualizerLineView) mView.findViewById(R.id.EqualizerLineView);
		if (eqLineView != null) {
			// Divide point is the range width in hundredths; with CUEQMAX 1000 it is 10.
			eqLineView.setDividePoint(CUEQMAX / 100);
			eqLineView.invalidate();
		}

		// Each band gets a fixed colour. These match the active colours used for the per-band
		// on/off button, so the curve segment and the button agree.
		eqBezLine = (EqualizerBezierLineView) mView.findViewById(R.id.EequalizerBezierView);
		if (eqBezLine != null) {
			eqBezLine.setBezBandNum(seekBarID.length);

			for (int i = 0; i < seekBarID.length; i++) {
				int color = 0;

				switch (i) {
				case 0:
					color = Color.argb(255, 24, 203, 245);
					break;
				case 1:
					color = Color.argb(255, 237, 81, 114);
					break;
				case 2:
					color = Color.argb(255, 24, 163, 122);
					break;
				case 3:
					color = Color.argb(255, 160, 81, 206);
					break;
				case 4:
					color = Color.argb(255, 220, 178, 28);
					break;
				}

				eqBezLine.setColor(color, i);
			}

			// Thumb positions only exist after layout, so the first curve is built in a one-shot
			// layout callback.
			eqBezLine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					updateBeizer();
					eqBezLine.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}

		visualizerView = (VisualizerView) mView.findViewById(R.id.VisualizerView);

		eqUiView = (EqualizerUIView) mView.findViewById(R.id.EqualizerUIView);
		if (eqUiView != null) {
			eqUiView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
					if (effect != null) {
						isActive = effect.isAllBandActive();
						// The range width is the engine's max minus min. The labels show the max
						// divided by 100 with a minus sign and without. The listener is removed
						// only once an EffectorManager exists, so it retries until one does.
						CUEQMAX = effect.getEqEngine().getCurrentEQMax() - effect.getEqEngine().getCurrentEQMin();

						((TextView) mView.findViewById(R.id.EqualizerMinDBLayout))
								.setText("" + (-effect.getEqEngine().getCurrentEQMax() / 100) + "db");
						((TextView) mView.findViewById(R.id.EqualizerMaxDBLayout))
								.setText("" + (effect.getEqEngine().getCurrentEQMax() / 100) + "db");

						eqUiView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}

		scalegesture = new ScaleGestureDetector(mEffectorActivity, this);
		// One-shot layout pass that sizes every bar to EQMAX and places it at the engine's current
		// level. It then attaches a seek listener and a focus listener with the band index to each
		// bar.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
				for (int i = 0; i < seekBarID.length; i++) {
					VerticalSeekBar vSeekBar = (VerticalSeekBar) mView.findViewById(seekBarID[i]);
					if (vSeekBar != null) {
						vSeekBar.setMax(EQMAX);
						// Converts an engine level to progress as level / CUEQMAX * EQMAX + 1500.
						// With level 200 and CUEQMAX 1000, that is 0.2 * 3000 + 1500 = 2100.
						// Without an EffectorManager the bar sits at the flat 1500.
						vSeekBar.setProgress(effect != null ? (int) ((float) effect.getEqualizerBandLevel((short) i)
								/ CUEQMAX * EQMAX + EQMAX / 2) : EQMAX / 2);
						vSeekBar.setOnSeekBarChangeListener(new EqualizerSeekBar(i, new Handler()) {
						});
						vSeekBar.setFocusableInTouchMode(true);
						// The focus listener wraps any focus listener the bar already had, so that
						// behaviour still runs before the band selection changes.
						vSeekBar.setOnFocusChangeListener(new FocusListener(vSeekBar.getOnFocusChangeListener(), i) {
						});
					}

				}

				eqUiView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				setDrawableEachBandActiveView(eqBandActive, effect.isBandActive(focusBand));
			}
		});

		return mView;
	}

	/**
	 * Rebuilds the Bezier curve from the bars' current thumb points. It must run after any
	 * progress change, or the curve lags the bars. The focused bar's alpha is set to 255 if its
	 * band is active and 100 if not. Every band's active flag is copied to the curve, defaulting
	 * to active when no EffectorManager exists.
	 */
	private void updateBeizer() {

		if (eqBezLine != null) {
			EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			if (focusBand != -1) {
				VerticalSeekBar vi = (VerticalSeekBar) mView.findViewById(seekBarID[focusBand]);
				if (vi != null) {
					vi.setAlpha(effect.isBandActive(focusBand) ? 255 : 100);
				}
			}

			for (int i = 0; i < seekBarID.length; i++) {

				VerticalSeekBar seek = (VerticalSeekBar) mView.findViewById(seekBarID[i]);
				// Thumb points are in the bar's coordinates, so the curve view shares the bars'
				// layout geometry.
				Point pt = seek.getThumbPoint();
				eqBezLine.setPoint(pt.x, pt.y, i);
				eqBezLine.setActive(i, effect != null ? effect.isBandActive(i) : true);

			}

			eqBezLine.setCurrentBand(focusBand);
			eqBezLine.invalidate();
		}
	}

	public ScaleGestureDetector scalegesture;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Each event goes to the pinch detector. If a pinch was in progress before or after this
		// event, the event is consumed and the counter reset, so pinches never pull focus away.
		if (scalegesture != null) {
			boolean is = scalegesture.isInProgress();
			scalegesture.onTouchEvent(event);
			if (is || scalegesture.isInProgress()) {
				f = 0;
				return true;
			}
		}

		// Once more than three touch events have arrived with no pinch (the fifth event onward),
		// focus moves to the container, which clears focusBand via its FocusListener. The counter
		// is not reset here, so later events keep requesting focus until the next pinch.
		if (f > 3 && mView != null) {

			if (mView.findViewById(R.id.EequalizerView) != null)
				mView.findViewById(R.id.EequalizerView).requestFocus();
		}

		f++;

		return false;
	}

	/**
	 * equalizerのbandの周波数帯域を変える場合、中身を更新する
	 */
	private void updateSeekBar() {
		EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();

		// Reloads the range from the engine after a setting change and sets the engine border to
		// half of it. Labels show width / 200 either side: a width of 3000 gives -15db and 15db.
		CUEQMAX = effect.getEqEngine().getCurrentEQMax() - effect.getEqEngine().getCurrentEQMin();
		effect.setEQBorder((short) (CUEQMAX / 2));

		((TextView) mView.findViewById(R.id.EqualizerMinDBLayout)).setText("" + (-CUEQMAX / 200) + "db");
		((TextView) mView.findViewById(R.id.EqualizerMaxDBLayout)).setText("" + (CUEQMAX / 200) + "db");

		eqUiView.invalidate();

		for (int i = 0; i < seekBarID.length; i++) {
			VerticalSeekBar vSeekBar = (VerticalSeekBar) mView.findViewById(seekBarID[i]);
			if (vSeekBar != null) {
				// Same level-to-progress conversion as the initial layout pass, now using the new
				// range.
				vSeekBar.setProgress((int) ((float) effect.getEqualizerBandLevel((short) i) / CUEQMAX * EQMAX
						+ EQMAX / 2));
			}

		}

		updateBeizer();
	}

	/**
	 * フォーカスが変わった時の動作を追加する
	 */
	abstract class FocusListener implements OnFocusChangeListener {
		int focus = -1;
		OnFocusChangeListener parents = null;

		public FocusListener(OnFocusChangeListener p, int f) {
			focus = f;
			parents = p;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			if (parents != null) {
				// Chains to the listener that was on the view before, keeping its behaviour.
				parents.onFocusChange(v, hasFocus);
			}

			// Losing focus always clears the selection; gaining it selects this listener's band.
			focusBand = hasFocus ? focus : -1;

			Log.d(TAG, "focus is " + focusBand + " active " + hasFocus);

			if (focusBand == -1) {
				eqBandActive.setEnabled(false);
				eqUiView.UpdateCurrent(false, 0, 0);
			} else {
				eqBandActive.setEnabled(true);
				VerticalSeekBar vSeekBar = (VerticalSeekBar) mView.findViewById(seekBarID[focusBand]);
				// The shown level is the bar's offset from centre in hundredths, using integer
				// division: progress 2100 gives (2100 - 1500) / 100 = 6.
				eqUiView.UpdateCurrent(true, effect.getEqEngine().getBandHz((short) focusBand),
						(vSeekBar.getProgress() - EQMAX / 2) / 100);
			}

			setDrawableEachBandActiveView(eqBandActive, effect != null ? effect.isBandActive(focusBand) : true);
		}
	};

	/**
	 * equalizerのbandをClickした場合、ActiveのボタンのViewの属性を変える
	 * equalizerの表示は、DrawableEachBandActiveViewを呼び出す
	 */
	private View.OnClickListener eachEqBandActiveChangeEffectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Toggles only the focused band's active flag in the engine, then refreshes the button
			// text and colour and the curve's active flags.
			if (focusBand != -1) {
				EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
				effect.setBandActive(focusBand);
				setDrawableEachBandActiveView(eqBandActive, effect.isBandActive(focusBand));

				updateBeizer();
			}
		}
	};

	/**
	 * 全バンドのOn/OFFボタンの背景を、Activeか否かにより変える
	 * 
	 * @param active
	 *            　Activeか否
	 */
	private void setDrawableBandActiveView(View v, boolean active) {
		v.setBackgroundResource(active ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
		v.invalidate();
	}

	/**
	 * フォーカス中のバンドの色とActiveか否かにより、各バンドのOn/OFFボタンの表示を変える
	 */
	private void setDrawableEachBandActiveView(View v, boolean active) {
		// Default colour, used when no band is focused. Each band then has a bright colour when
		// active and a darker, partly transparent one when inactive.
		int color = Color.argb(204, 0, 0, 0);

		switch (focusBand) {
		case 0:
			color = active ? Color.argb(255, 24, 203, 245) : Color.argb(204, 5, 135, 178);
			break;
		case 1:
			color = active ? Color.argb(255, 237, 81, 114) : Color.argb(204, 169, 32, 48);
			break;
		case 2:
			color = active ? Color.argb(255, 24, 163, 122) : Color.argb(204, 5, 112, 71);
			break;
		case 3:
			color = active ? Color.argb(255, 160, 81, 206) : Color.argb(204, 112, 32, 139);
			break;
		case 4:
			color = active ? Color.argb(255, 220, 178, 28) : Color.argb(204, 185, 128, 9);
			break;
		}

		// With no band focused, the button is drawn at half opacity to show it has nothing to act
		// on. Its text still reflects the state it was given.
		if (focusBand == -1) {
			((Button) v).setAlpha(0.5F);
		} else {
			((Button) v).setAlpha(1.0F);
		}
		((Button) v).setText(active ? "ON" : "OFF");
		((Button) v).setTextColor(color);
		v.invalidate();
	}

	/**
	 * Span between the fingers and range width captured at pinch start. onScale scales from these
	 * fixed values, so each step is relative to the start and does not compound.
	 */
	float pinch = 0.0F;
	int pinchmax = 0;

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.d(TAG, "onScale" + detector.getCurrentSpan());
		// The new width is the start width divided by the span ratio, so spreading the fingers
		// narrows the range. Start span 200 and width 1000, now 100, gives ratio 0.5 and width
		// 2000. Now 400 gives ratio 2 and width 500, clamped up to EQMIN 600.
		float p = detector.getCurrentSpan() / pinch;
		CUEQMAX = (int) (pinchmax / p);

		if (CUEQMAX > EQMAX)
			CUEQMAX = EQMAX;
		else if (CUEQMAX < EQMIN)
			CUEQMAX = EQMIN;

		EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
		if (effect == null)
			return true;
		// The engine border is half the width, as in updateSeekBar.
		effect.setEQBorder((short) (CUEQMAX / 2));

		((TextView) mView.findViewById(R.id.EqualizerMinDBLayout)).setText("" + (-CUEQMAX / 200) + "db");
		((TextView) mView.findViewById(R.id.EqualizerMaxDBLayout)).setText("" + (CUEQMAX / 200) + "db");

		// Bars keep their positions while the range changes, so each band's level is re-sent using
		// the same progress offset and the new CUEQMAX.
		for (int i = 0; i < seekBarID.length; i++) {
			VerticalSeekBar vSeekBar = (VerticalSeekBar) mView.findViewById(seekBarID[i]);
			if (vSeekBar != null) {
				effect.setEqualizerBandLevel((short) i, (short) ((float) vSeekBar.getProgress() - EQMAX / 2),
						EQMAX, CUEQMAX);

			}

		}

		if (eqUiView != null) {
			// With no band in focus (-1) there is no band to ask the equalizer about, as in the
			// focus listener.
			if (focusBand == -1) {
				eqUiView.UpdateCurrent(false, 0, 0);
			} else {
				eqUiView.UpdateCurrent(true, effect.getEqEngine().getBandHz((short) focusBand),
						effect.getEqEngine().getBandLevel((short) focusBand) / 100);
			}
		}
		eqUiView.invalidate();

		// Keeps the grid divisions in step with the new width, in hundredths.
		if (eqLineView != null) {
			eqLineView.setDividePoint(CUEQMAX / 100);
			eqLineView.invalidate();
		}

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleBegin" + detector.getCurrentSpan());
		pinch = detector.getCurrentSpan();
		pinchmax = CUEQMAX;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleEnd" + detector.getCurrentSpan());

	}

	/**
	 * Sends the music and album ids to the music/play_music endpoint. The reply goes to a
	 * ResponseHandler that holds the requested music id.
	 */
	private void getPlayingMusic(int musicId, int albumId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("music_id", String.valueOf(musicId));
		params.put("album_id", String.valueOf(albumId));
		mEffectorActivity.getData(new ResponseHandler(musicId), "music/play_music", params, false);
	}

	class ResponseHandler implements ResponseListener {

		int musicId;

		public ResponseHandler(int musicId) {
			this.musicId = musicId;
		}

		@Override
		public void onResponse(String jsonStr) {
		}
	}

	/**
	 * Add play history
	 */
	private void normPlayHistory() {
		// Reads the selected track's id from the player engine's playlist, so a playlist with a
		// selected track must exist.
		int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack()
				.getTrack().getId();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("music_id", String.valueOf(musicId));
		mEffectorActivity.getData(new HistoryResponseHandler(), "music/add_music_play_history", params, false);
	}

	/**
	 * Sends the selected track's id under the radio_id key to the radio history endpoint.
	 */
	private void radioPlayHistory() {
		int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack()
				.getTrack().getId();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("radio_id", String.valueOf(musicId));
		mEffectorActivity.getData(new HistoryResponseHandler(), "radio/add_radio_play_history", params, false);
	}

	class HistoryResponseHandler implements ResponseListener {

		@Override
		public void onResponse(String jsonStr) {
			// A reply that fails to parse yields null and is skipped; only a STATUS_OK status is
			// logged.
			Response musicClipRes = GsonUtils.string2Obj(jsonStr, Response.class);
			if (musicClipRes != null) {
				String status = musicClipRes.getStatus();
				if (status.equals(Response.STATUS_OK)) {
					MATLog.d(Valnovel_Test_P2.TAG, "Add history successful!!");
				}
			}
		}

	}

	/**
	 * Runs when playback moves past either end of the playlist. It closes the player and reopens
	 * the screen playback came from, using values stored in DataStoreUtil.
	 */
	private void playOutOfBounds() {
		ScreenManager.getScreenManager().closePlayerActivity();

		Intent intent;
		DataStoreUtil ds = DataStoreUtil.getInstance(mEffectorActivity.getApplicationContext());
		int albumId = ds.getIntFromDb("album_id", -1);
		int type = ds.getIntFromDb("mylist_type", -1);
		// A stored album id takes priority over a stored list type. Type 0 opens the user's
		// playlist and any other type opens artist recommendations. If neither is stored, the
		// radio screen opens.
		if (albumId != -1) {// 前の画面がAlbumDetailのとき
			ScreenManager.getScreenManager().closeAblumDetailsActivity();
			intent = new Intent(mEffectorActivity, AblumDetailsActivity.class);
			intent.putExtra("albumId", albumId);
			startActivity(intent);
		} else if (type != -1) {// 前の画面がPlaylistかArtistRecommendのとき
			if (type == 0) {
				ScreenManager.getScreenManager().closeMyPlayListActivity();
				intent = new Intent(mEffectorActivity, MyPlayListActivity.class);
			} else {
				ScreenManager.getScreenManager().closeArtistRecommendActivity();
				intent = new Intent(mEffectorActivity, ArtistRecommendActivity.class);
			}
			intent.putExtra("type", type);
			startActivity(intent);
		} else {// 前の画面がMRadioのとき
			ScreenManager.getScreenManager().closeMRadioActivity();
			intent = new Intent(mEffectorActivity, MRadioActivity.class);
			startActivity(intent);
		}
		mEffectorActivity.overridePendingTransition(R.anim.right_in, R.anim.keep);
		mEffectorActivity.finish();
		// Clearing the playlist after finishing stops the next player session from resuming this
		// one.
		Valnovel_Test_P2.getInstance().getPlayerEngineInterface().openPlaylist(null);// プレイリストをリセットする
	}

	/**
	 * Fills in a duration only for a track whose duration is still 0. It looks for a track with
	 * the same stream URL in the album of the playlist's first entry. Only the first match is
	 * updated, and nothing changes if there is none.
	 */
	private void saveMusicDuration(int duration) {
		Playlist playList = mEffectorActivity._getPlayerEngine().getPlaylist();
		PlayTrack currentTrack = playList.getSelectedTrack().getTrack();
		if (currentTrack.getDuration() == 0) {
			String url = currentTrack.getStream();
			PlayAlbum album = playList.getAllTracks()[0].getAlbum();
			if (album != null && album.getTracks().length > 0) {
				PlayTrack[] tracks = album.getTracks();
				if (tracks != null && tracks.length > 0) {
					int size = tracks.length;
					for (int i = 0; i < size; i++) {
						if (tracks[i].getStream() != null && url.equals(tracks[i].getStream())) {
							MATLog.e(Valnovel_Test_P2.TAG, "+++save duration success!");
							tracks[i].setDuration(duration);
							return;
						}
					}
				}
			}
		}
	}

	public EffectorActivity mEffectorActivity;
	private EffectorListener mEffectorListener;

	public EqualizerFragment(EffectorActivity childActivity, EffectorListener parentListener) {
		mEffectorListener = parentListener;

		mEffectorActivity = childActivity;

		// Both seek listeners capture the player engine returned at construction time, so the
		// activity must already have one when the fragment is created.
		mOnForwardTouchListener = new OnSeekToListenerImp(null, mEffectorActivity._getPlayerEngine(),
				SeekToMode.EForward);
		mOnRewindTouchListener = new OnSeekToListenerImp(null, mEffectorActivity._getPlayerEngine(),
				SeekToMode.ERewind);

		// Engine callback that keeps the play button, title and visualizer in step with playback.
		// onResume registers it and onPause removes it.
		mPlayerEngineListener = new PlayerEngineListener() {

			@Override
			public void onTrackChanged(PlaylistEntry playlistEntry) {
				PlayTrack current_track = playlistEntry.getTrack();
				trackName.setText(current_track.getName());
				if (trackName.isOverText()) {
					trackName.startMarquee();
				} else {
					trackName.clearMarquee();
				}

				if (mEffectorActivity._getPlayerEngine() != null) {
					if (mEffectorActivity._getPlayerEngine().isPlaying()) {
						playIv.setBackgroundResource(R.drawable.effect_play_button);
					} else {
						playIv.setBackgroundResource(R.drawable.effect_pause_button);
					}
				}
			}

			@Override
			public void onTrackStop() {
				playIv.setBackgroundResource(R.drawable.effect_pause_button);
			}

			@Override
			public boolean onTrackStart() {
				// Each new start re-registers the FFT listener so the visualizer follows the
				// current session.
				playIv.setBackgroundResource(R.drawable.effect_pause_button);
				setupVisualizerView();
				return true;
			}

			@Override
			public void onTrackPause() {
				playIv.setBackgroundResource(R.drawable.effect_play_button);
			}

			@Override
			public void onTrackStreamError() {
				playIv.setBackgroundResource(R.drawable.effect_pause_button);
				Toast.makeText(mEffectorActivity, "onTrackStreamError", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onTrackBuffering(int percentage) {

			}

			@Override
			public void onTrackProgress(int progress) {

			}

			@Override
			public void onPlayOutOfBounds() {
				playOutOfBounds();
			}

			@Override
			public void onPrepared(int duration) {
				// Duration arrives in milliseconds and is stored in whole seconds: 185400 becomes
				// 185. A history entry is then posted to the music or radio endpoint depending on
				// the app's current model.
				int seconds = duration / 1000;
				saveMusicDuration(seconds);
				if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
					normPlayHistory();
				} else {
					radioPlayHistory();
				}
			}
		};
	}

	/**
	 * Polling loop: while isThread is set, it fills a buffer sized by the visualizer's sampling
	 * rate with FFT data once a second. The draw is posted through viewHandler, so view updates
	 * run on that handler's thread.
	 */
	Thread fftThread = new Thread() {
		byte[] fft;

		@Override
		public void run() {
			while (isThread) {
				VisualizerEngine vs = Valnovel_Test_P2.getInstance().getMyEffectorManager().getVisualizerEngine();
				if (fft == null)
					fft = new byte[vs.getSamplingRate()];

				vs.getFFT(fft);
				viewHandler.post(new Runnable() {
					@Override
					public void run() {
						visualizerView.update(fft);
					}
				});

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MATLog.i(TAG, "PlayerEQActivity.onResume");

		// The engine listener is registered here and cleared in onPause, so callbacks only reach
		// this fragment while it is resumed.
		Valnovel_Test_P2.getInstance().setPlayerEngineListener(mPlayerEngineListener);

		playIv.setBackgroundResource(
				!mEffectorActivity._getPlayerEngine().isPlaying() ? R.drawable.effect_play_button : R.drawable.effect_pause_button);
		setupVisualizerView();
	}

	@Override
	public void onPause() {
		super.onPause();
		MATLog.i(TAG, "PlayerEQActivity.onPause");

		// Stops the polling loop and drops the thread reference before detaching the engine
		// listener.
		if (isThread) {
			isThread = false;
		}

		if (fftThread != null) {
			fftThread = null;
		}

		Valnovel_Test_P2.getInstance().setPlayerEngineListener(null);

	}

	private void setupVisualizerView() {
		/*
		 * Forward the FFT data captured by the visualizer engine to the view.
		 */
		if (visualizerView != null) {

			EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			if (effect != null) {
				effect.getVisualizerEngine().setDataCaptureListener(new OnDataCaptureListener() {
					// Waveform captures are ignored; only FFT bytes reach the view, along with the
					// engine's sampling rate.
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					}

					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
						visualizerView.update(bytes);
					}
				}, false, true);

				visualizerView.setSamplingRate(effect.getVisualizerEngine().getSamplingRate());
			}
		}
	}

	/**
	 * equalizerの各bandのSeekBarの操作を、Equalizerに反映する
	 */
	abstract class EqualizerSeekBar implements VerticalSeekBar.OnSeekBarChangeListener {
		int mBand = 0;
		Handler mHandler = null;

		public EqualizerSeekBar(int band, Handler h) {
			mBand = band;
			mHandler = h;
		}

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags are applied. Programmatic setProgress calls from resets and range
			// updates must not write back to the engine.
			if (fromUser) {
				if (Valnovel_Test_P2.getInstance().getMyEffectorManager() == null) {
					return;
				}

				EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
				if (effect != null) {
					// Sends the offset from centre (progress - 1500) with both scales, so the
					// engine maps it into the current range, then sets the preset to -2. The
					// redraw is posted to the handler instead of running inside the drag callback.
					effect.setEqualizerBandLevel((short) mBand, (short) ((float) progress - EQMAX / 2), EQMAX,
							CUEQMAX);
					effect.setPreset((short) -2);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
							updateBeizer();

							if (eqUiView != null) {
								eqUiView.UpdateCurrent(true, effect.getEqEngine().getBandHz((short) mBand),
										effect.getEqEngine().getBandLevel((short) mBand) / 100);
							}
						}
					});
				}
			}
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			// Selecting the band and requesting focus makes the FocusListener enable the on/off
			// button for this band.
			focusBand = mBand;
			seekBar.requestFocus();
		}

		@Override
		public void onDoubleTapTrackingTouch(VerticalSeekBar seekBar) {
			Log.d(TAG, "onDoubleTapTrackingTouch");

			EffectorManager eq = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			if (eq != null) {
				// Double tap resets the engine level and recentres the bar at the flat position.
				eq.resetEqalizerBandLevel((short) mBand);
			}

			seekBar.setProgress(EQMAX / 2);

			updateBeizer();
		}

	}

	/**
	 * Applies the equalizer setting selected by the given message.
	 */
	private class MenuMessage implements Messageable {

		public void sendMessage(int messsage) {
			EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			Log.d(TAG, effect.getCurrentEffectorEQSettingString());
			effect.setEffectorSetting((String) effect.getEqSettingName().get(messsage));
			updateSeekBar();
		}
	}

	private View.OnClickListener allEqBandActiveChangeEffectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Flips the local all-band flag and pushes it to the engine, the button and the curve.
			// The engine's overall effect state is then recomputed from checkAllEffectActive.
			isActive = isActive ? false : true;

			EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
			effect.setAllBandActive(isActive);
			setDrawableBandActiveView(v, isActive);

			eqBezLine.setAllActive(isActive);

			effect.setAllEffectActive(effect.checkAllEffectActive());

			updateBeizer();
		}
	};

	private View.OnClickListener mPlayOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles playback based on the engine's current state and pauses or plays the effect
			// manager's cheer along with it.
			if (mEffectorActivity._getPlayerEngine().isPlaying()) {
				mEffectorActivity._getPlayerEngine().pause();

				EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
				effect.pauseCheer();
			} else {
				mEffectorActivity._getPlayerEngine().play(false);

				EffectorManager effect = Valnovel_Test_P2.getInstance().getMyEffectorManager();
				effect.playCheer();
			}
		}

	};
	private Button nextEq;
	private Button prevEq;

}
