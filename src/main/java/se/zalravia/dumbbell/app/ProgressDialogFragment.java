/*
 * Builds a progress dialog that spins without a bar and shows a message, which is kept in the
 * fragment's arguments so a recreated fragment shows the same text.
 */
package se.zalravia.dumbbell.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance(String message) {
		final Bundle args = new Bundle();
		args.putString("message", message);
		final ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		// The arguments are set only by newInstance, so this fragment must be created through it.
		dialog.setMessage(getArguments().getString("message"));
		return dialog;
	}
}
