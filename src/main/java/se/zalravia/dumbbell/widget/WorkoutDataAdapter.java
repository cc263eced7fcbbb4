/*
 * Supplies list rows for a list of WorkoutData, each row showing how many sets the entry has and
 * its exercise name. It holds the caller's list by reference, so changes made through setData or
 * remove act on that list. A flag, switched by setDragGripEnabled, decides whether every row shows
 * or hides its drag grip view.
 */
package se.zalravia.dumbbell.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.model.WorkoutData;

public class WorkoutDataAdapter extends BaseAdapter {
	protected final Context mContext;
	private List<WorkoutData> mData;
	private boolean mDisplayDragGrip = false;

	public WorkoutDataAdapter(Context ctx, List<WorkoutData> data) {
		mContext = ctx;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public WorkoutData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids come from the model's own _id, not from the row position.
		return mData.get(position)._id;
	}

	public List<WorkoutData> getData() {
		// Returns a new ArrayList, so changes to the result leave the adapter's list alone; the
		// WorkoutData objects themselves are shared.
		return new ArrayList<WorkoutData>(mData);
	}

	public void setData(List<WorkoutData> data) {
		// Only swaps the reference and does not call notifyDataSetChanged.
		mData = data;
	}
	
	public void remove(int position) {
		// Removes from the shared list in place and does not notify.
		mData.remove(position);
	}

	public void setDragGripEnabled(boolean enabled) {
		mDisplayDragGrip = enabled;
		// Notifying makes the list rebind its visible rows so the grip change shows at once.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if (convertView != null)
			row = convertView;
		else
			row = View.inflate(mContext, R.layout.list_item_workout_data, null);
		WorkoutData data = getItem(position);
		TextView nrSets = (TextView) row.findViewById(android.R.id.text1);
		nrSets.setText(String.valueOf(data.setData.size()));
		TextView exerciseName = (TextView) row.findViewById(android.R.id.text2);
		exerciseName.setText(data.exercise.name);
		// GONE rather than INVISIBLE, so a hidden grip takes no space in the row.
		row.findViewById(R.id.dragGrip).setVisibility(mDisplayDragGrip ? View.VISIBLE: View.GONE);
		return row;
	}

}
