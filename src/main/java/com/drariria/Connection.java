package com.drariria;

import com.evdedex.EasyConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

/**
 * The pages' view of a database link: a thin wrapper around an EasyConnection, with short names
 * for its queries (get, getRow, getLarge, getLarges) and updates (exec, execLarge). These and
 * close report a failure as a KingleException carrying the SQL, so pages need not catch
 * SQLException; the plain JDBC calls (commit, rollback, setAutoCommit, ...) throw SQLException.
 * The exec/execLarge overloads that also take a log connection, a system id and a user id record
 * the statement in $[plat].sys_log, so that the system's changes can be packed into its update
 * package (Install replays dblink, sql_string, and sql_param, the Base64 of the serialized
 * parameter array, with execLarge when is_large is "1").
 */
public class Connection {
    /** The wrapped connection, for the calls this class does not offer. */
    public final EasyConnection con;

    public Connection(EasyConnection con) {
        this.con = con;
    }

    /** Name of the link this connection belongs to, for example "plat". */
    public final String getName() {
        return con.getConnectionName();
    }

    /** Database type, one of the EasyConnection constants (ORACLE, POSTGRESQL, ...). */
    public final int getType() {
        return con.getType();
    }

    /** Physical schema (or database) name of the link with the given name. */
    public final String parseObjectName(String name) {
        return con.parseObjectName(name);
    }

    /**
     * The message carries the SQL text, so a failing page shows which statement broke.
     */
    private static KingleException error(Exception e, String sql) {
        return new KingleException("数据库操作错误", e, e.toString() + "\n" + sql);
    }

    // ---- queries, rows as strings

    public final String[][] get(String sql) {
        try {
            return con.query(sql);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    public final String[][] get(String sql, String[] param) {
        try {
            return con.query(sql, param);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** At most count rows; 0 for all. */
    public final String[][] get(String sql, String[] param, int count) {
        try {
            return con.query(sql, param, count);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    public final String[][] get(String sql, String[] param, int offset, int count) {
        try {
            return con.query(sql, param, offset, count);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** First row of the result, or null when there is none. */
    public final String[] getRow(String sql) {
        try {
            return con.queryRow(sql);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    public final String[] getRow(String sql, String[] param) {
        try {
            return con.queryRow(sql, param);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** JDBC types of the result columns. */
    public final int[] getTypes(String sql) {
        try {
            return con.getTypes(sql);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    // ---- queries with large columns: text as String, binary data as EFile

    public final Object[] getLarge(String sql, String[] param) {
        try {
            return con.queryBinaryRow(sql, param);
        } catch (SQLException | IOException e) {
            throw error(e, sql);
        }
    }

    public final Object[][] getLarges(String sql, String[] param) {
        try {
            return con.queryBinary(sql, param);
        } catch (SQLException | IOException e) {
            throw error(e, sql);
        }
    }

    public final Object[][] getLarges(String sql, String[] param, int count) {
        try {
            return con.queryBinary(sql, param, count);
        } catch (SQLException | IOException e) {
            throw error(e, sql);
        }
    }

    public final Object[][] getLarges(String sql, String[] param, int offset, int count) {
        try {
            return con.queryBinary(sql, param, offset, count);
        } catch (SQLException | IOException e) {
            throw error(e, sql);
        }
    }

    // ---- updates

    public final int exec(String sql) {
        try {
            return con.exec(sql);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    public final int exec(String sql, String[] param) {
        try {
            return con.exec(sql, param);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** The statement once per parameter row (batch). */
    public final int[] exec(String sql, String[][] values) {
        try {
            return con.exec(sql, values);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** Runs the update, then records it in $[plat].sys_log through conLog. */
    public final int exec(String sql, String[] param, Connection conLog, String systemId, String userId) {
        // The update runs before it is logged; if logging fails, the update stays done unless the
        // caller rolls back.
        int n = exec(sql, param);
        log(conLog, sql, param, "0", systemId, userId);
        return n;
    }

    public final int[] exec(String sql, String[][] values, Connection conLog, String systemId, String userId) {
        int[] n = exec(sql, values);
        // Each parameter row gets its own sys_log row, so a replay repeats the batch row by row; a
        // null values array logs nothing.
        if (values != null) {
            for (String[] v : values) {
                log(conLog, sql, v, "0", systemId, userId);
            }
        }
        return n;
    }

    /** Updates with large values: String for text, EFile for binary data, null for no value. */
    public final int execLarge(String sql, Object[] values) {
        try {
            return con.execLarge(sql, values);
        } catch (SQLException | IOException e) {
            throw error(e, sql);
        }
    }

    public final int execLarge(String sql, Object[] values, Connection conLog, String systemId, String userId) {
        // Logged with is_large "1", so the replay goes through execLarge with the same value
        // types.
        int n = execLarge(sql, values);
        log(conLog, sql, values, "1", systemId, userId);
        return n;
    }

    private void log(Connection conLog, String sql, Object[] param, String isLarge, String systemId, String userId) {
        String serialized;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The parameter array is serialized as a whole, so every element must be serializable;
            // a failure here is an IOException and surfaces as a KingleException after the update
            // already ran.
            out.writeObject(param);
            out.close();
            serialized = Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw error(e, sql);
        }
        // The log insert uses conLog's plain exec, so it is not logged itself; getName() records
        // this connection's link, on which the statement is replayed.
        conLog.exec("insert into $[plat].sys_log (system_id, dblink, sql_string, sql_param, is_large, user_id, entry_date) values (?,?,?,?,?,?,$getdate())",
                new String[]{systemId, getName(), sql, serialized, isLarge, userId});
    }

    /** Calls the stored procedure with the given name and parameters (null for none). */
    public final void calls(String name, String[] param) {
        StringBuilder sb = new StringBuilder("{call ").append(name).append('(');
        // A null or empty parameter array builds "{call name()}"; two parameters give "{call
        // name(?,?)}".
        int n = param == null ? 0 : param.length;
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(")}");
        try {
            CallableStatement cs = con.prepareCall(sb.toString());
            // The inner finally closes the statement even when a setString or execute fails.
            try {
                for (int i = 0; i < n; i++) {
                    cs.setString(i + 1, param[i]);
                }
                cs.execute();
            } finally {
                cs.close();
            }
        } catch (SQLException e) {
            throw error(e, sb.toString());
        }
    }

    // ---- the JDBC connection

    /** Hands the connection back to its manager. */
    public final void close() {
        try {
            con.close();
        } catch (SQLException e) {
            // "close" stands in for the SQL text in the error.
            throw error(e, "close");
        }
    }

    public final boolean isClosed() throws SQLException {
        return con.isClosed();
    }

    public final void commit() throws SQLException {
        con.commit();
    }

    public final void rollback() throws SQLException {
        con.rollback();
    }

    public final void setAutoCommit(boolean autoCommit) throws SQLException {
        con.setAutoCommit(autoCommit);
    }

    public final boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    public final DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    public final String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    public final Statement createStatement() throws SQLException {
        return con.createStatement();
    }

    public final PreparedStatement prepareStatement(String sql) throws SQLException {
        return con.prepareStatement(sql);
    }
}
