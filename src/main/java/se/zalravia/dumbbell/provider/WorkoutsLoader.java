/*
 * Loads the workouts at one URI on a background thread and builds a list of Workout objects from
 * the cursor. An observer registered at construction forces a reload when that exact URI is
 * notified, and it is unregistered when the loader is abandoned or reset. Each start forces a
 * fresh load, and results are delivered only while the loader is started.
 */
package se.zalravia.dumbbell.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.List;

import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.model.WorkoutBuilder;

public class WorkoutsLoader extends AsyncTaskLoader<List<Workout>> {
	private Uri mUri;
	private ContentObserver mForceObserver;

	public WorkoutsLoader(final Context context, final Uri workout) {
		super(context);
		mUri = workout;
		mForceObserver = new Loader.ForceLoadContentObserver();
		context.getContentResolver().registerContentObserver(mUri, false,
		        mForceObserver);
	}

	@Override
	public List<Workout> loadInBackground() {
		// Rows are ordered by the date column, and the cursor is closed even if building the list
		// throws.
		final Cursor c = getContext().getContentResolver().query(mUri, null,
		        null, null, "date");
		final WorkoutBuilder workoutBuilder = new WorkoutBuilder();

		try {
			return workoutBuilder.build(c);
		}
		finally {
			c.close();
		}
	}

	@Override
	public void deliverResult(final List<Workout> data) {
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onAbandon() {
		super.onAbandon();

		// Stop watching the uri for changes.
		getContext().getContentResolver().unregisterContentObserver(
		        mForceObserver);
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Stop watching the uri for changes.
		getContext().getContentResolver().unregisterContentObserver(
		        mForceObserver);
	}
}
