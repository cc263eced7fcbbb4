/*
 * Tests the training content provider through the Robolectric application's ContentResolver. Three
 * static helpers insert a workout, an entry of it and a set of that entry; each helper takes the
 * URI returned for its parent and uses the last path segment as the parent's id, so they must be
 * called in that order. The tests read the rows back through the contract's directory URIs and
 * check exercise data from the catalogue the provider starts with, deletion that reaches entries
 * and sets, day ranges, a category name with a space, and row_index numbering that restarts for
 * each parent.
 */
package se.zalravia.dumbbell.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.zalravia.dumbbell.model.SetData;
import se.zalravia.dumbbell.model.SetDataBuilder;
import se.zalravia.dumbbell.model.WorkoutData;
import se.zalravia.dumbbell.model.WorkoutDataBuilder;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class TrainingProviderTest {

	/**
	 * Fetched again in setUp, so each test works through the resolver of its own Robolectric
	 * application.
	 */
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * The date column holds the Julian day number from TimeUtil, the same numbers that
	 * buildWorkoutsOnUri and buildWorkoutsBetweenUri are checked against below; the returned URI
	 * ends in the new workout's id.
	 */
	static Uri insertWorkout(ContentResolver resolver, String name, Time day) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", TimeUtil.toJulianDay(day));
		return resolver.insert(TrainingContract.Workouts.CONTENT_URI, values);
	}

	/**
	 * The workout id goes both into the values and into the directory URI the entry is inserted
	 * under; the returned URI ends in the entry's id, which insertSet needs.
	 */
	static Uri insertData(ContentResolver resolver, Uri workout, long exerciseId) {
		ContentValues values = new ContentValues();
		values.put("exercise_id", exerciseId);
		values.put("workout_id", workout.getLastPathSegment());
		return resolver.insert(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()), values);
	}

	/**
	 * Sets go to the flat SetsData URI and are tied to their entry only by workout_data_id; weight
	 * is put as a double, so 22.5 is read back exactly.
	 */
	static Uri insertSet(ContentResolver resolver, Uri data, double weight, int reps) {
		ContentValues values = new ContentValues();
		values.put("workout_data_id", data.getLastPathSegment());
		values.put("weight", weight);
		values.put("reps", reps);
		return resolver.insert(TrainingContract.SetsData.CONTENT_URI, values);
	}

	/**
	 * The cursor is closed in finally, so it is released even when getCount throws.
	 */
	private int count(Uri uri) {
		Cursor c = mResolver.query(uri, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void storesAWorkoutWithAnEntryAndASetAndReadsThemBack() {
		// Exercise 19 is not inserted here; it comes from the catalogue already in the provider,
		// which reads it as Squat in Thighs.
		Uri workout = insertWorkout(mResolver, "Legs", TimeUtil.getToday());
		Uri data = insertData(mResolver, workout, 19);
		insertSet(mResolver, data, 22.5, 8);

		// Ordered by row_index, the order WorkoutDataBuilder receives the rows in.
		Cursor c = mResolver.query(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()),
				null, null, null, "row_index");
		List<WorkoutData> entries = new WorkoutDataBuilder().build(c);
		c.close();
		assertEquals(1, entries.size());
		assertEquals("Squat", entries.get(0).exercise.name);
		assertEquals("Thighs", entries.get(0).exercise.category);
		// The entry's _id must equal the id at the end of the URI that insert returned.
		assertEquals(Long.parseLong(data.getLastPathSegment()), entries.get(0)._id);

		c = mResolver.query(TrainingContract.WorkoutsData.buildSetDataDirUri(data.getLastPathSegment()), null,
				null, null, "row_index");
		List<SetData> sets = new SetDataBuilder().build(c);
		c.close();
		assertEquals(1, sets.size());
		assertEquals(22.5, sets.get(0).weight, 0);
		assertEquals(8, sets.get(0).reps);

		// The workout was stored with today's Julian day, so the day URI for today finds exactly
		// this one.
		assertEquals(1, count(TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.getToday())));
	}

	@Test
	public void deletingAWorkoutRemovesItsEntriesAndSets() {
		Uri workout = insertWorkout(mResolver, "Arms", TimeUtil.getToday());
		Uri data = insertData(mResolver, workout, 6);
		insertSet(mResolver, data, 10, 12);

		// Deleting the workout's own URI reports a single deleted row, even though its entry and
		// set also disappear.
		assertEquals(1, mResolver.delete(workout, null, null));

		assertEquals(0, count(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment())));
		assertEquals(0, count(TrainingContract.WorkoutsData.buildSetDataDirUri(data.getLastPathSegment())));
		// The catalogue's exercises survive, so the delete reaches entries and sets but not the
		// exercises they name.
		assertTrue(count(TrainingContract.Exercises.CONTENT_URI) > 20);
	}

	@Test
	public void workoutsBetweenTwoDaysIncludeBothEndsOnly() {
		int today = TimeUtil.toJulianDay(TimeUtil.getToday());
		// Five workouts, one a day from yesterday to three days ahead; with today as J the days
		// are J-1 to J+3.
		for (int day = today - 1; day <= today + 3; day++) {
			insertWorkout(mResolver, "Day " + day, TimeUtil.fromJulianDay(day));
		}
		// Between J and J+2 counts J, J+1 and J+2, so 3 proves both ends are included and J-1 and
		// J+3 left out.
		assertEquals(3, count(TrainingContract.Workouts.buildWorkoutsBetweenUri(TimeUtil.fromJulianDay(today),
				TimeUtil.fromJulianDay(today + 2))));
		assertEquals(1, count(TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.fromJulianDay(today + 3))));
	}

	@Test
	public void aCategoryWithASpaceListsItsExercises() {
		// The space in the category is carried through the URI path and still matches the two
		// exercises of that category.
		assertEquals(2, count(TrainingContract.Exercises.buildExerciseCategoryDirUri("Upper arms")));
	}

	/**
	 * Only row_index is projected, so column 0 is that value; the list comes back in ascending
	 * row_index order.
	 */
	private List<String> rowIndexes(Uri dir) {
		Cursor c = mResolver.query(dir, new String[] { "row_index" }, null, null, "row_index");
		List<String> indexes = new java.util.ArrayList<String>();
		while (c.moveToNext()) {
			indexes.add(c.getString(0));
		}
		c.close();
		return indexes;
	}

	@Test
	public void newEntriesAndSetsAreNumberedAfterTheLastOfTheirOwn() {
		Uri workout = insertWorkout(mResolver, "Legs", TimeUtil.getToday());
		Uri squat = insertData(mResolver, workout, 19);
		Uri curl = insertData(mResolver, workout, 6);
		insertSet(mResolver, squat, 60, 5);
		insertSet(mResolver, squat, 70, 3);
		// Two entries in one workout, two sets for the first entry and one for the second.
		insertSet(mResolver, curl, 10, 12);

		assertEquals(List.of("0", "1"),
				rowIndexes(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment())));
		assertEquals(List.of("0", "1"),
				rowIndexes(TrainingContract.WorkoutsData.buildSetDataDirUri(squat.getLastPathSegment())));
		// The second entry's single set gets 0 rather than 2, so set numbering counts only the
		// sets of the same entry, just as entry numbering counts only the entries of the same
		// workout.
		assertEquals(List.of("0"), rowIndexes(TrainingContract.WorkoutsData.buildSetDataDirUri(curl.getLastPathSegment())));
	}
}
