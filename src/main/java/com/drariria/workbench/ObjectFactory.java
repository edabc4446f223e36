/*
 * Turns a workbench object type code into the matching ObjectNode subclass and supplies the extra
 * value that four of those subclasses need. The constructor preloads those values from mod_base,
 * prg_base, widget_base and integrate_base into one map keyed by object_id. While the map exists,
 * the create helpers read from it. After a failed preload or a call to clearInitMap, they query
 * the "plat" connection for each object instead. Any type code the switch does not list produces a
 * SimpleNode.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.widget.WidgetType;

import java.util.HashMap;

public class ObjectFactory {
	/**
	 * A single map serves all four tables: each object_id maps to its menu_id, prgtype,
	 * WIDGET_TYPE or launcher_menu value. null means lookups go to the database one object at a
	 * time.
	 */
	private HashMap<String, Object> initMap = null;

	public ObjectFactory(Connection conPlat){
		try {
			initMap = new HashMap<String, Object>();
			// The load order decides which table's value is kept when an object_id appears in more
			// than one table; integrate_base is loaded last.
			this.pushToMap(conPlat.get("select object_id,menu_id from $[plat].mod_base"));
			this.pushToMap(conPlat.get("select object_id,prgtype from $[plat].prg_base"));
			this.pushToMap(conPlat.get("select object_id,WIDGET_TYPE from $[plat].widget_base"));
			this.pushToMap(conPlat.get("select object_id,launcher_menu from $[plat].integrate_base"));
		} catch (Exception e) {
			initMap = null;
		}
	}

	/**
	 * Only MODULE, PROGRAM, WIDGET and INTEGRATE go through helpers, because those constructors
	 * need a menu id or a type looked up by object id. Every other listed code is built directly
	 * from the three arguments.
	 */
	public ObjectNode createObjectNode(String objectId, String objectName, int objectType) {
		ObjectNode node = null;
		switch (objectType) {
			case ObjectType.SYSTEM:
				node = new SystemNode(objectId, objectName, objectType);
				break;
			case ObjectType.APPLICATION:
				node = new ApplicationNode(objectId, objectName, objectType);
				break;
			case ObjectType.METATABLE:
				node = new MetaTableNode(objectId, objectName, objectType);
				break;
			case ObjectType.PORTAL:
				node = new PortalNode(objectId, objectName, objectType);
				break;
			case ObjectType.QUERY:
				node = new QueryNode(objectId, objectName, objectType);
				break;
			case ObjectType.MODULE:
				node = this.createModuleNode(objectId, objectName, objectType);
				break;
			case ObjectType.TOP:
				node = new TopMenuNode(objectId, objectName, objectType);
				break;
			case ObjectType.PROGRAM:
				node = this.createProgramNode(objectId, objectName, objectType);
				break;
			case ObjectType.WIDGET:
				node = this.createWidgetNode(objectId, objectName, objectType);
				break;
			case ObjectType.CHART:
				node = new ChartNode(objectId, objectName, objectType);
				break;
			case ObjectType.APPLICATIONGROUP:
				node = new GroupNode(objectId, objectName, objectType);
				break;
			case ObjectType.MAP:
				node = new MapNode(objectId, objectName, objectType);
				break;
			case ObjectType.MAPLAYERGROUP:
				node = new MapLayerGroupNode(objectId, objectName, objectType);
				break;
			case ObjectType.MAPLAYER:
				node = new MapLayerNode(objectId, objectName, objectType);
				break;
			case ObjectType.MAPPOI:
				node = new MapPOINode(objectId, objectName, objectType);
				break;
			case ObjectType.MAPMENU:
				node = new MapPOIMenuNode(objectId, objectName, objectType);
				break;
			case ObjectType.WORKFLOW:
				node = new WorkflowNode(objectId, objectName, objectType);
				break;
			case ObjectType.WORKFLOWACT:
				node = new WorkflowActNode(objectId, objectName, objectType);
				break;
			case ObjectType.TASK:
				node = new TaskNode(objectId, objectName, objectType);
				break;
			case ObjectType.REPORT:
				node = new ReportNode(objectId, objectName, objectType);
				break;
			case ObjectType.TEXTREPORT:
				node = new TextReportNode(objectId, objectName, objectType);
				break;
			case ObjectType.MAINFRAME:
				node = new MainFrameNode(objectId, objectName, objectType);
				break;
			case ObjectType.LEFTFRAME:
				node = new LeftFrameNode(objectId, objectName, objectType);
				break;
			case ObjectType.RIGHTFRAME:
				node = new RightFrameNode(objectId, objectName, objectType);
				break;
			case ObjectType.UPPERFRAME:
				node = new UpperFrameNode(objectId, objectName, objectType);
				break;
			case ObjectType.LOWERFRAME:
				node = new LowerFrameNode(objectId, objectName, objectType);
				break;
			case ObjectType.PORTALET:
				node = new PortaletNode(objectId, objectName, objectType);
				break;
			case ObjectType.SCRAPER:
				node = new ScraperNode(objectId, objectName, objectType);
				break;
			case ObjectType.SCRAPERGROUP:
				node = new ScraperGroupNode(objectId, objectName, objectType);
				break;
			case ObjectType.STRATEGY:
				node = new StrategyNode(objectId, objectName, objectType);
				break;
			case ObjectType.INTEGRATE:
				node = this.createIntegrateNode(objectId, objectName, objectType);
				break;
			case ObjectType.DATASERVICE:
				node = new DataServiceNode(objectId, objectName, objectType);
				break;
			case ObjectType.SEARCH:
				node = new SearchNode(objectId, objectName, objectType);
				break;
			case ObjectType.SEARCHCATEGORY:
				node = new SearchCategoryNode(objectId, objectName, objectType);
				break;
			case ObjectType.QUALITY:
				node = new QualityNode(objectId, objectName, objectType);
				break;
			case ObjectType.DBLINK:
				node = new DBLinkNode(objectId, objectName, objectType);
				break;
			case ObjectType.USERTYPE:
				node = new UserTypeNode(objectId, objectName, objectType);
				break;
			case ObjectType.DATASERVICEGROUP:
				node = new DataServiceGroupNode(objectId, objectName, objectType);
				break;
			// A code not listed above gets a SimpleNode instead of an error.
			default:
				node = new SimpleNode(objectId, objectName, objectType);
				break;
		}
		return node;
	}
	/**
	 * After this call, every create helper runs its own query on each call instead of reading the
	 * preloaded map.
	 */
	protected void clearInitMap(){
		initMap = null;
	}
	
	private IntegrateNode createIntegrateNode(String objectId, String objectName, int objectType){
		String menuId = "0";
		if(initMap != null)
		{
			// A preloaded map that lacks this id yields null here, not the "0" default; only the
			// fallback query keeps "0" when it finds no row.
			menuId = (String) initMap.get(objectId);
		}
		else
		{
			// When the query fails, get returns one empty row, so result.length is 1 but
			// result[0].length is 0 and the default is kept.
			String[][] result = this.get("plat", "select launcher_menu from $[plat].integrate_base where object_id=?", new String[]{ objectId });
			if(result.length > 0 && result[0].length > 0)
			menuId = result[0][0];
		}
		return new IntegrateNode(objectId, objectName, objectType, menuId);
	}

	private ModuleNode createModuleNode(String objectId, String objectName, int objectType) {
		String menuId = "0";
		if(initMap != null)
		{
			menuId = (String) initMap.get(objectId);
		}
		else
		{
			String[][] result = this.get("plat", "select menu_id from $[plat].mod_base where object_id=?", new String[]{ objectId });
			if(result.length > 0 && result[0].length > 0)
			menuId = result[0][0];
		}
		return new ModuleNode(objectId, objectName, objectType, menuId);
	}

	private ProgramNode createProgramNode(String objectId, String objectName, int objectType){
		ProgramType programType = ProgramType.NoProgramType;
		if(initMap != null)
		{
			// This is the same lookup as for modules, but the stored prgtype string is converted
			// with ProgramType.parseProgramType. NoProgramType survives only on the fallback path
			// when no value is found.
			programType = ProgramType.parseProgramType((String) initMap.get(objectId));
		}
		else
		{
			String[][] result = this.get("plat", "select prgtype from $[plat].prg_base where object_id=?", new String[]{ objectId });
			if(result.length > 0 && result[0].length > 0)
			programType = ProgramType.parseProgramType(result[0][0]);			
		}
		return new ProgramNode(objectId, objectName, objectType, programType);
	}

	private WidgetNode createWidgetNode(String objectId, String objectName, int objectType){
		WidgetType widgetType = WidgetType.UNSupportType;
		if(initMap != null)
		{
			widgetType = WidgetType.parseWidgetType((String) initMap.get(objectId));
		}
		else
		{
			String[][] result = this.get("plat", "select WIDGET_TYPE from $[plat].WIDGET_base where object_id=?", new String[]{ objectId });
			if(result.length > 0 && result[0].length > 0)
			widgetType = WidgetType.parseWidgetType(result[0][0]);
		}
		return new WidgetNode(objectId, objectName, objectType, widgetType);
	}

	/******************************************************************
	 *  在指定连接上执行查询，出错时返回一个空行
	 */
	private String[][] get(String conName,String sql,String[] params)
	{
		Connection con = null;
		String[][] result = null;
		try
		{
			// The connection is obtained by name through ObjectManager on each call, apart from
			// the connection given to the constructor.
			con = ObjectManager.getConnection(conName);
			result = con.get(sql,params);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// One zero-length row, rather than null, lets callers check result.length and
			// result[0].length with no null test.
			result = new String[][]{new String[0]};
		}
		return result;
	}

	/**
	 * Copies the first two columns of each row; for example, the mod_base row {"1001","5"} stores
	 * "1001" → "5". Extra columns are ignored. A row with fewer than two columns throws, which the
	 * constructor catches before discarding the map.
	 */
	private void pushToMap(String[][] result){
		for(int i=0;i<result.length;i++)
		{
			// put overwrites any earlier value, which is why the table loaded last wins for a
			// shared object_id.
			initMap.put(result[i][0], result[i][1]);
		}
	}
}
