/*
 * Shows one photo-book page as a stack of six PhotoBookListItemButton children that all fill the
 * whole view, each button linked at construction to the one before it. The view's height is its
 * width times aspectRatio, so callers set the ratio before layout. A page is filled by calling
 * addView(piece, position) once per photo. Each call resets that slot, hands it the piece, starts
 * an asynchronous Universal Image Loader request whose callbacks go to the button itself, and then
 * hides every later slot. setOnItemClick shares one listener across all slots.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;

public class PhotoBookListItemView extends ViewGroup {

	private static final String TAG = "PhotoBookListItemView";

	private Context mContext = null;

	private int mChildCount;

	private PhotoBookListItemButton nextPhotoButton = null;

	/**
	 * Six fixed slots are created once in init and reused for every page instead of adding or
	 * removing child views, so addView's position must be 0 to 5.
	 */
	private PhotoBookListItemButton[] polyonButtons = new PhotoBookListItemButton[6];

	/**
	 * Height divided by width; the default of 1 gives a square view.
	 */
	private double aspectRatio = 1;

	public PhotoBookListItemView(Context context) {
		super(context);
		init(context);
	}

	public PhotoBookListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoBookListItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		// Button i is built with button i-1, and the first with null, so the slots form a chain in
		// the same order they are added as children; later children draw above earlier ones.
		for (int i = 0; i < 6; i++) {
			if (i == 0) {
				polyonButtons[i] = new PhotoBookListItemButton(mContext, null);
			} else {
				polyonButtons[i] = new PhotoBookListItemButton(mContext,
						polyonButtons[i - 1]);
			}
			polyonButtons[i].setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.addView(polyonButtons[i]);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 親のViewGroupから与えられたサイズに従って、自身と子Viewのサイズを決定する

		// 自分自身のサイズを決定
		int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
		// Height follows the width alone and ignores the parent's height constraint; for example,
		// width 400 with aspectRatio 1.5 gives height 600.
		setMeasuredDimension(wSize, (int) (wSize * aspectRatio));

		// 子Viewのサイズを決定

		// 子Viewの数を取得
		final int count = getChildCount();

		for (int index = 0; index < count; index++) {
			// 子Viewを取得
			final View child = getChildAt(index);

			// 自分自身のWidthとHeightを子Viewへ伝える
			child.measure(wSize, (int) (wSize * aspectRatio));
		}

		if (mChildCount != count) {
			mChildCount = count;
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// 親のViewGroupから与えられたサイズに従って子Viewの配置を決定する

		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			// The cast holds only while the children are the buttons added in init; any other
			// child type would throw ClassCastException here and in setOnItemClick.
			PhotoBookListItemButton child = (PhotoBookListItemButton) getChildAt(i);
			// Every slot gets the full bounds at the origin, so all six overlap exactly.
			child.layout(0, 0, right - left, bottom - top);
		}
		Log.i(TAG, "onLayout()--changed=" + changed + ",left=" + left
				+ ",top=" + top + ",right=" + right + ",bottom=" + bottom
				+ ",count=" + count);
	}

	public void setOnItemClick(OnClickListener listener) {
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			PhotoBookListItemButton child = (PhotoBookListItemButton) getChildAt(i);
			// One listener serves every slot, so it tells which photo was tapped from the View
			// passed to onClick.
			child.setOnClickListener(listener);
		}
	}

	/**
	 * このViewGroupに子Viewを加える
	 * 
	 * @param photoBookItemPiece
	 *            表示する画像のPieceインスタンス
	 */
	public void addView(PhotoBookItemPiece photoBookItemPiece,
			int posision) {
		// A position outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
		polyonButtons[posision].reset();
		polyonButtons[posision].setPath(photoBookItemPiece);
		nextPhotoButton = polyonButtons[posision];

		// The button is passed as the loading listener, so it receives the loaded bitmap itself.
		// Memory and disk caching let a re-shown page skip the download, and RGB_565 stores two
		// bytes per pixel with no alpha.
		ImageLoader.getInstance().loadImage(
				photoBookItemPiece.getImage_url(),
				new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.fire_icon)
						.cacheInMemory(true).cacheOnDisc(true)
						.displayer(new SimpleBitmapDisplayer())
						.resetViewBeforeLoading(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build(), nextPhotoButton);
		nextPhotoButton.setVisibility(View.VISIBLE);
		// Slots after position are hidden, so filling a page in ascending order leaves exactly
		// that many visible; for example, positions 0, 1, 2 leave slots 3 to 5 invisible. A call
		// with a lower position after a higher one hides the higher one again.
		for (int i = posision + 1; i < 6; i++) {
			if (i < 6) {
				polyonButtons[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * PhotoBookItemのベースになるAspectRatioを指定する
	 * 
	 * @param aspectRatio
	 *            幅と高さの比率(縦/横)
	 */
	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

}
