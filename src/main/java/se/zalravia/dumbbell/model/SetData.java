package se.zalravia.dumbbell.model;

import se.zalravia.dumbbell.database.Indexer;

/**
 * Represents a set of a {@link WorkoutData} instance.
 * 
 * A set consists of an id, the id of the {@link WorkoutData} instance it belong
 * to, the number of reps, the weight and the row index.
 * 
 */
public class SetData implements Indexer.Indexed {
	/** The set's id */
	public long _id;
	/** The id of the WorkoutData instance to which this set belong */
	public long workoutDataId;
	/** The number of repetitions made with the set */
	public int reps;
	/** The weight of the set */
	public double weight;
	/** The row index of this set within the WorkoutData instance */
	public int rowIndex;

	/**
	 * The identity handed to Indexer is the row _id, not rowIndex, so moving a set within its
	 * workout data keeps the same identity.
	 */
	@Override
	public long getIdent() {
		return _id;
	}
}
