/*
 * Runs scraper configurations and checks that their database step writes into tables registered
 * through ProgramFixture. The first test serves a page from a local HTTP server, starts the
 * scraper's task through the task service and polls the table, since the rows may appear after
 * runNow returns. The other two build an Extractor around a single database step, wait for its
 * status to reach 3 and read the step's JSON reply from the scraper context. Each test starts the
 * platform itself.
 */
package com.drariria.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.scraper.Extractor;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.KingleTaskService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A scraper kept in scraper_base runs as the task the scheduler runs (sys_task names it): it reads a
 * page served on 127.0.0.1 and its database step stores the extracted rows in a registered table.
 */
public class ScraperSearchTest {

	@Test
	public void scheduledScrapeStoresItsRowsInARegisteredTable() throws Exception {
		WebAppTestSupport.startPlatform();
		// Port 0 lets the system pick a free port, read back through getAddress when the config
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/items.html", ex -> {
			// Two items, each matching item:(\d+):(\w+) once, which gives rows 1/Ann and 2/Bob.
			byte[] page = "<html><body><p>item:1:Ann</p><p>item:2:Bob</p></body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			Connection plat = new Connection(KingleSystem.getConnection("plat"));
			// sc-tab starts with (0,'old'), which the assertion expects to remain beside the
			// scraped rows.
			ProgramFixture.table(plat, "sc-tab", "sc_item (id int primary key, name varchar(40))", "(0,'old')",
					"(1,'编号','id',4),(2,'名称','name',12)");
			// ${_1} and ${_2} are the regex's two capture groups, so rows becomes one JSON object
			// per match with a trailing comma, which the database step puts inside the row array
			// for table sc-tab.
			String config = "<config charset='UTF-8'>"
					+ "<var-def name='page'><http url='http://127.0.0.1:" + server.getAddress().getPort() + "/items.html'/></var-def>"
					+ "<var-def name='rows'><regexp><regexp-pattern>item:(\\d+):(\\w+)</regexp-pattern>"
					+ "<regexp-source><var name='page'/></regexp-source>"
					+ "<regexp-result><template>{\"id\":\"${_1}\",\"name\":\"${_2}\"},</template></regexp-result></regexp></var-def>"
					+ "<database><template>{\"root\":{\"data\":{\"table\":{\"id\":\"sc-tab\",\"row\":[${rows}]}}}}</template></database>"
					+ "</config>";
			plat.exec("delete from $[plat].scraper_base where object_id='sc-scraper'", new String[0]);
			plat.exec("delete from $[plat].sys_task_schedule where schedule_id='sc-sched'", new String[0]);
			plat.exec("delete from $[plat].sys_task where task_id='sc-task'", new String[0]);
			plat.exec("insert into $[plat].scraper_base (object_id,scraper_name,content) values ('sc-scraper','items',?)", new String[] { config });
			// class_name selects the runner and scraper_id ties the task to sc-scraper.
			plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,scraper_id) values ('sc-task','items','com.drariria.task.scraperSearch','sc-scraper')",
					new String[0]);
			plat.exec("insert into $[plat].sys_task_schedule (schedule_id,task_id,task_conf) values ('sc-sched','sc-task',?)",
					new String[] { "<task upto='1000'><time><element value='60'/></time></task>" });

			// the runner closes the plat connection of the thread
			((KingleTaskService) KingleSystem.getService("任务服务")).runNow("sc-task_sc-sched");

			String[][] rows = new String[0][];
			// Polls up to 100 times at 100 ms, about ten seconds, and stops once three rows are
			// present.
			for (int i = 0; i < 100 && rows.length < 3; i++) {
				Thread.sleep(100);
				rows = new Connection(KingleSystem.getConnection("plat")).get("select id,name from $[plat].sc_item order by id");
			}
			assertArrayEquals(new String[][] { { "0", "old" }, { "1", "Ann" }, { "2", "Bob" } }, rows);
		} finally {
			// Stops the server whether the scrape or the assertions fail or not.
			server.stop(0);
		}
	}

	@Test
	public void databaseStepReportsDataItCouldNotSave() throws Exception {
		WebAppTestSupport.startPlatform();
		// no-such-table is not registered, yet the run still reaches status 3 and the reply
		// carries success false.
		String saved = databaseStep("{\"root\":{\"data\":{\"table\":{\"id\":\"no-such-table\",\"row\":[{\"id\":\"1\"}]}}}}");
		assertTrue(saved, saved.contains("\"success\":false"));
	}

	@Test
	public void databaseStepSavesNumberValues() throws Exception {
		WebAppTestSupport.startPlatform();
		Connection plat = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.table(plat, "sc-num", "sc_num (id int primary key, name varchar(40))", "(0,'old')",
				"(1,'编号','id',4),(2,'名称','name',12)");
		// id is the JSON number 3 rather than a string, and the row must still be saved beside
		// (0,'old').
		String saved = databaseStep("{\"root\":{\"data\":{\"table\":{\"id\":\"sc-num\",\"row\":[{\"id\":3,\"name\":\"Cy\"}]}}}}");
		assertTrue(saved, saved.contains("\"success\":true"));
		assertArrayEquals(new String[][] { { "0", "old" }, { "3", "Cy" } }, plat.get("select id,name from $[plat].sc_num order by id"));
	}

	/** Runs a scraper whose only step is a database step with the given JSON; answers the step's result. */
	private static String databaseStep(String json) throws Exception {
		// The step's result is bound to the variable saved, which is read back after the run.
		Extractor extractor = new Extractor("<config charset='UTF-8'><var-def name='saved'><database><template>" + json
				+ "</template></database></var-def></config>");
		extractor.init(System.getProperty("java.io.tmpdir"));
		extractor.run();
		// Waits up to 100 times 50 ms for status 3; the assertion after it fails if the run never
		// gets there.
		for (int i = 0; i < 100 && extractor.getScraperStatus() < 3; i++)
			Thread.sleep(50);
		assertEquals(3, extractor.getScraperStatus());
		return extractor.getScraper().getContext().get("saved").toString();
	}
}
