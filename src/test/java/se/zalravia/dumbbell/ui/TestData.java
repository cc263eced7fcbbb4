/*
 * Insert helpers for the tests. Each one writes through the app's content provider and returns the
 * Uri that the provider gives for the new row. The Uris chain together: entry reads the workout's
 * id from its last path segment, and set reads the entry's id the same way.
 */
package se.zalravia.dumbbell.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

/**
 * Rows stored through the provider for the tests.
 */
final class TestData {

	private TestData() {
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static Uri workout(String name, Time day) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// The date is stored as a Julian day number, the same form in which the tests compare a
		// date column that they read back.
		values.put("date", TimeUtil.toJulianDay(day));
		return resolver().insert(TrainingContract.Workouts.CONTENT_URI, values);
	}

	static Uri entry(Uri workout, long exerciseId) {
		ContentValues values = new ContentValues();
		values.put("exercise_id", exerciseId);
		values.put("workout_id", workout.getLastPathSegment());
		return resolver().insert(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()), values);
	}

	static Uri set(Uri entry, double weight, int reps) {
		ContentValues values = new ContentValues();
		values.put("workout_data_id", entry.getLastPathSegment());
		values.put("weight", weight);
		values.put("reps", reps);
		return resolver().insert(TrainingContract.SetsData.CONTENT_URI, values);
	}
}
