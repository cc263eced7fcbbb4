/*
 * Robolectric tests of the workout detail screen. setUp fixes today and stores one workout named
 * Legs with two exercise rows, for exercise ids 19 and 6; the first row gets two sets. Each test
 * opens the screen with open, acts through menu items, dialogs or synthetic touches, and then
 * checks both the texts on screen and the rows read back through the resolver with column and
 * entryOrder. drag and swipe build their gestures from touch, and dialogs are found and pressed
 * with the static helpers of WorkoutsTest.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.AndroidContentNotifications;
import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailTest {

	private Uri mWorkout;
	private Uri mSquat;
	private Uri mCurl;

	@Before
	public void setUp() {
		// Month is zero-based: 2 is March, which the title check shows as Tue, Mar 10, 2026.
		Screens.setToday(2026, 2, 10);
		mWorkout = TestData.workout("Legs", TimeUtil.getToday());
		mSquat = TestData.entry(mWorkout, 19);
		mCurl = TestData.entry(mWorkout, 6);
		// Two sets on the squat row and none on the curl row give the set counts 2 and 0 that the
		// list shows before each exercise name.
		TestData.set(mSquat, 60, 5);
		TestData.set(mSquat, 60, 5);
	}

	/**
	 * setup() takes the activity through create, start and resume with the Uri as intent data, and
	 * Screens.settle is called before returning so that callers read the screen afterwards.
	 */
	private WorkoutDetailActivity open(Uri workout) throws Exception {
		WorkoutDetailActivity activity = Robolectric.buildActivity(WorkoutDetailActivity.class,
				new Intent().setData(workout)).setup().get();
		Screens.settle();
		return activity;
	}

	private WorkoutDataFragment rows(WorkoutDetailActivity activity) {
		return (WorkoutDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/**
	 * The sql argument is parsed as a content Uri and every row is read. The value of the column
	 * named by the first extra argument is collected, and getColumnIndexOrThrow fails on an
	 * unknown column name.
	 */
	private List<String> column(String sql, String... args) {
		Cursor c = TestData.resolver().query(Uri.parse(sql), null, null, null, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(args[0])));
		}
		c.close();
		return values;
	}

	/** The ids of the workout's exercise rows in their stored order. */
	private List<String> entryOrder() {
		// Sorted by row_index, so the list gives the stored order that dragging and swiping
		// change, not the order in which rows were inserted.
		Cursor c = TestData.resolver().query(TrainingContract.Workouts.buildWorkoutDataDirUri(mWorkout.getLastPathSegment()),
				new String[] { "workout_data._id" }, null, null, "row_index");
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	private String workoutName(Uri workout) {
		List<String> names = column(workout.toString(), "name");
		// Gives null when the query finds no row, which the delete test uses to see that the
		// workout is gone.
		return names.isEmpty() ? null : names.get(0);
	}

	@Test
	public void theWorkoutShowsItsNameDateAndExerciseRows() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		View title = activity.getActionBar().getCustomView();
		assertEquals(List.of("Legs", "Tue, Mar 10, 2026"), Screens.texts(title));
		ListView list = rows(activity).getDragSortListView();
		assertEquals(List.of("2", "Squat", "0", "Biceps curl"), Screens.texts(list));

		// Each row contributes two texts, so child 1 is the curl row; the click must start the set
		// screen with that entry's id and exercise name.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent sets = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetDataActivity.class.getName(), sets.getComponent().getClassName());
		assertEquals(mCurl.getLastPathSegment(), sets.getStringExtra("workout_data"));
		assertEquals("Biceps curl", sets.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void renameStoresTheNewNameAndRefusesAnEmptyOne() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		shadowOf(activity).clickMenuItem(R.id.menu_rename);
		DialogFragment rename = WorkoutsTest.dialog(activity);
		EditText input = (EditText) rename.getView().findViewById(R.id.editText1);
		assertEquals("Legs", input.getText().toString());

		// An empty name sets an error on the field and keeps the dialog added instead of storing
		// anything.
		input.setText("");
		WorkoutsTest.click(rename, R.id.button2);
		assertNotNull(input.getError());
		assertTrue(rename.isAdded());

		input.setText("Heavy legs");
		WorkoutsTest.click(rename, R.id.button2);
		// The new name is checked both in storage and in the action bar title.
		assertEquals("Heavy legs", workoutName(mWorkout));
		assertEquals("Heavy legs", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.textView1))
				.getText().toString());
	}

	@Test
	public void theNoteIsCreatedOnceAndStoresItsTextOnAccept() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		Intent note = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteDialogActivity.class.getName(), note.getComponent().getClassName());
		// Tapping the note item already creates a note row and links its id to the workout's
		// note_id before the dialog opens.
		Uri noteUri = note.getData();
		assertEquals(List.of(noteUri.getLastPathSegment()), column(mWorkout.toString(), "note_id"));

		NoteDialogActivity dialog = Robolectric.buildActivity(NoteDialogActivity.class, note).setup().get();
		assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains(dialog.getString(R.string.menu_note)));
		EditText text = (EditText) dialog.findViewById(R.id.editText1);
		// Accepting with empty text shows an error and keeps the dialog open.
		dialog.findViewById(R.id.actionAccept).performClick();
		assertNotNull(text.getError());
		assertFalse(dialog.isFinishing());

		text.setText("Felt strong");
		dialog.findViewById(R.id.actionCancel).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel closes without storing: the note row still exists, but its text is null.
		assertEquals(java.util.Collections.singletonList(null), column(noteUri.toString(), "text"));

		// A fresh dialog on the same intent stores the text on accept, and the text is read back
		// through the workout's note Uri.
		dialog = Robolectric.buildActivity(NoteDialogActivity.class, note).setup().get();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Felt strong");
		dialog.findViewById(R.id.actionAccept).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(List.of("Felt strong"),
				column(TrainingContract.Workouts.buildNoteUri(mWorkout.getLastPathSegment()).toString(), "text"));

		Screens.settle();
		// A second tap reuses the note made earlier rather than creating another.
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		assertEquals(noteUri, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void clearRemovesTheRowsAndKeepsTheWorkout() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		WorkoutsTest.click(WorkoutsTest.dialog(activity), R.id.button2);

		// Clearing empties the workout's rows but keeps the workout row, and the fragment then
		// shows its empty text.
		assertEquals(List.of(), entryOrder());
		assertEquals("Legs", workoutName(mWorkout));
		assertEquals(List.of(activity.getString(R.string.list_empty_workout)),
				Screens.texts(rows(activity).getView()));
	}

	@Test
	public void deleteRemovesTheWorkoutAndClosesIt() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		// button1 dismisses without deleting; only button2 deletes the workout and finishes the
		// screen.
		WorkoutsTest.click(WorkoutsTest.dialog(activity), R.id.button1);
		assertEquals("Legs", workoutName(mWorkout));

		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		WorkoutsTest.click(WorkoutsTest.dialog(activity), R.id.button2);
		assertNull(workoutName(mWorkout));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void distributionOpensForThisWorkout() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		shadowOf(activity).clickMenuItem(R.id.menu_distribution);
		Intent distribution = shadowOf(activity).getNextStartedActivity();
		assertEquals(DistributionActivity.class.getName(), distribution.getComponent().getClassName());
		assertEquals(mWorkout, distribution.getData());
		assertEquals("Legs", distribution.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void copyToAnotherDayMakesANewWorkoutWithTheSameRowsSetsAndNotes() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		// Locking comes first because the drag grips stay GONE until the lock item is tapped, as
		// the reorder test shows.
		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		// Dragging row 1 onto row 0 puts the curl first, an order that the copy must keep.
		drag(rows(activity).getDragSortListView(), 1, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		Uri note = shadowOf(activity).getNextStartedActivity().getData();
		android.content.ContentValues text = new android.content.ContentValues();
		text.put("text", "Deep squats");
		// The note text is written directly through the resolver rather than through the note
		// dialog.
		TestData.resolver().update(note, text, null, null);
		Screens.settle();

		shadowOf(activity).clickMenuItem(R.id.menu_copy);
		DialogFragment calendar = WorkoutsTest.dialog(activity);
		assertTrue(calendar instanceof CalendarDialogFragment);
		// Three days after today gives March 13 as a Julian day number, which is also the form in
		// which the copy's date column is compared.
		int day = TimeUtil.toJulianDay(TimeUtil.getToday()) + 3;
		WorkoutsTest.dayView((se.zalravia.dumbbell.calendar.CalendarList) calendar.getChildFragmentManager()
				.findFragmentById(R.id.fragmentContainer), day).performClick();
		DialogFragment create = WorkoutsTest.dialog(activity);
		// The create dialog is prefilled with the source workout's name.
		assertEquals("Legs", ((EditText) create.getView().findViewById(R.id.editText1)).getText().toString());
		WorkoutsTest.click(create, R.id.button2);
		Screens.settle();

		// Confirming opens the new workout, whose rows, set counts, order and note text must match
		// the source.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutDetailActivity.class.getName(), opened.getComponent().getClassName());
		Uri copy = opened.getData();
		assertEquals(List.of(String.valueOf(day)), column(copy.toString(), "date"));
		WorkoutDetailActivity copied = open(copy);
		assertEquals(List.of("0", "Biceps curl", "2", "Squat"), Screens.texts(rows(copied).getDragSortListView()));
		assertEquals(List.of("Deep squats"),
				column(TrainingContract.Workouts.buildNoteUri(copy.getLastPathSegment()).toString(), "text"));
	}

	@Test
	public void leavingTheWorkoutReleasesItsWatchers() throws Exception {
		ActivityController<WorkoutDetailActivity> screen = Robolectric.buildActivity(WorkoutDetailActivity.class,
				new Intent().setData(mWorkout)).setup();
		Screens.settle();
		screen.pause().stop().destroy();
		// After destroy, no content observer of the provider may remain registered.
		assertEquals(0, AndroidContentNotifications.providerObserverCount());
	}

	/**
	 * The event is obtained at screen coordinates and then moved to coordinates relative to the
	 * view by subtracting the view's on-screen origin. It is recycled after dispatch, so it must
	 * not be kept.
	 */
	static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		event.setLocation(x - at[0], y - at[1]);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags the row at from by its grip onto the row at to. */
	static void drag(ListView list, int from, int to) throws Exception {
		// Touches start at the centre of the row's grip view and end at the vertical centre of the
		// target row, with x held fixed.
		int[] grip = new int[2];
		View handle = list.getChildAt(from).findViewById(R.id.dragGrip);
		handle.getLocationOnScreen(grip);
		int[] target = new int[2];
		list.getChildAt(to).getLocationOnScreen(target);
		float x = grip[0] + handle.getWidth() / 2f;
		float y = grip[1] + handle.getHeight() / 2f;
		float toY = target[1] + list.getChildAt(to).getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// A first 40-pixel step toward the target sets the direction before the jump to the
		// target's centre; its sign depends on whether the target lies below or above the grip.
		touch(list, MotionEvent.ACTION_MOVE, x, y + (toY > y ? 40 : -40));
		touch(list, MotionEvent.ACTION_MOVE, x, toY);
		touch(list, MotionEvent.ACTION_UP, x, toY);
		Screens.settle();
	}

	/** Swipes the row at the position off to the right. */
	static void swipe(ListView list, int position) throws Exception {
		int[] row = new int[2];
		list.getChildAt(position).getLocationOnScreen(row);
		float y = row[1] + list.getChildAt(position).getHeight() / 2f;
		// Starts 10 pixels into the row and moves right to 80 percent of the list's width, along
		// the row's vertical centre.
		touch(list, MotionEvent.ACTION_DOWN, row[0] + 10, y);
		touch(list, MotionEvent.ACTION_MOVE, row[0] + 40, y);
		touch(list, MotionEvent.ACTION_MOVE, row[0] + list.getWidth() * 0.8f, y);
		touch(list, MotionEvent.ACTION_UP, row[0] + list.getWidth() * 0.8f, y);
		Screens.settle();
	}

	@Test
	public void unlockedRowsCanBeReorderedAndSwipedAway() throws Exception {
		Uri press = TestData.entry(mWorkout, 12);
		WorkoutDetailActivity activity = open(mWorkout);
		ListView list = rows(activity).getDragSortListView();
		// While unlocked, grips are hidden and a swipe leaves all three rows in place.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());
		swipe(list, 0);
		assertEquals(List.of("2", "Squat", "0", "Biceps curl", "0", "Bench press"), Screens.texts(list));

		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		// After one tap, the lock item's title switches to the menu_unlocked string and the grips
		// become visible.
		assertEquals(activity.getString(R.string.menu_unlocked),
				Screens.optionsMenu(activity).findItem(R.id.menu_lock).getTitle().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());

		// Dragging the first row onto the third moves squat to the end, both on screen and in the
		// stored row_index order.
		drag(list, 0, 2);
		assertEquals(List.of("0", "Biceps curl", "0", "Bench press", "2", "Squat"), Screens.texts(list));
		assertEquals(List.of(mCurl.getLastPathSegment(), press.getLastPathSegment(), mSquat.getLastPathSegment()),
				entryOrder());

		// Swiping the middle row, bench press, deletes it from the list and from storage.
		swipe(list, 1);
		assertEquals(List.of("0", "Biceps curl", "2", "Squat"), Screens.texts(list));
		assertEquals(List.of(mCurl.getLastPathSegment(), mSquat.getLastPathSegment()), entryOrder());

		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		// A second tap restores the menu_lock title and hides the grips again.
		assertEquals(activity.getString(R.string.menu_lock),
				Screens.optionsMenu(activity).findItem(R.id.menu_lock).getTitle().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());
	}

	@Test
	public void theRowContextMenuDeletesAndOpensHistoryAndStatistics() throws Exception {
		WorkoutDetailActivity activity = open(mWorkout);
		WorkoutDataFragment fragment = rows(activity);
		// Items are built with Screens.contextItem for a row position. History for row 0 passes
		// exercise id 19 as an extra, and statistics for row 1 passes the exercise Uri for id 6.
		fragment.onContextItemSelected(Screens.contextItem(R.id.menu_history, 0));
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(19, history.getLongExtra("exercise_id", -1));
		fragment.onContextItemSelected(Screens.contextItem(R.id.menu_statistics, 1));
		Intent statistics = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
		assertEquals(TrainingContract.Exercises.buildExerciseUri("6"), statistics.getData());

		// Deleting the squat row removes it from the list, and its sets from storage as well.
		fragment.onContextItemSelected(Screens.contextItem(R.id.menu_delete, 0));
		Screens.settle();
		assertEquals(List.of("0", "Biceps curl"), Screens.texts(fragment.getDragSortListView()));
		assertEquals(List.of(), column(TrainingContract.WorkoutsData.buildSetDataDirUri(mSquat.getLastPathSegment()).toString(), "_id"));
	}
}
