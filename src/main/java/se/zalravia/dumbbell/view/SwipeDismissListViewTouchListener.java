/*
 * Tracks one touch gesture on a ListView at a time. DOWN finds the row under the finger and starts
 * a velocity tracker. MOVE turns the gesture into a swipe once it is mostly sideways and moves the
 * row with the finger. UP measures distance and speed, resets the state, and asks the callbacks
 * about dismissal. setEnabled, also driven by makeScrollListener, pauses the start of new swipes
 * while the list scrolls.
 */
package se.zalravia.dumbbell.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped away sideways. A row moved past half the list's width, or
 * flung sideways, is dismissed when the callbacks allow it; otherwise it returns to its place.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * @param reverseSortedPositions
		 *            the dismissed positions, largest first.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	/**
	 * Checked on DOWN and MOVE but not on UP, so a gesture that is already tracked still finishes.
	 */
	private boolean mPaused;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mDownPosition = ListView.INVALID_POSITION;
	private View mDownView;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		final ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the system minimum, so only a fast sideways flick dismisses a row that has
		// not moved half the list's width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mListView = listView;
		mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		mPaused = !enabled;
	}

	/**
	 * Whether a row is being swiped.
	 */
	public boolean isSwiping() {
		return mSwiping;
	}

	/**
	 * A listener for the list's scrolling, during which no swipe starts.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mPaused) {
				// While paused no tracker is created, so the MOVE and UP events of this gesture
				// return early.
				findDownView(event);
			}
			// Returning false leaves DOWN to the list, which keeps scrolling and clicks working.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null || mPaused) {
				return false;
			}
			mVelocityTracker.addMovement(event);
			final float deltaX = event.getRawX() - mDownX;
			// A swipe starts once the sideways movement passes the slop and exceeds the vertical
			// one: with a slop of 16, moving 20 sideways and 5 down starts it, while 20 sideways
			// and 30 down does not.
			if (!mSwiping && Math.abs(deltaX) > mSlop
					&& Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
				mSwiping = true;
				// Keeps the list from taking the rest of the gesture as a scroll.
				mListView.requestDisallowInterceptTouchEvent(true);
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				return false;
			}
			// These values are read before reset, which clears the swiping flag, the row and its
			// position.
			final boolean swiped = mSwiping;
			mVelocityTracker.addMovement(event);
			// Velocity in pixels per second, capped at the system maximum.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			final float distance = Math.abs(event.getRawX() - mDownX);
			final boolean fling = Math.abs(mVelocityTracker.getXVelocity()) >= mMinFlingVelocity;
			final View downView = mDownView;
			final int position = mDownPosition;
			reset();
			if (swiped) {
				// The row always returns to its place; removing it is left to onDismiss. For a
				// list 1000 pixels wide, a swipe of 600 passes 1000 / 2 = 500 and dismisses if
				// canDismiss allows it.
				downView.setTranslationX(0);
				if ((distance > mListView.getWidth() / 2 || fling) && mCallbacks.canDismiss(position)) {
					mCallbacks.onDismiss(mListView, new int[] { position });
				}
			}
			// Consuming UP after a swipe keeps the row from also receiving a click.
			return swiped;
		case MotionEvent.ACTION_CANCEL:
			if (mDownView != null) {
				mDownView.setTranslationX(0);
			}
			reset();
			return false;
		default:
			return false;
		}
	}

	/**
	 * Hit-tests in the list's coordinates, but stores raw screen coordinates, which later MOVE and
	 * UP events are compared against. When no row is hit, the tracker stays null and the gesture
	 * is ignored.
	 */
	private void findDownView(MotionEvent event) {
		final Rect rect = new Rect();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			final View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				mDownView = child;
				mDownPosition = mListView.getPositionForView(child);
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				return;
			}
		}
	}

	private void reset() {
		if (mVelocityTracker != null) {
			// The tracker goes back to the system pool and must not be used after this.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}
}
