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
		String conf = "<task begin=\"0\"><time><element value=\"600\"/><element value=\"990\"/></time></task>";
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(conf.getBytes("UTF-8"))).getDocumentElement();
		TaskTime time = TaskTime.newTaskTime(e);
		long now = System.currentTimeMillis();
		long next = time.getNextTime(now);
		assertTrue(next > now && next - now <= 24L * 3600 * 1000);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(next);
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		assertTrue(minute == 600 || minute == 990);
		// The run after that one is the other time of day.
		c.setTimeInMillis(time.getNextTime(next));
		assertEquals(minute == 600 ? 990 : 600, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
	}
}
