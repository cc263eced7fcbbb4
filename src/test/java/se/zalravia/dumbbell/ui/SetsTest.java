package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class SetsTest {

	private Uri mWorkout;
	private Uri mEntry;

	@Before
	public void setUp() {
		Screens.setToday(2026, 2, 10);
		mWorkout = TestData.workout("Legs", TimeUtil.getToday());
		mEntry = TestData.entry(mWorkout, 19);
	}

	private SetDataActivity open() throws Exception {
		Intent intent = new Intent().putExtra("workout_data", mEntry.getLastPathSegment())
				.putExtra(Intent.EXTRA_TITLE, "Squat");
		SetDataActivity activity = Robolectric.buildActivity(SetDataActivity.class, intent).setup().get();
		Screens.settle();
		return activity;
	}

	private ListView list(SetDataActivity activity) {
		return ((SetDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment))
				.getDragSortListView();
	}

	/** The stored sets as weight/reps, in row_index order. */
	private List<String> stored() {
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
		activity = open();
		assertEquals(List.of("60.0", "5", "70.0", "3"), Screens.texts(list(activity)));
	}

	@Test
	public void addSetStartsAtZeroThenCopiesTheLastSetAsEdited() throws Exception {
		SetDataActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		assertEquals(List.of("0.0/0"), stored());
		assertEquals(List.of("0.0", "0"), Screens.texts(list(activity)));

		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text1)).setText("42.5");
		((EditText) list(activity).getChildAt(0).findViewById(android.R.id.text2)).setText("8");
		Screens.settle();
		assertEquals(List.of("42.5/8"), stored());

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		assertEquals(List.of("42.5/8", "42.5/8"), stored());
		assertEquals(List.of("42.5", "8", "42.5", "8"), Screens.texts(list(activity)));
	}

	@Test
	public void unlockedSetsCanBeReorderedAndSwipedAway() throws Exception {
		TestData.set(mEntry, 60, 5);
		TestData.set(mEntry, 70, 3);
		TestData.set(mEntry, 80, 1);
		SetDataActivity activity = open();
		ListView list = list(activity);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_lock);
		Screens.settle();
		assertEquals(activity.getString(R.string.menu_unlocked),
				Screens.optionsMenu(activity).findItem(R.id.menu_lock).getTitle().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dragGrip).getVisibility());

		WorkoutDetailTest.drag(list, 2, 0);
		assertEquals(List.of("80.0/1", "60.0/5", "70.0/3"), stored());
		assertEquals(List.of("80.0", "1", "60.0", "5", "70.0", "3"), Screens.texts(list));

		WorkoutDetailTest.swipe(list, 1);
		assertEquals(List.of("80.0/1", "70.0/3"), stored());
		assertEquals(List.of("80.0", "1", "70.0", "3"), Screens.texts(list));

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Screens.settle();
		assertEquals(List.of("80.0/1", "70.0/3", "70.0/3"), stored());
	}

	@Test
	public void theNoteIsLinkedOnceAndTheExerciseCanBeViewed() throws Exception {
		SetDataActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_note);
		Uri note = shadowOf(activity).getNextStartedActivity().getData();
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
		assertEquals(TrainingContract.Exercises.buildExerciseUri("19"), view.getData());
	}
}
