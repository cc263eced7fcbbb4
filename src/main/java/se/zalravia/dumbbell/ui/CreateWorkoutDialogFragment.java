/*
 * Asks for a workout name for one day and, on confirm, inserts a workout row for that day through
 * the content resolver. newInstance stores the day as a Julian day number, plus an optional
 * prefilled name, in the fragment arguments. onActivityCreated fills the input field and the title
 * from those arguments. onPositiveButtonClicked falls back to a date-based name when the input is
 * empty, inserts the row, dismisses the dialog and passes the new row's Uri to the host activity,
 * which onAttach requires to implement OnWorkoutCreatedListener.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.InputDialogFragment;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

public class CreateWorkoutDialogFragment extends InputDialogFragment {

    /**
     * Implemented by the host activity; it receives the Uri that the content resolver returned for
     * the inserted workout.
     */
    public interface OnWorkoutCreatedListener {
        public void onWorkoutCreated(Uri workout);
    }

    public static CreateWorkoutDialogFragment newInstance(Time time, String exerciseName) {
        Bundle args = new Bundle();
        // Only the calendar day is kept, as an int Julian day, so any time of day in the passed
        // Time is lost; getTimeArgument rebuilds a Time from it.
        args.putInt("julian_date", TimeUtil.toJulianDay(time));
        args.putString("title", exerciseName);
        CreateWorkoutDialogFragment fragment = new CreateWorkoutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static CreateWorkoutDialogFragment newInstance(Time time) {
        // With no exercise name, the "title" argument is null and the input starts with no
        // prefilled text.
        return newInstance(time, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked when attaching so that the unchecked cast in onPositiveButtonClicked does not
        // fail after the row is already inserted.
        if (!(activity instanceof OnWorkoutCreatedListener)) {
            throw new ClassCastException("Parent Activity must implement OnWorkoutCreatedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Time date = getTimeArgument();
        String exerciseName = getArguments().getString("title");

        setInputText(exerciseName);
        setInputHint(getString(R.string.hint_workout_name));

        String dialogTitle = getString(R.string.dialog_title_new_workout,
                TimeUtil.getDateString(getActivity(), date.toMillis(false)));
        setTitle(dialogTitle);
    }

    private Time getTimeArgument() {
        return TimeUtil.fromJulianDay(getArguments().getInt("julian_date"));
    }

    @Override
    protected void onPositiveButtonClicked() {
        String name = getInputText();

        // Empty or null input gets a generated name: the date formatted with year, day and
        // abbreviated month and placed into workout_no_name_format.
        if (TextUtils.isEmpty(name)) {
            long datetime = getTimeArgument().toMillis(false);
            name = getString(R.string.workout_no_name_format,
                    DateUtils.formatDateTime(getActivity(), datetime,
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_MONTH));
        }

        Time time = getTimeArgument();

        ContentValues values = new ContentValues();
        // The date goes back in as the same Julian day that newInstance stored, so it matches the
        // day the dialog was opened for.
        values.put("date", TimeUtil.toJulianDay(time));
        values.put("name", name);
        Uri insert = getActivity().getContentResolver().insert(TrainingContract.Workouts.CONTENT_URI, values);

        // The dialog is dismissed before the listener runs, and the listener receives whatever Uri
        // the insert returned.
        dismiss();
        OnWorkoutCreatedListener listener = (OnWorkoutCreatedListener) getActivity();
        listener.onWorkoutCreated(insert);
    }

}
