/*
 * Edits the text of one note, identified by the launching intent's data URI. The current text is
 * read into the input on creation. Accept writes the text back to that same URI only when it is
 * non-empty. Cancel closes with a discard animation and writes nothing.
 */
package se.zalravia.dumbbell.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import se.zalravia.dumbbell.R;

public class NoteDialogActivity extends Activity implements View.OnClickListener {

	private EditText mInputView;
	private View mCancelView;
	private View mAcceptView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		
		mCancelView = findViewById(R.id.actionCancel);
		mCancelView.setOnClickListener(this);
		
		mAcceptView = findViewById(R.id.actionAccept);
		mAcceptView.setOnClickListener(this);
		
		mInputView = (EditText) findViewById(R.id.editText1);
		
		loadNote();
	}
	
	private void loadNote() {
		// Only the first row of the query fills the input; if no row matches, the field stays
		// blank.
		Cursor cursor = getContentResolver().query(getIntent().getData(), new String[] { "text" }, null, null,
				null);
		if (cursor.moveToNext()) {
			String text = cursor.getString(0);
			mInputView.setText(text);
		}
		cursor.close();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mCancelView)) {
			finish();
			// Only cancel gets the discard exit animation; accept closes with the default
			// transition.
			overridePendingTransition(0, R.anim.discard);
		} else if (v.equals(mAcceptView)) {
			validateAndSave();
		}

	}

	private void validateAndSave() {
		// An empty note shows an inline error and keeps the screen open, so nothing is written.
		if (validateNote()) {
			// We passed validation so update the entry
			ContentValues values = new ContentValues();
			values.put("text", mInputView.getText().toString());
			getContentResolver().update(getIntent().getData(), values, null, null);
			finish();
		}		
	}

	private boolean validateNote() {
		boolean accept = true;

		if (TextUtils.isEmpty(mInputView.getText())) {
			mInputView.setError(getString(R.string.error_empty));
			accept = false;
		}
		return accept;
	}

}
