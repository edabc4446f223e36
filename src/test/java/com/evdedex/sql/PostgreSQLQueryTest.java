/*
 * Most tests share one connection, opened once before any test, and one temporary table created on
 * it; each test keeps its own id range (below 10, 10 to 14, 20 and up) so that rows from another
 * test never change its counts. Two tests build a DataSourceManager from inline XML, and the
 * shared source test also starts the platform to add a database link row to sys_database. The last
 * test compares QueryCache objects with no database at all.
 */
package com.evdedex.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Queries through an EasyConnection that DataSourceFactory builds from a data source reference,
 * against the kingle database on 127.0.0.1. The link maps $[tmp] to pg_temp, so the test's table
 * is a temporary one.
 */
public class PostgreSQLQueryTest {
	/**
	 * A PostgreSQL temporary table exists only in the session that made it, so every test must go
	 * through this one connection.
	 */
	private static GenericDataSource gds;
	private static EasyConnection con;

	@BeforeClass
	public static void connect() throws Exception {
		gds = WebAppTestSupport.dataSource("coredbtest", "tmp=pg_temp");
		con = gds.getConnection();
		// Created once per class; the temporary table goes away when the session ends, which is
		// why close drops nothing.
		con.exec("create temp table core_db_t (id int primary key, name varchar(20), born timestamp, score numeric(6,2))");
	}

	@AfterClass
	public static void close() throws Exception {
		// Null if connect failed before the connection opened.
		if (con != null) {
			con.close();
		}
	}

	@Test
	public void insertsAndQueriesWithMacrosAndParameters() throws Exception {
		assertEquals(EasyConnection.POSTGRESQL, con.getType());
		// A two-dimensional argument runs the insert once for each inner row; format 111 reads
		// dates written as yyyy/mm/dd, as the values show.
		con.exec("insert into $[tmp].core_db_t (id,name,born,score) values (?,?,$str_date(?,111),?)",
				new String[][] { { "1", "ann", "2024/03/05", "12.5" }, { "2", "bob", "2023/12/31", "7" } });
		// "ANN" matches ann through $upper(name), and id 2 matches bob, so both rows come back in
		// id order.
		String[][] rows = con.query(
				"select id,name,$date_str(born,111),$num_str(score) from $[tmp].core_db_t where $upper(name)=? or id=? order by id",
				new String[] { "ANN", "2" });
		assertEquals(2, rows.length);
		// Score 12.5 comes back as "12.50" because the column is numeric(6,2).
		assertArrayEquals(new String[] { "1", "ann", "2024/03/05", "12.50" }, rows[0]);
		assertEquals("2023/12/31", rows[1][2]);
		// Only ids 1 and 2 lie below 10; their scores sum to 19.5, which $ceiling raises to 20,
		// and both birth dates are in the past.
		String[] row = con.queryRow("select count(*),$ceiling(sum(score)) from $[tmp].core_db_t where id<10 and born<$getdate()");
		assertArrayEquals(new String[] { "2", "20" }, row);
	}

	@Test
	public void pagesWithOffsetAndCount() throws Exception {
		// Clears this test's id range first, so the five inserts below cannot hit the primary key.
		con.exec("delete from $[tmp].core_db_t where id>=10");
		for (int i = 10; i < 15; i++) {
			// exec returns the number of rows changed, one for each insert.
			assertEquals(1, con.exec("insert into $[tmp].core_db_t (id,name,born) values (?,?,$getdate())",
					new String[] { String.valueOf(i), "p" + i }));
		}
		// The last two arguments page the result: of ids 10 to 14, it skips 10 and 11 and returns
		// the next two, 12 and 13.
		String[][] page = con.query("select id from $[tmp].core_db_t where id>=? order by id", new String[] { "10" }, 2, 2);
		assertEquals(2, page.length);
		assertEquals("12", page[0][0]);
		assertEquals("13", page[1][0]);
	}

	@Test
	public void minutesBetweenTwoTimes() throws Exception {
		// Format 120 reads yyyy-mm-dd hh:mi:ss; 10:00 to 11:30 is 90 minutes, and parsing as a
		// double lets any decimal form of 90 pass.
		String[] row = con.queryRow("select $minutediff($str_date(?,120),$str_date(?,120))",
				new String[] { "2024-01-01 10:00:00", "2024-01-01 11:30:00" });
		assertTrue(row[0], Double.parseDouble(row[0]) == 90.0);
	}

