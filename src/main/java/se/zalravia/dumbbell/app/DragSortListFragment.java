/*
 * Fragment that does the job of a list fragment for a DragSortListView. It inflates list_content,
 * connects the empty view, and registers itself as the drop listener. Callers can switch between
 * the progress indicator and the list and can set the adapter. onDrop is empty here, so any
 * reordering is left to subclasses that override it.
 */
package se.zalravia.dumbbell.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.view.DragSortListView;

public class DragSortListFragment extends Fragment implements DragSortListView.OnDropListener {

	private View mProgressContainer;
	private View mListContainer;
	private DragSortListView mListView;
	private TextView mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_content, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListContainer = view.findViewById(R.id.listContainer);
		mProgressContainer = view.findViewById(R.id.progressContainer);

		// list_content must contain android.R.id.list as a DragSortListView and android.R.id.empty
		// as a TextView, or these casts fail.
		mListView = (DragSortListView) view.findViewById(android.R.id.list);
		mEmptyView = (TextView) view.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnDropListener(this);
	}

	public DragSortListView getDragSortListView() {
		return mListView;
	}

	/**
	 * Exactly one of the list container and the progress container is visible. Call it only after
	 * onViewCreated, because both fields are null before then.
	 */
	public void setListShown(boolean shown) {
		mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
		mProgressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
	}

	public void setEmptyText(CharSequence msg) {
		mEmptyView.setText(msg);
	}

	/**
	 * getString needs the fragment to be attached to an activity.
	 */
	public void setEmptyText(int msgId) {
		setEmptyText(getString(msgId));
	}

	protected ListAdapter getListAdapter() {
		return getDragSortListView().getAdapter();
	}

	public void setListAdapter(ListAdapter adapter) {
		getDragSortListView().setAdapter(adapter);
	}

	/**
	 * Receives the dragged item's from and to positions; the base class ignores them.
	 */
	@Override
	public void onDrop(int from, int to) {
	}

}
