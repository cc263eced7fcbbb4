/*
 * Robolectric tests of the launcher screen, which holds a calendar list of weeks, a month overview
 * list, the navigation dropdown and the dialogs that create or pick a workout. Each test fixes
 * today with Screens.setToday, stores workouts through TestData, starts WorkoutsActivity, and
 * checks screen texts, started intents and stored rows. dayView, dialog and click are static so
 * that WorkoutDetailTest can reuse them for its calendar and dialogs.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {

	private ContentResolver mResolver;

	@Before
	public void setUp() {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private WorkoutsActivity startLauncher() throws Exception {
		WorkoutsActivity activity = Robolectric.buildActivity(WorkoutsActivity.class).setup().get();
		Screens.settle();
		return activity;
	}

	/**
	 * Selects the week row that holds the day, then searches each visible week for a view tagged
	 * with the Julian day. The int is boxed to an Integer, so a cell's tag must be an equal
	 * Integer for findViewWithTag to match.
	 */
	static TextView dayView(CalendarList calendar, int julianDay) throws Exception {
		ListView list = calendar.getListView();
		list.setSelection(CalendarAdapter.getWeekPosition(julianDay));
		Screens.settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View day = list.getChildAt(i).findViewWithTag(julianDay);
			if (day != null) {
				return (TextView) day;
			}
		}
		// The message records the first visible position, the wanted week position, the child
		// count, the list height and the first cell's tag, to show why the day was not found.
		throw new AssertionError("day not shown " + julianDay + " first=" + list.getFirstVisiblePosition() + " want=" + CalendarAdapter.getWeekPosition(julianDay) + " children=" + list.getChildCount() + " h=" + list.getHeight() + " tag=" + (list.getChildCount() > 0 ? ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).getTag() : null));
	}

	private CalendarList calendar(WorkoutsActivity activity) {
		return (CalendarList) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	private ListView monthList(WorkoutsActivity activity) {
		return ((MonthOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listFragment))
				.getListView();
	}

	@Test
	public void storedWorkoutsShowOnTheCalendarAndInTheirMonthsList() throws Exception {
		// This is January 15, 2026, since the month is zero-based; 36 days earlier is December 10,
		// 2025, the day the month list expects.
		Screens.setToday(2026, 0, 15);
		Time december = TimeUtil.fromJulianDay(TimeUtil.toJulianDay(TimeUtil.getToday()) - 36);
		TestData.workout("This month", TimeUtil.getToday());
		TestData.workout("Last year", december);
		WorkoutsActivity activity = startLauncher();
		// At start, only the current month's workouts are listed.
		assertEquals(List.of("15", "Jan", "This month"), Screens.texts(monthList(activity)));

		// Scrolling the calendar to December switches the month list to December's workout, and
		// the day cell's background is checked against a fixed colour value.
		TextView day = dayView(calendar(activity), TimeUtil.toJulianDay(december));

		assertEquals(0xFFDB8400, ((ColorDrawable) day.getBackground()).getColor());
		assertEquals(List.of("10", "Dec", "Last year"), Screens.texts(monthList(activity)));
	}

	@Test
	public void aTurnKeepsTheScrolledMonthInTheCalendarAndTheMonthList() throws Exception {
		// This is December 17, 2026; 35 days earlier is November 12.
		Screens.setToday(2026, 11, 17);
		Time november = TimeUtil.fromJulianDay(TimeUtil.toJulianDay(TimeUtil.getToday()) - 35);
		TestData.workout("Hill sprints", november);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<WorkoutsActivity> launcher = Robolectric.buildActivity(WorkoutsActivity.class).setup();
		Screens.settle();
		dayView(calendar(launcher.get()), TimeUtil.toJulianDay(november));
		assertEquals(List.of("12", "Nov", "Hill sprints"), Screens.texts(monthList(launcher.get())));

		// recreate rebuilds the activity as a configuration change would. The calendar's top row
		// must still be a week numbered 1 to 7, and the month list must still show November,
		// rather than both returning to today.
		WorkoutsActivity turned = launcher.recreate().get();
		Screens.settle();
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"),
				Screens.texts(calendar(turned).getListView().getChildAt(0)));
		assertEquals(List.of("12", "Nov", "Hill sprints"), Screens.texts(monthList(turned)));
	}

	/**
	 * Screens.settle is called first because DialogFragment.show commits its transaction later,
	 * not at once. The lookup gives null when no dialog is shown, which callers test with
	 * instanceof.
	 */
	static DialogFragment dialog(android.support.v4.app.FragmentActivity activity) throws Exception {
		Screens.settle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Clicks the view with that id inside the dialog, then settles before the caller checks the
	 * results.
	 */
	static void click(DialogFragment dialog, int id) throws Exception {
		dialog.getView().findViewById(id).performClick();
		Screens.settle();
	}

	/**
	 * Returns the first row's name, or null when the Uri matches no row; the cursor is closed in
	 * every case.
	 */
	private String name(Uri workout) {
		Cursor c = mResolver.query(workout, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("name")) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void aTapOnAnEmptyDayCreatesAWorkoutThereAndOpensIt() throws Exception {
		Screens.setToday(2026, 2, 10);
		WorkoutsActivity activity = startLauncher();
		// Two days after March 10, 2026 is March 12, a day with no workout.
		int day = TimeUtil.toJulianDay(TimeUtil.getToday()) + 2;

		dayView(calendar(activity), day).performClick();
		DialogFragment create = dialog(activity);
		assertTrue(create instanceof CreateWorkoutDialogFragment);
		// The dialog title includes the date as formatted by TimeUtil.getDateString.
		assertEquals(activity.getString(R.string.dialog_title_new_workout,
				TimeUtil.getDateString(activity, TimeUtil.fromJulianDay(day).toMillis(false))),
				((TextView) create.getView().findViewById(R.id.alertTitle)).getText().toString());
		((EditText) create.getView().findViewById(R.id.editText1)).setText("Push");
		click(create, R.id.button2);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Push", name(opened.getData()));
		// Exactly one workout is stored on that day.
		Cursor c = mResolver.query(TrainingContract.Workouts.buildWorkoutsOnUri(TimeUtil.fromJulianDay(day)), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void anEmptyNameStoresTheDefaultNameOfTheDate() throws Exception {
		Screens.setToday(2026, 2, 10);
		WorkoutsActivity activity = startLauncher();
		// The dialog is shown directly under the tag dialog so that the helper finds it.
		// Confirming with the name field untouched stores a name made from the date.
		CreateWorkoutDialogFragment.newInstance(TimeUtil.getToday()).show(activity.getSupportFragmentManager(), "dialog");
		click(dialog(activity), R.id.button2);

		Uri created = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("Workout Mar 10, 2026", name(created));
	}

	@Test
	public void aTapOnADayWithWorkoutsListsThemToPickOrCreate() throws Exception {
		Screens.setToday(2026, 2, 10);
		Uri first = TestData.workout("Morning", TimeUtil.getToday());
		TestData.workout("Evening", TimeUtil.getToday());
		WorkoutsActivity activity = startLauncher();

		dayView(calendar(activity), TimeUtil.toJulianDay(TimeUtil.getToday())).performClick();
		DialogFragment select = dialog(activity);
		assertTrue(select instanceof SelectWorkoutDialog);
		ListView list = (ListView) select.getView().findViewById(android.R.id.list);
		// Each workout row shows the day, the month abbreviation and the name, with the first
		// stored workout listed first.
		assertEquals(List.of("10", "Mar", "Morning", "10", "Mar", "Evening"), Screens.texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.settle();
		assertEquals(first, shadowOf(activity).getNextStartedActivity().getData());

		dayView(calendar(activity), TimeUtil.toJulianDay(TimeUtil.getToday())).performClick();
		// button2 on the pick dialog leads on to the create dialog.
		click(dialog(activity), R.id.button2);
		assertTrue(dialog(activity) instanceof CreateWorkoutDialogFragment);
	}

	/**
	 * Clicking the home view opens the dropdown, and the shadow returns the latest popup window
	 * shown.
	 */
	private ListPopupWindow openNavigation(android.app.Activity activity) throws Exception {
		activity.findViewById(android.R.id.home).performClick();
		Screens.settle();
		return ShadowListPopupWindow.getLatestListPopupWindow();
	}

	@Test
	public void theNavigationDropdownOffersTheScreensAndToday() throws Exception {
		Screens.setToday(2026, 2, 10);
		WorkoutsActivity activity = startLauncher();
		ListPopupWindow popup = openNavigation(activity);
		// With no workout today, position 3 is a disabled date row and position 4 offers New
		// workout, which opens the create dialog.
		assertEquals(List.of("Workouts", "Exercises", "Distribution", "Tue, Mar 10, 2026", "New workout"),
				Screens.texts(popup.getListView()));
		assertFalse(popup.getListView().getAdapter().isEnabled(3));
		popup.performItemClick(4);
		assertTrue(dialog(activity) instanceof CreateWorkoutDialogFragment);

		popup = openNavigation(activity);
		// Positions 1 and 2 start the exercise browser and the distribution screen.
		popup.performItemClick(1);
		assertEquals(BrowseExercisesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		popup = openNavigation(activity);
		popup.performItemClick(2);
		assertEquals(DistributionActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTodayRowBeforeTodaysWorkoutsAreLoadedOffersANewWorkout() throws Exception {
		Screens.setToday(2026, 2, 10);
		// This query makes the provider create training.db, which the next line opens without a
		// create flag.
		mResolver.query(TrainingContract.Workouts.CONTENT_URI, null, null, null, null).close();
		// An open transaction holds today's workouts back from the dropdown until the row is tapped.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("training.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.beginTransaction();
		WorkoutsActivity activity = Robolectric.buildActivity(WorkoutsActivity.class).setup().get();
		activity.findViewById(android.R.id.home).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4);
		// The transaction is ended without being marked successful, so nothing in it is written.
		db.endTransaction();
		db.close();
		assertTrue(dialog(activity) instanceof CreateWorkoutDialogFragment);
	}

	@Test
	public void theTodayRowOpensTodaysWorkoutOrPicksAmongSeveral() throws Exception {
		Screens.setToday(2026, 2, 10);
		Uri only = TestData.workout("Legs", TimeUtil.getToday());
		WorkoutsActivity activity = startLauncher();
		ListPopupWindow popup = openNavigation(activity);
		// Positions 4 and 5 of the texts are the today row's count and label; with one workout the
		// label is its name, and a tap opens that workout.
		assertEquals(List.of("1", "Legs"), Screens.texts(popup.getListView()).subList(4, 6));
		popup.performItemClick(4);
		assertEquals(only, shadowOf(activity).getNextStartedActivity().getData());

		TestData.workout("Arms", TimeUtil.getToday());
		// A new launcher is started so that the dropdown reads the second workout.
		activity = startLauncher();
		popup = openNavigation(activity);
		// With two workouts, the label becomes Workouts and a tap opens the pick dialog.
		assertEquals(List.of("2", "Workouts"), Screens.texts(popup.getListView()).subList(4, 6));
		popup.performItemClick(4);
		assertTrue(dialog(activity) instanceof SelectWorkoutDialog);
	}

	@Test
	public void theMonthListsContextMenuDeletesAWorkoutOrShowsItsDistribution() throws Exception {
		Screens.setToday(2026, 2, 10);
		Uri legs = TestData.workout("Legs", TimeUtil.getToday());
		TestData.entry(legs, 19);
		WorkoutsActivity activity = startLauncher();
		MonthOverviewFragment month = (MonthOverviewFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.listFragment);

		// Context items act on row 0 of the month list; distribution receives the workout Uri and
		// its name.
		month.onContextItemSelected(Screens.contextItem(R.id.menu_distribution, 0));
		Intent distribution = shadowOf(activity).getNextStartedActivity();
		assertEquals(DistributionActivity.class.getName(), distribution.getComponent().getClassName());
		assertEquals(legs, distribution.getData());
		assertEquals("Legs", distribution.getStringExtra(Intent.EXTRA_TITLE));

		month.onContextItemSelected(Screens.contextItem(R.id.menu_delete, 0));
		// Confirming the delete with button2 removes the row, shows the empty text and returns
		// today's cell to the current-day colour.
		click(dialog(activity), R.id.button2);
		Cursor c = mResolver.query(legs, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(List.of(activity.getString(R.string.list_workouts_empty)), Screens.texts(month.getView()));
		TextView day = dayView(calendar(activity), TimeUtil.toJulianDay(TimeUtil.getToday()));
		assertEquals(activity.getResources().getColor(R.color.month_current_day_bgcolor),
				((ColorDrawable) day.getBackground()).getColor());
	}
}
