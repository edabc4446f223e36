/*
 * Creates, checks and drops a database account with its own database or schema on SQL Server,
 * Oracle or MySQL, using the connection settings given at construction. Each operation opens its
 * own JDBC connection through getConnection, which uses the explicit url if one was supplied and
 * otherwise builds one in getConfig from host, port and ssid. exist connects as the stored user,
 * while create and delete connect with separate root credentials and then run vendor-specific
 * statements built from the stored user name and password. The user name also serves as the
 * database or schema name.
 */
package com.drariria.database;

import com.drariria.Err;
import com.evdedex.EasyConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class  PersistSchema  {
	/**
	 * Compared against EasyConnection constants to choose the URL format and the statements; a
	 * value matching no case makes create and delete run nothing and getConfig return a config
	 * whose fields are all null.
	 */
	private int DBMSType =  0;
	private String shortName = "";

	private String ipAddress = "";
	private int portNumber = 0;
	private String ssid = "";
	private String userName = "";
	private String password = "";
	/**
	 * When non-null, getConnection uses this URL as given and never calls getConfig; only the
	 * second constructor sets it.
	 */
	private String url = null;

	/**
	 *
	 * @param type int
	 * @param name String
	 * @param ipAddress String
	 * @param portNumber int
	 * @param ssid String
	 * @param userName String
	 * @param password String
	 */
	public PersistSchema(int type,String name,String ipAddress,int portNumber, String ssid,String userName,String password ) {
		this.DBMSType = type;
		this.shortName = name;

		this.ipAddress = ipAddress;
		this.portNumber = portNumber;
		this.ssid = ssid;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Host, port and ssid keep their empty or zero defaults here, so this form depends entirely on
	 * url.
	 */
	public PersistSchema(int type,String name,String url,String userName,String password ) {
		this.DBMSType = type;
		this.shortName = name;
		this.url = url;
		this.userName = userName;
		this.password = password;
	}
	/**
	 * getConnection returns null on any failure, so false covers wrong credentials, an unreachable
	 * server and a missing database alike.
	 */
	public boolean exist(){
		boolean exist = false;
		Connection con = getConnection(this.userName, this.password);
		exist = con!=null;
		if(exist){
			closeConnection(con);
		}
		return exist;
	}

	/**
	 * Uses the supplied root credentials rather than the stored user; if no connection can be
	 * made, Err is thrown before any statement runs.
	 */
	public void create(String rootName,String rootPassword) {
		Connection con = getConnection(rootName, rootPassword);
		if (con == null){
			throw new Err(Err.CODE_ERROR, "无法连接数据库");
		}
		create(con);
		closeConnection(con);

	}

	/**
	 *
	 * @param con Connection
	 */
	public void create(Connection con) {
		// Statements run one after another and stop at the first failure, so earlier statements of
		// the same case stay applied; PostgreSQL and other types have no case and return without
		// running anything.
		try {

			Statement stat = con.createStatement();
			String sql = "";
			switch (DBMSType) {
			case EasyConnection.SQLSERVER:
				sql = new StringBuilder().append("CREATE DATABASE ").append(this.userName).toString();
				stat.executeUpdate(sql);
				sql = new StringBuilder().append( "sp_addlogin '").
						append(this.userName).append("', '").append(this.password).append("'").toString();
				stat.executeUpdate(sql);

				break;
			case EasyConnection.ORACLE:

				sql = new StringBuilder().append("create user ").append(this.userName).append( "  profile default identified by ").append(this.password).append(" default tablespace users temporary tablespace temp account unlock").toString();
				stat.executeUpdate(sql);
				sql = new StringBuilder().append("\tgrant resource,connect to ").append(this.userName).toString();
				stat.executeUpdate(sql);

				break;
			case EasyConnection.MYSQL:
				sql = new StringBuilder().append("create schema  ").append(" ").append(this.userName).append(" default character set utf8 collate utf8_general_ci").toString();
				stat.executeUpdate(sql);
				sql = new StringBuilder().append("create user '").append(this.userName).append("' identified by '").append(this.password).append("'").toString();
				stat.executeUpdate(sql);
				// The grant covers every schema (*.*), not only the one just created.
				sql = new StringBuilder().append("grant all privileges on *.* to '").append(this.userName).append("'").toString();
				stat.executeUpdate(sql);
				stat.executeUpdate("commit");
				break;
			}

		}
		catch (Exception e) {
			// Any exception, SQLException included, is wrapped in Err with its message placed into
			// {0}.
			throw new Err( Err.CODE_ERROR, "无法创建schema,原因是:{0}", new String[]{e.getMessage()}, e, "");
		}

	}

	/**
	 *
	 * @param rootName String
	 * @param rootPassword String
	 */
	public void delete(String rootName,String rootPassword) {
		Connection con = getConnection(rootName,rootPassword);
		if (con == null){
			throw new Err(Err.CODE_ERROR, "无法连接数据库");
		}
		delete(con);
		closeConnection(con);

	}

	/**
	 *
	 * @param con Connection
	 */
	public boolean  delete(Connection con) {
		try {
			Statement stat = con.createStatement();
			String sql = "";
			switch (DBMSType) {
			case EasyConnection.SQLSERVER:
				sql = new StringBuilder().append("sp_droplogin '").append(this.userName).append("'").toString();
				stat.executeUpdate(sql);
				sql = new StringBuilder().append("DROP DATABASE ").append(this.userName).toString();
				stat.executeUpdate(sql);
				break;
			case EasyConnection.ORACLE:
				sql = new StringBuilder().append("drop user ").append(this.userName).toString();
				stat.executeUpdate(sql);
				break;
			case EasyConnection.MYSQL:
				sql = new StringBuilder().append("DROP USER '").append(this.userName).append("'").toString();
				stat.executeUpdate(sql);
				sql = new StringBuilder().append("DROP SCHEMA   ").append(this.userName).toString();
				stat.executeUpdate(sql);
				stat.executeUpdate("commit");
				break;
			}
			// true is returned whenever the switch completes, including for types with no case;
			// failures surface only as Err.
			return true;
		}
		catch (Exception e) {
			throw new Err( Err.CODE_ERROR, "无法删除schema,原因是:{0}", new String[]{e.getMessage()}, e, "");
		}

	}

	/**
	 *
	 * @param userName 用户名
	 * @param password 密码
	 * @return Connection
	 */
	public Connection getConnection(String userName,String password) {

		// Any exception while building the URL or connecting yields null instead of propagating,
		// which exist, create and delete test for.
		try {
			String url = this.url;
			if(url==null){
				DBMSConfig config = getConfig();
				url = config.url;
			}
			return DriverManager.getConnection(url, userName, password);
		}
		catch (Exception e) {

			return null;
		}
	}

	DBMSConfig getConfig(){
		DBMSConfig config = new DBMSConfig();

		switch (this.DBMSType) {
		case EasyConnection.SQLSERVER:
			config.driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			// For SQL Server, defaultUrl names the fixed database pubs where url puts ssid.
			config.defaultUrl = new StringBuilder().append("jdbc:").
					append("microsoft:").
					append("sqlserver://").
					append(this.ipAddress).
					append(":").
					append(this.portNumber).
					append(";pubs;selectMethod=cursor;").toString();

			config.url = new StringBuilder().append("jdbc:").
					append("microsoft:").
					append("sqlserver://").
					append(this.ipAddress).
					append(":").
					append(this.portNumber).
					append(";").
					append(this.ssid).
					append(";selectMethod=cursor;").toString();
			break;
		case EasyConnection.ORACLE:
			config.driver = "oracle.jdbc.config.driver.OracleDriver";
			config.url = new StringBuilder().append("jdbc:oracle:thin:@").
					append(this.ipAddress).append(":").
					append(this.portNumber).append(":").
					append(this.ssid).toString();
			config.defaultUrl = new StringBuilder().append("jdbc:oracle:thin:@").
					append(this.ipAddress).append(":").
					append(this.portNumber).append(":").
					append(this.ssid).toString();
			break;
		case EasyConnection.MYSQL:
			config.driver = "com.mysql.jdbc.Driver";
			config.url    = new StringBuilder().append("jdbc:mysql://").
					append(this.ipAddress).append(":").
					append(this.portNumber).append("/").
					append(this.ssid).toString();
			config.defaultUrl = new StringBuilder().append("jdbc:mysql://").
					append(this.ipAddress).append(":").
					append(this.portNumber).append("/").toString();
			break;
		case EasyConnection.POSTGRESQL:
			config.driver = "org.postgresql.Driver";
			config.url    = new StringBuilder().append("jdbc:postgresql://").
					append(this.ipAddress).append(":").
					append(this.portNumber).append("/").
					append(this.ssid).toString();
			config.defaultUrl = new StringBuilder().append("jdbc:postgresql://").
					append(this.ipAddress).append(":").
					append(this.portNumber).append("/postgres").toString();
			break;
		}

		return config;
	}

	/**
	 * Non-static, so each instance belongs to a PersistSchema; getConfig fills all three fields
	 * and getConnection reads only url.
	 */
	class DBMSConfig {
		public String driver;
		public String url;
		public String defaultUrl;
	}

	/**
	 * An SQLException from close is ignored, so this method never throws it.
	 */
	void closeConnection(Connection con){
		try{
			con.close();
		}
		catch(SQLException e){

		}
	}

	public String getShortName() {
		return shortName;
	}
}
