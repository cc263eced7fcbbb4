/*
 * Writes the text of an edited field into one column of a content provider row as the user types.
 * afterTextChanged hands each change to onUpdateValue, which updates mUri with the whole current
 * text unless setPaused(true) was called. Subclasses may override onUpdateValue, and setUri
 * redirects later writes.
 */
package se.zalravia.dumbbell.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;

public class ValuesWatcher implements TextWatcher {
    private Context mContext;
    private Uri mUri;
    private String mColumn;
    private boolean mPaused;

    public ValuesWatcher(Context context, Uri uri, String column) {
        mContext = context.getApplicationContext();
        mUri = uri;
        mColumn = column;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    public final void setUri(Uri uri) {
        mUri = uri;
    }

    public String getColumn() {
        return mColumn;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // While paused, edits are dropped rather than queued, and resuming does not write the
        // current text.
        if(!mPaused) {
            onUpdateValue(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected void onUpdateValue(Editable value) {
        ContentValues cv = new ContentValues();
        cv.put(mColumn, value.toString());
        // No selection is passed, so the update hits whatever rows mUri itself addresses.
        mContext.getContentResolver().update(mUri, cv, null, null);
    }
}
