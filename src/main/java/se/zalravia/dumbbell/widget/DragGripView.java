package se.zalravia.dumbbell.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.zalravia.dumbbell.R;

public class DragGripView extends View {
	private static final int GRIP_COUNT = 2;
	private float mGripSize;
	private float mGripPadding;
	private Paint mGripPaint;
	private int mHeight;

	public DragGripView(Context context) {
		this(context, null, 0);
	}

	public DragGripView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragGripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Resources res = getResources();
		mGripSize = res.getDimensionPixelSize(R.dimen.grip_size);
		mGripPadding = res.getDimensionPixelSize(R.dimen.grip_padding);
		mGripPaint = new Paint();
		mGripPaint.setColor(res.getColor(R.color.grip_color));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is fixed by the grips plus horizontal padding. Height asks for one grip, and the
		// parent spec may override either through resolveSize.
		setMeasuredDimension(resolveSize((int)(measureWidth() + getPaddingLeft() + getPaddingRight()), widthMeasureSpec), resolveSize(
				(int)mGripSize, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// onDraw uses this cached height.
		mHeight = h;
	}

	/**
	 * Total width of one row of grips, with padding only between them. E.g. size 4, padding 2: (6
	 * * 2) - 2 = 10.
	 */
	private float measureWidth() {
		return ((mGripSize + mGripPadding) * GRIP_COUNT) - mGripPadding;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws a vertically centered grid of square grips, GRIP_COUNT per row, as many rows as
		// the padded height holds with padding only between them
		int numRow = (int) ((mHeight - (getPaddingBottom() + getPaddingTop()) + mGripPadding) / (mGripSize + mGripPadding));
		float drawHeight = (numRow * (mGripSize + mGripPadding)) - mGripPadding;
		// Centers the rows in the padded height. With the example above and a padded height of 37px,
		// six rows are 34px high, leaving 1.5px above and below.
		float drawTop = getPaddingTop() + ((mHeight - getPaddingTop() - getPaddingBottom()) - drawHeight) / 2;
		float drawLeft = getPaddingLeft();
		for (int y = 0; y < numRow; y++) {
			for (int x = 0; x < GRIP_COUNT; x++) {
				float left = drawLeft + (x * (mGripSize + mGripPadding));
				float top = drawTop + (y * (mGripSize + mGripPadding));
				float right = (x * (mGripSize + mGripPadding)) + drawLeft + mGripSize;
				float bottom = (y * (mGripSize + mGripPadding)) + drawTop + mGripSize;
				canvas.drawRect(left, top, right, bottom, mGripPaint);
			}
		}
	}
}
