package se.zalravia.dumbbell.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.IOException;

import se.zalravia.dumbbell.provider.TrainingContract.WorkoutsData;
import se.zalravia.dumbbell.res.AssetsDatabaseHelper;

/**
 * Helper for managing the training database.
 * 
 * All database knowledge and version updates are managed by this class.
 * 
 */
public final class TrainingDatabase extends SQLiteOpenHelper {
	/** Database name. */
	protected static final String DATABASE_NAME = "training.db";
	/** Database version. */
	protected static final int DATABASE_VERSION = 1;

	/** Tables in the training database. */
	protected interface Tables {
		/** The exercises table. */
		String EXERCISES = "exercises";
		/** The notes table. */
		String NOTES = "notes";
		/** The workouts table. */
		String WORKOUTS = "workouts";
		/** The workout data table. */
		String WORKOUT_DATA = "workout_data";
		/** The set data table. */
		String SET_DATA = "set_data";

		/** The workout data joined with the workouts table. */
		String WORKOUT_DATA_JOIN_WORKOUT = "workout_data"
				+ " INNER JOIN workouts"
				+ " ON workout_data.workout_id = workouts._id";
		/** The workout data joined with the exercises table. */
		String WORKOUT_DATA_JOIN_EXERCISE = "workout_data"
				+ " LEFT OUTER JOIN exercises"
				+ " ON workout_data.exercise_id = exercises._id";
	}

	/** Qualified columns which are commonly used throughout the project. */
	public interface Qualified {
		/** The workout_data._id column. */
		static final String WORKOUTS_DATA_ID = Tables.WORKOUT_DATA + "."
				+ BaseColumns._ID;
		/** The workout_data.workout_id column. */
		static final String WORKOUTS_DATA_WORKOUT_ID = Tables.WORKOUT_DATA + "."
				+ WorkoutsData.WORKOUT_ID;
	}

	/**
	 * The IOException comes from preparing the database file from assets.
	 */
	protected TrainingDatabase(Context context) throws IOException {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// Setup the database using the assets folder
		AssetsDatabaseHelper assetsHelper = new AssetsDatabaseHelper(context,
				DATABASE_NAME);
		// The copy happens in the constructor, before getReadableDatabase or getWritableDatabase
		// can open the file.
		assetsHelper.copyDatabaseIfNotExists();
	}

	/**
	 * Left empty: the tables come from the file copied from assets, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create using prepacked database
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No upgrades yet
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys = ON;");
		}
	}

	/**
	 * Returns whether the {@link Context} has an old database.
	 * 
	 * @param context
	 *            The context.
	 * @return Whether the old database is present.
	 */
	public static boolean isLegacy(Context context) {
		// Checks for a separate database file named "Dumbbell", not training.db; only its
		// existence is tested.
		return context.getDatabasePath("Dumbbell").exists();
	}
}
