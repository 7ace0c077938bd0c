/*
 * Plays a flame animation from a 4x4 sprite sheet of 512 px frames, stretched to the screen width.
 * A background thread posts a redraw message every 30 ms to a main-thread Handler, which
 * invalidates the view, and each onDraw advances one frame. startAnimation starts the thread, and
 * destroy stops it and recycles the bitmap.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.MATBitmapFactory;

public class FireAnimationView extends View {

	private int counter = 0;
	private Thread thread;
	private Bitmap fire_bitmap;
	private Handler myHandler;
	private boolean flag;

	private final int MSG_REDRAW = 0x00FF0000;
	private final int CELL_WIDTH = 512; // 1コマ分のデータのサイズ
	private final int ROW = 4; // 列数
	private final int SLEEP_TIME = 30;
	/**
	 * bottom starts at 0, and onDraw sets it to the canvas height on the first draw.
	 */
	private Rect dst = new Rect(0, 0, MATConfig.SCREEN_WIDTH, 0);
	private Rect src = new Rect();

	public FireAnimationView(Context context ,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}



	/**
	 * 初期化処理
	 * 
	 * @param context
	 */
	private void init(Context context) {
		fire_bitmap = MATBitmapFactory.getBitmap(context, R.drawable.animated_flame_packed);
		myHandler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				// メッセージを受け取り、画面を再描画
				if (msg.what == MSG_REDRAW) {
					// invalidate runs here on the main looper, not on the timer thread.
					invalidate();
				} 
				super.handleMessage(msg);
			}
		};
		
		// 再描画をさせるスレッド
		thread = new Thread() {
			public void run() {

				while (flag) {
					myHandler.sendEmptyMessage(MSG_REDRAW);

					try {
						Thread.sleep(SLEEP_TIME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	public void startAnimation(){
		if(thread != null){
			flag = true;
			thread.start();
		}
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		calculatePosition();
		if(dst.bottom == 0){
			dst.bottom = canvas.getHeight();
		}
		canvas.drawBitmap(fire_bitmap, src, dst, null);

		super.onDraw(canvas);
	}

	/**
	 * srcにアニメーションのビットマップにおける座標を計算して設定する
	 */
	private void calculatePosition() {
		// Example: counter 6 gives column 2 and row 1, so src is (1024, 512)-(1536, 1024). After
		// frame 15 the counter wraps back to 0.
		src.left = (counter % ROW) * CELL_WIDTH;
		src.top = (counter / ROW) * CELL_WIDTH;
		src.right = src.left + CELL_WIDTH;
		src.bottom = src.top + CELL_WIDTH;

		counter = ++counter >= ROW * ROW ? 0 : counter;
	}
	
	public void destroy(){
		// Clearing thread makes any later startAnimation call do nothing. The view must not be
		// drawn after this, because drawing a recycled bitmap throws.
		flag = false;
		thread = null;
		if(fire_bitmap != null && !fire_bitmap.isRecycled()){
			fire_bitmap.recycle();
		}
	}
}
