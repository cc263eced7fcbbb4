package se.zalravia.dumbbell.model;

import android.text.format.Time;

/**
 * Represents a workout. A workout consists of id, a name, an date and an note
 * reference id.
 * 
 */
public class Workout {
	/** The workout's id */
	public long _id;
	/** The workout's note reference id */
	public long noteId;
	/** The workout's date */
	public Time date;
	/** The workout's title */
	public String title;
}
