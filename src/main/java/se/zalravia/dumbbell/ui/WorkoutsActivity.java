/*
 * Launcher screen that first checks for a legacy database and, if there is one, hands over to the
 * migration screen and closes. Otherwise it shows its layout; a tapped day opens a dialog chosen
 * by whether the day has workouts. A confirmed dialog deletes a workout by id, and the menu leads
 * to the backup settings.
 */
package se.zalravia.dumbbell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ConfirmationDialogFragment;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarEvent;
import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.TrainingDatabase;
import se.zalravia.dumbbell.ui.migrate.MigrateDataActivity;
import se.zalravia.dumbbell.ui.settings.BackupSettingsActivity;

/**
 * The launcher: a calendar of the workouts above the list of the focused month's workouts. A
 * legacy database is migrated first.
 */
public class WorkoutsActivity extends NavigationActivity implements
		CalendarAdapter.OnDaySelectedListener, ConfirmationDialogFragment.OnConfirmationListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before setContentView, and the return skips the layout, so no fragment of this
		// screen is created when the migration is needed.
		if (TrainingDatabase.isLegacy(this)) {
			startActivity(new Intent(this, MigrateDataActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_workouts);
	}

	/**
	 * Hands the month list's listener to the calendar.
	 */
	public void setFocusListener(CalendarList.OnFocusedTimeChangeListener listener) {
		((CalendarList) getSupportFragmentManager().findFragmentById(R.id.fragment))
				.setOnFocusedTimeChangeListener(listener);
	}

	@Override
	public void onDaySelected(Time day, List<CalendarEvent> events) {
		// Null events mean the day has no workouts, so a new one is offered; otherwise the day's
		// workouts are offered. Both dialogs use the tag "dialog".
		if (events != null) {
			SelectWorkoutDialog.newInstance(day).show(getSupportFragmentManager(), "dialog");
		} else {
			CreateWorkoutDialogFragment.newInstance(day).show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	public void onConfirmed(long id) {
		// Deletes the workout whose id the confirmation dialog reports.
		getContentResolver().delete(TrainingContract.Workouts.buildWorkoutUri(String.valueOf(id)),
				null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, BackupSettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
