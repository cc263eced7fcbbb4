/*
 * Draws an adapter's values as a line chart, with x set by Julian day and y by value, over a
 * hatched fill and with ring markers at the points. setGraphAdapter computes the x and y bounds
 * that getXForValue and getYForValue scale against, so the bounds change only when an adapter is
 * set again. onDraw paints everything into an offscreen bitmap, using CLEAR drawing to erase above
 * the line and around markers, then copies the bitmap to the view. Touches map to positions
 * through pointToPosition: a down on a point selects it and an up on a point reports it to the
 * listener.
 */
package se.zalravia.dumbbell.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import se.zalravia.dumbbell.R;

public class LineGraphView extends View implements GraphView {
	/**
	 * Stroke width in pixels for the segments joining points.
	 */
	private final int mLineWidth = 4;

	private GraphAdapter mAdapter;
	private final Paint mPaint;
	private int mSelection = NO_SELECTION;
	private OnValueClickListener mCallback;
	/**
	 * Graph bounds set by refreshGraphBounds, with -1 meaning not yet computed; the y bounds are
	 * widened past the data, while the x bounds are the exact earliest and latest day.
	 */
	private float mMaxY = -1;
	private float mMinY = -1;
	private float mMaxX = -1;
	private float mMinX = -1;
	/**
	 * Desired size passed to resolveSize in onMeasure, read from dimension resources.
	 */
	private final float mMinWidth;
	private final float mMinHeight;
	/**
	 * Extra 4 dp inset kept inside the view padding on every side of the plotting area.
	 */
	private final float mMinPadding;
	private final int mLineColor;
	private final int mValueColor;
	private final int mSelectedValueColor;
	/**
	 * Marker radius in pixels; drawCircle and pointToPosition derive their sizes from it.
	 */
	private final int mValueRadius;

	public LineGraphView(Context context) {
		this(context, null);
	}

