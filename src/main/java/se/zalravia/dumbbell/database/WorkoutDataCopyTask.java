/*
 * Copies one workout_data row, its note and its sets into a target workout through the content
 * resolver, on a background thread while a progress dialog is shown. doInBackground reads the
 * source row and inserts the copy. It then uses the new row's URI to attach a copied note and to
 * batch-insert copied sets. The result is true only if both the note and the set steps succeed.
 * onPreExecute shows the dialog and onPostExecute dismisses it by the shared tag "progressDialog",
 * so mManager must be usable at both ends.
 */
package se.zalravia.dumbbell.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ProgressDialogFragment;
import se.zalravia.dumbbell.model.WorkoutData;
import se.zalravia.dumbbell.model.WorkoutDataBuilder;
import se.zalravia.dumbbell.provider.TrainingContract;

public class WorkoutDataCopyTask extends AsyncTask<Long, Void, Boolean> {
    /**
     * Application context taken in the constructor; it is protected so subclasses can query
     * through it.
     */
    protected Context mContext;
    private FragmentManager mManager;

    /**
     * Task used to copy a workout_data + sets_data + notes rows from a source workout_data row to a workout.
     * Expected params is workout.id and workout_data.id
     */
    public WorkoutDataCopyTask(Context context, FragmentManager manager) {
        mContext = context.getApplicationContext();
        mManager = manager;
    }

    public void setManager(FragmentManager manager) {
        mManager = manager;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialogFragment.newInstance(mContext.getString(R.string.dialog_progress_copy_message)).show(mManager, "progressDialog");
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        String workoutIdent = String.valueOf(params[0]);
        String workoutDataIdent = String.valueOf(params[1]);

        // Order matters here: the URI returned by copyWorkoutData is needed by both later steps,
        // while the sets are read from the source id, not from the copy.
        WorkoutData data = getSourceData(workoutDataIdent);
        Uri uri = copyWorkoutData(workoutIdent, data);
        boolean didCopyNote = copyNoteToData(data.noteId, uri);
        boolean didCopySets = copySetsToData(workoutDataIdent, uri);

        // Both steps always run, so a failed note copy still copies the sets, but the task then
        // reports false.
        return didCopySets && didCopyNote;
    }

    private WorkoutData getSourceData(String ident) {
        Cursor cursor = mContext.getContentResolver().query(TrainingContract.WorkoutsData.buildExerciseUri(ident), null, null, null, null);
        WorkoutDataBuilder builder = new WorkoutDataBuilder();
        List<WorkoutData> list = builder.build(cursor);

        try {
            // Expects the builder to produce at least one WorkoutData and uses only the first.
            return list.get(0);
        } finally {
            cursor.close();
        }
    }

    private Uri copyWorkoutData(String workout, WorkoutData data) {
        ContentValues values = new ContentValues();
        values.put("exercise_id", data.exercise.id);
        // The provider replaces this row_index with the next one after the target's rows.
        values.put("row_index", data.rowIndex);
        values.put("workout_id", workout);
        // The returned URI names the new row; its last path segment serves as the row id for the
        // sets, and the URI itself is the target of the note update.
        return mContext.getContentResolver().insert(TrainingContract.Workouts.buildWorkoutDataDirUri(workout), values);
    }

    private boolean copySetsToData(String data, Uri uri) {
        // Sets are copied in row_index order, and the provider numbers them from 0 in that order.
        Cursor sets = mContext.getContentResolver().query(TrainingContract.WorkoutsData.buildSetDataDirUri(data), new String[]{"row_index", "weight", "reps"}, null, null, "row_index");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        while(sets.moveToNext()) {
            // Weight is read as a double while reps and row_index are read as ints. Each set
            // points at the new workout_data row through the id in the last segment of uri.
            ops.add(ContentProviderOperation.newInsert(TrainingContract.SetsData.CONTENT_URI)
                    .withValue("row_index", sets.getInt(0))
                    .withValue("weight", sets.getDouble(1))
                    .withValue("reps", sets.getInt(2))
                    .withValue("workout_data_id", uri.getLastPathSegment())
                    .build());
        }

        // All the set inserts go in one batch. A provider or remote failure returns false, and the
        // cursor is closed either way.
        try {
            mContext.getContentResolver().applyBatch(TrainingContract.CONTENT_AUTHORITY, ops);
        } catch (RemoteException e) {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        } finally {
            sets.close();
        }

        return true;
    }

    private boolean copyNoteToData(long noteId, Uri uri) {
        Cursor cursor = mContext.getContentResolver().query(TrainingContract.Notes.buildNoteUri(String.valueOf(noteId)), new String[]{"text"}, null, null, null);

        try {
            // A source with no note (no matching row) counts as success, and nothing is inserted.
            if (!cursor.moveToFirst()) {
                return true;
            }

            ContentValues note = new ContentValues();
            note.put("text", cursor.getString(0));

            // The note is duplicated, not shared: a new notes row is inserted and the copy points
            // at it, so the copy never refers to the source's note row.
            Uri noteUri = mContext.getContentResolver().insert(TrainingContract.Notes.CONTENT_URI, note);

            ContentValues values = new ContentValues();
            values.put("note_id", noteUri.getLastPathSegment());

            // Success means the update changed at least one row.
            return mContext.getContentResolver().update(uri, values, null, null) != 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Finds the dialog by the tag used in onPreExecute; it may already be gone, so the null
        // check is needed.
        DialogFragment fragment = (DialogFragment) mManager.findFragmentByTag("progressDialog");
        if(fragment != null) {
            fragment.dismiss();
        }
    }
}
