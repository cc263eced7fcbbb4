package se.zalravia.dumbbell.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;

import se.zalravia.dumbbell.time.TimeUtil;

/**
 * Defines the contract between the training content provider and any client.
 */
public final class TrainingContract {
	/**
	 * Content provider authority.
	 */
	public static final String CONTENT_AUTHORITY = "se.zalravia.dumbbell.provider";

	/**
	 * Base URI. (content://se.zalravia.dumbbell.provider)
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ CONTENT_AUTHORITY);

	/**
	 * Path segments shared by the URI builders below; anything matching these URIs must use the
	 * same strings, so renaming one changes every URI built from it.
	 */
	private static final String PATH_WORKOUTS = "workouts";
	private static final String PATH_EXERCISES = "exercises";
	private static final String PATH_NOTES = "notes";
	private static final String PATH_SETS = "sets";
	private static final String PATH_DATA = "data";
	private static final String PATH_BETWEEN = "between";
	private static final String PATH_ON = "on";
	private static final String PATH_CATEGORY = "category";

	/**
	 * Columns for the workouts table.
	 */
	protected interface WorkoutColumns {
		/** The workout's julian day */
		public static final String JULIAN_DATE = "date";
		/** The workout's title */
		public static final String NAME = "name";
		/** The workout's note reference id */
		public static final String NOTE = "note_id";
	}

	/**
	 * Defines the workout table. Extends BaseColumns.
	 */
	public static final class Workouts implements WorkoutColumns, BaseColumns {
		/** The content type of this table */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dumbbell.workout";

		/** The content type of this table's rows */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dumbbell.workout";

		/** The content URI of this table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_WORKOUTS).build();

		/**
		 * Build the URI for the workout with the given id.
		 * 
		 * @param workoutId
		 *            The workout id
		 * @return The URI of the workout.
		 */
		public static Uri buildWorkoutUri(String workoutId) {
			return CONTENT_URI.buildUpon().appendPath(workoutId).build();
		}

		/**
		 * Build the URI for the workouts on the given date.
		 * 
		 * @param time
		 *            The date of the workouts.
		 * @return The URI of the workouts on that date.
		 */
		public static Uri buildWorkoutsOnUri(Time time) {
			// Dates travel as Julian day numbers, the same form stored in the workouts date
			// column, so the time of day in the given Time is dropped.
			return CONTENT_URI.buildUpon().appendPath(PATH_ON)
					.appendPath(String.valueOf(TimeUtil.toJulianDay(time)))
					.build();
		}

		/**
		 * Build the URI for the workouts between the given dates.
		 * 
		 * @param start
		 *            Start date for search.
		 * @param end
		 *            End date for search.
		 * @return The URI of the workouts between the given dates.
		 */
		public static Uri buildWorkoutsBetweenUri(Time start, Time end) {
			// Segments go in start, end order; swapping the arguments swaps them in the URI.
			return CONTENT_URI
					.buildUpon()
					.appendPath(PATH_BETWEEN)
					.appendPath(String.valueOf(TimeUtil.toJulianDay(start)))
					.appendPath(String.valueOf(TimeUtil.toJulianDay(end)))
					.build();
		}

		/**
		 * Build the URI for the workouts data belonging to the workout.
		 * 
		 * @param workoutId
		 *            The workout id.
		 * @return The URI for the workouts data belonging to the workout.
		 */
		public static Uri buildWorkoutDataDirUri(String workoutId) {
			return CONTENT_URI.buildUpon().appendPath(workoutId)
					.appendPath(PATH_DATA).build();
		}

		/**
		 * Build the URI for the workout's note.
		 * 
		 * @param workoutId
		 *            The workout id.
		 * @return The URI for the workout's note.
		 */
		public static Uri buildNoteUri(String workoutId) {
			// Keyed by workout id, giving workouts/7/notes; Notes.buildNoteUri takes a note id
			// instead.
			return CONTENT_URI.buildUpon().appendPath(workoutId)
					.appendPath(PATH_NOTES).build();
		}
	}

	/**
	 * Columns for the exercises table.
	 */
	protected interface ExerciseColumns {
		/** The exercise's name */
		public static final String NAME = "name";
		/** The exercise's preparation text */
		public static final String PREPARATION = "preparation";
		/** The exercise's execution text */
		public static final String EXECUTION = "execution";
		/** The exercise's category */
		public static final String CATEGORY = "category";
	}

	/**
	 * Defines the exercises table. Extends BaseColumns.
	 */
	public static final class Exercises implements ExerciseColumns, BaseColumns {
		/** The content type of this path. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dumbbell.exercise";

		/** The content type of this path's rows. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dumbbell.exercise";

		/** The content URI to this table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_EXERCISES).build();

		/**
		 * Build the URI for the exercise with the given id.
		 * 
		 * @param exerciseId
		 *            The id of the exercise.
		 * @return The URI of the exercise with the given id.
		 */
		public static final Uri buildExerciseUri(String exerciseId) {
			return CONTENT_URI.buildUpon().appendPath(exerciseId).build();
		}

