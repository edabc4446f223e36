/*
 * Reads the quality_dblink row for one link id into name, link name, url, user, password and
 * mapped-string fields. When no row matches, the fields keep their defaults: null, except password
 * and mapString, which are "". A query failure is rethrown as a RuntimeException carrying the link
 * id, unlike Quality's loaders, which print and continue.
 */
package com.drariria.workbench.quality;

import com.drariria.Connection;

public class QualityDBLink {
	private String id = null;
	private String Name = null;
	private String dbLinkName = null;
	private String url = null;
	private String user = null;
	private String password = "";
	private String mapString ="";
	public QualityDBLink(Connection conPlat,String linkId){
		String sql = "";
		try {
			
			sql = "select link_id, name,dblink_name, url, username, passwd,maped_string from quality_dblink  where link_id=?";
			// getRow yields one row by position in select order. The null check covers the
			// no-match case.
			String[] rs = conPlat.getRow(sql, new String[] { linkId });
			if(rs!=null){
				this.id=rs[0];
				this.Name=rs[1];
				this.dbLinkName=rs[2];
				this.url=rs[3];
				this.user=rs[4];
				this.password=rs[5];
				this.mapString=rs[6];
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to read quality_dblink for link id " + linkId, e);
		}
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}
	/**
	 * @return the dbLinkName
	 */
	public String getDbLinkName() {
		return dbLinkName;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @return the mapString
	 */
	public String getMapString() {
		return mapString;
	}
	
	

}
