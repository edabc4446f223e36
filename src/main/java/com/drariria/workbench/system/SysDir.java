/*
 * A directory tree node built from one positional row, linked to other nodes as a singly linked
 * sibling list: childs points to the first child, mate to the next sibling and ParentDir back up.
 * getFamilyTree collects a subtree depth-first into a list, which child lookup and getAllChilds
 * then scan. getTreeData turns the rows of the node's linked table into directory rows, filtered
 * by parent key and by the user's permission. CreateChild inserts a new folder row and links a
 * matching node in front of the existing children.
 */
package com.drariria.workbench.system;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.util.Arr;
import com.drariria.util.OneWayIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;
import com.calveza.file.FileConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class SysDir implements DirConf, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected String DirId;
	protected String parentId;
	protected String systemId;
	protected String linkTable;
	protected SysDir ParentDir = null;		
	protected int dirType = 0;
	protected int seq = 0;
	protected String dirName;
	protected String url; // 应用模块的URL地址或参数
	/**
	 * First child; the remaining children are reached through each child's mate.
	 */
	protected SysDir childs = null;
	protected SysDir mate = null;

	protected String createUser;
	protected String createTime;
	protected String iconcls;
	/**
	 * Starts from the row's son column and then moves by one on each addChild or removeChild, so
	 * it is not a recount of the list.
	 */
	protected int son = 0;
	protected String desc;
	protected String orderItem;
	protected String orderBy;

	protected boolean hasAuth = false;

	/**
	 * Needs at least 15 entries. Positions 5 to 7 must parse as integers or NumberFormatException
	 * is thrown. url is not part of the row and stays null until setUrl.
	 */
	public SysDir(Connection conPlat, String[] dirArray) {

		DirId = dirArray[0];
		systemId = dirArray[1];
		parentId = dirArray[2];
		dirName = dirArray[3];
		linkTable = dirArray[4];
		dirType = Integer.parseInt(dirArray[5]);
		seq = Integer.parseInt(dirArray[6]);
		son = Integer.parseInt(dirArray[7]);
		hasAuth = dirArray[8].equals("true");
		iconcls = dirArray[9];
		desc = dirArray[10];
		createUser = dirArray[11];
		createTime = dirArray[12];		
		orderItem = dirArray[13];
		orderBy = dirArray[14];

	}
	
	/**
	 * 递归获取目录树的所有节点
	 * @param li 保存所有节点
	 */
	public void getFamilyTree(ArrayList<SysDir> li){
		getFamilyTree(li,0);
	}
	/**
	 * Adds this node before its children (pre-order). Once layer reaches 32 the node is still
	 * added but its children are not, so from layer 0 nothing deeper than 32 levels below the
	 * start is collected.
	 */
	protected void getFamilyTree(ArrayList<SysDir> li,int layer){		
		li.add(this);
		if(layer>=32){ 
			return; 
		}
		
		if(hasChild()){//如果有子节点
			for(SysDir d : getChilds()){				
				d.getFamilyTree(li,layer+1);
			}
		}
	}
	
	/**
	 * Linear search over the whole subtree including this node, so this node's own id returns
	 * this. Returns null when no id matches.
	 */
	public SysDir getChildById(String id){
		SysDir child = null;
		ArrayList<SysDir> list = new ArrayList<SysDir>();		
		getFamilyTree(list);
		Iterator<SysDir> iterator=list.iterator();
		while(iterator.hasNext()){
			SysDir d = iterator.next();
			if(d.DirId.equals(id)){
				child = d;
				break;
			}
		}
		return child;
	}
	
	/**
	 * Prepends the child: its mate becomes the old first child, so the newest child is visited
	 * first. Links from any previous parent are not removed here.
	 */
	public SysDir addChild(SysDir child) {		
		child.mate = this.childs;
		this.childs = child;
		child.ParentDir = this;
		this.son++;
		return child;
	}
	
	/**
	 * Unlinks by identity: the first child directly, otherwise by finding the sibling whose mate
	 * is child. son is decremented and the child's links are cleared even if child was not found
	 * in the list.
	 */
	public SysDir removeChild(SysDir child) {
		if (this.childs == null)
			return child;
		if (child == this.childs) {
			this.childs = this.childs.mate;
		} else {
			SysDir curChild = this.childs;
			while (curChild != null) {
				if (child == curChild.mate) {
					curChild.mate = child.mate;
					break;
				}
				curChild = curChild.mate;
			}
		}
		child.ParentDir = null;
		child.mate = null;
		this.son--;
		return child;
	}
	
	/**
	 * 获取所有子节点
	 */
	public SysDir[] getAllChilds(){
		ArrayList<SysDir> li =new ArrayList<SysDir>();
		this.getFamilyTree(li);
		//把自身的节点删除
		li.remove(0);
		return li.toArray(new SysDir[li.size()]);
	}
	
	public Iterable<SysDir> getChilds(){
		// Iterates from the first child; next() returns mate, which links the siblings.
		return new OneWayIterator<SysDir>(childs);
	}

	public void rename(String name) {
		dirName = name;
	}

	public String getOrderItem() {
		return orderItem;
	}

	public void setOrderItem(String orderItem) {
		this.orderItem = orderItem;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getDirId() {
		return DirId;
	}

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public DirConf next(){
		return mate;
	}

	public String getDirName() {
		return dirName;
	}

	public String getParentId() {
		return parentId;
	}

	public String getIconCls() {
		return iconcls;
	}

	public String getCreateUser() {
		return this.createUser;
	}

	public String getCreateTime() {
		return this.createTime;
	}
	
	public boolean isRoot(){
		// SysDirRoot overrides this to return true.
		return false;
	}

	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getSon() {
		return this.son;
	}
	
	public boolean hasAuth(){
		return this.hasAuth;
	}
	
	public void setAuth(boolean auth){
		this.hasAuth = auth;
	}
	
	public boolean hasChild(){
		if(this.childs!=null)
			return true;
		else
			return false;
	}
	
	/**
	 * Removes this node and its whole subtree from the map by dir id and clears their links. The
	 * parent's own child chain is not changed here.
	 */
	protected void remove(HashMap<?,?> cache){
		cache.remove(this.DirId);
		if(this.hasChild()){
			for(SysDir d : getChilds()){				
				d.remove(cache);
			}
			this.childs = null;
		}
		this.mate= null;
		this.ParentDir=null;		
	}

	/**
	 * Clears links through the subtree without touching any map.
	 */
	public void destroy(){
		if(this.childs!=null){
			for(SysDir d:getChilds()){
				d.destroy();
			}
			this.childs = null;
		}
		this.mate = null;
		this.ParentDir = null;
	}
	
	/**
	 * 根据条件查找对应的表并形成目录信息,返回目录信息数组
	 */
	public String[][] getTreeData(String parentId,String url, SysDir parentDir,
			FileConfig fileConf) {
		// Stays null when the node has no linked table, the table has no signed column, or any
		// exception is caught below.
		String[][] result = null;
		Connection conApp = null;
		try {
			// ====1.根据连接名称来取得给定参数得到dbLink, 如果没有指定连接,则为默认连接;
			if(linkTable.equals(""))
				return result;
			MetaTable mt = MetaFactory.getMetaTable(this.linkTable);
			if(mt.getSignedColumn()==null){
				System.out.println("定义"+mt.getLname()+"表为文件目录,但没有设定表的标示字段");
				return result;
			}
			String auth = "5";
			EasyConnection econ = ConnectionManager.currentManager().getConnection(mt.getDblink());		

			// The connection is closed in the finally block on every path after it is opened.
			conApp = new Connection(econ);

			// ================= 2.根据情况形成SQL语句 ===================
			StringBuilder sql = new StringBuilder(100);
			sql.append("select  ");			
			//形成主键
			Column[] npmk = mt.getPrimaryKeys();
			Column erow = null;
			String[][] PMK = new String[npmk.length][3];
			String pmk = "";
			for (int i = 0; i < PMK.length; i++) {
				erow = npmk[i];
				PMK[i][0] = erow.getPname();
				PMK[i][1] = String.valueOf(erow.getSpecialSet().getValue());
				PMK[i][2] = String.valueOf(erow.getDataType().getValue());
			}
			// Each key adds an eight-character "||'::'||" separator before its expression, and the
			// substring below drops the leading one. With text key id and date key day (type 91),
			// the result is a.id||'::'||$date_str(a.day,111). With no primary keys the substring
			// throws, which is caught and yields null.
			for (int i = 0; i < PMK.length; i++) {
				// 	$date_str(a.btime,111) datatype=4,2 pmk值都转为字符串
				if (PMK[i][2].equals("91")) {// 日期型 yyyy/MM/dd
					pmk += "||'::'||$date_str(a." + PMK[i][0] + ",111)";
				} else if (PMK[i][2].equals("4") || PMK[i][2].equals("2")) {
					pmk += "||'::'||$num_str(a." + PMK[i][0] + ")";
				} else {// 文本型
					pmk += "||'::'||a." + PMK[i][0];
				}
			}
			sql.append(pmk.substring(8, pmk.length()));
			sql.append(",");						
			CoreUtils.appendSelect(sql,mt.getSignedColumn(),"a");			
			Column creatorCol = null;
			Column createTimeCol = null;
			Column updaterCol = null;			
			Column updateTimeCol = null;
			// The select columns are 0 joined key, 1 signed column, 2 creator, 3 create time, 4
			// updater, 5 update time, with '' for any missing one. The last matching column wins,
			// and an OperatorUserID column fills both the creator and the updater when no later
			// CreatorUserID follows.
			for(Column c:mt.getColumns()){				
				if(c.getSpecialSet()==SpecialSet.CreatorUserID || c.getSpecialSet()==SpecialSet.OperatorUserID){
					creatorCol = c;
				}
				if(c.getSpecialSet()==SpecialSet.CreateDate){
					createTimeCol = c;
				}
				if(c.getSpecialSet()==SpecialSet.OperatorUserID){
					updaterCol = c;
				}
				if(c.getSpecialSet()==SpecialSet.UpdateDate){
					updateTimeCol = c;
				}
			}
			//创建人
			sql.append(",");
			if(creatorCol!=null)
				CoreUtils.appendSelect(sql,creatorCol,"a");
			else
				sql.append("''");
			//创建日期
			sql.append(",");
			if(createTimeCol!=null)
				CoreUtils.appendSelect(sql,createTimeCol,"a");
			else
				sql.append("''");
			//修改人
			sql.append(",");
			if(updaterCol!=null)
				CoreUtils.appendSelect(sql,updaterCol,"a");
			else
				sql.append("''");
			//修改日期
			sql.append(",");
			if(updateTimeCol!=null)
				CoreUtils.appendSelect(sql,updateTimeCol,"a");
			else
				sql.append("''");
				
			sql.append(" from ").append(mt.getName()).append(" a ");

			boolean hasWhere = false;
			// Filters rows by the parent table's key columns against parentId. The result is OR-ed
			// into hasWhere, which is passed to later appendWhereClause calls.
			if(parentDir!=null){
				//获取父节点物理表配置对象
				MetaTable parentMt = MetaFactory.getMetaTable(parentDir.linkTable);
				StringBuilder col = new StringBuilder();
				for (Column c : parentMt.getPrimaryKeys()) {
					col.append(",").append(c.getPname());
				}
				hasWhere |= CoreUtils.appendWhereClause(sql,NavgatorHandler.generateCondition(
						parentMt.getId(),col.substring(1), parentId, mt,"a"),sql.indexOf(" where ")!=-1);
			}
			
			// parentDir must be non-null here; otherwise the NullPointerException is caught and
			// null is returned. Only when parentDir is this node is the table's own key filtered
			// by parentId; otherwise the condition is built with an empty value.
			if(dirType==2){
				String parentDirId = parentDir.getDirId();				
				StringBuilder col = new StringBuilder();
				for (Column c : mt.getPrimaryKeys()) {
					col.append(",").append(c.getPname());
				}
				if(parentDirId.equals(this.getDirId())){
					hasWhere |= CoreUtils.appendWhereClause(sql,NavgatorHandler.generateCondition(
							mt.getId(),col.substring(1), parentId, mt,"a"),hasWhere);
				}else{
					hasWhere |= CoreUtils.appendWhereClause(sql,NavgatorHandler.generateCondition(
							mt.getId(),col.substring(1), "", mt,"a"),hasWhere);
				}					
			}

			// An empty orderItem means no order by clause; otherwise the named column is sorted in
			// the orderBy direction.
			if (!getOrderItem().equals("")) {				
				sql.append(" order by a.");
				CoreUtils.appendSelect(sql,mt.getColumnByName(this.getOrderItem()));
				sql.append(" ").append(this.getOrderBy());
			}	

			String[][] rs = conApp.get(sql.toString(), null);

			// ==================3.权限控制代码=================================
			// 如果当前用户是管理用户,则不需要进行权限控制
			String userId = fileConf.getUserId();
			// Users "0" and "1" get every row with auth "5". For any other user, a row is kept if
			// either the parent or the row key has a permission, and the row's own permission
			// wins. For example, parent "3" with row null gives "3", row "4" gives "4", and both
			// null drops the row.
			if (userId.equals("0") || userId.equals("1")) {// 管理用户
				auth = "5";
				// 1.根据SQL语句,获取表的内容
				result = new String[rs.length][15];
				for (int i = 0; i < result.length; i++) {
					result[i][0] = rs[i][0];// 主键值
					result[i][1] = parentId;// parent_id
					result[i][2] = rs[i][1];// dir_name
					result[i][3] = rs[i][2];// create_user
					result[i][4] = rs[i][3];// create_time
					result[i][5] = rs[i][4];// update_user
					result[i][6] = rs[i][5];// update_time
					result[i][7] = "21";
					result[i][8] = "false";
					result[i][9] = "";
					result[i][10] = "1";// son
					// Path of the entry: the given url, a slash, then the signed column value.
					result[i][11] = url + "/" + rs[i][1];
					result[i][12] = "";
					result[i][13] = auth;
					result[i][14] = "";
				}
			} else {// 非管理用户,需要进行权限判断
				ArrayList<String[]> resultList = new ArrayList<String[]>();
				for (int i = 0; i < rs.length; i++) {
					// 非管理用户如果可以操作此目录节点,则有权操作此目录下的所有文件
					auth = fileConf.getAuth(parentId);
					String dirAuth = fileConf.getAuth(rs[i][0]);// 该目录是否拥有单独权限
					if (auth != null || dirAuth != null) {
						// 直接赋予下一层目录的文件权限
						if (dirAuth != null)
							auth = dirAuth;
						String [] temp = new String[15];
						temp[0] = rs[i][0];// 主键值
						temp[1] = parentId;// parent_id
						temp[2] = rs[i][1];// dir_name
						temp[3] = rs[i][2];// create_user
						temp[4] = rs[i][3];// create_time
						temp[5] = rs[i][4];// update_user
						temp[6] = rs[i][5];// update_time
						temp[7] = "21";
						temp[8] = "false";
						temp[9] = "";
						temp[10] = "1";// son
						temp[11] = url + "/" + rs[i][1];
						temp[12] = "";
						temp[13] = auth;
						temp[14] = "";
						resultList.add(temp);
					}
				}
				result = new String[resultList.size()][15];
				// toArray fills the presized array, which has the same length as the list.
				resultList.toArray(result);
			}// 权限控制代码结束
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			//释放资源
			if (conApp != null)
				conApp.close();
		}
		return result;
	}	
	
	public JSONObject toJSON() throws  JSONException{
		// The base version yields an empty object. transfer2JSON calls it virtually, so an
		// overriding subclass supplies the fields.
		JSONObject nodeJSON = new JSONObject();		
		
		return nodeJSON;
	}
	
	
	/**
	 * Builds this node's JSON and, when it has children, a children array. For each child id the
	 * array uses the prebuilt entry in jsonMap when one exists, otherwise the child's own toJSON.
	 * Only one level is expanded here. If an exception is caught, this node's JSON is returned as
	 * built so far, or null if it was never built.
	 */
	public JSONObject getJSONWidthChild(HashMap<String,JSONObject> jsonMap){				
		JSONObject nodeJSON = null;
		try {
			nodeJSON = transfer2JSON(this);
			if(hasChild()){
				JSONArray subArray = new JSONArray();							
				for(SysDir d : getChilds()){
					subArray.put(jsonMap.containsKey(d.getDirId())?jsonMap.get(d.getDirId()):transfer2JSON(d));
				}
				nodeJSON.put("expanded", true);
				nodeJSON.put("children", subArray);
			}				
		} catch (Exception e) {			
			e.printStackTrace();
		}		
		return nodeJSON;		
	}
	
	protected JSONObject transfer2JSON(SysDir item) throws  JSONException{		
		return item.toJSON();
	}
	
	/**
	 * @param user_id 当前登录用户ID
	 * @param name 创建的目录名称
	 */
	protected String[] createConfig(String user_id,String name){
		// Returns 13 values in the insert's column order: a random id, this node as parent, the
		// name, the user as both creator and updater, one timestamp used for both times, type
		// "21", "true", the icon, son "0", this url plus a backslash and the name, and an empty
		// description.
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");						
		String datetime = tempDate.format(new Date());
		return new String[]{
			UUID.randomUUID().toString(), this.DirId, name, user_id,
			datetime, user_id, datetime,
			"21", "true", "db-ft-folder-small", "0",this.getUrl()+"\\"+name,""
		};
	}
	
	/**
	 * @param user_id 当前登录用户ID
	 * @param name 创建的目录名称
	 */
	public SysDir CreateChild(Connection conPlat,String user_id,String name,String auth) {
		// Only direct children are checked, by exact name, and the Err is thrown before any row is
		// inserted.
		if(this.hasChild()){
			for(SysDir d:getChilds()){
				if(d.getDirName().equals(name))
					throw new Err(Err.OPERATION_ERROR,"操作失败，需要建立的目录已经存在");
			}				
		}				
		String []dirParams = createConfig(user_id, name);		
		// The insert runs before the duplicate-free tree is updated. The 14 entries are then
		// mapped to the 15-entry constructor order.
		conPlat.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,forder_type,allowdrag,iconcls,son,url,DIR_DESC) values (?,?,?,?,$str_date(?,115),?,$str_date(?,115),?,?,?,?,?,?)", dirParams);
		// The appended "5" is the fourteenth entry; toDirArray reads only positions 0 to 12.
		String[] authArr = new String[] {"5"};
		dirParams = Arr.contact(dirParams.clone(),authArr);
		SysDir son = new SysDir(conPlat,toDirArray(dirParams));
		son.setUrl(dirParams[11]);
		// addChild puts the new node first among the children and increments this node's son.
		return this.addChild(son);
	}
	/**
	 * dirParams must already hold the 13 insert values in column order. name is used only for the
	 * duplicate check; the stored name comes from dirParams[2].
	 */
	public SysDir CreateChild(Connection conPlat,String name,String []dirParams) {
		if(this.hasChild()){
			for(SysDir d:getChilds()){
				if(d.getDirName().equals(name))
					throw new Err(Err.OPERATION_ERROR,"操作失败，需要建立的目录已经存在");
			}				
		}				
		conPlat.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,forder_type,allowdrag,iconcls,son,url,DIR_DESC) values (?,?,?,?,$str_date(?,115),?,$str_date(?,115),?,?,?,?,?,?)", dirParams);
		String[] authArr = new String[] {"5"};
		dirParams = Arr.contact(dirParams,authArr);
		SysDir son = new SysDir(conPlat,toDirArray(dirParams));
		son.setUrl(dirParams[11]);
		return this.addChild(son);
	}

	/**
	 * Maps insert-order values to the constructor's 15 positions: id, this node's systemId,
	 * parent, name, empty linkTable, type from p[7], seq "0", son from p[10], hasAuth "true", icon
	 * from p[9], description from p[12], creator from p[3], create time from p[4], and empty order
	 * fields. p[7] and p[10] must parse as integers.
	 */
	private String[] toDirArray(String[] p) {
		return new String[]{
			p[0], this.systemId, p[1], p[2], "", p[7], "0", p[10],
			"true", p[9], p[12], p[3], p[4], "", ""
		};
	}

	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getLinkTable() {
		return linkTable;
	}

	public SysDir getParentDir() {
		return ParentDir;
	}

	public int getDirType() {
		return dirType;
	}

	public int getSeq() {
		return seq;
	}

	public SysDir getMate() {
		return mate;
	}

	public String getIconcls() {
		return iconcls;
	}

	public boolean isHasAuth() {
		return hasAuth;
	}
}
