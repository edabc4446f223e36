/*
 * Post-processes calendar list results and builds related SQL and JSON. parseTable walks every
 * column of a row table whose cell 0 holds the row id, turning code values into display values
 * through the dept, user, org or integrate parsers. It also pairs combined columns with their text
 * and replaces BLOB cells with file ids looked up row by row. appendOrder and getTotalCount
 * rewrite SQL around its 'order by', and getJSONPart serialises the final table.
 */
package com.drariria.ui.core.calendar;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.parser.DeptParser;
import com.drariria.ui.core.parser.IntegrateParser;
import com.drariria.ui.core.parser.OrgParser;
import com.drariria.ui.core.parser.UserParser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.util.json.JSONPart;
import com.evdedex.upload.FileExtend;

public class DataParser {

    /**
     * Returns the table to use afterwards, since parsers may hand back a new array; dict and
     * date-format special sets leave values unchanged here.
     */
    public static String[][] parseColumn(Connection conPlat, String[][] table, ListColumn c, int colIndex) throws Err {
        switch (c.getSpecialSet()) {
            case Dict:

                break;
            case SelectDeptID:
            case CreatorDeptID:
            case SelectOrgID:
                if (c.getDataType() != DataType.VARCHAR)// varchar默认的就是字符串格式不用反查
                {
                    table = DeptParser.parseTable(table, colIndex);
                }

                break;
            case SelectUserID:
            case CreatorUserID:
            case OperatorUserID:
                if (c.getDataType() != DataType.VARCHAR)// varchar默认的就是字符串格式不用反查
                {
                    table = UserParser.parseTable(table, colIndex);
                }

                break;
            case IntegrateID:
                table = IntegrateParser.parseTable(conPlat, table, colIndex, c);
                break;
            case CreatorOrgID:
                if (c.getDataType() != DataType.VARCHAR)// varchar默认的就是字符串格式不用反查
                {
                    table = OrgParser.parseTable(table, colIndex);
                }

                break;
            case YYYYMM:
                break;
            case YYYYS:
                break;
            case YYYY:
                break;
            case S:
                break;
            case YYYYMMDD:
                break;
            case YYYYMMDDHHMMSS:
                break;
            case YYYYMMDDHHMM:
                break;
            default:
                // Combined columns whose sign table is not '-1' become text/value JSON pairs, with
                // text taken from cell targetRow + 1 because cell 0 is the id; e.g. targetRow 2
                // reads cell 3.
                if (c.isCombine() && !c.getSignTab().equals("-1")) {
                    int p = c.getTargetRow() + 1;
                    for (int m = 0; m < table.length; m++) {
                        table[m][colIndex] = CoreUtils.createTextValueJSON(table[m][p], table[m][colIndex]);
                    }
                }
                break;
        }
        // Each BLOB cell is replaced by a file id found with a per-row query on the column's
        // table, keyed by its primary keys.
        if (c.getDataType() == DataType.BLOB) {
            MetaTable mt = MetaFactory.getObject(c.getTable().getId());
            StringBuilder fileSql = new StringBuilder(100);
            fileSql.append("select ");
            CoreUtils.appendSelect(fileSql, c, "a");
            // Slots 0, 1 and 2 hold the FileName, FileType and FileSize column names; if several
            // columns share a set, the last one wins.
            String[] fileCol = new String[3];
            for (Column cf : mt.getColumns()) {
                if (cf.getSpecialSet() == SpecialSet.FileName) {
                    fileCol[0] = cf.getPname();
                } else if (cf.getSpecialSet() == SpecialSet.FileType) {
                    fileCol[1] = cf.getPname();
                } else if (cf.getSpecialSet() == SpecialSet.FileSize) {
                    fileCol[2] = cf.getPname();
                }
            }
            // A missing file column becomes an empty literal, so the three trailing select items
            // keep a fixed order.
            for (int j = 0; j < fileCol.length; j++) {
                if (fileCol[j] != null) {
                    fileSql.append(",a.").append(fileCol[j]);
                } else {
                    fileSql.append(",''");
                }
            }
            fileSql.append(" from ").append(mt.getName()).append(" a  where ");

            String conString = mt.getDblink();

            for (int i = 0; i < table.length; i++) {
                StringBuilder sqlWhere = new StringBuilder(100);
                sqlWhere.append(fileSql);
                // Precondition: the id splits into one value per primary key, in primary key
                // order.
                String[] pmkValues = table[i][0].split(NavgatorHandler.dataIdSeprator);
                int k = 0;
                // The first key condition is written bare; each later one is prefixed with ' and
                // '.
                boolean noCondition = true;

                for (Column cc : mt.getPrimaryKeys()) {
                    if (noCondition) {
                        noCondition = false;
                    } else {
                        sqlWhere.append(" and ");
                    }
                    CoreUtils.appendWhere(sqlWhere, cc, "=", pmkValues[k++], "a");

                }
                table[i][colIndex] = FileExtend.getId(sqlWhere.toString(), conString);
            }

            return table;
        } else {
            return table;
        }
    }