		/**
		 * Build the URI for all exercises with the given category.
		 * 
		 * @param category
		 *            The category of the exercises.
		 * @return The URI of the category directory.
		 */
		public static final Uri buildExerciseCategoryDirUri(String category) {
			// The category sits after a fixed "category" segment, giving
			// exercises/category/<name>; appendPath encodes the name, so spaces and slashes stay
			// inside it.
			return CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY)
					.appendPath(category).build();
		}

		/**
		 * Build the URI for the workout data for which the exercise was
		 * executed.
		 * 
		 * @param exerciseId
		 *            The id of the exercise.
		 * @return The URI of the workout data belonging to the exercise.
		 */
		public static final Uri buildExerciseDataDir(String exerciseId) {
			// Example: exercise id "3" gives exercises/3/data.
			return buildExerciseUri(exerciseId).buildUpon().appendPath(PATH_DATA)
					.build();
		}
	}

	/**
	 * Columns for the notes table.
	 */
	protected interface NotesColumns {
		/** The note's text */
		public static final String TEXT = "text";
	}

	/**
	 * Defines the notes table. Extends BaseColumns.
	 */
	public static final class Notes implements NotesColumns, BaseColumns {
		/** The content type of this table. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dumbbell.note";

		/** The content type of this table's rows. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dumbbell.note";

		/** The content URI to this table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_NOTES).build();

		/**
		 * Build the URI for the note with the given id.
		 * 
		 * @param noteId
		 *            The id of the note.
		 * @return The URI of the note.
		 */
		public static final Uri buildNoteUri(String noteId) {
			return CONTENT_URI.buildUpon().appendPath(noteId).build();
		}
	}

	/**
	 * Shared by workout_data and set_data, so both tables keep their row index under the same
	 * column name, "row_index".
	 */
	public interface RowIndexColumns {
		/** The row index */
		public static final String ROW_INDEX = "row_index";
	}

	/**
	 * Columns for the workout_data table.
	 */
	protected interface WorkoutDataColumns extends RowIndexColumns {
		/** The workout id to which this workout data belong */
		public static final String WORKOUT_ID = "workout_id";
		/** The exercise id for which this workout data belong */
		public static final String EXERCISE_ID = "exercise_id";
		/** The notes of this workout data */
		public static final String NOTE = "note_id";
	}

	/**
	 * Defines the workout_data table. Extends BaseColumns.
	 */
	public static final class WorkoutsData implements WorkoutDataColumns,
			BaseColumns {
		/** The content type of this table. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dumbbell.data";

		/** The content type of this table's rows. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dumbbell.data";

		/** The content URI to this table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_DATA).build();

		/**
		 * Build the URI for the workout data with the given id.
		 * 
		 * @param workoutDataId
		 *            The id of the workout data.
		 * @return The URI of the workout data.
		 */
		public static Uri buildWorkoutDataUri(String workoutDataId) {
			return CONTENT_URI.buildUpon().appendPath(workoutDataId).build();
		}

		/**
		 * Build the URI to all set data belonging to the workout data.
		 * 
		 * @param workoutDataId
		 *            The workout data id.
		 * @return The URI of the set data belonging to the workout data.
		 */
		public static Uri buildSetDataDirUri(String workoutDataId) {
			// Example: workout data id "12" gives data/12/sets.
			return CONTENT_URI.buildUpon().appendPath(workoutDataId)
					.appendPath(PATH_SETS).build();
		}

		/**
		 * Build the URI for the workout data's note.
		 * 
		 * @param workoutDataId
		 *            The workout data id.
		 * @return The URI for the workout data's note.
		 */
		public static Uri buildNoteUri(String workoutDataId) {
			// Keyed by workout data id, giving data/12/notes, not by the note's own id.
			return CONTENT_URI.buildUpon().appendPath(workoutDataId)
					.appendPath(PATH_NOTES).build();
		}

		/**
		 * Build the URI for the exercise belonging to this workout data.
		 * 
		 * @param workoutDataId
		 *            The workout data id.
		 * @return The URI of the exercise.
		 */
		public static Uri buildExerciseUri(String workoutDataId) {
			// The literal "exercises" matches PATH_EXERCISES; both must change together for the
			// two URI forms to agree.
			return CONTENT_URI.buildUpon().appendPath(workoutDataId)
					.appendPath("exercises").build();
		}
	}

	/**
	 * Columns for set data. Used by {@link TrainingContract.SetsData}.
	 */
	protected interface SetDataColumns extends RowIndexColumns {
		/** The workout data id to which this set data belong */
		public static final String WORKOUT_DATA_ID = "workout_data_id";
		/** The reps of this set */
		public static final String REPS = "reps";
		/** The weight of this set */
		public static final String WEIGHT = "weight";
	}

	/**
	 * Defines the sets table. Extends BaseColumns.
	 */
	public static final class SetsData implements SetDataColumns, BaseColumns {
		/** The content type of this table. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dumbbell.set";

		/** The content type of this table's rows. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dumbbell.set";

		/** The content URI to this table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_SETS).build();

		/**
		 * Build the URI for the set data with the given id.
		 * 
		 * @param setId
		 *            The id of the set data.
		 * @return The URI of the set data.
		 */
		public static Uri buildSetDataUri(String setId) {
			return CONTENT_URI.buildUpon().appendPath(setId).build();
		}
	}
}
