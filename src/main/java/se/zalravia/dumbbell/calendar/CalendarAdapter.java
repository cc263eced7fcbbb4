/*
 * Turns list positions into calendar weeks by fixed arithmetic from a first Sunday, so each row's
 * days are computed and never stored. setEvents groups events by Julian day, and setFocusedMonth
 * sets the month to stand out; both redraw the rows. getView fills each of the row's seven day
 * cells and colours it by whether the day is today, lies in the focused month, or has events. The
 * Julian day is put in each cell's tag, and a tap reads it back to report the day and its events
 * to the listener.
 */
package se.zalravia.dumbbell.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.time.TimeUtil;

/**
 * One row per week, Sunday to Saturday, from the week of 1 January 1970 on. Days of the focused
 * month, today and days with events are coloured apart; a tap on a day reports it.
 */
public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {

	public interface OnDaySelectedListener {
		/**
		 * @param events
		 *            the events of that day, or null when the day has none.
		 */
		void onDaySelected(Time day, List<CalendarEvent> events);
	}

	/** The Julian day of Sunday 28 December 1969, the first day of the first row. */
	private static final int FIRST_JULIAN_DAY = Time.EPOCH_JULIAN_DAY - 4;
	/**
	 * 5300 rows of seven days make 37100 days, which reaches more than a century past the first
	 * row.
	 */
	private static final int WEEK_COUNT = 100 * 53;
	/**
	 * Converted to pixels in newWeek using the screen density.
	 */
	private static final int DAY_HEIGHT_DP = 44;

	private final Context mContext;
	private final OnDaySelectedListener mListener;
	/**
	 * Keyed by Julian day, and each list keeps the order setEvents received its events in. A
	 * missing key means the day has no events, which is why the listener can be given null.
	 */
	private final SparseArray<List<CalendarEvent>> mEvents = new SparseArray<List<CalendarEvent>>();
	private int mFocusYear;
	private int mFocusMonth;

	public CalendarAdapter(Context context, OnDaySelectedListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setEvents(List<? extends CalendarEvent> events) {
		// Replaces all earlier events; an empty list clears the calendar.
		mEvents.clear();
		for (CalendarEvent event : events) {
			List<CalendarEvent> day = mEvents.get(event.getJulianDay());
			if (day == null) {
				day = new ArrayList<CalendarEvent>();
				mEvents.put(event.getJulianDay(), day);
			}
			day.add(event);
		}
		notifyDataSetChanged();
	}

	public void setFocusedMonth(int year, int month) {
		mFocusYear = year;
		mFocusMonth = month;
		notifyDataSetChanged();
	}

	public static int getWeekPosition(int julianDay) {
		// Uses integer division, so every day of a week maps to the same row: Thursday 1 January
		// 1970 is 4 days after the first Sunday, and 4 / 7 gives row 0. Days up to six before the
		// first row also give 0, because Java division truncates toward zero.
		return (julianDay - FIRST_JULIAN_DAY) / 7;
	}

	/**
	 * The Julian day of the given day (0 is Sunday) in the week at the position.
	 */
	public static int getJulianDay(int position, int weekDay) {
		// The inverse of getWeekPosition: position 0 with weekDay 4 gives FIRST_JULIAN_DAY + 4,
		// the epoch day, 1 January 1970.
		return FIRST_JULIAN_DAY + position * 7 + weekDay;
	}

	@Override
	public int getCount() {
		return WEEK_COUNT;
	}

	@Override
	public Integer getItem(int position) {
		// The item of a row is the Julian day of its Sunday.
		return getJulianDay(position, 0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row view comes from newWeek, so a recycled view is always a LinearLayout with
		// seven TextViews.
		final LinearLayout week = convertView != null ? (LinearLayout) convertView : newWeek();
		// Computed once per row rather than once per cell.
		final int today = TimeUtil.toJulianDay(TimeUtil.getToday());
		final Resources res = mContext.getResources();
		for (int i = 0; i < 7; i++) {
			final int julianDay = getJulianDay(position, i);
			final Time time = TimeUtil.fromJulianDay(julianDay);
			final boolean focused = time.year == mFocusYear && time.month == mFocusMonth;
			final List<CalendarEvent> events = mEvents.get(julianDay);
			final TextView day = (TextView) week.getChildAt(i);
			// A recycled cell still has the tag of another day, so the tag is set on every bind.
			day.setTag(julianDay);
			day.setText(String.valueOf(time.monthDay));
			// Today's colour wins over the focused month's, and the focused month's wins over that
			// of the other months.
			day.setTextColor(res.getColor(julianDay == today ? R.color.month_current_day_number
					: focused ? R.color.month_focus_day_number : R.color.month_other_month_day_number));
			if (events != null) {
				// An event's colour wins even over today's background; only the first event of the
				// day sets it.
				day.setBackgroundColor(events.get(0).getColor());
			} else if (julianDay == today) {
				day.setBackgroundColor(res.getColor(R.color.month_current_day_bgcolor));
			} else {
				day.setBackgroundColor(res.getColor(focused ? R.color.month_bgcolor
						: R.color.month_other_bgcolor));
			}
		}
		return week;
	}

	private LinearLayout newWeek() {
		final LinearLayout week = new LinearLayout(mContext);
		// At a density of 2.0, 44 dp gives 88 pixels; the cast drops any fraction.
		final int height = (int) (DAY_HEIGHT_DP * mContext.getResources().getDisplayMetrics().density);
		week.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		for (int i = 0; i < 7; i++) {
			final TextView day = new TextView(mContext);
			day.setGravity(Gravity.CENTER);
			day.setOnClickListener(this);
			// A width of 0 with weight 1 splits the row equally among the seven days.
			week.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return week;
	}

	@Override
	public void onClick(View v) {
		final int julianDay = (Integer) v.getTag();
		// The events are null for a day without events.
		mListener.onDaySelected(TimeUtil.fromJulianDay(julianDay), mEvents.get(julianDay));
	}
}
