/*
 * Starts a database migration task as soon as the screen is created and shows its callbacks in a
 * progress bar. The item count sets the bar's maximum, and each migrated item advances the bar by
 * one. On completion the panel is replaced by a success or failure view. Either way, the workouts
 * screen opens one second later and this one finishes. Destroying the screen cancels the task.
 */
package se.zalravia.dumbbell.ui.migrate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.database.DatabaseMigratorTask;
import se.zalravia.dumbbell.ui.WorkoutsActivity;

/**
 * Shows migration progress.
 * 
 */
public class MigrateDataActivity extends Activity implements
	DatabaseMigratorTask.OnMigrationProgressListener {

    private ProgressBar mProgress;
    private DatabaseMigratorTask mTask;
    private ViewStub mFailedStub;
    private ViewStub mSuccessStub;
    private View mPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_migrate);
	final ActionBar actionBar = getActionBar();
	actionBar.setDisplayShowHomeEnabled(false);
	mPanel = findViewById(R.id.confirmPanel);
	mProgress = (ProgressBar) findViewById(R.id.progressBar1);
	mSuccessStub = (ViewStub) findViewById(R.id.stubMigrateSuccess);
	mFailedStub = (ViewStub) findViewById(R.id.stubMigrateFailed);
	mTask = (DatabaseMigratorTask) new DatabaseMigratorTask(this, this)
		.execute();
    }

    @Override
    protected void onDestroy() {
	mTask.cancel(true); // Stop possible running task.
	super.onDestroy();
    }

    @Override
    public void onMigrated() {
	mProgress.incrementProgressBy(1);
	// Example: with a maximum of 5, the fifth call makes progress equal 5 and switches the bar to
	// indeterminate; any later calls leave it that way.
	if (mProgress.getProgress() == mProgress.getMax()) {
	    // All items migrated, show indeterminate progress until completion.
	    mProgress.setIndeterminate(true);
	    mProgress.invalidate();
	}
    }

    @Override
    public void onMigrationCountReceived(int count) {
	// Any increments made before this call are measured against the bar's earlier maximum.
	mProgress.setMax(count);
    }

    @Override
    public void onMigrationCompleted(boolean successful) {
	mPanel.setVisibility(View.GONE);
	if (successful) {
	    mSuccessStub.inflate();
	} else {
	    mFailedStub.inflate();
	}
	// Runs for both outcomes, so a failed migration still continues into the app.
	launchApplicationDelayed();
    }

    private void launchApplicationDelayed() {
	new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
		final Intent intent = new Intent(MigrateDataActivity.this,
			WorkoutsActivity.class);
		startActivity(intent);
		finish();
	    }
	}, 1000L);
    }

}
