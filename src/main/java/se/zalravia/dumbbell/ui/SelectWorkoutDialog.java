/*
 * Dialog that lists the workouts of one day and hands the chosen one to the host activity. The day
 * travels as a Julian day number in the fragment arguments. It is turned back into a Time when the
 * loader is created, and again when the create button asks for a new workout on that day. The
 * loader starts only in onActivityCreated, after onViewCreated has found the list, so
 * onLoadFinished can fill it. Both a selection and the create button dismiss this dialog.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.model.Workout;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.provider.WorkoutsLoader;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.widget.OnWorkoutSelectedListener;
import se.zalravia.dumbbell.widget.WorkoutsAdapter;

public class SelectWorkoutDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Workout>>,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView mTitle;
	private Button mNegativeButton;
	private Button mPositiveButton;

	public static SelectWorkoutDialog newInstance(Time day) {
		Bundle bundle = new Bundle();
		bundle.putInt("date", TimeUtil.toJulianDay(day));
		SelectWorkoutDialog dialog = new SelectWorkoutDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, because item clicks later cast the activity to this listener.
		if (!(activity instanceof OnWorkoutSelectedListener)) {
			throw new ClassCastException("Parent Activity must implement OnWorkoutSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame: the layout supplies its own title and buttons.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_select_workout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView = (ListView) view.findViewById(android.R.id.list);
		mTitle = (TextView) view.findViewById(R.id.alertTitle);
		mNegativeButton = (Button) view.findViewById(R.id.button1);
		mNegativeButton.setOnClickListener(this);
		mPositiveButton = (Button) view.findViewById(R.id.button2);
		mPositiveButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPositiveButton.setText(R.string.nav_special_new_workout);
		mTitle.setText(R.string.dialog_title_select_workout);

		mListView.setOnItemClickListener(this);
		// The fragment arguments, which hold the date, are passed as the loader args.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Loader<List<Workout>> onCreateLoader(int id, Bundle args) {
		Time day = getTimeArgument(args);
		return new WorkoutsLoader(getActivity(), TrainingContract.Workouts.buildWorkoutsOnUri(day));
	}

	private Time getTimeArgument(Bundle args) {
		return TimeUtil.fromJulianDay(getArguments().getInt("date"));
	}

	@Override
	public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> workouts) {
		// A new adapter is set for each result, so each reload replaces the list contents.
		mListView.setAdapter(new WorkoutsAdapter(getActivity(), workouts));
	}

	@Override
	public void onLoaderReset(Loader<List<Workout>> loader) {
	}

	/**
	 * The clicked row's item from the adapter goes to the host. In NavigationActivity this opens
	 * the workout's detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((OnWorkoutSelectedListener) getActivity()).onWorkoutSelected((Workout) parent.getItemAtPosition(position));
		dismiss();
	}

	@Override
	public final void onClick(View v) {
		// button1 is the negative button and button2 the positive one, whose label is set to the
		// new-workout text. Because onClick is final, subclasses change behaviour through the two
		// handlers.
		switch (v.getId()) {
		case R.id.button1:
			onNegativeButtonClicked();
			break;
		case R.id.button2:
			onPositiveButtonClicked();
			break;
		}
	}

	protected void onNegativeButtonClicked() {
		dismiss();
	}

	protected void onPositiveButtonClicked() {
		// The create dialog is shown for the same day through the same fragment manager before
		// this one closes.
		CreateWorkoutDialogFragment.newInstance(getTimeArgument(getArguments())).show(getFragmentManager(), "dialog");
		dismiss();
	}

}
