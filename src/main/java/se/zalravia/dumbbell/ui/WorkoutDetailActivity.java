/*
 * Screen for a single workout, whose id is the last path segment of the launching intent's data
 * URI. A custom action bar view shows the workout's title and date, filled by a workouts loader,
 * and tapping that view acts as back. The embedded WorkoutDataFragment lists the exercises, and a
 * tap on one opens its sets. Menu actions delete, clear, rename, copy, annotate, add exercises or
 * show distribution. Delete and clear go through a confirmation dialog. Copy chains a calendar
 * dialog, a create-workout dialog and a background copy task that is kept across configuration
 * changes.
 */
package se.zalravia.dumbbell.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ConfirmationDialogFragment;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarEvent;
import se.zalravia.dumbbell.database.WorkoutCopyTask;
import se.zalravia.dumbbell.database.WorkoutDataCopyTask;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.model.WorkoutData;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.WorkoutsLoader;
import se.zalravia.dumbbell.time.TimeUtil;

public class WorkoutDetailActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<List<Workout>>, WorkoutDataFragment.WorkoutDataSelectedListener,
		View.OnClickListener, ConfirmationDialogFragment.OnConfirmationListener,
		CalendarAdapter.OnDaySelectedListener,
		CreateWorkoutDialogFragment.OnWorkoutCreatedListener {

	/**
	 * Sent with the confirmation dialog and handed back in onConfirmed, to tell a delete apart
	 * from a clear (CONFIRM_CLEAR).
	 */
	protected static final long CONFIRM_DELETE = 1;
	public static final String EXTRA_WORKOUT_ID = "workout_id";
	private WorkoutDataFragment mWorkoutDataFragment;
	protected static final long CONFIRM_CLEAR = 2;
	/**
	 * Null until the first onLoadFinished; the menu actions that read its title or ids rely on
	 * that load having finished.
	 */
	private Workout mWorkout;
	private View mCustomView;
	/**
	 * Returned from onRetainCustomNonConfigurationInstance, so a running copy survives recreation
	 * of the activity.
	 */
	private AsyncTask<Long, Void, Boolean> mCopyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout);
		mCustomView = View.inflate(this, R.layout.actionbar_workout_title,
				null);
		mCustomView.setOnClickListener(this);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setCustomView(mCustomView);
		mWorkoutDataFragment = (WorkoutDataFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment1);
		Intent intent = getIntent();
		Uri workout = intent.getData();
		// Requires intent data; its last path segment is the workout id, used both by the
		// fragment's loader and by this activity's loader 1.
		mWorkoutDataFragment.loadWorkout(workout.getLastPathSegment());
		getSupportLoaderManager().initLoader(1, null, this);
		// Reattach a copy task retained across a configuration change
		if (getLastCustomNonConfigurationInstance() != null) {
			// The retained task still refers to the old activity's fragment manager, so it is
			// given the new one here.
			mCopyTask = (AsyncTask<Long, Void, Boolean>) getLastCustomNonConfigurationInstance();
			((WorkoutDataCopyTask) mCopyTask)
					.setManager(getSupportFragmentManager());
		}
	}

	@Override
	public void onClick(View v) {
		// The only view registered for clicks is the custom action bar title, so tapping it works
		// like back.
		onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_workout_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			onDeleteWorkout();
			handled = true;
			break;
		case R.id.menu_distribution:
			onViewDistribution();
			handled = true;
			break;
		case R.id.menu_add:
			onAddExercise();
			handled = true;
			break;
		case R.id.menu_note:
			onViewNote();
			handled = true;
			break;
		case R.id.menu_rename:
			onRenameWorkout();
			handled = true;
			break;
		case R.id.menu_clear:
			onClearWorkout();
			handled = true;
			break;
		case R.id.menu_copy:
			onCopyWorkout();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void onViewDistribution() {
		Intent intent = new Intent(this, DistributionActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra(Intent.EXTRA_TITLE, mWorkout.title);
		startActivity(intent);
	}

	protected void onViewNote() {
		// A noteId of 0 means no note is linked yet, so an empty note is created and linked first.
		if (mWorkout.noteId != 0) {
			openNote(TrainingContract.Notes.buildNoteUri(String.valueOf(mWorkout.noteId)));
		} else {
			Uri noteUri = createNoteForWorkout();
			openNote(noteUri);
		}
	}

	private void openNote(Uri noteUri) {
		Intent intent = new Intent(this, NoteDialogActivity.class);
		intent.setData(noteUri);
		startActivity(intent);
	}

	private Uri createNoteForWorkout() {
		Uri noteUri = getContentResolver().insert(TrainingContract.Notes.CONTENT_URI, null);
		ContentValues values = new ContentValues();
		// The new note's id is taken from the last segment of the returned URI and stored in the
		// workout row's note_id column.
		values.put("note_id", noteUri.getLastPathSegment());
		getContentResolver().update(
				TrainingContract.Workouts.buildWorkoutUri(String.valueOf(mWorkout._id)), values, null, null);
		return noteUri;
	}

	protected void onDeleteWorkout() {
		ConfirmationDialogFragment alertDialog = ConfirmationDialogFragment
				.createDialog(android.R.string.dialog_alert_title,
						R.string.dialog_alert_workout_delete_message,
						CONFIRM_DELETE);
		// All dialogs share the "dialog" tag, which onDaySelected uses to find and dismiss the
		// calendar dialog.
		alertDialog.show(getSupportFragmentManager(), "dialog");
	}

	protected void onClearWorkout() {
		ConfirmationDialogFragment alertDialog = ConfirmationDialogFragment
				.createDialog(android.R.string.dialog_alert_title,
						R.string.dialog_alert_workout_clear_message,
						CONFIRM_CLEAR);
		alertDialog.show(getSupportFragmentManager(), "dialog");
	}

	protected void onCopyWorkout() {
		CalendarDialogFragment calDialog = CalendarDialogFragment
				.newInstance(R.string.dialog_title_choose_day);
		calDialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onDaySelected(Time day, List<CalendarEvent> dayEvents) {
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
				.findFragmentByTag("dialog");
		// The calendar dialog is dismissed before the create dialog is shown under the same tag,
		// so only one dialog is open at a time.
		dialog.dismiss();
		CreateWorkoutDialogFragment createDialog = CreateWorkoutDialogFragment
				.newInstance(day, mWorkout.title);
		createDialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onWorkoutCreated(Uri newWorkout) {
		// The copy runs with two ids, the source workout from this activity's intent and the newly
		// created workout from its URI, in that order.
		mCopyTask = new WorkoutCopyTask(this, getSupportFragmentManager(),
				newWorkout).execute(Long.valueOf(getIntent().getData()
				.getLastPathSegment()), Long.valueOf(newWorkout
				.getLastPathSegment()));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mCopyTask;
	}

	protected void onRenameWorkout() {
		RenameWorkoutDialog renameDialog = RenameWorkoutDialog.newInstance(
				getIntent().getData(), mWorkout.title);
		renameDialog.show(getSupportFragmentManager(), "dialog");
	}

	protected void onAddExercise() {
		Intent intent = new Intent(this, BrowseExercisesActivity.class);
		intent.putExtra("workout_id",
				Long.valueOf(getIntentWorkout()));
		startActivity(intent);
	}

	private String getIntentWorkout() {
		return getIntent().getData().getLastPathSegment();
	}

	@Override
	public void onConfirmed(long id) {
		// Compares the id given to createDialog in onDeleteWorkout and onClearWorkout, and ignores
		// any other id.
		if (CONFIRM_CLEAR == id) {
			clearWorkout();
		} else if (CONFIRM_DELETE == id) {
			deleteWorkout();
		}
	}

	private void clearWorkout() {
		// Deletes every exercise row of this workout but keeps the workout row itself.
		getContentResolver().delete(
				TrainingContract.WorkoutsData.CONTENT_URI,
				"workout_id=?",
				new String[] { getIntentWorkout() });
	}

	private void deleteWorkout() {
		// The workout loader is stopped before its row is deleted, so onLoadFinished cannot
		// receive an empty list where get(0) would throw.
		getSupportLoaderManager().destroyLoader(1);
		getContentResolver().delete(
				TrainingContract.Workouts.buildWorkoutUri(getIntentWorkout()), null, null);
		finish();
		overridePendingTransition(0, R.anim.discard);
	}

	@Override
	public Loader<List<Workout>> onCreateLoader(int id, Bundle args) {
		return new WorkoutsLoader(this, getIntent().getData());
	}

	@Override
	public void onLoadFinished(Loader<List<Workout>> loader,
			List<Workout> workouts) {
		// The loader is built from this workout's URI, and only the first element is used.
		mWorkout = workouts.get(0);
		setActionBarTitle(mWorkout);
	}

	private void setActionBarTitle(Workout workout) {
		TextView titleText = (TextView) mCustomView
				.findViewById(R.id.textView1);
		titleText.setText(workout.title);

		// toMillis(false) honours the Time object's daylight-saving flag when it converts the date
		// for TimeUtil.
		String dateString = TimeUtil.getDateString(this,
				workout.date.toMillis(false));
		TextView dateText = (TextView) mCustomView.findViewById(R.id.textView2);
		dateText.setText(dateString);
	}

	@Override
	public void onLoaderReset(Loader<List<Workout>> loader) {
	}

	@Override
	public void onWorkoutDataSelected(WorkoutData workoutData) {
		String workoutDataId = String.valueOf(workoutData._id);
		Intent i = new Intent(this, SetDataActivity.class);
		// The row id goes as a string extra, while the exercise name becomes the title of the set
		// screen.
		i.putExtra("workout_data", workoutDataId);
		i.putExtra(Intent.EXTRA_TITLE, workoutData.exercise.name);
		// If SetDataActivity is already in the task, the activities above it are cleared and that
		// instance gets this intent instead of a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

}
