/*
 * Abstract dialog with one text field. It inflates fragment_dialog_input and routes button1 to
 * cancel and button2 to onPositiveButtonClicked. It offers setters for the title, hint, text and
 * error. Subclasses decide what confirming does, for example reading getInputText and then calling
 * setInputError or dismiss.
 */
package se.zalravia.dumbbell.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.zalravia.dumbbell.R;

public abstract class InputDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private EditText mInputView;
	private TextView mTitleView;
	private Button mNegativeButton;
	private Button mPositiveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_input, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mInputView = (EditText) view.findViewById(R.id.editText1);
		mTitleView = (TextView) view.findViewById(R.id.alertTitle);
		mNegativeButton = (Button) view.findViewById(R.id.button1);
		mNegativeButton.setOnClickListener(this);

		mPositiveButton = (Button) view.findViewById(R.id.button2);
		mPositiveButton.setOnClickListener(this);
	}

	/**
	 * Final, so subclasses change behaviour through the two button hooks rather than through the
	 * click routing; clicks on other ids are ignored.
	 */
	@Override
	public final void onClick(View v) {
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
	 * This and the other view accessors use fields bound in onViewCreated, so calling them before
	 * the view exists throws NullPointerException.
	 */
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public String getInputText() {
		return mInputView.getText().toString();
	}

	/**
	 * The message appears on the field itself; passing null removes it.
	 */
	public void setInputError(CharSequence err) {
		mInputView.setError(err);
	}

	public void setInputHint(CharSequence hint) {
		mInputView.setHint(hint);
	}

	public void setInputText(CharSequence text) {
		mInputView.setText(text);
	}

	/**
	 * There is no default: the subclass must call dismiss itself if confirming should close the
	 * dialog.
	 */
	protected abstract void onPositiveButtonClicked();

	/**
	 * Cancelling only dismisses; override it to react to cancellation.
	 */
	protected void onNegativeButtonClicked() {
		dismiss();
	}

}
