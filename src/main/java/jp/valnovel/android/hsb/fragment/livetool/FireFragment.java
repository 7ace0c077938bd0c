/*
 * Runs a fire tool screen that combines the camera flash as a torch, a background cycling through
 * nine image frames, a color panel that changes on tap, and a FireAnimationView. onCreateView
 * builds a main-looper handler, then init loads the frames on a worker thread, prepares the frame
 * thread and opens the camera, and finally a non-cancelable dialog gates the start. Tapping the
 * dialog text lights the torch and starts the frame thread and the fire animation. onPause
 * releases the camera and onResume reopens it, restarting the preview only if the light had been
 * started.
 */
package jp.valnovel.android.hsb.fragment.livetool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.FireAnimationView;
import jp.valnovel.android.hsb.view.PromptInfoWindow;

/**
 * Fire tool fragment
 *
 */
@Deprecated
public class FireFragment extends BaseFragment {

	private BaseActivity mActivity = null;
	private View mContextView = null;
	private Camera mCamera = null;
	/**
	 * Remembers that the dialog started the light, so onResume can restart the preview after
	 * onPause released the camera.
	 */
	private boolean lightOn = false;
	private View mScreenColorView = null;
	/**
	 * Tap palette; the first tap shows entry 1 rather than 0, and the twelfth tap wraps colorIndex
	 * from 12 back to 0.
	 */
	private final String[] COLOR_LIST = { "#11fd38", "#1fb137", "#f3850e",
			"#f30edb", "#7f0ef3", "#0ef0f3", "#dbf30e", "#8af30e", "#0ef3a0",
			"#ebf5f1", "#f92313", "#f913aa" };
	private int colorIndex = 0;
	private SurfaceView mSurfaceView = null;
	/**
	 * Loop condition of animationThread; it must be true before start, and clearing it ends the
	 * loop after the current sleep.
	 */
	private boolean thread_flag = false;
	private Thread animationThread;
	private final int[] bgs = new int[] { R.drawable.valnovel_shake_bg_ani01,
			R.drawable.valnovel_shake_bg_ani02, R.drawable.valnovel_shake_bg_ani03,
			R.drawable.valnovel_shake_bg_ani04, R.drawable.valnovel_shake_bg_ani05,
			R.drawable.valnovel_shake_bg_ani06, R.drawable.valnovel_shake_bg_ani07,
			R.drawable.valnovel_shake_bg_ani08, R.drawable.valnovel_shake_bg_ani09, };
	/**
	 * Filled slot by slot on the loader thread and read by the main-thread handler, so entries
	 * stay null until their frame is decoded.
	 */
	private final Bitmap[] bg_bms = new Bitmap[bgs.length];
	/**
	 * Index of the frame to draw; animationThread writes it and the handler reads it.
	 */
	private int counter_bg = 0;
	private Handler myHandler = null;
	private final int MSG_REDRAW_BG = 0xFF00;

