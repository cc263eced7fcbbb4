package se.zalravia.dumbbell.time;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormatSymbols;

/**
 * Date helpers. Dates are stored and passed around as Julian day numbers, and turned into Times
 * at the start of that day in the local time zone.
 */
public final class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * The Julian day number of the Time's date; the time of day is dropped.
	 */
	public static int toJulianDay(Time time) {
		final Time day = new Time(time);
		day.normalize(true);
		return Time.getJulianDay(day.toMillis(true), day.gmtoff);
	}

	public static Time fromJulianDay(int julianDay) {
		final Time time = new Time();
		time.setJulianDay(julianDay);
		return time;
	}

	/**
	 * Today at the start of the day, in the local time zone.
	 */
	public static Time getToday() {
		final Time now = new Time();
		now.setToNow();
		return fromJulianDay(toJulianDay(now));
	}

	/**
	 * The current month, 0-11 as in Time.month.
	 */
	public static int getCurrentMonth() {
		final Time now = new Time();
		now.setToNow();
		return now.month;
	}

	/**
	 * The first day of the month (0-11) of the year.
	 */
	public static Time getStartOfMonth(int year, int month) {
		final Time time = new Time();
		time.set(1, month, year);
		time.normalize(true);
		return time;
	}

	/**
	 * The last day of the month (0-11) of the year.
	 */
	public static Time getEndOfMonth(int year, int month) {
		final Time time = getStartOfMonth(year, month);
		time.monthDay = time.getActualMaximum(Time.MONTH_DAY);
		time.normalize(true);
		return time;
	}

	public static String getDateString(Context context, long millis) {
		return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_ABBREV_ALL);
	}

	/**
	 * The short name of the month, 0-11.
	 */
	public static String getMonthString(int month) {
		return DateFormatSymbols.getInstance().getShortMonths()[month];
	}
}