	@Test
	public void decimalParameterKeepsItsDigits() throws Exception {
		con.exec("delete from $[tmp].core_db_t where id>=20");
		con.exec("insert into $[tmp].core_db_t (id,name,born,score) values (?,?,$getdate(),?)",
				new String[] { "20", "dec", "1234.57" });
		// Finds the row only if the string parameter compares equal to the stored 1234.57, with no
		// digits lost.
		String[][] rows = con.query("select id from $[tmp].core_db_t where score=?", new String[] { "1234.57" });
		assertEquals(1, rows.length);
		assertEquals("20", rows[0][0]);
	}

	@Test
	public void connectionsWithoutTypeOrAliasesLoadAsStatic() throws Exception {
		// Neither connection below gives a type or aliases beyond these parameters, and both use
		// the same ones.
		String link = "<init-param name=\"eSimpleType\" value=\"postgresql\"/>"
				+ "<init-param name=\"driverClassName\" value=\"org.postgresql.Driver\"/>"
				+ "<init-param name=\"url\" value=\"jdbc:postgresql://127.0.0.1:5432/kingle\"/>"
				+ "<init-param name=\"username\" value=\"postgres\"/>";
		String xml = "<easy-connection><connection name=\"dsmtest1\">" + link + "</connection>"
				+ "<connection name=\"dsmtest2\">" + link + "</connection></easy-connection>";
		Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		DataSourceManager dsm = new DataSourceManager(config);
		// Names come back in the order the config lists them.
		assertArrayEquals(new String[] { "dsmtest1", "dsmtest2" }, dsm.getConnectionNames());
		assertTrue(dsm.isStatic("dsmtest1"));
		assertTrue(dsm.isStatic("dsmtest2"));
	}

	/**
	 * Threads asking at once for the same new source, a dynamic one or a database link, all get the one pool; none is
	 * told of an alias conflict or that the link has no pool.
	 */
	@Test
	public void concurrentRequestsShareOneNewSource() throws Exception {
		// This connection gives only a type and driver; url, user, password and schema come from
		// each getDynamicDataSource call.
		String xml = "<easy-connection><connection name=\"dsmtest3\"><init-param name=\"eSimpleType\" value=\"postgresql\"/>"
				+ "<init-param name=\"driverClassName\" value=\"org.postgresql.Driver\"/></connection></easy-connection>";
		final DataSourceManager dsm = new DataSourceManager(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		sameFromEveryThread(new Callable<GenericDataSource>() {
			public GenericDataSource call() throws Exception {
				return dsm.getDynamicDataSource("dsmtest3", "jdbc:postgresql://127.0.0.1:5432/kingle", "postgres", "", "public");
			}
		});

		// The second half reads sys_database, so the platform must be running.
		WebAppTestSupport.startPlatform();
		EasyConnection plat = KingleSystem.getConnection("plat");
		// Removes any row left by an earlier run so the insert does not clash with it.
		plat.exec("delete from $[plat].sys_database where object_id='dsmtest-link'");
		plat.exec("insert into $[plat].sys_database (object_id,logic_name,dblink_name,link_type,db_type,url,username,passwd,note)"
				+ " values ('dsmtest-link','链接','dsmtest-link','0','PostgreSQL','jdbc:postgresql://127.0.0.1:5432/kingle','postgres','','')");
		plat.close();
		sameFromEveryThread(new Callable<GenericDataSource>() {
			public GenericDataSource call() throws Exception {
				return KingleSystem.getDataSourceManager().getDataSource("dsmtest-link");
			}
		});
		KingleSystem.getConnection("plat").exec("delete from $[plat].sys_database where object_id='dsmtest-link'");
	}

	/**
	 * Eight tasks wait on the latch and all start when it is counted down, so their calls overlap;
	 * assertSame against the first result then requires every call to return the same instance,
	 * and get rethrows any task's failure, which fails the test.
	 */
	private static void sameFromEveryThread(final Callable<GenericDataSource> ask) throws Exception {
		final CountDownLatch start = new CountDownLatch(1);
		List<Future<GenericDataSource>> got = new ArrayList<Future<GenericDataSource>>();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int i = 0; i < 8; i++) {
			got.add(pool.submit(new Callable<GenericDataSource>() {
				public GenericDataSource call() throws Exception {
					start.await();
					return ask.call();
				}
			}));
		}
		start.countDown();
		for (Future<GenericDataSource> f : got) {
			assertSame(got.get(0).get(), f.get());
		}
		pool.shutdown();
	}

	@Test
	public void oftenUsedQueryCacheSortsFirst() {
		// 40000 accesses on hot and none on cold; a negative compareTo puts hot first when sorted.
		QueryCache hot = new QueryCache("hot", "hot", null);
		QueryCache cold = new QueryCache("cold", "cold", null);
		for (int i = 0; i < 40000; i++) {
			hot.access();
		}
		assertTrue(hot.compareTo(cold) < 0);
		assertTrue(cold.compareTo(hot) > 0);
	}
}
