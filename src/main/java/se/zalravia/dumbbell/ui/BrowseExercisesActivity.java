/*
 * Shows the exercise catalogue with one pager page per name in the exercise_groups string array.
 * Each page lists the exercises of that category. A selected exercise opens its details, and a
 * search is started, each carrying the workout id when this activity was started with one. A
 * confirmed dialog deletes the exercise with the given id.
 */
package se.zalravia.dumbbell.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ConfirmationDialogFragment;
import se.zalravia.dumbbell.provider.TrainingContract;

/**
 * The exercise catalogue, one page per category. Started with a "workout_id" extra, the details
 * it opens add to that workout.
 */
public class BrowseExercisesActivity extends NavigationActivity implements
		ExerciseListFragment.OnExerciseSelectedListener, ConfirmationDialogFragment.OnConfirmationListener {

	/**
	 * Used both as an intent extra and as the key in the search's app data.
	 */
	public static final String EXTRA_WORKOUT_ID = "workout_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);
		// The adapter takes its page count, its titles and the category of each page from this
		// array.
		final String[] categories = getResources().getStringArray(R.array.exercise_groups);
		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ExerciseListFragment.newInstance(TrainingContract.Exercises
						.buildExerciseCategoryDirUri(categories[position]));
			}

			@Override
			public int getCount() {
				return categories.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return categories[position];
			}
		});
	}

	@Override
	public void onExerciseSelected(Uri exercise) {
		final Intent details = new Intent(this, ExerciseDetailsActivity.class);
		details.setData(exercise);
		// The id is passed on only when it was given, so the details screen can tell browsing
		// apart from adding to a workout; the -1 default is never used, since hasExtra was checked
		// first.
		if (getIntent().hasExtra(EXTRA_WORKOUT_ID)) {
			details.putExtra(EXTRA_WORKOUT_ID, getIntent().getLongExtra(EXTRA_WORKOUT_ID, -1));
		}
		startActivity(details);
	}

	@Override
	public void onConfirmed(long id) {
		// The exercise URI is built from the id as a string.
		getContentResolver().delete(TrainingContract.Exercises.buildExerciseUri(String.valueOf(id)),
				null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browse_exercises, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			// Goes through onSearchRequested so the search carries the workout id.
			return onSearchRequested();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = null;
		if (getIntent().hasExtra(EXTRA_WORKOUT_ID)) {
			appData = new Bundle();
			appData.putLong(EXTRA_WORKOUT_ID, getIntent().getLongExtra(EXTRA_WORKOUT_ID, -1));
		}
		// No initial query and no preselected text, with the app data; the final false asks for
		// this app's search rather than a global one.
		startSearch(null, false, appData, false);
		return true;
	}
}
