/*
 * Draws a pentagon-shaped radar chart with four layers: a gray regular pentagon, a gradient-filled
 * inner polygon whose corners are picked from steps along each center-to-vertex spoke, dots
 * marking those steps, and a count and title beside each outer vertex. The first measure pass with
 * a non-zero height fixes the geometry in initPoints. initPoints builds the five vertices from
 * angle tables, then one seven-point spoke per axis, and later size changes do not rebuild it.
 * Callers supply the step per axis through setInnerTopValues and the label strings through
 * setCounts, and onDraw paints the layers back to front.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import jp.valnovel.android.hsb.util.UnitConvertUtils;

public class PolygonInPentagonView extends View {

	private final int Color_yellow = Color.parseColor("#fed241");
	private final int Color_green = Color.parseColor("#1acbf3");
	private final int Color_gray = Color.parseColor("#f5f5f5");

	/**
	 * Points per spoke: index 0 is the center, 1 to 5 are evenly spaced steps, and 6 is the outer
	 * vertex.
	 */
	private final int POINT_UNIT_SIZE = 7;

	/**
	 * One spoke per axis, filled by initAllPoints; topPoints holds the five outer vertices in the
	 * order of getAngleArrays.
	 */
	private Point[] sharePoints = new Point[POINT_UNIT_SIZE], m_memberPoints = new Point[POINT_UNIT_SIZE],
			likePoints = new Point[POINT_UNIT_SIZE], talkPoints = new Point[POINT_UNIT_SIZE],
			shakePoints = new Point[POINT_UNIT_SIZE],topPoints;
	private Point pentagonCenter;
	/**
	 * Distance from the center to each outer vertex, because the vertex multipliers are cosine and
	 * sine values on a unit circle.
	 */
	private int sideLength;
	private int sides = 5;
	/**
	 * How far the center sits below the view's middle: 8% of the height with integer division, so
	 * a height of 1200 px gives 96.
	 */
	private float vertical_move;
	private int currentWidth;
	private int currentHeight;
	private Paint polyPaint;

	private final String[] titles = new String[] { "M Member", "Like", "Shake",
			"Talk", "Share" };
	

	/**
	 * Step per axis, in the order share, member, like, talk, shake. Value v picks spoke index v+1,
	 * so 0 is the first step, 5 is the vertex and -1 is the center; anything outside -1..5 throws
	 * in drawInnerPolygon.
	 */
	private int[] innerTopValues;

	/**
	 * Entry i is drawn next to topPoints[i] together with titles[i], so at least five entries are
	 * read.
	 */
	private String[] counts;
	private int pointRadius;
	private int titleMargin;

	private static final int TYPE_SHARE = 0;
	private static final int TYPE_M_MEMBER = 1;
	private static final int TYPE_LIKE = 2;
	private static final int TYPE_TALK = 3;
	private static final int TYPE_SHAKE = 4;
	private Context context;
	public PolygonInPentagonView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public PolygonInPentagonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public PolygonInPentagonView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	public void setCounts(String[] counts) {
		this.counts = counts;
		invalidate();
	}

	/**
	 * Does not call invalidate, so new values appear on the next redraw, such as the one setCounts
	 * triggers.
	 */
	public void setInnerTopValues(int[] innerTopValues) {
		this.innerTopValues = innerTopValues;
	}

	private void initialize() {
		polyPaint = new Paint();
		titleMargin = UnitConvertUtils.dip2px(context, 20);
		pointRadius = UnitConvertUtils.dip2px(context, 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Geometry is computed once. currentHeight stays 0 until a pass reports a non-zero height,
		// so later passes with other sizes keep the first layout.
		if (currentHeight == 0) {
			currentWidth = MeasureSpec.getSize(widthMeasureSpec);
			currentHeight = MeasureSpec.getSize(heightMeasureSpec);
			initPoints();
		}
	}

	private void initPoints() {
		final int controlChar = (currentHeight > currentWidth) ? currentWidth
				: currentHeight;
		// Integer math on the shorter side: a 1080 x 1200 view gives 1080 * 42 / 100 = 453, the
		// center is (540, 696), and the top vertex lands at y = 696 - 453 = 243.
		sideLength = controlChar * 42 / 100;
		vertical_move = currentHeight * 8 / 100;
		pentagonCenter = new Point(currentWidth / 2, currentHeight / 2
				+ vertical_move);

		final float[] xPoints = getXMultiplierArray();
		final float[] yPoints = getYMultiplierArray();
		final int length = xPoints.length;
		topPoints = new Point[length];
		for (int i = 0; i < length; i++) {
			// Each vertex is the center plus multiplier times sideLength; negative y multipliers
			// point up because screen y grows downward.
			topPoints[i] = new Point(pentagonCenter.x + xPoints[i]
					* sideLength, yPoints[i]
					* sideLength + pentagonCenter.y);
		}

		// Each axis reuses the multiplier pair of the vertex with the same index, so spoke k ends
		// exactly at topPoints[k].
		initAllPoints(sharePoints, TYPE_SHARE, xPoints[0], yPoints[0]);
		initAllPoints(m_memberPoints, TYPE_M_MEMBER, xPoints[1], yPoints[1]);
		initAllPoints(likePoints, TYPE_LIKE, xPoints[2], yPoints[2]);
		initAllPoints(talkPoints, TYPE_TALK, xPoints[3], yPoints[3]);
		initAllPoints(shakePoints, TYPE_SHAKE, xPoints[4], yPoints[4]);
	}

	private void initAllPoints(Point[] points, int type, float x, float y) {
		// Every spoke holds the same center object and the vertex object from topPoints rather
		// than copies.
		points[0] = pentagonCenter;
		points[points.length - 1] = topPoints[type];
		initMiddlePoints(points, type, x, y);
	}

	private void initMiddlePoints(Point[] points, int type, float xOri,
			float yOri) {
		final int size = points.length - 1;
		for (int i = 1; i < size; i++) {
			// Step i sits i/6 of the way along the spoke: with sideLength 453 and the top vertex's
			// y multiplier of -1, step 3 lies 226.5 px above the center.
			points[i] = new Point(pentagonCenter.x
					+ (sideLength * xOri * i / 6), pentagonCenter.y
					+ (sideLength * yOri * i / 6));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The order sets the layering: the gray base first, the inner polygon over it, then the
		// dots, then the text on top.
		drawPoly(canvas, this.Color_gray, topPoints);
		drawInnerPolygon(canvas, this.Color_green);
		drawMiddlePoints(canvas, Color.GRAY);
		drawTitlesScores(canvas, Color.BLACK);
	}

	private void drawPoly(Canvas canvas, int color, Point[] points) {

		if (points == null || points.length < 2) {
			return;
		}

		polyPaint.reset();

		// -1 selects the gradient. It equals opaque white (0xFFFFFFFF), so white cannot be passed
		// as a solid color.
		if (color == -1) {
			int[] gradientColors = new int[] { Color_green, Color_yellow };
			float[] gradientPositions = new float[] { 0, 0.7f };
			// The gradient runs from vertex 1 to vertex 3, green at the start and blending to
			// yellow at 70%; CLAMP keeps the rest yellow, and reset has already left the style at
			// its FILL default.
			Shader linearShader = new LinearGradient(topPoints[1].x,
					topPoints[1].y, topPoints[3].x, topPoints[3].y,
					gradientColors, gradientPositions, Shader.TileMode.CLAMP);
			polyPaint.setShader(linearShader);
		} else {
			polyPaint.setColor(color);
			polyPaint.setStyle(Paint.Style.FILL);
		}

		final Path polyPath = new Path();
		polyPath.moveTo(points[0].x, points[0].y);
		final int len = points.length;
		// The loop starts at 0, so the first lineTo has zero length; the final lineTo closes the
		// outline back to the start.
		for (int i = 0; i < len; i++) {
			polyPath.lineTo(points[i].x, points[i].y);
		}
		polyPath.lineTo(points[0].x, points[0].y);
		canvas.drawPath(polyPath, polyPaint);
	}

	private void drawTitlesScores(Canvas canvas, int color) {

		if (counts == null) {
			return;
		}

		polyPaint.reset();
		polyPaint.setColor(color);
		polyPaint.setTextSize(UnitConvertUtils.dip2px(context, 10));

		// Vertex 0 text sits a margin to the right of the vertex: the count's baseline is half a
		// glyph height above it, and the title is stacked above the count with a quarter-margin
		// gap.
		canvas.drawText(counts[0], topPoints[0].x + titleMargin, topPoints[0].y
				- getStrHeight(polyPaint, counts[0]) / 2, polyPaint);
		canvas.drawText(titles[0], topPoints[0].x + titleMargin, topPoints[0].y
				- getStrHeight(polyPaint, counts[0]) / 2 - titleMargin / 4
				- getStrHeight(polyPaint, titles[0]), polyPaint);

		// Vertex 1 text starts a margin to the left of the vertex and sits a full margin above it.
		canvas.drawText(counts[1], topPoints[1].x - titleMargin, topPoints[1].y
				- titleMargin - getStrHeight(polyPaint, counts[1]), polyPaint);
		canvas.drawText(titles[1], topPoints[1].x - titleMargin, topPoints[1].y
				- titleMargin - getStrHeight(polyPaint, counts[1]) - titleMargin
				/ 4 - getStrHeight(polyPaint, titles[1]), polyPaint);

		// At the top vertex both strings are centered horizontally on the vertex.
		canvas.drawText(counts[2],
				topPoints[2].x - getStrWidth(polyPaint, counts[2]) / 2,
				topPoints[2].y - getStrHeight(polyPaint, counts[2]), polyPaint);
		canvas.drawText(titles[2],
				topPoints[2].x - getStrWidth(polyPaint, titles[2]) / 2,
				topPoints[2].y - getStrHeight(polyPaint, counts[2])
						- titleMargin / 4 - getStrHeight(polyPaint, titles[2]),
				polyPaint);

		// Vertex 3 right-aligns the count with the end of the title, which starts at the vertex x.
		canvas.drawText(counts[3], topPoints[3].x
				+ getStrWidth(polyPaint, titles[3])
				- getStrWidth(polyPaint, counts[3]), topPoints[3].y
				- titleMargin - getStrHeight(polyPaint, counts[3]), polyPaint);
		canvas.drawText(titles[3], topPoints[3].x, topPoints[3].y - titleMargin
				- getStrHeight(polyPaint, counts[3]) - titleMargin / 4
				- getStrHeight(polyPaint, titles[3]), polyPaint);

		// Vertex 4 right-aligns both strings a margin to the left of the vertex.
		canvas.drawText(counts[4], topPoints[4].x - titleMargin
				- getStrWidth(polyPaint, counts[4]), topPoints[4].y
				- getStrHeight(polyPaint, counts[4]) / 2, polyPaint);
		canvas.drawText(titles[4], topPoints[4].x - titleMargin
				- getStrWidth(polyPaint, titles[4]), topPoints[4].y
				- getStrHeight(polyPaint, counts[4]) / 2 - titleMargin / 4
				- getStrHeight(polyPaint, titles[4]), polyPaint);
	}
	
	/**
	 * draw points along the lines from the center to each vertex
	 */
	private void drawMiddlePoints(Canvas canvas, int color) {
		polyPaint.reset();
		polyPaint.setColor(color);
		drawCircleArray(canvas, sharePoints);
		drawCircleArray(canvas, m_memberPoints);
		drawCircleArray(canvas, likePoints);
		drawCircleArray(canvas, talkPoints);
		drawCircleArray(canvas, shakePoints);
		canvas.drawCircle(pentagonCenter.x, pentagonCenter.y, pointRadius,
				polyPaint);
	}

	private void drawCircleArray(Canvas canvas, Point[] points) {

		// Starts at 1 to skip the shared center, which drawMiddlePoints draws once on its own.
		for (int i = 1; i < points.length; i++) {
			canvas.drawCircle(points[i].x, points[i].y, pointRadius, polyPaint);
		}
	}

	private void drawInnerPolygon(Canvas canvas, int color) {

		if (innerTopValues == null) {
			return;
		}

		polyPaint.reset();
		polyPaint.setColor(color);
		polyPaint.setStyle(Paint.Style.FILL);
		// Adding 1 maps each step value onto a spoke index, skipping the center at index 0.
		final Point[] innerTops = new Point[] {
				sharePoints[innerTopValues[0] + 1],
				m_memberPoints[innerTopValues[1] + 1],
				likePoints[innerTopValues[2] + 1],
				talkPoints[innerTopValues[3] + 1],
				shakePoints[innerTopValues[4] + 1] };
		drawPoly(canvas, -1, innerTops);
	}

	private float[] getXMultiplierArray() {

		final float[] angleArray = getAngleArrays();
		final float xmultiplierArray[] = new float[sides];
		for (int i = 0; i < angleArray.length; i++) {
			float curAngle = angleArray[i];
			float sinvalue = (float) Math.cos(Math.toRadians(curAngle));
			float absSinValue = Math.abs(sinvalue);
			// The sign comes from the quadrant test, not from the cosine, which mirrors the x
			// axis. For angles 234, 162, 90, 18 and -54 the results are 0.588, 0.951, 0, -0.951
			// and -0.588, so vertex 0 is lower right and vertex 3 is upper left.
			if (isXPositiveQuadrant(curAngle)) {
				sinvalue = -absSinValue;
			} else {
				sinvalue = absSinValue;
			}

			xmultiplierArray[i] = getApproxValue(sinvalue);
		}
		return xmultiplierArray;
	}

	private float[] getYMultiplierArray() {

		final float[] angleArray = getAngleArrays();
		final float ymultiplierArray[] = new float[sides];
		for (int i = 0; i < angleArray.length; i++) {
			float curAngle = angleArray[i];
			float sinvalue = (float) Math.sin(Math.toRadians(curAngle));
			float absSinValue = Math.abs(sinvalue);
			// For the same angles the results are 0.809, -0.309, -1, -0.309 and 0.809, so vertex 2
			// is the top and vertices 0 and 4 are the bottom corners.
			if (isYPositiveQuadrant(curAngle)) {
				sinvalue = -absSinValue;
			} else {
				sinvalue = absSinValue;
			}
			ymultiplierArray[i] = getApproxValue(sinvalue);
		}
		return ymultiplierArray;
	}

	private boolean isXPositiveQuadrant(float angle) {

		return (0 <= angle && angle <= 90) || (angle < 0 && angle >= -90);
	}

	private boolean isYPositiveQuadrant(float angle) {

		return (0 <= angle && angle <= 90) || (angle < 180 && angle >= 90);
	}

	private float[] getAngleArrays() {

		final float angleArray[] = new float[sides];
		final float commonAngle = 360f / sides;
		final float halfAngle = commonAngle / 2;
		// With five sides the step is 72 and the first angle is 360 - (90 + 36) = 234; the loop
		// then gives 162, 90, 18 and -54.
		final float firstAngle = 360 - (90 + halfAngle);
		angleArray[0] = firstAngle;
		float curAngle = firstAngle;
		for (int i = 1; i < sides; i++) {
			float newAngle = curAngle - commonAngle;
			angleArray[i] = newAngle;
			curAngle = newAngle;
		}
		return angleArray;
	}

	private float getApproxValue(float f) {

		// Snaps tiny results to 0, such as the float cosine of 90 degrees, which is about -4e-8.
		return Math.abs(f) < 0.001 ? 0f : f;
	}

	private float getStrWidth(Paint paint, String str) {
		return paint.measureText(str);
	}

	private float getStrHeight(Paint paint, String str) {
		Rect rect = new Rect();
		// Measures only the first character, so the result is that glyph's bounds height; an empty
		// string throws.
		paint.getTextBounds(str, 0, 1, rect);
		return (float) rect.height();
	}

	private class Point {

		public float x = 0;
		public float y = 0;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
