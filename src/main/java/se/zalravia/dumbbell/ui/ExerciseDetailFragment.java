/*
 * Shows an exercise's preparation and execution text. The host calls setExerciseUri, which starts
 * a loader with the Uri in its arguments. ExerciseLoader queries that Uri and builds an Exercise
 * from the first row. onLoadFinished sets the activity title to the exercise name, fills both text
 * views and swaps in the empty view when both texts are empty. The views are looked up in
 * onViewCreated, so they must exist before a load result arrives.
 */
package se.zalravia.dumbbell.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.model.Exercise;

public class ExerciseDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Exercise> {

    public static final String EXTRA_EXERCISE = "exercise";

    /**
     * Fixed id of this fragment's single loader in its LoaderManager.
     */
    private static final int LOADER_ID = 12345;
    private TextView mPreparation;
    private TextView mExecution;
    private View mEmptyView;
    private View mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_details_exercise, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPreparation = (TextView) view.findViewById(android.R.id.text1);
        mExecution = (TextView) view.findViewById(android.R.id.text2);
        mScrollView = view.findViewById(R.id.scroll);
        mEmptyView = view.findViewById(android.R.id.empty);
        // Hidden until setDescriptionVisibility finds neither text present.
        mEmptyView.setVisibility(View.GONE);
    }

    public void setExerciseUri(Uri data) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri", data);
        // initLoader reuses an existing loader with this id and ignores the new arguments, so a
        // later call with another Uri does not switch the exercise shown.
        getLoaderManager().initLoader(LOADER_ID, arguments, this);
    }

    @Override
    public Loader<Exercise> onCreateLoader(int id, Bundle args) {
        Uri uri = args.getParcelable("uri");
        return new ExerciseLoader(getActivity(), uri);
    }

    @Override
    public void onLoadFinished(Loader<Exercise> loader, Exercise data) {
        // A null result changes nothing, so the title stays whatever the host set before loading.
        if (data != null) {
            setActivityTitle(data.name);
            setExercise(data);
            setDescriptionVisibility(data);
        }
    }

    private void setDescriptionVisibility(Exercise data) {
        // Only when both texts are empty is the scroll view swapped for the empty view; otherwise
        // the layout stays as inflated.
        if (TextUtils.isEmpty(data.preparation) && TextUtils.isEmpty(data.execution)) {
            mScrollView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Exercise> loader) {

    }

    private void setActivityTitle(String title) {
        getActivity().setTitle(title);
    }

    private void setExercise(Exercise exercise) {
        // An empty field leaves its text view with whatever text the layout gave it.
        if (!TextUtils.isEmpty(exercise.preparation)) {
            mPreparation.setText(exercise.preparation);
        }
        if (!TextUtils.isEmpty(exercise.execution)) {
            mExecution.setText(exercise.execution);
        }
    }

    private static final class ExerciseLoader extends AsyncTaskLoader<Exercise> {

        private Uri mUri;

        public ExerciseLoader(Context context, Uri uri) {
            super(context);
            mUri = uri;
        }

        @Override
        public Exercise loadInBackground() {
            // All columns are requested, and only the row at the first position is turned into an
            // Exercise; the cursor is closed in finally even if fromCursor throws.
            Cursor cursor = getContext().getContentResolver().query(mUri, null, null, null, null);
            try {
                cursor.moveToFirst();
                return Exercise.fromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // Each start triggers a fresh query, since no earlier result is kept.
            forceLoad();
        }

    }

}
