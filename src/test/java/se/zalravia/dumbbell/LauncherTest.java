package se.zalravia.dumbbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.ui.MonthOverviewFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void theLauncherShowsTheCalendarOfThisMonthAndTheMonthList() throws Exception {
		Screens.setToday(2026, 11, 17);
		FragmentActivity activity = (FragmentActivity) Screens.launch();

		CalendarList calendar = (CalendarList) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		assertEquals(List.of("29", "30", "1", "2", "3", "4", "5"), Screens.texts(calendar.getListView().getChildAt(0)));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof MonthOverviewFragment);
		List<String> texts = Screens.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains("Sun"));
		assertTrue(texts.contains(activity.getString(R.string.list_workouts_empty)));
	}
}
