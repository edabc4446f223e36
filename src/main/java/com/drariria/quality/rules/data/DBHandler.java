package com.drariria.quality.rules.data;

import com.drariria.quality.rules.exception.DBHandlerException;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.schema.FieldListVarType;
import com.evdedex.sql.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The profiler's database, one of the platform's connections: work tables that collect the
 * value patterns of the current data object, and the report table quality_profile_result that
 * the frequencies of those patterns are written to.
 * <p>
 * The pattern of a value replaces every upper-case letter by A, every lower-case letter by a
 * and every digit by 9 ("AB-12x" gives "AA-99a").
 */
public class DBHandler {

    private final String connectionName;
    private final DataObjectHandler dataObjHandler;

    private HashMap<String, String> mapPatternFRQ;
    private PreparedStatement prepStmntPattern;
    private String[] fieldsPatternFRQ;

    public DBHandler(String connectionName, DataObjectHandler dataObjHandler) {
        this.connectionName = connectionName;
        this.dataObjHandler = dataObjHandler;
    }

    public DataObjectHandler getDataObjectHandler() {
        return dataObjHandler;
    }

    /**
     * (Re)creates the work table with one pattern column per field (F1, F2, ...) and prepares the
     * insert into it; the field-to-column map, the statement and the fields are then read with
     * the getters below.
     */
    public void createPatternFrequencyTable(String tblName, ArrayList<FieldListVarType.Field> fields)
            throws DBHandlerException {
        // Each call replaces the map, the fields and the statement, so the getters always describe
        // the table created last.
        mapPatternFRQ = new HashMap<String, String>();
        fieldsPatternFRQ = new String[fields.size()];
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            fieldsPatternFRQ[i] = fields.get(i).getFieldName();
            // Columns follow list order, so field i is column F(i+1). A field name listed twice
            // maps to its later column, though both columns are still created.
            mapPatternFRQ.put(fieldsPatternFRQ[i], "F" + (i + 1));
            // Three fields give cols "F1,F2,F3" and marks "?,?,?".
            cols.append(i > 0 ? "," : "").append("F").append(i + 1);
            marks.append(i > 0 ? "," : "").append("?");
        }
        try {
            Connection con = connection();
            Statement stmt = con.createStatement();
            try {
                // Dropping first lets a table with a different column count from an earlier run be
                // replaced.
                stmt.executeUpdate("DROP TABLE IF EXISTS " + tblName);
                // Each comma becomes " varchar(4000),", and the last type is appended: "F1
                // varchar(4000),F2 varchar(4000),F3 varchar(4000)". An empty field list leaves no
                // column name, so the statement fails and surfaces as DBHandlerException.
                stmt.executeUpdate("CREATE TABLE " + tblName + " ("
                        + cols.toString().replace(",", " varchar(4000),") + " varchar(4000))");
            } finally {
                stmt.close();
            }
            prepStmntPattern = con.prepareStatement("INSERT INTO " + tblName + " (" + cols + ") VALUES (" + marks + ")");
        } catch (SQLException e) {
            throw new DBHandlerException("Cannot create " + tblName, e);
        }
    }

    public HashMap<String, String> getMapPatternFRQ() {
        return mapPatternFRQ;
    }

    public PreparedStatement getPrepStmntPattern() {
        return prepStmntPattern;
    }

    public String[] getFieldsPatternFRQ() {
        return fieldsPatternFRQ;
    }

    /**
     * Inserts the patterns of the given fields of the current data object.
     */
    public void insertPatternFRQ(String[] fields, PreparedStatement stmt, HashMap<String, String> map)
            throws DBHandlerException {
        try {
            for (int i = 0; i < fields.length; i++) {
                // Parameter i+1 is bound to column F(i+1), so fields must be in the same order as
                // given to createPatternFrequencyTable. A null value is stored as a null pattern.
                stmt.setString(i + 1, pattern(dataObjHandler.getFieldValue(fields[i])));
            }
            // One row per data object.
            stmt.executeUpdate();
        } catch (DataObjectHandlerException e) {
            throw new DBHandlerException(e);
        } catch (SQLException e) {
            throw new DBHandlerException(e);
        }
    }

    public void writeReportPatternFRQ(String reportType, String tblName, HashMap<String, String> map, int threshold,
                                      boolean thresholdMore, boolean sortIncreasing, String sortOrder)
            throws DBHandlerException {
        writeReportPatternFRQ(reportType, tblName, map, threshold, thresholdMore, sortIncreasing, sortOrder, 0, true);
    }

    /**
     * Writes, for each field, its patterns with their frequency into quality_profile_result
     * (report_type, report_table, field_name, pattern, frequency, rank_no). A threshold other
     * than 0 keeps the patterns seen more (more) or less (not more) often than it. Patterns are
     * ranked by frequency, most frequent first unless sortIncreasing; when sortOrder names a
     * field, that field alone is reported. With showAll false only the first topN are kept.
     */
    public void writeReportPatternFRQ(String reportType, String tblName, HashMap<String, String> map, int threshold,
                                      boolean thresholdMore, boolean sortIncreasing, String sortOrder, int topN,
                                      boolean showAll) throws DBHandlerException {
        try {
            Connection con = connection();
            // Earlier rows of the same report type and table are removed first, so a rerun
            // replaces them instead of adding to them.
            PreparedStatement del = con.prepareStatement(
                    "DELETE FROM quality_profile_result WHERE report_type=? AND report_table=?");
            del.setString(1, reportType);
            del.setString(2, tblName);
            del.executeUpdate();
            del.close();
            PreparedStatement ins = con.prepareStatement("INSERT INTO quality_profile_result "
                    + "(report_type, report_table, field_name, pattern, frequency, rank_no) VALUES (?,?,?,?,?,?)");
            try {
                for (String field : map.keySet()) {
                    if (sortOrder != null && !sortOrder.equals(field)) {
                        continue;
                    }
                    String col = map.get(field);
                    // For column F2, threshold 5, more and descending, this builds "SELECT F2,
                    // COUNT(*) FROM t GROUP BY F2 HAVING COUNT(*) > 5 ORDER BY COUNT(*) DESC, F2".
                    // The second sort key gives equal counts a fixed rank order.
                    String sql = "SELECT " + col + ", COUNT(*) FROM " + tblName + " GROUP BY " + col
                            + (threshold == 0 ? "" : " HAVING COUNT(*) " + (thresholdMore ? ">" : "<") + " " + threshold)
                            + " ORDER BY COUNT(*) " + (sortIncreasing ? "ASC" : "DESC") + ", " + col;
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(sql);
                    // Ranks start at 1. With showAll false and topN 0 nothing is written; the
                    // shorter overload passes showAll true, so it writes every pattern.
                    int rank = 0;
                    while (rs.next() && (showAll || rank < topN)) {
                        rank++;
                        ins.setString(1, reportType);
                        ins.setString(2, tblName);
                        ins.setString(3, field);
                        // Null values group into one row whose pattern is null.
                        ins.setString(4, rs.getString(1));
                        ins.setInt(5, rs.getInt(2));
                        ins.setInt(6, rank);
                        ins.executeUpdate();
                    }
                    rs.close();
                    stmt.close();
                }
            } finally {
                ins.close();
            }
        } catch (SQLException e) {
            throw new DBHandlerException("Cannot write report of " + tblName, e);
        }
    }

    /**
     * Characters that are neither letters nor digits are kept, and the letter tests cover
     * non-ASCII letters too. A null value gives null.
     */
    static String pattern(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            sb.append(Character.isUpperCase(c) ? 'A' : Character.isLowerCase(c) ? 'a' : Character.isDigit(c) ? '9' : c);
        }
        return sb.toString();
    }

    private Connection connection() throws SQLException {
        return ConnectionManager.currentManager().getConnection(connectionName);
    }
}
