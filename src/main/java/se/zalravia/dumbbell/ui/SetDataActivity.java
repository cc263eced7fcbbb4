/*
 * Shows set data for a workout. The launching intent provides the screen title and a workout data
 * string, which is passed to the fragment declared in the layout. The up button acts like back,
 * returning to whichever screen started this one.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import se.zalravia.dumbbell.R;

public final class SetDataActivity extends FragmentActivity {

	private SetDataFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sets);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		Intent intent = getIntent();

		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		setTitle(title);

		// The fragment is declared in the layout, so it exists once setContentView returns.
		mFragment = (SetDataFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		mFragment.loadSetData(intent.getStringExtra("workout_data"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
