package se.zalravia.dumbbell;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Delivers content change notifications as Android does: a change of a URI reaches the observers
 * of that URI and of every URI below it, and the observers of the URIs above it that watch their
 * descendants. Robolectric's own resolver skips the URIs below, which the app's screens rely on.
 */
@Implements(ContentResolver.class)
public class AndroidContentNotifications extends ShadowContentResolver {

	private static final List<Object[]> sObservers = new CopyOnWriteArrayList<Object[]>();
	/** Each test has an application of its own; the observers of an earlier test are dropped. */
	private static Application sApplication;

	private static List<Object[]> observers() {
		if (sApplication != RuntimeEnvironment.getApplication()) {
			sApplication = RuntimeEnvironment.getApplication();
			sObservers.clear();
		}
		return sObservers;
	}

	/** How many observers watch URIs of the app's provider now. */
	public static int providerObserverCount() {
		int count = 0;
		for (Object[] entry : observers()) {
			count += "se.zalravia.dumbbell.provider".equals(((Uri) entry[0]).getAuthority()) ? 1 : 0;
		}
		return count;
	}

	@Implementation
	protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
		observers().add(new Object[] { uri, notifyForDescendants, observer });
	}

	@Implementation
	protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer,
			int userHandle) {
		registerContentObserver(uri, notifyForDescendants, observer);
	}

	@Implementation
	protected void unregisterContentObserver(ContentObserver observer) {
		for (Object[] entry : observers()) {
			if (entry[2] == observer) {
				sObservers.remove(entry);
			}
		}
	}

	@Implementation
	protected void notifyChange(Uri uri, ContentObserver observer) {
		for (Object[] entry : observers()) {
			String watched = ((Uri) entry[0]).toString();
			String changed = uri.toString();
			if (watched.equals(changed) || watched.startsWith(changed + "/")
					|| ((Boolean) entry[1] && changed.startsWith(watched + "/"))) {
				((ContentObserver) entry[2]).dispatchChange(false, uri);
			}
		}
	}

	@Implementation
	protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
		notifyChange(uri, observer);
	}

	@Implementation
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		notifyChange(uri, observer);
	}

	@Implementation
	protected void notifyChange(Collection<Uri> uris, ContentObserver observer, int flags) {
		for (Uri uri : uris) {
			notifyChange(uri, observer);
		}
	}
}
