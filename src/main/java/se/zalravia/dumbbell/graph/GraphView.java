package se.zalravia.dumbbell.graph;

/**
 * Interface for all views displaying graphs. An additional method for getting
 * the current selected column is added.
 */
public interface GraphView {

	/**
	 * Returned by getSelection when nothing is selected; both views also reset to -1 when given a
	 * new adapter.
	 */
	static final int NO_SELECTION = -1;

	void setGraphAdapter(GraphAdapter graphAdapter);

	GraphAdapter getAdapter();

	void setOnValueClickListener(OnValueClickListener callback);

	/**
	 * @return The current selected position or NO_SELECTION if no item is
	 *         selected.
	 */
	int getSelection();

	void setSelection(int position);

	static interface OnValueClickListener {
		void onValueClicked(GraphView view, GraphValue item, int position);
	}
}
