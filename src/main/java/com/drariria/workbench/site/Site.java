/*
 * Holds one site's base settings, read as a single row that joins the site table to its object row
 * by object id. The columns are copied into fields by position and are afterwards only read
 * through getters.
 */
package com.drariria.workbench.site;

import com.drariria.Connection;

import java.io.Serializable;

public class Site implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final String SQL_BASE = "select a.logicname,a.name,b.parent_id,a.is_default,a.google_analytics,a.key_words,a.note from $[plat].site_base a,$[plat].object_base b where a.object_id=b.object_id  and  a.object_id=?";

	
	private String objectId;
	private String name;
	private String logicName;

	private String googleAnalytics;
	private boolean isDefault;
	private String keyWords;
	private String note;
	
	public Site(Connection con, String siteId) {
		this(siteId, con.getRow(SQL_BASE, new String[] {siteId+""}));
	}
	
	/**
	 * Columns are read by position in the SQL_BASE order: 0 logicname, 1 name, 3 is_default, 4
	 * google_analytics, 5 key_words, 6 note; column 2, the parent id, is not kept.
	 */
	public Site(String siteId, String[] siteBaseArray) {
		objectId = siteId;
		logicName =siteBaseArray[0];
		name = siteBaseArray[1];
		// Only the exact text "true" sets the flag, so values such as "TRUE" or "1" leave it
		// false.
		isDefault = siteBaseArray[3].equals("true");
		googleAnalytics =siteBaseArray[4];
		keyWords = siteBaseArray[5];
		note = siteBaseArray[6];
	}
	

	
	public String getObjectId() {
		return objectId;
	}

	public String getName() {
		return name;
	}
	
	public String getLogicName() {
		return logicName;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getGoogleAnalytics() {
		return googleAnalytics;
	}
	public String getKeyWords() {
		return keyWords;
	}
	
	public String getNote() {
		return note;
	}
}
