/*
 * Dialog that renames a workout. newInstance stores the workout URI and the current title in the
 * fragment arguments, and the input is prefilled with that title. A positive click with an empty
 * name flags an error and stays open. Otherwise it writes the new name to the workout URI and
 * closes.
 */
package se.zalravia.dumbbell.ui;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.InputDialogFragment;

public class RenameWorkoutDialog extends InputDialogFragment {

	public static RenameWorkoutDialog newInstance(Uri workout, String oldTitle) {
		Bundle args = new Bundle();
		args.putParcelable("uri", workout);
		args.putString("title", oldTitle);
		RenameWorkoutDialog dialog = new RenameWorkoutDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setInputText(getArguments().getString("title"));
		setTitle(getString(R.string.dialog_title_rename_workout));
		setInputHint(getString(R.string.hint_workout_name));
	}

	@Override
	protected void onPositiveButtonClicked() {
		if (TextUtils.isEmpty(getInputText())) {
			// The hint text doubles as the error message, and the dialog stays open until a name
			// is entered.
			setInputError(getString(R.string.hint_workout_name));
		} else {
			Bundle args = getArguments();
			ContentValues values = new ContentValues();
			values.put("name", getInputText());
			getActivity().getContentResolver().update(args.<Uri> getParcelable("uri"), values, null, null);

			dismiss();
		}
	}

}
