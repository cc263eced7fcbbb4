package se.zalravia.dumbbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.ui.MonthOverviewFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void theLauncherShowsTheCalendarAndTheMonthList() throws Exception {
		Screens.setToday(2026, 11, 17);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, main).setup().get();
		Screens.settle();

		CalendarList calendar = (CalendarList) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		assertEquals(List.of("29", "30", "1", "2", "3", "4", "5"), Screens.texts(calendar.getListView().getChildAt(0)));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof MonthOverviewFragment);
		List<String> texts = Screens.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains("Sun"));
		assertTrue(texts.contains(activity.getString(R.string.list_workouts_empty)));
	}
}
