/*
 * Static JDBC helpers over the project's Connection type that read table lists, column
 * descriptions and primary-key names. Table lists come from the driver's metadata. Column details
 * come from the metadata of an empty "WHERE 1 = 0" query. Primary keys come from DatabaseMetaData
 * after a probe query on the table. SQL errors are wrapped in KingleException.
 */
package com.tallelio.query;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.Logger;
import com.drariria.util.Arr;
import com.drariria.util.Matrix;
import com.evdedex.EasyConnection;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * 通用JDBC操作
 *
 */
public final class Database {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private Database() {
    }

    /**
     * 返回所有表信息
     *
     * @param con      Connection 连接
     * @param catalog  catalog 数据表所属数据库
     * @param schema   schema 数据表所属物理用户
     * @param types    可为 "TABLE","VIEW"或"TABLE"|"VIEW"SQL92查询条件
     * @return 表信息数组
     */
    public static String[][] getTables(Connection con, String catalog, String schema, String[] types) {
        Matrix data = new Matrix(10, 4);
        ResultSet rs = null;
        try {
            // A null table-name pattern asks the driver for every table in the given catalog and
            // schema whose type is one of the given types.
            rs = con.getMetaData().getTables(catalog, schema, null, types);
            int count = 0;
            while (rs.next()) {
                // Row count holds the catalog, schema, name and type of one table, in the order
                // the driver returns them.
                data.set(count, 0, rs.getString("TABLE_CAT"));
                data.set(count, 1, rs.getString("TABLE_SCHEM"));
                data.set(count, 2, rs.getString("TABLE_NAME"));
                data.set(count, 3, rs.getString("TABLE_TYPE"));
                count++;
            }
            // On success the result set is closed here. The catch also closes it and ignores any
            // error from that close, so the original SQLException is the one reported.
            rs.close();
        } catch (SQLException e) {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception f) {
            }
            throw new KingleException("数据访问错误!", e);
        }
        return data.toArray();
    }

    /**
     * 返回所有表信息
     *
     * @param con     Connection 连接
     * @param catalog catalog 数据表所属数据库
     * @param schema  schema 数据表所属物理用户
     * @return 表信息数组
     */
    public static String[][] getTables(Connection con, String catalog, String schema) {
        // The default type filter covers synonyms as well as tables and views.
        return getTables(con, catalog, schema, new String[]{"TABLE", "VIEW", "SYNONYM"});
    }



    /**
     * 返回表中字段名的数组
     *
     * @param con       Connection 连接
     * @param tableName 数据表名
     * @return 字段名数组
     */
    public static String[] getColumnNames(Connection con, String tableName) {
        // Column 0 of the info array is the column name, so this yields just the names in
        // result-set order.
        return Arr.getColumn(getColumns(con, tableName), 0);
    }

    /**
     * 返回表中字段名的数组
     *
     * @param con     Connection 连接
     * @param catalog catalog 数据表所属数据库
     * @param schema  schema 数据表所属物理用户
     * @param table   tableName 数据表名称
     * @return 字段名数组
     */
    public static String[] getColumnNames(Connection con, String catalog, String schema, String table) {
        return Arr.getColumn(getColumns(con, catalog, schema, table), 0);
    }

    /**
     * 返回表中字段信息的二维数组<br>
     * 第一维为每一个字段<br>
     * 第二维为字端名称,类型,字段长度,是否不空,分别用0,1,2,3表示
     *
     * @param con     Connection 连接
     * @param catalog 数据表所属数据库
     * @param schema  数据表所属物理用户
     * @param table   数据表名称
     * @return 字段信息的二维数组<br> 第一维为每一个字段<br>  第二维为字端名称,类型,字段长度,是否不空,分别用0,1,2,3表示
     *          的二维数组
     */
    public static String[][] getColumns(Connection con, String catalog, String schema, String table) {
        // For table "emp": catalog null or "" with schema "hr" gives "hr.emp"; catalog "hr" equal
        // to the schema also gives "hr.emp"; catalog "db" with schema "hr" gives "db.hr.emp".
        String tableName;
        if ((catalog == null) || catalog.equals("")) {
            tableName = schema + "." + table;
        } else if (catalog.equals(schema)) {
            tableName = schema + "." + table;
        } else {
            tableName = catalog + "." + schema + "." + table;
        }
        return getColumns(con, tableName);
    }

    /**
     * 返回表中字段信息的二维数组<br>
     * 第一维为每一个字段<br>
     * 第二维为字端名称,类型,字段长度,是否不空,分别用0,1,2,3表示
     *
     * @param con       Connection 连接
     * @param tableName 数据表所属数据库物名 具体如：catalog.schema.table
     * @return 字段信息的二维数组<br> 第一维为每一个字段<br>  第二维为字端名称,类型,字段长度,是否不空,分别用0,1,2,3表示
     *          的二维数组
     */
    public static String[][] getColumns(Connection con, String tableName) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The name is concatenated into the SQL text, so it must be a valid, already-qualified
            // table reference. The always-false condition returns no rows but still yields full
            // column metadata.
            pstmt = con.prepareStatement("SELECT * from " + tableName + " WHERE 1 = 0");
            pstmt.executeQuery();
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();
            String[][] info = new String[colCount][4];
            // JDBC column indexes start at 1, so entry i describes column i + 1.
            for (int i = 0; i < colCount; i++) {
                info[i][0] = rsmd.getColumnName(i + 1);
                info[i][1] = rsmd.getColumnTypeName(i + 1);
                // The display size is stored as text, so 20 becomes "20".
                info[i][2] = rsmd.getColumnDisplaySize(i + 1) + "";
                // isNullable returns 0 (columnNoNulls) only for columns that forbid nulls; both
                // nullable and unknown columns map to "NULL".
                info[i][3] = (rsmd.isNullable(i + 1) == 0) ? "NOT NULL" : "NULL";
            }
            return info;
        } catch (SQLException e) {
            Logger.log(e.toString() + "SELECT * from " + tableName + " WHERE 1 = 0",e);
            // The exception carries the probe statement text, so callers can see which table name
            // was queried.
            throw new KingleException("SQL执行错误", e, e.toString() + "\n" + "SELECT * from " + tableName + " WHERE 1 = 0");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                Logger.log("SQL执行错误" + e.toString());
            }
        }
    }

    /**
     * 返回表中主键列信息的数组
     *
     * @param con     Connection 连接
     * @param catalog catalog 数据表所属数据库
     * @param schema  schema 数据表所属物理用户
     * @param pname     tableName 数据表名称
     * @return 主键字段信息的数组
     */
    public static String[] getPrimaryKeys(Connection con, String catalog, String schema, String pname) {
        // Unlike getColumns, a catalog equal to the schema still yields a three-part name here.
        String fullName = "";
        
        if ((catalog == null) || catalog.equals("")) {
            fullName = schema + "." + pname;
        } else {
            fullName = catalog + "." + schema + "." + pname;
        }
        HashSet<String> pkNameList = new HashSet<String>();
        ResultSet meRs = null;
        ResultSet pkRSet = null;

        try {
        	// The probe lower-cases the whole qualified name. If the table cannot be found this
        	// way, an SQLException is raised before any key lookup.
        	String sqlStr = "select * from "+fullName.toLowerCase()+"  where 1=0";
        	meRs = con.createStatement().executeQuery(sqlStr);
            DatabaseMetaData dbMeta = con.getMetaData();
            
            // 按连接类型决定 schema 与表名的大小写
            if(con.getType()==EasyConnection.ORACLE){
            	pkRSet = dbMeta.getPrimaryKeys(null, schema.toUpperCase(), pname);
        	}
            else{
            	pkRSet = dbMeta.getPrimaryKeys(null, schema.toLowerCase(), pname.toLowerCase());
            }
            // 第4列为主键列名
            while (pkRSet.next()) {
                // In the standard getPrimaryKeys result, column 4 is COLUMN_NAME. The HashSet
                // drops duplicates, so the order of the returned names is unspecified.
                pkNameList.add((String) pkRSet.getObject(4));
            }
        } catch (SQLException e) {
        	e.printStackTrace();
            Logger.log(e.toString() + "SELECT * from " + schema + "." + pname + "  WHERE 1 = 0",e);
            throw new KingleException("SQL执行错误", e, e.toString() + "\n" + "SELECT * from  " + schema + "." + pname +
                                      "  WHERE 1 = 0");
        } finally {
            try {
                if (meRs != null) {
                    meRs.close();
                }
            } catch (SQLException e) {
                // If closing the probe result set fails, the connection is closed before the error
                // is logged.
                con.close();
                Logger.log("SQL执行错误" + e.toString());
            }
        }

        // An empty array is returned when no primary-key columns are reported.
        String[] info = new String[pkNameList.size()];
        pkNameList.toArray(info);
        return info;
    }

}
