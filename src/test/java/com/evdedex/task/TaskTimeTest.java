/*
 * Builds schedules from task XML or directly as TaskDate objects and checks the next run times
 * they compute against fixed calendar instants. These include a clamped month end and a finished
 * schedule.
 */
package com.evdedex.task;

import static org.junit.Assert.assertEquals;

import com.drariria.util.Documents;

import java.util.Calendar;

import org.junit.Test;

public class TaskTimeTest {

    /**
     * Calendar months are zero-based here, so 2 is March. clear() zeroes the seconds and
     * milliseconds, which lets results compare exactly.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** A schedule at 08:30 and 17:00 every day runs next at 17:00, then at 08:30 the next day. */
    @Test
    public void nextRunTimesFromTaskConf() {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        // Next year's dates lie after begin, which is set to the current time.
        int y = c.get(Calendar.YEAR) + 1;
        TaskTime tt = TaskTime.newInstance(Documents.newDocument(
                "<task begin='" + now + "'><time><element value='510'/><element value='1020'/></time></task>")
                .getDocumentElement());
        // 510 and 1020 are minutes after midnight: 8*60+30 and 17*60. From 09:00 the next run is
        // 17:00. From 17:00 itself the next run is 08:30 the following day.
        assertEquals(at(y, 2, 10, 17, 0), tt.getNextTime(at(y, 2, 10, 9, 0)));
        assertEquals(at(y, 2, 11, 8, 30), tt.getNextTime(at(y, 2, 10, 17, 0)));
    }

    @Test
    public void finishedAfterUpto() {
        TaskTime tt = TaskTime.newInstance(Documents.newDocument(
                "<task upto='1000'><time><element value='60'/></time></task>").getDocumentElement());
        // An upto of 1000 is far below any current time in milliseconds, so the schedule reports
        // -1, meaning no further run.
        assertEquals(-1L, tt.getNextTime(System.currentTimeMillis()));
    }

    private static final int[] MONTHS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    /** At 10:05, with runs at 10:05 and 10:30, the next run is 10:30 the same hour. */
    @Test
    public void nextRunIsALaterMinuteOfTheSameHour() {
        // Both arguments of getNextDateTime are the same instant in these tests. At 10:05, with
        // minutes 5 and 30, the next run is 10:30 and not 10:05 again.
        TaskDate td = new TaskDate(MONTHS, null, new int[0], new int[] { 10 }, new int[] { 5, 30 });
        long pre = at(2031, 2, 10, 10, 5);
        assertEquals(at(2031, 2, 10, 10, 30), td.getNextDateTime(pre, pre));
    }

    /** From January 31st the next run in February is in February, not March. */
    @Test
    public void februaryIsNotSkippedAfterJanuary31() {
        TaskDate feb = new TaskDate(new int[] { 1 }, null, new int[0], new int[] { 0 }, new int[] { 0 });
        long jan31 = at(2031, 0, 31, 12, 0);
        // Month 1 is February. With an empty day list the first run is February 1 at 00:00.
        assertEquals(at(2031, 1, 1, 0, 0), feb.getNextDateTime(jan31, jan31));
        TaskDate the30th = new TaskDate(MONTHS, null, new int[] { 30 }, new int[] { 0 }, new int[] { 0 });
        // 2031 is not a leap year, so day 30 is clamped to February 28.
        assertEquals(at(2031, 1, 28, 0, 0), the30th.getNextDateTime(jan31, jan31));
    }

    /** Day 31, moved to the 28th in February, is again the 31st in March. */
    @Test
    public void dayClampedInAShortMonthStaysTheConfiguredDay() {
        TaskDate td = new TaskDate(MONTHS, null, new int[] { 31 }, new int[] { 0 }, new int[] { 0 });
        long feb1 = at(2031, 1, 1, 0, 0);
        assertEquals(at(2031, 1, 28, 0, 0), td.getNextDateTime(feb1, feb1));
        long mar1 = at(2031, 2, 1, 0, 0);
        // The clamp applies only to February. From March 1 the configured day 31 is used again.
        assertEquals(at(2031, 2, 31, 0, 0), td.getNextDateTime(mar1, mar1));
    }
}
