package se.zalravia.dumbbell;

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
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, main).setup().get();
		Screens.settle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CalendarList);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof MonthOverviewFragment);
		List<String> texts = Screens.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains("Sun"));
		assertTrue(texts.contains(activity.getString(R.string.list_workouts_empty)));
	}
}
