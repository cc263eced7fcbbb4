package se.zalravia.dumbbell.model;

import java.util.List;

import se.zalravia.dumbbell.database.Indexer;

/**
 * Represents an workout data. An workout data consists of id, the id of the
 * workout it belong to, the exercise executed, the reference id to the workout
 * data's notes and the row index. The workout data should have a list of each
 * set made during the workout.
 * 
 */
public class WorkoutData implements Indexer.Indexed {
	/** The workout data's id */
	public long _id;
	/** The id of the workout this data belongs to */
	public long workoutId;
	/** The exercise that was executed */
	public Exercise exercise;
	/** The workout data's notes reference id */
	public long noteId;
	/** The workout data's row index */
	public int rowIndex;
	/** The set made during the workout */
	public List<SetData> setData;

	/**
	 * The identity handed to Indexer is the row _id, not rowIndex, so reordering entries within a
	 * workout never changes it.
	 */
	@Override
	public long getIdent() {
		return _id;
	}
}
