/*
 * Tests the exercise catalogue screens in Robolectric with the day fixed to 10 March 2026: the
 * category pager, search and its suggestions, exercise details, adding an exercise to a workout,
 * deleting personal exercises and the history of an exercise. Screens that are opened for a
 * workout get a workout_id extra, and several tests check that the id reaches the next intent the
 * screen starts. Rows come from the provider's catalogue and from TestData, and the dialog and
 * calendar helpers of WorkoutsTest drive the add and delete flows. Lists are read through Screens,
 * and taps are followed by a settle so loaders and clicks finish.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Before
	public void setUp() {
		// Screens.setToday uses a zero-based month, so this is 10 March 2026; the history page
		// titles below, Tue Mar 3 and Mon Mar 9, are seven days and one day before it.
		Screens.setToday(2026, 2, 10);
	}

	/**
	 * Names of the matching rows ordered by _id; called with only a URI and null, args is an empty
	 * array.
	 */
	private static List<String> names(Uri uri, String selection, String... args) {
		Cursor c = TestData.resolver().query(uri, null, selection, args, "_id");
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndexOrThrow("name")));
		}
		c.close();
		return names;
	}

	/**
	 * The pager keeps several ExerciseListFragment pages alive at once; only the one whose user
	 * visible hint is set is the page on screen.
	 */
	private static ListView shownList(android.support.v4.app.FragmentActivity activity) {
		for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExerciseListFragment && fragment.getUserVisibleHint()) {
				return ((ExerciseListFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no list shown");
	}

	/**
	 * Same search as shownList, but returns the fragment, whose context menu methods the tests
	 * call.
	 */
	private static ExerciseListFragment listFragment(android.support.v4.app.FragmentActivity activity) {
		for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExerciseListFragment && fragment.getUserVisibleHint()) {
				return (ExerciseListFragment) fragment;
			}
		}
		throw new AssertionError("no list shown");
	}

	private static void tap(ListView list, int position) throws Exception {
		// Uses getChildAt, so the position must be one of the rows laid out from the top of the
		// list.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Screens.settle();
	}

	/**
	 * Opens the results of a search started from the catalogue of workout 7, as Android sends it.
	 */
	private static SearchActivity searchFromWorkout7(String query) throws Exception {
		// The workout id travels inside the APP_DATA bundle, not as a plain extra, as a search
		// started from an activity delivers it.
		Bundle appData = new Bundle();
		appData.putLong("workout_id", 7L);
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.putExtra(SearchManager.APP_DATA, appData);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		Screens.settle();
		return activity;
	}

	@Test
	public void browsingShowsAPagePerCategoryAndOpensDetailsForTheWorkout() throws Exception {
		BrowseExercisesActivity activity = Robolectric.buildActivity(BrowseExercisesActivity.class,
				new Intent().putExtra("workout_id", 7L)).setup().get();
		Screens.settle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Eleven pages, one per category, with Neck as the first.
		assertEquals(11, pager.getAdapter().getCount());
		assertEquals("Neck", pager.getAdapter().getPageTitle(0));
		assertEquals(List.of("Neck extension", "Neck flexion"), Screens.texts(shownList(activity)));

		pager.setCurrentItem(5);
		Screens.settle();
		assertEquals("Chest", pager.getAdapter().getPageTitle(5));
		assertEquals(List.of("Bench press", "Flyes", "Pullover"), Screens.texts(shownList(activity)));
		// Row 1 of the Chest page is Flyes, so its details open for exercise 13 and carry workout
		// 7 on.
		tap(shownList(activity), 1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(TrainingContract.Exercises.buildExerciseUri("13"), details.getData());
		assertEquals(7L, details.getLongExtra("workout_id", -1));
	}

	@Test
	public void searchListsMatchingNamesAndForwardsTheWorkout() throws Exception {
		SearchActivity activity = searchFromWorkout7("curl");
		assertEquals(activity.getString(R.string.search), activity.getActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Curl anywhere in the name matches, not only at its start.
		assertEquals(List.of("Biceps curl", "Reverse wrist curl", "Wrist curl"), Screens.texts(list));
		tap(list, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrainingContract.Exercises.buildExerciseUri("6"), details.getData());
		assertEquals(7L, details.getLongExtra("workout_id", -1));

		ContextMenu menu = new ContextMenuBuilder(activity);
		ExerciseListFragment fragment = (ExerciseListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.listFragment);
		// The menu info carries row 0 and id 6, the Biceps curl just tapped; in search results the
		// delete item is hidden.
		fragment.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 6));
		assertFalse(menu.findItem(R.id.menu_delete).isVisible());
	}

	@Test
	public void theSearchableSuggestsNamesAndAPickedOneSearchesForIt() throws Exception {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		XmlResourceParser xml = context.getResources().getXml(R.xml.searchable_exercises);
		// Skips parser events until the searchable element, whose attributes hold the suggestion
		// authority and selection.
		while (xml.getName() == null || !xml.getName().equals("searchable")) {
			xml.next();
		}
		String ns = "http://schemas.android.com/apk/res/android";
		String authority = xml.getAttributeValue(ns, "searchSuggestAuthority");
		String selection = xml.getAttributeValue(ns, "searchSuggestSelection");
		// With searchSuggestSelection set, Android queries this URI and passes the typed text as
		// the only selection argument, as the query below does.
		Uri suggest = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

		Cursor c = context.getContentResolver().query(suggest, null, selection, new String[] { "press" }, null);
		List<String> suggestions = new ArrayList<String>();
		String picked = null;
		while (c.moveToNext()) {
			suggestions.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			// picked keeps the query column of the last row, the Shoulder press suggestion.
			picked = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
		}
		c.close();
		assertEquals(List.of("Bench press", "Shoulder press"), suggestions);

		// A picked suggestion searches, as Android does, for the query of its row.
		SearchActivity activity = searchFromWorkout7(picked);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Searching for that row's query must list Shoulder press alone.
		assertEquals(List.of("Shoulder press"), Screens.texts(list));
		tap(list, 0);
		assertEquals(7L, shadowOf(activity).getNextStartedActivity().getLongExtra("workout_id", -1));
	}

	@Test
	public void detailsShowTheTextsOrTheEmptyText() throws Exception {
		ExerciseDetailsActivity activity = Robolectric.buildActivity(ExerciseDetailsActivity.class,
				new Intent().setData(TrainingContract.Exercises.buildExerciseUri("19"))).setup().get();
		Screens.settle();
		assertEquals("Squat", activity.getTitle().toString());
		List<String> texts = Screens.texts(activity.findViewById(R.id.fragment));
		// Exercise 19 has both texts, each shown under its heading.
		assertEquals(List.of("Preparation", "Stand with a dumbbell in each hand by your sides.", "Execution",
				"Bend the knees until the thighs are level, then stand up."), texts);

		activity = Robolectric.buildActivity(ExerciseDetailsActivity.class,
				new Intent().setData(TrainingContract.Exercises.buildExerciseUri("23"))).setup().get();
		Screens.settle();
		// Exercise 23 has no texts, so the fragment shows the empty message only.
		assertEquals("Step-up", activity.getTitle().toString());
		assertEquals(List.of(activity.getString(R.string.fragment_details_exercise_empty)),
				Screens.texts(activity.findViewById(R.id.fragment)));
	}

	@Test
	public void addFromAWorkoutAddsAtOnceAndUpCarriesTheWorkoutBack() throws Exception {
		Uri workout = TestData.workout("Legs", TimeUtil.getToday());
		long id = Long.parseLong(workout.getLastPathSegment());
		ExerciseDetailsActivity activity = Robolectric.buildActivity(ExerciseDetailsActivity.class,
				new Intent().setData(TrainingContract.Exercises.buildExerciseUri("20")).putExtra("workout_id", id))
				.setup().get();
		// With a workout_id extra, adding needs no dialog: the exercise is added to that workout
		// at once and a toast confirms it.
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		assertEquals(activity.getString(R.string.toast_added_to_workout), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Lunge"), names(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()), null));

		// Up starts the browse screen with the same workout id and finishes the details screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowseExercisesActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(id, up.getLongExtra("workout_id", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addFromElsewherePicksOrCreatesTheWorkoutThroughTheCalendar() throws Exception {
		Uri workout = TestData.workout("Legs", TimeUtil.getToday());
		ExerciseDetailsActivity activity = Robolectric.buildActivity(ExerciseDetailsActivity.class,
				new Intent().setData(TrainingContract.Exercises.buildExerciseUri("20"))).setup().get();
		Screens.settle();
		// Without a workout_id extra, adding opens a calendar dialog to choose the day.
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		DialogFragment calendar = WorkoutsTest.dialog(activity);
		WorkoutsTest.dayView((CalendarList) calendar.getChildFragmentManager().findFragmentById(R.id.fragmentContainer),
				TimeUtil.toJulianDay(TimeUtil.getToday())).performClick();
		// Today already has the Legs workout, so picking it opens a dialog that lists the day's
		// workouts.
		DialogFragment select = WorkoutsTest.dialog(activity);
		assertTrue(select instanceof SelectWorkoutDialog);
		tap((ListView) select.getView().findViewById(android.R.id.list), 0);
		assertEquals(List.of("Lunge"), names(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()), null));

		// Tomorrow has no workout, so picking it opens the dialog that creates one instead.
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		calendar = WorkoutsTest.dialog(activity);
		int tomorrow = TimeUtil.toJulianDay(TimeUtil.getToday()) + 1;
		WorkoutsTest.dayView((CalendarList) calendar.getChildFragmentManager().findFragmentById(R.id.fragmentContainer),
				tomorrow).performClick();
		DialogFragment create = WorkoutsTest.dialog(activity);
		assertTrue(create instanceof CreateWorkoutDialogFragment);
		WorkoutsTest.click(create, R.id.button2);
		// The workout created for tomorrow is looked up by its day to read its id.
		Cursor c = TestData.resolver().query(TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.fromJulianDay(tomorrow)),
				null, null, null, null);
		c.moveToFirst();
		String created = c.getString(c.getColumnIndexOrThrow("_id"));
		c.close();
		assertEquals(List.of("Lunge"), names(TrainingContract.Workouts.buildWorkoutDataDirUri(created), null));
	}

	@Test
	public void onlyPersonalExercisesCanBeDeletedFromTheList() throws Exception {
		ContentValues values = new ContentValues();
		values.put("name", "My curl");
		values.put("category", "Personal");
		Uri mine = TestData.resolver().insert(TrainingContract.Exercises.CONTENT_URI, values);
		Uri workout = TestData.workout("Arms", TimeUtil.getToday());
		// The personal exercise is used by a set in a workout, so deleting it must also remove
		// that entry.
		TestData.set(TestData.entry(workout, Long.parseLong(mine.getLastPathSegment())), 10, 10);

		BrowseExercisesActivity activity = Robolectric.buildActivity(BrowseExercisesActivity.class).setup().get();
		Screens.settle();
		ListView list = shownList(activity);
		ContextMenu menu = new ContextMenuBuilder(activity);
		// Row 0 of the first page is a catalogue exercise; its delete item is present but
		// disabled.
		listFragment(activity).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 1));
		assertFalse(menu.findItem(R.id.menu_delete).isEnabled());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(10);
		Screens.settle();
		list = shownList(activity);
		assertEquals(List.of("My curl"), Screens.texts(list));
		menu = new ContextMenuBuilder(activity);
		listFragment(activity).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 24));
		assertTrue(menu.findItem(R.id.menu_delete).isEnabled());

		// Screens.contextItem carries only the row position, with no view and id 0, so the
		// fragment must find the exercise from position 0.
		listFragment(activity).onContextItemSelected(Screens.contextItem(R.id.menu_history, 0));
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(Long.parseLong(mine.getLastPathSegment()), history.getLongExtra("exercise_id", -1));
		listFragment(activity).onContextItemSelected(Screens.contextItem(R.id.menu_statistics, 0));
		// Statistics is opened with the exercise's own URI as data.
		assertEquals(mine, shadowOf(activity).getNextStartedActivity().getData());

		listFragment(activity).onContextItemSelected(Screens.contextItem(R.id.menu_delete, 0));
		// Delete asks first; button2 confirms it.
		WorkoutsTest.click(WorkoutsTest.dialog(activity), R.id.button2);
		assertEquals(List.of(), names(TrainingContract.Exercises.CONTENT_URI, "category=?", "Personal"));
		assertEquals(List.of(), names(TrainingContract.Workouts.buildWorkoutDataDirUri(workout.getLastPathSegment()), null));
		// With its only exercise gone, the page shows the empty text.
		assertEquals(List.of(activity.getString(R.string.list_empty_exercises)), Screens.texts(listFragment(activity).getView()));
	}

	/**
	 * Opens the history of the exercise with the title passed as EXTRA_TITLE, then lets its
	 * loaders finish.
	 */
	private ExerciseHistoryActivity history(long exercise) throws Exception {
		ExerciseHistoryActivity activity = Robolectric.buildActivity(ExerciseHistoryActivity.class,
				new Intent().putExtra("exercise_id", exercise).putExtra(Intent.EXTRA_TITLE, (CharSequence) "Squat"))
				.setup().get();
		Screens.settle();
		return activity;
	}

	@Test
	public void historyHasAPagePerDateOpensOnTheNewestAndCopiesItIntoAWorkout() throws Exception {
		// Before any workout uses exercise 19, the history shows only its empty text.
		assertEquals(List.of(activityText(history(19), android.R.id.empty)), List.of("This exercise has not been done yet"));

		Uri older = TestData.workout("Old", TimeUtil.fromJulianDay(TimeUtil.toJulianDay(TimeUtil.getToday()) - 7));
		Uri newer = TestData.workout("New", TimeUtil.fromJulianDay(TimeUtil.toJulianDay(TimeUtil.getToday()) - 1));
		TestData.set(TestData.entry(older, 19), 50, 5);
		Uri entry = TestData.entry(newer, 19);
		TestData.set(entry, 60, 5);
		TestData.set(entry, 65, 3);
		ContentValues note = new ContentValues();
		note.put("text", "Low bar");
		Uri noteUri = TestData.resolver().insert(TrainingContract.Notes.CONTENT_URI, note);
		ContentValues link = new ContentValues();
		link.put("note_id", noteUri.getLastPathSegment());
		// Links the note to the newer entry by updating the entry's own URI with note_id.
		TestData.resolver().update(entry, link, null, null);

		ExerciseHistoryActivity activity = history(19);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// One page per date the exercise was done, oldest first; the pager opens on the newest
		// page, index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Tue, Mar 3, 2026", pager.getAdapter().getPageTitle(0));
		assertEquals("Mon, Mar 9, 2026", pager.getAdapter().getPageTitle(1));
		assertEquals(1, pager.getCurrentItem());
		ExerciseHistoryActivity.HistoryFragment page = null;
		for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExerciseHistoryActivity.HistoryFragment && fragment.getUserVisibleHint()) {
				page = (ExerciseHistoryActivity.HistoryFragment) fragment;
			}
		}
		// The newest page lists weight and reps of each of its two sets in row order: 60 and 5,
		// then 65 and 3.
		assertEquals(List.of("60", "5", "65", "3"), Screens.texts(page.getListView()));

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		DialogFragment calendar = WorkoutsTest.dialog(activity);
		// Today has no workout in this test, so picking it leads to the create dialog, confirmed
		// with button2.
		WorkoutsTest.dayView((CalendarList) calendar.getChildFragmentManager().findFragmentById(R.id.fragmentContainer),
				TimeUtil.toJulianDay(TimeUtil.getToday())).performClick();
		WorkoutsTest.click(WorkoutsTest.dialog(activity), R.id.button2);
		Screens.settle();
		Cursor c = TestData.resolver().query(TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.getToday()), null, null, null, null);
		c.moveToFirst();
		String created = c.getString(c.getColumnIndexOrThrow("_id"));
		c.close();
		c = TestData.resolver().query(TrainingContract.Workouts.buildWorkoutDataDirUri(created), null, null, null, null);
		c.moveToFirst();
		// Column 0 of the entry row is read as the copied entry's id, used for the set and entry
		// URIs below.
		String copy = c.getString(0);
		assertEquals("Squat", c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		c = TestData.resolver().query(TrainingContract.WorkoutsData.buildSetDataDirUri(copy), new String[] { "weight" }, null, null, "row_index");
		// Both sets of the newest entry were copied.
		assertEquals(2, c.getCount());
		c.close();
		c = TestData.resolver().query(TrainingContract.WorkoutsData.buildWorkoutDataUri(copy), new String[] { "note_id" }, null, null, null);
		c.moveToFirst();
		// The copy's note_id differs from the original note's id, so the two entries do not share
		// that note row.
		assertTrue(c.getLong(0) != Long.parseLong(noteUri.getLastPathSegment()));
		c.close();

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Up from the history goes to the browse screen.
		assertEquals(BrowseExercisesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The view with the id must be a TextView, or the cast fails.
	 */
	private static String activityText(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
