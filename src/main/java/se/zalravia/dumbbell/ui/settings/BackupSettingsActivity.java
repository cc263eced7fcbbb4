/*
 * Handles the backup and restore entries of a preference screen. Backup writes the database
 * through DatabaseBackup and offers the resulting file to other apps through a share chooser with
 * a custom MIME type. Restore opens a content picker filtered to the same MIME type. When a file
 * is chosen, its URI goes to RestoreDataActivity as intent data, and that screen performs the
 * restore after confirmation.
 */
package se.zalravia.dumbbell.ui.settings;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.database.DatabaseBackup;
import se.zalravia.dumbbell.ui.backup.RestoreDataActivity;

/**
 * Create backups for restoring after deleting/installing app.
 * 
 */
public class BackupSettingsActivity extends PreferenceActivity implements
	Preference.OnPreferenceClickListener {

    /**
     * Tags the picker request so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_GET_BACKUP = 205142;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.settings_backup);
	final ActionBar actionBar = getActionBar();
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowTitleEnabled(true);
	actionBar.setDisplayUseLogoEnabled(false);
	actionBar.setDisplayShowHomeEnabled(false);
	// These keys must match those in settings_backup and the ones compared in onPreferenceClick;
	// findPreference returns null for an unknown key.
	findPreference("backup").setOnPreferenceClickListener(this);
	findPreference("restore").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	boolean handled = true;
	final String key = preference.getKey();
	// TextUtils.equals accepts a null key, which falls through to the unhandled branch.
	if (TextUtils.equals("backup", key)) {
	    onBackupDatabase();
	} else if (TextUtils.equals("restore", key)) {
	    onRestoreDatabase();
	} else {
	    handled = false;
	}
	return handled;
    }

    private void onBackupDatabase() {
	try {
	    final DatabaseBackup save = new DatabaseBackup(this);
	    final File backup = save.backup();
	    final Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("application/x-dumbbell");
	    // Shared as a file URI, so the receiving app reads the backup directly from its path.
	    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup));
	    Intent chooser = Intent.createChooser(share,
		    getString(R.string.chooser_backup_title));
	    startActivity(chooser);
	} catch (IOException e) {
	    Toast.makeText(this, R.string.toast_backup_failed,
		    Toast.LENGTH_LONG).show();
	    e.printStackTrace();
	} catch (ActivityNotFoundException e) {
	    Toast.makeText(this, R.string.toast_backup_failed,
		    Toast.LENGTH_LONG).show();
	}

    }

    private void onRestoreDatabase() {
	final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
	pick.setType("application/x-dumbbell");
	final Intent chooser = Intent.createChooser(pick,
		getString(R.string.pref_title_restore));
	startActivityForResult(chooser, REQUEST_GET_BACKUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Both checks must pass; a cancelled picker or any other request leaves the screen unchanged.
	if (resultCode == RESULT_OK) {
	    if (requestCode == REQUEST_GET_BACKUP) {
		final Uri file = data.getData();
		final Intent intent = new Intent(this,
			RestoreDataActivity.class);
		intent.setData(file);
		startActivity(intent);
	    }
	}
    }

}
