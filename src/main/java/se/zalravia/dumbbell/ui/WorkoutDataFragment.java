/*
 * Shows the exercises (workout data rows) of one workout as a reorderable list, each row with its
 * sets, and writes user edits back through the content provider. The nested loader queries the
 * rows and then each row's sets, and reloads whenever anything under the workout's URI changes.
 * With the lock menu item, the user can unlock rows; dragging then rewrites row indexes in one
 * batch, and swiping deletes rows in one batch. Taps and context menu actions go to the hosting
 * activity or open history and statistics screens. loadWorkout must be called before any data
 * appears.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.DragSortListFragment;
import se.zalravia.dumbbell.database.Indexer;
import se.zalravia.dumbbell.model.SetDataBuilder;
import se.zalravia.dumbbell.model.WorkoutData;
import se.zalravia.dumbbell.model.WorkoutDataBuilder;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.view.DragSortListView;
import se.zalravia.dumbbell.view.SwipeDismissListViewTouchListener;
import se.zalravia.dumbbell.widget.WorkoutDataAdapter;

public class WorkoutDataFragment extends DragSortListFragment implements
		LoaderManager.LoaderCallbacks<List<WorkoutData>>, AdapterView.OnItemClickListener,
		SwipeDismissListViewTouchListener.DismissCallbacks {

	public static final String ARG_WORKOUT_ID = "workout_id";
	/**
	 * Shared by the touch listener, the options menu and the adapter's drag grip; while false,
	 * every touch on the list is left to normal list handling.
	 */
	private boolean mRowsUnlocked = false;
	private DragSortListView.DragController mDragController;
	private SwipeDismissListViewTouchListener mSwipeListener;
	private MenuItem mRowItem;

	/**
	 * Loads a workout's rows in row_index order and fills each row's setData from a second query,
	 * also in row_index order. One workout with five rows therefore costs six queries.
	 */
	public static class AsyncWorkoutDataLoader extends
			AsyncTaskLoader<List<WorkoutData>> {

		private final String mWorkoutId;

		/**
		 * Registered with notifyForDescendants set to true, so a change to any URI below the
		 * workout URI triggers a fresh load while the loader is started.
		 */
		private Loader<List<WorkoutData>>.ForceLoadContentObserver mObserver;

		public AsyncWorkoutDataLoader(Context context, String workoutId) {
			super(context);
			mWorkoutId = workoutId;
			ContentResolver resolver = context.getContentResolver();
			Uri workoutUri = TrainingContract.Workouts.buildWorkoutUri(workoutId);
			mObserver = new ForceLoadContentObserver();
			// Registered in the constructor, so the observer is live from creation until onAbandon
			// or onReset unregisters it.
			resolver.registerContentObserver(workoutUri, true, mObserver);
		}

		@Override
		public List<WorkoutData> loadInBackground() {
			Cursor cursorData = getContext()
					.getContentResolver()
					.query(TrainingContract.Workouts.buildWorkoutDataDirUri(mWorkoutId), null,
							null, null, "row_index");
			List<WorkoutData> workoutData = new WorkoutDataBuilder()
					.build(cursorData);

			SetDataBuilder setBuilder = new SetDataBuilder();
			// Each row's sets are read with that row's _id, and the set cursor is closed before
			// the next row is processed.
			for (WorkoutData data : workoutData) {

				Cursor setCursor = getContext().getContentResolver().query(
						TrainingContract.WorkoutsData.buildSetDataDirUri(String.valueOf(data._id)), null,
						null, null, "row_index");
				data.setData = setBuilder.build(setCursor);
				setCursor.close();
			}
			cursorData.close();

			return workoutData;
		}

		@Override
		protected void onStartLoading() {
			// Nothing is cached, so every start runs the full query again.
			forceLoad();
		}

		@Override
		protected void onAbandon() {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			super.onAbandon();
		}

		@Override
		protected void onReset() {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			super.onReset();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking here, before any click can arrive, is what makes the unchecked cast in
		// onItemClick hold.
		if (!(activity instanceof WorkoutDataSelectedListener)) {
			throw new ClassCastException(
					"Activity must implement WorkoutDataSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The drag controller and swipe listener are fed only by the touch listener below, so both
		// stay inactive until rows are unlocked.
		mSwipeListener = new SwipeDismissListViewTouchListener(getDragSortListView(), this);
		mDragController = getDragSortListView().getController();
		getDragSortListView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (mRowsUnlocked) {
					// Dragging and swiping exclude each other
					mSwipeListener
							.setEnabled(!mDragController.isDragging());
					mDragController.setEnabled(!mSwipeListener.isSwiping());	
					handled = mDragController.onTouch(v,event) || mSwipeListener.onTouch(v, event);
				}
				// Returning false while locked lets the ListView handle clicks, long presses and
				// scrolling normally.
				return handled;
			}
		});
				
		getDragSortListView().setOnItemClickListener(this);
		getDragSortListView().setDrawSelectorOnTop(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getDragSortListView());
		setEmptyText(getString(R.string.list_empty_workout));
		// Shows the progress indicator until onLoadFinished first delivers data.
		setListShown(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_menu_workout_details, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs again after invalidateOptionsMenu in onToggleRowLock, so the title and icon always
		// follow the current mRowsUnlocked value.
		mRowItem = menu.findItem(R.id.menu_lock);
		if (mRowsUnlocked) {
			mRowItem.setTitle(R.string.menu_unlocked);
			mRowItem.setIcon(R.drawable.ic_action_unlocked);
		} else {
			mRowItem.setTitle(R.string.menu_lock);
			mRowItem.setIcon(R.drawable.ic_action_locked);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_lock:
			onToggleRowLock();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.context_workout, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// This is the adapter position of the long-pressed row; the handlers below use it to look
		// up the row in the adapter.
		int sortedPosition = info.position;

		switch (item.getItemId()) {
		case R.id.menu_history:

			onViewHistory(sortedPosition);
			break;
		case R.id.menu_statistics:
			onViewStatistics(sortedPosition);
			break;
		case R.id.menu_delete:
			onDeleteWorkoutData(sortedPosition);
			break;

		default:
			break;
		}
		// Returns true even for unmatched ids, so no other fragment gets the selection.
		return true;
	}

	private void onViewStatistics(int sortedPosition) {
		WorkoutData data = (WorkoutData) getListAdapter().getItem(
				sortedPosition);
		long exerciseId = data.exercise.id;
		String exerciseName = data.exercise.name;

		Intent statistics = new Intent(getActivity(), StatisticsActivity.class);
		// The exercise is passed as a URI in the intent data, while onViewHistory passes the id as
		// a long extra.
		statistics.setData(TrainingContract.Exercises.buildExerciseUri(String.valueOf(exerciseId)));
		statistics.putExtra(Intent.EXTRA_TITLE, exerciseName);
		startActivity(statistics);
	}

	private void onToggleRowLock() {
		mRowsUnlocked = !mRowsUnlocked;
		// The lock flag, the menu and the adapter grip are updated together, so the visible grip
		// matches whether touches reach the drag controller.
		getActivity().invalidateOptionsMenu();
		((WorkoutDataAdapter) getListAdapter()).setDragGripEnabled(mRowsUnlocked);
	}

	private void onViewHistory(int sortedPosition) {
		WorkoutData data = (WorkoutData) getListAdapter().getItem(
				sortedPosition);
		long exerciseId = data.exercise.id;
		String exerciseName = data.exercise.name;

		Intent history = new Intent(getActivity(), ExerciseHistoryActivity.class);
		history.putExtra(Intent.EXTRA_TITLE, exerciseName);
		history.putExtra("exercise_id",
				exerciseId);
		startActivity(history);
	}

	private void onDeleteWorkoutData(int sortedPosition) {
		WorkoutData selected = (WorkoutData) getListAdapter().getItem(
				sortedPosition);
		Uri deleteWorkoutDataUri = TrainingContract.WorkoutsData
				.buildWorkoutDataUri(String.valueOf(selected._id));
		// Only the provider row is deleted here; the list refreshes when the loader's observer
		// sees the change.
		getActivity().getContentResolver().delete(
				deleteWorkoutDataUri, null, null);
	}

	public void loadWorkout(String workoutId) {
		Bundle arguments = new Bundle();
		arguments.putString(ARG_WORKOUT_ID, workoutId);
		// Loader id 0 is used on every call, so once the loader exists, a later call reuses it and
		// keeps the workout id it was first created with.
		getLoaderManager().initLoader(0, arguments, this);
	}

	@Override
	public Loader<List<WorkoutData>> onCreateLoader(int id, Bundle args) {
		return new AsyncWorkoutDataLoader(getActivity(),
				args.getString(ARG_WORKOUT_ID));
	}

	@Override
	public void onLoadFinished(Loader<List<WorkoutData>> loader,
			List<WorkoutData> data) {
		setListShown(true);
		// The first result creates the adapter, and later reloads replace its data in place so the
		// list keeps its position.
		if (getListAdapter() != null) {
			WorkoutDataAdapter adapter = (WorkoutDataAdapter) getListAdapter();
			adapter.setData(data);
			adapter.notifyDataSetChanged();
		} else {
			setListAdapter(new WorkoutDataAdapter(getActivity(), data));
		}
	}

	@Override
	public void onLoaderReset(Loader<List<WorkoutData>> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		WorkoutDataSelectedListener activity = (WorkoutDataSelectedListener) getActivity();
		activity.onWorkoutDataSelected((WorkoutData) parent.getItemAtPosition(position));
	}

	@Override
	public void onDrop(int from, int to) {
		// Dropping a row where it started needs no write.
		if (from != AdapterView.INVALID_POSITION && to != AdapterView.INVALID_POSITION && from != to) {
			// The adapter's own list is reordered, so the new order shows before the provider
			// write finishes.
			List<WorkoutData> data = ((WorkoutDataAdapter) getListAdapter()).getData();
			WorkoutData moved = data.remove(from);
			data.add(to, moved);
			Indexer indexer = new Indexer(
					TrainingContract.WorkoutsData.CONTENT_URI);
			ArrayList<ContentProviderOperation> reindexOperations = indexer.index(data);
			try {
				getActivity().getContentResolver()
						.applyBatch(TrainingContract.CONTENT_AUTHORITY,
								reindexOperations);
			} catch (RemoteException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(),R.string.toast_reorder_failed,Toast.LENGTH_SHORT).show();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(),R.string.toast_reorder_failed,Toast.LENGTH_SHORT).show();
			}
		}
	}

	public interface WorkoutDataSelectedListener {
		public void onWorkoutDataSelected(WorkoutData workoutData);
	}

	@Override
	public boolean canDismiss(int position) {
		// Every row can be swiped away while rows are unlocked.
		return true;
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<ContentProviderOperation>();
		WorkoutDataAdapter adapter = (WorkoutDataAdapter) getListAdapter();
		// Removing from the highest position down keeps the lower positions in the array valid;
		// this depends on the positions arriving in descending order.
		for (int i = 0; i < reverseSortedPositions.length; i++) {
			int pos = reverseSortedPositions[i];
			// The adapter item id is read before remove(pos), because after removal that position
			// refers to another row.
			String deleteId = String.valueOf(adapter.getItemId(pos));
			deleteOperations.add(ContentProviderOperation
					.newDelete(TrainingContract.WorkoutsData.buildWorkoutDataUri(deleteId))
					.build());
			adapter.remove(pos);
		}
		adapter.notifyDataSetChanged();

		// All deletes go to the provider as one batch after the rows have already left the
		// adapter.
		try {
			getActivity().getContentResolver()
					.applyBatch(TrainingContract.CONTENT_AUTHORITY,
							deleteOperations);
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_dismiss_failed, Toast.LENGTH_SHORT).show();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_dismiss_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
