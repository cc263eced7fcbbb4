/*
 * Shows the sets stored for one workout-data row as an editable list, loaded off the main thread
 * by a loader that reloads whenever the provider reports a change under that row's set directory.
 * Weight and reps edits go through a watcher tagged on each text view, which also copies parsed
 * values into the shared SetData objects. Dragging and swipe-to-delete respond only while rows are
 * unlocked from the menu. A drop writes the new order as one batch and a swipe deletes as one
 * batch, and the reload that follows refreshes the list. The note, exercise and add actions all
 * query with the identifier that loadSetData stores, so they need it set first.
 */
package se.zalravia.dumbbell.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.DragSortListFragment;
import se.zalravia.dumbbell.database.Indexer;
import se.zalravia.dumbbell.database.ValuesWatcher;
import se.zalravia.dumbbell.model.SetData;
import se.zalravia.dumbbell.model.SetDataBuilder;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.view.DragSortListView;
import se.zalravia.dumbbell.view.SwipeDismissListViewTouchListener;

public class SetDataFragment extends DragSortListFragment implements LoaderManager.LoaderCallbacks<List<SetData>>, SwipeDismissListViewTouchListener.DismissCallbacks {
	public static final String ARG_WORKOUT_DATA_ID = "workout_data";

	/**
	 * Gates touch handling and the drag grip in each row; it is saved under the "lock" key, where
	 * true means unlocked.
	 */
	private boolean mRowsUnlocked = false;
	private MenuItem mRowItem;

	private SwipeDismissListViewTouchListener mSwipeListener;

	private DragSortListView.DragController mDragController;

	/**
	 * Stays null until loadSetData runs.
	 */
	private String mDataIdent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			mRowsUnlocked = savedInstanceState.getBoolean("lock");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupListView();
		// The list stays hidden until onLoadFinished delivers the first result.
		setListShown(false);

		Bundle args = getArguments();
		if (args != null) {
			// Without arguments nothing loads until a caller invokes loadSetData.
			loadSetData(args.getString(ARG_WORKOUT_DATA_ID));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("lock", mRowsUnlocked);
		super.onSaveInstanceState(outState);
	}

