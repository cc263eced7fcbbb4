/*
 * Shows a confirmation panel for restoring a backup whose URI arrives as the intent data. On
 * confirm it asks the content resolver to delete at the base training URI, with that URI string as
 * the selection. The result decides which of two view stubs replaces the panel, and only the
 * success path closes the screen, after a one-second delay with a fade.
 */
package se.zalravia.dumbbell.ui.backup;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.provider.TrainingContract;

/**
 * Confirm restoring data and remove old data.
 * 
 */
public class RestoreDataActivity extends Activity {

    private ViewStub mFailedStub;
    private ViewStub mSuccessStub;
    private View mPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	final ActionBar actionBar = getActionBar();
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowTitleEnabled(true);
	actionBar.setDisplayUseLogoEnabled(false);
	actionBar.setDisplayShowHomeEnabled(false);
	setTitle(R.string.pref_title_restore);
	setContentView(R.layout.activity_restore);
	mPanel = findViewById(R.id.confirmPanel);
	mSuccessStub = (ViewStub) findViewById(R.id.stubRestoreSuccess);
	mFailedStub = (ViewStub) findViewById(R.id.stubRestoreFailed);
	final Button restore = (Button) findViewById(R.id.button1);
	restore.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		onConfirmRestore();
	    }
	});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	switch (item.getItemId()) {
	case android.R.id.home:
	    onBackPressed();
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    /**
     * Restore the selected database file backup.
     */
    protected void onConfirmRestore() {
	// The picked backup URI is passed as the selection string. A return of -1 is what this code
	// treats as success; any other count shows the failure view and leaves the screen open.
	int deleted = getContentResolver().delete(TrainingContract.BASE_CONTENT_URI,
		getIntent().getDataString(), null);
	mPanel.setVisibility(View.GONE);
	if (deleted == -1) {
	    mSuccessStub.inflate();
	    exitDelayed();
	} else {
	    mFailedStub.inflate();
	}
    }

    /**
     * Posts to a Handler on the calling thread, so finish and the fade transition run one second
     * later on the UI thread.
     */
    private void exitDelayed() {
	new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
		finish();
		overridePendingTransition(android.R.anim.fade_in,
			android.R.anim.fade_out);
	    }
	}, 1000L);
    }

}
