/*
 * Turns each remaining row of a workouts cursor into a Workout, in cursor order.
 */
package se.zalravia.dumbbell.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.provider.TrainingContract.Workouts;
import se.zalravia.dumbbell.time.TimeUtil;

/**
 * Builder for {@link Workout} instances.
 * 
 */
public class WorkoutBuilder implements ModelBuilder<Workout> {
	@Override
	public List<Workout> build(Cursor c) {
		List<Workout> workouts = new ArrayList<Workout>();
		// Each pass moves one row forward; a missing column makes getColumnIndexOrThrow throw.
		while (c.moveToNext()) {
			Workout workout = new Workout();
			workout._id = c.getLong(c.getColumnIndexOrThrow(Workouts._ID));
			workout.noteId = c.getLong(c.getColumnIndexOrThrow(Workouts.NOTE));
			workout.title = c.getString(c.getColumnIndexOrThrow(Workouts.NAME));
			// The date column holds a Julian day number, turned back into a Time here.
			workout.date = TimeUtil.fromJulianDay(c.getInt(c
					.getColumnIndexOrThrow(Workouts.JULIAN_DATE)));
			workouts.add(workout);
		}
		return workouts;
	}

}
