/*
 * A custom ImageView paints a background built from three slices of one bitmap (top, a repeated
 * middle band, bottom), all scaled to the layout width. It then draws a foreground bitmap centred
 * in the middle band, and the normal ImageView drawable goes on top. setRepeatRect stores the
 * slices and posts resizeView, which derives the scale and band heights from the layout width and
 * writes back a new layout height. onDraw only reads those fields. Static helpers turn bitmaps
 * into Base64 PNG text, shrinking them by area towards a size target, and decode such text back
 * into a Bitmap.
 */
package jp.valnovel.android.hsb.view.talk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;

public class TalkImageView extends ImageView {
	
	// 分割有り背景を使ったViewの高さ
	private final static int HEIGHT = 250;
	
	// リピートエリア
	private Rect[] mRepeatRect = null;

	// 背景画像
	private Bitmap mBgBitmap = null;
	
	// ViewLayに表示する画像
	private Bitmap mBitmap = null;
	
	// bitmapを背景の高さに合わせて大きくした際の、一コマあたりの高さ
	private float mBitmapScaleHeight = 0;
	
	// bitmapを背景の幅に合わせて大きくした際の、倍率
	private float mBitmapScaleX = 0;
		
	// 画像を表示する領域の高さ
	private float mTopHeight;
	/**
	 * Band heights in view pixels, set by resizeView; mMidHeight is mBitmapScaleHeight times
	 * mMultipleHeight.
	 */
	private float mMidHeight;
	private float mBottomHeight;
	
	// 分割したBGを使う場合、高さを確保するために必要な倍数
	private float mMultipleHeight = 0;
	
	/**
	 * Used only to convert the dp padding into pixels in onDraw.
	 */
	private DisplayMetrics dm = null;
	
