/*
 * Virtual folder for one department, using the department id as its id and the parent department's
 * id as its parent. It caches itself in the owning user's FileConfig when constructed.
 */
package com.calveza.file;

import com.torletor.api.core.model.Dept;

public class OrgDept extends OrgRoot {
	private static final long serialVersionUID = 1L;
	public OrgDept(OrgRoot root, Dept d, String auth) {
		super(new String[] { d.getDeptId(), d.getParent().getDeptId(), d.getShortName(), root.getDirId(), "2008/08/18", root.getDirId(),
				"2008/08/18", null, "false", null, "12", getUrl(d), "", auth, ""});
		forderType = FolderType.PublishedItems;
		iconcls = forderType.getStyleSmall();
		userId = root.userId;
		deptId = d.getDeptId();
		readOnly = false;
		FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(userId);
		fileConf.cacheDir(this);
		allowdrag=false;
	}

	private static String getUrl(Dept d) {
		Dept[] depts = d.getParents();
		StringBuilder url = new StringBuilder();
		// Walks getParents from the last element down to index 1, so parents [P0,P1,P2] give
		// P2\P1\ before this department's name.
		for (int i = depts.length - 1; i > 0; i--) {
			url.append(depts[i].getShortName()).append("\\");
		}
		url.append(d.getShortName());
		return url.toString();
	}
}
