package se.zalravia.dumbbell.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.model.WorkoutEvent;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.WorkoutsLoader;
import se.zalravia.dumbbell.time.TimeUtil;

/**
 * A scrolling calendar of weeks that shows the stored workouts on their days. The host activity
 * must implement CalendarAdapter.OnDaySelectedListener; the month of the top week's Saturday is
 * the focused one.
 */
public class CalendarList extends Fragment implements AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks<List<Workout>> {

	public interface OnFocusedTimeChangeListener {
		void onFocusChanged(int year, int month);
	}

	private ListView mListView;
	private CalendarAdapter mAdapter;
	private OnFocusedTimeChangeListener mFocusListener;
	private int mFocusYear;
	private int mFocusMonth;
	private boolean mShown;
	private boolean mLoaded;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof CalendarAdapter.OnDaySelectedListener)) {
			throw new ClassCastException("Activity must implement OnDaySelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mAdapter = new CalendarAdapter(getActivity(),
				(CalendarAdapter.OnDaySelectedListener) getActivity());
		final Time today = TimeUtil.getToday();
		mFocusYear = today.year;
		mFocusMonth = today.month;
		if (savedInstanceState != null) {
			mFocusYear = savedInstanceState.getInt("year");
			mFocusMonth = savedInstanceState.getInt("month");
		}
		mAdapter.setFocusedMonth(mFocusYear, mFocusMonth);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		// The first layout puts the list at its top, so the focused month is shown after it.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				showFocusedMonth();
				mShown = true;
			}
		});
	}

	private void showFocusedMonth() {
		mListView.setSelection(CalendarAdapter.getWeekPosition(TimeUtil.toJulianDay(TimeUtil
				.getStartOfMonth(mFocusYear, mFocusMonth))));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("year", mFocusYear);
		outState.putInt("month", mFocusMonth);
		super.onSaveInstanceState(outState);
	}

	public void setOnFocusedTimeChangeListener(OnFocusedTimeChangeListener listener) {
		mFocusListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Until the focused month is shown, the top of the list is not a month to focus.
		if (!mShown) {
			return;
		}
		final Time saturday = TimeUtil.fromJulianDay(CalendarAdapter.getJulianDay(firstVisibleItem, 6));
		if (saturday.year != mFocusYear || saturday.month != mFocusMonth) {
			mFocusYear = saturday.year;
			mFocusMonth = saturday.month;
			mAdapter.setFocusedMonth(mFocusYear, mFocusMonth);
			if (mFocusListener != null) {
				mFocusListener.onFocusChanged(mFocusYear, mFocusMonth);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public Loader<List<Workout>> onCreateLoader(int id, Bundle args) {
		return new WorkoutsLoader(getActivity(), TrainingContract.Workouts.CONTENT_URI);
	}

	@Override
	public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> workouts) {
		final List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		for (Workout workout : workouts) {
			events.add(new WorkoutEvent(TimeUtil.toJulianDay(workout.date), workout._id));
		}
		mAdapter.setEvents(events);
		// A change of the data keeps the list's top row, which is the first week until a selection
		// made before it has been laid out, so the first load selects the focused month again.
		if (!mLoaded) {
			mLoaded = true;
			showFocusedMonth();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Workout>> loader) {
	}
}
