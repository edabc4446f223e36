/*
 * Exercises the Connection wrapper against one shared database session. Class setup opens the
 * session through a data source whose link maps $[plat] to pg_temp and creates two temporary
 * tables. Every test then runs on that same session and those tables, and teardown closes the
 * wrapped connection. The tests cover batch insert, multi-row and single-row reads, a large-column
 * update and read, the logging exec overload that writes a sys_log row, and the unchecked error
 * raised by a bad statement.
 */
package com.drariria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.sql.GenericDataSource;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages' Connection against the kingle database on 127.0.0.1. The link maps $[plat] to
 * pg_temp, so the test's tables (and its sys_log) are temporary ones.
 */
public class ConnectionTest {
    /**
     * Shared by all tests: temporary tables exist only in the session that created them, so every
     * statement must go through this one instance.
     */
    private static Connection con;

    @BeforeClass
    public static void connect() throws Exception {
        GenericDataSource gds = WebAppTestSupport.dataSource("plat", "plat=pg_temp");
        con = new Connection(gds.getConnection());
        // Both tables are created unqualified as temp tables; later statements reach them through
        // $[plat], which the link resolves to pg_temp.
        con.exec("create temp table conn_t (id int primary key, name varchar(20), body text)", new String[0]);
        // Shaped with the columns the logging exec overload fills, so the logged insert lands in
        // this temporary table.
        con.exec("create temp table sys_log (id serial primary key, system_id varchar(40), dblink varchar(40), sql_string text,"
                + " sql_param text, is_large varchar(1), user_id varchar(40), entry_date timestamp)", new String[0]);
    }

    @AfterClass
    public static void close() throws Exception {
        if (con != null) {
            // Closes the connection the wrapper was built from, which also discards both temporary
            // tables.
            con.con.close();
        }
    }

    @Test
    public void queriesRowsAndLargeColumns() throws Exception {
        assertEquals(EasyConnection.POSTGRESQL, con.getType());
        // A String[][] runs the statement once per inner array, giving three rows with ids 1 to 3.
        con.exec("insert into $[plat].conn_t (id,name,body) values (?,?,?)",
                new String[][]{{"1", "ann", "a"}, {"2", "bob", "b"}, {"3", "cid", "c"}});
        // get returns every matching row, so its length is the row count, here 3.
        assertEquals(3, con.get("select id,name from $[plat].conn_t where id<10 order by id").length);
        assertArrayEquals(new String[]{"cid"}, con.getRow("select name from $[plat].conn_t where id=?", new String[]{"3"}));
        // No row matches id 99, and getRow then returns null rather than an empty array.
        assertNull(con.getRow("select name from $[plat].conn_t where id=?", new String[]{"99"}));
        // execLarge takes Object parameters and returns the affected row count, 1 for id 1.
        assertEquals(1, con.execLarge("update $[plat].conn_t set body=? where id=?", new Object[]{"long text", "1"}));
        Object[] large = con.getLarge("select body from $[plat].conn_t where id=?", new String[]{"1"});
        assertEquals("long text", large[0]);
    }

    @Test
    public void loggedUpdateIsRecordedForTheUpdatePackage() throws Exception {
        // The nanoTime suffix keeps the id distinct from any other logged insert, so the lookup
        // below finds only this statement's log row.
        String systemId = "ct" + System.nanoTime();
        // This overload both runs the insert and records it in sys_log under the system and user
        // ids; the same connection serves as the log target.
        con.exec("insert into $[plat].conn_t (id,name) values (?,?)", new String[]{"10", "log"}, con, systemId, "u1");
        String[] log = con.getRow("select system_id, dblink, sql_string, sql_param, is_large, user_id from $[plat].sys_log where system_id=?",
                new String[]{systemId});
        assertEquals("plat", log[1]);
        // The statement is logged with $[plat] unresolved, and is_large is "0" for a plain exec.
        assertEquals("insert into $[plat].conn_t (id,name) values (?,?)", log[2]);
        assertEquals("0", log[4]);
        assertEquals("u1", log[5]);
        // Install decodes the parameters this way before replaying the statement.
        Object params = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(log[3]))).readObject();
        assertArrayEquals(new String[]{"10", "log"}, (String[]) params);
    }

    @Test
    public void failedStatementThrowsUncheckedWithTheSql() {
        try {
            // The exception is unchecked, since the method declares no throws; its sysMsg carries
            // the database's message, which names the bad column.
            con.get("select no_such_column from $[plat].conn_t");
            fail();
        } catch (KingleException e) {
            assertTrue(e.sysMsg, e.sysMsg.contains("no_such_column"));
        }
    }
}
