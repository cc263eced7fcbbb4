/*
 * Exposes workouts, the per-exercise data rows inside them, sets, exercises and notes, stored in
 * SQLite, through content URIs. A static UriMatcher turns each URI into an integer code. query
 * passes the code to buildExpandableSelection, which adds joins and computed columns for three
 * read paths and otherwise falls back to buildSimpleSelection, the table-and-filter mapping that
 * update and delete also use. insert writes straight to a table and gives data rows and sets the
 * next free row index. mOpenHelper is shared by every request; restore replaces it when deleting
 * the base URI swaps the database file for a backup.
 */
package se.zalravia.dumbbell.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.database.SelectionBuilder;
import se.zalravia.dumbbell.provider.TrainingContract.Exercises;
import se.zalravia.dumbbell.provider.TrainingContract.Notes;
import se.zalravia.dumbbell.provider.TrainingContract.SetsData;
import se.zalravia.dumbbell.provider.TrainingContract.Workouts;
import se.zalravia.dumbbell.provider.TrainingContract.WorkoutsData;
import se.zalravia.dumbbell.provider.TrainingDatabase.Qualified;
import se.zalravia.dumbbell.provider.TrainingDatabase.Tables;
import se.zalravia.dumbbell.util.FileUtil;

/**
 * Provider that stores {@link TrainingContract} data. Data is backed by
 * {@link SQLiteDatabase}.
 */
public final class TrainingProvider extends ContentProvider {
	/**
	 * URI matcher used for URI parts in the provider.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Build and return a {@link UriMatcher} that contains all {@link Uri}'s
	 * matched by this provider.
	 */
	private static UriMatcher buildUriMatcher() {
		// Any URI not added below gets NO_MATCH, which getType, insert and buildSimpleSelection
		// reject by throwing UnsupportedOperationException.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = TrainingContract.CONTENT_AUTHORITY;

		// # matches only a numeric segment and * matches any segment, so exercises/category/legs
		// cannot be taken for exercises/#.
		matcher.addURI(authority, "workouts", WORKOUTS);
		matcher.addURI(authority, "workouts/#", WORKOUTS_ID);
		matcher.addURI(authority, "workouts/#/data", WORKOUTS_ID_DATA);
		matcher.addURI(authority, "workouts/#/notes", WORKOUTS_ID_NOTE);
		// The date bounds travel as path segments and are read back by position in
		// buildSimpleSelection.
		matcher.addURI(authority, "workouts/on/*", WORKOUTS_ON);
		matcher.addURI(authority, "workouts/between/*/*", WORKOUTS_BETWEEN);
		matcher.addURI(authority, "data", WORKOUT_DATA);
		matcher.addURI(authority, "data/#", WORKOUT_DATA_ID);
		matcher.addURI(authority, "data/#/sets", WORKOUT_DATA_ID_SETS);
		matcher.addURI(authority, "data/#/notes", WORKOUT_DATA_ID_NOTE);
		matcher.addURI(authority, "data/#/exercises", WORKOUT_DATA_ID_EXERCISE);
		matcher.addURI(authority, "exercises", EXERCISES);
		matcher.addURI(authority, "exercises/category/*", EXERCISES_CATEGORY);
		matcher.addURI(authority, "exercises/#", EXERCISES_ID);
		matcher.addURI(authority, "exercises/#/data", EXERCISES_ID_DATA);
		matcher.addURI(authority, "sets", SETS);
		matcher.addURI(authority, "sets/#", SETS_ID);
		matcher.addURI(authority, "notes", NOTES);
		matcher.addURI(authority, "notes/#", NOTES_ID);

		// The system search framework requests suggestions on this path; only query handles it.
		matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);

