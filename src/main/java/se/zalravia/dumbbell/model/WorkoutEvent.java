package se.zalravia.dumbbell.model;

import android.graphics.Color;

import se.zalravia.dumbbell.calendar.CalendarEvent;

/**
 * Represents a workout event to be shown in the calendar view.
 * 
 */
public final class WorkoutEvent implements CalendarEvent {
	/**
	 * A Julian day number, the same form the workouts date column and the "on" and "between" URIs
	 * use.
	 */
	private int mJulianDay;
	private long mWorkoutId;

	/**
	 * Create a new workout event.
	 * 
	 * @param day
	 *            The Julian day in which to show the event.
	 * @param workoutId
	 *            The workout id which this event represents.
	 */
	public WorkoutEvent(int day, long workoutId) {
		mJulianDay = day;
		mWorkoutId = workoutId;
	}

	@Override
	public int getColor() {
		// The colour string is parsed on every call, and every workout event gets the same colour.
		return Color.parseColor("#DB8400");
	}

	/**
	 * Get the workout id this event is representing.
	 * 
	 * @return The workout id.
	 */
	public long getWorkoutId() {
		return mWorkoutId;
	}

	@Override
	public int getJulianDay() {
		return mJulianDay;
	}
}
