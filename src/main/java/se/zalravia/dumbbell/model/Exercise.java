package se.zalravia.dumbbell.model;

import android.database.Cursor;

import se.zalravia.dumbbell.provider.TrainingContract.Exercises;

/**
 * Represents an exercise.
 * 
 * An exercise consists of an id, a name, a preparation text, the execution
 * text and the category.
 * 
 */
public class Exercise {
	/** The exercise's id */
	public long id;
	/** The exercise's name */
	public String name;
	/** The exercise's preparation text */
	public String preparation;
	/** The exercise's execution text */
	public String execution;
	/** The exercise's category */
	public String category;

	/**
	 * Create a new Exercise from a Cursor.
	 * 
	 * @param c
	 *            A cursor which correctly points to a row containing the
	 *            exercise's data.
	 * @return A new exercise.
	 */
	public static Exercise fromCursor(Cursor c) {
		// The cursor is read at its current row and never moved, so the caller must position it
		// first; columns are looked up with getColumnIndex, which returns -1 rather than throwing
		// when a column is absent.
		Exercise exercise = new Exercise();
		exercise.id = c.getLong(c.getColumnIndex(Exercises._ID));
		exercise.name = c.getString(c.getColumnIndex(Exercises.NAME));
		exercise.preparation = c.getString(c
				.getColumnIndex(Exercises.PREPARATION));
		exercise.execution = c.getString(c.getColumnIndex(Exercises.EXECUTION));
		exercise.category = c.getString(c.getColumnIndex(Exercises.CATEGORY));
		return exercise;
	}
}
