/*
 * Copies the app's training.db database file into the external cache directory under a
 * date-stamped name and returns the new copy. Before copying, it deletes whatever files that
 * directory already holds. backup() is the only entry point; the private helpers supply the source
 * path, the name and the destination.
 */
package se.zalravia.dumbbell.database;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.util.FileUtil;

public class DatabaseBackup {
    private Context mContext;

    public DatabaseBackup(Context context) {
        mContext = context;
    }

    public File backup() throws IOException {
        // Deletes every file in the external cache dir, not only earlier backups, so a new backup
        // replaces the old ones.
        removePreviousBackup();

        Time now = TimeUtil.getToday();
        InputStream input = new FileInputStream(getDatabaseFile());
        String backupName = formatBackup(now);

        FileUtil.copy(input, getBackupFile(backupName));

        return getBackupFile(backupName);
    }

    /**
     * Removes previous backups from the cache dir
     */
    private void removePreviousBackup() {
        File cache = mContext.getExternalCacheDir();
        File[] files = cache.listFiles();

        if(files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private String formatBackup(Time now) {
        // format3339(true) gives only the date part, so two backups made on the same day get the
        // same name.
        return "Backup_" + now.format3339(true) + ".dumbbell";
    }

    private File getDatabaseFile() {
        return mContext.getDatabasePath("training.db");
    }

    private File getBackupFile(String name) {
        return new File(mContext.getExternalCacheDir(), name);
    }
}
