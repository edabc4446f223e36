/*
 * Plain holder for one paged list query: request parameters, SQL text, bind values, the requested
 * row window, the total row count, and a string result grid supplied afterwards through setResult.
 */
package com.drariria.ui.core.list;

import com.drariria.ui.core.utils.Param;

public class ListDataStructure {

    public Param param;
    public String sql;
    public String[] DataParam;
    public int startRow;
    public int rowCount;
    public int totalRows;
    public String[][] result;

    /**
     * The result is not set here and stays null until setResult is called.
     */
    public ListDataStructure(Param param, String sql, String[] dataParam, int startRow, int rowCount, int totalRows) {
        this.param = param;
        this.sql = sql;
        this.DataParam = dataParam;
        this.startRow = startRow;
        this.rowCount = rowCount;
        this.totalRows = totalRows;

    }

    public String[][] getResult() {

        return this.result;

    }

    public void setResult(String[][] result) {

        this.result = result;
    }
}
