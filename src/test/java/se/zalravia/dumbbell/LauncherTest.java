/*
 * Launches the app's launcher with a fixed today and one stored workout, while a database
 * transaction is held open until the first layout, so the loaded workouts arrive during that
 * layout. It then checks the first visible calendar row, the month list fragment, a weekday label
 * and the workout's name.
 */
package se.zalravia.dumbbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.zalravia.dumbbell.calendar.CalendarList;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.ui.MonthOverviewFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void theLauncherShowsTheCalendarOfThisMonthAndTheMonthList() throws Exception {
		Screens.setToday(2026, 11, 17);
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("name", "Legs");
		// Dates are stored as Julian day numbers.
		values.put("date", TimeUtil.toJulianDay(TimeUtil.getToday()));
		app.getContentResolver().insert(TrainingContract.Workouts.CONTENT_URI, values);

		// The workouts arrive while the first frame is laid out.
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("training.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Android's beginTransaction is exclusive. This one runs on its own connection and stays
		// open until the launched activity's first global layout.
		db.beginTransaction();
		// Registered before the launch, so the launcher's start is caught.
		app.registerActivityLifecycleCallbacks(new ActivityStarted() {
			@Override
			public void onActivityStarted(Activity activity) {
				final View decor = activity.getWindow().getDecorView();
				decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed first so the single transaction is ended only once.
						decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						db.endTransaction();
						try {
							// Holds the thread running the layout for 500 ms after the release, so
							// the released read can finish while this first layout is still under
							// way.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							throw new AssertionError(e);
						}
					}
				});
			}
		});
		FragmentActivity activity = (FragmentActivity) Screens.launch();

		CalendarList calendar = (CalendarList) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		// 1 December 2026 is a Tuesday, so the week showing the start of the focused month begins
		// on Sunday 29 November.
		assertEquals(List.of("29", "30", "1", "2", "3", "4", "5"), Screens.texts(calendar.getListView().getChildAt(0)));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof MonthOverviewFragment);
		List<String> texts = Screens.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains("Sun"));
		// The message lists every text shown, to explain a failure.
		assertTrue(texts.toString(), texts.contains("Legs"));
	}

	/**
	 * Empty bodies for every callback but onActivityStarted, which each subclass writes.
	 */
	private abstract static class ActivityStarted implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
