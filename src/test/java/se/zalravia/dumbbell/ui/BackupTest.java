/*
 * Tests backup and restore from the backup settings screen in Robolectric, with the day fixed to
 * 10 March 2026. A backup copies the database file into the external cache directory under a dated
 * name and offers it through a share chooser; a restore goes through a picker for the backup MIME
 * type, hands the picked file to RestoreDataActivity and is confirmed there. Preferences are
 * clicked by calling their click listeners directly, and workouts counts the rows before and after
 * to show whether the data was replaced.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.ui.backup.RestoreDataActivity;
import se.zalravia.dumbbell.ui.settings.BackupSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Before
	public void setUp() {
		// Screens.setToday takes a zero-based month and adds one, so 2 means March; the expected
		// file name Backup_2026-03-10.dumbbell depends on this day.
		Screens.setToday(2026, 2, 10);
	}

	/**
	 * Calls the preference's listener itself instead of clicking a view, so the preference must
	 * have a click listener set.
	 */
	private static void click(BackupSettingsActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static int workouts() {
		Cursor c = TestData.resolver().query(TrainingContract.Workouts.CONTENT_URI, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void backupWritesOneDatedFileAndSharesIt() throws Exception {
		TestData.workout("Legs", TimeUtil.getToday());
		WorkoutsActivity launcher = Robolectric.buildActivity(WorkoutsActivity.class).setup().get();
		// The settings screen is reached from the launcher's options menu, and the test continues
		// with the exact intent that menu started.
		Screens.clickMenuItem(launcher, R.id.menu_settings);
		Intent settings = shadowOf(launcher).getNextStartedActivity();
		assertEquals(BackupSettingsActivity.class.getName(), settings.getComponent().getClassName());

		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class, settings).setup().get();
		File cache = activity.getExternalCacheDir();
		// An empty backup from an earlier day is placed in the cache first.
		new FileOutputStream(new File(cache, "Backup_2026-03-01.dumbbell")).close();
		click(activity, "backup");

		// After the backup only today's file is left, so writing a backup also removes older
		// backup files from the cache.
		assertEquals(List.of("Backup_2026-03-10.dumbbell"), Arrays.asList(cache.list()));
		File backup = new File(cache, "Backup_2026-03-10.dumbbell");
		// The backup must be a byte-for-byte copy of training.db.
		assertTrue(Arrays.equals(Files.readAllBytes(activity.getDatabasePath("training.db").toPath()),
				Files.readAllBytes(backup.toPath())));
		// The share intent is wrapped in a chooser, and its stream extra points at the backup file
		// itself.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/x-dumbbell", share.getType());
		assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aBackupThatCannotBeWrittenShowsTheToast() throws Exception {
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		File cache = activity.getExternalCacheDir();
		// Replacing the cache directory with a plain file of the same name makes the backup
		// impossible to write.
		cache.delete();
		new FileOutputStream(cache).close();
		click(activity, "backup");
		assertEquals(activity.getString(R.string.toast_backup_failed), ShadowToast.getTextOfLatestToast());
		// On failure only the toast appears; no share chooser is started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * The picker is started for a result as a chooser wrapping GET_CONTENT for the backup MIME
	 * type; feeding RESULT_OK with the file's URI back makes the settings screen start
	 * RestoreDataActivity, where button1 confirms and the confirm panel is hidden. The caller
	 * checks which message the screen then shows.
	 */
	private static RestoreDataActivity pickAndRestore(File file) throws Exception {
		BackupSettingsActivity settings = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		click(settings, "restore");
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals("application/x-dumbbell", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent restore = shadowOf(settings).getNextStartedActivity();
		assertEquals(RestoreDataActivity.class.getName(), restore.getComponent().getClassName());

		RestoreDataActivity activity = Robolectric.buildActivity(RestoreDataActivity.class, restore).setup().get();
		activity.findViewById(R.id.button1).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.confirmPanel).getVisibility());
		return activity;
	}

	@Test
	public void restoreReplacesTheDataWithAGoodBackup() throws Exception {
		TestData.workout("Legs", TimeUtil.getToday());
		BackupSettingsActivity settings = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		// The backup holds the database with the Legs workout only.
		click(settings, "backup");
		File backup = new File(settings.getExternalCacheDir(), "Backup_2026-03-10.dumbbell");
		TestData.workout("Arms", TimeUtil.getToday());
		assertEquals(2, workouts());

		RestoreDataActivity activity = pickAndRestore(backup);
		assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.restore_success)));
		// The second workout is gone, so the restore replaced the data instead of merging it.
		assertEquals(1, workouts());
		// The activity stays open at first with the success message; it finishes through work
		// queued on the main looper, which the three settle calls run.
		assertFalse(activity.isFinishing());
		Screens.settle();
		Screens.settle();
		Screens.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void restoreRefusesAFileThatIsNoDatabase() throws Exception {
		TestData.workout("Legs", TimeUtil.getToday());
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		// A plain text file, to be picked as if it were a backup.
		Files.write(text.toPath(), "not a database".getBytes("UTF-8"));

		RestoreDataActivity activity = pickAndRestore(text);
		assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.restore_failed)));
		// The refused file leaves the one workout in place.
		assertEquals(1, workouts());
	}
}
