/*
 * Builds one program's configuration from three result sets: a 56-column prg_base row, its
 * ctrl_subinput rows joined to widget_base, and its prg_property name/value pairs. The connection
 * constructor runs the three queries for an object id, or the caller passes the arrays directly.
 * Both paths hand the arrays to init, which copies columns into public fields, turns "y" flags
 * into booleans and numeric strings into ints, and keeps a field's declared default when its
 * column is blank. Link rows become LinkPrograme objects and properties fill a HashMap.
 * ProgramFactory caches the result, so callers share instances.
 */
package com.drariria.workbench.program;

import com.drariria.Connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Program
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  public String name = null;
  public String title = null;
  /**
   * The string defaults "0" here and below, and "-1" for linkId and folderId, survive only when
   * the matching column is blank; id is overwritten from object_id at column 39.
   */
  public String id = "0";
  public int type = 0;
  public boolean main = false;
  public boolean linked = false;
  public String tabId = "0";
  public String secondTabId = "0";
  public int frameLocation = 0;
  public boolean defaultExport = false;
  public boolean haveSearch = false;
  public String importItem = null;
  public String exportItem = null;
  public int dataAuth = 0;
  public String iconUrl = null;
  /**
   * Read from column_num; init replaces 0 with 20, whether the 0 was read or left as the default.
   */
  public int Rownum = 0;
  public String tabType = null;
  public String buttonType = null;

  public int conditionTab = 0;
  public String conditionItem = null;
  public String frameType = null;
  public String taskType = null;
  public String queryId = "0";
  public String chartId = "0";
  public String conditionValue = null;
  public String drawoutType = null;
  public boolean validCheck = false;
  public String orderColumn = null;
  public String orderType = null;
  public String startType = null;
  public String reportId = "0";
  public String secondQueryId = "0";
  public int defaultShow = 0;
  public int seq = 0;
  public String tables = null;
  public String sqlExtend = null;
  public String mapId = "0";
  public String textReportId = "0";
  public String propertySet = null;
  public String url = null;
  public String integrateId = null;
  public String portletId = null;
  public String searchType = null;
  public boolean toCreateWithoutData = false;
  public String linkId = "-1";
  public String eventName = null;
  public String logName = null;
  public int labelWidth = 200;
  public int upperHeight = 200;

  public String qualityType = null;
  public LinkPrograme[] linkProgrames = null;

  public String getPortletId()
  {
    return this.portletId;
  }

  /**
   * Returns the is_iframe column as read (default "1"), a String rather than a boolean.
   */
  public String isIframe()
  {
    return this.iframe;
  }

  /**
   * This initialiser runs before any constructor body, so init's assignment from column 38
   * replaces the "1", even with an empty string.
   */
  public String iframe = "1";

  public boolean haveFavorite = false;
  public boolean haveMyQuery = false;
  public String folderId = "-1";
  public boolean enableChartMenu = false;

  /**
   * Filled by init from prg_property; when a property_name repeats, the value from the later row
   * wins.
   */
  public HashMap<String, String> property = new HashMap();

  /**
   * Runs three queries, each binding objectID as its only parameter; link rows come back sorted by
   * index_id. Any exception here or in init is printed and swallowed, so the object is still
   * returned, with defaults for whatever was not set.
   */
  public Program(Connection conPlat, String objectID)
  {
    try {
      String[] programConfig = conPlat.getRow("select prglogic_name,prgphy_name,prgtype,tab_id,tab1_id,frame_loc,main_prg,default_export,have_search,be_linked,import_item,export_item,data_auth,authlink_tab,icon_url,column_num,tab_type,button_type,condition_tab,condition_item,condition_value,frame_type,task_type,query_id,drawout_type,valid_check,order_column,order_type,start_type,report_id,query_id2,seq,sql_extend,map_id,textreport_id,propertyset,url,chart_id,is_iframe,object_id,default_show,INTEGRATE_ID,PORTLET_ID,SEARCH_TYPE,LINK_ID,my_query,have_favorite,prg_folder,extra_tables,TO_CREATE_WITHOUT_DATA,event_name,log_name,label_width,ENABLE_CHART_MENU,quality_type,upper_height  FROM $[plat].prg_base WHERE object_id=?", new String[] { objectID });

      String[][] linkProgramArray = conPlat.get("SELECT a.index_id, a.title,a.tab_id,a.same_level,a.render_type,a.not_null,a.collapsible,a.collapsed,a.height,a.ctrl_id,a.widget_id,b.widget_type,a.dir_id,b.widget_width, b.widget_height  FROM $[plat].ctrl_subinput a left outer join $[plat].widget_base b on a.widget_id=b.object_id  where a.object_id=? order by a.index_id", new String[] { objectID });

      String[][] properties = conPlat.get("select  property_name, property_value from $[plat].prg_property where object_id=?", new String[] { objectID });

      init(programConfig, linkProgramArray, properties);
    } catch (Exception e) {
      e.printStackTrace();
	}
  }

  /**
   * Lets callers that already hold the three result arrays build a Program without a connection;
   * linkProgramArray and properties may be null, and programConfig needs 56 entries for every
   * field to be set.
   */
  public Program(String[] programConfig, String[][] linkProgramArray, String[][] properties)
  {
    init(programConfig, linkProgramArray, properties);
  }

  /**
   * Fields are set in column order, and an exception stops init at that point: earlier fields keep
   * their new values, later ones keep their defaults, and linkProgrames stays null. For example, a
   * non-numeric prgtype leaves every field but title, name and id at its default.
   */
  private void init(String[] programConfig, String[][] linkProgramArray, String[][] properties)
  {
    try {
      // Column 0, prglogic_name, becomes title, and column 1, prgphy_name, becomes name.
      this.title = programConfig[0];
      this.name = programConfig[1];
      this.id = programConfig[39];

      if (!programConfig[2].equals("")) {
        this.type = Integer.parseInt(programConfig[2]);
      }
      if (!programConfig[3].equals("")) {
        this.tabId = programConfig[3];
      }
      if (!programConfig[4].equals("")) {
        this.secondTabId = programConfig[4];
      }

      if (!programConfig[5].equals("")) {
        this.frameLocation = Integer.parseInt(programConfig[5]);
      }
      // Flag columns count as true only for an exact lowercase "y"; "Y", "yes" or blank all give
      // false.
      this.main = programConfig[6].equals("y");
      this.defaultExport = programConfig[7].equals("y");
      this.haveSearch = programConfig[8].equals("y");
      this.linked = programConfig[9].equals("y");

      this.importItem = programConfig[10];
      this.exportItem = programConfig[11];
      if (programConfig[12].equals(""))
        this.dataAuth = 0;
      else {
        this.dataAuth = Integer.parseInt(programConfig[12]);
      }
      this.iconUrl = programConfig[14];
      if (!programConfig[15].equals("")) {
        this.Rownum = Integer.parseInt(programConfig[15]);
      }
      // A blank or "0" column_num ends at 20 rows, while "35" stays 35.
      if (this.Rownum == 0) {
        this.Rownum = 20;
      }
      this.tabType = programConfig[16];
      this.buttonType = programConfig[17];
      if (!programConfig[18].equals("")) {
        this.conditionTab = Integer.parseInt(programConfig[18]);
      }
      this.conditionItem = programConfig[19];
      this.conditionValue = programConfig[20];
      this.frameType = programConfig[21];
      this.taskType = programConfig[22];
      if (!programConfig[23].equals("")) {
        this.queryId = programConfig[23];
      }
      this.drawoutType = programConfig[24];
      this.validCheck = programConfig[25].equals("y");

      this.orderColumn = programConfig[26];
      this.orderType = programConfig[27];

      this.startType = programConfig[28];
      if (!programConfig[29].equals("")) {
        this.reportId = programConfig[29];
      }
      if (!programConfig[30].equals("")) {
        this.secondQueryId = programConfig[30];
      }

      if (!programConfig[31].equals("")) {
        this.seq = Integer.parseInt(programConfig[31]);
      }

      this.sqlExtend = programConfig[32];
      if (!programConfig[33].equals("")) {
        this.mapId = programConfig[33];
      }
      if (!programConfig[34].equals("")) {
        this.textReportId = programConfig[34];
      }
      this.propertySet = programConfig[35];
      this.url = programConfig[36];

      if (!programConfig[37].equals("")) {
        this.chartId = programConfig[37];
      }
      this.iframe = programConfig[38];

      // Like the other numeric columns, a blank default_show or label_width keeps its default.
      if (!programConfig[40].equals("")) {
        this.defaultShow = Integer.parseInt(programConfig[40]);
      }

      // Type 13 always gets defaultShow 1, overriding whatever column 40 held.
      if (this.type == 13) {
        this.defaultShow = 1;
      }
      this.integrateId = programConfig[41];
      this.portletId = programConfig[42];
      this.searchType = programConfig[43];
      // A blank LINK_ID keeps "-1", and the same blank rule keeps folderId at "-1" below.
      if (!programConfig[44].equals("")) {
        this.linkId = programConfig[44];
      }

      this.haveMyQuery = programConfig[45].equals("y");
      this.haveFavorite = programConfig[46].equals("y");

      if (!programConfig[47].equals("")) {
        this.folderId = programConfig[47];
      }

      this.tables = programConfig[48];
      // Unlike the "y" flags, TO_CREATE_WITHOUT_DATA is true only for the text "true".
      this.toCreateWithoutData = programConfig[49].equals("true");
      this.eventName = programConfig[50];

      this.logName = programConfig[51];

      if (!programConfig[52].equals("")) {
        this.labelWidth = Integer.parseInt(programConfig[52]);
      }

      this.enableChartMenu = programConfig[53].equals("y");

      this.qualityType = programConfig[54];

      if (!programConfig[55].equals("")) {
        this.upperHeight = Integer.parseInt(programConfig[55]);
      }

      ArrayList<LinkPrograme> linkProList = new ArrayList();
      if (linkProgramArray != null) {
        for (int i = 0; i < linkProgramArray.length; i++) {
          // A blank height becomes 40, but a blank widget width or height becomes 0. index_id at
          // column 0 has no blank check, so an empty one throws and ends init.
          int height = 40;
          if (!linkProgramArray[i][8].equals("")) {
            height = Integer.parseInt(linkProgramArray[i][8]);
          }
          int widgetWidth = 0;
          if (!linkProgramArray[i][13].equals("")) {
            widgetWidth = Integer.parseInt(linkProgramArray[i][13]);
          }
          int widgetHeight = 0;
          if (!linkProgramArray[i][14].equals("")) {
            widgetHeight = Integer.parseInt(linkProgramArray[i][14]);
          }
          // Columns 5 to 7 (not_null, collapsible, collapsed) are true only for "true"; the
          // arguments follow the query's column order, which matches LinkPrograme's parameter
          // order.
          LinkPrograme linkProgram = new LinkPrograme(
            Integer.parseInt(linkProgramArray[i][0]), 
            linkProgramArray[i][1], 
            linkProgramArray[i][2], 
            linkProgramArray[i][3], 
            linkProgramArray[i][4], 
            linkProgramArray[i][5].equals("true"), 
            linkProgramArray[i][6].equals("true"), 
            linkProgramArray[i][7].equals("true"), 
            height, 
            linkProgramArray[i][9], 
            linkProgramArray[i][10], 
            linkProgramArray[i][11], 
            linkProgramArray[i][12], 
            widgetWidth, 
            widgetHeight);

          linkProList.add(linkProgram);
        }
      }
      // The array is sized from the list, so a Program with no link rows, or with a null
      // linkProgramArray, gets an empty array rather than null.
      this.linkProgrames = new LinkPrograme[linkProList.size()];
      linkProList.toArray(this.linkProgrames);

      if (properties != null)
        for (int i = 0; i < properties.length; i++) {
          this.property.put(properties[i][0], properties[i][1]);
        }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public String getProperty(String key) {
    // Returns null for a missing key; the containsKey check keeps toString from being called on a
    // missing entry.
    if (this.property.containsKey(key)) {
      return this.property.get(key).toString();
    }
    return null;
  }

  /**
   * Returns the live map, so any change a caller makes shows up for every holder of this Program,
   * including ProgramFactory's cache.
   */
  public HashMap<String, String> getProperty() {
    return this.property;
  }

  public LinkPrograme[] getLinkProgrames() {
    return this.linkProgrames;
  }

  public void setLinkProgrames(LinkPrograme[] linkProgrames) {
    this.linkProgrames = linkProgrames;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getTitle() {
    return this.title;
  }

  public int getType() {
    return this.type;
  }

  public boolean isMain() {
    return this.main;
  }

  public boolean isLinked() {
    return this.linked;
  }

  public String getTabId() {
    return this.tabId;
  }

  public boolean isToCreateWithoutData() {
    return this.toCreateWithoutData;
  }

  public String getSecondTabId() {
    return this.secondTabId;
  }

  public int getFrameLocation() {
    return this.frameLocation;
  }

  public String getButtonType() {
    return this.buttonType;
  }

  public String getConditionItem() {
    return this.conditionItem;
  }

  public int getConditionTab() {
    return this.conditionTab;
  }

  public String getConditionValue() {
    return this.conditionValue;
  }

  public int getDataAuth() {
    return this.dataAuth;
  }

  public boolean isDefaultExport() {
    return this.defaultExport;
  }

  public String getDrawoutType() {
    return this.drawoutType;
  }

  public String getExportItem() {
    return this.exportItem;
  }

  public String getFrameType() {
    return this.frameType;
  }

  public boolean isHaveSearch() {
    return this.haveSearch;
  }

  public String getIconUrl() {
    return this.iconUrl;
  }

  public String getImportItem() {
    return this.importItem;
  }

  public String getMapId() {
    return this.mapId;
  }

  public String getOrderColumn() {
    return this.orderColumn;
  }

  public String getOrderType() {
    return this.orderType;
  }

  public String getPropertySet() {
    return this.propertySet;
  }

  public String getQueryId() {
    return this.queryId;
  }

  public String getReportId() {
    return this.reportId;
  }

  public int getRownum() {
    return this.Rownum;
  }

  public String getSecondQueryId() {
    return this.secondQueryId;
  }

  public int getSeq() {
    return this.seq;
  }

  public String getSqlExtend() {
    return this.sqlExtend;
  }

  public String getStartType() {
    return this.startType;
  }

  public String getTabType() {
    return this.tabType;
  }

  public String getTaskType() {
    return this.taskType;
  }

  public String getTextReportId() {
    return this.textReportId;
  }

  public String getUrl() {
    return this.url;
  }

  public boolean isValidCheck() {
    return this.validCheck;
  }

  public String getChartId() {
    return this.chartId;
  }

  public int getDefaultShow() {
    return this.defaultShow;
  }

  public String getIntegrateId() {
    return this.integrateId;
  }

  public String getSearchType() {
    return this.searchType;
  }

  public String getQualityType() {
    return this.qualityType;
  }

  public String getLinkId() {
    return this.linkId;
  }

  public String getFolderId() {
    return this.folderId;
  }

  public boolean haveMyQuery()
  {
    return this.haveMyQuery;
  }

  public boolean haveFavorite()
  {
    return this.haveFavorite;
  }

  public String getTables() {
    return this.tables;
  }

  public String getEventName() {
    return this.eventName;
  }

  public String getLogName() {
    return this.logName;
  }

  public int getLabelWidth() {
    return this.labelWidth;
  }

  public int getUpperHeight() {
    return this.upperHeight;
  }

  public boolean isEnableChartMenu()
  {
    return this.enableChartMenu;
  }
}
