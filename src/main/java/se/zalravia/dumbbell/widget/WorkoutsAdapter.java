/*
 * Supplies list rows for a list of Workout objects, each row showing the day of the month, the
 * month name and the title. getView is final and splits row building into two steps. newView
 * inflates a row only when no recycled view is given, and bindView fills whatever row is used.
 * Subclasses change a row's look by overriding those two methods.
 */
package se.zalravia.dumbbell.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.time.TimeUtil;

public class WorkoutsAdapter extends BaseAdapter {
	private final Context mContext;
	private List<Workout> mData;
	

	public WorkoutsAdapter(Context ctx, List<Workout> workouts) {
		mContext = ctx;
		mData = workouts;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position)._id;
	}

	/**
	 * Fills an existing row; views are looked up by id on each call, so recycled rows are fully
	 * overwritten.
	 */
	public void bindView(View view, Context context, Workout workout) {
		TextView day = (TextView) view.findViewById(R.id.dateLabel);
		TextView month = (TextView) view.findViewById(R.id.monthLabel);
		TextView title = (TextView) view.findViewById(android.R.id.text1);
		day.setText(String.valueOf(workout.date.monthDay));
		month.setText(TimeUtil.getMonthString(workout.date.month));
		title.setText(workout.title);
	}

	public View newView(Context ctx) {
		return View.inflate(ctx, R.layout.list_item_dialog_workout, null);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Workout getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if (convertView != null)
			row = convertView;
		else {
			row = newView(mContext);
		}
		bindView(row, mContext, getItem(position));
		return row;
	}
}
