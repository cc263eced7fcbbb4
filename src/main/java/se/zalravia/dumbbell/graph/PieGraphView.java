/*
 * Draws the adapter's values as a ring chart, with one coloured slice per value sized by its share
 * of the total, starting at the top and running clockwise. onDraw computes and caches the total,
 * builds each slice's path and stores it with a clip region, and for the selected slice adds an
 * outer band plus its description and percentage in the centre. onTouchEvent hit tests against the
 * paths stored by the last draw, selecting on down and reporting to the listener on up.
 * setGraphAdapter clears the cached total and the selection so the next draw starts fresh.
 */
package se.zalravia.dumbbell.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

import se.zalravia.dumbbell.R;

public class PieGraphView extends View implements GraphView {
	
	private final Paint mPaint = new Paint();
	private final TextPaint mTextPaint = new TextPaint();
	private GraphAdapter mAdapter;
	/**
	 * Reused scratch path; each slice is copied out of it before it is reset.
	 */
	private final Path mPath = new Path();
	private final RectF mInnerRect = new RectF();
	private final RectF mOuterRect = new RectF();
	private final RectF mSelectionInnerRect = new RectF();
	private final RectF mSelectionOuterRect = new RectF();
	/**
	 * Per-index slice outlines and clip squares, written by onDraw and read by onTouchEvent.
	 * Entries left over from a larger adapter stay stored, but they are never read, since touch
	 * handling only loops up to the current count.
	 */
	private final SparseArray<Path> mSlicePaths = new SparseArray<Path>();
	private final SparseArray<Region> mSliceRegions = new SparseArray<Region>();
	/**
	 * Sum of all values, -1 until onDraw computes it; setGraphAdapter resets it to -1.
	 */
	private float mTotalValue = -1;
	private final float mMinSize;
	private final float mInnerThickness;
	/**
	 * A 2 dp gap used for slice spacing, the selection band and text offsets.
	 */
	private final float mValuePadding;
	/**
	 * Description and percentage text sizes in pixels, from 24 sp and 22 sp.
	 */
	private final float mTextSize;
	private final float mPercentageSize;
	private int mSelection = NO_SELECTION;
	private OnValueClickListener mCallback;
	private final DecimalFormat mDecimalFormat;
	
	public PieGraphView(Context context) {
		this(context, null);
	}

