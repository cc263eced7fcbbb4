package se.zalravia.dumbbell.model;

import android.database.Cursor;

import java.util.List;

/**
 * Interface for building model objects from a Cursor.
 * 
 * @param <M>
 *            The model type.
 */
public interface ModelBuilder<M> {
	/**
	 * Build a List of M instances from all available rows in the Cursor.
	 * 
	 * @param c
	 *            The cursor.
	 * @return a List of M instances.
	 */
	public List<M> build(Cursor c);
}
