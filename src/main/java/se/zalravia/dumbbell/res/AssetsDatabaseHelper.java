package se.zalravia.dumbbell.res;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import se.zalravia.dumbbell.util.FileUtil;

/**
 * Puts the prepacked database of the assets folder in place of the app's database, once.
 */
public class AssetsDatabaseHelper {
	private final Context mContext;
	private final String mName;

	public AssetsDatabaseHelper(Context context, String name) {
		mContext = context;
		mName = name;
	}

	/**
	 * Copies assets/<name> to the database path when no database file is there yet.
	 */
	public void copyDatabaseIfNotExists() throws IOException {
		final File database = mContext.getDatabasePath(mName);
		if (database.exists()) {
			return;
		}
		database.getParentFile().mkdirs();
		FileUtil.copy(mContext.getAssets().open(mName), database);
	}
}
