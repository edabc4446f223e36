package com.drariria.util.activity;

import static org.junit.Assert.assertEquals;

import com.drariria.Connection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The activity queue written to $[cert].activity in batches, as the loader thread flushes it. */
public class ActivityFactoryTest {

	@BeforeClass
	public static void start() {
		WebAppTestSupport.startPlatform();
	}

	/** A batch whose connection is lost while it is written stays queued, and the next flush, on a new connection, stores it. */
	@Test
	public void batchOfALostConnectionIsWrittenByTheNextFlush() throws Exception {
		Constructor<ActivityFactory> make = ActivityFactory.class.getDeclaredConstructor();
		make.setAccessible(true);
		ActivityFactory factory = make.newInstance();
		// The factory's connection is this thread's cert connection; another one ends its server process.
		String pid = new Connection(KingleSystem.getConnection("cert")).getRow("select pg_backend_pid()")[0];
		Connection other = new Connection(ConnectionManager.currentManager().getConnection("cert", true));
		other.get("select pg_terminate_backend(?)", new String[] { pid });
		String[] row = { "af-1", "0", "af-o", "", "Saved", "", "10", "", "", "1", "Input" };
		try {
			factory.insertActivity(new String[][] { row });
			assertEquals(1, factory.getQueueSize());
			factory.insertActivity(new String[][] { factory.getActivityQueue().remove() });
			assertEquals("1", other.getRow("select count(*) from $[cert].activity where oid='af-1'")[0]);
		} finally {
			other.exec("delete from $[cert].activity where oid='af-1'", new String[0]);
			other.close();
		}
	}
}
