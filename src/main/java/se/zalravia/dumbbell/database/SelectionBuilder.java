package se.zalravia.dumbbell.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects a table, a selection with its arguments and projection mappings, and runs a query,
 * update or delete with them. Clauses given to where are joined with AND.
 */
public class SelectionBuilder {
	private String mTable;
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();
	private final Map<String, String> mProjectionMap = new HashMap<String, String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * An empty selection is ignored, with its arguments.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			Collections.addAll(mSelectionArgs, selectionArgs);
		}
		return this;
	}

	/**
	 * The projection column is computed by the expression.
	 */
	public SelectionBuilder map(String column, String expression) {
		mProjectionMap.put(column, expression + " AS " + column);
		return this;
	}

	/**
	 * The projection column is read from the given table of a join.
	 */
	public SelectionBuilder mapToTable(String column, String table) {
		mProjectionMap.put(column, table + "." + column);
		return this;
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return query(db, columns, null, null, orderBy, null);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having,
			String orderBy, String limit) {
		return db.query(mTable, mapColumns(columns), getSelection(), getSelectionArgs(), groupBy,
				having, orderBy, limit);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}

	private String getSelection() {
		return mSelection.length() == 0 ? null : mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	private String[] mapColumns(String[] columns) {
		if (columns == null) {
			return null;
		}
		final String[] mapped = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			final String expression = mProjectionMap.get(columns[i]);
			mapped[i] = expression != null ? expression : columns[i];
		}
		return mapped;
	}
}
