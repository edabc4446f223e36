/*
 * Loads one index-search definition from search_base, joined with its object_base and
 * search_category rows, together with the active, non-linked programs whose parent is this search.
 * The first constructor runs both queries and passes the results to the second, which maps the row
 * by position. getJSON turns the program rows into a frame description: PanelType names the main
 * program, and items holds the tab panels built by getTabJSON. In getTabJSON, type-20 rows are
 * resolved through ProgramFactory on a plat connection.
 */
package com.drariria.workbench.search;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.io.Serializable;

/**
 * <strong> 索引搜索bean类</strong>
 * 
 */
public class IndexSearch implements Serializable {
	/**
	 * Query for search_base table
	 */
	private static final String SQL_BASE = "select a.logicname,a.name,b.parent_id,c.search_type,"
	    + "a.sub_category,a.query_id,a.index_column,a.name_column,a.count_column,"
	    + "a.start_column,a.end_column,a.exp_item,a.note,a.export_table,"
	    + "a.export_item,a.start_name,a.end_name,a.data_source,a.sub_category_seq, "
      + "main_frame, left_frame, right_frame, upper_frame, lower_frame "
	    + "from $[plat].search_base a,"
	    + "$[plat].object_base b,$[plat].search_category c "
	    + "where a.object_id=b.object_id "
	    + "and b.parent_id=c.object_id "
	    + "and  a.object_id=?";

	/**
	 * Row positions are read by index elsewhere: 0 prgtype, 1 object_id, 2 prglogic_name, 3
	 * start_type, 4 url, 6 link_id, 7 main_prg. The seq ordering fixes the tab order and which row
	 * getJSON uses as its fallback.
	 */
	private static final String SQL_PRG_QUERY = "Select a.prgtype,a.object_id,a.prglogic_name,a.start_type,a.url,b.parent_id,a.link_id,a.main_prg "
	    + " from $[plat].prg_base a,$[plat].object_base b where a.object_id=b.object_id  "
	    + "and b.parent_id=? and a.BE_LINKED='n' and a.is_active='true'  "
	    + "order by a.seq asc";

	private String objectId;

	private String name;

	private String logicName;

	private String searchType;

	private boolean fullTextSearch;

	private String subCategory;

	/**
	 * Keeps "-1" when the query_id column is empty.
	 */
	private String queryId = "-1";

	private String indexColumn;

	private String nameColumn;

	private String countColumn;

	private String startColumn;

	private String endColumn;

	private String expItem;

	private String exportTable;

	private String exportItem;

	private int subCategorySeq;

	private String startName;

	private String endName;

	private String dataSource;

	private String note;

	private String[][] ProgramArray;

  private String mainFrame = null;

  private String upperFrame = null;

  private String lowerFrame = null;

  private String leftFrame = null;

  private String rightFrame = null;

	/**
	 * Constructor
	 * 
	 * @param con
	 *            <code>Connection</code> a Connection to extract table
	 *            data from
	 * @param searchId
	 *            <code>String</code> the search_id
	 */
	public IndexSearch(Connection con, String searchId) {
		// SQL_BASE selects the search row by its object_id, while SQL_PRG_QUERY selects programs
		// whose parent_id is this search id.
		this(searchId,
		    con.getRow(SQL_BASE, new String[] { searchId + "" }),
		    con.get(SQL_PRG_QUERY, new String[] { searchId }, 0));
	}

