package se.zalravia.dumbbell.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.ui.WorkoutDetailActivity;

/**
 * Task used to copy a whole previous workout to a new workout which has just been created.
 * It extends WorkoutDataCopyTask and calls super.doInBackground for every workout_data row of the source workout,
 * then copies the workout's note as well.
 */
public class WorkoutCopyTask extends WorkoutDataCopyTask {
    private Uri mUri;

    public WorkoutCopyTask(Context context, FragmentManager manager, Uri workout) {
        super(context, manager);
        mUri = workout;
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        // For a whole workout copy the parameters are the source workout id and the target workout id.
        Long source = params[0];
        // Lists the ids of every workout_data row of the source workout, in its shown order.
        Cursor cursor = mContext.getContentResolver().query(TrainingContract.Workouts.buildWorkoutDataDirUri(String.valueOf(source)), new String[]{"workout_data._id"}, null, null, "row_index");

        try {
            Long target = params[1];

            // Every workout_data row of the source is copied to the target as a single exercise copy
            while(cursor.moveToNext()) {
                // Each call inserts one workout_data row plus its sets and note into the target.
                // The first failure stops the copy, and rows already copied stay in place.
                boolean resultOk = super.doInBackground(target, cursor.getLong(0));

                if(!resultOk) {
                    return false;
                }
            }

            // The workout's own note is copied only after all workout_data rows succeeded.
            return copyNoteToWorkout(source, target);
        } finally {
            cursor.close();
        }
    }

    private boolean copyNoteToWorkout(long source, long workout) {
        Cursor cursor = mContext.getContentResolver().query(TrainingContract.Workouts.buildNoteUri(String.valueOf(source)), new String[]{"text"}, null, null, null);

        try {
            // A source without a note counts as success.
            if (!cursor.moveToFirst()) {
                return true;
            }

            ContentValues note = new ContentValues();
            note.put("text", cursor.getString(0));

            Uri noteUri = mContext.getContentResolver().insert(TrainingContract.Notes.CONTENT_URI, note);

            ContentValues values = new ContentValues();
            // The new note's id is the last path segment of the inserted URI.
            values.put("note_id", noteUri.getLastPathSegment());

            // Success only if the target workout row was actually updated.
            return mContext.getContentResolver().update(TrainingContract.Workouts.buildWorkoutUri(String.valueOf(workout)), values, null, null) != 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // super dismisses the progress dialog. Navigation follows whatever the result.
        super.onPostExecute(result);

        // Navigate to the workout detail activity
        Intent workout = new Intent(mContext, WorkoutDetailActivity.class);
        // NEW_TASK is needed because the activity is started from the application context.
        workout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        workout.setData(mUri);
        mContext.startActivity(workout);
    }
}
