/*
 * Implements a master-detail input form made of one master input (main) and an array of sub inputs
 * (sub), and passes each operation to both. delete, initialize and localize call main first and
 * then each sub in array order. getData and getDefault hand off to LinkGet, and save and update
 * hand off to LinkSave; both are built over the same main and sub. upload and getAttach find the
 * folder for the first sub whose sameLevel is "attach" by looking up its directory in the system
 * tree, then store or list files through FileListFactory. Every loop reads sub.length, so main and
 * sub must be assigned before any of these calls.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysDir;
import com.drariria.workbench.system.SysFactory;
import com.evdedex.EFile;
import com.calveza.file.FileList;
import com.calveza.file.FileListFactory;

import java.util.HashMap;
import java.util.UUID;

public abstract class AbstractLinkInput implements LinkInput, HelpTemplateGeneration{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Sub inputs, handled in array order by every loop; getSubInput(String) returns the first one
	 * whose table id matches.
	 */
	public SubInput[] sub = null;
	public AbstractInput main = null;				//主表信息
	/**
	 * Replaced by the constructor argument.
	 */
	protected String objectId = "0";
	protected String lname;
	protected String title;					//表示界面的表头信息
	@Override
	public void delete(Param param) throws Err {
		HashMap<Integer,String> mainPmk = new HashMap<Integer,String>();
		String data = param.getString("data");
		String[] datas = data.split(NavgatorHandler.dataIdSeprator);
		int j = 0;
		for (InputColumn ic : getColumns()) {
			if (ic.isPrimaryKey()) {
				mainPmk.put(ic.getId(),datas[j]);
				j = j + 1;
			}
		}
		// Put into param before any delete call so that main and every sub read the same key map.
		param.put("mainPmk",mainPmk);
		main.delete(param);
		for (int i = 0;i<sub.length;i++){
			sub[i].delete(param);
		}
	}
	/** @JFunction getData-获取信息 */
	public JSONPart getData(Param param) throws Err {
		LinkGet linkGet = new LinkGet(main,sub);
		// Always starts from an empty result object, while getDefault keeps a result that is
		// already in param.
		param.put("result", new JSONObject());
		return linkGet.getData(param);
	}
	/** @JFunction getDefault-获取默认数据 */
	public JSONPart getDefault(Param param) throws Err {
		LinkGet linkGet = new LinkGet(main,sub);
		if(!param.containsKey("result")){
			param.put("result", new JSONObject());
		}
		return linkGet.getDefault(param,main.getColumns());
	}
	
	
	/** @JFunction getModel-获取显示信息 */
	public JSONPart getModel(Param param) throws Err {
		// Adds a "subModel" array with one model per sub, each carrying that sub's defaults under
		// "subDefault". If building them throws, the error is printed and the master model is
		// returned without that array.
		JSONPart mainPart = main.getModel(param);
		JSONArray itemArray = new JSONArray();
		try {
			for (int i = 0;i<sub.length;i++){
				JSONObject modelJSON = sub[i].getModel(param).toJSONObject();
				modelJSON.put("subDefault", sub[i].getDefault(param).toJSONObject());
				itemArray.put(modelJSON);
			}
			JSONObject modelAllJSON = new JSONObject();
			modelAllJSON.put("subModel", itemArray);
			
			mainPart.join(new JSONPart(modelAllJSON.toString()));
			return mainPart;
		} catch(Exception e){
			e.printStackTrace();
		}
		return mainPart;
	}
	
	public void save(Param param) throws Err {
		LinkSave linkSave = new LinkSave(param,main,sub);
		linkSave.save(param);
	}
	/** @JFunction update-修改信息 */
	public void update(Param param) throws Err {
		LinkSave linkSave = new LinkSave(param,main,sub);
		linkSave.update(param);
	}
	
	/** @JFunction upload-上传成功 */
	public JSONPart upload(Param param) throws Err {
		String userId = param.getString("userId");
		JSONPart jp = new JSONPart();
		String pageType = param.getStr("pageType");				//判断当前的界面状态：“查看”或“新增”
		
		Connection conUtils = param.getConnection("utils");
		try {
		// For a page in the "new" state the file is filed under the objectId folder with an empty
		// dataId; otherwise the attach sub decides the folder.
		String objectId = param.getString("objectId","-1");
		EFile uf = param.getEFile("file-upload");
		String dataId;
		String folderId;
			String fileName = uf.getAttribute("file-name");  
		    String fileId = UUID.randomUUID().toString();
		    // Keeps only the text after the last backslash, so "C:\docs\a.txt" becomes "a.txt"; a
		    // name without a backslash gives lastIndexOf -1 and stays whole.
		    fileName = fileName.substring(fileName.lastIndexOf("\\")+1, fileName.length());
		    String fileType = uf.getAttribute("content-type");
		    String fileSize = (int) uf.length()+"";
		    
		    folderId = objectId;
		    dataId = "";
		    
		    Connection conPlat = param.getConnection("plat");
		    String catId1 = "";
		    String catId2 = "";
		    // upTo(0) gives the top-level object, whose id selects the Sys holding the directory
		    // tree.
		    String sysId = ObjectManager.getObject(objectId).upTo(0).getId();
			Sys sys = SysFactory.getInstance().getSys(conPlat, sysId);
			SysDir sysRoot = sys.getRootDir();
			// Cache key for the file list: the folder, followed by category ids when the directory
			// has type 3.
			String key = folderId;
			for (int i = 0;i<sub.length;i++){
				if (sub[i].sameLevel.equals("attach")){
					String dirId = sub[i].getDirId();
					SysDir sysDir = sysRoot.getChildById(dirId);
					SysDir parentDir = sysDir.getParentDir();
					if (!pageType.equals("new")){
						if (sysDir.getDirType() == 3) {
							folderId = param.getStr("exportData");
						} else {
							folderId = param.getStr("dataId");
						}
						dataId = param.getStr("dataId");
						key = folderId;
					}
					// Parent and child both of type 3 set catId1=parent and catId2=child, so
					// folder "F" gives key "F;P;D". A child of type 3 alone sets catId1 only and
					// gives "F;D".
					if (sysDir.getDirType() == 3) {
						if (parentDir.getDirType() == 3){
							catId1 = parentDir.getDirId();
							catId2 = sysDir.getDirId();
							key = key + ";" + catId1 + ";" + catId2;
						} else {
							catId1 = sysDir.getDirId();
							key = key + ";" + catId1;
						}
					}
					break;
				}
			}
			

			FileListFactory fileListFactory = FileListFactory.getInstance();
			fileListFactory.getFileManager().insertFile(fileId, folderId, fileName, fileType, fileSize,uf,userId, catId1, catId2, dataId);
			// Drops the cached list under the same key that getAttach builds, so the next read
			// sees the new file.
			fileListFactory.remove(key);
		} finally {
			// The utils connection is closed even when the insert throws.
			conUtils.close();
		}
		jp.join("success", true);
		return jp;
	}
	/** @JFunction getAttach-获取附件信息 */
	public JSONPart getAttach(Param param) throws Err {
		String objectId = param.getString("objectId","-1");
		String  dataId;
		String folderId = objectId;
		String pageType = param.getStr("pageType");				//判断当前的界面状态：“查看”或“新增”
		Connection conPlat = param.getConnection("plat");
		String sysId =ObjectManager.getObject(objectId).upTo(0).getId();
		Sys sys = SysFactory.getInstance().getSys(conPlat, sysId);
		SysDir sysRoot = sys.getRootDir();
		
		FileListFactory fileListFactory = FileListFactory.getInstance();
		JSONArray rowsJSONArray = new JSONArray();
		if (pageType.equals("new")) {
			FileList fileList = fileListFactory.getFileList(folderId);
			JSONArray fullViewArray = fileList.getViewJSON(rowsJSONArray);
			return new JSONPart("data",fullViewArray.toString());
		} else {
			dataId = param.getStr("dataId");
		}
		for (int i = 0;i<sub.length;i++){
			if (sub[i].sameLevel.equals("attach")){
				String dirId = sub[i].getDirId();
				SysDir sysDir = sysRoot.getChildById(dirId);
				SysDir parentDir = sysDir.getParentDir();
				if (sysDir.getDirType() == 3) {
					folderId = param.getStr("exportData");
					if (parentDir.getDirType() == 3){
						folderId = folderId + ";" + parentDir.getDirId() + ";" + sysDir.getDirId();
					} else {
						folderId = folderId + ";" + sysDir.getDirId();
					}
				} else {
					folderId = param.getStr("dataId");
				}
				break;
			}
		}
		FileList fileList = fileListFactory.getFileList(folderId);
		JSONArray fullViewArray = fileList.getViewJSON(dataId,rowsJSONArray);
		return new JSONPart("data",fullViewArray.toString());
	}
	
	/**返回objectId*/
	public String getObjectId(){
		return objectId;
	}
	
	@Override
	public String getLocalLink() {
		return main.getLocalLink();
	}
	protected String getLname(){
		return lname;
	}
	protected String getTitle() {
		return title;
	}
	public SubInput[] getSubInput(){
		return sub;
	}
	/**
	 * Returns null when no sub has the given table id.
	 */
	public SubInput getSubInput(String tabId) {
		SubInput tempSub = null;
		for (int i = 0;i<sub.length;i++){
			if (sub[i].getTableId().equals(tabId)){
				tempSub = sub[i];
				break;
			}
		}
		return tempSub;
	}
	@Override
	public void initialize(Param param) throws Err{
		main.initialize(param);
		for (int i = 0;i<sub.length;i++){
			sub[i].initialize(param);
		}
	}
	protected AbstractLinkInput(String objectId) throws Err{
		this.objectId = objectId;
	}
	public InputColumn[] getColumns(){
		return main.getColumns();
	}
	
	public AbstractInput getMasterInput(){
		return  main;
	}
	/**
	 * Joins program-level translations for objectId with those of the master and then each sub.
	 */
	public JSONPart localize(Param param, Translator t, JSONPart json){
		JSONPart p = CoreUtils.programLocalize(objectId, t, true, json);
		p.join(getMasterInput().localize(param, t, json));
		for (int i = 0; i < getSubInput().length; i++) {
			p.join(getSubInput()[i].localize(param, t, json));
		}
		return p;		
	}
	
	/**
	 * Evicts the cached instance for objectId from CustomizeFactory.
	 */
	public void destroy(Param param){
		CustomizeFactory.removeFromCache(objectId);
	}
	@Override
	public String generateHelpTemplate(Param param) {
		HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("按钮功能", htg.createButtonChapter(conPlat));
		htg.addChapter(main.getLname()+"字段定义", htg.createInputChapter(conPlat));
		for(int i=0;i<sub.length;i++){
			String[][] inputs = conPlat.get("select title,tab_id,tabitem_id,min_length,max_length,annotation,readonly_flag from $[plat].ctrl_input where object_id=? and tab_id=? and hide_flag='false' order by row_index", 
					new String[]{objectId,sub[i].getTableId()});
			htg.addChapter(sub[i].getTitle()+"字段定义", htg.createInputBlock(conPlat, inputs));
		}
		return htg.buildTemplate();
	}
}
