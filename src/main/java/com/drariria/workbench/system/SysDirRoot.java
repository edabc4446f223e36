/*
 * A synthetic root whose dir id and system id are both the system id, so top-level rows attach to
 * it.
 */
package com.drariria.workbench.system;

import com.drariria.Connection;

/**
 * 文件系统的根目录 
 */
public class SysDirRoot extends SysDir {
	
	private static final long serialVersionUID = 1L;

	public SysDirRoot(Connection conPlat,String systemId,String userId) {
		super(conPlat, new String[]{systemId, systemId, "", "文件目录", "", "0", "0", "0", "false", "", "", userId, "2008/08/08", "", ""});
	}
	
	
	@Override
	public boolean isRoot(){
		return true;
	}
}
