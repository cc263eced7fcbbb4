/*
 * Lets list rows be reordered by dragging a grip view inside a row. DragController tracks the
 * gesture. On touch down it snapshots the row whose grip holds the finger. On move it starts
 * dragging past twice the touch slop, then follows the row under the finger, scrolls near the
 * edges and pads rows to open a gap at the target. On touch up it resets and reports the start and
 * end positions to the OnDropListener. dispatchDraw paints a divider at the target and the
 * snapshot under the finger. The constructor registers the controller only as the recycler
 * listener; it receives touches once attached through getController.
 */
package se.zalravia.dumbbell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import se.zalravia.dumbbell.R;

/**
 * A ListView that can sort items by dragging via a dedicated gripper view.
 * 
 */
public class DragSortListView extends ListView {

    /**
     * Built in a field initializer, which runs after the ListView super constructor, so getContext
     * inside DragController already returns the context.
     */
    private DragController mController = new DragController();
    private OnDropListener mListener;

    public interface OnDropListener {
	public void onDrop(int from, int to);
    }

    public DragSortListView(Context context) {
	this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	setRecyclerListener(mController);
    }

    public void setOnDropListener(OnDropListener l) {
	mListener = l;
    }

    public DragController getController() {
	return mController;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	// Drawn after the children so the divider and snapshot sit on top of the rows.
	if (mController.isDragging()) {

	    if (mController.mUpPosition != mController.mDownPosition) {
		drawDivider(mController.mUpPosition, canvas);
	    }

	    // Draw the dragged view
	    final Bitmap dragView = mController.mDragCache;
	    if (dragView != null) {
		final int width = dragView.getWidth();
		final int height = dragView.getHeight();
		canvas.save();
		// Places the snapshot so its bottom edge sits at the current touch Y, which is the down Y
		// plus the drag delta, both on the screen, less the list's own top on the screen.
		final int[] listPos = new int[2];
		getLocationOnScreen(listPos);
		canvas.translate(0, mController.mDownY + mController.mDragDeltaY
			- listPos[1] - height);
		canvas.clipRect(0, 0, width, height);
		// An alpha of 200 out of 255 leaves the snapshot partly see-through. The two restores
		// below undo this layer and then the save above.
		canvas.saveLayerAlpha(0, 0, width, height, 200, Canvas.ALL_SAVE_FLAG);
		canvas.drawBitmap(dragView, 0, 0, null);
		canvas.restore();
		canvas.restore();
	    }
	}
    }

    /**
     * The target row's own content is its first child, and the gap is padding around it, so the
     * divider goes on the content edge that faces the gap. Example: a row top of 100, content
     * height of 60 and divider of 2, with a target below the start, give t 160 and b 162.
     */
    private void drawDivider(int expanded, Canvas canvas) {
	final Drawable divider = getDivider();
	final int dividerHeight = getDividerHeight();
	if (divider != null && dividerHeight != 0) {
	    final ViewGroup expandedItem = (ViewGroup) getChildAt(expanded
		    - getFirstVisiblePosition());
	    if (expandedItem != null) {
		final int l = getPaddingLeft();
		final int r = getWidth() - getPaddingRight();
		final int childHeight = expandedItem.getChildAt(0).getHeight();
		final int t;
		final int b;
		if (expanded > mController.mDownPosition) {
		    t = expandedItem.getTop() + childHeight;
		    b = t + dividerHeight;
		} else {
		    b = expandedItem.getBottom() - childHeight;
		    t = b - dividerHeight;
		}
		canvas.save();
		canvas.clipRect(l, t, r, b);
		divider.setBounds(l, t, r, b);
		divider.draw(canvas);
		canvas.restore();
	    }
	}
    }

