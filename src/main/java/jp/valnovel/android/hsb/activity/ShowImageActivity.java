/*
 * Shows one photobook image full screen, with drag, pinch zoom, tap to close and swipe to a
 * neighbouring image. onCreate builds a matrix-scaled ImageView, loads the intent's imgURL through
 * the inner listener, and requests the photobook detail through DataLoader. The inner listener
 * sets bitmap, frame and viewSize and fits the image to the screen. The handler parses the reply
 * into photobookDetail and prefetches the current, previous and next images through this
 * activity's own ImageLoadingListener methods. onTouch rebuilds matrix from startmatrix, and the
 * result is applied only if matrixCheckScale accepts it, after matrixCorrect pulls the edges back.
 * Until the first image has loaded, bitmap is null, so no gesture changes the display.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.PhotoBookItemDetail;
import jp.valnovel.android.hsb.response.PhotoBookDetailResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;

public class ShowImageActivity extends BaseActivity implements View.OnTouchListener ,ImageLoadingListener{

	private ImageView imageView = null;
	/**
	 * This is the working matrix for the current gesture. It reaches the view only when the scale
	 * check passes.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * This holds a snapshot of the view's matrix taken when the first or second finger goes down.
	 * Each move starts again from it, so offsets and scales are totals since that moment rather
	 * than accumulated steps.
	 */
	private Matrix startmatrix = new Matrix();
	/**
	 * 0 means no gesture and 1 means a one-finger drag. Otherwise it holds the pointer count at
	 * the last extra finger down, and only 2 pinches; three or more fingers make move events do
	 * nothing.
	 */
	private int mode = 0;
	private boolean  next = false ; 
	private boolean isLoadCompleted = false;
	/**
	 * This is the width and height of the visible window frame, filled when the first image loads.
	 */
	private Point viewSize = new Point();
	/**
	 * The first finger's down position, used for the drag offset and the tap test.
	 */
	private PointF point;
	/**
	 * The finger spacing when the pinch began, used as the divisor for the scale.
	 */
	private float distance;
	/**
	 * The x position at which matrixCorrect first had to pull the image back horizontally. 0 means
	 * this has not happened, and a swipe is measured from this point.
	 */
	private float dragX = 0.0f;
	/**
	 * This stays null until the first image loads.
	 */
	protected Rect frame;
	/**
	 * Holds bitmaps keyed by URL, filled on each completed load and emptied on every detail
	 * response.
	 */
	private Map<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
	
	/**
	 * This stays null until a successful detail response arrives, so swipes are ignored before
	 * then.
	 */
	private PhotoBookItemDetail photobookDetail;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isLoadCompleted = false;
	
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				 ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));				
		layout.setGravity(Gravity.CENTER);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				 ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		imageView.setScaleType(ImageView.ScaleType.MATRIX);	
		layout.addView(imageView);
		
		imageView.setOnTouchListener(this);
		
		setContentView(layout);
		
		// This first load goes through the inner listener, which performs the fit-to-screen and
		// sets bitmap.
		ImageLoader.getInstance().loadImage(getIntent().getStringExtra("imgURL"), listener);
		
		// If the intent has no photobookId, the request uses 0.
		sendRequest(getUserTokenInfo() + "&artist_id=" + MATConfig.ARTIST_ID
				+ "&photobook_id=" + getIntent().getIntExtra("photobookId", 0));
	}
	
	
	private void sendRequest(String params) {
		DataLoader dataLoader = new DataLoader(this, MATConfig.PHOTOBOOK_DETAIL,
				handler);
		dataLoader.execute(params);
	}
	
	/**
	 * Only MSG_SUCCESS with a non-empty payload is parsed; every other message is ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MATConfig.MSG_SUCCESS:
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseResult(msg.obj.toString());
				}
				break;

			}
		}

	};
	
	private void parseResult(String result) {
		if (result != null) {
			PhotoBookDetailResponse res = GsonUtils.string2Obj(result,
					PhotoBookDetailResponse.class);
			// Only a reply whose status equals STATUS_OK replaces photobookDetail.
			if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
				photobookDetail = res.getPhotoBookDetail();
				imageMap.clear();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.fire_icon)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new SimpleBitmapDisplayer())
					.build();
				// These loads report to this activity's own listener methods, not the inner
				// listener, so they never refit the matrix. Previous and next are fetched only
				// when present.
				ImageLoader.getInstance().loadImage(photobookDetail.getCurrentPhotoBookItemDetail().getImage_url(), options, this);
				if (photobookDetail.getPreviousPhotoBookItemDetail() != null) {
					ImageLoader.getInstance().loadImage(photobookDetail.getPreviousPhotoBookItemDetail().getImage_url(), options, this);
				}
				if (photobookDetail.getNextPhotoBookItemDetail() != null) {
					ImageLoader.getInstance().loadImage(photobookDetail.getNextPhotoBookItemDetail().getImage_url(), options, this);
				}	
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
	
		// Masking drops the pointer index bits so multi-touch actions match their plain constants.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		// 　第1指のタッチ
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			dragX = 0.0f;
			point = new PointF(e.getX(), e.getY());
			startmatrix.set(imageView.getImageMatrix());
			break;
		// 　第2指のタッチ
		case MotionEvent.ACTION_POINTER_DOWN:
			// Taking the pointer count means a third finger moves mode past 2 and stops the pinch.
			mode = e.getPointerCount();
	
			if (2 == mode) {
				startmatrix.set(imageView.getImageMatrix());
				distance = getdistance(e);
			}
			break;
	
			// 　指を離す
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the gesture through mode = 0, so releasing one of two fingers
		// stops a pinch until a new down event.
		case MotionEvent.ACTION_UP: {				
			
			// A single-finger release within 20 px of the first-finger down point counts as a tap
			// and closes the viewer.
			if(mode == 1 && Math.sqrt(Math.pow(point.x - e.getX(), 2) + Math.pow(point.y - e.getY(), 2))<20){
				finish();
				overridePendingTransition(R.anim.gradient_enter, R.anim.gradient_exit);
			} else if(mode == 1 && dragX != 0.0f && Math.abs(dragX-e.getX()) > (frame.right-frame.left)/5 && photobookDetail != null)
			{
				 // A swipe needs three things: dragX is set, the finger has travelled more than a
				 // fifth of the frame width from dragX, and details are loaded. For example, on a
				 // frame 1080 wide the threshold is 216; with dragX 900 and release at 650, the
				 // gap of 250 exceeds 216 and the move is leftward, so the next image opens in a
				 // new activity and this one finishes.
				 if(dragX > e.getX() && photobookDetail.getNextPhotoBookItemDetail() != null){
					 Intent intent = new Intent(this, ShowImageActivity.class);
					 intent.putExtra("imgURL", photobookDetail.getNextPhotoBookItemDetail().getImage_url());
					 intent.putExtra("photobookId", photobookDetail.getNextPhotoBookItemDetail().getPhotobook_id());
					 startActivity(intent);		
					 finish();
					 overridePendingTransition(R.anim.right_in, R.anim.right_out);
				 }
				 else if(dragX < e.getX() && photobookDetail.getPreviousPhotoBookItemDetail() != null){
					 Intent intent = new Intent(this, ShowImageActivity.class);
					 intent.putExtra("imgURL", photobookDetail.getPreviousPhotoBookItemDetail().getImage_url());
					 intent.putExtra("photobookId", photobookDetail.getPreviousPhotoBookItemDetail().getPhotobook_id());
					 startActivity(intent);				 
					 finish();
					 overridePendingTransition(R.anim.left_in, R.anim.left_out);
				 }
			}
			mode = 0;
			break;
		}
	
			// 　移動
		case MotionEvent.ACTION_MOVE: {
			// ドラッグの場合
			switch (mode) {
			case 1: 			{
	
				// Restarting from startmatrix makes the translation equal the finger's total
				// offset from its down point.
				matrix.set(startmatrix);
				matrix.postTranslate(e.getX() - point.x, e.getY() - point.y); // 距離を加える
	
				break;
			}
			// ピンチの場合
			case 2: 			{
				// The scale is the current spread divided by the starting spread, so 200 px
				// growing to 300 px gives 1.5, applied about the midpoint. Both spreads must
				// exceed 10 px before anything changes.
				float scale = getdistance(e) / distance;
				if (distance > 10f && getdistance(e) > 10f) { // 2つの指の間の距離
					PointF midPointF = getmid(e);
					matrix.set(startmatrix);
					matrix.postScale(scale, scale, midPointF.x, midPointF.y); // 拡大縮小
				}
				break;
			}			
			}		
		}
			break;
		}
	
		// 画像の表示
		if (matrixCheckScale(viewSize.x, viewSize.y)) {
			// The edge correction runs only for an accepted scale, and it returns true when it had
			// to shift the image horizontally.
			boolean outScreen = matrixCorrect(viewSize.x, viewSize.y);
			imageView.setImageMatrix(matrix);
			
			// dragX is recorded only on the first horizontal correction in a gesture, since
			// ACTION_DOWN reset it to 0.
			if(dragX == 0.0f && outScreen)
			{
				dragX = e.getX();
			}
		}
	
		// タッチイベントの奪取
		return true;
	}
	
	/**
	 * The bitmap's corners are mapped through matrix, and the length of the top edge must be
	 * between the screen width and three times it. With a 1080 wide screen, 2000 passes, while 900
	 * and 4000 are refused. heightScreen plays no part in the result.
	 */
	private boolean matrixCheckScale(int widthScreen, int heightScreen) {
		// スケールの範囲をチェック
		if (bitmap == null) {
			return false;
		}
		float[] value = new float[9];
		matrix.getValues(value);
		// value holds scaleX, skewX and transX in 0 to 2 and skewY, scaleY and transY in 3 to 5.
		// Points 1 to 4 are the top-left, top-right, bottom-left and bottom-right corners.
		float x1 = value[0] * 0 + value[1] * 0 + value[2];
		float y1 = value[3] * 0 + value[4] * 0 + value[5];
		float x2 = value[0] * bitmap.getWidth() + value[1] * 0 + value[2];
		float y2 = value[3] * bitmap.getWidth() + value[4] * 0 + value[5];
		float x3 = value[0] * 0 + value[1] * bitmap.getHeight() + value[2];
		float y3 = value[3] * 0 + value[4] * bitmap.getHeight() + value[5];
		float x4 = value[0] * bitmap.getWidth() + value[1] * bitmap.getHeight() + value[2];
		float y4 = value[3] * bitmap.getWidth() + value[4] * bitmap.getHeight() + value[5];
		double lengthX = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		double lengthY = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		// 横のサイズをチェック
		return lengthX >= widthScreen && lengthX <= widthScreen * 3;
	}
	
	/**
	 * When the image is wider than the view, no gap may show at the left or right of frame. When
	 * it is narrower, it must stay inside frame. When it is exactly as wide, it snaps to the left
	 * and always reports a shift, so any drag at fitted width can count toward a swipe. The
	 * vertical rules are the same but use 0 and viewSize.y and do not affect the return value. For
	 * example, a 2000 wide image with x1 at 50 and frame.left at 0 moves by -50 and returns true.
	 */
	private boolean matrixCorrect(int widthScreen, int heightScreen) {
		// 画像の表示位置を修正する
		boolean outScreen = false;
		if (bitmap != null && frame != null) {
			float[] value = new float[9];
			matrix.getValues(value);
			float x1 = value[0] * 0 + value[1] * 0 + value[2];
			float y1 = value[3] * 0 + value[4] * 0 + value[5];
			float x2 = value[0] * bitmap.getWidth() + value[1] * 0 + value[2];
			float y2 = value[3] * bitmap.getWidth() + value[4] * 0 + value[5];
			float x3 = value[0] * 0 + value[1] * bitmap.getHeight() + value[2];
			float y3 = value[3] * 0 + value[4] * bitmap.getHeight() + value[5];
			float x4 = value[0] * bitmap.getWidth() + value[1] * bitmap.getHeight() + value[2];
			float y4 = value[3] * bitmap.getWidth() + value[4] * bitmap.getHeight() + value[5];
			double imageWidth = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
			double imageHeight = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
	
			if (imageWidth > viewSize.x) {
				if (x1 > frame.left) {
					matrix.postTranslate(frame.left - x1, 0);
					outScreen = true;
				} else if (x2 < frame.right) {
					matrix.postTranslate(frame.right - x2, 0);
					outScreen = true;
				}
			} else if (imageWidth < viewSize.x) {
				if (x1 < frame.left) {
					matrix.postTranslate(frame.left - x1, 0);
					outScreen = true;
				} else if (x2 > frame.right) {
					matrix.postTranslate(frame.right - x2, 0);
					outScreen = true;
				}
			} else {
				matrix.postTranslate(frame.left - x1, 0);
				outScreen = true;
			}
	
			if (imageHeight < viewSize.y) {
				if (y1 < 0) {
					matrix.postTranslate(0, 0 - y1);
				} else if (y3 > viewSize.y) {
					matrix.postTranslate(0, viewSize.y - y3);
				}
			} else if (imageHeight > viewSize.y) {
				if (y1 > 0) {
					matrix.postTranslate(0, 0 - y1);
				} else if (y3 < viewSize.y) {
					matrix.postTranslate(0, viewSize.y - y3);
				}
			} else {
				matrix.postTranslate(0, 0 - y1);
			}
		}
		return outScreen;
	}
	
	/**
	 * Pointers 0 and 1 are used, so this must only be called with at least two fingers down.
	 */
	private PointF getmid(MotionEvent event) {
		// 2 つの指の間の中心点物を取得する
		return new PointF((event.getX(1) + event.getX(0)) / 2, (event.getY(1) + event.getY(0)) / 2);
	}
	
	private float getdistance(MotionEvent event) {
		// 2 つの指の間の距離を取得する
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * This handles only the first image load. onLoadingComplete fits the whole image on screen and
	 * centres it: a 1000×2000 image on a 1080×1920 view gives a height of 2160, more than 1920, so
	 * dstWidth becomes 960 and dstHeight 1920, both scales are 0.96, and the offset is (60, 0). A
	 * 2000×1000 image instead gives dstHeight 540, scale 0.54 and offset (0, 690).
	 */
	private ImageLoadingListener listener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {}
		
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			bitmap = null;
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			imageView.setImageBitmap(loadedImage);
			// 画像マトリックスの初期化
			matrix.set(imageView.getImageMatrix());
			bitmap = loadedImage;
			// 表示領域を取得する
			frame = new Rect();
			// frame is the window's visible display frame, and viewSize is derived from it.
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// 画像の最大表示サイズ
			viewSize.x = frame.right - frame.left;
			viewSize.y = frame.bottom - frame.top;                          
			// 初期表示の拡大率に設定する
			
			int w = loadedImage.getWidth();
			int h = loadedImage.getHeight();
			
			double height = (double)h/w * viewSize.x;
			int dstWidth = viewSize.x, dstHeight = viewSize.y;			
			
			if ( height > viewSize.y) {
				dstWidth =  (int) (viewSize.x * (viewSize.y/height));	
			} else {
				dstHeight = (int) height;
			}
			
			float ratio = (float)dstWidth / w;
			float ratio1 = (float)dstHeight / h;
			
			matrix.postScale(ratio, ratio1);
			// マトリックスの位置を変更する
			matrix.postTranslate(viewSize.x / 2 - dstWidth / 2,
					viewSize.y / 2 - dstHeight / 2);
			imageView.setImageMatrix(matrix);
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			bitmap = null;
		}
	};
	
	/**
	 * A failed or cancelled first load sets this back to null, which turns off all matrix updates
	 * in onTouch.
	 */
	private Bitmap bitmap = null;

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// The placeholder is shown only when the URL is in neither the memory cache nor the disc
		// cache.
		Bitmap currentBitmap = ImageLoader.getInstance().getMemoryCache().get(imageUri);
		if (currentBitmap == null)
		{
			if (ImageLoader.getInstance().getDiscCache().get(imageUri) == null)
			{
				imageView.setImageResource(R.drawable.fire_icon);
			}
		}
		
	}


	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// Only a failure of the current item shows no_image_big; failures of the neighbours are
		// silent.
		if (imageUri.equals(photobookDetail.getCurrentPhotoBookItemDetail().getImage_url()))
		{
			imageView.setImageResource(R.drawable.no_image_big);
		}
	}


	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Every image is stored, but only the current item is drawn, and the existing matrix is
		// kept.
		imageMap.put(imageUri, loadedImage);
		if (imageUri.equals(photobookDetail.getCurrentPhotoBookItemDetail().getImage_url()))
		{
			imageView.setImageBitmap(loadedImage);
		}
	}


	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

	/**
	 * artist_id is always included. user_id and user_token are added only when USER_TOKEN is
	 * non-null.
	 */
	public String getUserTokenInfo() {
		StringBuilder sb = new StringBuilder("artist_id=" + MATConfig.ARTIST_ID);
		// ログイン済みの場合のみユーザ情報を付加する
		if (MATConfig.USER_TOKEN != null) {
			sb.append("&user_id=").append(MATConfig.USER_ID);
			sb.append("&user_token=").append(MATConfig.USER_TOKEN);
		}
		return sb.toString();
	}
	
}
