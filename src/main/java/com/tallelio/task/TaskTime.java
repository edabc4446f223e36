/*
 * Schedule read from an XML element. TaskDate, with hour and minute fixed at 23:59, picks the
 * qualifying date. This class then picks the time of day from a sorted list of minutes past
 * midnight. On pre's own date it takes the next listed minute after pre, otherwise the first
 * listed minute of the chosen date. The begin time and the current time set the earliest date
 * considered, and TaskManager reads upto to stop scheduling.
 */
package com.tallelio.task;

import com.drariria.util.Documents;
import com.drariria.util.Numbers;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TaskTime extends TaskDate {
	private int[] minutes;
	private long first;
	long upto;

	public static TaskTime newTaskTime(Element element) {
		long first = Numbers.toLong(element.getAttribute("begin"), 0L), upto = Numbers.toLong(element
				.getAttribute("upto"), Long.MAX_VALUE);
		int[] months = getIntArray(Documents.getElement(element, "mon")), weeks = getIntArray(Documents.getElement(
				element, "week")), dates = getIntArray(Documents.getElement(element, "day")), minutes = getIntArray(Documents
				.getElement(element, "time"));
		// An open bound (no element) means every month, every day and midnight.
		if (months == null)
			months = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		if (dates == null)
			dates = new int[0];
		if (minutes == null)
			minutes = new int[] { 0 };
		return new TaskTime(months, weeks, dates, minutes, first, upto);
	}

	/**
	 * Reads the value attribute of each nested element into a sorted array; a missing element or
	 * one with no entries gives null.
	 */
	public static int[] getIntArray(Element element) {
		if (element == null)
			return null;
		NodeList list = element.getElementsByTagName("element");
		int[] arr = new int[list.getLength()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = Integer.parseInt(((Element) list.item(i)).getAttribute("value"));
		}
		if (arr.length == 0)
			return null;
		Arrays.sort(arr);
		return arr;
	}

	public TaskTime(int[] months, int[] weeks, int[] dates, int[] minutes, long first, long upto) {
		// Hour 23 and minute 59 make the parent return 23:59 on the chosen date, so only the date
		// is kept from it.
		super(months, weeks, dates, new int[] { 23 }, new int[] { 59 });
		this.minutes = minutes;
		this.first = first;
		this.upto = upto;
	}

	public long getNextTime(long pre) {
		Calendar next = getCalendar(super.getNextTime(pre, Math.max(first, System.currentTimeMillis())));
		Calendar prec = getCalendar(pre);
		if (!equalsDate(next, prec)) {
			setMinute(next, minutes[0]);
			return next.getTimeInMillis();
		}
		int preMinute = getMinute(prec);
		for (int i = 0; i < minutes.length; i++) {
			if (minutes[i] > preMinute) {
				setMinute(next, minutes[i]);
				return next.getTimeInMillis();
			}
		}
		// No listed minute is left today, so the search restarts from the next day; a lenient
		// calendar rolls day 366 into the next year.
		next.set(Calendar.DAY_OF_YEAR, next.get(Calendar.DAY_OF_YEAR) + 1);
		next = getCalendar(super.getNextTime(0L, next.getTimeInMillis()));
		setMinute(next, minutes[0]);
		return next.getTimeInMillis();
	}

	private static boolean equalsDate(Calendar a, Calendar b) {
		if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}

		return false;
	}

	/**
	 * Minutes count from midnight, so 880 gives 14:40.
	 */
	private static void setMinute(Calendar c, int minute) {
		c.set(Calendar.HOUR_OF_DAY, minute / 60);
		c.set(Calendar.MINUTE, minute % 60);
	}

	private static int getMinute(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * Prints 100 successive run times for a sample schedule.
	 */
	public static void main(String[] args) {
		TaskTime task = new TaskTime(new int[] { 3 }, null, new int[] { 7 }, new int[] { 880, 881, 882, 883, 884, 885,
				886, 887, 888, 889 }, 0L, 555555555555L);
		long millis = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			millis = task.getNextTime(millis);
			System.out.println(new Timestamp(millis));
		}
	}
}
