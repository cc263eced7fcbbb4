package se.zalravia.dumbbell.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

/**
 * This task migrates the legacy Dumbbell database data to the new format.
 * After applying, the old database is removed
 */
public class DatabaseMigratorTask extends AsyncTask<Void, Integer, Boolean> {
    private final Context mContext;
    private final OnMigrationProgressListener mCallback;

    public DatabaseMigratorTask(Context context, OnMigrationProgressListener l) {
        // The application context is held so the running task keeps no activity alive.
        mContext = context.getApplicationContext();
        mCallback = l;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        // Opened read-only. The legacy data is not changed until the batch has been applied.
        SQLiteDatabase db = openLegacyDatabase();
        int contentCount = getMigrateCount(db);
        // The first progress value is the total number of items. Each later value of -1 marks one
        // migrated item, and onProgressUpdate tells the two apart by that -1.
        publishProgress(contentCount);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        buildLegacyExerciseOperations(operations, db);
        buildLegacyWorkoutOperations(operations, db);

        // The builders stop early when cancelled, so the list may be partial. Nothing is applied
        // in that case.
        if(isCancelled()) {
            // legacy database is still intact, just close it and return false
            db.close();
            return false;
        } else {
            try {
                mContext.getContentResolver().applyBatch(TrainingContract.CONTENT_AUTHORITY, operations);
                db.close();
                // The legacy database is deleted only after applyBatch returns without an
                // exception.
                mContext.deleteDatabase("Dumbbell");
            } catch (OperationApplicationException e) {
                db.close();
                return false;
            } catch (RemoteException e) {
                db.close();
                return false;
            }
        }

        return true;
    }

    /**
     * Builds ContentProviderOperation to every workout, workout sets, workout data and workout notes in the legacy
     * database.
     */
    private void buildLegacyWorkoutOperations(List<ContentProviderOperation> operations, SQLiteDatabase db) {
        final String[] columns = new String[]{"NAME", "WORKOUT_ID", "WORKOUT_DATE"};
        Cursor workouts = db.query("WORKOUTS", columns, null, null, null, null, null);

        while(workouts.moveToNext() && !isCancelled()) {
            String name = workouts.getString(0);
            long legacyId = workouts.getLong(1);
            Time date = new Time();

            String time = workouts.getString(2);
            // Rows without a date are skipped and publish no progress, so the ticks can end below
            // the announced count.
            if(TextUtils.isEmpty(time)) {
                // We do not import corrupted data!
                continue;
            }

            date.parse3339(time);
            ContentValues workoutValues = new ContentValues();
            workoutValues.put("name", name);
            workoutValues.put("date", TimeUtil.toJulianDay(date));
            operations.add(ContentProviderOperation
                    .newInsert(TrainingContract.Workouts.CONTENT_URI)
                    .withValues(workoutValues)
                    .build());

            // Index of this workout's insert. All of its workout_data rows back-reference it.
            int lastWorkoutBackReferenceIndex = operations.size() - 1;

            // Ordering by FIELD_ID keeps the rows of one field together. A change of field id then
            // starts a new workout_data row.
            Cursor data = db.query("WORKOUT_DATA", null, "WORKOUT_ID=?", new String[]{String.valueOf(legacyId)}, null, null, "FIELD_ID, ROW_POSITION");
            int lastFieldId = -1;
            int workoutDataBackReferenceIndex = 0;
            while(data.moveToNext() && !isCancelled()) {
                int fieldId = data.getInt(data.getColumnIndex("FIELD_ID"));

                // A field id of -1 always starts a new row, even right after another -1.
                if(lastFieldId != fieldId || fieldId == -1) {
                    // In the old schema, one workout_data row existed per set. This means that every new field id is a new workout data row
                    // Query the NOTES table in this case, to see if there exists a note for this field's workout data.
                    // One query could be used to retrieve existing and non-existing notes but since this is a one-shot migration, the messy code inside here will just have to do.
                    Cursor note = db.query("NOTES", new String[]{"TEXT"}, "FIELD_ID=? AND WORKOUT_ID=?",
                            new String[]{String.valueOf(fieldId), String.valueOf(legacyId)}, null, null, null);
                    boolean didHaveNote = note.moveToFirst();
                    if(didHaveNote) {
                        // The note insert goes directly before the workout_data insert, so its
                        // index is operations.size() - 1 at the note_id back reference.
                        operations.add(ContentProviderOperation
                                .newInsert(TrainingContract.Notes.CONTENT_URI)
                                .withValue("text", note.getString(0))
                                .build());
                    }
                    note.close();

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(TrainingContract.WorkoutsData.CONTENT_URI);

                    builder.withValueBackReference("workout_id", lastWorkoutBackReferenceIndex);
                    builder.withValue("exercise_id", data.getString(data.getColumnIndex("EXERCISE_ID")));
                    builder.withValue("row_index", fieldId);
                    if(didHaveNote) {
                        // This row had a note! Merge it!
                        builder.withValueBackReference("note_id", operations.size() - 1);
                    }
                    operations.add(builder.build());

                    lastFieldId = fieldId;
                    // Set inserts that follow back-reference this workout_data row until the field
                    // id changes.
                    workoutDataBackReferenceIndex = operations.size() - 1;
                }

                // Every field id has its own number of sets. Insert that number here.
                int setsCount = data.getInt(data.getColumnIndex("SETS"));
                // SETS is expanded into that many identical sets. For example, SETS=3 gives
                // row_index 0, 1 and 2. A zero or negative count adds nothing. The provider numbers
                // on after the sets already in the workout_data row.
                for(int i = 0; i < setsCount; i++) {
                    operations.add(ContentProviderOperation
                            .newInsert(TrainingContract.SetsData.CONTENT_URI)
                            .withValueBackReference("workout_data_id", workoutDataBackReferenceIndex)
                            .withValue("row_index", i)
                            .withValue("weight", data.getInt(data.getColumnIndex("WEIGHT")))
                            .withValue("reps", data.getInt(data.getColumnIndex("REPS")))
                            .build());
                }
            }
            data.close();

            publishProgress(-1);
        }

        workouts.close();
    }