	private void setupListView() {
		setEmptyText(R.string.list_empty_sets);

        mSwipeListener = new SwipeDismissListViewTouchListener(getDragSortListView(), this);
        mDragController = getDragSortListView().getController();

        getDragSortListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touched = false;
				// While locked the listener returns false, so neither drag nor swipe sees the
				// event and the list handles it normally.
				if (mRowsUnlocked) {
	                // Each gesture is disabled while the other is active, so a drag can't turn
	                // into a swipe or the reverse.
	                mSwipeListener.setEnabled(!mDragController.isDragging());
	                mDragController.setEnabled(!mSwipeListener.isSwiping());
	                // The drag controller gets the event first, and the swipe listener only sees
	                // events the drag controller did not consume.
	                touched = mDragController.onTouch(v, event) || mSwipeListener.onTouch(v, event);
                }
                return touched;
            }
        });
        getDragSortListView().setOnScrollListener(mSwipeListener.makeScrollListener());
	}

	public void loadSetData(String workoutDataId) {
		mDataIdent = workoutDataId;
		Bundle bundle = new Bundle();
		bundle.putString(ARG_WORKOUT_DATA_ID, workoutDataId);
		// If loader 0 already exists, initLoader reuses it and ignores this bundle, so the workout
		// id only takes effect when the loader is first created.
		getLoaderManager().initLoader(0, bundle, this);
	}

	@Override
	public Loader<List<SetData>> onCreateLoader(int loaderId, Bundle args) {
		return new AsyncSetDataLoader(getActivity(), args.getString(ARG_WORKOUT_DATA_ID));
	}
	
	@Override
	public void onLoadFinished(Loader<List<SetData>> loader, List<SetData> data) {
		setListShown(true);
		// The first result creates the adapter; later results swap the loader's list into the
		// existing adapter and redraw.
		if (getListAdapter() != null) {
			((SetDataAdapter)getListAdapter()).setItems(data);
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		} else {
			setListAdapter(new SetDataAdapter(getActivity(), data));
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SetData>> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_set_details, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_lock:
			onToggleRowLock();
			break;
		case R.id.menu_add:
			onAddSetData();
			break;
		case R.id.menu_note:
			onViewNote();
			break;
		case R.id.menu_view:
			onViewExercise();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void onViewNote() {
		Cursor c = getActivity().getContentResolver().query(TrainingContract.WorkoutsData.buildWorkoutDataUri(mDataIdent), new String[] {"note_id"}, null, null, null);
		
		try {
			// An empty cursor does nothing; a note_id of 0 is treated as no note yet, so one is
			// created and linked before opening.
			if (c.moveToFirst()) {
				long noteId = c.getLong(0);
				if (noteId != 0) {
					openNote(TrainingContract.Notes.buildNoteUri(String.valueOf(noteId)));
				} else {
					Uri uri = createNoteForData();
					openNote(uri);
				}
			}
		} finally {
			c.close();
		}
	}

	private void openNote(Uri uri) {
		Intent i = new Intent(getActivity(), NoteDialogActivity.class);
		i.setData(uri);
		startActivity(i);
	}

	private Uri createNoteForData() {
		// The empty insert must come first because its returned uri's last segment is the new note
		// id that gets stored in the workout data row.
		Uri uri = getActivity().getContentResolver().insert(TrainingContract.Notes.CONTENT_URI, null);

		ContentValues values = new ContentValues();
		values.put("note_id", uri.getLastPathSegment());
		getActivity().getContentResolver().update(TrainingContract.WorkoutsData.buildWorkoutDataUri(mDataIdent), values, null, null);
		
		return uri;
	}

	private void onViewExercise() {
		Cursor c = getWorkoutDataExercise();
		
		try {
			if (c.moveToFirst()) {
				Intent i = new Intent(getActivity(), ExerciseDetailsActivity.class);
				// Column 0 is _id, from the projection in getWorkoutDataExercise.
				i.setData(TrainingContract.Exercises.buildExerciseUri(String.valueOf(c.getLong(0))));
				startActivity(i);
			}
		} finally {
			c.close();
		}
	}

	private Cursor getWorkoutDataExercise() {
		return getActivity().getContentResolver().query(TrainingContract.WorkoutsData.buildExerciseUri(mDataIdent), new String[] { "_id", "name" }, null, null, null);
	}

	private void onToggleRowLock() {
		mRowsUnlocked = !mRowsUnlocked;
		// Invalidating reruns onPrepareOptionsMenu to swap the title and icon, and notifying the
		// adapter redraws rows so the grips appear or disappear.
		getActivity().invalidateOptionsMenu();
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mRowItem = menu.findItem(R.id.menu_lock);
		if (mRowsUnlocked) {
			mRowItem.setTitle(R.string.menu_unlocked);
			mRowItem.setIcon(R.drawable.ic_action_unlocked);
		} else {
			mRowItem.setTitle(R.string.menu_lock);
			mRowItem.setIcon(R.drawable.ic_action_locked);
		}
	}

	private void onAddSetData() {
		ContentValues values = new ContentValues();
		
		// Before the first load there is no list to copy from, and the tap adds nothing.
		if (getListAdapter() == null) {
			return;
		}
		List<SetData> sets = ((SetDataAdapter)getListAdapter()).getItems();
		
		// For example, if the last set is 60.0 × 8, the new row starts at 60.0 and 8; with an
		// empty list only workout_data_id is sent and the provider sets the other columns.
		if (!sets.isEmpty()) {
			SetData last = sets.get(sets.size() - 1);
			values.put("weight", last.weight);
			values.put("reps", last.reps);
		}
		values.put("workout_data_id", mDataIdent);
		// The new row appears through the loader's content observer, not through the adapter.
		getActivity().getContentResolver().insert(TrainingContract.SetsData.CONTENT_URI, values);
	}

	@Override
	public void onDrop(int from, int to) {
		// Equal positions mean nothing moved.
		if (from != ListView.INVALID_POSITION && to != ListView.INVALID_POSITION && from != to) {
			// getItems returns a copy, so the adapter's list is untouched here and the screen
			// changes only when the provider change triggers a reload.
			List<SetData> sets = ((SetDataAdapter)getListAdapter()).getItems();
			
			SetData set = sets.remove(from);
			// For example, with [A,B,C] and a drop from 0 to 2, the remove gives [B,C] and the add
			// gives [B,C,A].
			sets.add(to, set);
			
			Indexer indexer = new Indexer(TrainingContract.SetsData.CONTENT_URI);
			ArrayList<ContentProviderOperation> operations = indexer.index(sets);
			
			try {
				getActivity().getContentResolver().applyBatch(TrainingContract.CONTENT_AUTHORITY, operations);
			} catch (RemoteException e) {
				e.printStackTrace();
				// On failure the provider is unchanged and no reload restores the list, so the
				// list keeps the order it was in before the drop.
				Toast.makeText(getActivity(), R.string.toast_reorder_failed, Toast.LENGTH_SHORT).show();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.toast_reorder_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean canDismiss(int position) {
		// Every row can be swiped away.
		return true;
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
    	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	SetDataAdapter adapter = (SetDataAdapter) getListAdapter();
    	
		for (int i = 0; i < reverseSortedPositions.length; i++) {
			int position = reverseSortedPositions[i];
			// The id is read before the row is removed. Each removal shifts the rows after it, so
			// positions must come from highest to lowest: [3,1] removes row 3 and then row 1, both
			// correctly.
			String id = String.valueOf(adapter.getItemId(position));
			ContentProviderOperation operation = ContentProviderOperation.newDelete(TrainingContract.SetsData.buildSetDataUri(id)).build();
			operations.add(operation);
			
        	adapter.remove(position);
		}
    	// Rows disappear right away. The batched delete that follows triggers a reload through the
    	// observer.
    	adapter.notifyDataSetChanged();
    	try {
			getActivity().getContentResolver().applyBatch(TrainingContract.CONTENT_AUTHORITY, operations);
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_dismiss_failed, Toast.LENGTH_SHORT).show();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_dismiss_failed, Toast.LENGTH_SHORT).show();
		}
	}

	public static class AsyncSetDataLoader extends AsyncTaskLoader<List<SetData>> {
		/**
		 * ForceLoadContentObserver calls onContentChanged, which starts a fresh load while the
		 * loader is started.
		 */
		private ForceLoadContentObserver mObserver;
		private final String mWorkoutDataId;

		public AsyncSetDataLoader(Context context, String workoutDataId) {
			super(context);
			mWorkoutDataId = workoutDataId;
			
			ContentResolver resolver = context.getContentResolver();
			Uri uri = TrainingContract.WorkoutsData.buildSetDataDirUri(mWorkoutDataId);
			mObserver = new ForceLoadContentObserver();
			// This observes descendant uris as well, so changes to any set under this workout data
			// force a reload. It is unregistered in onAbandon and onReset.
			resolver.registerContentObserver(uri, true, mObserver);
		}
		
		@Override
		public List<SetData> loadInBackground() {
			// Sorting by row_index makes the displayed order match the indices written after a
			// drop.
			Cursor cursor = getContext().getContentResolver().query(TrainingContract.WorkoutsData.buildSetDataDirUri(mWorkoutDataId), null, null, null, "row_index");
			List<SetData> result = new SetDataBuilder().build(cursor);
			cursor.close();
			return result;
		}
		
		@Override
		public void deliverResult(List<SetData> data) {
			// Results that arrive while stopped are dropped instead of being delivered to a
			// stopped fragment.
			if (isStarted()) {
				super.deliverResult(data);
			}
		}
		
		@Override
		protected void onStartLoading() {
			// No result is cached, so each start queries again.
			forceLoad();
		}
		
		@Override
		protected void onAbandon() {
			// The observer was registered in the constructor, so it is unregistered here and in
			// onReset to stop reloads after the loader is done.
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			super.onAbandon();
		}

		@Override
		protected void onReset() {
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			super.onReset();
		}
	}

	/**
	 * Non-static so getView can read the fragment's unlock flag.
	 */
	public class SetDataAdapter extends BaseAdapter {

		private Context mContext;
		private List<SetData> mSets;

		public SetDataAdapter(Context context, List<SetData> sets) {
			mContext = context;
			mSets = sets;
		}

		@Override
		public int getCount() {
			return mSets.size();
		}

		@Override
		public SetData getItem(int position) {
			return mSets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position)._id;
		}
		
		public void remove(int position) {
			mSets.remove(position);
		}
		
		public List<SetData> getItems() {
			// Callers get a copy, so changes to it never reach the adapter; remove and setItems
			// are the only ways to change the adapter's list.
			return new ArrayList<SetData>(mSets);
		}
		
		public void setItems(List<SetData> items) {
			// The adapter keeps the given list by reference, and callers must notify it
			// afterwards.
			mSets = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;

			// A recycled row keeps the watchers stored in its text views' tags.
			if (convertView != null) {
				row = convertView;
			} else {
				row = View.inflate(mContext, R.layout.list_item_set_data, null);
			}
			SetData set = getItem(position);

			TextView weight = (TextView)row.findViewById(android.R.id.text1);
			// Pausing first keeps setText from being treated as a user edit. For example, a row
			// recycled from set 5 to set 9 is paused, gets set 9's weight and is then pointed at
			// set 9's uri and resumed.
			pauseWatcher(weight);
			weight.setText(String.valueOf(set.weight));
			registerWatcher(set, weight, "weight");

			TextView reps = (TextView)row.findViewById(android.R.id.text2);
			pauseWatcher(reps);
			reps.setText(String.valueOf(set.reps));
			registerWatcher(set, reps, "reps");

			View grip = row.findViewById(R.id.dragGrip);
			grip.setVisibility(mRowsUnlocked?View.VISIBLE:View.GONE);
			return row;
		}

		private void pauseWatcher(TextView view) {
			ValuesWatcher watcher = (ValuesWatcher)view.getTag();
			if (watcher != null) {
				watcher.setPaused(true);
			}
		}

		private void registerWatcher(SetData set, TextView view, String field) {
			// The tag is either null or a watcher that this method stored, so the cast holds.
			SetWatcher watcher = (SetWatcher)view.getTag();
			Uri uri = TrainingContract.SetsData.buildSetDataUri(String.valueOf(set._id));
			if (watcher == null) {
				// On first bind the text was already set before the listener is attached, so the
				// initial value never reaches the watcher.
				watcher = new SetWatcher(mContext, uri, field, set);
				view.addTextChangedListener(watcher);
				view.setTag(watcher);
			} else {
				watcher.mData = set;
				watcher.setUri(uri);
				watcher.setPaused(false);
			}
		}

        public class SetWatcher extends ValuesWatcher {
        	/**
        	 * The adapter reassigns this field directly when a recycled row is rebound to another
        	 * set.
        	 */
        	private SetData mData;

			public SetWatcher(Context context, Uri uri, String field, SetData set) {
				super(context, uri, field);
				mData = set;
			}

			@Override
			public void onUpdateValue(Editable s) {
				super.onUpdateValue(s);
				String value = s.toString();
				// Empty text, such as a field being cleared before retyping, leaves the in-memory
				// set unchanged.
				if (value.length() == 0) {
					return;
				}
				// Updating the shared SetData keeps the in-memory list current, so onAddSetData
				// copies the edited values.
				// Text that is not a number yet, such as a lone ".", leaves the set as it was.
				try {
					// getColumn is the field name given at construction, so each watcher updates
					// only its own value.
					if (TextUtils.equals(getColumn(), "weight")) {
						mData.weight = Double.valueOf(value);
					} else if (TextUtils.equals(getColumn(), "reps")) {
						mData.reps = Integer.valueOf(value);
					}
				} catch (NumberFormatException e) {
					return;
				}
			}
        }
    }
}
