/*
 * Reusable confirm/cancel dialog. Its title, its message and a caller-chosen long value are kept
 * in the fragment arguments, so they survive recreation. The hosting activity must implement
 * OnConfirmationListener; confirming passes the long back and dismisses, while cancelling only
 * dismisses.
 */
package se.zalravia.dumbbell.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.zalravia.dumbbell.R;

public class ConfirmationDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private TextView mTitle;
	private TextView mMessage;

	/**
	 * Callback the host activity receives, carrying the extra value given to createDialog.
	 */
	public interface OnConfirmationListener {
		public void onConfirmed(long id);
	}

	/**
	 * Create the dialog through this factory: onActivityCreated and onPositiveButtonClicked read
	 * the arguments set here. titleId and messageId are string resource ids.
	 */
	public static ConfirmationDialogFragment createDialog(int titleId, int messageId, long extra) {
		Bundle bundle = new Bundle();
		bundle.putInt("title", titleId);
		bundle.putInt("message", messageId);
		bundle.putLong("extra", extra);
		ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach time, so a host without the listener fails at once instead of at the
		// cast when the user confirms.
		if (!(activity instanceof OnConfirmationListener)) {
			throw new ClassCastException(
					"Activity must implement OnConfirmationListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_confirm, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mTitle = (TextView) view.findViewById(R.id.alertTitle);
		mMessage = (TextView) view.findViewById(R.id.alertMessage);
		final View btn1 = view.findViewById(R.id.button1);
		btn1.setOnClickListener(this);
		final View btn2 = view.findViewById(R.id.button2);
		btn2.setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Safe to set here because onViewCreated has already bound the text views earlier in the
		// lifecycle.
		mTitle.setText(args.getInt("title"));
		mMessage.setText(args.getInt("message"));
	}

	@Override
	public void onClick(View v) {
		// button1 is the cancel button and button2 the confirm button; clicks with any other id
		// are ignored.
		switch (v.getId()) {
		case R.id.button1:
			onNegativeButtonClicked();
			break;
		case R.id.button2:
			onPositiveButtonClicked();
			break;
		}
	}

	/**
	 * Subclasses that override this should call super, or the host is never notified.
	 */
	protected void onPositiveButtonClicked() {
		((OnConfirmationListener)getActivity()).onConfirmed(getArguments().getLong("extra"));
		dismiss();
	}
	
	protected void onNegativeButtonClicked() {
		dismiss();
	}
}