	public FireFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.lt_fire_fragment_layout, container, false);

		TouchDismissUtil.dismissTouchEvent(mContextView);

		// Bound to the main looper so worker threads can ask for a redraw; each MSG_REDRAW_BG
		// message paints frame counter_bg as the view background.
		myHandler = new Handler(mActivity.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_REDRAW_BG) {
					mContextView.setBackgroundDrawable(new BitmapDrawable(
							bg_bms[counter_bg]));
				}
			};
		};

		init();

		showConfirmDialog();

		return mContextView;
	}

	private void init() {

		new Thread() {
			@Override
			public void run() {
				// Once frame 0 exists, every later load also posts a redraw, so the first frame
				// appears before all nine are decoded.
				for (int i = 0; i < bgs.length; i++) {
					bg_bms[i] = MATBitmapFactory.getBitmap(mActivity, bgs[i]);
					if (bg_bms[0] != null) {
						myHandler.sendEmptyMessage(MSG_REDRAW_BG);
					}
				}

			}

		}.start();

		mContextView.findViewById(R.id.btn_back)
				.setOnClickListener(clickListener);
		mSurfaceView = (SurfaceView) mContextView
				.findViewById(R.id.lt_sv_flashlight);
		mScreenColorView = (View) mContextView
				.findViewById(R.id.lt_fire_screen_color);
		mScreenColorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex++;
				if (colorIndex >= COLOR_LIST.length) {
					colorIndex = 0;
				}
				v.setBackgroundColor(Color.parseColor(COLOR_LIST[colorIndex]));
			}

		});

		// Every 90 ms advances the frame, wrapping from 8 to 0, and posts a redraw, giving about
		// 11 frames per second; it is only created here and is started from the dialog.
		animationThread = new Thread() {
			public void run() {
				while (thread_flag) {
					counter_bg++;
					counter_bg = counter_bg >= bg_bms.length ? 0 : counter_bg;
					myHandler.sendEmptyMessage(MSG_REDRAW_BG);
					try {
						Thread.sleep(90);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Opens the camera at once, so it is held while the confirm dialog is showing.
		initLight();
	}

	private void initLight() {
		// 初始化surfaceview
		SurfaceHolder mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The preview is attached only when a camera is open; onResume handles the case
				// where the surface already exists.
				if (mCamera == null) {
					return;
				}
				try {
					mCamera.setPreviewDisplay(holder);
				} catch (IOException ignored) {
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}
		});
		// Push-buffer surfaces are what older platform versions need for a camera preview.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		openCamera();
	}

	/**
	 * Opens the camera in torch mode; the light turns on only when turnOnLight starts the
	 * preview.
	 */
	private void openCamera() {
		mCamera = Camera.open();
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters != null) {
			parameters.setFlashMode("torch");
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Requires openCamera to have run; torch mode is already set, so starting the preview lights
	 * the flash.
	 */
	private void turnOnLight() {
		lightOn = true;
		mCamera.startPreview();
	}

	/**
	 * Sets flash off before stopping and releasing; nulling mCamera makes repeat calls do nothing
	 * and tells onResume to reopen.
	 */
	public void turnLightOff() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode("off");
			mCamera.setParameters(parameters);
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		turnLightOff();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Attaches the current surface only if it is valid, otherwise surfaceCreated attaches it
		// later.
		if (mCamera == null) {
			openCamera();
			SurfaceHolder holder = mSurfaceView.getHolder();
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				try {
					mCamera.setPreviewDisplay(holder);
				} catch (IOException ignored) {
				}
			}
			if (lightOn) {
				mCamera.startPreview();
			}
		}
	}

	private void showConfirmDialog() {
		final PromptInfoWindow<String> confirmDialog = new PromptInfoWindow<String>(
				mActivity).init(R.layout.dialog_fire_fg_confirm);
		confirmDialog.setCancelable(false);
		confirmDialog.show();

		confirmDialog
				.setPromptInfoListener(
						new PromptInfoWindow.PromptInfoListener<String>() {

							@Override
							public void onPromptInfoWindowClosed(
									View eventView, String... params) {
								// Close returns to the previous screen and re-enables the fire
								// entry of LiveToolTopFragment.
								if (eventView != null
										&& eventView.getId() == R.id.close_btn) {
									((MainActivity) getActivity()).back();
									LiveToolTopFragment.enable = true;
								}
							}
						}, new String[0]);

		confirmDialog.findViewById(R.id.tv_dialog_fire).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						LiveToolTopFragment.enable = true;

						// Posting runs the start after the dismissal is handled; thread_flag is
						// set before start so the loop does not exit on its first check.
						mActivity.getHandler().post(new Runnable() {

							@Override
							public void run() {
								turnOnLight();
								thread_flag = true;
								animationThread.start();
								((FireAnimationView) mContextView
										.findViewById(R.id.fireAnimationView1))
										.startAnimation();
							}
						});
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The background is cleared before recycling so the view never draws a recycled bitmap.
		thread_flag = false;
		animationThread = null;
		mContextView.setBackgroundDrawable(null);
		for (int i = bg_bms.length - 1; i >= 0; i--) {
			if (bg_bms[i] != null && !bg_bms[i].isRecycled()) {
				bg_bms[i].recycle();
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			// Stops the fire animation before leaving the screen.
			case R.id.btn_back:
				((FireAnimationView) mContextView
						.findViewById(R.id.fireAnimationView1)).destroy();
				((MainActivity) getActivity()).back();
				break;

			default:
				break;
			}

		}
	};
}
