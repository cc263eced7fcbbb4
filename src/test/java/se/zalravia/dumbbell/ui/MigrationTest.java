/*
 * Checks that a database in the older schema is moved into training.db when the app starts. setUp
 * writes a "Dumbbell" database with exercises, workouts, per-field workout rows and notes. The
 * test follows control from the launcher, which finishes and starts MigrateDataActivity, through
 * the migration screen and back to a launcher that stays open. Between these steps it reads the
 * new tables with raw SQL and checks what was kept, dropped, merged and expanded.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.ui.migrate.MigrateDataActivity;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	@Before
	public void setUp() {
		Screens.setToday(2026, 2, 10);
		Context context = RuntimeEnvironment.getApplication();
		// The test later asserts that this file no longer exists after the migration.
		SQLiteDatabase legacy = context.openOrCreateDatabase("Dumbbell", Context.MODE_PRIVATE, null);
		legacy.execSQL("CREATE TABLE EXERCISES (NAME TEXT, PREPARATION TEXT, EXECUTION TEXT, TYPE TEXT)");
		legacy.execSQL("CREATE TABLE WORKOUTS (NAME TEXT, WORKOUT_ID INTEGER, WORKOUT_DATE TEXT)");
		legacy.execSQL("CREATE TABLE WORKOUT_DATA (WORKOUT_ID INTEGER, FIELD_ID INTEGER, ROW_POSITION INTEGER,"
				+ " EXERCISE_ID INTEGER, SETS INTEGER, WEIGHT INTEGER, REPS INTEGER)");
		legacy.execSQL("CREATE TABLE NOTES (TEXT TEXT, FIELD_ID INTEGER, WORKOUT_ID INTEGER)");
		legacy.execSQL("INSERT INTO EXERCISES VALUES ('My press', 'Sit', 'Press', 'PERSONAL'), ('Squat', '', '', 'BUILTIN')");
		// The second workout has an empty date string; only the first workout comes through.
		legacy.execSQL("INSERT INTO WORKOUTS VALUES ('Old legs', 1, '2025-06-01'), ('Broken', 2, '')");
		// Two rows share workout 1 and field 0 with different row positions, one row is field 1 of
		// workout 1, and the last row belongs to the workout with no date.
		legacy.execSQL("INSERT INTO WORKOUT_DATA VALUES (1, 0, 0, 19, 3, 60, 5), (1, 0, 1, 19, 1, 70, 3),"
				+ " (1, 1, 0, 6, 2, 10, 12), (2, 0, 0, 19, 1, 1, 1)");
		// The note points at field 0 of workout 1, and it ends up linked to the migrated exercise
		// 19 entry.
		legacy.execSQL("INSERT INTO NOTES VALUES ('Knees out', 0, 1)");
		legacy.close();
	}

	/**
	 * Each row becomes its columns joined by "|"; a SQL NULL gives a null from getString, which
	 * StringBuilder appends as the text "null".
	 */
	private static List<String> query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("training.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void aLegacyDatabaseIsMovedAtStartAndTheLauncherShowsItsWorkouts() throws Exception {
		WorkoutsActivity launcher = Robolectric.buildActivity(WorkoutsActivity.class).setup().get();
		// A legacy database present at start makes the launcher finish at once and hand over to
		// MigrateDataActivity.
		assertTrue(launcher.isFinishing());
		Intent migrate = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MigrateDataActivity.class.getName(), migrate.getComponent().getClassName());

		MigrateDataActivity activity = Robolectric.buildActivity(MigrateDataActivity.class, migrate).setup().get();
		Screens.settle();
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar1);
		// After one settle, the bar stands at 2 of a maximum of 3, and the success text is already
		// shown.
		assertEquals(3, progress.getMax());
		assertEquals(2, progress.getProgress());
		assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.migrate_success)));
		assertFalse(activity.getDatabasePath("Dumbbell").exists());

		assertEquals(List.of("My press|Sit|Press|Personal"),
				query("SELECT name, preparation, execution, category FROM exercises WHERE category = 'Personal'"));
		assertEquals(List.of("Old legs|Sun, Jun 1, 2025"), workouts());
		// The two legacy rows of field 0 merge into one entry with row_index 0 and the note; field
		// 1 becomes row_index 1 with no note.
		assertEquals(List.of("19|0|Knees out", "6|1|null"), query("SELECT exercise_id, row_index, text FROM workout_data"
				+ " LEFT JOIN notes ON notes._id = workout_data.note_id ORDER BY workout_data._id"));
		// The SETS count expands into that many set rows: 3 × 60/5 and 1 × 70/3 give four rows for
		// exercise 19, and 2 × 10/12 give two rows for exercise 6.
		assertEquals(List.of("19|60|5", "19|60|5", "19|60|5", "19|70|3", "6|10|12", "6|10|12"),
				query("SELECT exercise_id, weight, reps FROM set_data JOIN workout_data ON workout_data._id = workout_data_id"
						+ " ORDER BY set_data._id"));

		// The return to the launcher is started only after these three further settles.
		Screens.settle();
		Screens.settle();
		Screens.settle();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutsActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		WorkoutsActivity restarted = Robolectric.buildActivity(WorkoutsActivity.class, back).setup().get();
		// With the legacy file gone, the launcher opened again stays open.
		assertFalse(restarted.isFinishing());
	}

	/**
	 * Dates are stored as Julian day numbers, so each row is turned back into a display date for
	 * the assertion; the "|" is escaped because split takes a regex.
	 */
	private static List<String> workouts() {
		List<String> rows = new ArrayList<String>();
		for (String row : query("SELECT name, date FROM workouts")) {
			String[] parts = row.split("\\|");
			rows.add(parts[0] + "|" + se.zalravia.dumbbell.time.TimeUtil.getDateString(RuntimeEnvironment.getApplication(),
					se.zalravia.dumbbell.time.TimeUtil.fromJulianDay(Integer.parseInt(parts[1])).toMillis(false)));
		}
		return rows;
	}
}
