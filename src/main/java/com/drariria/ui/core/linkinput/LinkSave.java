/*
 * Extends InputSave so that saving the master record also saves its detail rows. execute runs the
 * master save first, then collects the master keys into mainPmk and a joined dataId. On update,
 * every sub's rows are deleted before they are saved again. "attach" subs are not saved; on
 * insert, files uploaded under the objectId folder are rebound to the new dataId and folder.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputSave;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysDir;
import com.drariria.workbench.system.SysFactory;
import com.calveza.file.FileListFactory;

import java.util.HashMap;

public class LinkSave extends InputSave {
	protected SubInput[] sub = null;
	public LinkSave(Param param,AbstractInput input,SubInput[] sub){
		super(input,param);
		this.sub = sub;
	}
	public void execute(Param param) throws Err {
		super.execute(param);
		HashMap<Integer, String> mainPmk = new HashMap<Integer,String>();	//提前存好主键信息
		String dataId = "";
		//获取主表主键信息
		for (InputColumn ic : input.getColumns(this)) {
			if (ic.isPrimaryKey()) {
				if (isInsert) {
					dataId = dataId + NavgatorHandler.dataIdSeprator + result.get(ic.getPname()).toString()  ;
					mainPmk.put(ic.getId(),result.get(ic.getPname()).toString());
				} else {
					dataId = dataId + NavgatorHandler.dataIdSeprator + param.get(ic.getPname()).toString()  ;
					mainPmk.put(ic.getId(),param.get(ic.getPname()).toString());
				}
			}
		}
		// Drops the leading separator, so keys "1" and "2" give "1", separator, "2".
		dataId = dataId.substring(NavgatorHandler.dataIdSeprator.length());
		param.put("mainPmk",mainPmk);
		//execute subtable save or update
		if (!isInsert) {
			for (int i = 0;i<sub.length;i++){
				sub[i].delete(param);
			}
		}
		for (int i = 0;i<sub.length;i++){
			if (sub[i].sameLevel.equals("attach")){
				if (isInsert) {
					Connection conPlat = param.getConnection("plat");
					String sysId = ObjectManager.getObject(input.getObjectId()).upTo(0).getId();
					Sys sys = SysFactory.getInstance().getSys(conPlat, sysId);
					SysDir sysRoot = sys.getRootDir();
					String folderId = dataId;
					String objectId = param.getString("objectId","-1");
					FileListFactory fileListFactory = FileListFactory.getInstance();
					// Files uploaded before the record existed carry folder objectId and no
					// dataId. They get the new dataId here, and their folder becomes dataId, or
					// exportData for type-3 directories.
					fileListFactory.getFileManager().updateDataId(objectId, dataId);
					String dirId = sub[i].getDirId();
					SysDir sysDir = sysRoot.getChildById(dirId);
					if (sysDir.getDirType() == 3) {
						folderId = param.getStr("exportData");
					}
					fileListFactory.getFileManager().updateFolder(objectId, folderId);
					fileListFactory.remove(objectId);
				}
			} else {
				sub[i].save(param);
			}
		}
		// Removed so that later calls on the same param do not see this record's keys.
		param.remove("mainPmk");
	}
}
