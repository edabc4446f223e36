/*
 * Runs a SQL query over a JDBC connection and renders the result as an XML string. getXML produces
 * a viewer block with titles plus a matrix of cells; getMatrixXML produces a matrix alone with
 * titles and types supplied by the caller. For paging, at most start + rowCount rows are fetched
 * and the first start rows are skipped. SQL failures are logged when debug is positive and
 * rethrown as KingleException, and the result set and statement are closed in every case.
 */
package com.drariria.util;

import com.drariria.KingleException;
import com.drariria.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DataGrid {
    /**
     * Any positive value turns on logging of SQL errors, both those rethrown and those raised
     * while closing.
     */
    private static int debug = 2;

    /**
     * A positive start requests a scroll-sensitive, read-only result set. The row
     * limit is start + rowCount, and the first start rows are skipped.
     */
    public static final String getXML(Connection con, String sql, String[] title, int start, int rowCount) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();

        try {
            if (start > 0) {
                pstmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } else {
                pstmt = con.prepareStatement(sql);
            }

            if (rowCount > 0) {
                pstmt.setMaxRows(start + rowCount);
            }

            rs = pstmt.executeQuery();
            // absolute(start) leaves the cursor on row start, so the first next() reads row start
            // + 1. With start 20 and rowCount 10, up to 30 rows are fetched and rows 21–30 are
            // emitted. A start past the last row yields no rows.
            if (start > 0) {
                rs.absolute(start);
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();
            sb.append("<root><viewer page_num=\'0\' order=\'\' allNum=\'\'><title>");
            // A missing title array is created at the column count, so every header falls back to
            // the column name. A supplied array is filled in place and must have at least as many
            // entries as there are columns.
            if (title == null) {
                title = new String[colCount];
            }

            int i;
            for (i = 0; i < colCount; ++i) {
                if (title[i] == null || title[i].equals("")) {
                    title[i] = rsmd.getColumnName(i + 1);
                }

                // Each header gets the key titleN, which the matrix head below repeats, so cells
                // line up with headers by position.
                sb.append("<col src=\"title").append(i).append("\" title=\"").append(title[i]).append("\" width=\"100\" align=\"left\" />");
            }

            sb.append("</title></viewer><matrix><head>");

            for (i = 0; i < colCount; ++i) {
                sb.append("<title>title").append(i).append("</title>");
            }

            sb.append("</head><data>");

            while (rs.next()) {
                sb.append("<rows>");

                for (i = 0; i < colCount; ++i) {
                    String val = rs.getString(i + 1);
                    String cell;
                    // Values are escaped with Strings.convertHTML, and a SQL NULL is written as
                    // the literal text NULL.
                    if (val != null) {
                        cell = (new StringBuilder("<cell>")).append(Strings.convertHTML(val)).append("</cell>").toString();
                    } else {
                        cell = "<cell> NULL </cell>";
                    }

                    sb.append(cell);
                }

                sb.append("</rows>");
            }

            sb.append("</data></matrix></root>");
        } catch (SQLException e) {
            if (debug > 0) {
                Logger.log((new StringBuilder("SQL执行错误")).append(e.toString()).toString(), e);
            }

            // The wrapped exception carries the SQL text for the caller.
            throw new KingleException("SQL执行错误", e, (new StringBuilder("SQL执行错误:")).append(sql).toString());
        } finally {
            // Close failures are only logged, so they neither replace the returned XML nor hide an
            // exception already thrown.
            try {
                if (rs != null) {
                    rs.close();
                }

                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                if (debug > 0) {
                    Logger.log((new StringBuilder("SQL执行错误")).append(ex.toString()).toString(), ex);
                }
            }

        }

        return sb.toString();
    }

    /**
     * Unlike getXML, the columns, titles and types come from the caller, so title and type need at
     * least colCount entries. A colCount above the query's column count makes getString throw an
     * SQLException, which is wrapped like any other.
     */
    public static final String getMatrixXML(Connection con, String sql, int colCount, String[] title, String[] type, int start, int rowCount) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();

        try {
            if (start > 0) {
                pstmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } else {
                pstmt = con.prepareStatement(sql);
            }

            if (rowCount > 0) {
                pstmt.setMaxRows(start + rowCount);
            }

            rs = pstmt.executeQuery();
            if (start > 0) {
                rs.absolute(start);
            }
            sb.append("<root><matrix><head>");

            int i;
            for (i = 0; i < colCount; ++i) {
                sb.append("<title type=\"").append(type[i]).append("\">").append(title[i]).append("</title>");
            }

            sb.append("</head><data>");

            while (rs.next()) {
                sb.append("<rows>");

                for (i = 0; i < colCount; ++i) {
                    sb.append("<cell>").append(Strings.convertHTML(rs.getString(i + 1))).append("</cell>");
                }

                sb.append("</rows>");
            }

            sb.append("</data></matrix></root>");
        } catch (SQLException e) {
            if (debug > 0) {
                Logger.log((new StringBuilder("SQL执行错误")).append(e.toString()).toString(), e);
            }

            // Here the wrapped message carries the driver's error text rather than the SQL.
            throw new KingleException("SQL执行错误", e, (new StringBuilder("SQL执行错误:")).append(e.getMessage()).toString());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                if (debug > 0) {
                    Logger.log((new StringBuilder("SQL执行错误")).append(ex.toString()).toString(), ex);
                }
            }

        }

        return sb.toString();
    }
}