    /**
     * Column i of c maps to table column i + 1 because column 0 is the id; e.g. two columns
     * process table columns 1 and 2.
     */
    public static String[][] parseTable(Connection conPlat, String[][] table, ListColumn[] c) throws Err {
        for (int i = 0; i < c.length; i++) {
            table = parseColumn(conPlat, table, c[i], i + 1);
        }
        return table;
    }

    /**
     * 根据排序字段和排序方向对sql进行排序转换
     * @param sql
     * @param orderColumn
     * @param orderType
     * @return
     */
    public static String appendOrder(String sql, String orderColumn, String orderType) {
        StringBuilder sb = null;
        //判断是否有旧的order by
        int pos = sql.toLowerCase().indexOf("order by");
        // Any existing order by, matched case-insensitively, is dropped along with everything
        // after it; e.g. 'select * from t ORDER BY a' with ('b','desc') gives 'select * from t
        // order by b desc '.
        if (pos == -1) {
            sb = new StringBuilder(sql);
        } else {
            sb = new StringBuilder(sql.substring(0, pos));
        }

        sb.append(" order by ").append(orderColumn).append(" ");
        if (orderType != null) {
            sb.append(orderType).append(" ");
        }
        return sb.toString();
    }

    /**
     * 获取总记录数
     * @param con
     * @param sql
     * @param param
     * @return
     */
    public static int getTotalCount(Connection con, String sql, String[] param) {
        //拼接一个计算总记录数的sql。
        //把字母变到小写,有利于判断字符是否存在
        String sql_count = sql.toLowerCase();
        //只留下sql里order by之前的信息
        String sqlCondion = "";
        // Keeps the text from the first ' from ' up to 'order by' and wraps it as a derived table;
        // e.g. 'select a from t where x=? order by a' becomes 'select count(1) as a from (select 1
        // as b  from t where x=? ) derivedtbl', with param as bind values.
        if (sql_count.indexOf("order by") != -1) {
            sqlCondion = sql.substring(sql_count.indexOf(" from "), sql_count.indexOf("order by"));
        } else {
            sqlCondion = sql.substring(sql_count.indexOf(" from "));
        }
        //开始执行sql
        String[][] data = con.get("select count(1) as a from (select 1 as b " + sqlCondion + ") derivedtbl", param);
        return Integer.parseInt(data[0][0]);
    }

    /**
     * 拼出jsonPart
     * @param table 转换成json的数据
     * @param cols 列集合
     * @param totalCount 总记录数
     * @param id
     * @param isPure 为true时只输出数据数组
     * @return
     */
    public static JSONPart getJSONPart(String[][] table, ICombineValueColumn[] cols, int totalCount, String id, boolean isPure) {
        //拼出jsonData,所有列都按字符串输出
        String buf = "[]";
        // Every column, the id included, is flagged as string so all values are output as strings;
        // an empty table yields '[]'.
        if (table.length > 0) {
            boolean[] strCol = new boolean[cols.length + 1];
            strCol[0] = true;//id列默认是字符串列
            for (int i = 0; i < cols.length; i++) {
                strCol[i + 1] = true;//数据列都当做字符串返回，
            }

            buf = CoreUtils.table2Json(table, strCol).toString();
        }

        StringBuilder sb = new StringBuilder(buf.length() + 50);
        // Pure mode returns only the array; otherwise a brace-less fragment
        // '"data":[...],"totalRecords":n' is returned for joining into a larger object.
        if (isPure) {
            sb.append(buf);
        } else {
            sb.append("\"data\":").append(buf);
            buf = null;
            sb.append(",").append("\"totalRecords\":").append(totalCount);
        }
        return new JSONPart(sb.toString());
    }
}