    private void buildLegacyExerciseOperations(List<ContentProviderOperation> operations, SQLiteDatabase db) {
        // Only PERSONAL exercises are migrated, and all of them get the fixed category "Personal".
        Cursor cursor = db.query("EXERCISES", new String[]{"NAME", "PREPARATION", "EXECUTION"}, "TYPE=?", new String[]{"PERSONAL"}, null, null, null, null);
        while(cursor.moveToNext() && !isCancelled()) {
            ContentValues values = new ContentValues();
            values.put("name", cursor.getString(0));
            values.put("category", "Personal");
            values.put("preparation", cursor.getString(1));
            values.put("execution", cursor.getString(2));

            operations.add(ContentProviderOperation
                    .newInsert(TrainingContract.Exercises.CONTENT_URI)
                    .withValues(values)
                    .build());

            publishProgress(-1);
        }
        cursor.close();
    }

    /**
     * Must count the same rows the builders iterate, workouts plus PERSONAL exercises, or the
     * progress total will not match the ticks.
     */
    private int getMigrateCount(SQLiteDatabase db) {
        Cursor w = db.query("WORKOUTS", null, null, null, null, null, null);
        Cursor e = db.query("EXERCISES", null, "TYPE=?", new String[] {"PERSONAL"}, null, null, null,
                null);
        int size = w.getCount() + e.getCount();
        w.close();
        e.close();
        return size;
    }

    private SQLiteDatabase openLegacyDatabase() {
        return SQLiteDatabase.openDatabase(mContext.getDatabasePath("Dumbbell").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // -1 is the per-item tick. Any other value is the total announced at start.
        if(values[0] != -1) {
            mCallback.onMigrationCountReceived(values[0]);
        } else {
            mCallback.onMigrated();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mCallback.onMigrationCompleted(result);
    }


    public interface OnMigrationProgressListener {
        public void onMigrated();
        public void onMigrationCompleted(boolean result);
        public void onMigrationCountReceived(int count);
    }
}
