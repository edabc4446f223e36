/*
 * Turns stored date values into display text and builds the editor configuration for a calendar
 * field, both driven by the SpecialSet format. parseTable rewrites each cell through parseText and
 * keeps the original value beside the text. parseEditor takes the picker type, the display format
 * and the value format from the three private switch helpers.
 */
package com.drariria.ui.core.parser;

import com.drariria.database.DataType;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONObject;

/**
 * 组合日期(年、年月、年季、季度、年月日、年月日时分、年月日时分秒)解析器
 */
public class CalendarParser {

    /**
     * 解析日期类型的表格数据，单元格改写为显示文字和原值组成的text/value JSON
     *
     * @param table    表格数据
     * @param colIndex 字段所在的列
     * @param sp       日期格式(特殊设置)
     * @param dataType 字段类型
     * @return 表格数据
     */
    public static String[][] parseTable(String[][] table, int colIndex, SpecialSet sp, DataType dataType) {
        // Rewrites the cells in place and returns the same array; every row must have a column at
        // colIndex.
        for (int i = 0; i < table.length; i++) {
            table[i][colIndex] = CoreUtils.createTextValueJSON(
                    parseText(table[i][colIndex], sp, dataType), table[i][colIndex]);
        }
        return table;
    }

    /**
     * 组合日期控件的编辑器解析
     *
     * @param sp       日期格式(特殊设置)
     * @param dataType 字段类型，DATE时值为完整日期，VARCHAR时值为紧凑的数字串(如202403)
     * @return html编辑器json，出错时为null
     */
    public static JSONObject parseEditor(SpecialSet sp, DataType dataType) {
        JSONObject js = new JSONObject();
        try {
            js.put("xtype", "calendar");
            js.put("dateType", dateType(sp));
            js.put("format", displayFormat(sp));
            // DATE values carry a full timestamp, so sp is ignored here; other types use the
            // compact layout, such as "Yq" for a YYYYS value like "20242".
            js.put("valueFormat", dataType == DataType.DATE ? "Y/m/d H:i:s" : valueFormat(sp));
        } catch (Exception e) {
            // A null sp makes the switch helpers throw, and that ends here as a null result.
            js = null;
        }
        return js;
    }

    /**
     * 把日期值转换为文字描述，例如年月"202403"或日期"2024/03/05 00:00:00"按YYYYMM显示为"2024年03月"。
     * 空值为空文字，位数不够的值原样返回。
     */
    public static String parseText(String value, SpecialSet sp, DataType dataType) {
        if (value == null || value.length() == 0)
            return "";
        // Keeps only the digits, so "2024/03/05 00:00:00" becomes "20240305000000" and every case
        // below slices fixed positions of it.
        String d = value.replaceAll("[^0-9]", "");
        try {
            // With DATE, "2024/08/01" gives month 08 and quarter 3, so "第3季度"; with VARCHAR the
            // whole digit string is the quarter number.
            if (sp == SpecialSet.S) {
                // VARCHAR保存季度数字，DATE取月份换算季度
                return "第" + (dataType == DataType.DATE ? quarter(d.substring(4, 6)) : Integer.parseInt(d)) + "季度";
            }
            // With VARCHAR, "20242" gives year 2024 and quarter 2; with DATE the month picks the
            // quarter.
            if (sp == SpecialSet.YYYYS) {
                String q = dataType == DataType.DATE ? String.valueOf(quarter(d.substring(4, 6)))
                        : String.valueOf(Integer.parseInt(d.substring(4)));
                return d.substring(0, 4) + "年第" + q + "季度";
            }
            switch (sp) {
                case YYYY:
                    return d.substring(0, 4) + "年";
                case YYYYMM:
                    return d.substring(0, 4) + "年" + d.substring(4, 6) + "月";
                case YYYYMMDD:
                    return d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8);
                case YYYYMMDDHHMM:
                    return d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8)
                            + " " + d.substring(8, 10) + ":" + d.substring(10, 12);
                case YYYYMMDDHHMMSS:
                    return d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8)
                            + " " + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    /**
     * Months 1-3 give 1 and 4-6 give 2; for example 11 gives (11-1)/3+1 = 4.
     */
    private static int quarter(String month) {
        return (Integer.parseInt(month) - 1) / 3 + 1;
    }

    /**
     * In this helper and the two below, YYYYMMDD and any unlisted format take the plain date
     * defaults.
     */
    private static String dateType(SpecialSet sp) {
        switch (sp) {
            case YYYY: return "year";
            case YYYYMM: return "month";
            case YYYYS: return "season";
            case S: return "quarter";
            case YYYYMMDDHHMM: return "minute";
            case YYYYMMDDHHMMSS: return "second";
            default: return "date";
        }
    }

    private static String displayFormat(SpecialSet sp) {
        switch (sp) {
            case YYYY: return "Y年";
            case YYYYMM: return "Y年m月";
            case YYYYS: return "Y年第q季度";
            case S: return "第q季度";
            case YYYYMMDDHHMM: return "Y/m/d H:i";
            case YYYYMMDDHHMMSS: return "Y/m/d H:i:s";
            default: return "Y/m/d";
        }
    }

    private static String valueFormat(SpecialSet sp) {
        switch (sp) {
            case YYYY: return "Y";
            case YYYYMM: return "Ym";
            case YYYYS: return "Yq";
            case S: return "q";
            case YYYYMMDDHHMM: return "YmdHi";
            case YYYYMMDDHHMMSS: return "YmdHis";
            default: return "Ymd";
        }
    }
}
