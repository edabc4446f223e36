/*
 * Stores an OpenSymphony PropertySet in a database table, one row per key under this set's global
 * key. AbstractPropertySet supplies the typed getters and setters and relies on setImpl and get.
 * Those methods and the key queries go through query and update, which fetch the named connection
 * from the current ConnectionManager and run a prepared statement. Strings and texts are kept as
 * text; other values are kept as Java-serialized bytes and read back with ObjectInputStream.
 */
package com.drariria.propertyset;

import com.evdedex.sql.ConnectionManager;
import com.opensymphony.module.propertyset.AbstractPropertySet;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A property set kept in a table of one of the platform's connections, one row per
 * (global_key, item_key): strings and texts in string_value, every other type serialized into
 * data_value.
 */
public class JDBCPropertySet extends AbstractPropertySet {

    private final String connectionName;
    private final String table;
    /**
     * Scopes every row: all statements filter on global_key or fill it with this value.
     */
    private final String globalKey;

    public JDBCPropertySet(String connectionName, String table, String globalKey) {
        this.connectionName = connectionName;
        this.table = table;
        this.globalKey = globalKey;
    }

    public Collection getKeys(String prefix, int type) throws PropertyException {
        // Type 0 drops the type filter, and a null prefix becomes %; example: prefix user. with
        // type 0 gives LIKE user.% over every type, sorted by key.
        String sql = "SELECT item_key FROM " + table + " WHERE global_key = ? AND item_key LIKE ?"
                + (type == 0 ? "" : " AND item_type = " + type) + " ORDER BY item_key";
        Object[][] rows = query(sql, prefix == null ? "%" : prefix + "%");
        Collection keys = new ArrayList();
        for (Object[] row : rows) {
            keys.add(row[0]);
        }
        return keys;
    }

    public int getType(String key) throws PropertyException {
        Object[][] rows = query("SELECT item_type FROM " + table + " WHERE global_key = ? AND item_key = ?", key);
        // No row gives 0, which exists reads as absent; otherwise the stored number is read
        // through Number, whatever numeric class the driver returns.
        return rows.length == 0 ? 0 : ((Number) rows[0][0]).intValue();
    }

    public boolean exists(String key) throws PropertyException {
        return getType(key) != 0;
    }

    public void remove(String key) throws PropertyException {
        // update does not add the global key itself, so each caller passes it in its own parameter
        // position.
        update("DELETE FROM " + table + " WHERE global_key = ? AND item_key = ?", globalKey, key);
    }

    protected void setImpl(int type, String key, Object value) throws PropertyException {
        // Only STRING and TEXT go to string_value, and for them data stays null; any other
        // non-null value is serialized into data_value.
        String text = (type == STRING || type == TEXT) ? (String) value : null;
        byte[] data = text == null && value != null ? serialize(value) : null;
        // Updates first and inserts only when no row matched, so the first set of a key inserts
        // and later sets overwrite its type and both value columns.
        if (update("UPDATE " + table + " SET item_type = ?, string_value = ?, data_value = ? "
                + "WHERE global_key = ? AND item_key = ?", type, text, data, globalKey, key) == 0) {
            update("INSERT INTO " + table + " (global_key, item_key, item_type, string_value, data_value) "
                    + "VALUES (?, ?, ?, ?, ?)", globalKey, key, type, text, data);
        }
    }

    protected Object get(int type, String key) throws PropertyException {
        Object[][] rows = query("SELECT item_type, string_value, data_value FROM " + table
                + " WHERE global_key = ? AND item_key = ?", key);
        if (rows.length == 0) {
            return null;
        }
        // A row stored under another type raises InvalidPropertyTypeException instead of being
        // converted.
        if (((Number) rows[0][0]).intValue() != type) {
            throw new InvalidPropertyTypeException(key + " is not of type " + type(type));
        }
        if (type == STRING || type == TEXT) {
            return rows[0][1];
        }
        try {
            byte[] data = (byte[]) rows[0][2];
            // A null data_value comes back as null; any deserialization failure, such as a missing
            // class, becomes PropertyException.
            return data == null ? null : new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            throw new PropertyException("Cannot read " + key + ": " + e);
        }
    }

    /**
     * Java-serializes a value into a byte array for data_value; a value that cannot be serialized
     * ends in PropertyException.
     */
    private static byte[] serialize(Object value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(value);
            oos.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new PropertyException("Cannot store " + value + ": " + e);
        }
    }

    /**
     * Runs a query whose parameters are this set's global key and then the given values.
     */
    private Object[][] query(String sql, Object... params) {
        try {
            Connection con = ConnectionManager.currentManager().getConnection(connectionName);
            PreparedStatement stmt = con.prepareStatement(sql);
            try {
                // The global key fills parameter 1 and caller values follow from 2, so callers
                // pass only the values that come after it.
                stmt.setString(1, globalKey);
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 2, params[i]);
                }
                ResultSet rs = stmt.executeQuery();
                ArrayList<Object[]> rows = new ArrayList<Object[]>();
                // Each row is copied into an array with one element per column in select order;
                // example: get reads type, text and data as row[0], row[1] and row[2].
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows.toArray(new Object[rows.size()][]);
            } finally {
                // Closing in finally releases the statement on success and on error alike.
                stmt.close();
            }
        } catch (Exception e) {
            throw new PropertyException("Error running " + sql + ": " + e);
        }
    }

    private int update(String sql, Object... params) {
        try {
            Connection con = ConnectionManager.currentManager().getConnection(connectionName);
            PreparedStatement stmt = con.prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                // Returns the affected row count, which setImpl uses to decide whether to insert.
                return stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            throw new PropertyException("Error running " + sql + ": " + e);
        }
    }
}
