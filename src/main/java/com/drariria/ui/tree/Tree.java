/*
 * Loads the per-level configuration of one tree from the ctrl_tree table and turns it into SQL
 * that lists tree nodes. The constructor keeps one TreeConfig per configured level, in level_num
 * order. getData reads the node id, type and level from a Lanbeza request, picks a window of two
 * or three neighbouring level configs, adds data-right and extend filters, runs the query on that
 * level's data source and returns the rows. findData builds rows with largely the same steps from
 * explicit arguments and recurses into child nodes, collecting every visited row and each title
 * that matches a search key. getType returns the treeType field, which the constructor and both
 * query methods write.
 */
package com.drariria.ui.tree;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.list.AuthCondition;
import com.drariria.ui.core.list.AuthObject;
import com.drariria.ui.core.list.ListExtendCondition;
import com.drariria.ui.core.utils.Param;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the ordered level configs of one tree plus a treeType string. levelConfigs is filled once
 * in the constructor and only read afterwards. treeType can be overwritten by getData and
 * findData, so getType returns whichever value was written last.
 */
public class Tree implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the constructor from the first configuration row, then replaced with the upper
	 * level's tree type whenever getData or findData takes the multi-level path of case 1.
	 */
	private String treeType;
	/**
	 * One entry per ctrl_tree row, in the order the query returns them. Index i is the i-th row
	 * sorted by level_num, not the level_num value itself, and getLevelConfig and
	 * getCommonLevelConfig select entries by this index.
	 */
	private TreeConfig[] levelConfigs = null;
	/**
	 * The column order of this select is the row layout that each TreeConfig is built from, and
	 * the constructor also reads index 1 of the first row directly. Rows are filtered by
	 * module_id, bound to the tree id, and sorted by level_num so that the array index follows
	 * level order.
	 */
	private static final String SQL_TREE = "select ctrl_id,level_num,tree_type, data_type,datasource,tab_id,titleitem_id,parentitem_id,sonitem_id,exportitem,importitem,order_column,order_type,icon_item,"
			+ "start_icon,end_icon,sql_extend,target,target_type,target_task,task_type,tree_herf2,target_id,data_auth "
			+ "from $[plat].ctrl_tree where module_id=? order by level_num";
	   
	/**
	 * Runs SQL_TREE once and wraps each returned row in a TreeConfig. At least one row must come
	 * back: with none, reading row 0 for treeType throws an index exception. treeType starts as
	 * the second selected column (level_num) of the first row.
	 */
	public Tree(Connection con, String treeId) {
		String[][] treeConfig = con.get(SQL_TREE, new String[]{treeId + ""},0);
		levelConfigs = new TreeConfig[treeConfig.length];
		treeType = treeConfig[0][1];
		for (int i = 0; i < treeConfig.length; i++) {
			levelConfigs[i] =  new TreeConfig(treeConfig[i]);
		}
	}
	
	/**
	 * Returns the child nodes of the node named by the request, one String array per node, or null
	 * when no query runs or the merge below yields nothing. The select lists put the title in
	 * column 0, the joined export items in 1, the joined import items in 2, a child count in 3,
	 * the primary key string in 4, then tree type, level number, start icon, end icon, a null or 0
	 * placeholder, and the level number again. The connection opened for the level's data source
	 * is closed before returning.
	 */
	public String[][] getData(Lanbeza lanbeza,Connection con){
		//数据源使用
		Connection conTmp = null;		 
		String conString="";
		// type selects the switch case below ("1" or "2"), parenttype is the tree type of the
		// clicked node's level, and _id is the clicked node id in the form key__level. equals is
		// called on each of them, so each must be non-null.
		String type = lanbeza.getStr("type");
		String parenttype = lanbeza.getStr("parenttype");
		String temp_id = lanbeza.getStr("_id");
		//取userid
		HttpSession hs = lanbeza.getSession();
		// The user id is turned into a string here; dept, role and org ids from the session feed
		// every parseCondition call below.
		String userId = hs.uid + "";
		String deptId = hs.getString("dept_id");
		String roleId = hs.getString("role_id");
		String orgId = hs.getString("org_id");
		
		// The level number is read with 1 as the fallback argument. By default up to three configs
		// around it are taken: the level above, this level and the level below.
		int level_num = lanbeza.getInt("level_num",1);
		TreeConfig[] treeArray= getLevelConfig(level_num);
		
		// For type "1" the window is two configs wide. Example: type "1", parenttype "1",
		// level_num 3 gives level_num 2 and configs at indices 2 and 3. With parenttype "2"
		// level_num stays 3, giving indices 3 and 4.
		if (type.equals("1")) {
			if(!parenttype.equals("2")){
				level_num = level_num -1;
			}
			treeArray = getCommonLevelConfig( level_num);
		}else{
			
			treeArray= getLevelConfig(level_num);
		}
		
		String forder_id = null;			    
		// The parent key is the part of the node id before the first "__"; for "D01__2" it is
		// "D01". A non-empty id without "__" makes indexOf return -1 and substring throw.
		if(!temp_id.equals("")) {
			forder_id = temp_id.substring(0, temp_id.indexOf("__"));
		}
		
		// An empty type asks for the root nodes, so the id is replaced by "top", which every query
		// branch below tests.
		if(type.equals("") || type == null) {
			temp_id = "top";
		}
		
		int arrtree_length = 0;
		String hasChild = "1";
		
		String[] buf=null;
		String[] buf1=null;
		String pmk = "";
		String pmk2 = "";
		String[][] PMK=null;
		
		String[][] arrtree1 = null;
		String[][] arrtree = null;
		
		String extend_id="";
		// An empty type falls back to the first selected config's tree type, which then chooses
		// the switch case. This runs before the emptiness check on treeArray, so at least one
		// config must be selected at this point.
		if(type.equals("")){
			type=treeArray[0].getTreeType();
		}

		String extendCondition = "";
		String finalCondition = "";
		AuthObject authObj = null;

		// Data-right filters are built for the first config (alias argument "az") and, when there
		// are at least two configs, for the second (alias argument "ay"). The condition strings
		// end up in where clauses and the table clauses after the from part.
		if(treeArray!=null && treeArray.length>0){
			String authString = "";
			String authCondition = "";
			String authString1 = "";
			String authCondition1 = "";
			if(treeArray.length==1){
				String authType = treeArray[0].getDataAuth();
				// An auth type containing "U" filters by user id, otherwise by role id. userId is
				// overwritten here, and a later level takes the user id from the session again.
				userId = authType.indexOf("U")!=-1?userId:roleId;
				// An auth type that is empty or exactly "1" adds no filter; both strings then stay
				// empty and the queries run unfiltered by rights.
				if(!authType.equals("")&&!authType.equals("1")){
					String currentTabId = treeArray[0].getTabId();
					MetaTable mt = MetaFactory.getObject(currentTabId);
					authObj=AuthCondition.getCondition(mt, authType,"az");
					if(authObj!=null){
						authCondition = authObj.parseCondition(userId, deptId,orgId);
					}
					// Only auth types that contain ":" also produce a table clause, which the
					// queries insert directly after the table alias.
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString = authObj.getAuthTableClause(userId);
					}
				}
			}else{
				String authType = treeArray[0].getDataAuth();
				userId = authType.indexOf("U")!=-1?userId:roleId;
				if(!authType.equals("")&&!authType.equals("1")){
					String currentTabId = treeArray[0].getTabId();
					MetaTable mt = MetaFactory.getObject(currentTabId);
					authObj=AuthCondition.getCondition(mt, authType,"az");
					if(authObj!=null){
						authCondition = authObj.parseCondition(userId, deptId,orgId);
					}
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString = authObj.getAuthTableClause(userId);
					}
				}

				// The second level's condition goes into authCondition1 and authString1, which
				// only the queries over the next level's rows use.
				authType = treeArray[1].getDataAuth();				
				userId = authType.indexOf("U")!=-1?hs.uid + "":roleId;
				if(!authType.equals("")&&!authType.equals("1")){
					String nextTabId = treeArray[1].getTabId();
					MetaTable mt = MetaFactory.getObject(nextTabId);
					authObj=AuthCondition.getCondition(mt, authType,"ay");
					if(authObj!=null){
						authCondition1 = authObj.parseCondition(userId, deptId,orgId);
					}
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString1 = authObj.getAuthTableClause(userId);
					}
				}
			}

			String currentTitleColumn =treeArray[0].getTitleitemId();
			String currentOrderColumn = treeArray[0].getOrderColumn();//排序字段
			String currentOrderType = treeArray[0].getOrderType();//排序方式 1:升序 其他:降序
			
			// Default grouping clauses on the title column. Example: title column "name" gives "
			// group by a.name" and " group by b.name". temp_a1 and temp_b1 hold the same for the
			// second config's title and stay empty with a single config.
			String temp_a0 = " group by a."+currentTitleColumn;
			String temp_b0 = " group by b."+currentTitleColumn;
			String temp_a1 = "";
			String temp_b1 = "";
			if(treeArray.length>1){
				String nextTitleColumn =treeArray[1].getTitleitemId();
				temp_a1 = " group by a."+nextTitleColumn;
				temp_b1 = " group by b."+nextTitleColumn;
			}
			
			//判断第一级排序字段是否为第一级显示字段
			if( (!(currentOrderColumn.trim()).equals("")) && (!(currentOrderType.trim()).equals(""))){
				String groupItem = "";
				String groupItem1 = "";
				
				// A grouped query can only order by a grouped column, so a distinct order column
				// is added to the group list. Example: title "name", order column "sort_no" gives
				// "a.name, a.sort_no".
				if(currentTitleColumn.equals(currentOrderColumn)){	
					groupItem = "a."+currentTitleColumn;	
				}else{
					groupItem = "a."+currentTitleColumn + ", a."+currentOrderColumn;
				}
				if(currentTitleColumn.equals(currentOrderColumn)){	
					groupItem1 = "b."+currentTitleColumn;
				}else{
					groupItem1 = "b."+currentTitleColumn + ", b."+currentOrderColumn;
				}
				// Order type "1" sorts ascending and any other non-blank value descending.
				// Example: " group by a.name, a.sort_no order by a.sort_no asc". Both the a and b
				// clauses are rebuilt only when order column and order type are both non-blank.
				if (currentOrderType.equals("1")) {
					temp_a0 = " group by " + groupItem + " order by a."+currentOrderColumn + " asc";
				}else{
					temp_a0 = " group by " + groupItem + " order by a."+currentOrderColumn + " desc";
				}	
				if (currentOrderType.equals("1")) {
					temp_b0 = " group by " + groupItem1 + " order by b."+currentOrderColumn + " asc";
				}else{
					temp_b0 = " group by " + groupItem1 + " order by b."+currentOrderColumn + " desc";
				}
			}
				
			
			//判断第二级排序字段是否为第二级显示字段
			if(treeArray.length>1){
				String nextTitleColumn = treeArray[1].getTitleitemId();
				String nextOrderColumn = treeArray[1].getOrderColumn();//排序字段
				String nextOrderType = treeArray[1].getOrderType();//排序方式 1:升序 其他:降序
				String groupItem = "";
				
				// Same rule for the second level on alias b. groupItem is always computed, but
				// temp_b1 changes only when the next order column and order type are both
				// non-blank; otherwise it keeps the plain group by.
				if(nextTitleColumn.equals(nextOrderColumn)){
					groupItem = "b."+nextTitleColumn;					
				}else{
					groupItem = "b."+nextTitleColumn + ", b."+nextOrderColumn;
				}
				
				if (!(nextOrderColumn.trim()).equals("") && !(nextOrderType.trim()).equals("")) {
					if (nextOrderType.equals("1")) {
						temp_b1 = " group by " + groupItem + " order by b."+nextOrderColumn + " asc";
					}else{
						temp_b1 = " group by " + groupItem + " order by b."+nextOrderColumn + " desc";
					}	
				}	
			}	
			
		    // type must parse as an integer or parseInt throws. Only 1 and 2 run queries; any
		    // other value leaves arrtree null and conTmp unset.
		    int tempory = Integer.parseInt(type);
	    	String currentSqlExtend = treeArray[0].getSqlExtend();
	    	String currentDataSource = treeArray[0].getDatasource();
	    	String currentTabId = treeArray[0].getTabId();
	    	String currentExportItem =treeArray[0].getExportitem();
	    	String currentImportItem =treeArray[0].getImportitem();
	    	String currentTreeType = treeArray[0].getTreeType();
	    	String currentLevelNum = treeArray[0].getLevelNum();
	    	String currentStartIcon = treeArray[0].getStartIcon();
	    	String currentEndIcon = treeArray[0].getEndIcon();
	    	String currentParentItem =treeArray[0].getParentitemId();
	    	String currentSonItem =treeArray[0].getSonitemId();
	    	
	    	// ListExtendCondition receives this Param together with the main connection con and a
	    	// table alias, while the tree queries themselves run on conTmp.
	    	Param param = new Param(lanbeza);
		    switch(tempory)
		    {
		      // Case 1 covers levels stored in separate tables that are linked by export items of
		      // the parent and import items of the child.
		      case 1: {
		    	// The connection comes from the data source named in the first config; it is
		    	// closed after the switch.
		    	conTmp = lanbeza.getConnection(currentDataSource);
		    	MetaTable mt = MetaFactory.getObject(currentTabId);
				// buf holds the table id, name and dblink; only buf[1], the name, is used as a
				// table in the from clauses.
				buf=new String[]{String.valueOf(mt.getId()),mt.getName(),mt.getDblink()};
		    	
			    if (!"".equals(currentSqlExtend)) {
			    	extendCondition="";
			    	extend_id = currentSqlExtend;
			    	extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
				}
			   

				// Each PMK row holds a primary key column's name, its special-set value and its
				// data type value, the last used to pick the formatting below.
				Column[] npmk = mt.getPrimaryKeys();
				Column erow = null;
				PMK = new String[npmk.length][3];
				for (int i = 0; i < PMK.length; i++) {
					erow = npmk[i];
					PMK[i][0] = erow.getPname();
					PMK[i][1] = String.valueOf(erow.getSpecialSet().getValue());
					PMK[i][2] = String.valueOf(erow.getDataType().getValue());
				}
				// Builds a key expression with "||'::'||" before each column: data type value 91
				// goes through $date_str with 111, values 4 and 2 through $num_str, and others are
				// used raw. Example: keys id (type 4) and code (type 12) give
				// "||'::'||$num_str(a.id)||'::'||a.code". substring(8) later drops the leading
				// 8-character separator, so a table without primary keys makes that substring
				// throw.
				for (int i = 0; i < PMK.length; i++) {
					if(PMK[i][2].equals("91")){
						pmk = pmk + "||'::'||$date_str(a."+PMK[i][0]+",111)";
					}else if(PMK[i][2].equals("4") || PMK[i][2].equals("2")){
						pmk = pmk + "||'::'||$num_str(a."+PMK[i][0]+")";
					}else{
						pmk = pmk + "||'::'||a."+ PMK[i][0];
					}
				}
				// With one config there is no lower level to join, so the child count is the
				// constant 0.
				if (treeArray.length == 1) {		
	
					// Turns a comma list into one concatenated expression; after the "a." prefix
					// in the select, "dept,code" becomes "a.dept||'::'||a.code".
					String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
					String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");							
					if (!"".equals(currentSqlExtend)) {
				    	extendCondition="";
				    	extend_id = currentSqlExtend;
				    	extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
						
					}

					// Root query: the extend and auth filters are joined with " where " because
					// nothing precedes them. Either one alone is used as is, and both empty leave
					// no where clause.
					if (temp_id.equals("top")) {
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " where " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " where " + extendCondition;
							}else{
								extendCondition = " where " + authCondition;
							}
						}	
						//设定排序
						if (currentOrderType.equals("1")) {
							// The root query selects plain columns without aggregates, so the
							// group-by form is replaced with a bare order by. It is appended only
							// when the order column is non-blank.
							temp_a0 = " order by a."+currentOrderColumn + " asc";
						}else{
							temp_a0 = " order by a."+currentOrderColumn + " desc";
						}	
						
						// No bind parameters: every row of the table that passes the filters is a
						// root node, in the column layout described on getData.
						arrtree = conTmp.get("select a."+currentTitleColumn+",a."+tmp1+",a."+tmp2+",0,"+pmk.substring(8,pmk.length())+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from "+ buf[1] +" a " +authString+ extendCondition+(currentOrderColumn.trim().equals("")?"":temp_a0), new String[] { },0);
					} else {
						// Here the filters follow "where a.import=?", so they are joined with "
						// and " instead.
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						// Selects the nodes whose import expression equals the parent key. Columns
						// other than the title are wrapped in max so they fit temp_a0's grouping,
						// and the order column is added to the select list when one is configured.
						arrtree = conTmp.get("select distinct(a." + currentTitleColumn + "),max(a." + tmp1 + "),max(a." + tmp2 +"),0,max("+pmk.substring(8,pmk.length())+"),"+ "'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"'"+",null,"+"'"+currentLevelNum+"'"+(currentOrderColumn.trim().equals("")?"":","+currentOrderColumn) + " from " + buf[1] + " a "+authString+" where a." + tmp2 + "=?"+extendCondition+temp_a0, new String[] { forder_id },0);
					}
			    } else {
					// Two or more configs: the query counts children in the next level's table,
					// read from treeArray[1].
					String nextExportItem =treeArray[1].getExportitem();
					String nextImportItem =treeArray[1].getImportitem();
					String nextTreeType = treeArray[1].getTreeType();
					String nextLevelNum = treeArray[1].getLevelNum();
			    	String nextSqlExtend = treeArray[1].getSqlExtend();
			    	String nextTabId = treeArray[1].getTabId();
			    	String nextDataSource = treeArray[1].getDatasource();
			    	String nextStartIcon = treeArray[1].getStartIcon();
			    	String nextEndIcon = treeArray[1].getEndIcon();
			    	String nextTitleColumn = treeArray[1].getTitleitemId();
			    	// Records the upper level's tree type on the instance; getType returns it
			    	// after this call.
			    	treeType = currentTreeType;
					MetaTable mt_1_3 = MetaFactory.getObject(nextTabId);
					buf1=new String[]{String.valueOf(mt_1_3.getId()),mt_1_3.getName(),mt_1_3.getDblink()};
					
					// conString keeps the next level's table name for the child-count pass that
					// runs after the switch.
					conString = buf1[1]; //数据集名称
				
					// Not the root request: with three configs the middle level's rows are listed,
					// with two configs the upper level's rows.
					if (!temp_id.equals("top")) {	
						
						String pmk1 = "";
						npmk = mt_1_3.getPrimaryKeys();
						erow = null;
						String[][] PMK1 = new String[npmk.length][3];
						for (int i = 0; i < PMK1.length; i++) {
							erow = npmk[i];
							PMK1[i][0] = erow.getPname();
							PMK1[i][1] = String.valueOf(erow.getSpecialSet().getValue());
							PMK1[i][2] = String.valueOf(erow.getDataType().getValue());
						}
						
						
						for (int i = 0; i < PMK1.length; i++) {
							if(PMK1[i][2].equals("91")){
								pmk1 = pmk1 + "||'::'||$date_str(b." + PMK1[i][0] + ",111)";
							}else if(PMK1[i][2].equals("4") || PMK1[i][2].equals("2")){
								pmk1 = pmk1 + "||'::'||$num_str(b." + PMK1[i][0] + ")";
							}else{
								pmk1 = pmk1 + "||'::'||b." + PMK1[i][0];
							}
						}
						String tmp1 = nextExportItem.replaceAll(",", "||'::'||b.");
						String tmp2 = nextImportItem.replaceAll(",", "||'::'||b.");
						String extendCondition1 = "";
				    	if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1="";
				    		extendCondition1  = ListExtendCondition.getCondition(param,con,extend_id,"b");
				    		
				    	}
				    	
						// Three configs only come from getLevelConfig, so [0] is the level above
						// the requested one, [1] the requested level and [2] the level below.
						if (treeArray.length == 3) {
				    		if (!"".equals(nextSqlExtend)) {
								extend_id = nextSqlExtend;
								extendCondition=ListExtendCondition.getCondition(param,con,extend_id,"b");
							}				    	
					    	
					    	if((!("").equals(extendCondition1+authCondition1))){
								if(!extendCondition1.equals("") && !authCondition1.equals("")){
									extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
								}else if(!extendCondition.equals("") ){
									extendCondition1 = " and " + extendCondition1;
								}else{
									extendCondition1 = " and " + authCondition1;
								}
							}
							String grandSonTitleColumn = treeArray[2].getTitleitemId();
							String grandSonExportItem = treeArray[2].getExportitem();
							String grandSonImportItem = treeArray[2].getImportitem();
							String grandSonSqlExtend = treeArray[2].getSqlExtend();
							String grandSonTabId = treeArray[2].getTabId();
							String grandSonDataSource = treeArray[2].getDatasource();	
							// The lowest level gets its own data-right filter with alias argument
							// "ax", built with userId as the earlier levels left it.
							String authType = treeArray[2].getDataAuth();
							String authCondition2 = "";
							String authString2 = "";
							if(!authType.equals("")&&!authType.equals("1")){
								mt = MetaFactory.getObject(grandSonTabId);
								authObj=AuthCondition.getCondition(mt, authType,"ax");
								if(authObj!=null){
									authCondition2 = authObj.parseCondition(userId, deptId, orgId);
								}
								if(authType.indexOf(":")!=-1&&authObj!=null){
									authString2 = authObj.getAuthTableClause(userId);
								}	
							}
							
							String[] buf2=null;
							MetaTable mt_2_3 = MetaFactory.getObject(grandSonTabId);
							buf2=new String[]{String.valueOf(mt_2_3.getId()),mt_2_3.getName(),mt_2_3.getDblink()};
							// The lowest level's table name is qualified with its own data source
							// in $[...] form; the other two tables are used by bare name on
							// conTmp.
							buf2[1]="$["+grandSonDataSource+"]."+buf2[1];
								
							String tmp0 = grandSonExportItem.replaceAll(",", "||'::'||c.");
							String tmp20 = nextImportItem.replaceAll(",", "||'::'||b.");
							String tmp07 = grandSonExportItem.replaceAll(",", "||'::'||a.");
							String tmp28 = grandSonImportItem.replaceAll(",", "||'::'||c.");	
							String extendCondition2 = "";
							if (!"".equals(grandSonSqlExtend)) {
								extend_id = grandSonSqlExtend;
								extendCondition2="";
								extendCondition2 = ListExtendCondition.getCondition(param,con,extend_id,"c");
							}
					    	if((!("").equals(extendCondition2+authCondition2))){
								if(!extendCondition2.equals("") && !authCondition2.equals("")){
									extendCondition2 = " and " + extendCondition2 + " and " + authCondition2;
								}else if(!extendCondition2.equals("") ){
									extendCondition2 = " and " + extendCondition2;
								}else{
									extendCondition2 = " and " + authCondition2;
								}
							}
							
							// Rows come from the middle table b, left-joined to the upper table a
							// and the lower table c; count(c...) per group becomes the child
							// count. The lower level's filter is appended to the join condition of
							// c, so it limits which children are counted, not which rows are
							// returned. The parameter is matched against a's join expression.
							arrtree = conTmp.get("select max(b." + nextTitleColumn + "),max(b." + tmp1 + "),max(b." + tmp2 +"),count(c." + grandSonTitleColumn + "),max("+pmk1.substring(8,pmk1.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+nextStartIcon+"','"+nextEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from " + buf1[1]+ " b "+ " left outer join " + buf[1] + " a on a."+tmp07+"=b."+tmp20+" " +" left outer join "+buf2[1]+" c"+" on "+" b."+tmp1+"=c."+tmp28+extendCondition2+authString2+" where a."+tmp07+"=? "+(extendCondition.trim().equals("")||extendCondition.trim().startsWith("and")?extendCondition:" and "+extendCondition)+temp_b1, new String[] {forder_id } ,0);
						} else {
						// Two configs, not root: lists rows of the upper table a whose import
						// expression equals the parent key, and counts b rows whose import matches
						// a's export.
						String tmp10 = currentExportItem.replaceAll(",", "||'::'||a.");
						String tmp20 = nextImportItem.replaceAll(",", "||'::'||b.");
						
						tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
						tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
						
						
						// Ensures the filter starts with "and" because it follows "where ...=?". A
						// filter already starting with "and" is left as is. The level's own data
						// right follows it.
						if(extendCondition.length()>1){
							if(!extendCondition.trim().startsWith("and")){
								extendCondition = " and " + extendCondition;
							}
						}
						if(!authCondition.equals("")){
							extendCondition = extendCondition + " and " + authCondition;
						}
						// Columns 5, 6 and the icons come from config [0], and the result is
						// grouped by temp_a0 so each a row yields one node.
						arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),count(b."+nextTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from   "+buf[1]+" a "+" left outer join "+buf1[1]+" b on "+" a."+tmp10+"=b."+tmp20+" " +authString + " where a."+tmp2+"=? "+extendCondition+temp_a0, new String[]{forder_id } ,0);
						}
					} else {
						// Root request with two or more configs: every filtered row of the upper
						// table is listed together with the number of joined rows in the next
						// table.
						String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
						String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
						String tmp3 = nextImportItem.replaceAll(",", "||'::'||b.");							
				    	if (!"".equals(currentSqlExtend)) {
							extendCondition="";
							extend_id = currentSqlExtend;
							extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
							
						}

						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " where " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " where " + extendCondition;
							}else{
								extendCondition = " where " + authCondition;
							}
						}
						
						String extendCondition1 = "";
						
						if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"b");
				    		
				    		if((!("").equals(extendCondition1+authCondition1))){
								if(!extendCondition1.equals("") && !authCondition1.equals("")){
									extendCondition1 = " where " + extendCondition1 + " and " + authCondition1;
								}else if(!extendCondition1.equals("") ){
									extendCondition1 = " where " + extendCondition1;
								}else{
									extendCondition1 = " where " + authCondition1;
								}
							}
						}
						
						// No bind parameters. Column 5 carries the next level's tree type, unlike
						// the other case 1 queries, which use the current one.
						arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),count(b."+nextTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+nextTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from   "+buf[1]+" a left outer join "+buf1[1]+" b on "+" a."+tmp1+"=b."+tmp3+ " "+authString + extendCondition+temp_a0, new String[] { } ,0);
					}
				}
				hasChild="0";
			}
		      break;
		      
		      // Case 2 covers a self-referencing table: a row's son item is matched to other rows'
		      // parent item, and roots have a null parent item.
		      case 2:
			    	conTmp = lanbeza.getConnection(currentDataSource);
		    		MetaTable mt_0_3 = MetaFactory.getObject(currentTabId);
		    		buf=new String[]{String.valueOf(mt_0_3.getId()),mt_0_3.getName(),mt_0_3.getDblink()};
		    		
		    		
					Column[] npmk = mt_0_3.getPrimaryKeys();
					Column erow =null;
					PMK = new String[npmk.length][3];
					for (int i = 0; i < PMK.length; i++) {
						erow = npmk[i];
						PMK[i][0] = erow.getPname();
						PMK[i][1] = String.valueOf(erow.getSpecialSet().getValue());
						PMK[i][2] = String.valueOf(erow.getDataType().getValue());
					}
					
					for (int i = 0; i < PMK.length; i++) {
						if(PMK[i][2].equals("91")){ 
							pmk = pmk + "||'::'||$date_str(a."+PMK[i][0]+",111)";
						}else if(PMK[i][2].equals("4") || PMK[i][2].equals("2")){
							pmk = pmk + "||'::'||$num_str(a."+PMK[i][0]+")";
						}else{
							pmk = pmk + "||'::'||a."+ PMK[i][0];
						}
					}	
					
					
					// With one config the same extend id is built twice: with alias b it is
					// appended to the self-join's condition, so only matching children are
					// counted, and with alias a it filters the rows returned.
					if (treeArray.length == 1) {					
						String extendCondition1 = "";
				    	if (!"".equals(currentSqlExtend)) {
				    		extend_id = currentSqlExtend;
				    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"b");
				    		if(!extendCondition1.equals("")){
				    			extendCondition1 = " and " + extendCondition1;
				    		}
							extendCondition=ListExtendCondition.getCondition(param,con,extend_id,"a");
						}
	
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						
						// Root request: rows whose parent item is null, each with the count of
						// rows pointing at it through the self-join.
						if (temp_id.equals("top")){
							
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
							
							arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
									+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
									+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
									+" from "+buf[1]+" a "
									+" left outer join "+buf[1]+" b on a."+currentSonItem+"=b."+currentParentItem+" " +authString+extendCondition1
									+" where a."+currentParentItem+" is null "+extendCondition+temp_a0, new String[] {}, 0);
							
							
						} else {
			
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");	
							
							// parenttype "2" means the clicked node is itself in this
							// self-referencing table, so its children are the rows whose parent
							// item equals its key. Otherwise the clicked node belongs to another
							// level, and the roots of this table that import its key are listed.
							if(parenttype.equals("2")){
								
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b on  a."+currentSonItem+"=b."+currentParentItem+" " +authString+extendCondition1
										+" where a."+currentParentItem+"=? "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							} else {
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b  on a."+currentSonItem+"=b."+currentParentItem+" " +authString+extendCondition1
										+" where a."+currentParentItem+" is null and a."+tmp2+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							}
							
						}
					} else {
						// Two or more configs: besides this table's own children, rows of the next
						// level under the same parent key are fetched into arrtree1 and merged
						// afterwards.
						String nextTitleColumn = treeArray[1].getTitleitemId();
						String nextExportItem =treeArray[1].getExportitem();
						String nextImportItem =treeArray[1].getImportitem();
						String nextTreeType = treeArray[1].getTreeType();
						String nextLevelNum = treeArray[1].getLevelNum();
				    	String nextSqlExtend = treeArray[1].getSqlExtend();
				    	String nextTabId = treeArray[1].getTabId();
				    	String nextDataSource = treeArray[1].getDatasource();
				    	String nextStartIcon = treeArray[1].getStartIcon();
				    	String nextEndIcon = treeArray[1].getEndIcon();
				    	
				    	MetaTable mt_1_3 = MetaFactory.getObject(nextTabId);
						buf1=new String[]{String.valueOf(mt_1_3.getId()),mt_1_3.getName(),mt_1_3.getDblink()};
						
						String pmk1 = "";
						
						npmk = mt_1_3.getPrimaryKeys();
						erow = null;
						String[][] PMK1 = new String[npmk.length][3];
						for (int i = 0; i < PMK1.length; i++) {
							erow = npmk[i];
							PMK1[i][0] = erow.getPname();
							PMK1[i][1] = String.valueOf(erow.getSpecialSet().getValue());
							PMK1[i][2] = String.valueOf(erow.getDataType().getValue());
						}
						// pmk1 is built on alias a because the queries that use it give the next
						// table the alias a.
						for (int i = 0; i < PMK1.length; i++) {
							if(PMK1[i][2].equals("91")){
								pmk1 = pmk1 + "||'::'||$date_str(a." + PMK1[i][0] + ",111)";
							}else if(PMK1[i][2].equals("4") || PMK1[i][2].equals("2")){
								pmk1 = pmk1 + "||'::'||$num_str(a." + PMK1[i][0] + ")";
							}else{
								pmk1 = pmk1 + "||'::'||a." + PMK1[i][0];
							}
						}
							
					    if (!"".equals(currentSqlExtend)) {
							extend_id = currentSqlExtend;
							extendCondition = ListExtendCondition.getCondition(param,con,extend_id,"a");
						}

						// The current level's filters are prefixed with " and " because every
						// query below places them after a where condition.
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						
						String extendCondition1 = "";
						
						if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"b");
						}
						//数据源使用
						conString = buf1[1]; //数据集名称
						// Root request: only the self-referencing roots are listed; arrtree1 stays
						// null.
						if (temp_id.equals("top")) {
							
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
							
							arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
									+ "max(a."+tmp1+"),max(a."+tmp2+"),"
									+ "count(b."+currentTitleColumn+"),"
									+ "max("+pmk.substring(8,pmk.length())+")"
									+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"'"
									+",'"+currentEndIcon+"',null,'"+currentLevelNum+"'"
									+" from "+buf[1]+" a "
									+" left outer join "+buf[1]+" "+"b on a."+currentSonItem+"=b."+currentParentItem+" " +authString
									+" where a."+currentParentItem+" is null "+extendCondition+temp_a0, new String[] { }, 0);   
							
							
						} else {
					    	// The next level's filter and data right are combined here for the
					    	// three-config arrtree1 query.
					    	if((!("").equals(extendCondition1+authCondition1))){
								if(!extendCondition1.equals("") && !authCondition1.equals("")){
									extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
								}else if(!extendCondition1.equals("") ){
									extendCondition1 = " and " + extendCondition1;
								}else{
									extendCondition1 = " and " + authCondition1;
								}
							}							
							
							// tmp1/tmp2 are built on alias a, matching the "a." prefix they follow
							// in the select below.
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
							if(parenttype.equals("2")){
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
										+ "max(a."+tmp1+"),"
										+ "max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
										+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a  "
										+" left outer join "+buf[1]+" b " +" on a."+currentSonItem+"=b."+currentParentItem+" " +authString
										+" where a."+currentParentItem+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							} else {
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
										+ "max(a."+tmp1+"),"
										+ "max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
										+",'"+currentTreeType+"'"
										+",'"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"
										+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b " +" on a."+currentSonItem+"=b."+currentParentItem+" " + authString
										+" where a."+currentParentItem+" is null and a."+tmp2+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							}
							
							// Three configs: the next table (alias a) is listed with a count of
							// its own children in the third table (alias c), joined to the current
							// table b through b's export and a's import.
							if (treeArray.length == 3) {														
								String grandSonTitleColumn = treeArray[2].getTitleitemId();
								String grandSonExportItem = treeArray[2].getExportitem();
								String grandSonImportItem = treeArray[2].getImportitem();
								String grandSonSqlExtend = treeArray[2].getSqlExtend();
								String grandSonTabId = treeArray[2].getTabId();
								String grandSonDataSource = treeArray[2].getDatasource();			
								MetaTable mt_2_3 = MetaFactory.getObject(grandSonTabId);
								String[] buf2 = { String.valueOf(mt_2_3.getId()),mt_2_3.getName(), mt_2_3.getDblink() };
									
								MetaTable mt_8_3 = MetaFactory.getObject(nextTabId);
								String[] buf8 = { String.valueOf(mt_8_3.getId()),mt_8_3.getName(),mt_8_3.getDblink() };
																						
								
								String tmp0 = grandSonExportItem.replaceAll(",", "||'::'||c.");
								String tmp8 = nextImportItem.replaceAll(",", "||'::'||a.");
								String tmp7 = nextExportItem.replaceAll(",", "||'::'||a.");
								String tmp10 = grandSonImportItem.replaceAll(",", "||'::'||c.");			
								String tmp07 = currentExportItem.replaceAll(",", "||'::'||b.");

									
								// The parameter is compared with b's export expression, so the
								// rows listed are the next-level rows under the clicked key.
								// Column 9 holds 0 here instead of null.
								arrtree1 = conTmp.get("select max(a."+nextTitleColumn+"),"
										+ "max(a."+tmp7+"),"
										+ "max(a."+tmp8+"),"
										+ "count(c."+grandSonTitleColumn+"),max("+pmk1.substring(8,pmk1.length())+")"
										+",'"+nextTreeType+"'"
										+",'"+nextLevelNum+"','"+nextStartIcon+"','"+nextEndIcon+"',0 ,"
										+"'"+nextLevelNum+"'"
										+" from " +buf1[1]+" a "
										+" left outer join " +buf[1]+ " b on b."+tmp07+"=a."+tmp8
										+" left outer join " +buf2[1]+ " c"+" on  a."+tmp7+"=c."+tmp10+" "+authString1
										+" where b."+tmp07+"=? "+extendCondition1+temp_a1,
										new String[] { forder_id },0);									
										
							} else {
								// Two configs: next-level rows under the clicked key are listed
								// with a constant child count of 0. The next level's filter is
								// rebuilt with alias a because that table is a in this query.
								String tmp7 = nextExportItem.replaceAll(",", "||'::'||a.");
								String tmp8 = nextImportItem.replaceAll(",", "||'::'||a.");
								String tmp9 = currentExportItem.replaceAll(",", "||'::'||b.");							

								extendCondition1 = "";
								if (!"".equals(nextSqlExtend)) {
						    		extend_id = nextSqlExtend;
						    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"a");
								}

								if((!("").equals(extendCondition1+authCondition1))){
									if(!extendCondition1.equals("") && !authCondition1.equals("")){
										extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
									}else if(!extendCondition1.equals("") ){
										extendCondition1 = " and " + extendCondition1;
									}else{
										extendCondition1 = " and " + authCondition1;
									}
								}
										
								// Turns the grouping into a matching order clause. Example: "
								// group by a.name" gives "  order by a.name", so the query ends
								// with " group by a.name  order by a.name".
								String temp_order = temp_a1.replaceAll("group ", " order ");
								
								arrtree1 = conTmp.get("select max(a."+nextTitleColumn+"),"
										+ "max(a."+tmp7+"),"
										+ "max(a."+tmp8+"),"
										+ "0,max("+pmk1.substring(8,pmk1.length())+")"
										+",'"+nextTreeType+"','"+nextLevelNum+"','"+nextStartIcon+"'"
										+",'"+nextEndIcon+"',0,'"+nextLevelNum+"'"
										+" from "  +buf[1]+" b,"+buf1[1]+" a"+authString1
										+"  where "+"b."+tmp9+"=a."+tmp8+"  "+ "and b."+tmp9+"=?  "+extendCondition1+temp_a1+temp_order , new String[]{forder_id },0);							
							}	
						}
						// Merge rule: if arrtree is empty, arrtree1 is used (null in the root
						// case). If arrtree1 is null or empty, arrtree stays. If both have rows,
						// they are concatenated, own children first, unless arrtree's first row
						// has an empty export value, in which case arrtree1 alone is used.
						String[][] temptree =null;
						int resultLen = 0;
						if(arrtree.length==0){
							arrtree = arrtree1;
						}else{
							if(arrtree1==null || arrtree1.length==0 || arrtree==null || arrtree.length==0){
								arrtree_length = arrtree.length;
							}else{
								arrtree_length = arrtree.length;
								if(!arrtree[0][1].equals("")){
									resultLen = arrtree1.length+arrtree.length;
									// System.arraycopy copies row references, so each row keeps
									// its full column count even though the new rows were
									// allocated with 8 columns.
									temptree = new String[resultLen][8];
									System.arraycopy(arrtree,0,temptree,0,arrtree.length);
									System.arraycopy(arrtree1,0,temptree,arrtree.length,arrtree1.length);
									arrtree = temptree;
								}else{
									arrtree = arrtree1;
								}				
							}
						}
						
					}		      
		    	  break;
		      default :
		         break;
		    }
			
			// For a first config of tree type "2" with more than one config, rows whose count came
			// back as 0 are recounted against the next level's table named in conString, matching
			// its import item to the row's export value in column 1.
			if(arrtree!=null){
				for (int i = 0; i < arrtree.length; i++) {
					if(currentTreeType.equals("2") && Integer.parseInt(arrtree[i][3])==0 && treeArray.length>1){//在下一级数据集中统计子节点数
						String nextTitleColumn = treeArray[1].getTitleitemId();
						String nextImportItem = treeArray[1].getImportitem();
						String nextExportitem = treeArray[1].getExportitem();
						String tmpChar = arrtree[i][1];
						// The import list is joined without alias prefixes, and the select puts
						// "a." only before the first column; a single import column p1 gives the
						// filter a.p1=?.
						String tmp7 = nextImportItem.replaceAll(",", "||'::'||");
						String nextExportitem_strs = nextExportitem.replaceAll(",", "||'::'||");

						//数据源使用
						String[] temp= conTmp.getRow("select count(a."+nextTitleColumn+")"+" from "+conString+" a  where a."+tmp7+"=?  group by a."+ nextTitleColumn,new String[] { tmpChar });
						// A null from getRow is stored as "0"; otherwise the first column of the
						// returned row becomes the count.
						if (temp != null) {
							arrtree[i][3] = temp[0];
						} else {
							arrtree[i][3] = "0";
						}
					}	
				}
			}
		}
		// conTmp is assigned only in cases 1 and 2; other types, or an empty level list, leave
		// it null, so it is closed only when set.
		if(conTmp!=null){
			conTmp.close();
		}
		// May be null: for a type other than 1 or 2, for an empty config window, or when the case
		// 2 merge takes a null arrtree1.
		return arrtree;
			
	}

	
	/**
	 * 搜索子节点
	 * @param lanbeza
	 * @param con
	 * @param type
	 * @param parenttype
	 * @param temp_id
	 * @param level_num
	 * @param path
	 * @param titlePath
	 * @param treeData
	 * @param resultData
	 */
	public void findData(Lanbeza lanbeza,Connection con, String type,String parenttype,String temp_id,
			int level_num,String path,String titlePath,ArrayList<String[]> treeData,
			ArrayList<String[]> resultData) {

		// Searches depth-first from the node given by temp_id. The arguments replace getData's
		// request values: type picks the switch case, parenttype the branch, level_num the config
		// window. Every row found is added to treeData, and rows whose title contains the key at
		// the target level go to resultData as title, export value, id path and title path. path
		// and titlePath grow by one segment per recursion.
		Connection conTmp = null;
		String conString = ""; // 数据源描述
		// key is the search text and level the level at which titles are compared; level defaults
		// to 1 through getInt's fallback argument.
		String key = lanbeza.getStr("key");
		int level = lanbeza.getInt("level", 1);
		//取userid
		HttpSession hs = lanbeza.getSession();
		String userId = hs.uid + "";
		String deptId = hs.getString("dept_id");
		String roleId = hs.getString("role_id");
		String orgId = hs.getString("org_id");

		TreeConfig[] treeArray = getLevelConfig(level_num);
		
		if (type.equals("1")) {
			if(!parenttype.equals("2")){
				level_num = level_num -1;
			}
			treeArray = getCommonLevelConfig( level_num);
		}else{
			treeArray= getLevelConfig(level_num);
		}
			
		String forder_id = null;			    
		// A recursive call may pass "top", which has no "__", so the parent key is parsed only for
		// real node ids.
		if(!temp_id.equals("") && !temp_id.equals("top")){
			forder_id = temp_id.substring(0, temp_id.indexOf("__"));
		}
		
		if(type.equals("") || type == null) {
			temp_id = "top";
		}
		
		int arrtree_length = 0;
		String hasChild = "1";
		
		String[] buf=null;
		String[] buf1=null;
		String pmk = "";
		String pmk2 = "";
		String[][] PMK=null;
		
		String[][] arrtree1 = null;
		String[][] arrtree = null;
		
		String extend_id="";
		if(type.equals("")){
			type=treeArray[0].getTreeType();
		}
		
		String extendCondition = "";
		String finalCondition = "";
		
		AuthObject authObj = null;
		if(treeArray!=null && treeArray.length>0){
			String authString = "";
			String authCondition = "";
			String authString1 = "";
			String authCondition1 = "";
			if(treeArray.length==1){
				String authType = treeArray[0].getDataAuth();
				userId = authType.indexOf("U")!=-1?userId:roleId;
				if(!authType.equals("")&&!authType.equals("1")){
					String currentTabId = treeArray[0].getTabId();
					MetaTable mt = MetaFactory.getObject(currentTabId);
					authObj=AuthCondition.getCondition(mt, authType,"az");
					if(authObj!=null){
						authCondition = authObj.parseCondition(userId, deptId,orgId);
					}
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString = authObj.getAuthTableClause(userId);
					}
				}
			}else{
				String authType = treeArray[0].getDataAuth();
				userId = authType.indexOf("U")!=-1?userId:roleId;
				if(!authType.equals("")&&!authType.equals("1")){
					String currentTabId = treeArray[0].getTabId();
					MetaTable mt = MetaFactory.getObject(currentTabId);
					authObj=AuthCondition.getCondition(mt, authType,"az");
					if(authObj!=null){
						authCondition = authObj.parseCondition(userId, deptId,orgId);
					}
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString = authObj.getAuthTableClause(userId);
					}
				}

				authType = treeArray[1].getDataAuth();				
				// Unlike getData, the second level starts from userId as the first level left it.
				// If the first level switched to roleId, the second level keeps roleId even when
				// its auth type contains "U".
				userId = authType.indexOf("U")!=-1?userId:roleId;
				if(!authType.equals("")&&!authType.equals("1")){
					String nextTabId = treeArray[1].getTabId();
					MetaTable mt = MetaFactory.getObject(nextTabId);
					authObj=AuthCondition.getCondition(mt, authType,"ay");
					if(authObj!=null){
						authCondition1 = authObj.parseCondition(userId, deptId,orgId);
					}
					if(authType.indexOf(":")!=-1&&authObj!=null){
						authString1 = authObj.getAuthTableClause(userId);
					}
				}
			}

			String currentTitleColumn =treeArray[0].getTitleitemId();
			String currentOrderColumn = treeArray[0].getOrderColumn();//排序字段
			String currentOrderType = treeArray[0].getOrderType();//排序方式 1:升序 其他:降序
			
			String temp_a0 = " group by a."+currentTitleColumn;
			String temp_b0 = " group by b."+currentTitleColumn;
			String temp_a1 = "";
			String temp_b1 = "";
			if(treeArray.length>1){
				String nextTitleColumn =treeArray[1].getTitleitemId();
				temp_a1 = " group by a."+nextTitleColumn;
				temp_b1 = " group by b."+nextTitleColumn;
			}
			
			//判断第一级排序字段是否为第一级显示字段
			if( (!(currentOrderColumn.trim()).equals("")) && (!(currentOrderType.trim()).equals(""))){
				String groupItem = "";
				String groupItem1 = "";
				
				if(currentTitleColumn.equals(currentOrderColumn)){	
					groupItem = "a."+currentTitleColumn;	
				}else{
					groupItem = "a."+currentTitleColumn + ", a."+currentOrderColumn;
				}
				if(currentTitleColumn.equals(currentOrderColumn)){	
					groupItem1 = "b."+currentTitleColumn;
				}else{
					groupItem1 = "b."+currentTitleColumn + ", b."+currentOrderColumn;
				}
				if (currentOrderType.equals("1")) {
					temp_a0 = " group by " + groupItem + " order by a."+currentOrderColumn + " asc";
				}else{
					temp_a0 = " group by " + groupItem + " order by a."+currentOrderColumn + " desc";
				}	
				if (currentOrderType.equals("1")) {
					temp_b0 = " group by " + groupItem1 + " order by b."+currentOrderColumn + " asc";
				}else{
					temp_b0 = " group by " + groupItem1 + " order by b."+currentOrderColumn + " desc";
				}
			}
				
			
			//判断第二级排序字段是否为第二级显示字段
			if(treeArray.length>1){
				String nextTitleColumn = treeArray[1].getTitleitemId();
				String nextOrderColumn = treeArray[1].getOrderColumn();//排序字段
				String nextOrderType = treeArray[1].getOrderType();//排序方式 1:升序 其他:降序
				String groupItem = "";
				
				if(nextTitleColumn.equals(nextOrderColumn)){
					groupItem = "b."+nextTitleColumn;					
				}else{
					groupItem = "b."+nextTitleColumn + ", b."+nextOrderColumn;
				}
				
				if (!(nextOrderColumn.trim()).equals("") && !(nextOrderType.trim()).equals("")) {
					if (nextOrderType.equals("1")) {
						temp_b1 = " group by " + groupItem + " order by b."+nextOrderColumn + " asc";
					}else{
						temp_b1 = " group by " + groupItem + " order by b."+nextOrderColumn + " desc";
					}	
				}	
			}	
			
		    int tempory = Integer.parseInt(type);
	    	String currentSqlExtend = treeArray[0].getSqlExtend();
	    	String currentDataSource = treeArray[0].getDatasource();
	    	String currentTabId = treeArray[0].getTabId();
	    	String currentExportItem =treeArray[0].getExportitem();
	    	String currentImportItem =treeArray[0].getImportitem();
	    	String currentTreeType = treeArray[0].getTreeType();
	    	String currentLevelNum = treeArray[0].getLevelNum();
	    	String currentStartIcon = treeArray[0].getStartIcon();
	    	String currentEndIcon = treeArray[0].getEndIcon();
	    	String currentParentItem =treeArray[0].getParentitemId();
	    	String currentSonItem =treeArray[0].getSonitemId();
	    	
	    	Param param = new Param(lanbeza);
		    switch(tempory)
		    {
		      case 1: {
		    	conTmp = lanbeza.getConnection(currentDataSource);
		    	MetaTable mt = MetaFactory.getObject(currentTabId);
				buf=new String[]{String.valueOf(mt.getId()),mt.getName(),mt.getDblink()};
		    	
			    if (!"".equals(currentSqlExtend)) {
			    	extendCondition="";
			    	extend_id = currentSqlExtend;
			    	extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
				}
			   

				Column[] npmk = mt.getPrimaryKeys();
				Column erow = null;
				PMK = new String[npmk.length][3];
				for (int i = 0; i < PMK.length; i++) {
					erow = npmk[i];
					PMK[i][0] = erow.getPname();
					PMK[i][1] = String.valueOf(erow.getSpecialSet().getValue());
					PMK[i][2] = String.valueOf(erow.getDataType().getValue());
				}
				for (int i = 0; i < PMK.length; i++) {
					if(PMK[i][2].equals("91")){
						pmk = pmk + "||'::'||$date_str(a."+PMK[i][0]+",111)";
					}else if(PMK[i][2].equals("4") || PMK[i][2].equals("2")){
						pmk = pmk + "||'::'||$num_str(a."+PMK[i][0]+")";
					}else{
						pmk = pmk + "||'::'||a."+ PMK[i][0];
					}
				}
				if (treeArray.length == 1) {		
	
					String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
					String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");							
					if (!"".equals(currentSqlExtend)) {
				    	extendCondition="";
				    	extend_id = currentSqlExtend;
				    	extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
						
					}

					if (temp_id.equals("top")) {
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " where " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " where " + extendCondition;
							}else{
								extendCondition = " where " + authCondition;
							}
						}	
						//设定排序
						if (currentOrderType.equals("1")) {
							temp_a0 = " order by a."+currentOrderColumn + " asc";
						}else{
							temp_a0 = " order by a."+currentOrderColumn + " desc";
						}	
						
						arrtree = conTmp.get("select a."+currentTitleColumn+",a."+tmp1+",a."+tmp2+",0,"+pmk.substring(8,pmk.length())+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from "+ buf[1] +" a " +authString+ extendCondition+temp_a0, new String[] { },0);
					} else {
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						arrtree = conTmp.get("select distinct(a." + currentTitleColumn + "),max(a." + tmp1 + "),max(a." + tmp2 +"),0,max("+pmk.substring(8,pmk.length())+"),"+ "'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"' from " + buf[1] + " a "+authString+" where a." + tmp2 + "=?"+extendCondition+temp_a0, new String[] { forder_id },0);
					}
			    } else {
					String nextExportItem =treeArray[1].getExportitem();
					String nextImportItem =treeArray[1].getImportitem();
					String nextTreeType = treeArray[1].getTreeType();
					String nextLevelNum = treeArray[1].getLevelNum();
			    	String nextSqlExtend = treeArray[1].getSqlExtend();
			    	String nextTabId = treeArray[1].getTabId();
			    	String nextDataSource = treeArray[1].getDatasource();
			    	String nextStartIcon = treeArray[1].getStartIcon();
			    	String nextEndIcon = treeArray[1].getEndIcon();
			    	String nextTitleColumn = treeArray[1].getTitleitemId();
			    	// As in getData, the upper level's tree type is written to the instance field
			    	// on this path.
			    	this.treeType = currentTreeType;
					MetaTable mt_1_3 = MetaFactory.getObject(nextTabId);
					buf1=new String[]{String.valueOf(mt_1_3.getId()),mt_1_3.getName(),mt_1_3.getDblink()};
					
					// extendCondition starts from the next level's extend filter on alias b. The
					// two-config branch below prefixes it with " and " and appends the upper
					// level's auth condition.
					if (!"".equals(nextSqlExtend)) {
						extend_id = nextSqlExtend;
						extendCondition = ListExtendCondition.getCondition(param,con,extend_id,"b");		
					}
					
					conString = buf1[1]; //数据集名称
				
					if (!temp_id.equals("top")) {	
						
						String pmk1 = "";
						npmk = mt_1_3.getPrimaryKeys();
						erow = null;
						String[][] PMK1 = new String[npmk.length][3];
						for (int i = 0; i < PMK1.length; i++) {
							erow = npmk[i];
							PMK1[i][0] = erow.getPname();
							PMK1[i][1] = String.valueOf(erow.getSpecialSet().getValue());
							PMK1[i][2] = String.valueOf(erow.getDataType().getValue());
						}
						
						
						for (int i = 0; i < PMK1.length; i++) {
							if(PMK1[i][2].equals("91")){
								pmk1 = pmk1 + "||'::'||$date_str(b." + PMK1[i][0] + ",111)";
							}else if(PMK1[i][2].equals("4") || PMK1[i][2].equals("2")){
								pmk1 = pmk1 + "||'::'||$num_str(b." + PMK1[i][0] + ")";
							}else{
								pmk1 = pmk1 + "||'::'||b." + PMK1[i][0];
							}
						}
						String tmp1 = nextExportItem.replaceAll(",", "||'::'||b.");
						String tmp2 = nextImportItem.replaceAll(",", "||'::'||b.");
						String extendCondition1 = "";
				    	if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1="";
				    		extendCondition1  = ListExtendCondition.getCondition(param,con,extend_id,"b");
				    		
				    	}

				    	if((!("").equals(extendCondition1+authCondition1))){
							if(!extendCondition1.equals("") && !authCondition1.equals("")){
								extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
							}else if(!extendCondition.equals("") ){
								extendCondition1 = " and " + extendCondition1;
							}else{
								extendCondition1 = " and " + authCondition1;
							}
						}
				    	
						if (treeArray.length == 3) {

							String grandSonTitleColumn = treeArray[2].getTitleitemId();
							String grandSonExportItem = treeArray[2].getExportitem();
							String grandSonImportItem = treeArray[2].getImportitem();
							String grandSonSqlExtend = treeArray[2].getSqlExtend();
							String grandSonTabId = treeArray[2].getTabId();
							String grandSonDataSource = treeArray[2].getDatasource();	
							String authType = treeArray[2].getDataAuth();
							String authCondition2 = "";
							String authString2 = "";
							if(!authType.equals("")&&!authType.equals("1")){
								mt = MetaFactory.getObject(grandSonTabId);
								authObj=AuthCondition.getCondition(mt, authType,"ax");
								if(authObj!=null){
									authCondition2 = authObj.parseCondition(userId, deptId, orgId);
								}
								if(authType.indexOf(":")!=-1&&authObj!=null){
									authString2 = authObj.getAuthTableClause(userId);
								}	
							}
							
							String[] buf2=null;
							MetaTable mt_2_3 = MetaFactory.getObject(grandSonTabId);
							buf2=new String[]{String.valueOf(mt_2_3.getId()),mt_2_3.getName(),mt_2_3.getDblink()};
							buf2[1]="$["+grandSonDataSource+"]."+buf2[1];
								
							String tmp0 = grandSonExportItem.replaceAll(",", "||'::'||c.");
							String tmp20 = nextImportItem.replaceAll(",", "||'::'||b.");
							String tmp07 = grandSonExportItem.replaceAll(",", "||'::'||a.");
							String tmp28 = grandSonImportItem.replaceAll(",", "||'::'||c.");	
							String extendCondition2 = "";
							if (!"".equals(grandSonSqlExtend)) {
								extend_id = grandSonSqlExtend;
								extendCondition2="";
								extendCondition2 = ListExtendCondition.getCondition(param,con,extend_id,"c");
							}
					    	if((!("").equals(extendCondition2+authCondition2))){
								if(!extendCondition2.equals("") && !authCondition2.equals("")){
									extendCondition2 = " and " + extendCondition2 + " and " + authCondition2;
								}else if(!extendCondition2.equals("") ){
									extendCondition2 = " and " + extendCondition2;
								}else{
									extendCondition2 = " and " + authCondition2;
								}
							}
							
							arrtree = conTmp.get("select max(b." + nextTitleColumn + "),max(b." + tmp1 + "),max(b." + tmp2 +"),count(c." + nextTitleColumn + "),max("+pmk1.substring(8,pmk1.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+nextStartIcon+"','"+nextEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from " + buf1[1]+ " b "+ " left outer join " + buf[1] + " a on a."+tmp07+"=b."+tmp20+" " +" left outer join "+buf2[1]+" c"+" on "+" b."+tmp1+"=c."+tmp28+extendCondition2+authString2+" where a."+tmp07+"=? "+(extendCondition.trim().equals("")||extendCondition.trim().startsWith("and")?extendCondition:" and "+extendCondition)+temp_b1, new String[] {forder_id } ,0);
						} else {
						String tmp10 = currentExportItem.replaceAll(",", "||'::'||a.");
						String tmp20 = nextImportItem.replaceAll(",", "||'::'||b.");
						
						tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
						tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
						
						
						if(extendCondition.length()>1){
							if(!extendCondition.trim().startsWith("and")){
								extendCondition = " and " + extendCondition;
							}
						}
						if(!authCondition.equals("")){
							extendCondition = extendCondition + " and " + authCondition;
						}
						arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),count(b."+nextTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from   "+buf[1]+" a "+" left outer join "+buf1[1]+" b on "+" a."+tmp10+"=b."+tmp20+" " +authString + " where a."+tmp2+"=? "+extendCondition+temp_a0, new String[]{forder_id } ,0);
						}
					} else {
						String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
						String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
						String tmp3 = nextImportItem.replaceAll(",", "||'::'||b.");							
				    	if (!"".equals(currentSqlExtend)) {
							extendCondition="";
							extend_id = currentSqlExtend;
							extendCondition  = ListExtendCondition.getCondition(param,con,extend_id,"a");
							
						}

						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " where " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " where " + extendCondition;
							}else{
								extendCondition = " where " + authCondition;
							}
						}
						
						String extendCondition1 = "";
						
						if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"b");
				    		
				    		if((!("").equals(extendCondition1+authCondition1))){
								if(!extendCondition1.equals("") && !authCondition1.equals("")){
									extendCondition1 = " where " + extendCondition1 + " and " + authCondition1;
								}else if(!extendCondition1.equals("") ){
									extendCondition1 = " where " + extendCondition1;
								}else{
									extendCondition1 = " where " + authCondition1;
								}
							}
						}
						arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),count(b."+nextTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+nextTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"+" from   "+buf[1]+" a left outer join "+buf1[1]+" b on "+" a."+tmp1+"=b."+tmp3+ " "+authString + extendCondition+temp_a0, new String[] { } ,0);
					}
				}
				hasChild="0";
			}
		      break;
		      
		      case 2:
			    	conTmp = lanbeza.getConnection(currentDataSource);
		    		MetaTable mt_0_3 = MetaFactory.getObject(currentTabId);
		    		buf=new String[]{String.valueOf(mt_0_3.getId()),mt_0_3.getName(),mt_0_3.getDblink()};
		    		
		    		
					Column[] npmk = mt_0_3.getPrimaryKeys();
					Column erow =null;
					PMK = new String[npmk.length][3];
					for (int i = 0; i < PMK.length; i++) {
						erow = npmk[i];
						PMK[i][0] = erow.getPname();
						PMK[i][1] = String.valueOf(erow.getSpecialSet().getValue());
						PMK[i][2] = String.valueOf(erow.getDataType().getValue());
					}
					
					for (int i = 0; i < PMK.length; i++) {
						if(PMK[i][2].equals("91")){ 
							pmk = pmk + "||'::'||$date_str(a."+PMK[i][0]+",111)";
						}else if(PMK[i][2].equals("4") || PMK[i][2].equals("2")){
							pmk = pmk + "||'::'||$num_str(a."+PMK[i][0]+")";
						}else{
							pmk = pmk + "||'::'||a."+ PMK[i][0];
						}
					}	
					
					
					if (treeArray.length == 1) {					
				    	if (!"".equals(currentSqlExtend)) {
				    		extend_id = currentSqlExtend;
							extendCondition=ListExtendCondition.getCondition(param,con,extend_id,"a");
						}
	
						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						
						if (temp_id.equals("top")){
							
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
							
							arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
									+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
									+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
									+" from "+buf[1]+" a "
									+" left outer join "+buf[1]+" b on a."+currentSonItem+"=b."+currentParentItem+" " +authString
									+" where a."+currentParentItem+" is null "+extendCondition+temp_a0, new String[] {}, 0);
							
							
						} else {
			
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");	
							
							if(parenttype.equals("2")){
								
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b on  a."+currentSonItem+"=b."+currentParentItem+" " +authString
										+" where a."+currentParentItem+"=? "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							} else {
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),max(a."+tmp1+"),max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b  on a."+currentSonItem+"=b."+currentParentItem+" " +authString
										+" where a."+currentParentItem+" is null and a."+tmp2+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							}
							
						}
					} else {
						String nextTitleColumn = treeArray[1].getTitleitemId();
						String nextExportItem =treeArray[1].getExportitem();
						String nextImportItem =treeArray[1].getImportitem();
						String nextTreeType = treeArray[1].getTreeType();
						String nextLevelNum = treeArray[1].getLevelNum();
				    	String nextSqlExtend = treeArray[1].getSqlExtend();
				    	String nextTabId = treeArray[1].getTabId();
				    	String nextDataSource = treeArray[1].getDatasource();
				    	String nextStartIcon = treeArray[1].getStartIcon();
				    	String nextEndIcon = treeArray[1].getEndIcon();
				    	
				    	MetaTable mt_1_3 = MetaFactory.getObject(nextTabId);
						buf1=new String[]{String.valueOf(mt_1_3.getId()),mt_1_3.getName(),mt_1_3.getDblink()};
						
						String pmk1 = "";
						
						npmk = mt_1_3.getPrimaryKeys();
						erow = null;
						String[][] PMK1 = new String[npmk.length][3];
						for (int i = 0; i < PMK1.length; i++) {
							erow = npmk[i];
							PMK1[i][0] = erow.getPname();
							PMK1[i][1] = String.valueOf(erow.getSpecialSet().getValue());
							PMK1[i][2] = String.valueOf(erow.getDataType().getValue());
						}
						for (int i = 0; i < PMK1.length; i++) {
							if(PMK1[i][2].equals("91")){
								pmk1 = pmk1 + "||'::'||$date_str(a." + PMK1[i][0] + ",111)";
							}else if(PMK1[i][2].equals("4") || PMK1[i][2].equals("2")){
								pmk1 = pmk1 + "||'::'||$num_str(a." + PMK1[i][0] + ")";
							}else{
								pmk1 = pmk1 + "||'::'||a." + PMK1[i][0];
							}
						}
							
					    if (!"".equals(currentSqlExtend)) {
							extend_id = currentSqlExtend;
							extendCondition = ListExtendCondition.getCondition(param,con,extend_id,"a");
						}

						if((!("").equals(extendCondition+authCondition))){
							if(!extendCondition.equals("") && !authCondition.equals("")){
								extendCondition = " and " + extendCondition + " and " + authCondition;
							}else if(!extendCondition.equals("") ){
								extendCondition = " and " + extendCondition;
							}else{
								extendCondition = " and " + authCondition;
							}
						}
						
						String extendCondition1 = "";
						
						if (!"".equals(nextSqlExtend)) {
				    		extend_id = nextSqlExtend;
				    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"b");
						}
						//数据源使用
						conString = buf1[1]; //数据集名称
						if (temp_id.equals("top")) {
							
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||a.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||a.");
							
							arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
									+ "max(a."+tmp1+"),max(a."+tmp2+"),"
									+ "count(b."+currentTitleColumn+"),"
									+ "max("+pmk.substring(8,pmk.length())+")"
									+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"'"
									+",'"+currentEndIcon+"',null,'"+currentLevelNum+"'"
									+" from "+buf[1]+" a "
									+" left outer join "+buf[1]+" "+"b on a."+currentSonItem+"=b."+currentParentItem+" " +authString
									+" where a."+currentParentItem+" is null "+extendCondition+temp_a0, new String[] { }, 0);   
							
							
						} else {
					    	if((!("").equals(extendCondition1+authCondition1))){
								if(!extendCondition1.equals("") && !authCondition1.equals("")){
									extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
								}else if(!extendCondition1.equals("") ){
									extendCondition1 = " and " + extendCondition1;
								}else{
									extendCondition1 = " and " + authCondition1;
								}
							}							
							
							String tmp1 = currentExportItem.replaceAll(",", "||'::'||b.");
							String tmp2 = currentImportItem.replaceAll(",", "||'::'||b.");
							if(parenttype.equals("2")){
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
										+ "max(a."+tmp1+"),"
										+ "max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
										+",'"+currentTreeType+"','"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a  "
										+" left outer join "+buf[1]+" b " +" on a."+currentSonItem+"=b."+currentParentItem+" " +authString
										+" where a."+currentParentItem+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							} else {
								arrtree = conTmp.get("select max(a."+currentTitleColumn+"),"
										+ "max(a."+tmp1+"),"
										+ "max(a."+tmp2+"),"
										+ "count(b."+currentTitleColumn+"),max("+pmk.substring(8,pmk.length())+")"
										+",'"+currentTreeType+"'"
										+",'"+currentLevelNum+"','"+currentStartIcon+"','"+currentEndIcon+"',null,"
										+"'"+currentLevelNum+"'"
										+" from "+buf[1]+" a "
										+" left outer join "+buf[1]+" b " +" on a."+currentSonItem+"=b."+currentParentItem+" " + authString
										+" where a."+currentParentItem+" is null and a."+tmp2+"=?  "+extendCondition+temp_a0,
										new String[] { forder_id },0);
							}
							
							if (treeArray.length == 3) {														
								String grandSonTitleColumn = treeArray[2].getTitleitemId();
								String grandSonExportItem = treeArray[2].getExportitem();
								String grandSonImportItem = treeArray[2].getImportitem();
								String grandSonSqlExtend = treeArray[2].getSqlExtend();
								String grandSonTabId = treeArray[2].getTabId();
								String grandSonDataSource = treeArray[2].getDatasource();			
								MetaTable mt_2_3 = MetaFactory.getObject(grandSonTabId);
								String[] buf2 = { String.valueOf(mt_2_3.getId()),mt_2_3.getName(), mt_2_3.getDblink() };
									
								MetaTable mt_8_3 = MetaFactory.getObject(nextTabId);
								String[] buf8 = { String.valueOf(mt_8_3.getId()),mt_8_3.getName(),mt_8_3.getDblink() };
																						
								
								String tmp0 = grandSonExportItem.replaceAll(",", "||'::'||c.");
								String tmp8 = nextImportItem.replaceAll(",", "||'::'||a.");
								String tmp7 = nextExportItem.replaceAll(",", "||'::'||a.");
								String tmp10 = grandSonImportItem.replaceAll(",", "||'::'||c.");			
								String tmp07 = currentExportItem.replaceAll(",", "||'::'||b.");

									
								arrtree1 = conTmp.get("select max(a."+nextTitleColumn+"),"
										+ "max(a."+tmp7+"),"
										+ "max(a."+tmp8+"),"
										+ "count(c."+grandSonTitleColumn+"),max("+pmk1.substring(8,pmk1.length())+")"
										+",'"+nextTreeType+"'"
										+",'"+nextLevelNum+"','"+nextStartIcon+"','"+nextEndIcon+"',0 ,"
										+"'"+nextLevelNum+"'"
										+" from " +buf1[1]+" a "
										+" left outer join " +buf[1]+ " b on b."+tmp07+"=a."+tmp8
										+" left outer join " +buf2[1]+ " c"+" on  a."+tmp7+"=c."+tmp10+" "+authString1
										+" where b."+tmp07+"=? "+extendCondition1+temp_a1,
										new String[] { forder_id },0);									
										
							} else {
								String tmp7 = nextExportItem.replaceAll(",", "||'::'||a.");
								String tmp8 = nextImportItem.replaceAll(",", "||'::'||a.");
								String tmp9 = currentExportItem.replaceAll(",", "||'::'||b.");							

								extendCondition1 = "";
								if (!"".equals(nextSqlExtend)) {
						    		extend_id = nextSqlExtend;
						    		extendCondition1 = ListExtendCondition.getCondition(param,con,extend_id,"a");
								}

								if((!("").equals(extendCondition1+authCondition1))){
									if(!extendCondition1.equals("") && !authCondition1.equals("")){
										extendCondition1 = " and " + extendCondition1 + " and " + authCondition1;
									}else if(!extendCondition1.equals("") ){
										extendCondition1 = " and " + extendCondition1;
									}else{
										extendCondition1 = " and " + authCondition1;
									}
								}
										
								arrtree1 = conTmp.get("select max(a."+nextTitleColumn+"),"
										+ "max(a."+tmp7+"),"
										+ "max(a."+tmp8+"),"
										+ "0,max("+pmk1.substring(8,pmk1.length())+")"
										+",'"+nextTreeType+"','"+nextLevelNum+"','"+nextStartIcon+"'"
										+",'"+nextEndIcon+"',0,'"+nextLevelNum+"'"
										+" from "  +buf[1]+" b,"+buf1[1]+" a"+authString1
										+"  where "+"b."+tmp9+"=a."+tmp8+"  "+ "and b."+tmp9+"=?  "+extendCondition1+temp_a1 , new String[]{forder_id }, 0);							
							}	
						}
						String[][] temptree =null;
						int resultLen = 0;
						if(arrtree.length==0){
							arrtree = arrtree1;
						}else{
							if(arrtree1==null || arrtree1.length==0 || arrtree==null || arrtree.length==0){
								arrtree_length = arrtree.length;
							}else{
								arrtree_length = arrtree.length;
								if(!arrtree[0][1].equals("")){
									resultLen = arrtree1.length+arrtree.length;
									temptree = new String[resultLen][8];
									System.arraycopy(arrtree,0,temptree,0,arrtree.length);
									System.arraycopy(arrtree1,0,temptree,arrtree.length,arrtree1.length);
									arrtree = temptree;
								}else{
									arrtree = arrtree1;
								}				
							}
						}
						
					}		      
		    	  break;
		      default :
		         break;
		    }
			
			// As in getData, a missing result is handled as an empty list of rows.
			if(arrtree==null){
				arrtree = new String[0][];
			}
			// Same recount as in getData: zero counts in a type "2" first level are replaced by
			// the number of matching rows in the next level's table.
			for (int i = 0; i < arrtree.length; i++) {
				if(currentTreeType.equals("2") && Integer.parseInt(arrtree[i][3])==0 && treeArray.length>1){//在下一级数据集中统计子节点数
					String nextTitleColumn = treeArray[1].getTitleitemId();
					String nextImportItem = treeArray[1].getImportitem();
					String nextExportitem = treeArray[1].getExportitem();
					String tmpChar = arrtree[i][1];
					String tmp7 = nextImportItem.replaceAll(",", "||'::'||");
					String nextExportitem_strs = nextExportitem.replaceAll(",", "||'::'||");

					//数据源使用
					String[] temp= conTmp.getRow("select count(a."+nextTitleColumn+")"+" from "+conString+" a  where a."+tmp7+"=?  group by a."+ nextTitleColumn,new String[] { tmpChar });
					if (temp != null) {
						arrtree[i][3] = temp[0];
					} else {
						arrtree[i][3] = "0";
					}
				}	
			}
			
			// The connection is closed before the loop below recurses, so each nested call opens
			// and closes its own connection instead of holding one across the whole search.
			if(conTmp!=null){
				conTmp.close();
			}
			//查询
			for (int i = 0; i < arrtree.length; i++) {
				// The level comes from column 6. For tree type "2" the path level equals it;
				// otherwise it is one higher, matching the level the child call will use.
				int levelNum = 0; //层次
				int pathLevel = 0; //路径
				String nodeType = "";
				if(currentTreeType.equals("2")){
					levelNum =  Integer.parseInt(arrtree[i][6]);
					nodeType = arrtree[i][5];
					pathLevel = levelNum;
				}else{
					nodeType = arrtree[i][5];
					levelNum = Integer.parseInt(arrtree[i][6]);
					pathLevel = levelNum + 1;
				}
				//拼出ID，路径等
				String tid = arrtree[i][1] + "__" + pathLevel;
				String newPath = "";
				String newTitlePath = "";				
				newPath = path + "/" + tid;
				newTitlePath = titlePath + "/" + arrtree[i][0];
				// The path is written into column 8 of the row, where the query placed the end
				// icon, before the row is added to treeData.
				arrtree[i][8] = newPath;
				// Every row visited is collected here, matching or not.
				treeData.add(arrtree[i]);
				
				//查找符合条件的数据并返回
				String lowKey = key.toLowerCase();
				if((arrtree[i][0].toLowerCase()).indexOf(lowKey)!=-1 && levelNum==level  ){
					String[] result = new String[4];
					result[0] = arrtree[i][0];
					result[1] = arrtree[i][1];
					result[2] = newPath;
					result[3] = newTitlePath;
					resultData.add(result);
				}
				
				//是否继续搜索下一级
				if ((!arrtree[i][3].equals("0") && level>levelNum) || ( arrtree[i][3].equals("2")  && level==levelNum)) {
					if(!currentTreeType.equals("2")){
						levelNum = levelNum + 1;
					}
					// The row's type column becomes the child's type, this level's tree type its
					// parenttype, and tid its node id. levelNum was already raised for non-"2"
					// trees, so it names the child's level.
					this.findData(lanbeza,con,nodeType,currentTreeType,tid,levelNum,newPath ,newTitlePath,treeData,resultData);
				}
			}
		} else {
			// No config lies in the window, so there is nothing to query and nothing is added to
			// either list.
			return;
		}	
	}


	
	/**
	 * 得到树结构的相关数据配置
	 * @param level 节点层级
	 * @return TreeConfig数组
	 */
	public TreeConfig[] getLevelConfig(int level) {
		// Collects the configs at indices level-1, level and level+1 that exist, in index order.
		// Example: four configs, level 2 gives indices 1, 2, 3; level 0 gives 0, 1; level 3 gives
		// 2, 3.
		ArrayList<TreeConfig> tempList = new ArrayList<TreeConfig>();
		for (int i = 0; i < this.levelConfigs.length; i++) {
			if (level - 1 == i || i == level || i == level + 1) {
				tempList.add(this.levelConfigs[i]);
			}
		}
		TreeConfig[] configArray = new TreeConfig[tempList.size()];
		return tempList.toArray(configArray);
	}
	
	/**
	 * Two-wide window of indices level and level+1 used for type "1" requests. Example: level 1
	 * gives indices 1 and 2, and a level at or past the end gives fewer or none.
	 */
	public TreeConfig[] getCommonLevelConfig(int level) {
		ArrayList<TreeConfig> tempList = new ArrayList<TreeConfig>();
		for (int i = 0; i < this.levelConfigs.length; i++) {
			if (i == level || i == level + 1) {
				tempList.add(this.levelConfigs[i]);
			}
		}
		TreeConfig[] configArray = new TreeConfig[tempList.size()];
		return tempList.toArray(configArray);
	}
	
	/**
	 * 读取某一节点层级的树的相关配置
	 * @param level 层级
	 * @return 树某一层级树的相关配置，越界时为null
	 */
	public TreeConfig getConifg(int level) {
		// Returns null for any index outside 0 to length-1 rather than throwing.
		if (level > -1 && level < this.levelConfigs.length)
			return this.levelConfigs[level];
		else
			return null;
	}
	
	/**
	 * The number of configured levels, which is the number of rows the constructor loaded.
	 */
	public int getTreeLevel() {
		return this.levelConfigs.length;
	}
	
	/**
	 * Returns the treeType field as last written by the constructor, getData or findData.
	 */
	public String getType() {
		return this.treeType;
	}
	
}
