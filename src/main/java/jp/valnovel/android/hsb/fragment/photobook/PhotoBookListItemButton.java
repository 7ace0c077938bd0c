/*
 * An image view that draws a bitmap clipped to a polygon or circle, given in fractions of the view
 * size, and counts a tap only when it lands inside that shape. setPath stores the piece and its
 * shape ratios, and each measure scales them to pixels in createPath, which builds mPath for the
 * shape and, for circles, a larger backPath that is painted white as a border. As an image loading
 * listener it keeps the loaded bitmap only if the URI still matches its piece, and it falls back
 * to an icon on failure. onDraw center-crops the bitmap into the shape's bounding box. Touch
 * events pass along the nextButton chain, so overlapping buttons each test the same event against
 * their own shape.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;
import jp.valnovel.android.hsb.util.MATLog;

public class PhotoBookListItemButton extends ImageView implements View.OnTouchListener, ImageLoadingListener {
    private static final String TAG = "PhotoBookListItemButton";
    public static final int TEXT_ALIGN_RIGHT = 0x00000010;
    public static final int TEXT_ALIGN_LEFT = 0x00000001;
    public static final int TEXT_ALIGN_CENTER_HORIZONTAL = 0x00001000;
    public static final int TEXT_ALIGN_TOP = 0x00010000;
    public static final int TEXT_ALIGN_BOTTOM = 0x00100000;
    public static final int TEXT_ALIGN_CENTER_VERTICAL = 0x00000100;
    protected Context mContext;
    /**
     * Last measured size in pixels; every shape ratio is multiplied by these.
     */
    protected int wSize, hSize;
    /**
     * True from a press until the finger moves more than 20 pixels from touchDownPoint; a release
     * only clicks while it holds.
     */
    protected boolean isValid;
    protected Paint paint;
    protected OnClickListener mListener;
    protected PointF touchDownPoint;
    protected Path mPath = new Path();
    /**
     * Next button in the chain; it is handed each touch event this button does not consume.
     */
    protected PhotoBookListItemButton nextButton = null;
    protected PhotoBookItemPiece photoBookItemPiece = null;
    /**
     * Only a circle fills backPath, with a radius 15 pixels larger; for a polygon it stays empty,
     * so no white is drawn.
     */
    Path backPath = new Path();
    double radius;
    PointF centerPoint;
    private Point[] points;
    private PointF[] ratios;
    private Bitmap bitmap;

    /**
     * These defaults of (1,1) and 1 hold until setPath supplies a circle.
     */
    PointF centerPointRatio = new PointF(1, 1);
    double radiusRatio = 1;

    public PhotoBookListItemButton(Context context, PhotoBookListItemButton nextButton) {
        super(context);
        mContext = context;
        this.nextButton = nextButton;
        init();
    }

    protected void init() {
        setLongClickable(true);
        setOnTouchListener(this);
        setScaleType(ScaleType.CENTER);
        paint = new Paint();
        paint.setTextSize(22);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as they are, whatever the mode, and the paths are rebuilt on
        // each measure, so the shape follows size changes.
        wSize = MeasureSpec.getSize(widthMeasureSpec);
        hSize = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(wSize, hSize);
        createPath();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // With no bitmap, drawing falls back to ImageView, and a RuntimeException thrown there is
        // logged instead of thrown.
        if (bitmap != null) {

            // Clipping to backPath and filling white first, then narrowing the clip to mPath,
            // leaves a white ring between the two circles around the photo.
            if (!backPath.isEmpty()) {
                canvas.clipPath(backPath);
                canvas.drawColor(Color.WHITE);
            }

            if (mPath != null) {
                canvas.clipPath(mPath);
            }

            Rect rect_org = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The destination is the shape's bounding box; the source is a center crop of the
            // bitmap with the same width-to-height ratio.
            Rect rect_farmwork = getRectForPath();
            Rect rect_bitmap = getRectForBitmap(bitmap, rect_farmwork);

            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, rect_bitmap, rect_farmwork, paint);
            }

        } else {
            canvas.save();
            canvas.restore();

            try {
                super.onDraw(canvas);
            } catch (RuntimeException e) {
                MATLog.e(TAG, e.toString());
            }
        }

    }

    protected Rect getRectForPath() {

        Rect rect;
        // A polygon's bounds are the min and max of its scaled vertices, and a circle's are a
        // square of side 2*radius; before createPath has run, the result is an empty rect.
        if (photoBookItemPiece.getShape() == PhotoBookItemPiece.POLYGON) {
            if (points == null) {
                rect = new Rect();
            } else {
                rect = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
                for (int i = 1; i < points.length; i++) {
                    if (points[i].x < rect.left) {
                        rect.left = points[i].x;
                    }
                    if (points[i].x > rect.right) {
                        rect.right = points[i].x;
                    }
                    if (points[i].y < rect.top) {
                        rect.top = points[i].y;
                    }
                    if (points[i].y > rect.bottom) {
                        rect.bottom = points[i].y;
                    }
                }
            }
        } else {
            if (centerPoint == null) {
                rect = new Rect();
            } else {
                rect = new Rect((int) (centerPoint.x - radius), (int) (centerPoint.y - radius), (int) (centerPoint.x + radius), (int) (centerPoint.y + radius));
            }
        }

        return rect;
    }

    /**
     * Crops whichever side is relatively too long. Example: a 400x200 image (k=2) into a 100x100
     * box (k=1) gives left 200-100=100 and right 300 at full height, the central 200x200 square; a
     * 200x400 image gives rows 100 to 300 instead.
     */
    protected Rect getRectForBitmap(final Bitmap bitmap, Rect rect_farmwork) {
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        double img_k = (double) imgWidth / (double) imgHeight;

        int viewWidth = rect_farmwork.right - rect_farmwork.left;
        int viewHeight = rect_farmwork.bottom - rect_farmwork.top;
        double view_k = (double) viewWidth / (double) viewHeight;

        Rect rect = new Rect();
        if (img_k > view_k) {
            rect.left = (int) (imgWidth / 2 - view_k * imgHeight / 2);
            rect.right = (int) (imgWidth / 2 + view_k * imgHeight / 2);
            rect.top = 0;
            rect.bottom = imgHeight;
        } else if (img_k < view_k) {
            rect.left = 0;
            rect.right = imgWidth;
            rect.top = (int) (imgHeight / 2 - imgWidth / view_k / 2);
            rect.bottom = (int) (imgHeight / 2 + imgWidth / view_k / 2);
        } else {
            rect.left = 0;
            rect.right = imgWidth;
            rect.top = 0;
            rect.bottom = imgHeight;
        }

        return rect;
    }

    /**
     * Only the ratios and the piece are stored; pixel coordinates follow at the next measure via
     * createPath, and onDraw reads the piece once a bitmap is present.
     */
    public void setPath(PhotoBookItemPiece photoBookItemPiece) {

        if (photoBookItemPiece.getShape() == PhotoBookItemPiece.POLYGON) {
            ratios = photoBookItemPiece.getPolygonVertex();
            this.photoBookItemPiece = photoBookItemPiece;
        } else {
            this.photoBookItemPiece = photoBookItemPiece;
            centerPointRatio = photoBookItemPiece.getCenterPoint();
            radiusRatio = photoBookItemPiece.getRadius();
        }
    }

    /**
     * The listener is kept here and not handed to View, so a click fires only through the shape
     * hit test in onTouch.
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking removes the pointer index bits, so multi-touch actions match the plain cases.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isValid = true;
                touchDownPoint = new PointF(event.getX(), event.getY());

                break;

            case MotionEvent.ACTION_UP:
                // A click needs a press not cancelled by movement and a release inside the shape;
                // returning true then stops the event reaching nextButton.
                if (isValid && pointInPolygon(new PointF(event.getX(), event.getY()))) {
                    if (mListener != null) {
                        mListener.onClick(v);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a move from (0,0) to (12,16) is exactly 20 pixels and keeps the press
                // valid, while (15,16) is about 21.9 and cancels it.
                if (Math.sqrt(Math.pow(touchDownPoint.x - event.getX(), 2) + Math.pow(touchDownPoint.y - event.getY(), 2)) > 20) {
                    isValid = false;
                }
                break;
            default:
                break;
        }

        // An event not consumed above is forwarded down the chain, and false is returned so the
        // view system keeps processing it.
        if (nextButton != null) {
            nextButton.onTouch(nextButton, event);
        }

        return false;
    }

    /**
     * Even-odd ray test: for each edge (j,i) that straddles the point's y, computes where the edge
     * crosses that horizontal line and toggles oddNodes when the crossing is left of the point, so
     * an odd count means inside; the straddle test keeps the two y values unequal before the
     * division. A circle hit is a distance from the center of at most radius, and a missing piece
     * or unscaled shape counts as outside through the caught exception.
     */
    protected boolean pointInPolygon(PointF point) {
        boolean oddNodes = false;
        try {
            if (photoBookItemPiece.getShape() == PhotoBookItemPiece.POLYGON) {
                int j = points.length - 1;
                for (int i = 0; i < points.length; i++) {
                    if ((points[i].y < point.y && points[j].y >= point.y)
                            || (points[j].y < point.y && points[i].y >= point.y)) {
                        if (points[i].x <= point.x || points[j].x <= point.x) {
                            if (points[i].x + (point.y - points[i].y)
                                    / (points[j].y - points[i].y) * (points[j].x - points[i].x) < point.x) {
                                if (oddNodes) {
                                    oddNodes = false;
                                } else {
                                    oddNodes = true;
                                }
                            }
                        }
                    }
                    j = i;
                }
            } else {
                if (Math.sqrt(Math.pow(point.x - centerPoint.x, 2) + Math.pow(point.y - centerPoint.y, 2)) <= radius) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
            return false;
        }

        return oddNodes;
    }

    /**
     * Clears the shape and the piece so the button can take another piece; the bitmap and the
     * listener stay in place.
     */
    public void reset() {
        mPath.reset();
        backPath.reset();
        points = null;
        ratios = null;
        photoBookItemPiece = null;
        centerPoint = null;
        radius = 0;
        centerPointRatio = new PointF(1, 1);
        radiusRatio = 1;
    }

    public PhotoBookItemPiece getPiece() {
        return photoBookItemPiece;
    }

    /**
     * Polygon example: a vertex ratio of (0.5,0.25) in a 400x300 view becomes (200,75), and the
     * path starts at the first vertex and draws a line to every vertex. The circle radius scales
     * by width only: a ratio of 0.25 at width 400 gives 100 pixels, with a back circle of 115.
     */
    private void createPath() {

        if (photoBookItemPiece != null) {
            if (photoBookItemPiece.getShape() == PhotoBookItemPiece.POLYGON) {
                points = new Point[ratios.length];
                for (int i = 0; i < ratios.length; ++i) {
                    points[i] = new Point((int) (ratios[i].x * wSize), (int) (ratios[i].y * hSize));
                }

                mPath.reset();
                mPath.moveTo(points[0].x, points[0].y);
                for (Point point : points) {
                    mPath.lineTo(point.x, point.y);
                }
                mPath.close();
                backPath.reset();
            } else {

                centerPoint = new PointF(centerPointRatio.x * wSize, centerPointRatio.y * hSize);
                radius = radiusRatio * wSize;

                mPath.reset();
                backPath.reset();

                backPath.addCircle(centerPoint.x, centerPoint.y, (float)(radius + 15), Path.Direction.CW);
                mPath.addCircle(centerPoint.x, centerPoint.y, (float) radius, Path.Direction.CW);

                mPath.close();
                backPath.close();
            }

        }

    }

    /**
     * Size of the same center crop as getRectForBitmap, without its position; a 400x200 image into
     * a square box gives 200x200.
     */
    protected Point getScaledForBitmap(final Bitmap bitmap, Rect rect_farmwork) {
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        double img_k = (double) imgWidth / (double) imgHeight;

        int viewWidth = rect_farmwork.right - rect_farmwork.left;
        int viewHeight = rect_farmwork.bottom - rect_farmwork.top;
        double view_k = (double) viewWidth / (double) viewHeight;

        Point point = new Point();
        if (img_k > view_k) {
            point.y = imgHeight;
            point.x = (int) (imgHeight * view_k);
        } else if (img_k < view_k) {
            point.y = (int) (imgWidth / view_k);
            point.x = imgWidth;
        } else {
            point.x = imgWidth;
            point.y = imgHeight;
        }

        return point;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

        // Until loading ends, the clip becomes the whole view rectangle; onLoadingComplete
        // restores the shape through createPath.
        mPath.rewind();
        mPath.addRect(0, 0, wSize, hSize, Path.Direction.CW);
        mPath.close();

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // On failure, the current bitmap is dropped, the clip widened to the full view, and the
        // fire_icon drawable's bitmap is used instead.
        if (bitmap != null) {
            setImageDrawable(null);
            bitmap = null;
        }

        mPath.reset();
        mPath.addRect(0, 0, wSize, hSize, Path.Direction.CW);
        mPath.close();
        bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.fire_icon)).getBitmap();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        createPath();
        // A load finishing for a different piece's URL is logged and ignored; the view is redrawn
        // either way.
        if (imageUri.equals(photoBookItemPiece.getImage_url())) {
            bitmap = loadedImage;
        } else {
            MATLog.e(TAG, "not this view!!!" + view);
        }
        invalidate();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}