		return matcher;
	}

	/**
	 * Created in onCreate and replaced by restore, so each request fetches its database from the
	 * current helper instead of keeping one.
	 */
	private TrainingDatabase mOpenHelper;

	/**
	 * Load workouts between <var>search_begin</var> and <var>search_end</var>.
	 */
	private static final int WORKOUTS_BETWEEN = 103;
	/**
	 * Load all workouts.
	 */
	private static final int WORKOUTS = 100;
	/**
	 * Load workout with id <var>id</var>.
	 */
	private static final int WORKOUTS_ID = 101;
	/**
	 * Load workout with date <var>date</var>
	 */
	private static final int WORKOUTS_ON = 102;
	/**
	 * Load data for workout with id <var>id</var>.
	 */
	private static final int WORKOUTS_ID_DATA = 104;
	/**
	 * Load note for workout with id <var>id</var>.
	 */
	private static final int WORKOUTS_ID_NOTE = 105;

	/**
	 * Codes for rows of the workout data table, with their sets, note and exercise addressed under
	 * data/<id>.
	 */
	private static final int WORKOUT_DATA = 200;
	private static final int WORKOUT_DATA_ID = 201;
	private static final int WORKOUT_DATA_ID_SETS = 202;
	private static final int WORKOUT_DATA_ID_NOTE = 204;
	private static final int WORKOUT_DATA_ID_EXERCISE = 203;

	private static final int EXERCISES = 300;
	private static final int EXERCISES_ID = 301;
	private static final int EXERCISES_CATEGORY = 302;
	private static final int EXERCISES_ID_DATA = 303;

	private static final int SETS = 400;
	private static final int SETS_ID = 401;

	private static final int NOTES = 500;
	private static final int NOTES_ID = 501;

	private static final int SEARCH_SUGGEST = 800;

	public TrainingProvider() {
	}

	@Override
	public boolean onCreate() {
		// If the helper cannot be built, the error is only printed; returning false reports the
		// failed start and leaves mOpenHelper null.
		try {
			mOpenHelper = new TrainingDatabase(getContext());
			return true;
		} catch (final IOException ioe) {
			System.err.println(ioe.getMessage());
			return false;
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
	        final String selection, final String[] selectionArgs,
	        final String sortOrder) {
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c;

		final int matched = sUriMatcher.match(uri);
		switch (matched) {
			case SEARCH_SUGGEST: {
				final SelectionBuilder builder = new SelectionBuilder();

				// The search term is wrapped in wildcards, e.g. bench becomes %bench%, so a LIKE
				// in the caller's selection matches names that contain it anywhere. This needs at
				// least one selection argument and writes into the caller's array.
				selectionArgs[0] = "%" + selectionArgs[0] + "%";

				builder.table(Tables.EXERCISES);
				builder.where(selection, selectionArgs);
				// Both suggestion columns come from the exercise name, so the text shown and the
				// query submitted for a picked suggestion are the same.
				builder.map(SearchManager.SUGGEST_COLUMN_TEXT_1,
				        Exercises.NAME);
				builder.map(SearchManager.SUGGEST_COLUMN_QUERY, Exercises.NAME);

				final String[] suggestionProjection = new String[] {
				        Exercises._ID,
				        SearchManager.SUGGEST_COLUMN_TEXT_1,
				        SearchManager.SUGGEST_COLUMN_QUERY
				};
				// The search framework's optional row limit is passed through to the builder
				// query.
				final String limit = uri
				        .getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
				// Suggestions are sorted by their text, and no notification URI is set on this
				// cursor, unlike the default branch.
				c = builder.query(db, suggestionProjection, null, null,
				        SearchManager.SUGGEST_COLUMN_TEXT_1, limit);
				break;
			}

			default: {
				// The caller's selection and args are added to the filter that the URI itself
				// implies.
				final SelectionBuilder builder = buildExpandableSelection(uri);
				c = builder.where(selection, selectionArgs).query(db,
				        projection, sortOrder);
				// Lets loaders holding this cursor hear notifyChange calls on this URI.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}
		}

		return c;
	}

	@Override
	public String getType(final Uri uri) {
		// Only workout and exercise codes have a MIME type; the data, sets, notes and search codes
		// throw. The workout data and note paths report the workouts directory type even though
		// they read other tables.
		final int matched = sUriMatcher.match(uri);
		switch (matched) {
			case WORKOUTS:
				return Workouts.CONTENT_TYPE;
			case WORKOUTS_ON:
				return Workouts.CONTENT_TYPE;
			case WORKOUTS_ID:
				return Workouts.CONTENT_ITEM_TYPE;
			case WORKOUTS_ID_DATA:
				return Workouts.CONTENT_TYPE;
			case WORKOUTS_ID_NOTE:
				return Workouts.CONTENT_TYPE;
			case WORKOUTS_BETWEEN:
				return Workouts.CONTENT_TYPE;
			case EXERCISES:
				return Exercises.CONTENT_TYPE;
			case EXERCISES_ID:
				return Exercises.CONTENT_ITEM_TYPE;
			case EXERCISES_CATEGORY:
				return Exercises.CONTENT_TYPE;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri returnUri;

		final int matched = sUriMatcher.match(uri);
		switch (matched) {
			case WORKOUTS: {
				// insertOrThrow throws SQLException on a constraint failure instead of returning
				// -1, so the returned URI always holds a real row id.
				final long id = db.insertOrThrow(Tables.WORKOUTS, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = Workouts.buildWorkoutUri(String.valueOf(id));
				break;
			}
			case WORKOUT_DATA: {
				final long id = db.insertOrThrow(Tables.WORKOUT_DATA, null,
				        values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = WorkoutsData.buildWorkoutDataUri(String
				        .valueOf(id));
				break;
			}
			case WORKOUTS_ID_DATA: {
				// Segment 1 of workouts/<id>/data is the workout id.
				final String workoutId = uri.getPathSegments().get(1);
				// Picks the next row index within this workout: MAX + 1, or 0 when the workout has
				// no data yet, since MAX over no rows is NULL and COALESCE replaces NULL + 1. E.g.
				// existing indexes 0, 1, 2 give 3. Any ROW_INDEX the caller put in values is
				// overwritten.
				values.put(WorkoutsData.ROW_INDEX, DatabaseUtils.longForQuery(db,
				        "SELECT COALESCE((SELECT MAX(" + WorkoutsData.ROW_INDEX + ") FROM "
				                + Tables.WORKOUT_DATA + " WHERE "
				                + WorkoutsData.WORKOUT_ID + "=?) + 1, 0)",
				        new String[] { workoutId }));
				// The path id only picks the index range; the row's workout id column is taken
				// from values as given.
				final long id = db.insertOrThrow(Tables.WORKOUT_DATA, null,
				        values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = WorkoutsData.buildWorkoutDataUri(String
				        .valueOf(id));
				break;
			}
			case EXERCISES: {
				final long id = db.insertOrThrow(Tables.EXERCISES, null,
				        values);
				getContext().getContentResolver().notifyChange(uri, null);
				returnUri = Exercises.buildExerciseUri(String.valueOf(id));
				break;
			}
			case SETS: {
				// Sets are numbered per parent data row in the same way, using the data id that
				// the caller supplied in values.
				final String workoutDataId = values
				        .getAsString(SetsData.WORKOUT_DATA_ID);
				values.put(SetsData.ROW_INDEX, DatabaseUtils.longForQuery(db,
				        "SELECT COALESCE((SELECT MAX(" + SetsData.ROW_INDEX + ")"
				                + " FROM " + Tables.SET_DATA
				                + " WHERE " + SetsData.WORKOUT_DATA_ID
				                + "=?) + 1, 0)", new String[] { workoutDataId }));
				final long id = db.insertOrThrow(Tables.SET_DATA, null, values);
				// The sets directory of the parent data row is notified instead of the request
				// URI, so views of that row's sets reload.
				getContext().getContentResolver().notifyChange(
				        WorkoutsData.buildSetDataDirUri(workoutDataId), null);
				returnUri = SetsData.buildSetDataUri(String.valueOf(id));
				break;
			}
			case NOTES: {
				// Notes.TEXT as nullColumnHack lets empty values still insert a row, with TEXT set
				// to NULL.
				final long id = db.insertOrThrow(
				        Tables.NOTES, Notes.TEXT, values);
				getContext().getContentResolver().notifyChange(
				        Notes.CONTENT_URI, null);
				returnUri = Notes.buildNoteUri(String.valueOf(id));
				break;
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		return returnUri;
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
	        final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// update uses the simple mapping, so the joined read-only paths such as workouts/#/data
		// throw here.
		final SelectionBuilder builder = buildSimpleSelection(uri);
		final int numAffected = builder.where(selection, selectionArgs).update(
		        db, values);
		// Changes to sets and data rows are announced on the data and workouts root URIs instead
		// of the request URI; false turns off sync to network.
		final int matched = sUriMatcher.match(uri);
		if (matched == SETS) {
			getContext().getContentResolver().notifyChange(
			        WorkoutsData.CONTENT_URI, null, false);
		}
		else if (matched == WORKOUT_DATA) {
			getContext().getContentResolver().notifyChange(Workouts.CONTENT_URI,
			        null, false);
		}
		else {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		return numAffected;
	}

	@Override
	public int delete(final Uri uri, final String selection,
	        final String[] selectionArgs) {
		// Deleting the base uri restores the database from the file in the selection.
		if (TrainingContract.BASE_CONTENT_URI.equals(uri)) {
			// selection is parsed as the URI of the backup file, and the result is restore's
			// status code rather than a row count.
			return restore(Uri.parse(selection));
		}

		final int matched = sUriMatcher.match(uri);

		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final SelectionBuilder builder = buildSimpleSelection(uri);

		final int numAffected = builder.where(selection, selectionArgs).delete(
		        db);

		// The request URI is notified first; the branches below add a wider URI for some codes.
		getContext().getContentResolver().notifyChange(uri, null, false);

		// FIXME: Don't know if this is a really good way to handle
		// notifications
		if (matched == EXERCISES_ID) {
			// Deleting one exercise also refreshes the exercise category named by the
			// exercise_group_personal string resource.
			getContext()
			        .getContentResolver()
			        .notifyChange(
			                Exercises.buildExerciseCategoryDirUri(getContext()
			                        .getString(
			                                R.string.exercise_group_personal)),
			                null);
		}
		else if (matched == WORKOUTS_ID
		        || matched == WORKOUT_DATA) {
			// Removing a workout or data rows refreshes everything observing the workouts root.
			getContext().getContentResolver().notifyChange(
			        Workouts.CONTENT_URI, null);
		}
		else if (matched == WORKOUT_DATA_ID) {
			getContext().getContentResolver().notifyChange(
			        Workouts.CONTENT_URI, null);
		}
		return numAffected;
	}

	/**
	 * Replaces the live database with the file at uri and returns -1 on success, or 0 if any step
	 * throws.
	 */
	public int restore(final Uri uri) {
		int restored = 0;
		try {
			final ContentResolver cr = getContext().getContentResolver();
			// The backup is first copied to temp.db in the app's files dir, so it can be opened
			// and checked before the live file is touched.
			final InputStream input = cr.openInputStream(uri);
			final File newDbFile = new File(getContext().getFilesDir(),
			        "temp.db");
			FileUtil.copy(input, newDbFile);

			// Opening the copy and reading its version throw on a file that is not a readable
			// SQLite database, which ends restore before the live database is deleted.
			final SQLiteDatabase db = SQLiteDatabase.openDatabase(
			        newDbFile.getAbsolutePath(), null,
			        SQLiteDatabase.OPEN_READONLY);

			db.getVersion();
			db.close();

			// TODO: check version and upgrade database

			// Replace current database with the new one.
			mOpenHelper.close();

			// The helper has been closed above, so no open connection still holds the file that is
			// now deleted and overwritten.
			final File currentDb = getContext().getDatabasePath(
			        TrainingDatabase.DATABASE_NAME);
			currentDb.delete();

			FileUtil.copy(new FileInputStream(newDbFile), currentDb);

			newDbFile.delete();

			// A fresh helper lets later requests open the restored file.
			mOpenHelper = new TrainingDatabase(getContext());

			// -1 marks success, distinct from the 0 kept on failure.
			restored = -1;
		}
		catch (final Exception e) {
			// Restore failed, 0 is returned.
		}

		return restored;
	}

	/**
	 * Build a simple {@link SelectionBuilder} to match the requested
	 * {@link Uri}. This is usually enough to support {@link #insert},
	 * {@link #update}, and {@link #delete} operations.
	 */
	private SelectionBuilder buildSimpleSelection(final Uri uri)
	{
		// Each code maps to one table, plus a filter on an id or key from the path. The collection
		// codes return the bare table, so update or delete on them affect every row the caller's
		// selection matches.
		final SelectionBuilder builder = new SelectionBuilder();
		final int matched = sUriMatcher.match(uri);
		switch (matched) {
			case WORKOUT_DATA: {
				return builder.table(Tables.WORKOUT_DATA);
			}
			case WORKOUT_DATA_ID: {
				final String workoutDataId = uri.getLastPathSegment();
				return builder.table(Tables.WORKOUT_DATA)
				        .where(WorkoutsData._ID + "=?", workoutDataId);
			}
			case WORKOUT_DATA_ID_SETS: {
				// Segment 1 of data/<id>/sets is the parent data row, used to filter sets.
				final String dataId = uri.getPathSegments().get(1);
				return builder.table(Tables.SET_DATA)
				        .where(SetsData.WORKOUT_DATA_ID + "=?",
				                dataId);
			}
			case WORKOUT_DATA_ID_EXERCISE: {
				final String dataId = uri.getPathSegments().get(1);
				// In this join, mapToTable points _ID at the exercises table, so the id returned
				// is the exercise's.
				return builder
				        .table(Tables.WORKOUT_DATA_JOIN_EXERCISE)
				        .where(Qualified.WORKOUTS_DATA_ID + "=?", dataId)
				        .mapToTable(Exercises._ID, Tables.EXERCISES);
			}
			case EXERCISES: {
				return builder.table(Tables.EXERCISES);
			}
			case EXERCISES_ID: {
				final String exercisesId = uri.getLastPathSegment();
				return builder.table(Tables.EXERCISES).where(
				        Exercises._ID + "=?", exercisesId);
			}
			case EXERCISES_CATEGORY: {
				final String category = uri.getLastPathSegment();
				return builder.table(Tables.EXERCISES).where(
				        Exercises.CATEGORY + "=?", category);
			}
			case SETS: {
				return builder.table(Tables.SET_DATA);
			}
			case SETS_ID: {
				final String setId = uri.getLastPathSegment();
				return builder.table(Tables.SET_DATA).where(SetsData._ID + "=?",
				        setId);
			}
			case NOTES: {
				return builder.table(Tables.NOTES);
			}
			case NOTES_ID: {
				final String noteId = uri.getLastPathSegment();
				return builder.table(Tables.NOTES).where(Notes._ID + "=?",
				        noteId);
			}
			case WORKOUTS: {
				return builder.table(Tables.WORKOUTS);
			}
			case WORKOUTS_ID: {
				final String workoutId = uri.getLastPathSegment();
				return builder.table(Tables.WORKOUTS).where(Workouts._ID + "=?",
				        workoutId);
			}
			case WORKOUTS_ON: {
				final String workoutDate = uri.getLastPathSegment();
				return builder.table(Tables.WORKOUTS).where(
				        Workouts.JULIAN_DATE + "=?", workoutDate);
			}
			// Segments 2 and 3 are inclusive bounds; e.g. between/2456000/2456007 matches
			// JULIAN_DATE values 2456000 through 2456007.
			case WORKOUTS_BETWEEN: {
				final List<String> segments = uri.getPathSegments();
				final String start = segments.get(2);
				final String end = segments.get(3);
				final String where = Workouts.JULIAN_DATE
				        + " BETWEEN ?"
				        + " AND ?";
				return builder.table(Tables.WORKOUTS).where(where, start, end);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * SQL fragments put into selections and projections. SET_COUNT_FOR_DATA refers to the outer
	 * data row through its qualified id, so it is evaluated once per row.
	 */
	private interface SubQuery {
		/**
		 * Note id of the given workout row.
		 */
		String NOTE_FOR_WORKOUT = "(SELECT " + Workouts.NOTE
		        + " FROM " + Tables.WORKOUTS
		        + " WHERE " + Workouts._ID + " = ?)";

		/**
		 * Number of sets belonging to the current workout data row.
		 */
		String SET_COUNT_FOR_DATA = "(SELECT COUNT(" + SetsData._ID
		        + ") FROM " + Tables.SET_DATA + " WHERE "
		        + SetsData.WORKOUT_DATA_ID + " = " + Qualified.WORKOUTS_DATA_ID + ")";
	}

	/**
	 * Build an advanced {@link SelectionBuilder} to match the requested
	 * {@link Uri}. This is usually only used by {@link #query}, since it
	 * performs table joins useful for {@link Cursor} data.
	 */
	private SelectionBuilder buildExpandableSelection(final Uri uri)
	{
		// Only three read paths get extra joins or columns here; every other code falls back to
		// the simple mapping.
		final SelectionBuilder builder = new SelectionBuilder();
		final int matched = sUriMatcher.match(uri);
		switch (matched) {
			case WORKOUTS_ID_NOTE: {
				final String workoutId = uri.getPathSegments().get(1);
				// The numeric workout id replaces ? in the subquery text because this where takes
				// no bind args; the note returned is the one whose id equals that workout's NOTE
				// column.
				final String where = SubQuery.NOTE_FOR_WORKOUT.replace("?",
				        workoutId);
				return builder.table(Tables.NOTES).where(
				        Notes._ID + " IS " + where);
			}
			case WORKOUTS_ID_DATA: {
				final String workoutId = uri.getPathSegments().get(1);
				// Data rows of one workout joined with their exercise, with _COUNT mapped to the
				// number of sets each row has; e.g. a row with three sets reports 3.
				return builder
				        .table(Tables.WORKOUT_DATA_JOIN_EXERCISE)
				        .where(Qualified.WORKOUTS_DATA_WORKOUT_ID + "=?", workoutId)
				        .map(WorkoutsData._COUNT, SubQuery.SET_COUNT_FOR_DATA);
			}
			case EXERCISES_ID_DATA: {
				// Data rows that used this exercise, joined to their workouts; _ID is tied to the
				// data table so it identifies the data row.
				final String exercisesId = uri.getPathSegments().get(1);
				return builder
				        .table(Tables.WORKOUT_DATA_JOIN_WORKOUT)
				        .where(WorkoutsData.EXERCISE_ID + "=?",
				                exercisesId)
				        .mapToTable(WorkoutsData._ID, Tables.WORKOUT_DATA);
			}
			default: {
				return buildSimpleSelection(uri);
			}
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(
	        final ArrayList<ContentProviderOperation> operations)
	        throws OperationApplicationException {
		// Each operation calls back into insert, update or delete, and these fetch the same
		// writable database, so all of them run in this one transaction. An exception skips
		// setTransactionSuccessful, and endTransaction then rolls everything back.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing results and i lets an operation use back-references to ids returned by
				// earlier ones.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		}
		finally {
			db.endTransaction();
		}
	}
}
