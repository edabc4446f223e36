/*
 * Holds one search_category row as fixed fields. The connection constructor fetches the row by
 * object id; the array constructor maps an already fetched row by position, from index 0
 * (logic_name) to index 7 (note).
 */
package com.drariria.workbench.search;

import com.drariria.Connection;

import java.io.Serializable;

/**
 * <strong> 索引搜索分类bean类</strong>
 * 
 */
public class SearchCategory implements Serializable {
    /**
     * Query for search_category table
     */
    private static final String SQL_BASE = "select logic_name,phy_name,"
            + "search_type,index_database,main_table,tooltip_text,"
            + "advanced_search,note from $[plat].search_category where object_id=?";
    
    private String objectId;

    private String name;

    private String logicName;

    private String searchType;

    private String indexDatabase;

    private String mainTable;
    
    private String tooltipText;

    private boolean advancedSearch;

    private String note;

    /**
     * Constructor
     * 
     * @param con
     *            <code>Connection</code> a Connection to extract
     *            table data from
     * @param searchCategoryId
     *            <code>String</code> the search_category_id
     */
    public SearchCategory(Connection con, String searchCategoryId) {
        this(searchCategoryId, con.getRow(SQL_BASE,
                new String[] { searchCategoryId + "" }));
    }

    /**
     * searchBaseArray needs at least 8 entries in SQL_BASE column order. searchId is the
     * category's object id, not a search id.
     */
    public SearchCategory(String searchId, String[] searchBaseArray) {
        this.objectId = searchId;
        this.logicName = searchBaseArray[0];
        // name holds the phy_name column, while logicName holds logic_name.
        this.name = searchBaseArray[1];
        this.searchType = searchBaseArray[2];
        this.indexDatabase = searchBaseArray[3];
        this.mainTable = searchBaseArray[4];
        this.tooltipText = searchBaseArray[5];
        // Only the exact string "true" enables advanced search, so values like "TRUE" or "y" give
        // false, while null throws.
        this.advancedSearch = searchBaseArray[6].equals("true") ? true : false;
        this.note = searchBaseArray[7];
    }
    

    public String getObjectId() {
        return this.objectId;
    }

    public String getName() {
        return this.name;
    }

    public String getLogicName() {
        return this.logicName;
    }

    public String getSearchType() {
        return this.searchType;
    }

    public String getIndexDatabase() {
        return this.indexDatabase;
    }

    public String getMainTable() {
        return this.mainTable;
    }

    public String getTooltipText() {
        return this.tooltipText;
    }

    public boolean isAdvancedSearch() {
        return this.advancedSearch;
    }

    public String getNote() {
        return this.note;
    }
}
