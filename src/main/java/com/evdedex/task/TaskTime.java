package com.evdedex.task;

import com.drariria.util.Documents;
import com.drariria.util.Numbers;

import java.util.Calendar;

import org.w3c.dom.Element;

import static com.tallelio.task.TaskTime.getIntArray;

/**
 * Run times of a scheduled task, read from its task_conf XML:
 * &lt;task begin="millis" upto="millis"&gt;&lt;mon&gt;&lt;element value="0"/&gt;...&lt;/mon&gt;&lt;week&gt;...&lt;/week&gt;
 * &lt;day&gt;...&lt;/day&gt;&lt;time&gt;&lt;element value="minutes since midnight"/&gt;...&lt;/time&gt;&lt;/task&gt;.
 * A missing mon list means every month, a missing day list every day, a missing time list 00:00.
 * Several times per day come on top of the date matching in TaskDate.
 */
public class TaskTime extends TaskDate {
	private final int[] minutes;
	private final long first;
	private final long upto;

	public static TaskTime newInstance(Element element) {
		// Without begin only the current time bounds the first run; without upto runs never end.
		long first = Numbers.toLong(element.getAttribute("begin"), 0L);
		long upto = Numbers.toLong(element.getAttribute("upto"), Long.MAX_VALUE);
		int[] months = getIntArray(Documents.getElement(element, "mon"));
		int[] weeks = getIntArray(Documents.getElement(element, "week"));
		int[] dates = getIntArray(Documents.getElement(element, "day"));
		int[] minutes = getIntArray(Documents.getElement(element, "time"));
		if (months == null)
			months = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		if (dates == null)
			dates = new int[0];
		if (minutes == null)
			minutes = new int[] { 0 };
		return new TaskTime(months, weeks, dates, minutes, first, upto);
	}

	public TaskTime(int[] months, int[] weeks, int[] dates, int[] minutes, long first, long upto) {
		// Hour 23 and minute 59 make the date search stop at the end of a matching day; the time
		// of day comes from minutes.
		super(months, weeks, dates, new int[] { 23 }, new int[] { 59 });
		this.minutes = minutes;
		this.first = first;
		this.upto = upto;
	}

	/**
	 * The next run after pre, or -1 once it would fall after upto.
	 */
	public long getNextTime(long pre) {
		Calendar prec = getCalendar(pre);
		// The search starts at the later of begin and now, so runs missed in the past are not
		// caught up.
		Calendar next = getCalendar(getNextDateTime(pre, Math.max(first, System.currentTimeMillis())));
		long time = -1;
		if (!sameDay(next, prec)) {
			setMinute(next, minutes[0]);
			time = next.getTimeInMillis();
		} else {
			// E.g. pre at 08:30 gives 510; with minutes {480, 720} the next run is 12:00 the same
			// day.
			int preMinute = prec.get(Calendar.HOUR_OF_DAY) * 60 + prec.get(Calendar.MINUTE);
			for (int i = 0; i < minutes.length && time == -1; i++) {
				if (minutes[i] > preMinute) {
					setMinute(next, minutes[i]);
					time = next.getTimeInMillis();
				}
			}
			if (time == -1) {
				// No later time remains today: the first time of the next matching day.
				next.set(Calendar.DAY_OF_YEAR, next.get(Calendar.DAY_OF_YEAR) + 1);
				next.set(Calendar.HOUR_OF_DAY, 0);
				next.set(Calendar.MINUTE, 0);
				// Searches from midnight of the following day for the next matching date.
				next = getCalendar(getNextDateTime(0L, next.getTimeInMillis()));
				setMinute(next, minutes[0]);
				time = next.getTimeInMillis();
			}
		}
		// -1 once the run would fall after upto.
		return time > upto ? -1 : time;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static void setMinute(Calendar c, int minute) {
		// E.g. 750 gives 12:30.
		c.set(Calendar.HOUR_OF_DAY, minute / 60);
		c.set(Calendar.MINUTE, minute % 60);
	}
}
