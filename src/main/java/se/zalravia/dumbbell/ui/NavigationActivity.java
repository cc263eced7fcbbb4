/*
 * Builds a dropdown navigation menu that opens from the action bar's home icon and also tracks
 * today's workouts. A loader fetches today's workouts into the adapter. The adapter draws the
 * fixed navigation options, a date header and a last row that reflects how many workouts exist
 * today. A click on a row comes back through the popup to onNavigationItemSelected. That method
 * either starts another screen or, for the last row, opens today's workout, asks which one to
 * open, or offers to create one. The selection and creation dialogs both end in onLoadWorkout.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.BillingActivity;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.WorkoutsLoader;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.widget.OnWorkoutSelectedListener;

public class NavigationActivity extends BillingActivity implements LoaderManager.LoaderCallbacks<List<Workout>>,
		CreateWorkoutDialogFragment.OnWorkoutCreatedListener, OnWorkoutSelectedListener {

	/**
	 * Shared by the popup, which displays it, and the loader callback, which feeds it today's
	 * workouts. It is created in onCreate before the loader is started, so onLoadFinished finds it
	 * in place.
	 */
	private NavigationOptionsAdapter mNavigationAdapter;
	private ListPopupWindow mNavigationPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keeps the device display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayUseLogoEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);

		// The home icon view is stretched to the full bar height with no vertical margins, so its
		// pressed background covers the whole bar. It also serves as the popup's anchor.
		View home = findViewById(android.R.id.home);
		home.setBackgroundResource(R.drawable.ab_selector_background_holo);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
		lp.bottomMargin = 0;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.topMargin = 0;
		home.setLayoutParams(lp);

		mNavigationPopup = new NavigationDropdownPopup(this);
		// The same adapter instance is stored in the field and attached to the popup in one
		// statement.
		mNavigationPopup.setAdapter(mNavigationAdapter = new NavigationOptionsAdapter());
		setAnchorView(home);

		// Loader 0 loads today's workouts. Results arrive in onLoadFinished, which can be after
		// the popup has already been shown with the empty initial list.
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Makes the given view both the tap target that opens the popup and the view the popup is
	 * positioned against.
	 */
	public void setAnchorView(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNavigationPopup.show();
			}

		});
		mNavigationPopup.setAnchorView(view);
	}

	/**
	 * With three options the adapter has 3 + 2 = 5 rows. Positions 0 to 2 map to options and
	 * position 4 is the today row. Position 3 is the date header, which the adapter marks as
	 * disabled.
	 */
	public void onNavigationItemSelected(int position) {
		if (position == mNavigationAdapter.getCount() - 1) {
			List<Workout> todaysWorkouts = mNavigationAdapter.getTodaysWorkouts();

			// One workout today opens directly, several open a picker for today, and none offers
			// to create one. The list comes from the adapter, so it is the last loader result.
			if (todaysWorkouts.size() == 1) {
				onLoadWorkout(TrainingContract.Workouts.buildWorkoutUri(String.valueOf(todaysWorkouts.get(0)._id)));
			} else if (todaysWorkouts.size() > 1) {
				SelectWorkoutDialog.newInstance(TimeUtil.getToday()).show(getSupportFragmentManager(), "dialog");
			} else {
				CreateWorkoutDialogFragment.newInstance(TimeUtil.getToday()).show(getSupportFragmentManager(),
						"dialog");
			}
		} else {
			NavigationOption option = mNavigationAdapter.getItem(position);
			startActivity(option.getClickIntent());
			// Zero for both resources turns off the activity transition animation.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onWorkoutSelected(Workout workout) {
		onLoadWorkout(TrainingContract.Workouts.buildWorkoutUri(String.valueOf(workout._id)));
	}

	@Override
	public void onWorkoutCreated(Uri workout) {
		onLoadWorkout(workout);
	}

	protected void onLoadWorkout(Uri uri) {
		Intent workout = new Intent(this, WorkoutDetailActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a detail screen already in the task and drops anything
		// above it, instead of stacking a second copy. The data URI selects the workout to show.
		workout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		workout.setData(uri);
		startActivity(workout);
	}

	@Override
	public Loader<List<Workout>> onCreateLoader(int id, Bundle args) {
		// Queries workouts on today's date, taken when the loader is created.
		return new WorkoutsLoader(this, TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.getToday()));
	}

	@Override
	public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> workouts) {
		// Replacing the list and notifying the adapter redraws the last row with the new count or
		// the create-workout entry.
		mNavigationAdapter.setTodaysWorkouts(workouts);
	}

	@Override
	public void onLoaderReset(Loader<List<Workout>> loader) {
	}

	private final class WorkoutsNavigationOption implements NavigationOption {

		@Override
		public int getTitleResource() {
			return R.string.nav_workouts;
		}

		@Override
		public Intent getClickIntent() {
			Intent calendar = new Intent(NavigationActivity.this, WorkoutsActivity.class);
			calendar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return calendar;
		}

		@Override
		public int getIconResource() {
			return R.drawable.ic_menu_workouts;
		}
	}

	/**
	 * Each option supplies a title, an icon and the intent started when its row is clicked. Every
	 * implementation here starts its screen with CLEAR_TOP and SINGLE_TOP.
	 */
	private interface NavigationOption {

		int getTitleResource();

		int getIconResource();

		Intent getClickIntent();

	}

	private final class ExerciseNavigationOption implements NavigationOption {

		@Override
		public int getTitleResource() {
			return R.string.nav_exercises;
		}

		@Override
		public Intent getClickIntent() {
			Intent browse = new Intent(NavigationActivity.this, BrowseExercisesActivity.class);
			browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return browse;
		}

		@Override
		public int getIconResource() {
			return R.drawable.ic_menu_exercises;
		}
	}

	private final class DistributionNavigationOption implements NavigationOption {

		@Override
		public int getTitleResource() {
			return R.string.menu_distribution;
		}

		@Override
		public int getIconResource() {
			return R.drawable.ic_menu_distribution;
		}

		@Override
		public Intent getClickIntent() {
			Intent distribution = new Intent(NavigationActivity.this, DistributionActivity.class);
			distribution.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return distribution;
		}
	}

	private final class NavigationOptionsAdapter extends BaseAdapter {

		// Empty until the loader delivers, as the today row shows.
		private List<Workout> mWorkouts = new ArrayList<Workout>();
		/**
		 * This order fixes the row order and the positions that onNavigationItemSelected maps back
		 * through getItem. Adding an option moves the header and today rows down by one.
		 */
		private NavigationOption[] options = { new WorkoutsNavigationOption(), new ExerciseNavigationOption(),
				new DistributionNavigationOption() };

		/**
		 * Set once in the constructor, so the header shows the date on which the adapter was
		 * created.
		 */
		private Time mToday = new Time();

		public NavigationOptionsAdapter() {
			mToday.setToNow();
		}

		public List<Workout> getTodaysWorkouts() {
			return mWorkouts;
		}

		public void setTodaysWorkouts(List<Workout> workouts) {
			mWorkouts = workouts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Two rows follow the options: the date header and the today row.
			return options.length + 2;
		}

		@Override
		public NavigationOption getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;

			// Positions past the options are the header and today rows, which use their own
			// layouts.
			if (position >= options.length) {
				row = getSpecialView(position);

			} else {

				row = View.inflate(NavigationActivity.this, R.layout.list_item_nav, null);

				NavigationOption option = getItem(position);

				TextView text = (TextView) row.findViewById(android.R.id.text1);
				text.setText(option.getTitleResource());
				text.setCompoundDrawablesWithIntrinsicBounds(option.getIconResource(), 0, 0, 0);
			}
			return row;
		}

		public View getSpecialView(int position) {
			View row;
			// position == options.length is the header. The only other special position is the
			// last row, which depends on whether any workouts were loaded.
			if (position == options.length) {
				row = View.inflate(NavigationActivity.this, R.layout.list_item_nav_today_header, null);
				TextView title = (TextView) row.findViewById(android.R.id.title);
				title.setText(TimeUtil.getDateString(NavigationActivity.this, mToday.toMillis(false)));
			} else if (mWorkouts == null || mWorkouts.size() == 0) {
				row = View.inflate(NavigationActivity.this, R.layout.list_item_nav, null);
				TextView text = (TextView) row.findViewById(android.R.id.text1);
				text.setText(R.string.nav_special_new_workout);
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_new, 0, 0, 0);
			} else {
				row = View.inflate(NavigationActivity.this, R.layout.list_item_nav_today_workout, null);
				TextView count = (TextView) row.findViewById(android.R.id.text1);
				count.setText(String.valueOf(mWorkouts.size()));
				TextView text = (TextView) row.findViewById(android.R.id.text2);
				// With exactly one workout its title is shown; with more, the count appears beside
				// a generic label.
				text.setText(mWorkouts.size() == 1 ? mWorkouts.get(0).title : getString(R.string.nav_workouts));
			}
			return row;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the date header is disabled, so it cannot be clicked.
			return position != options.length;
		}

	}

	private final class NavigationDropdownPopup extends ListPopupWindow implements AdapterView.OnItemClickListener {

		public NavigationDropdownPopup(Context context) {
			super(context);
			// Modal, so the popup takes all input and a touch outside it dismisses it. Each click
			// is routed to onNavigationItemSelected before the popup closes.
			setModal(true);
			setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
			setOnItemClickListener(this);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onNavigationItemSelected(position);
			dismiss();
		}

		@Override
		public void show() {
			// Uses a fixed width from resources rather than sizing to the content.
			setWidth(getResources().getDimensionPixelSize(R.dimen.nav_dropdown_width));
			setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
			super.show();
			// The popup's list view exists only while it is showing, so choice mode can be set
			// only after super.show().
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		}
	}
}
