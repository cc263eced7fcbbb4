/*
 * Checks the statistics screen for one exercise, which graphs and lists a value per group of sets
 * on a fixed today. setUp logs three exercise 19 workouts, and open starts StatisticsActivity with
 * an exercise URI. The tests read the list as alternating label and value rows after
 * Screens.settle. The spinner chooses what value is computed, the options menu chooses the
 * interval and how days are grouped, and a selection made in the list or in the graph is mirrored
 * in the other. assertPurchasePanel is shared with DistributionTest for the unpaid case.
 */
package se.zalravia.dumbbell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.Screens;
import se.zalravia.dumbbell.graph.GraphView;
import se.zalravia.dumbbell.graph.LineGraphView;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Before
	public void setUp() {
		Screens.setToday(2026, 2, 10);
		int today = TimeUtil.toJulianDay(TimeUtil.getToday());
		// Workouts 20, 10 and 1 days back hold the sets 50×5, 55×3; 60×5, 60×5, 40×8; and 70×3.
		Uri entry = TestData.entry(TestData.workout("A", TimeUtil.fromJulianDay(today - 20)), 19);
		TestData.set(entry, 50, 5);
		TestData.set(entry, 55, 3);
		entry = TestData.entry(TestData.workout("B", TimeUtil.fromJulianDay(today - 10)), 19);
		TestData.set(entry, 60, 5);
		TestData.set(entry, 60, 5);
		TestData.set(entry, 40, 8);
		entry = TestData.entry(TestData.workout("C", TimeUtil.fromJulianDay(today - 1)), 19);
		TestData.set(entry, 70, 3);
	}

	private StatisticsActivity open() throws Exception {
		return open("19");
	}

	/**
	 * The exercise id becomes the intent's data URI; the title is fixed as "Squat".
	 */
	private StatisticsActivity open(String exercise) throws Exception {
		Intent intent = new Intent().setData(TrainingContract.Exercises.buildExerciseUri(exercise))
				.putExtra(Intent.EXTRA_TITLE, "Squat");
		StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
		Screens.settle();
		return activity;
	}

	/**
	 * Rows alternate label and value, so values picks the odd indexes.
	 */
	private static List<String> rows(Activity activity) {
		return Screens.rows((ListView) activity.findViewById(android.R.id.list));
	}

	private static void choose(Activity activity, int position) throws Exception {
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		spinner.setSelection(position);
		Screens.settle();
	}

	/**
	 * Under the default application, the content stays hidden; a purchase attempt shows an alert
	 * starting "Error purchasing: ", and the panel stays visible.
	 */
	static void assertPurchasePanel(Activity activity) throws Exception {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.purchasePanel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.contentPanel).getVisibility());
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
		activity.findViewById(R.id.button1).performClick();
		Screens.settle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Error purchasing: "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.purchasePanel).getVisibility());
	}

	@Test
	public void unpaidStatisticsShowThePurchasePanelAndNoMenu() throws Exception {
		StatisticsActivity activity = open();
		assertPurchasePanel(activity);
		// Returning false from onPreparePanel keeps the options menu from showing.
		assertFalse(activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, Screens.optionsMenu(activity)));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void theScopesGraphAndListTheSetsPerDay() throws Exception {
		StatisticsActivity activity = open();
		assertEquals(View.GONE, activity.findViewById(R.id.purchasePanel).getVisibility());
		assertEquals("Squat", activity.getActionBar().getTitle());
		// The default scope lists the heaviest weight per day: 55, 60 and 70.
		assertEquals(List.of("Wed, Feb 18, 2026", "55", "Sat, Feb 28, 2026", "60", "Mon, Mar 9, 2026", "70"), rows(activity));
		LineGraphView graph = (LineGraphView) activity.findViewById(R.id.lineGraphView1);
		assertEquals(3, graph.getAdapter().getCount());

		choose(activity, 1);
		// Position 1 averages the weights: (50+55)/2 = 52.5, (60+60+40)/3 = 53.33, and 70.
		assertEquals(List.of("52.5", "53.33", "70"), values(activity));
		choose(activity, 4);
		// Position 4 averages the reps: (5+3)/2 = 4, (5+5+8)/3 = 6, and 3.
		assertEquals(List.of("4", "6", "3"), values(activity));

		choose(activity, 2);
		EditText input = (EditText) activity.findViewById(R.id.editText1);
		assertTrue(input.isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
		// Position 2 takes a rep count from the input: with 5, the first day gives 50 and the
		// middle day 60, and the day with only 70×3 drops out.
		input.setText("5");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.settle();
		assertEquals(List.of("50", "60"), values(activity));

		choose(activity, 5);
		// Position 5 takes a weight: with 60, only the middle day has a value, 5; the 70×3 day
		// drops out.
		input.setText("60");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.settle();
		assertEquals(List.of("5"), values(activity));
	}

	private static List<String> values(Activity activity) {
		List<String> rows = rows(activity);
		List<String> values = new java.util.ArrayList<String>();
		for (int i = 1; i < rows.size(); i += 2) {
			values.add(rows.get(i));
		}
		return values;
	}

	@Test
	@Config(application = PaidApplication.class)
	public void anotherIntervalRegroupsAndIsChecked() throws Exception {
		StatisticsActivity activity = open();
		android.view.Menu menu = Screens.optionsMenu(activity);
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
				menu.findItem(R.id.menu_interval_three_months));
		Screens.settle();
		// The three-month interval groups by week number, and the value per week stays the
		// heaviest weight.
		assertEquals(List.of("W8", "55", "W9", "60", "W11", "70"), rows(activity));
		assertEquals(activity.getString(R.string.menu_last_three_months),
				((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		assertTrue(menu.findItem(R.id.menu_interval_three_months).isCheckable());
		assertTrue(menu.findItem(R.id.menu_interval_three_months).isChecked());
		assertFalse(menu.findItem(R.id.menu_interval_last_ten).isChecked());

		Screens.clickMenuItem(activity, R.id.menu_interval_year);
		// The year interval groups by month: the first two workouts merge into one month with the
		// heaviest weight 60.
		assertEquals(List.of("Feb", "60", "Mar", "70"), rows(activity));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void weeksAndMonthsOfLastYearComeBeforeThisYearsOnes() throws Exception {
		TestData.set(TestData.entry(TestData.workout("Early", TimeUtil.getStartOfMonth(2025, 11)), 19), 30, 5);
		Uri entry = TestData.entry(TestData.workout("Before Christmas", TimeUtil.fromJulianDay(
				TimeUtil.toJulianDay(TimeUtil.getStartOfMonth(2025, 11)) + 21)), 19);
		TestData.set(entry, 40, 5);
		TestData.set(TestData.entry(TestData.workout("New week", TimeUtil.getEndOfMonth(2025, 11)), 19), 45, 5);
		StatisticsActivity activity = open();
		Screens.clickMenuItem(activity, R.id.menu_interval_three_months);
		// The first December workout falls outside three months. The last day of December lies in
		// week 1, so W52, then W1, come before this year's weeks.
		assertEquals(List.of("W52", "40", "W1", "45", "W8", "55", "W9", "60", "W11", "70"), rows(activity));

		Screens.clickMenuItem(activity, R.id.menu_interval_year);
		// December's heaviest weight is 45, and December is listed before this year's months.
		assertEquals(List.of("Dec", "45", "Feb", "60", "Mar", "70"), rows(activity));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void aRowSelectsItsGraphValueAndAGraphValueChecksItsRow() throws Exception {
		StatisticsActivity activity = open();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		LineGraphView graph = (LineGraphView) activity.findViewById(R.id.lineGraphView1);
		// Clicking list row 1 selects graph value 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, graph.getSelection());

		// Tapping a graph point selects it and checks the matching list row.
		tapValue(graph, 2);
		assertEquals(2, graph.getSelection());
		assertEquals(2, list.getCheckedItemPosition());
	}

	/**
	 * The tap lands on the pixel the graph maps the adapter value to, with down and up at the same
	 * time and place.
	 */
	private static void tapValue(LineGraphView graph, int position) {
		float x = graph.getXForValue(graph.getAdapter().getValue(position));
		float y = graph.getYForValue(graph.getAdapter().getValue(position));
		long now = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	@Config(application = PaidApplication.class)
	public void setsWithoutWeightShowTheirPointsInTheGraph() throws Exception {
		int today = TimeUtil.toJulianDay(TimeUtil.getToday());
		// Exercise 6 sets with weight 0 must still plot inside the graph and remain tappable.
		TestData.set(TestData.entry(TestData.workout("Chins", TimeUtil.fromJulianDay(today - 3)), 6), 0, 8);
		TestData.set(TestData.entry(TestData.workout("Chins", TimeUtil.fromJulianDay(today - 2)), 6), 0, 9);
		StatisticsActivity activity = open("6");
		LineGraphView graph = (LineGraphView) activity.findViewById(R.id.lineGraphView1);
		float y = graph.getYForValue(graph.getAdapter().getValue(1));
		assertTrue(y + " of " + graph.getHeight(), y >= 0 && y <= graph.getHeight());

		tapValue(graph, 1);
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getCheckedItemPosition());
	}

	@Test
	@Config(application = PaidApplication.class)
	public void theLastTenShowsTheNewestTenDaysOldestFirst() throws Exception {
		int today = TimeUtil.toJulianDay(TimeUtil.getToday());
		// Eleven older workouts are added, 42 down to 32 days back, each with weight equal to its
		// offset from 12 down to 2 and 1 rep.
		for (int day = 12; day >= 2; day--) {
			TestData.set(TestData.entry(TestData.workout("Day", TimeUtil.fromJulianDay(today - 30 - day)), 19), day, 1);
		}
		StatisticsActivity activity = open();
		List<String> values = values(activity);
		assertEquals(10, values.size());
		// With 14 days in total, the newest ten drop the weights 12 to 9, leaving 8, 7, 6, 5, 4,
		// 3, 2, 55, 60, 70; items 4 to 9 of these are checked.
		assertEquals(List.of("4", "3", "2", "55", "60", "70"), values.subList(4, 10));
	}
}