    /**
     * from is the previous target and to is the new one. When the finger is back over the start
     * row, that row turns INVISIBLE so its own space serves as the gap. Elsewhere it becomes GONE
     * and the target is padded instead. Once dragging has stopped, the dragged row is shown again.
     */
    public void invalidateDrag(int from, int to) {
	final View dragViewPlaceholder = getChildAt(mController.mDownPosition
		- getFirstVisiblePosition());
	if (mController.mDownPosition == to && mController.isDragging()) {
	    dragViewPlaceholder.setVisibility(View.INVISIBLE);
	    collapseLastPosition(from, to);
	} else if (mController.isDragging()) {
	    expandCurrentPosition(from, to);
	    collapseLastPosition(from, to);
	    if (dragViewPlaceholder != null) {
		dragViewPlaceholder.setVisibility(View.GONE);
	    }
	} else {
	    mController.mDragView.setVisibility(View.VISIBLE);
	}
	invalidate();
    }

    /**
     * The gap equals the snapshot height. It goes below the row when the target lies after the
     * start and above it otherwise, which matches where drawDivider looks.
     */
    private void expandCurrentPosition(int from, int to) {
	final View dropPlaceholder = getChildAt(to - getFirstVisiblePosition());
	if (dropPlaceholder != null && from != to
		&& to != mController.mDownPosition) {
	    final int height = mController.mDragCache.getHeight();
	    if (to > mController.mDownPosition) {
		dropPlaceholder.setPadding(0, 0, 0, height);
	    } else {
		dropPlaceholder.setPadding(0, height, 0, 0);
	    }
	    dropPlaceholder.setVisibility(View.VISIBLE);
	    dropPlaceholder.requestLayout();
	}
    }

    /**
     * Undoes expandCurrentPosition on the previous target; skipped when the target has not
     * changed.
     */
    private void collapseLastPosition(int from, int to) {
	final View lastDropPlaceholder = getChildAt(from
		- getFirstVisiblePosition());
	if (lastDropPlaceholder != null && from != to) {
	    lastDropPlaceholder.setVisibility(View.VISIBLE);
	    lastDropPlaceholder.setPadding(0, 0, 0, 0);
	    lastDropPlaceholder.requestLayout();
	}
    }

