/*
 * Holds the connection settings of one database link and turns its database type into driver
 * settings. An instance is filled in one of two ways: from the sys_database row whose dblink_name
 * matches, or from values a caller has already read. Both paths run the same type switch, which
 * picks a JDBC driver class or, for Oracle, a data source factory and type. getParams then packs
 * the non-null settings into a map under fixed keys for whoever opens the connection.
 */
package com.drariria.workbench.dblink;

import com.drariria.Connection;

import java.io.Serializable;
import java.util.HashMap;

public class DBLink implements Serializable{
	private static final long serialVersionUID = 6256718439219111072L;
	private String dbLinkId = null;
	private String logicName = null;
	private String linkName = null;
	private String linkType = null;
	/**
	 * Matched case-sensitively against Oracle, MySQL, SQLServer and PostgreSQL; any other value
	 * leaves eDriverFactory, eDriverType and driverClassName all null.
	 */
	private String DBType = null;
	private String url = null;
	private String userName = null;
	private String passwd = null;
	private String note = null;
	String eDriverFactory = null;
	String driverClassName = null;
	String eDriverType = null;
	/**
	 * Neither constructor sets this and getParams never includes it; it changes only through its
	 * setter.
	 */
	String eDriverPath = null;
	/**
	 * Looks up linkName, not the object id, in the platform schema. If no row matches, every field
	 * stays null, including linkName. Any exception, such as a null db_type reaching equals, is
	 * printed and leaves the object partly filled instead of reaching the caller.
	 */
	public DBLink(Connection conPlat,String linkName){
		try{
			String[] rs = conPlat.getRow("select object_id," +
					"logic_name," +
					"link_type," +
					"db_type," +
					"url," +
					"username," +
					"passwd," +
					"note" +
					" from $[plat].sys_database " +
					" where dblink_name=?",new String[]{"" + linkName});
			if(rs != null){
				 this.dbLinkId = rs[0];
				 this.logicName = rs[1];
				 // Taken from the argument because the query does not select the dblink_name
				 // column.
				 this.linkName = linkName;
				 this.linkType = rs[2]; 	 
				 this.DBType = rs[3]; 	 
				 this.url = rs[4]; 	 
				 this.userName = rs[5]; 	 
				 this.passwd = rs[6]; 	 
				 this.note = rs[7]; 	 
				 // Oracle is configured through a data source factory and type, the others through
				 // a plain driver class, so at most one of these two shapes is filled.
				 if(DBType.equals("Oracle")){
					 this.eDriverFactory = "oracle.jdbc.pool.OracleDataSourceFactory";
					 this.eDriverType = "oracle.jdbc.pool.OracleDataSource";
				 }else if(DBType.equals("MySQL")){
					 this.driverClassName = "com.mysql.jdbc.Driver";
				 }else if(DBType.equals("SQLServer")){
					 this.driverClassName = "net.sourceforge.jtds.jdbc.Driver";
				 }else if(DBType.equals("PostgreSQL")){
					 this.driverClassName = "org.postgresql.Driver";
				 }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Takes values already read from sys_database, as loadDBLink does. Unlike the lookup
	 * constructor there is no try block, so a null DBType throws NullPointerException to the
	 * caller.
	 */
	public DBLink(String dbLinkId,
			 String logicName,
			 String linkName,
			 String linkType,
			 String DBType,
			 String url,
			 String userName,
			 String passwd,
			 String note){
		this.dbLinkId = dbLinkId;
		this.logicName = logicName;
		this.linkName = linkName;
		this.linkType = linkType; 	 
		this.DBType = DBType; 	 
		this.url = url; 	 
		this.userName = userName; 	 
		this.passwd = passwd; 	 
		this.note = note;
		if(this.DBType.equals("Oracle")){
			 this.eDriverFactory = "oracle.jdbc.pool.OracleDataSourceFactory";
			 this.eDriverType = "oracle.jdbc.pool.OracleDataSource";
		 }else if(this.DBType.equals("MySQL")){
			 this.driverClassName = "com.mysql.jdbc.Driver";
		 }else if(this.DBType.equals("SQLServer")){
			 this.driverClassName = "net.sourceforge.jtds.jdbc.Driver";
		 }else if(this.DBType.equals("PostgreSQL")){
			 this.driverClassName = "org.postgresql.Driver";
		 }
	}
	/**
	 * Builds a fresh map on every call and leaves out null fields, so consumers can test for a
	 * key's presence. Example: a MySQL link with url, user and password gives driverClassName,
	 * eSimpleType, url, userName and passWord, but no eDriverFactory or eDriverType. An Oracle
	 * link gives the two eDriver keys and no driverClassName.
	 */
	public HashMap<String,String> getParams(){
		HashMap<String,String> params = new HashMap<String,String>();
		if(this.eDriverFactory!=null)
			params.put("eDriverFactory", eDriverFactory);
		if(this.eDriverType!=null)
			params.put("eDriverType", eDriverType);
		if(this.driverClassName!=null)
			params.put("driverClassName", driverClassName);
		if(this.DBType!=null)
			params.put("eSimpleType", DBType);
		if(this.url!=null)
			params.put("url", url);
		if(this.userName!=null)
			params.put("userName", userName);
		if(this.passwd!=null)
			params.put("passWord", passwd);
		return params;
	}
	public String geteDriverFactory() {
		return eDriverFactory;
	}
	public void seteDriverFactory(String eDriverFactory) {
		this.eDriverFactory = eDriverFactory;
	}
	public String getDriverClassName() {
		return driverClassName;
	}
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}
	public String geteDriverType() {
		return eDriverType;
	}
	public void seteDriverType(String eDriverType) {
		this.eDriverType = eDriverType;
	}
	public String geteDriverPath() {
		return eDriverPath;
	}
	public void seteDriverPath(String eDriverPath) {
		this.eDriverPath = eDriverPath;
	}
	public String getDbLinkId() {
		return dbLinkId;
	}
	public void setDbLinkId(String dbLinkId) {
		this.dbLinkId = dbLinkId;
	}
	public String getLogicName() {
		return logicName;
	}
	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getLinkType() {
		return linkType;
	}
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	public String getDBType() {
		return DBType;
	}
	/**
	 * Changing the type here does not recompute the driver fields, which only the constructors
	 * derive; set those explicitly along with the type.
	 */
	public void setDBType(String type) {
		DBType = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
}
