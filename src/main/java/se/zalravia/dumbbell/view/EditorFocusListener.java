package se.zalravia.dumbbell.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Combined event listener for listening of done events. Your edit text must be
 *   <ul>
 *   <li>android:inputType="text"</li>
 *   <li>android:singleLine="true"</li>
 *   <li>android:imeOptions="actionDone"</li>
 *   </ul>
 *   to work properly, otherwise the event actionDone will not be fired.
 *   
 */
public class EditorFocusListener implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

    public interface OnDoneEditingListener {
	public void onDoneEditing(View v);
    }

    private OnDoneEditingListener mCallback;


    public EditorFocusListener(OnDoneEditingListener l) {
	mCallback = l;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
	if (!hasFocus) {
	    // Losing focus counts as done, so a Done press followed by a focus change calls back
	    // twice.
	    mCallback.onDoneEditing(v);
	}
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	if (actionId == EditorInfo.IME_ACTION_DONE) {
	    mCallback.onDoneEditing(v);
	}
	// Returns false so the editor action is not consumed and the editor's default Done handling
	// still runs.
	return false;
    }

}