	public LineGraphView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Resources res = getResources();
		mMinWidth = res.getDimension(R.dimen.graph_line_min_width);
		mMinHeight = res.getDimension(R.dimen.graph_line_min_height);
		mValueRadius = res.getDimensionPixelSize(R.dimen.graph_line_value_radius);
		mMinPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4, res.getDisplayMetrics());
		mLineColor = res.getColor(R.color.graph_line);
		mValueColor = res.getColor(R.color.graph_line_value);
		mSelectedValueColor = res.getColor(R.color.graph_line_value_selected);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	public void setGraphAdapter(GraphAdapter graphAdapter) {
		mAdapter = graphAdapter;
		// A position from the old adapter may not exist in the new one, so the selection is
		// dropped before bounds are recomputed for the redraw.
		mSelection = NO_SELECTION;
		refreshGraphBounds();
		postInvalidate();
	}

	/**
	 * Scans every value for the lowest and highest value and day, then widens the y range: values
	 * 10..50 give mMinY 10 / 1.2 ≈ 8.33 and mMaxY 50 * 1.2 = 60, leaving room above and below the
	 * line.
	 */
	private void refreshGraphBounds() {
		mMinY = -1;
		mMinX = -1;
		mMaxY = -1;
		mMaxX = -1;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final GraphValue value = mAdapter.getValue(i);
			// A bound still at -1 is taken from the current value, so the first value seeds all
			// four bounds.
			if (value.getValue() < mMinY || mMinY == -1)
				mMinY = (float) value.getValue();
			if (value.getValue() > mMaxY || mMaxY == -1)
				mMaxY = (float) value.getValue();
			if (value.getJulianDay() < mMinX || mMinX == -1)
				mMinX = value.getJulianDay();
			if (value.getJulianDay() > mMaxX || mMaxX == -1)
				mMaxX = value.getJulianDay();
		}
		mMaxY *= 1.2;
		mMinY /= 1.2;
	}

	@Override
	public GraphAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setOnValueClickListener(OnValueClickListener callback) {
		mCallback = callback;
	}

	@Override
	public int getSelection() {
		return mSelection;
	}

	@Override
	public void setSelection(int position) {
		// An out-of-range position highlights no marker, since drawing only compares it with each
		// index.
		mSelection = position;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the minimum when the parent leaves the size open, caps it at the
		// parent's limit for AT_MOST, and takes the parent's size for EXACTLY.
		final int width = resolveSize((int) mMinWidth, widthMeasureSpec);
		final int height = resolveSize((int) mMinHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The offscreen ARGB bitmap lets CLEAR drawing turn graph pixels transparent; when the
		// bitmap is drawn onto the real canvas, those transparent pixels leave what lies under the
		// view unchanged.
		final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas intermediateCanvas = new Canvas(bitmap);
		// With no adapter or no values, nothing is copied to the canvas, so the view stays blank.
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;

		// A single value has no x range, so the point is centred. pointToPosition uses the same
		// centred x and must stay in step with this.
		if (mAdapter.getCount() == 1) {
			// Only the marker and the baseline are drawn here; with one value there is no line and
			// no hatching.
			drawCircle(intermediateCanvas, mSelection == 0, getWidth() / 2,
					getHeight() / 2);
			drawBottomLine(intermediateCanvas);
			canvas.drawBitmap(bitmap, 0, 0, null);
			return;
		}

		// Left edge of the plotting area: the view padding plus the 4 dp inset.
		final int leftPadding = (int) (getPaddingLeft() + mMinPadding);
		float lastX = 0, lastY = 0;
		float valueX, valueY;

		mPaint.reset();
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(2);
		mPaint.setAlpha(30);
		// Hatching: each stroke runs from (x, baseline) to the left edge at baseline - x, which
		// gives a 45 degree diagonal. Strokes start every 20 px until x reaches width + height, so
		// the diagonals cover the whole plotting area; the part above the graph line is erased
		// next.
		for (int x = leftPadding; x - getWidth() < getHeight(); x += 20) {
			intermediateCanvas.drawLine(x, getHeight() - getPaddingBottom()
					- mMinPadding, 0, getHeight() - getPaddingBottom()
					- mMinPadding - x, mPaint);
		}

		drawBottomLine(intermediateCanvas);
		mPaint.reset();

		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The CLEAR path follows the graph line from the left inset, drops to the bottom at the
		// right inset, then walks the view's outer edge back to the bottom at the left inset and
		// closes upward. Filling it erases the hatching above the line and beside the plotting
		// area, leaving hatching only between the line and the bottom.
		final Path backgroundPath = new Path();
		for (int position = 0; position < mAdapter.getCount(); position++) {
			final GraphValue value = mAdapter.getValue(position);
			valueX = getXForValue(value);
			valueY = getYForValue(value);
			if (position == 0) {
				// The first point is placed at the left inset rather than at its own x; the two
				// match when the earliest day comes first.
				backgroundPath.moveTo(leftPadding, valueY);
			} else {
				backgroundPath.lineTo(valueX, valueY);
			}
		}
		backgroundPath.lineTo(getWidth() - getPaddingRight() - mMinPadding,
				getHeight());
		backgroundPath.lineTo(getWidth(), getHeight());
		backgroundPath.lineTo(getWidth(), 0);
		backgroundPath.lineTo(0, 0);
		backgroundPath.lineTo(0, getHeight());
		backgroundPath.lineTo(leftPadding, getHeight());
		backgroundPath.close();

		intermediateCanvas.drawPath(backgroundPath, mPaint);
		mPaint.reset();

		mPaint.setAntiAlias(true);
		mPaint.setColor(mLineColor);
		mPaint.setStrokeWidth(mLineWidth);
		// Segments join points in adapter order, so the line runs left to right only when the
		// values are ordered by day.
		for (int position = 0; position < mAdapter.getCount(); position++) {
			final GraphValue value = mAdapter.getValue(position);
			valueX = getXForValue(value);
			valueY = getYForValue(value);
			if (position == 0) {
				lastX = valueX;
				lastY = valueY;
				continue;
			}
			intermediateCanvas.drawLine(lastX, lastY, valueX, valueY, mPaint);
			lastX = valueX;
			lastY = valueY;
		}

		// Markers are drawn last so their rings sit on top of the line and the hatching.
		for (int position = 0; position < mAdapter.getCount(); position++) {
			final GraphValue value = mAdapter.getValue(position);
			valueX = getXForValue(value);
			valueY = getYForValue(value);
			drawCircle(intermediateCanvas, position == mSelection, valueX,
					valueY);
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * Draws the baseline from the left inset to the right inset at the bottom inset. It resets the
	 * paint first, so any CLEAR mode left behind by drawCircle does not carry over.
	 */
	private void drawBottomLine(Canvas canvas) {
		mPaint.reset();
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(2);
		mPaint.setAlpha(30);
		mPaint.setColor(Color.DKGRAY);
		final int leftPadding = (int) (getPaddingLeft() + mMinPadding);
		canvas.drawLine(leftPadding, getHeight() - getPaddingBottom()
				- mMinPadding, getWidth() - getPaddingRight() - mMinPadding,
				getHeight() - getPaddingBottom() - mMinPadding, mPaint);
	}

	/**
	 * Draws a marker as three concentric circles: erase a disc of 1.5 times the radius to cut away
	 * the line and hatching, fill a dot at the radius in the value colour, then erase a disc of
	 * radius / 1.5 so only a ring remains. For a 12 px radius that gives a cleared 18 px disc, a
	 * 12 px dot and an 8 px hole. The paint is left in CLEAR mode, so anything drawn afterwards
	 * must reset it first.
	 */
	private void drawCircle(Canvas canvas, boolean isSelected, float valueX,
			float valueY) {
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(valueX, valueY, (int) (mValueRadius * 1.5), mPaint);

		mPaint.setXfermode(null);
		mPaint.setColor(isSelected ? mSelectedValueColor : mValueColor);
		canvas.drawCircle(valueX, valueY, mValueRadius, mPaint);

		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(valueX, valueY, (int) (mValueRadius / 1.5), mPaint);
	}

	/**
	 * Plot height after removing the view padding and the inset on both sides; getYForValue scales
	 * values into it.
	 */
	private int getAvailableHeight() {
		return (int) (getHeight() - getPaddingTop() - getPaddingBottom() - (mMinPadding * 2));
	}

	private int getAvailableWidth() {
		return (int) (getWidth() - getPaddingLeft() - getPaddingRight() - (mMinPadding * 2));
	}

	/**
	 * x = left inset + available width * (day - minX) / (maxX - minX). For example, days 100..110,
	 * day 105 and width 200 give left inset + 100. Values that all share one day sit in the middle.
	 */
	public float getXForValue(GraphValue value) {
		final float valueXPercent = mMaxX == mMinX ? 0.5f : (value.getJulianDay() - mMinX)
				/ (mMaxX - mMinX);
		return getPaddingLeft() + mMinPadding + getAvailableWidth() * valueXPercent;
	}

	/**
	 * Screen y grows downward, so the scaled value is subtracted from the bottom inset. Values
	 * that are all 0 sit in the middle.
	 */
	public float getYForValue(GraphValue value) {
		// Using the bounds 8.33..60, a value of 50 gives (50 - 8.33) / 51.67 ≈ 0.81 of the
		// available height above the bottom inset, so even the top value stays below the top
		// inset.
		final double valueYPercent = mMaxY == mMinY ? 0.5 : (value.getValue() - mMinY)
				/ (mMaxY - mMinY);
		return (float) (getHeight() - getPaddingBottom() - mMinPadding
				- getAvailableHeight() * valueYPercent);
	}

	/**
	 * Always returns true so the view keeps receiving the gesture after ACTION_DOWN. A down on a
	 * point selects it, and a down elsewhere keeps the old selection. An up on a point calls the
	 * listener only if something is selected, and it passes the point under the finger at release,
	 * which may differ from the one selected on down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int position = pointToPosition((int) event.getX(),
				(int) event.getY());
		if (position != -1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			mSelection = position;
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& position != -1 && mCallback != null && mSelection > NO_SELECTION) {
			mCallback.onValueClicked(this, getAdapter().getValue(position),
					position);
		}
		// Redraws only on down and up so the highlight follows the selection; move events cause no
		// redraw.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			postInvalidate();
		}
		return true;
	}

	/**
	 * Hit tests against a square around each marker: the circle's bounds are grown by 30 px per
	 * side, so a 12 px radius gives an 84 px square. Positions are tried in order and the first
	 * hit wins where squares overlap; -1 means no hit or no adapter.
	 */
	public int pointToPosition(int x, int y) {
		if (mAdapter == null)
			return -1;
		final Path path = new Path();
		final RectF rect = new RectF();
		for (int position = 0; position < mAdapter.getCount(); position++) {
			final GraphValue value = mAdapter.getValue(position);
			float valueX = getXForValue(value);
			if (mAdapter.getCount() == 1)
				valueX = getWidth() / 2;
			final float valueY = getYForValue(value);
			path.reset();
			path.addCircle(valueX, valueY, mValueRadius, Path.Direction.CW);
			path.computeBounds(rect, false);
			rect.inset(-30, -30);
			if (rect.contains(x, y))
				return position;
		}
		return -1;
	}
}
