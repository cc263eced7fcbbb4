/*
 * Checks the screen that lists, adds, edits, reorders and removes the sets of one workout entry.
 * setUp makes an empty exercise 19 entry, open starts SetDataActivity for it, and stored reads the
 * saved sets back through the content resolver so that screen text and stored rows can be
 * compared. Reordering and swiping work only after the lock menu item is toggled. Drawing checks
 * use Canvas subclasses that record what the grip and the dragged snapshot paint. Lifecycle, the
 * note link and the exercise link are covered too.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.zalravia.dumbbell.AndroidContentNotifications;
import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class SetsTest {

	private Uri mWorkout;
	private Uri mEntry;
	/**
	 * Kept so that a test can drive the activity through pause, stop and destroy after open.
	 */
	private ActivityController<SetDataActivity> mScreen;

	@Before
	public void setUp() {
		Screens.setToday(2026, 2, 10);
		mWorkout = TestData.workout("Legs", TimeUtil.getToday());
		mEntry = TestData.entry(mWorkout, 19);
	}

	/**
	 * The entry is passed as its last path segment in the "workout_data" extra, and EXTRA_TITLE
	 * becomes the activity title.
	 */
	private SetDataActivity open() throws Exception {
		Intent intent = new Intent().putExtra("workout_data", mEntry.getLastPathSegment())
				.putExtra(Intent.EXTRA_TITLE, "Squat");
		mScreen = Robolectric.buildActivity(SetDataActivity.class, intent).setup();
		Screens.settle();
		return mScreen.get();
	}

	private ListView list(SetDataActivity activity) {
		return ((SetDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment))
				.getDragSortListView();
	}

	/** The stored sets as weight/reps, in row_index order. */
	private List<String> stored() {
		// Sorted by row_index, so the result follows the order the user sees; weight is read as a
		// double, so 60 shows as "60.0/5".
		Cursor c = TestData.resolver().query(TrainingContract.WorkoutsData.buildSetDataDirUri(mEntry.getLastPathSegment()),
				null, null, null, "row_index");
		List<String> sets = new ArrayList<String>();
		while (c.moveToNext()) {
			sets.add(c.getDouble(c.getColumnIndexOrThrow("weight")) + "/" + c.getInt(c.getColumnIndexOrThrow("reps")));
		}
		c.close();
		return sets;
	}

	@Test
	public void theSetsOfAnEntryShowInOrderOrTheEmptyText() throws Exception {
		SetDataActivity activity = open();
		assertEquals("Squat", activity.getTitle().toString());
		assertEquals(List.of(activity.getString(R.string.list_empty_sets)), Screens.texts(list(activity).getRootView()
				.findViewById(android.R.id.empty)));

		TestData.set(mEntry, 60, 5);
		TestData.set(mEntry, 70, 3);
		// Sets added after the first open show only in a freshly opened screen, each as a weight
		// text then a reps text.
		activity = open();
		assertEquals(List.of("60.0", "5", "70.0", "3"), Screens.texts(list(activity)));
	}

	@Test
	public void leavingTheSetsReleasesTheirWatcher() throws Exception {
		open();
		mScreen.pause().stop().destroy();
		// After destroy, no content observer remains registered.
		assertEquals(0, AndroidContentNotifications.providerObserverCount());
	}

	@Test
	public void addSetStartsAtZeroThenCopiesTheLastSetAsEdited() throws Exception {
		SetDataActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		// With no set to copy, the first added set is 0 weight and 0 reps.
		assertEquals(List.of("0.0/0"), stored());
		assertEquals(List.of("0.0", "0"), Screens.texts(list(activity)));

		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text1)).setText("42.5");
		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text2)).setText("8");
		Screens.settle();
		assertEquals(List.of("42.5/8"), stored());
		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text1)).setText(".");
		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text1)).setText(".5");
		Screens.settle();
		assertEquals(List.of("0.5/8"), stored());

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		// A second add copies the last set as it was edited, not as it was first added.
		assertEquals(List.of("0.5/8", "0.5/8"), stored());
		assertEquals(List.of("0.5", "8", "0.5", "8"), Screens.texts(list(activity)));
	}

	@Test
	public void unlockedSetsCanBeReorderedAndSwipedAway() throws Exception {
		TestData.set(mEntry, 60, 5);
		TestData.set(mEntry, 70, 3);
		TestData.set(mEntry, 80, 1);
		SetDataActivity activity = open();
		ListView list = list(activity);
		// While locked, the drag grips are hidden.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		assertEquals(activity.getString(R.string.menu_unlocked),
				Screens.optionsMenu(activity).findItem(R.id.menu_lock).getTitle().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());

		// Dragging row 2 to the top moves 80/1 first, and the stored row_index order follows the
		// list.
		WorkoutDetailTest.drag(list, 2, 0);
		assertEquals(List.of("80.0/1", "60.0/5", "70.0/3"), stored());
		assertEquals(List.of("80.0", "1", "60.0", "5", "70.0", "3"), Screens.texts(list));
		// A tap on a grip moves nothing.
		int[] grip = new int[2];
		list.getChildAt(1).findViewById(R.id.dragGrip).getLocationOnScreen(grip);
		// Down and up at the same point on the grip count as a tap, and the stored order stays the
		// same.
		WorkoutDetailTest.touch(list, MotionEvent.ACTION_DOWN, grip[0] + 1, grip[1] + 1);
		WorkoutDetailTest.touch(list, MotionEvent.ACTION_UP, grip[0] + 1, grip[1] + 1);
		Screens.settle();
		assertEquals(List.of("80.0/1", "60.0/5", "70.0/3"), stored());

		// Swiping row 1 deletes the 60/5 set from storage as well as from the list.
		WorkoutDetailTest.swipe(list, 1);
		assertEquals(List.of("80.0/1", "70.0/3"), stored());
		assertEquals(List.of("80.0", "1", "70.0", "3"), Screens.texts(list));

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		// After the swipe, add copies the new last set, 70/3.
		assertEquals(List.of("80.0/1", "70.0/3", "70.0/3"), stored());
	}

	@Test
	public void aGripFillsItsHeightWithDotsAndADraggedSetFollowsTheFinger() throws Exception {
		TestData.set(mEntry, 60, 5);
		TestData.set(mEntry, 70, 3);
		SetDataActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		ListView list = list(activity);
		View grip = list.getChildAt(0).findViewById(R.id.dragGrip);
		final List<Float> tops = new ArrayList<Float>();
		final List<Float> bottoms = new ArrayList<Float>();
		// The recording canvas collects the top and bottom of every dot the grip paints.
		grip.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				tops.add(top);
				bottoms.add(bottom);
			}
		});
		// Slack is the unused space above the first dot plus the space below the last dot, inside
		// the padding. If a dot is 4 px and a gap 2 px, the slack must stay below 6 px, which
		// means no further dot row would fit.
		float slack = Collections.min(tops) - grip.getPaddingTop() + grip.getHeight() - grip.getPaddingBottom()
				- Collections.max(bottoms);
		float dotAndGap = activity.getResources().getDimension(R.dimen.grip_size)
				+ activity.getResources().getDimension(R.dimen.grip_padding);
		assertTrue(slack + " left", slack >= 0 && slack < dotAndGap);

		int[] at = new int[2];
		grip.getLocationOnScreen(at);
		int[] listAt = new int[2];
		list.getLocationOnScreen(listAt);
		// A nonzero list offset makes screen and list coordinates differ, so the check below can
		// tell them apart.
		assertTrue(listAt[1] > 0);
		WorkoutDetailTest.touch(list, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
		// Pressing the grip and moving 40 px, then 10 px more, starts a drag that must follow the
		// finger.
		WorkoutDetailTest.touch(list, MotionEvent.ACTION_MOVE, at[0] + 1, at[1] + 41);
		WorkoutDetailTest.touch(list, MotionEvent.ACTION_MOVE, at[0] + 1, at[1] + 51);
		final float[] snapshotTop = new float[1];
		// The vertical offset translated just before drawBitmap is taken as the top of the dragged
		// row's snapshot.
		list.draw(new Canvas() {
			float mTop;

			@Override
			public void translate(float dx, float dy) {
				mTop = dy;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				snapshotTop[0] = mTop;
			}
		});
		float snapshotBottom = snapshotTop[0] + list.getChildAt(0).getHeight();
		// The snapshot's bottom edge, top plus row height, must sit at the finger's y in list
		// coordinates, within 1 px.
		assertEquals(at[1] + 51 - listAt[1], snapshotBottom, 1);
	}

	@Test
	public void theNoteIsLinkedOnceAndTheExerciseCanBeViewed() throws Exception {
		SetDataActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		Uri note = shadowOf(activity).getNextStartedActivity().getData();
		// A second note tap opens the same note URI, so the entry is linked to one note only.
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		assertEquals(note, shadowOf(activity).getNextStartedActivity().getData());
		NoteDialogActivity dialog = Robolectric.buildActivity(NoteDialogActivity.class,
				new Intent().setData(note)).setup().get();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Belt on");
		dialog.findViewById(R.id.actionAccept).performClick();
		Cursor c = TestData.resolver().query(TrainingContract.Notes.buildNoteUri(note.getLastPathSegment()),
				new String[] { "text" }, null, null, null);
		c.moveToFirst();
		assertEquals("Belt on", c.getString(0));
		c.close();

		shadowOf(activity).clickMenuItem(R.id.menu_view);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseDetailsActivity.class.getName(), view.getComponent().getClassName());
		// The view item opens the details of the entry's exercise, 19.
		assertEquals(TrainingContract.Exercises.buildExerciseUri("19"), view.getData());
	}
}
