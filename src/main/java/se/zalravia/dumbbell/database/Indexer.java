/*
 * Turns an ordered list of items into content provider update operations that set each item's
 * row_index to its list position. A caller can then save a reordering with one batch. Each item is
 * matched by _id through getIdent().
 */
package se.zalravia.dumbbell.database;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Indexer {
    private Uri mUri;

    public Indexer(Uri uri) {
        mUri = uri;
    }

    public ArrayList<ContentProviderOperation> index(List<? extends Indexed> values) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < values.size(); i++) {
            Indexed index = values.get(i);
            // Position i becomes row_index, so a list [id 7, id 3] sets row 7 to 0 and row 3 to 1.
            ops.add(ContentProviderOperation.newUpdate(mUri)
                    .withSelection("_id=?", new String[]{String.valueOf(index.getIdent())})
                    .withValue("row_index", i)
                    .build());
        }

        return ops;
    }

    public interface Indexed {
        public long getIdent();
    }
}
