/*
 * Shows exercises whose name contains the search query by reusing the exercise list fragment with
 * arguments built from the search intent. It opens the details screen for the chosen exercise. A
 * workout id from the search's app data, if present, is passed on to that screen.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.provider.TrainingContract;

public class SearchActivity extends FragmentActivity implements ExerciseListFragment.OnExerciseSelectedListener {

	private ExerciseListFragment mListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		mListFragment = (ExerciseListFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);

		String query = getIntent().getStringExtra(SearchManager.QUERY);

		Bundle args = new Bundle();
		args.putParcelable("uri", TrainingContract.Exercises.CONTENT_URI);
		// The query is bound as a selection argument rather than spliced into the SQL. It is
		// wrapped in % so LIKE matches it anywhere in the name, e.g. "bench" matches "Incline
		// bench press".
		args.putString("selection", "name LIKE ?");
		args.putStringArray("selection_args", new String[] { "%" + query + "%" });
		// Delete actions are hidden in search results.
		args.putBoolean("hide_delete", true);
		mListFragment.setExerciseArguments(args);
	}

	@Override
	public void onExerciseSelected(Uri uri) {
		Intent details = new Intent(this, ExerciseDetailsActivity.class);
		details.setData(uri);
		fillInExtra(details);
		startActivity(details);
		overridePendingTransition(0, 0);
	}

	private void fillInExtra(Intent details) {
		// workout_id is forwarded only when the caller supplied it, in the search's app data.
		// This lets the details screen tell "no workout" apart from an id of -1.
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (appData != null && appData.containsKey("workout_id")) {
			details.putExtra("workout_id", appData.getLong("workout_id", -1));
		}
	}
}
