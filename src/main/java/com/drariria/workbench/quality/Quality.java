/*
 * Loads a data-quality definition for one object id from the platform database into memory. It
 * holds the definition's attributes, its ordered validation rules, its instances, the program rows
 * beneath it, and a map from department or role ids to instance ids. The first constructor queries
 * the attributes itself and builds a primary-key export list. The second takes attributes already
 * fetched and loads the rest. getJSON turns the program rows into a frame description with one tab
 * per program. Any exception during loading is printed and swallowed, so a failed load leaves a
 * partly filled object.
 */
package com.drariria.workbench.quality;

import com.drariria.Connection;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Quality  implements Serializable {

	private String id = null;
	private String logicName = null;
	private String name = null;
	private String tabId = null;
	private String qualityType = null;
	private boolean isIntegrate = false;
	private String noteTemplate = null;
	private boolean haveScript = false;
	private String note = null;
	private String scriptContent = null;
	/**
	 * Comma-joined program names of the primary-key columns of the table named by tabId. Only the
	 * first constructor fills it, otherwise it stays "".
	 */
	String exportItem="";
	
	/**
	 * Result columns by index: 0 prgtype, 1 object_id, 2 prglogic_name, 3 start_type, 4 url, 5
	 * parent_id, 6 link_id, 7 main_prg. getTabJSON and getJSON read these positions directly. Only
	 * active, non-linked programs under the given parent are returned, in seq order.
	 */
	private static final String SQL_PRG_QUERY = "Select a.prgtype,a.object_id,a.prglogic_name,a.start_type,a.url,b.parent_id,a.link_id,a.main_prg from $[plat].prg_base a,$[plat].object_base b where a.object_id=b.object_id  and b.parent_id=? and a.BE_LINKED='n' and a.is_active='true'  order by a.seq asc";
	/**
	 * Rows of SQL_PRG_QUERY. It stays null if loading fails before it is assigned.
	 */
	private String[][] programArray;
	private ArrayList<QualityInstance> instanceList = new ArrayList<QualityInstance>();
	private ArrayList<QualityRule> ruleList = new ArrayList<QualityRule>();
	/**
	 * Keys are department ids or role ids in one shared map, and values are instance ids. A later
	 * auth row with the same key overwrites an earlier one.
	 */
	private HashMap<String, String> instanceUser = new HashMap<String, String>();
	


	public Quality(Connection conPlat, String objectID) {
		String sql = "";
		try {
			this.id = objectID;
			sql = "select a.logic_name,a.name,a.tab_id,a.quality_type,a.inte,a.note_template,a.have_script,a.note,a.script_content from  $[plat].quality_base a  where a.object_id=?";
			// getLarge returns one row, read here by position in select order. Each field is set
			// only when its column is non-null, so null columns keep the field defaults.
			Object[] rs = conPlat.getLarge(sql, new String[] { objectID });
			if (rs[0] != null) this.logicName = rs[0].toString();
			if (rs[1] != null) this.name = rs[1].toString();
			if (rs[2] != null) this.tabId = rs[2].toString();
			if (rs[3] != null) this.qualityType = rs[3].toString();
			// Only the exact text "true" sets these flags. Any other value, such as "TRUE" or "y",
			// leaves them false.
			if (rs[4] != null) this.isIntegrate = rs[4].toString().equals("true");
			if (rs[5] != null) this.noteTemplate = rs[5].toString();
			if (rs[6] != null) this.haveScript = rs[6].toString().equals("true");
			if (rs[7] != null) this.note = rs[7].toString();
			if (rs[8] != null) this.scriptContent = rs[8].toString();
			
			MetaTable mt = MetaFactory.getObject(tabId);
			StringBuilder exportItemBuilder = new StringBuilder();
			int n=0;
				
			// n counts appended keys so a comma goes only between items. Keys ID and SEQ give
			// "ID,SEQ", and a table with no primary keys gives "".
			for (MetaColumn c : mt.getPrimaryKeys()) {
				if(n>0){ 
					exportItemBuilder.append(",");
				}
				exportItemBuilder.append(c.getPname());
				n++;
				
			}
			exportItem=exportItemBuilder.toString();

			// rule
			{
				// Rules are kept in their seq order. Columns are passed to QualityRule
				// positionally, so the select order must match its constructor parameters.
				sql = "select  col_id, min_value, max_value, min_date, max_date, is_null, regex_pattern, note_tip,error_type,range_error_level,format_error_level from quality_rule where quality_id=? order by seq";
				String[][] ruleRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < ruleRows.length; i++) {
					QualityRule qualityRule = new QualityRule(ruleRows[i][0], ruleRows[i][1], ruleRows[i][2], ruleRows[i][3], ruleRows[i][4], ruleRows[i][5], ruleRows[i][6], ruleRows[i][7],ruleRows[i][8], ruleRows[i][9], ruleRows[i][10]);
					ruleList.add(qualityRule);
				}
			}
			// instance
			{
				sql = "select instance_id,instance_name,db_link,condition_type,condition_column,condition_query,condition_table,note from $[plat].quality_instance where object_id=?";
				String[][] instanceRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < instanceRows.length; i++) {
					// One QualityInstance is built per row, with the eight columns passed in
					// select order.
					QualityInstance qualityInstance = new QualityInstance(conPlat, instanceRows[i][0], instanceRows[i][1], instanceRows[i][2], instanceRows[i][3], instanceRows[i][4], instanceRows[i][5], instanceRows[i][6],instanceRows[i][7]);
					instanceList.add(qualityInstance);
				}
			}
			// Programs are loaded before the auth mapping. An exception while mapping therefore
			// still leaves rules, instances and programs loaded.
			this.programArray = conPlat.get(Quality.SQL_PRG_QUERY, new String[] { objectID });
			// instance user
			{
				sql = "select a.instance_id,b.deptid,b.roleid from $[plat].quality_instance a,quality_auth b where a.instance_id=b.instance_id and a.object_id=?";
				String[][] authRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < authRows.length; i++) {
					  // Role "-99" maps every department collected by getAllChilds under deptid to
					  // the instance. Role "-9" maps only deptid itself. Any other role maps the
					  // role id.
					  if(authRows[i][2].equals("-99")){
						CertManager cm = CertManager.getInstance();
						Dept dept = cm.getDept(authRows[i][1]);
						ArrayList<Dept> deptList = new ArrayList<Dept>();
						dept.getAllChilds(deptList);
						for (Dept d : deptList) {
							instanceUser.put(d.getDeptId(), authRows[i][0]);
						}
						
					}else if(authRows[i][2].equals("-9")){
						instanceUser.put(authRows[i][1], authRows[i][0]);
					}else{
						instanceUser.put(authRows[i][2], authRows[i][0]);
					}
					
				}
			}
		} catch (Exception e) {
			// The exception is only printed. Fields set before the failure keep their values, and
			// the constructor still returns normally.
			e.printStackTrace();
		}

	}
	
	/**
	 * Loads rules, instances, auth mapping and programs as the first constructor does. It does not
	 * assign id or exportItem, so getId returns null and getExportItem returns "".
	 */
	public Quality(Connection conPlat, Object objectID, Object logicName, Object name, Object tabId, Object qualityType, Object isIntegrate, Object noteTemplate, Object haveScript, Object note, Object scriptContent) {
		String sql = "";
		try {
			if (logicName != null) this.logicName = logicName.toString();
			if (name != null) this.name = name.toString();
			if (tabId != null) this.tabId = tabId.toString();
			if (qualityType != null) this.qualityType = qualityType.toString();
			if (isIntegrate != null) this.isIntegrate = isIntegrate.toString().equals("true");
			if (noteTemplate != null) this.noteTemplate = noteTemplate.toString();
			if (haveScript != null) this.haveScript = haveScript.toString().equals("true");
			if (note != null) this.note = note.toString();
			if (scriptContent != null) this.scriptContent = scriptContent.toString();

			// rule
			{
				// Unlike the first constructor, this query has no ORDER BY, so rule order is
				// whatever the database returns.
				sql = "select  col_id, min_value, max_value, min_date, max_date, is_null, regex_pattern, note_tip,error_type,range_error_level,format_error_level from quality_rule where quality_id=?";
				String[][] ruleRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < ruleRows.length; i++) {
					QualityRule qualityRule = new QualityRule(ruleRows[i][0], ruleRows[i][1], ruleRows[i][2], ruleRows[i][3], ruleRows[i][4], ruleRows[i][5], ruleRows[i][6], ruleRows[i][7],ruleRows[i][8],ruleRows[i][9], ruleRows[i][10]);
					ruleList.add(qualityRule);
				}
			}
			// instance
			{
				sql = "select instance_id,instance_name,db_link,condition_type,condition_column,condition_query,condition_table,note from $[plat].quality_instance where object_id=?";
				String[][] instanceRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < instanceRows.length; i++) {
					QualityInstance qualityInstance = new QualityInstance(conPlat, instanceRows[i][0], instanceRows[i][1], instanceRows[i][2], instanceRows[i][3], instanceRows[i][4], instanceRows[i][5], instanceRows[i][6],instanceRows[i][7]);
					instanceList.add(qualityInstance);
				}
			}
			// instance user
			{
				sql = "select a.instance_id,b.deptid,b.roleid from $[plat].quality_instance a,quality_auth b where a.instance_id=b.instance_id and a.object_id=?";
				String[][] authRows = conPlat.get(sql, new String[] { objectID + "" });
				for (int i = 0; i < authRows.length; i++) {
					if(authRows[i][2].equals("-99")){
						CertManager cm = CertManager.getInstance();
						Dept dept = cm.getDept(authRows[i][1]);
						ArrayList<Dept> deptList = new ArrayList<Dept>();
						dept.getAllChilds(deptList);
						for (Dept d : deptList) {
							instanceUser.put(d.getDeptId(), authRows[i][0]);
						}
						
					}else if(authRows[i][2].equals("-9")){
						instanceUser.put(authRows[i][1], authRows[i][0]);
					}else{
						instanceUser.put(authRows[i][2], authRows[i][0]);
					}
				}
			}
			// program
			this.programArray = conPlat.get(Quality.SQL_PRG_QUERY, new String[] { objectID + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one tab item per program row with a fixed "fit" layout and border "false". A type
	 * code of "20" (LINK) is resolved by loading the program named in link_id (column 6) and
	 * taking its type, id, title, start type and url. Other rows copy those values from their own
	 * columns.
	 */
	private JSONArray getTabJSON(String[][] tabArray) {
		JSONArray tabJSONArray = new JSONArray();
		try {
			for (int i = 0; i < tabArray.length; i++) {
				JSONObject itemJSON = new JSONObject("{}");
				if (tabArray[i][0].equals("20")) {
					// A separate "plat" connection is opened for each linked row and closed in the
					// finally block even when getProgram throws.
					EasyConnection econ = ConnectionManager.currentManager().getConnection("plat");
					Program prg;
					try {
						prg = ProgramFactory.getInstance().getProgram(new Connection(econ), tabArray[i][6]);
					} finally {
						econ.close();
					}
					// Appending "" turns the numeric type into a string, so the String overload of
					// parseProgramType is used.
					itemJSON.put("programType", ProgramType.parseProgramType(prg.getType() + ""));
					itemJSON.put("objectId", prg.getId() + "");
					itemJSON.put("title", prg.getTitle());
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType", prg.getStartType());
					itemJSON.put("url", prg.getUrl());
				} else {
					itemJSON.put("programType", ProgramType.parseProgramType(tabArray[i][0]));
					itemJSON.put("objectId", tabArray[i][1]);
					itemJSON.put("title", tabArray[i][2]);
					itemJSON.put("layout", "fit");
					itemJSON.put("border", "false");
					itemJSON.put("pageType", tabArray[i][3]);
					itemJSON.put("url", tabArray[i][4]);

				}
				tabJSONArray.put(itemJSON);
			}
		} catch (Exception e) {
			// Any failure ends the loop. The returned array holds only the items built before it,
			// and is empty when tabArray is null.
			e.printStackTrace();
		}
		return tabJSONArray;
	}

	/**
	 * PanelType is prgtype + "?parent_id=" + parent_id. For a main row with type 2 and parent 100
	 * that gives "2?parent_id=100". The loop does not break, so with several "y" rows the last one
	 * wins.
	 */
	public JSONObject getJSON() {
		JSONObject frameJSON = null;
		try {
			frameJSON = new JSONObject("{}");
			JSONArray tabJSONArray = this.getTabJSON(this.programArray);
			boolean haveMain = false;
			// main_prg = 'y' marks the main panel; without one the first program is used
			for (int i = 0; i < this.programArray.length; i++) {
				if (this.programArray[i][7].equals("y")) {
					frameJSON.put("PanelType", this.programArray[i][0] + "?parent_id=" + this.programArray[i][1]);
					haveMain = true;
				}
			}
			if (haveMain == false) {
				// With no program rows, index 0 throws and the catch below returns frameJSON
				// without PanelType or items. With null programArray the result is an empty
				// object.
				frameJSON.put("PanelType", this.programArray[0][0] + "?parent_id=" + this.programArray[0][1]);
			}
			frameJSON.put("items", tabJSONArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameJSON;
	}
	/**
	 * Looks the argument up among the department and role ids collected by the constructor. It
	 * returns null when that id has no instance.
	 */
	public String getInstanceId(String userId) {
		if (this.instanceUser.containsKey(userId)) {
			return instanceUser.get(userId);
		} else {
			return null;
		}
	}

	/**
	 * @return the logicName
	 */
	public String getLogicName() {
		return logicName;
	}

	/**
	 * @param logicName
	 *            the logicName to set
	 */
	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the tabId
	 */
	public String getTabId() {
		return tabId;
	}

	/**
	 * @param tabId
	 *            the tabId to set
	 */
	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	/**
	 * @return the qualityType
	 */
	public String getQualityType() {
		return qualityType;
	}

	/**
	 * @param qualityType
	 *            the qualityType to set
	 */
	public void setQualityType(String qualityType) {
		this.qualityType = qualityType;
	}

	/**
	 * @return the isIntegrate
	 */
	public boolean isIntegrate() {
		return isIntegrate;
	}

	/**
	 * @param isIntegrate
	 *            the isIntegrate to set
	 */
	public void setIntegrate(boolean isIntegrate) {
		this.isIntegrate = isIntegrate;
	}

	/**
	 * @return the noteTemplate
	 */
	public String getNoteTemplate() {
		return noteTemplate;
	}

	/**
	 * @param noteTemplate
	 *            the noteTemplate to set
	 */
	public void setNoteTemplate(String noteTemplate) {
		this.noteTemplate = noteTemplate;
	}

	/**
	 * @return the haveScript
	 */
	public boolean isHaveScript() {
		return haveScript;
	}

	/**
	 * @param haveScript
	 *            the haveScript to set
	 */
	public void setHaveScript(boolean haveScript) {
		this.haveScript = haveScript;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the scriptContent
	 */
	public String getScriptContent() {
		return scriptContent;
	}

	/**
	 * @param scriptContent
	 *            the scriptContent to set
	 */
	public void setScriptContent(String scriptContent) {
		this.scriptContent = scriptContent;
	}

	/**
	 * @return the instanceList
	 */
	public ArrayList<QualityInstance> getInstanceList() {
		// Returns the internal list itself, so a caller's changes also show in getInstances.
		return instanceList;
	}

	/**
	 * @param instanceList
	 *            the instanceList to set
	 */
	public void setInstanceList(ArrayList<QualityInstance> instanceList) {
		this.instanceList = instanceList;
	}

	/**
	 * @return the ruleList
	 */
	public ArrayList<QualityRule> getRuleList() {
		return ruleList;
	}

	/**
	 * @param ruleList
	 *            the ruleList to set
	 */
	public void setRuleList(ArrayList<QualityRule> ruleList) {
		this.ruleList = ruleList;
	}
	/**
	 * The array is sized to the list, so toArray fills and returns that same array, a snapshot
	 * that later list changes do not affect.
	 */
	public QualityRule[] getRules() {
		QualityRule[] rules = new QualityRule[ruleList.size()];
		return ruleList.toArray(rules);
	}
			
	public QualityInstance[] getInstances() {
		QualityInstance[] qualityInstances = new QualityInstance[instanceList.size()];
		return instanceList.toArray(qualityInstances);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Empty unless the first constructor built it from the table's primary keys.
	 */
	public String getExportItem() {
		return exportItem;
	}

}
