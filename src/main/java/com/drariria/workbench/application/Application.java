/*
 * Holds one application's definition, read once from the platform table application_base by object
 * id in the constructor and then exposed through getters only.
 */
package com.drariria.workbench.application;

import com.drariria.Connection;

import java.io.Serializable;

public class Application implements Serializable {

	private static final long serialVersionUID = 861470628051010985L;
	private String physicalName = null;
	private String logicName = null;
	private String databaseLink = null;
	private String targetLink = null;
	private String note = null;
	private String tabFolder = null;

	/**
	 * 从平台库中获取对应的应用信息
	 * 
	 * @param conPlat
	 * @param objectID
	 */
	public Application(Connection conPlat, String objectID) {

		// Any exception is printed, not rethrown, and every field not yet assigned stays null, so
		// callers must expect getters to return null.
		try {
			// 由应用标识读取应用定义
			String[] rs = conPlat
					.getRow("select a.applogic_name,a.appphy_name,a.database_link,a.target_link,tab_forder,a.note from $[plat].application_base a where  a.object_id=?",
							new String[] { String.valueOf(objectID) });

			// Indexes follow the select list: the logical name comes first and the physical name
			// second.
			this.logicName = rs[0];
			this.physicalName = rs[1];
			this.databaseLink = rs[2];
			this.targetLink = rs[3];
			this.tabFolder = rs[4];
			this.note = rs[5];
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public String getPhyName() {
		return this.physicalName;
	}

	public String getLogicName() {
		return this.logicName;
	}

	public String getDatabaseLink() {
		return this.databaseLink;
	}

	public String getTargetLink() {
		return this.targetLink;
	}

	public String getTabFolder() {
		return this.tabFolder;
	}

	public String getNote() {
		return this.note;
	}
}
