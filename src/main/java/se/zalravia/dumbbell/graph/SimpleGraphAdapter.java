/*
 * Serves a list of graph values both to graph views and, as a ListAdapter, to legend rows showing
 * each value's description, count and share of the total. The total is summed once in the
 * constructor, so later changes to the list do not update the percentages. Observers are accepted
 * but never notified.
 */
package se.zalravia.dumbbell.graph;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import se.zalravia.dumbbell.R;

public class SimpleGraphAdapter implements GraphAdapter, ListAdapter {

	/**
	 * Held by reference; the constructor stores the given list itself.
	 */
	private List<GraphValue> mValues;
	private Context mContext;
	private double mTotalValue;
	private DecimalFormat mDecimalFormat;

	public SimpleGraphAdapter(Context context, List<GraphValue> values) {
		mContext = context;
		mValues = values;
		mDecimalFormat = new DecimalFormat("#.#");
		
		for (int i = 0; i < getCount(); i++) {
			mTotalValue += getValue(i).getValue();
		}
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public GraphValue getValue(int position) {
		return mValues.get(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public Object getItem(int position) {
		return getValue(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are Julian days and are declared stable; two values on the same day share an id.
		return getValue(position).getJulianDay();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given; otherwise inflates a new row with no parent.
		final View row = convertView != null ? convertView : View.inflate(mContext,
				R.layout.list_item_graph_slice, null);
		final GraphValue value = getValue(position);
		final TextView text = (TextView) row.findViewById(R.id.textView1);
		text.setTextColor(value.getColor());
		text.setText(value.getDescription());
		final TextView count = (TextView) row.findViewById(R.id.textView2);
		// The count shows the value truncated to an int, so 3.7 displays as 3.
		count.setText(mContext.getString(R.string.distribution_count_format, (int) value.getValue()));
		final TextView percentage = (TextView) row.findViewById(R.id.textView3);
		// Uses the same one-decimal percent format as the pie chart: 10 out of a total of 40 shows
		// 25%.
		percentage.setText(mDecimalFormat.format((value.getValue() / mTotalValue) * 100) + "%");
		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return mValues.size() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