	public TalkImageView(Context context) {
		super(context);
		init();
	}
	public TalkImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();		
	}
	public TalkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init();
	}
	/**
	 * mBgPaint's field initializer runs before this constructor body, so the paint already exists
	 * here.
	 */
	private void init() {
		dm = getContext().getResources().getDisplayMetrics();
		mBgPaint.setAntiAlias(true);
	}
	
	/**
	 * 画面表示
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing custom is drawn until exactly three slice rects are set. viewWidth scales the
		// top slice by a factor that resizeView derived from the middle slice width.
		if (mRepeatRect != null && mRepeatRect.length == 3) {
			float viewWidth = mRepeatRect[0].width() * mBitmapScaleX;

			//----------------------------------------
			// BG
			//----------------------------------------
			if(mBgBitmap != null && !mBgBitmap.isRecycled()) {
				// 上
				canvas.drawBitmap(mBgBitmap,
						mRepeatRect[0],
						new RectF(
								0,
								0,
								viewWidth,
								mTopHeight),
						mBgPaint);
				// 中
				for (int i=0; i<mMultipleHeight; i++) {
					// With a top band of 60 and a unit of 90, copy i=1 spans 149 to 240. Starting
					// at top - 1 overlaps the previous band by one row, so no gap shows between
					// bands.
					float top = mTopHeight + (i * mBitmapScaleHeight);
					canvas.drawBitmap(mBgBitmap,
							mRepeatRect[1],
							new RectF(
									0,
									top - 1,
									viewWidth,
									top + mBitmapScaleHeight),
							mBgPaint);
				}
				// 下
				canvas.drawBitmap(mBgBitmap,
						mRepeatRect[2],
						new RectF(
								0,
								mTopHeight + mMidHeight - 1,
								viewWidth,
								mTopHeight + mMidHeight + mBottomHeight),
						mBgPaint);
			}
			
			//----------------------------------------
			// 画像
			// LayoutManagerへ拡大パラメータをもとに、縮小描画
			//----------------------------------------
			if(mBitmap != null && !mBitmap.isRecycled()) {
				
				// Only left and right padding are used; they are summed in dp and then converted
				// to pixels.
				int paddingLR = 0;
				if (bPadding != null) {
					paddingLR = bPadding.left + bPadding.right;
					paddingLR = MATHelper.dpToPix(dm.density, paddingLR); 
				}
				float imageViewWidth = viewWidth - paddingLR;
				
				// 拡大率の計算 (WidthとHeightでそれぞれ計算し、より小さい値を利用する)
				float scaleWidth		= imageViewWidth / mBitmap.getWidth();
				float scaleHeight		= mMidHeight / mBitmap.getHeight();
				// Taking the smaller factor keeps the image inside both limits. For example, width
				// 300 over a 600-wide bitmap gives 0.5, height 100 over 100 gives 1.0, and 0.5 is
				// used.
				float scale				= scaleWidth > scaleHeight ? scaleHeight : scaleWidth;

				// Matrixを生成
				Matrix mat = new Matrix();
				// 拡大パラメータを設定
				mat.postScale(scale, scale);

				// X: BG画像の中央に合わせる
				// Y: 中段の中央に合わせる
				mat.postTranslate(
						viewWidth/2 - mBitmap.getWidth()*scale/2,
						mTopHeight + mMidHeight/2 - mBitmap.getHeight()*scale/2
				);
				
				// 描画
				canvas.drawBitmap(mBitmap, mat, null);
			} else {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
		
		// The ImageView's own drawable is painted last, above both the background and the
		// foreground bitmap.
		super.onDraw(canvas);
	}
	
	
	private Paint mBgPaint = new Paint();
	/**
	 * The filter also reaches the background slices through mBgPaint; the foreground bitmap is
	 * drawn with a null paint and stays unfiltered.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
		mBgPaint.setColorFilter(cf);
	}

	/**
	 * With freeBefore the previous background is recycled, so no other holder may use it
	 * afterwards. postInvalidate lets this be called off the UI thread.
	 */
	public void setBgBitmap(Bitmap bitmap, boolean freeBefore){
		if(mBgBitmap != null && freeBefore){
			if(!mBgBitmap.isRecycled()) mBgBitmap.recycle();
			mBgBitmap = null;
		}
		mBgBitmap = bitmap;
		postInvalidate();
	}
	
	/**
	 * BGの上に表示する画像
	 * リサイクルはしない
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap){
		mBitmap = bitmap;
		postInvalidate();
	}
	
	private PaddingRect bPadding = null;
	/**
	 * Values are in dp. No redraw is requested, so they apply on the next draw.
	 */
	public void setBitmapPadding(int left, int top, int right, int bottom){
		bPadding = new PaddingRect(left, top, right, bottom);
	}
	
	public class PaddingRect {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public PaddingRect(int left, int top, int right, int bottom){
			this.left	= left;
			this.top	= top;
			this.right	= right;
			this.bottom	= bottom;
		}
	}
	
	/**
	 * 背景の分割エリア(上・中・下)を設定する
	 * @param rects
	 * @return
	 */
	public TalkImageView setRepeatRect(Rect...rects) {
		// Rects must come in top, middle, bottom order. Posting defers resizeView to the UI
		// thread, after layout params are attached.
		mRepeatRect = rects;
		// ImageViewはLayoutParamsを保持しているはずなので、
		// displayview内の座標に合わせたリサイズ処理の結果もImageViewに反映させます
		post(new Runnable() {
    	    @Override
    	    public void run() {
    	    	resizeView();
    	    }
    	});
		return this;
	}

	/**
	 * For example, layout width 600 and a middle slice 200 wide give scale 3. Slice heights 20, 30
	 * and 10 then give 60, 90 and 30, and with one repeat the height becomes 180. layout.width
	 * must be an explicit pixel size for this ratio to mean anything.
	 */
	public void resizeView() {
		if (mRepeatRect == null || mRepeatRect.length != 3) {
			return;
		}
		
		//----------------------------------------
		// 分割有り合成背景の高さを決定
		//----------------------------------------
		ViewGroup.LayoutParams layout = getLayoutParams();
		
		// 表示させたい幅をもとに背景の倍率を計算する
		mBitmapScaleX = (float)layout.width / mRepeatRect[1].width();
		
		// bitmapScaleX * 分割Rectの値でそれぞれの高さを確保するためのエリア
		mBitmapScaleHeight = mRepeatRect[1].height() * mBitmapScaleX;
		mTopHeight = mRepeatRect[0].height() * mBitmapScaleX;
		mBottomHeight = mRepeatRect[2].height() * mBitmapScaleX;
		
		// すくなくとも1倍はだす
		if (mMultipleHeight < 1) {
			mMultipleHeight = 1;
		}
		
		// 決定した高さにできる限り近づける(ImageViewの高さを超えないように切り上げる)
		mMidHeight = mBitmapScaleHeight * mMultipleHeight;
		// The middle band is rounded up, and the int cast truncates the total.
		layout.height = (int) (mTopHeight + mBottomHeight +  FloatMath.ceil(mMidHeight));

		// ImageViewに変更を反映
		this.setLayoutParams(layout);
	}
	
	/**
	 * Bitmap を BASE64 に変換
	 * 
	 * @param	bi	Bitmapイメージ
	 * @param	maxsize	目標サイズ
	 * @return	String
	 */
	public static final String Bitmap2Base64_2(final Bitmap bi, final int maxsize) {
		// PNG-compresses once. If the bytes exceed maxsize times 100 KB, both sides are scaled by
		// the square root of the ratio so the area shrinks by that ratio, and the image is
		// recompressed.
		String s;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bcont = baos.toByteArray();
		// maxsize is measured in units of 100 KB. For example, maxsize 1 and a 409600-byte PNG
		// give zoom 0.25, so each side is scaled by 0.5. A zero-length result gives infinity,
		// which clamps to 100.
		float zoom = 102400.0F * maxsize / bcont.length;

		// zpoom feeds only the log line, clamped to at most 100, with 5 standing in for zero or
		// less.
		int zpoom = (int)zoom; if (zpoom > 100) zpoom = 100; else if (zpoom <= 0) zpoom = 5;

		MATLog.d(Valnovel_Test_P2.TAG, "原始大小：" + baos.toByteArray().length / 1024 + "kb  压缩比例：" + zpoom);
		// Only a PNG over the target size is scaled down; a smaller one is kept as compressed above.
		if (zoom < 1) {
			baos.reset(); 
			// 按计算出的比例缩小图片后重新压缩，把压缩后的数据存放到baos流当中
			double ratio = Math.sqrt(zoom);
			Bitmap scaled = zoomImage(bi, bi.getWidth() * ratio, bi.getHeight() * ratio);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// The caller's bitmap is not recycled, only a separate scaled copy.
			if (scaled != bi) scaled.recycle();
		}
		byte[] image = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT inserts line breaks into the output, unlike the commons-codec
		// encodeBase64 used in Bitmap2Base64.
		byte[] bcont64 = Base64.encode(image, Base64.DEFAULT);
		try {
			s = new String(bcont64, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure yields an empty string.
			s = "";
		}

		return s;
	}

	/*
	 * Bitmap を縮小してから BASE64 に変換
	 */
	public static final String Bitmap2Base64(final Bitmap bi, final int maxsize) {
		TalkImageView.getBitmapsize(bi); //压缩前图片大小 
		// The 100 KB check inside imageZoom measures a JPEG at quality 60, while the bytes encoded
		// below are PNG.
		Bitmap imgtar = imageZoom(bi); 
		TalkImageView.getBitmapsize(imgtar);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		imgtar.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] image = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bcont64 = org.apache.commons.codec.binary.Base64.encodeBase64(image); 
		String str = "";
		try {
			str = new String(bcont64, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static long getBitmapsize(Bitmap bitmap) {
		// From API 12 getByteCount is available; before that, row bytes times height gives the
		// same in-memory size.
		if (Build.VERSION.SDK_INT >= 12) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * 图片的缩放方法
	 *
	 * @param bitMap  源图片资源
	 * @return
	 */
	private static Bitmap imageZoom(Bitmap bitMap) {
		// 图片允许最大空间 单位：KB
		final double maxSize = 100.00;
		// 将bitmap放至数组中，意在获得bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitMap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		byte[] b = baos.toByteArray();
		// 将字节换成KB
		double mid = b.length / 1024;
		//判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
		if (mid > maxSize) {
			// 获取bitmap大小 是允许最大大小的多少倍
			double i = mid / maxSize;
			// 开始压缩 此处用到平方根 将宽带和高度压缩掉对应的平方根倍 （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
			bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i), bitMap.getHeight() / Math.sqrt(i));
		}
		return bitMap;
	}

	/**
	 * 缩放图片
	 * @param bgimage   源图片资源
	 * @param newWidth  缩放后宽度
	 * @param newHeight 缩放后高度
	 * @return
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// With filtering on, the scaled pixels are interpolated. createBitmap may return the
		// source itself when no change is needed, which is why callers compare before recycling.
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
	}   

	/**
	 * BASE64 文字列 → Bitmap に変換
	 * @param bStr
	 * @return
	 */
	public static final Bitmap Base642Bitmap(final String bStr) {
		Bitmap bs = null;
		byte[] bData = null;
		// BASE64 をデコードして byte 配列化
		try {
			// Malformed input throws IllegalArgumentException and leaves bData null, so null is
			// returned. decodeByteArray also returns null for bytes it cannot decode.
			bData = Base64.decode(bStr, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// バイナリデータから bitmap を生成
		if (bData != null && bData.length != 0) {
			bs = BitmapFactory.decodeByteArray(bData, 0, bData.length);
		}
		return bs;
	}  

	/**
	 * 背景画像を解放する
	 */
	public void freeBgBitmap() {
		// A second call does nothing because the field is already null.
		if(mBgBitmap!=null) {
			if(!mBgBitmap.isRecycled()) mBgBitmap.recycle();
			mBgBitmap = null;
		}
	}
}
