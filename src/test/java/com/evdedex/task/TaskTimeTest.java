package com.evdedex.task;

import static org.junit.Assert.assertEquals;

import com.drariria.util.Documents;

import java.util.Calendar;

import org.junit.Test;

public class TaskTimeTest {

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
        int y = c.get(Calendar.YEAR) + 1;
        TaskTime tt = TaskTime.newInstance(Documents.newDocument(
                "<task begin='" + now + "'><time><element value='510'/><element value='1020'/></time></task>")
                .getDocumentElement());
        assertEquals(at(y, 2, 10, 17, 0), tt.getNextTime(at(y, 2, 10, 9, 0)));
        assertEquals(at(y, 2, 11, 8, 30), tt.getNextTime(at(y, 2, 10, 17, 0)));
    }

    @Test
    public void finishedAfterUpto() {
        TaskTime tt = TaskTime.newInstance(Documents.newDocument(
                "<task upto='1000'><time><element value='60'/></time></task>").getDocumentElement());
        assertEquals(-1L, tt.getNextTime(System.currentTimeMillis()));
    }
}
