/*
 * Lists exercises sorted by name, taking the content URI and an optional selection from a Bundle,
 * and routes taps and context-menu actions. A tap builds the exercise URI and passes it to the
 * host activity, which must implement OnExerciseSelectedListener. The context menu opens the
 * history or statistics activity, or asks for confirmation before a delete. Loading starts either
 * from the fragment arguments in onActivityCreated or later through setExerciseArguments, and both
 * use loader id 0.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.ConfirmationDialogFragment;
import se.zalravia.dumbbell.provider.TrainingContract;

public class ExerciseListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	/**
	 * Set when setExerciseArguments gets a bundle containing the "hide_delete" key, whatever its
	 * value; nothing here resets it to false.
	 */
	private boolean mShouldHideDelete = false;

	/**
	 * Bundle keys read by onCreateLoader: the content URI is required, while the selection and its
	 * arguments may be absent.
	 */
	public static final String BUNDLE_EXERCISE_URI = "uri";
	public static final String BUNDLE_EXERCISE_SELECTION = "selection";
	public static final String BUNDLE_EXERCISE_SELECTION_ARGS = "selection_args";
	
	public interface OnExerciseSelectedListener {
		public void onExerciseSelected(Uri exercise);
	}
	
	public static ExerciseListFragment newInstance(Uri loaderUri) {
		final Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_EXERCISE_URI, loaderUri);

		final ExerciseListFragment f = new ExerciseListFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking at attach time fails at once, instead of at the first tap where the activity is
		// cast.
		if (!(activity instanceof OnExerciseSelectedListener)) {
			throw new ClassCastException("Parent Activity must implement OnExerciseSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(true);
		getListView().setOnItemClickListener(this);

		setListShown(false);
		setEmptyText(getString(R.string.list_empty_exercises));

		registerForContextMenu(getListView());

		// Without arguments nothing loads until setExerciseArguments is called.
		if (getArguments() != null) {
			getLoaderManager().initLoader(0, getArguments(), this);
		}
	}
	
	public void setExerciseArguments(Bundle args) {
		if (args.containsKey("hide_delete")) {
			mShouldHideDelete = true;
		}
		// If loader 0 already exists, initLoader keeps it and these arguments are not used; only
		// the hide_delete flag takes effect.
		getLoaderManager().initLoader(0, args, this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.context_browse_exercises, menu);
		
		if (mShouldHideDelete) {
			// This branch runs only when the flag is true, so the delete item is always hidden
			// here.
			menu.findItem(R.id.menu_delete).setVisible(!mShouldHideDelete);
		} else {
			// The row under the long-press decides whether delete applies.
			final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			final Cursor c = (Cursor) getListAdapter().getItem(position);
			final String category = c.getString(c.getColumnIndex("category"));
			
			// Only enable the delete option if exercise is a personal one.
			menu.findItem(R.id.menu_delete).setEnabled(TextUtils.equals(category, getString(R.string.exercise_group_personal)));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks are offered to fragments in turn until one returns true;
		// returning false while not visible to the user lets the visible fragment handle the item.
		if (!getUserVisibleHint()) {
			return false;
		}
		
		final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
			case R.id.menu_history:
				onViewHistory(position);
				return true;
				
			case R.id.menu_statistics:
				onViewStatistics(position);
				return true;

			case R.id.menu_delete:
				onDeleteExercises(position);
				return true;
		}

		return false;
	}
	
	private void onViewStatistics(int position) {
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		final long id = c.getLong(c.getColumnIndex("_id"));
		final String title = c.getString(c.getColumnIndex("name"));

		final Intent statisticsIntent = new Intent(getActivity(), StatisticsActivity.class);
		// Statistics receives the exercise as data URI, while history receives the raw id as an
		// extra.
		statisticsIntent.setData(TrainingContract.Exercises.buildExerciseUri(String.valueOf(id)));
		statisticsIntent.putExtra(Intent.EXTRA_TITLE, title);
		startActivity(statisticsIntent);
	}

	private void onViewHistory(int position) {
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		final long id = c.getLong(c.getColumnIndex("_id"));
		final String title = c.getString(c.getColumnIndex("name"));
		
		final Intent historyIntent = new Intent(getActivity(), ExerciseHistoryActivity.class);
		historyIntent.putExtra(Intent.EXTRA_TITLE, title);
		historyIntent.putExtra(ExerciseHistoryActivity.EXTRA_EXERCISE_ID, id);
		startActivity(historyIntent);
	}

	private void onDeleteExercises(int position) {
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		final long id = c.getLong(c.getColumnIndex("_id"));
		
		// The exercise id travels with the dialog so the confirmation knows which row to delete.
		ConfirmationDialogFragment.createDialog(android.R.string.dialog_alert_title, R.string.dialog_alert_exercise_delete_message, id)
				.show(getFragmentManager(), "dialog");
	}

	/**
	 * A missing selection key gives null from getString, so the query is then unfiltered.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(
				getActivity(), 
				(Uri) args.getParcelable(BUNDLE_EXERCISE_URI),
				new String[] { 
						"_id",
						"name",
						"category" },
				args.getString(BUNDLE_EXERCISE_SELECTION),
				args.getStringArray(BUNDLE_EXERCISE_SELECTION_ARGS),
				"name");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setListShown(true);
		setListAdapter(new ExerciseAdapter(getActivity(), cursor));
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		// The id is read as a string because buildExerciseUri takes a string.
		final String exerciseId = c.getString(c.getColumnIndex("_id"));

		final Uri exerciseDataUri = TrainingContract.Exercises.buildExerciseUri(exerciseId);
		((OnExerciseSelectedListener) getActivity()).onExerciseSelected(exerciseDataUri);
	}
	
	/**
	 * Binds only the name column of each exercise row into a list_item_browse view.
	 */
	private final static class ExerciseAdapter extends CursorAdapter {

		public ExerciseAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final TextView name = (TextView) view.findViewById(android.R.id.text1);
			name.setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates with the adapter's stored context rather than the parameter.
			return View.inflate(mContext, R.layout.list_item_browse, null);
		}
	}
}