	public PieGraphView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PieGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Resources res = getResources();
		mMinSize = res.getDimension(R.dimen.graph_pie_min_size);
		mInnerThickness = res.getDimension(R.dimen.graph_pie_inner_thickness);
		mValuePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, res.getDisplayMetrics());
		mPercentageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, res.getDisplayMetrics());
		// One optional decimal: 25.0 prints as 25 and 33.333 as 33.3.
		mDecimalFormat = new DecimalFormat("#.#");
		mPaint.setAntiAlias(true);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		mTextPaint.setTextSize(mTextSize);
	}

	@Override
	public void setGraphAdapter(GraphAdapter graphAdapter) {
		mAdapter = graphAdapter;
		mTotalValue = -1;
		mSelection = NO_SELECTION;
		postInvalidate();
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
		mSelection = position;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions ask for the same minimum, but the parent may still give a non-square
		// size; onDraw fits the ring to the shorter side.
		final int width = resolveSize((int) mMinSize, widthMeasureSpec);
		final int height = resolveSize((int) mMinSize, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (mAdapter == null) {
			return;
		}
		// Integer division, so a 301 px width centres at 150.
		final float centerX = getWidth() / 2;
		final float centerY = getHeight() / 2;
		// The ring fits within the shorter half-side, minus the average padding and three gaps,
		// which leaves room for the selection band drawn up to two gaps outside the ring.
		float outerRadius = centerX < centerY ? centerX : centerY;
		outerRadius -= getTotalPadding();
		outerRadius -= mValuePadding * 3;
		float innerRadius = outerRadius - mInnerThickness;
        // 270 degrees points straight up on Android's clockwise angle scale, so the first slice
        // starts at the top.
        float currentAngle = 270;
        GraphValue value;
        // The total is summed once and then reused; it is refreshed only after setGraphAdapter
        // resets it to -1.
        if (mTotalValue == -1) {
        	mTotalValue = 0;
        	for (int i = 0; i < mAdapter.getCount(); i++) {
        		mTotalValue += mAdapter.getValue(i).getValue();
        	}
        }
        mOuterRect.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
        mInnerRect.set(centerX - innerRadius , centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
        mSelectionOuterRect.set(mOuterRect);
        // The selection band spans from one gap to two gaps outside the outer circle.
        mSelectionOuterRect.inset(-(mValuePadding * 2), -(mValuePadding * 2));
        mSelectionInnerRect.set(mOuterRect);
        mSelectionInnerRect.inset(-mValuePadding, -mValuePadding);
        for (int i = 0; i < mAdapter.getCount(); i++) {
        	value = mAdapter.getValue(i);
        	mPaint.setColor(value.getColor());
        	mPath.reset();
            // Sweep is the slice's share of 360: values 10, 10 and 20 give 90, 90 and 180 degrees,
            // starting at 270, 360 and 450.
            float currentSweep = (float) (value.getValue() / mTotalValue * 360.0);
            
        	// The outer arc starts mValuePadding degrees past currentAngle and ends at
        	// currentAngle + currentSweep. The inner arc runs back over the same angles, so
        	// closing the path gives a ring segment with a gap before it.
        	mPath.arcTo(mOuterRect, currentAngle + mValuePadding, currentSweep - mValuePadding);
        	mPath.arcTo(mInnerRect, currentAngle + mValuePadding + (currentSweep - mValuePadding), -(currentSweep - mValuePadding));
        	mPath.close();
        	// A copy is stored because mPath is reset for the next slice; the region is the square
        	// around the outer circle and serves as the clip when hit regions are built.
        	mSlicePaths.put(i, new Path(mPath));
        	mSliceRegions.put(i, new Region((int) (centerX - outerRadius), (int) (centerY - outerRadius), (int) (centerX + outerRadius), (int) (centerY + outerRadius)));
        	canvas.drawPath(mPath, mPaint);

    		// Selection circle.
        	if (mSelection != NO_SELECTION && mSelection == i) {
        		mPath.reset();
        		mPath.arcTo(mSelectionOuterRect, currentAngle + mValuePadding, currentSweep - mValuePadding);
        		mPath.arcTo(mSelectionInnerRect, currentAngle + mValuePadding + (currentSweep - mValuePadding), -(currentSweep - mValuePadding));
        		mPath.close();
            	canvas.drawPath(mPath, mPaint);
    			
    			mTextPaint.setTextSize(mTextSize);
    			mTextPaint.setColor(value.getColor());
    			canvas.save();
    			// The description is cut with an ellipsis to one line of the text width, then laid
    			// out centred and placed so its bottom sits one gap above the centre.
    			CharSequence ellipsized = TextUtils.ellipsize(value.getDescription(), mTextPaint, calculateTextBounds(), TextUtils.TruncateAt.END);
    			StaticLayout textLayout = new StaticLayout(ellipsized, mTextPaint, (int) calculateTextBounds(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, true);
    			canvas.translate(centerX - (textLayout.getWidth() / 2), centerY - textLayout.getHeight() - mValuePadding);
    			textLayout.draw(canvas);
    			
    			// Moves down by the description height plus the gap, so the percentage line starts
    			// exactly at the centre.
    			canvas.translate(0,  textLayout.getHeight() + mValuePadding);
    			mTextPaint.setTextSize(mPercentageSize);
    			// Uses the same share as the sweep, as a percent: 10 out of 40 prints 25%.
    			CharSequence percentage = mDecimalFormat.format((value.getValue() / mTotalValue) * 100) + "%";
    			StaticLayout percentageLayout = new StaticLayout(percentage, mTextPaint, (int) calculateTextBounds(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, true);
    			percentageLayout.draw(canvas);
    			canvas.restore();
        	}
            currentAngle += currentSweep;
        }
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning true even without an adapter keeps the rest of the gesture coming to this
    	// view.
    	if (mAdapter == null) {
    		return true;
    	}
    	final Region region = new Region();
    	final Point point = new Point();
    	point.x = (int) event.getX();
    	point.y = (int) event.getY();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Builds the slice's hit area from the path stored by the last onDraw, clipped to its
			// square, so touches match what was last drawn.
			region.setPath(mSlicePaths.get(i), mSliceRegions.get(i));
			// A down inside a slice selects it, and a down outside every slice leaves the
			// selection unchanged. An up inside a slice calls the listener for that slice if
			// anything is selected.
			if (region.contains(point.x, point.y) && event.getAction() == MotionEvent.ACTION_DOWN) {
				mSelection = i;
			} else if (event.getAction() == MotionEvent.ACTION_UP && region.contains(point.x, point.y) && mCallback != null && mSelection > NO_SELECTION) {
				mCallback.onValueClicked(this, getAdapter().getValue(i), i);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			postInvalidate();
		}
		return true;
	}
    
    /**
     * Text width: the view width minus the average padding, four ring thicknesses and two gaps. It
     * sizes both the ellipsizing and the layouts, so the text lines are centred in that width.
     */
    private float calculateTextBounds() {
    	return getWidth() - getTotalPadding() - mInnerThickness * 4.0f - mValuePadding * 2.0f;
    }
    
    /**
     * Average of the four paddings, using integer division: 8, 8, 16 and 17 give 12.
     */
    private int getTotalPadding() {
    	return (getPaddingTop() + getPaddingLeft() + getPaddingRight() + getPaddingBottom()) / 4;
    }
}
