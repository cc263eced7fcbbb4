/*
 * Lists the workouts of one focused month and reloads when the calendar's focused month changes.
 * mTime holds that year and month: it starts at now, or at saved values after a restore.
 * onFocusChanged updates it and restarts the loader, whose onCreateLoader builds a between-dates
 * URI from the month's start and end. The fragment registers itself with WorkoutsActivity, so the
 * host must be that class and must also implement OnWorkoutSelectedListener. The context menu
 * opens the distribution view or asks for confirmation before a delete.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ConfirmationDialogFragment;
import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.WorkoutsLoader;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.widget.OnWorkoutSelectedListener;
import se.zalravia.dumbbell.widget.WorkoutsAdapter;

public class MonthOverviewFragment extends ListFragment implements
		CalendarList.OnFocusedTimeChangeListener, LoaderManager.LoaderCallbacks<List<Workout>> {

	/**
	 * Only year and month are changed after setup; the other fields keep the setToNow values.
	 */
	private Time mTime;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnWorkoutSelectedListener)) {
			throw new ClassCastException("Parent Activity must implement OnWorkoutSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());

		setEmptyText(getString(R.string.list_workouts_empty));

		// mTime must be set before loadWorkouts, because onCreateLoader reads it.
		initTime(savedInstanceState);
		loadWorkouts();
		
		((WorkoutsActivity) getActivity()).setFocusListener(this);
	}

	private void initTime(Bundle savedInstanceState) {
		mTime = new Time(Time.getCurrentTimezone());
		mTime.setToNow();

		if (savedInstanceState != null) {
			// Time.month is zero-based, and it is saved and restored unchanged.
			mTime.year = savedInstanceState.getInt("year");
			mTime.month = savedInstanceState.getInt("month");
		}
	}

	// Setup the loader with the current time
	private void loadWorkouts() {
		setListShown(false);
		// restartLoader discards any loader for the previous month and calls onCreateLoader again;
		// initLoader would keep the old month's loader.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("year", mTime.year);
		outState.putInt("month", mTime.month);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only updates the fields; it does not reload, which onFocusChanged does next.
	 */
	public void setTime(int year, int month) {
		mTime.year = year;
		mTime.month = month;
	}

	// Implements OnFocusedTimeChangeListener
	@Override
	public void onFocusChanged(int year, int month) {
		setTime(year, month);
		loadWorkouts();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.context_overview_workouts, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

		switch (item.getItemId()) {
			case R.id.menu_distribution:
				onViewDistribution(position);
				break;

			case R.id.menu_delete:
				onDeleteWorkout(position);
				break;
	
			default:
				break;
		}

		// Always reports the item as consumed, even for ids not handled above.
		return true;
	}

	private void onViewDistribution(int position) {
		final Workout workout = (Workout) getListAdapter().getItem(position);
		final Intent intent = new Intent(getActivity(), DistributionActivity.class);
		intent.setData(TrainingContract.Workouts.buildWorkoutUri(String.valueOf(workout._id)));
		intent.putExtra(Intent.EXTRA_TITLE, workout.title);
		startActivity(intent);
	}

	private void onDeleteWorkout(int position) {
		// Delete takes the id from the adapter's getItemId, whereas distribution reads _id from
		// the Workout item.
		final long workoutId = getListAdapter().getItemId(position);
		ConfirmationDialogFragment.createDialog(android.R.string.dialog_alert_title, R.string.dialog_alert_workout_delete_message, workoutId)
				.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnWorkoutSelectedListener) getActivity()).onWorkoutSelected((Workout) l.getAdapter().getItem(position));
	}

	// Implements LoaderManager.LoaderCallbacks<List<Workout>>
	@Override
	public Loader<List<Workout>> onCreateLoader(int id, Bundle args) {
		// The date range is the focused month of the focused year.
		final int currentMonth = mTime.month;
		// The range is built from mTime's current year and month, so a restart after setTime
		// queries the new month.
		final Uri workoutsBetweenUri = TrainingContract.Workouts.buildWorkoutsBetweenUri(
				TimeUtil.getStartOfMonth(mTime.year, currentMonth), 
				TimeUtil.getEndOfMonth(mTime.year, currentMonth));
		return new WorkoutsLoader(getActivity(), workoutsBetweenUri);
	}

	// Implements LoaderManager.LoaderCallbacks<List<Workout>>
	@Override
	public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> data) {
		// The adapter is set before showing the list, so the list or its empty text appears with
		// the loaded data.
		setListAdapter(new WorkoutsAdapter(getActivity(), data));
		setListShown(true);
	}

	// Implements LoaderManager.LoaderCallbacks<List<Workout>>
	@Override
	public void onLoaderReset(Loader<List<Workout>> loader) {

	}
}
