/*
 * Checks the screen that shares out logged sets among body-part categories, on a fixed today with
 * three workouts built in setUp. Each test opens DistributionActivity under Robolectric, lets
 * Screens.settle run, and then reads the list rows as flat text triples of category, set count and
 * share. The tests cover the unpaid purchase panel, the spinner's preset periods, a range picked
 * as two calendar days, a single workout passed in the intent, the clamping of picked days, and
 * how "last month" is found at a year end and on a month's last day.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.graph.PieGraphView;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class DistributionTest {

	/**
	 * Julian day number of the fixed today; setUp and the range tests place workouts and calendar
	 * taps as offsets from it.
	 */
	private int mToday;
	private Uri mChest;

	@Before
	public void setUp() {
		// The month argument is zero-based, as the month names in the range assertion show, so
		// every workout below lies in the fixed today's month or the one before.
		Screens.setToday(2026, 2, 10);
		mToday = TimeUtil.toJulianDay(TimeUtil.getToday());
		// The oldest workout, twenty days back, logs two sets of exercise 19; the rows show
		// exercise 19 counted as Thighs and exercise 12 as Chest.
		Uri entry = TestData.entry(TestData.workout("Feb", TimeUtil.fromJulianDay(mToday - 20)), 19);
		TestData.set(entry, 50, 5);
		TestData.set(entry, 55, 3);
		entry = TestData.entry(TestData.workout("Mar", TimeUtil.fromJulianDay(mToday - 1)), 19);
		TestData.set(entry, 70, 3);
		// Kept so that one test can open the distribution of this workout alone through the
		// intent's data.
		mChest = TestData.workout("Chest day", TimeUtil.getToday());
		entry = TestData.entry(mChest, 12);
		TestData.set(entry, 30, 10);
		TestData.set(entry, 30, 10);
	}

	private static List<String> rows(DistributionActivity activity) {
		return Screens.texts(activity.findViewById(android.R.id.list));
	}

	/**
	 * Rows are read only after Screens.settle has run, once the new spinner position is set.
	 */
	private static void choose(DistributionActivity activity, int position) throws Exception {
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(position);
		Screens.settle();
	}

	@Test
	public void unpaidDistributionShowsThePurchasePanel() throws Exception {
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		StatisticsTest.assertPurchasePanel(activity);
	}

	@Test
	@Config(application = PaidApplication.class)
	public void theSpinnerCountsSetsPerCategoryLargestFirst() throws Exception {
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contentPanel).getVisibility());
		// Position 0 covers the workout from yesterday and today's one: Chest 2 sets and Thighs 1
		// set, so the shares are 2/3 = 66.7% and 1/3 = 33.3%, largest first.
		assertEquals(List.of("Chest", "Sets: 2", "66.7%", "Thighs", "Sets: 1", "33.3%"), rows(activity));
		TextView first = (TextView) ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0)
				.findViewById(R.id.textView1);
		assertEquals(0xFF0099CC, first.getCurrentTextColor());
		assertEquals(2, ((PieGraphView) activity.findViewById(R.id.pieGraphView1)).getAdapter().getCount());

		// Position 1 keeps only the workout twenty days back, whose two Thighs sets make the whole
		// share.
		choose(activity, 1);
		assertEquals(List.of("Thighs", "Sets: 2", "100%"), rows(activity));
		// Position 2 keeps only today's Chest workout.
		choose(activity, 2);
		assertEquals(List.of("Chest", "Sets: 2", "100%"), rows(activity));

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(0, ((PieGraphView) activity.findViewById(R.id.pieGraphView1)).getSelection());
	}

	@Test
	@Config(application = PaidApplication.class)
	public void aChosenRangeTakesAStartAndAnEndDay() throws Exception {
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		// Position 3 opens a calendar dialog, and the dialog's title tells whether the next tap
		// picks the start day or the end day.
		choose(activity, 3);
		DialogFragment calendar = WorkoutsTest.dialog(activity);
		TextView title = (TextView) calendar.getView().findViewById(R.id.alertTitle);
		assertEquals(activity.getString(R.string.dialog_distribution_start), title.getText().toString());
		CalendarList days = (CalendarList) calendar.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
		// A range from 25 days back to yesterday covers both Thighs workouts but not today's, so
		// it counts 2 + 1 = 3 sets.
		WorkoutsTest.dayView(days, mToday - 25).performClick();
		assertEquals(activity.getString(R.string.dialog_distribution_end), title.getText().toString());
		WorkoutsTest.dayView(days, mToday - 1).performClick();
		Screens.settle();

		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		// After a range is picked, the spinner reports position 2, and its first text is the range
		// from start day to end day.
		assertEquals(2, spinner.getSelectedItemPosition());
		assertEquals(List.of("Thighs", "Sets: 3", "100%"), rows(activity));
		String range = Screens.texts(spinner).get(0);
		assertTrue(range, range.startsWith("Feb 13") && range.endsWith("Mar 9, 2026"));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void oneWorkoutsDistributionHidesTheSpinner() throws Exception {
		// With a workout URI as data, the screen counts only that workout, hides the spinner and
		// uses EXTRA_TITLE as the action bar title.
		Intent intent = new Intent().setData(mChest).putExtra(Intent.EXTRA_TITLE, "Chest day");
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class, intent).setup().get();
		Screens.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.spinner1).getVisibility());
		assertEquals("Chest day", activity.getActionBar().getTitle());
		assertEquals(List.of("Chest", "Sets: 2", "100%"), rows(activity));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void aStartAfterTodayAndAnEndBeforeTheStartBecomeToday() throws Exception {
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		choose(activity, 3);
		DialogFragment calendar = WorkoutsTest.dialog(activity);
		CalendarList days = (CalendarList) calendar.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
		// A start day five days ahead becomes today, and the end day of yesterday, now before the
		// start, becomes today as well, so only today's Chest sets remain.
		WorkoutsTest.dayView(days, mToday + 5).performClick();
		WorkoutsTest.dayView(days, mToday - 1).performClick();
		Screens.settle();
		assertEquals(List.of("Chest", "Sets: 2", "100%"), rows(activity));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void lastMonthInJanuaryIsDecemberOfTheYearBefore() throws Exception {
		// Today moves to January of the next year after setUp has run, so the setUp workouts stay
		// where setUp put them.
		Screens.setToday(2027, 0, 31);
		Uri entry = TestData.entry(TestData.workout("Dec", TimeUtil.getStartOfMonth(2026, 11)), 3);
		TestData.set(entry, 10, 10);
		// This December of the new year holds an entry for exercise 1 but no sets; the expected
		// rows show only the previous December's one Shoulders set.
		TestData.entry(TestData.workout("Last year", TimeUtil.getStartOfMonth(2027, 11)), 1);
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		choose(activity, 1);
		assertEquals(List.of("Shoulders", "Sets: 1", "100%"), rows(activity));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void lastMonthOnTheThirtyFirstIsTheMonthBefore() throws Exception {
		// Day 31 of the third month: position 1 still gives the month before, which holds only the
		// two Thighs sets from setUp.
		Screens.setToday(2026, 2, 31);
		DistributionActivity activity = Robolectric.buildActivity(DistributionActivity.class).setup().get();
		Screens.settle();
		choose(activity, 1);
		assertEquals(List.of("Thighs", "Sets: 2", "100%"), rows(activity));
	}
}