	/**
	 * searchBaseArray needs at least 24 entries in SQL_BASE column order. Index 2 is
	 * object_base.parent_id and is stored as searchType; index 3 is the category's search_type and
	 * only drives fullTextSearch.
	 */
	public IndexSearch(String searchId, String[] searchBaseArray,
	    String[][] programArray) {
		this.objectId = searchId;
		this.logicName = searchBaseArray[0];
		this.name = searchBaseArray[1];
		this.searchType = searchBaseArray[2];
		// Exactly "0" gives true and any other value gives false, while null throws.
		this.fullTextSearch = searchBaseArray[3].equals("0") ? true : false;
		this.subCategory = searchBaseArray[4];
		if (!searchBaseArray[5].equals(""))
			this.queryId = searchBaseArray[5];
		this.indexColumn = searchBaseArray[6];
		this.nameColumn = searchBaseArray[7];
		this.countColumn = searchBaseArray[8];
		this.startColumn = searchBaseArray[9];
		this.endColumn = searchBaseArray[10];
		this.expItem = searchBaseArray[11];
		this.note = searchBaseArray[12];
		this.exportTable = searchBaseArray[13];
		this.exportItem = searchBaseArray[14];
		this.startName = searchBaseArray[15];
		this.endName = searchBaseArray[16];
		this.dataSource = searchBaseArray[17];
		// An empty or non-numeric sub_category_seq throws NumberFormatException, which this
		// constructor does not catch.
		this.subCategorySeq = Integer.parseInt(searchBaseArray[18]);
		this.mainFrame = searchBaseArray[19];
    this.leftFrame = searchBaseArray[20];
    this.rightFrame = searchBaseArray[21];
    this.upperFrame = searchBaseArray[22];
    this.lowerFrame = searchBaseArray[23];
		// The array is kept and returned by reference.
		this.ProgramArray = programArray;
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

	public String getQueryId() {
		return this.queryId;
	}

	public boolean isFullTextSearch() {
		return fullTextSearch;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public String getIndexColumn() {
		return this.indexColumn;
	}

	public String getNameColumn() {
		return this.nameColumn;
	}

	public String getCountColumn() {
		return this.countColumn;
	}

	public String getStartColumn() {
		return this.startColumn;
	}

	public String getEndColumn() {
		return this.endColumn;
	}

	public String getExpItem() {
		return this.expItem;
	}

	public String getExportTable() {
		return this.exportTable;
	}

	public String getExportItem() {
		return this.exportItem;
	}

	public String getStartName() {
		return this.startName;
	}

	public String getEndName() {
		return this.endName;
	}

	public String getDataSource() {
		return this.dataSource;
	}

	public int getsubCategorySeq() {
		return this.subCategorySeq;
	}

	public String getNote() {
		return this.note;
	}

	public String[][] getProgramArray() {
		return this.ProgramArray;
	}

	/**
	 * Builds one JSON tab per program row. Every tab gets layout "fit" and border "false".
	 */
	private JSONArray getTabJSON(String[][] tabArray) {
		JSONArray tabJSONArray = new JSONArray();

		try {
			for (int i = 0; i < tabArray.length; i++) {
				JSONObject itemJSON = new JSONObject("{}");
				// For type "20", the tab describes the Program found by link_id (index 6), not the
				// row's own columns.
				if (tabArray[i][0].equals("20")) {
					/***********************************************************
					 * 
					 * 修改类型为代码程序 切换自动显示代码程序内容
					 * 
					 **********************************************************/
					EasyConnection econ = ConnectionManager.currentManager()
																						.getConnection("plat");
					// Each type-20 row wraps its own connection taken from the "plat" pool of the
					// current ConnectionManager.
					Connection conPlat = new Connection(econ);

					Program prg = ProgramFactory.getInstance().getProgram(conPlat,
							tabArray[i][6]);
					itemJSON.put("programType",
							ProgramType.parseProgramType(prg.getType() + ""));
					itemJSON.put("objectId", prg.getId() + "");
					itemJSON.put("title", prg.getTitle());
					itemJSON.put("layout", "fit");// 令子面板自动填充满父面板
					itemJSON.put("border", "false");
					itemJSON.put("pageType", prg.getStartType());
					itemJSON.put("url", prg.getUrl());

				} else {
					itemJSON.put("programType",
					    ProgramType.parseProgramType(tabArray[i][0]));
					itemJSON.put("objectId", tabArray[i][1]);
					itemJSON.put("title", tabArray[i][2]);
					itemJSON.put("layout", "fit");// 令子面板自动填充满父面板
					itemJSON.put("border", "false");
					itemJSON.put("pageType", tabArray[i][3]);
					itemJSON.put("url", tabArray[i][4]);
				}

				tabJSONArray.put(itemJSON);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tabJSONArray;
	}

	public JSONObject getJSON() {
		JSONObject frameJSON = null;

		try {
			frameJSON = new JSONObject("{}");
			JSONArray tabJSONArray = getTabJSON(ProgramArray);

			boolean haveMain = false;
			for (int i = 0; i < ProgramArray.length; i++) {
				// Column 7 here is main_prg; every match overwrites PanelType, so the
				// last one wins.
				if (ProgramArray[i][7].equals("y")) {
					frameJSON.put("PanelType", ProgramArray[i][0] + "?parent_id="
					    + ProgramArray[i][1]);
					haveMain = true;
				}
			}
			// Falls back to the first row by seq. For example, prgtype "10" with object_id "55"
			// gives PanelType "10?parent_id=55". With no rows, this throws and is caught, leaving
			// the object without PanelType or items.
			if (!haveMain) {
				frameJSON.put("PanelType", ProgramArray[0][0] + "?parent_id="
				    + ProgramArray[0][1]);
			}

			frameJSON.put("items", tabJSONArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameJSON;
	}

	/**
	 * Exposes the query text so callers can run the queries themselves and use the array
	 * constructor.
	 */
	public static String getSqlBase() {
		return SQL_BASE;
	}

	public static String getSqlPrgQuery() {
		return SQL_PRG_QUERY;
	}
	
  /**
   * Returns the same value as getsubCategorySeq.
   */
  public int getSubCategorySeq() {
		return this.subCategorySeq;
	}

  /**
   * @return mainFrame
   */
  public String getMainFrame() {
    return mainFrame;
  }

  /**
   * @return upperFrame
   */
  public String getUpperFrame() {
    return upperFrame;
  }

  /**
   * @return lowerFrame
   */
  public String getLowerFrame() {
    return lowerFrame;
  }

  /**
   * @return leftFrame
   */
  public String getLeftFrame() {
    return leftFrame;
  }

  /**
   * @return rightFrame
   */
  public String getRightFrame() {
    return rightFrame;
  }
}
