package com.tallelio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Task scheduling: the next run of a daily task at 10:00 and 16:30, read from its task_conf XML.
 */
public class TaskTimeTest {

	@Test
	public void nextRunIsTheNextConfiguredTimeOfDay() throws Exception {
		// Values are minutes of the day: 600 is 10:00 and 990 is 16:30.
		String conf = "<task begin=\"0\"><time><element value=\"600\"/><element value=\"990\"/></time></task>";
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(conf.getBytes("UTF-8"))).getDocumentElement();
		TaskTime time = TaskTime.newTaskTime(e);
		long now = System.currentTimeMillis();
		long next = time.getNextTime(now);
		// With two daily times, the next run is always strictly later and at most a day away.
		assertTrue(next > now && next - now <= 24L * 3600 * 1000);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(next);
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		assertTrue(minute == 600 || minute == 990);
		// The run after that one is the other time of day.
		c.setTimeInMillis(time.getNextTime(next));
		assertEquals(minute == 600 ? 990 : 600, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
	}

	/**
	 * Calendar months are numbered from 0, so this lists every month.
	 */
	private static final int[] MONTHS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so at() values compare exactly with
		// getNextTime results.
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTimeInMillis();
	}

	/** At 10:05, with runs at 10:05 and 10:30, the next run is 10:30 the same hour. */
	@Test
	public void nextRunIsALaterMinuteOfTheSameHour() {
		TaskDate td = new TaskDate(MONTHS, null, new int[0], new int[] { 10 }, new int[] { 5, 30 });
		long pre = at(2031, 2, 10, 10, 5);
		// A run due exactly at pre is not returned again; the answer is strictly later.
		assertEquals(at(2031, 2, 10, 10, 30), td.getNextTime(pre, pre));
	}

	/** From January 31st the next run in February is in February, not March. */
	@Test
	public void februaryIsNotSkippedAfterJanuary31() {
		// Month 1 is February.
		TaskDate feb = new TaskDate(new int[] { 1 }, null, new int[0], new int[] { 0 }, new int[] { 0 });
		long jan31 = at(2031, 0, 31, 12, 0);
		assertEquals(at(2031, 1, 1, 0, 0), feb.getNextTime(jan31, jan31));
		TaskDate the30th = new TaskDate(MONTHS, null, new int[] { 30 }, new int[] { 0 }, new int[] { 0 });
		// 2031 is not a leap year, so day 30 falls back to February 28th.
		assertEquals(at(2031, 1, 28, 0, 0), the30th.getNextTime(jan31, jan31));
	}

	/** Day 31, moved to the 28th in February, is again the 31st in March. */
	@Test
	public void dayClampedInAShortMonthStaysTheConfiguredDay() {
		TaskDate td = new TaskDate(MONTHS, null, new int[] { 31 }, new int[] { 0 }, new int[] { 0 });
		long feb1 = at(2031, 1, 1, 0, 0);
		assertEquals(at(2031, 1, 28, 0, 0), td.getNextTime(feb1, feb1));
		long mar1 = at(2031, 2, 1, 0, 0);
		assertEquals(at(2031, 2, 31, 0, 0), td.getNextTime(mar1, mar1));
	}
}
