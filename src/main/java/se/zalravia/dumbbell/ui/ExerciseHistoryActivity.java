/*
 * Shows one exercise's stored data rows as swipeable pages ordered by date, and lets the user copy
 * the page in view into a workout. A background loader turns the exercise's rows into HistoryItem
 * pairs of row id and Julian day. The pager adapter makes a HistoryFragment for each pair, which
 * loads that row's sets with its own cursor loader, and titles each page with the formatted date.
 * The add action opens a calendar dialog, and the chosen day leads either to picking an existing
 * workout or to creating one. Both paths end in a WorkoutDataCopyTask, which is kept across
 * configuration changes and re-attached in onCreate.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarEvent;
import se.zalravia.dumbbell.database.WorkoutDataCopyTask;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.widget.OnWorkoutSelectedListener;

public final class ExerciseHistoryActivity extends FragmentActivity
		implements LoaderManager.LoaderCallbacks<List<ExerciseHistoryActivity.HistoryItem>>, CalendarAdapter.OnDaySelectedListener,
		CreateWorkoutDialogFragment.OnWorkoutCreatedListener, OnWorkoutSelectedListener {

	/**
	 * Intent extra key for the exercise row id, read as a long; onCreate falls back to -1 when the
	 * extra is absent.
	 */
	public static final String EXTRA_EXERCISE_ID = "exercise_id";

	private ViewPager mPager;
	/**
	 * Holds the last started copy task so onRetainCustomNonConfigurationInstance can pass it to
	 * the recreated activity.
	 */
	private AsyncTask<Long, Void, Boolean> mCopyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(intent.getCharSequenceExtra(Intent.EXTRA_TITLE));

		setContentView(R.layout.activity_exercise_history);

		mPager = (ViewPager) findViewById(R.id.pager);

		final PagerTitleStrip titleStrip = (PagerTitleStrip) findViewById(R.id.titles);
		titleStrip.setTextColor(getResources().getColor(R.color.text_primary));
		titleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		final long exerciseIdent = intent.getLongExtra(EXTRA_EXERCISE_ID, -1);

		setEmptyText(R.string.loading);

		// The exercise id doubles as the loader id, cast to int; onCreateLoader turns that int
		// back into the exercise id string for the query URI.
		getSupportLoaderManager().initLoader((int) exerciseIdent, null, this);

		// After a configuration change the retained copy task is recovered and given this
		// instance's fragment manager, so it works with the current activity's fragments.
		if (getLastCustomNonConfigurationInstance() != null) {
			mCopyTask = (AsyncTask<Long, Void, Boolean>) getLastCustomNonConfigurationInstance();
			((WorkoutDataCopyTask) mCopyTask).setManager(getSupportFragmentManager());
		}
	}

	public void setEmptyText(int text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	@Override
	public Loader<List<HistoryItem>> onCreateLoader(int id, Bundle args) {
		return new HistoryItemAsyncTaskLoader(this, String.valueOf(id));
	}

	@Override
	public void onLoadFinished(Loader<List<HistoryItem>> loader, List<HistoryItem> data) {
		if (data.size() > 0) {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		} else {
			setEmptyText(R.string.pager_empty_history);
		}
		mPager.setAdapter(new HistoryStatePagerAdapter(getSupportFragmentManager(), data));
		// The query sorts by date ascending, so the last index opens the most recent session.
		mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
		
		// Whether the menu shows depends on the page count, so onPrepareOptionsMenu has to be run
		// again once data arrives.
		invalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<List<HistoryItem>> loader) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_exercise_history, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu until at least one page exists, so the add action never
		// runs against an empty pager.
		return mPager.getAdapter() != null && mPager.getAdapter().getCount() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onHomeSelected();
				break;

			case R.id.menu_add:
				onAddHistoryToWorkout();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void onAddHistoryToWorkout() {
		// All three dialogs in this flow share the "dialog" tag; onDaySelected finds the calendar
		// dialog by it.
		new CalendarDialogFragment().show(getSupportFragmentManager(), "dialog");
	}

	// Implements OnDaySelectedListener
	@Override
	public void onDaySelected(Time time, List<CalendarEvent> events) {
		// The calendar dialog is dismissed before the next dialog is shown under the same tag.
		// Non-null events means the day already has workouts to pick from.
		DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		fragment.dismiss();
		if (events != null) {
			SelectWorkoutDialog.newInstance(time).show(getSupportFragmentManager(), "dialog");
		} else {
			CreateWorkoutDialogFragment.newInstance(time).show(getSupportFragmentManager(), "dialog");
		}
	}

	// Implements OnWorkoutSelectedListener
	@Override
	public void onWorkoutSelected(Workout workout) {
		addCurrentHistoryToWorkout(workout._id);
	}

	// Implements OnWorkoutCreatedListener
	@Override
	public void onWorkoutCreated(Uri workoutUri) {
		// The new workout's id is the last URI path segment; a URI ending in /42 gives 42.
		addCurrentHistoryToWorkout(Long.valueOf(workoutUri.getLastPathSegment()));
	}

	private void addCurrentHistoryToWorkout(long workoutIdent) {
		// Uses the page currently in view; the position indexes the same list the adapter was
		// built from.
		final HistoryItem item = ((HistoryStatePagerAdapter) mPager.getAdapter()).getData(mPager.getCurrentItem());
		// Arguments are the target workout id first, then the source data row id.
		mCopyTask = new WorkoutDataCopyTask(this, getSupportFragmentManager()).execute(workoutIdent, item.dataIdent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Null when no copy has been started, in which case onCreate skips the re-attach.
		return mCopyTask;
	}

	private void onHomeSelected() {
		final Intent browse = new Intent(this, BrowseExercisesActivity.class);
		// CLEAR_TOP returns to an existing browse activity instead of stacking a new one, and
		// finish removes this activity.
		browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(browse);
		finish();
	}

	/**
	 * Queries one exercise's data rows off the main thread and keeps no cached result.
	 */
	protected static class HistoryItemAsyncTaskLoader extends AsyncTaskLoader<List<HistoryItem>> {
		
		private final String mExercise;
		
		public HistoryItemAsyncTaskLoader(Context context, String exercise) {
			super(context);
			mExercise = exercise;
		}

		@Override
		protected void onStartLoading() {
			// Forcing a load on every start means the query runs again each time the loader
			// starts.
			forceLoad();
		}

		@Override
		public List<HistoryItem> loadInBackground() {
			// The projection order matters because the loop reads the columns by index: 0 is the
			// row id, 1 is the date.
			Cursor c = getContext().getContentResolver().query(TrainingContract.Exercises.buildExerciseDataDir(mExercise), new String[] {
				"_id", 
				"date" }, null, null, "date");
			
			final List<HistoryItem> itemsList = new ArrayList<ExerciseHistoryActivity.HistoryItem>();
			while (c.moveToNext()) {
				final HistoryItem item = new HistoryItem();
				item.dataIdent = c.getLong(0);
				// The date column is read as a Julian day number, which getPageTitle converts back
				// into a date.
				item.julianDay = c.getInt(1);
				itemsList.add(item);
			}
			c.close();
			return itemsList;
		}
	}

	/**
	 * Non-static so getPageTitle can use the activity as context. The state adapter destroys
	 * off-screen fragments and keeps only their saved state, which bounds memory for long
	 * histories.
	 */
	protected class HistoryStatePagerAdapter extends FragmentStatePagerAdapter {

		private final List<HistoryItem> mItems;

		public HistoryStatePagerAdapter(FragmentManager fm, List<HistoryItem> items) {
			super(fm);
			mItems = items;
		}

		public HistoryItem getData(int position) {
			return mItems.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return HistoryFragment.newInstance(getData(position).dataIdent);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Julian day to Time, then to milliseconds, for the localized date string.
			final Time time = TimeUtil.fromJulianDay(getData(position).julianDay);
			return TimeUtil.getDateString(ExerciseHistoryActivity.this, time.toMillis(false));
		}
	}

	/**
	 * Lists the sets of one data row, showing weight and reps in row_index order.
	 */
	protected static final class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		public static HistoryFragment newInstance(long dataIdent) {
			final Bundle args = new Bundle();
			// The row id is stored in the arguments so the framework can recreate the fragment
			// with it after a state restore.
			args.putLong("id", dataIdent);

			final HistoryFragment fragment = new HistoryFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public HistoryFragment() {
			super();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			getListView().setDivider(null);
			getListView().setSelector(android.R.color.transparent);

			setListShown(false);
			setEmptyText(getString(R.string.list_empty_sets));

			// The data row id becomes the loader id, and onCreateLoader uses that id as the
			// selection argument, so no separate field is needed.
			getLoaderManager().initLoader((int) getArguments().getLong("id"), null, this);
		}

		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), TrainingContract.SetsData.CONTENT_URI,
					new String[] {
						"_id",
						"weight",
						"reps" }, 
					"workout_data_id=?", 
					new String[] { String.valueOf(id) }, 
					"row_index");
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			setListShown(true);
			setListAdapter(new SetsDataCursorAdapter(getActivity(), data));
		}

		public void onLoaderReset(Loader<Cursor> loader) {
		}
		
		private final class SetsDataCursorAdapter extends CursorAdapter {

			public SetsDataCursorAdapter(Context context, Cursor c) {
				// Auto-requery is off because the CursorLoader already delivers fresh cursors.
				super(context, c, false);
			}

			/**
			 * Columns 1 and 2 are weight and reps, following the loader's projection order.
			 */
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
				((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(2));
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return View.inflate(context, R.layout.list_item_set_data_immutable, null);
			}

		}
	}

	/**
	 * One page of history: the data row id used to load sets and to copy, plus its Julian day used
	 * for the title.
	 */
	public static class HistoryItem {
		public long dataIdent;
		public int julianDay;
	}
}
