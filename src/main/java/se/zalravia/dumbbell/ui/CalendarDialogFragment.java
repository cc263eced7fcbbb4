/*
 * Puts a CalendarList, added as a child fragment, inside a dialog without a frame, with a title
 * taken from the arguments.
 */
package se.zalravia.dumbbell.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.calendar.CalendarList;

/**
 * A calendar of the stored workouts in a dialog. A tap on a day goes to the host activity's
 * CalendarAdapter.OnDaySelectedListener, which dismisses the dialog.
 */
public class CalendarDialogFragment extends DialogFragment {

	public static CalendarDialogFragment newInstance(int titleRes) {
		final Bundle args = new Bundle();
		args.putInt("title", titleRes);
		final CalendarDialogFragment dialog = new CalendarDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the dialog's own frame and title, so the layout supplies the
		// alertTitle view that setTitle writes.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_calendar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A dialog built without newInstance has no arguments and falls back to the default title.
		setTitle(getArguments() != null ? getArguments().getInt("title") : R.string.dialog_title_choose_day);
		// After recreation the child fragment manager restores the CalendarList itself; adding it
		// again would put two calendars in the container.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.fragmentContainer, new CalendarList()).commit();
		}
	}

	/**
	 * Needs the view, so it works only from onViewCreated on.
	 */
	public void setTitle(int titleRes) {
		((TextView) getView().findViewById(R.id.alertTitle)).setText(titleRes);
	}
}
