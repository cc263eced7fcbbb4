/*
 * Screen for one exercise, identified by the last path segment of the intent data Uri, which it
 * hands to ExerciseDetailFragment for loading. The menu opens history and statistics screens or
 * adds the exercise to a workout. Adding inserts directly when the intent carries a workout id.
 * Otherwise a calendar dialog opens, and the picked day leads to SelectWorkoutDialog when it has
 * events or to CreateWorkoutDialogFragment when it has none. Both of those end in
 * addExerciseToWorkout through the listener callbacks, and all three dialogs share the "dialog"
 * tag.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarEvent;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.widget.OnWorkoutSelectedListener;

public final class ExerciseDetailsActivity extends FragmentActivity implements
        CalendarAdapter.OnDaySelectedListener, OnWorkoutSelectedListener,
        CreateWorkoutDialogFragment.OnWorkoutCreatedListener {

    /**
     * Intent extra holding the target workout id; when present, adding skips the calendar and the
     * home intent carries it along.
     */
    public static final String EXTRA_WORKOUT_ID = "workout_id";
    private ExerciseDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_detail);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Placeholder title until the fragment's load replaces it with the exercise name.
        setTitle(R.string.loading);

        mFragment = (ExerciseDetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment);

        // The fragment comes from the layout, and loading starts here with the intent's Uri.
        mFragment.setExerciseUri(getIntent().getData());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exercise_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; others take the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onHomeSelected();
            break;

        case R.id.menu_history:
            onViewHistory();
            break;

        case R.id.menu_statistics:
            onViewStatistics();
            break;

        case R.id.menu_add:
            onAddExerciseToWorkout();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void onViewStatistics() {
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.setData(getIntent().getData());
        // The title passed on is the exercise name once loaded, or still the loading text if the
        // load has not finished.
        intent.putExtra(Intent.EXTRA_TITLE, getTitle());
        startActivity(intent);
    }

    private void onHomeSelected() {
        Intent home = new Intent(this, BrowseExercisesActivity.class);
        // CLEAR_TOP brings back an existing browse screen above which this one sits, instead of
        // stacking a new one.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (getIntent().hasExtra(EXTRA_WORKOUT_ID)) {
            home.putExtra(EXTRA_WORKOUT_ID, getIntent().getLongExtra(EXTRA_WORKOUT_ID, -1));
        }
        startActivity(home);
        finish();
    }

    private void onAddExerciseToWorkout() {
        if (getIntent().hasExtra(EXTRA_WORKOUT_ID)) {
            addExerciseToWorkout(getIntent().getLongExtra(EXTRA_WORKOUT_ID, -1));
        } else {
            // Shown under the "dialog" tag, which onDaySelected uses to find and dismiss it.
            DialogFragment fragment = new CalendarDialogFragment();
            fragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    private void onViewHistory() {
        Intent history = new Intent(this, ExerciseHistoryActivity.class);
        history.putExtra(Intent.EXTRA_TITLE, getTitle());
        // The Uri's last segment is parsed as a Long, which throws NumberFormatException if it is
        // not numeric.
        history.putExtra("exercise_id", Long.valueOf(getExerciseIdent()));
        startActivity(history);
    }

    @Override
    public void onDaySelected(Time day, List<CalendarEvent> events) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "dialog");
        // The calendar is dismissed first, and the next dialog reuses the same tag.
        dialog.dismiss();
        // Only null means no events, so an empty list still leads to SelectWorkoutDialog.
        if (events != null) {
            dialog = SelectWorkoutDialog.newInstance(day);
            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            dialog = CreateWorkoutDialogFragment.newInstance(day);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onWorkoutSelected(Workout workout) {
        addExerciseToWorkout(workout._id);
    }

    @Override
    public void onWorkoutCreated(Uri workout) {
        // The new workout's id is parsed from the last path segment of the Uri the insert
        // returned.
        addExerciseToWorkout(Long.valueOf(workout.getLastPathSegment()));
    }

    private void addExerciseToWorkout(long workoutId) {
        ContentValues values = new ContentValues();
        String ident = getExerciseIdent();
        values.put("exercise_id", ident);
        values.put("workout_id", workoutId);
        // The row goes into that workout's data directory, and the toast is shown whatever the
        // insert returned.
        getContentResolver().insert(
                TrainingContract.Workouts.buildWorkoutDataDirUri(String.valueOf(workoutId)), values);
        Toast.makeText(this, R.string.toast_added_to_workout, Toast.LENGTH_SHORT).show();
    }

    private String getExerciseIdent() {
        return getIntent().getData().getLastPathSegment();
    }
}