    public class DragController implements OnTouchListener,
	    AbsListView.RecyclerListener {

	/**
	 * mTouchSlop is in pixels. mScrollBounds, three times that, is both the edge zone that
	 * triggers auto-scroll and the distance each scroll step moves.
	 */
	private final int mTouchSlop;
	private final int mScrollBounds;
	private int mDownPosition;
	private int mUpPosition;
	private boolean mIsDragging;
	private float mDownY;
	private float mDragDeltaY;
	private Bitmap mDragCache;
	private View mDragView;
	private boolean mPaused;

	public DragController() {
	    final ViewConfiguration vc = ViewConfiguration
		    .get(getContext());
	    mTouchSlop = vc.getScaledTouchSlop();
	    mScrollBounds = mTouchSlop * 3;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    boolean handled = false;
	    final float y = event.getRawY();
	    switch (event.getActionMasked()) {
	    case MotionEvent.ACTION_DOWN:
		if (!mPaused) {
		    final int childCount = getChildCount();
		    for (int i = 0; i < childCount; i++) {
			final View view = getChildAt(i);
			final View dragHandle = view.findViewById(R.id.dragGrip);
			if (isWithinView(dragHandle, (int) event.getRawX(),
				(int) y)) {
			    mDragView = view;
			    break;
			}
		    }
		    if (mDragView != null) {
			mDragView.buildDrawingCache();
			// The snapshot supplies both the drawn image and the gap height used by
			// expandCurrentPosition.
			mDragCache = Bitmap.createBitmap(mDragView
				.getDrawingCache());
			mDownY = y;
			mDownPosition = getPositionForView(mDragView);
			// Until the finger moves onto another row, a drop lands where it started.
			mUpPosition = mDownPosition;
		    }
		}
		break;
	    case MotionEvent.ACTION_MOVE:
		if (mDragView != null && !mPaused) {
		    mDragDeltaY = y - mDownY;
		    // Example: with a slop of 8 px, the drag starts once the finger has moved more than 16
		    // px. That move only starts the drag; the next one begins tracking.
		    if (Math.abs(mDragDeltaY) > mTouchSlop * 2
			    && !isDragging()) {
			// Time to start dragging. Disallow touch on parent.
			requestDisallowInterceptTouchEvent(true);
			mIsDragging = true;
		    } else if (isDragging()) {
			final int lastPosition = mUpPosition;
			mUpPosition = getItemPositionAtRawY((int) event
				.getRawX(), (int) y);
			adjustScroll(event);
			invalidateDrag(lastPosition, mUpPosition);
		    }
		    // Consumes moves only while dragging, so before the threshold the list's own touch
		    // handling still runs.
		    handled = isDragging();
		}
		break;
	    case MotionEvent.ACTION_UP:
		final int src = mDownPosition;
		final int dst = mUpPosition;
		mIsDragging = false;
		mDownPosition = AdapterView.INVALID_POSITION;
		if (mDragView != null) {
		    invalidateDrag(AdapterView.INVALID_POSITION,
			    AdapterView.INVALID_POSITION);
		}
		mDragView = null;
		if (mDragCache != null) {
		    mDragCache.recycle();
		}
		if (mListener != null) {
		    // Always called on UP, even without a drag. src is INVALID_POSITION when no grip was
		    // touched, and dst can be INVALID_POSITION.
		    mListener.onDrop(src, dst);
		}
		break;
	    }
	    return handled;
	}

	private void adjustScroll(MotionEvent event) {
	    final int y = (int) event.getY();
	    final int upperBounds = mScrollBounds;
	    // Example: a slop of 8 px and a list height of 800 give an edge zone of 24. A finger above
	    // y 24 or below 776 then scrolls 24 px over 75 ms in that direction.
	    final int lowerBounds = getHeight() - mScrollBounds;
	    if (y < upperBounds) {
		smoothScrollBy(-mScrollBounds, 75);
	    } else if (y > lowerBounds) {
		smoothScrollBy(mScrollBounds, 75);
	    }
	}

	private boolean isWithinView(View view, int rx, int ry) {
	    final int[] viewPos = new int[2];
	    view.getLocationOnScreen(viewPos);
	    final int x = viewPos[0];
	    final int y = viewPos[1];
	    final int w = view.getWidth();
	    final int h = view.getHeight();
	    // Edges are inclusive, so a point on the border between two rows falls within both.
	    return rx >= x && rx <= x + w && ry >= y && ry <= y + h;
	}

	private int getItemPositionAtRawY(int screenX, int screenY) {
	    int itemPosition = AdapterView.INVALID_POSITION;
	    final int childCount = getChildCount();
	    // Scanning from the last child means the lower row wins on such a shared border; no match
	    // yields INVALID_POSITION.
	    for (int i = childCount - 1; i >= 0; i--) {
		final View view = getChildAt(i);
		if (isWithinView(view, screenX, screenY)) {
		    itemPosition = getFirstVisiblePosition() + i;
		    break;
		}
	    }
	    return itemPosition;
	}

	public void setEnabled(boolean enabled) {
	    // Disabling ends any drag without calling onDrop. Enabling only lifts the pause, and the
	    // next touch down starts a new drag.
	    mPaused = !enabled;
	    if (mPaused) {
		mIsDragging = false;
		mDownPosition = AdapterView.INVALID_POSITION;
		if (mDragView != null) {
		    // Shows the dragged row again and closes the gap, as a drop does.
		    collapseLastPosition(mUpPosition, AdapterView.INVALID_POSITION);
		    invalidateDrag(AdapterView.INVALID_POSITION, AdapterView.INVALID_POSITION);
		}
		mDragView = null;
		if (mDragCache != null) {
		    mDragCache.recycle();
		}
	    }
	}

	public boolean isDragging() {
	    return mIsDragging;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
	    // Clears any gap padding so a recycled row is not reused with an open gap.
	    view.setPadding(0, 0, 0, 0);
	}

    }
}
