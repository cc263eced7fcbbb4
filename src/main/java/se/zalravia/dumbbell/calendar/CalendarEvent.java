package se.zalravia.dumbbell.calendar;

/**
 * Something shown on a day of the calendar, in its own colour.
 */
public interface CalendarEvent {

	int getColor();

	int getJulianDay();
}
