package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap effects and transforms. Each method returns a new bitmap and leaves its input as it was.
 */
public class BitmapUtil {

	/**
	 * Box blur of the given radius in pixels (one horizontal and one vertical pass). A null
	 * source gives null.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap source, float radius) {
		if (source == null) {
			return null;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int r = Math.max(1, (int) radius);
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		boxBlur(pixels, tmp, w, h, r, true);
		boxBlur(tmp, pixels, w, h, r, false);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Averages each pixel with its neighbours up to r away along rows (horizontal) or columns,
	 * keeping a running sum of the window.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int[] sum = new int[4];
			int n = 0;
			for (int k = 0; k < Math.min(r, len); k++) {
				add(sum, in[start + k * step], 1);
				n++;
			}
			for (int i = 0; i < len; i++) {
				if (i + r < len) {
					add(sum, in[start + (i + r) * step], 1);
					n++;
				}
				if (i - r - 1 >= 0) {
					add(sum, in[start + (i - r - 1) * step], -1);
					n--;
				}
				out[start + i * step] = ((sum[0] / n) << 24) | ((sum[1] / n) << 16) | ((sum[2] / n) << 8) | (sum[3] / n);
			}
		}
	}

	private static void add(int[] sum, int c, int sign) {
		sum[0] += sign * (c >>> 24);
		sum[1] += sign * ((c >> 16) & 0xff);
		sum[2] += sign * ((c >> 8) & 0xff);
		sum[3] += sign * (c & 0xff);
	}

	public static Bitmap getBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Scales both sides by scale, e.g. 1.5 turns 40x60 into 60x90.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The bitmap scaled to size x size and cut to a circle.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap, int size) {
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), paint);
		return out;
	}

	/**
	 * fg drawn centred over bg, in a bitmap of bg's size.
	 */
	public static Bitmap overlay(Bitmap bg, Bitmap fg) {
		Bitmap out = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bg, 0, 0, null);
		canvas.drawBitmap(fg, (bg.getWidth() - fg.getWidth()) / 2f, (bg.getHeight() - fg.getHeight()) / 2f, null);
		return out;
	}

	/**
	 * The bitmap turned upright by the EXIF orientation of the file it was read from. Without
	 * rotation (or readable EXIF) the bitmap itself is returned.
	 */
	public static Bitmap getRotatedBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			MATLog.e("BitmapUtil", "exif not read: " + path);
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The bitmap scaled to fit inside width x height, keeping its aspect ratio. Without a usable
	 * size the bitmap itself is returned.
	 */
	public static Bitmap comp(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scaleBitmap(bitmap, scale);
	}
}
