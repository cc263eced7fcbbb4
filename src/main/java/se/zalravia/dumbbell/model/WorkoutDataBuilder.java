/*
 * Turns each remaining row of a workout-data query into a WorkoutData, with its Exercise read from
 * the same row.
 */
package se.zalravia.dumbbell.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.provider.TrainingContract.WorkoutsData;

/**
 * Builder for {@link WorkoutData} instances.
 * 
 */
public final class WorkoutDataBuilder implements ModelBuilder<WorkoutData> {
	@Override
	public List<WorkoutData> build(Cursor c) {
		final List<WorkoutData> workoutDataList = new ArrayList<WorkoutData>();
		while (c.moveToNext()) {
			WorkoutData data = new WorkoutData();
			// Read by position, not by name, so the query must put the workout data id in column
			// 0.
			data._id = c.getLong(0);
			data.workoutId = c.getLong(c
					.getColumnIndexOrThrow(WorkoutsData.WORKOUT_ID));
			data.exercise = Exercise.fromCursor(c);
			data.noteId = c.getLong(c.getColumnIndexOrThrow(WorkoutsData.NOTE));
			data.rowIndex = c.getInt(c
					.getColumnIndexOrThrow(WorkoutsData.ROW_INDEX));
			// setData is not filled here and stays null.
			workoutDataList.add(data);
		}
		return workoutDataList;
	}
}
