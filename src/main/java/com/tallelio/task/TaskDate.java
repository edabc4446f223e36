/*
 * Finds the next moment, to the minute, that falls in allowed sets of months, days, hours and
 * minutes. Levels 0 to 3 of config, types and mins are month, day of month, hour and minute.
 * getNextTime walks these levels from coarsest to finest. At each level it keeps an allowed value,
 * jumps to the next allowed one, or carries into the coarser field through bubbleUp and rechecks
 * from there. The day set is rebuilt for each candidate month by getDates.
 */
package com.tallelio.task;

import java.sql.Timestamp;
import java.util.Calendar;

public class TaskDate {
	private static final int[] types = { Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE };
	private static final int[] mins = { 0, 1, 0, 0 };

	/**
	 * Level 1 is filled per month by getNextTime; months are zero-based like Calendar.MONTH, and
	 * every array must be sorted ascending for getCurrent.
	 */
	private int[][] config = new int[4][];
	protected int[] weeks;
	protected int[] dates;

	public TaskDate(int[] months, int[] weeks, int[] dates, int[] hours, int[] minutes) {
		config[0] = months;
		config[2] = hours;
		config[3] = minutes;
		this.dates = dates;
		this.weeks = weeks;
	}

	public int[] getDates(Calendar c) {
		if (weeks == null)
			return getDateSetOfMonth(c, dates);
		else
			return getDateSetOfWeek(c, weeks, dates);
	}

	/**
	 * Turns flags into 1-based positions: flags set at indexes 0 and 4 give {1, 5}.
	 */
	private static int[] getIntArray(boolean[] arr) {
		int len = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i])
				len++;
		}
		int[] positions = new int[len];
		len = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i])
				positions[len++] = i + 1;
		}
		return positions;
	}

	private static int[] getArray(int end) {
		int[] arr = new int[end];
		for (int i = 0; i < end; i++) {
			arr[i] = i + 1;
		}
		return arr;
	}

	private static int[] getDateSetOfMonth(Calendar c, int[] date) {
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (date.length == 0)
			return getArray(max);

		boolean[] arr = new boolean[max];
		for (int i = 0; i < date.length; i++) {
			// Negative dates count back from the month end: -1 in a 30-day month sets day 30.
			// Dates past the end are clamped; the caller's array is left unchanged.
			int d = date[i] > max ? max : date[i];
			arr[d < 0 ? max + d : d - 1] = true;
		}
		return getIntArray(arr);
	}

	/**
	 * Weekdays run from 1 (Sunday) to 7, and larger values are clamped to 7; a negative week
	 * counts back, with -1 meaning the last week. For a month starting on Wednesday (min 4), week
	 * 1 Friday (d 6) gives index 0*7-4+6=2, which is day 3.
	 */
	private static int[] getDateSetOfWeek(Calendar cc, int[] week, int[] date) {
		Calendar c = getCalendar(cc.getTimeInMillis());
		boolean[] arr = new boolean[c.getActualMaximum(Calendar.DAY_OF_MONTH)];
		c.set(Calendar.DAY_OF_MONTH, 1);
		int min = c.get(Calendar.DAY_OF_WEEK);
		c.set(Calendar.DAY_OF_MONTH, arr.length);
		int max = c.get(Calendar.DAY_OF_WEEK);
		int maxWeek = c.getActualMaximum(Calendar.WEEK_OF_MONTH);

		if (week.length == 0)
			week = getArray(maxWeek);

		for (int i = 0; i < week.length; i++) {
			for (int j = 0; j < date.length; j++) {
				int w = week[i] < 0 ? maxWeek + week[i] + 1 : week[i], d = date[j];

				if (w > maxWeek)
					w = maxWeek;
				if (d > 7)
					d = 7;
				// A weekday before the 1st in week one, or after the last day in the last week,
				// moves into the neighbouring week so the index stays inside the month.
				if (w == 1 && d < min)
					w++;
				if (w >= maxWeek && d > max)
					w--;
				arr[(w - 1) * 7 - min + d] = true;
			}
		}
		return getIntArray(arr);
	}

	protected static Calendar getCalendar(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Returns -1 when the current value is allowed, or the next larger allowed value. If every
	 * allowed value is smaller, it returns -2 so the caller carries.
	 */
	private int getCurrent(Calendar c, int type) {
		int value = c.get(types[type]);
		int[] values = config[type];
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value)
				return -1;
			if (values[i] > value)
				return values[i];
		}
		return -2;
	}

	/**
	 * Adds one to the field, resets every finer field to its minimum and returns the coarsest
	 * level that changed. Adding a day on 31 January returns 0, because the month moved. A year
	 * carry resets all four levels and returns -1.
	 */
	private static int bubbleUp(Calendar c, int type) {
		Calendar old = getCalendar(c.getTimeInMillis());
		c.add(type, 1);
		int firstChanged = -1;
		boolean reset = type == Calendar.YEAR;
		for (int i = 0; i < 4; i++) {
			if (firstChanged == -1 && old.get(types[i]) != c.get(types[i])) {
				firstChanged = i;
			}
			if (types[i] == type) {
				reset = true;
			} else if (reset) {
				c.set(types[i], mins[i]);
			}
		}
		if (type == Calendar.YEAR)
			firstChanged = -1;
		return firstChanged;
	}

	/**
	 * Starts from the later of pre and first, with seconds dropped; once a coarser field has
	 * jumped ahead (isFirst), finer fields take their smallest allowed value.
	 */
	public long getNextTime(long pre, long first) {
		Calendar prec = getCalendar(pre);
		Calendar curc = getCalendar(Math.max(pre, first));
		boolean isFirst = false;
		for (int i = 0; i < 4; i++) {
			if (i == 1)
				config[1] = getDates(curc);

			if (isFirst) {
				curc.set(types[i], config[i][0]);
			} else {
				int value = getCurrent(curc, i);
				if (value > -1) {
					// The day is set to 1 before the month changes, so a day such as 31 cannot
					// spill into the month after.
					if (i == 0)
						curc.set(types[1], mins[1]);
					curc.set(types[i], value);
					isFirst = true;
				} else if (value == -2 || (value == -1 && i == 3 && curc.equals(prec))) {
					int type = value == -1 ? types[i] : i == 0 ? Calendar.YEAR : types[i - 1];
					i = bubbleUp(curc, type);
					// A result of -1 means all levels were reset, so the rest take their first
					// values; otherwise i-- makes the loop recheck from the changed level.
					if (i == -1)
						isFirst = true;
					else
						i--;
				}

			}
		}
		return curc.getTimeInMillis();
	}

	/**
	 * Prints 100 successive times for a sample configuration.
	 */
	public static void main(String[] args) {
		TaskDate task = new TaskDate(new int[] { 1 }, new int[] { 1 }, new int[] { 1 }, new int[1], new int[1]);
		long millis = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			millis = task.getNextTime(millis, System.currentTimeMillis());
			System.out.println(new Timestamp(millis));
		}
	}

}
