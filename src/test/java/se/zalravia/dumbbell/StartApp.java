package se.zalravia.dumbbell;

import android.os.SystemClock;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, in Robolectric, and prints what its screen shows. Run with
 * mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The app's clock starts at 1970 here; the start shows today's month.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		System.out.println(Screens.describe(Screens.launch()));
	}
}
