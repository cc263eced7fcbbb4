package se.zalravia.dumbbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


/**
 * Helpers of the tests: letting background work finish, and reading a screen.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Runs the main looper, with its frames, 20 ms at a time for 400 ms at least, and on until it
	 * has had nothing to do for 15 turns while background tasks had time to post their results.
	 */
	public static void settle() throws InterruptedException {
		int quiet = 0;
		for (int i = 0; i < 300 && (i < 20 || quiet < 15); i++) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/**
	 * Moves the clock of the app, which starts at 1 January 1970 here, to noon (UTC) of the day.
	 */
	public static void setToday(int year, int month, int monthDay) {
		SystemClock.setCurrentTimeMillis(LocalDate.of(year, month + 1, monthDay).atTime(12, 0)
				.toInstant(ZoneOffset.UTC).toEpochMilli());
	}

	/**
	 * Starts the manifest's launcher activity as Android does, in touch mode as on a phone, and lets
	 * its loaders finish.
	 */
	public static Activity launch() throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		settle();
		return activity;
	}

	/**
	 * The action bar title and the texts of the visible views.
	 */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append("== ").append(activity.getClass().getSimpleName());
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
			out.append(" | title: ").append(activity.getActionBar().getTitle());
		}
		out.append('\n');
		for (String text : texts(activity.getWindow().getDecorView())) {
			out.append(text).append('\n');
		}
		return out.toString();
	}

	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * A context menu item for the list row at the position.
	 */
	public static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/**
	 * The options menu as the activity and its fragments build and prepare it now.
	 */
	public static Menu optionsMenu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Selects the item of the activity's options menu, as a tap on it does.
	 */
	public static void clickMenuItem(Activity activity, int id) throws InterruptedException {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id));
		settle();
	}

	/**
	 * The texts of every row of the list's adapter, shown or scrolled away.
	 */
	public static List<String> rows(AbsListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}
}
