/*
 * Combines a list component and an input component into one object that serves a grid whose rows
 * are edited in place. setListInput supplies both parts. initialize then builds the row-editor
 * model from the input through ModelRowEdit and stores it. getModel later merges that stored model
 * with the list's model and the input's defaults. Reads, paging, auth and deletes go to the list,
 * while saves and updates are sent row by row to the input from a JSON array posted under "save".
 */
package com.drariria.ui.core.listinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.AbstractModel;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;

import java.util.HashMap;

public class AbstractListInput implements ListInput,HelpTemplateGeneration {
	private static final long serialVersionUID = 1L;
	/**
	 * Both are set together by setListInput; the data, model and save methods dereference them, so
	 * it must run before those calls.
	 */
	protected AbstractList list = null;
	protected AbstractInput input = null;
	protected String objectId = "0";
	/**
	 * Stays "0" unless a subclass assigns it.
	 */
	protected String tableId = "0";
	protected String dbLink = null;
	
	/**
	 * Filled by initialize and merged first by getModel, so initialize must run before getModel.
	 */
	protected JSONPart model=null;

	protected AbstractListInput(String objectId) throws Err{
		this.objectId = objectId;
	}

	public void initialize(Param param) throws Err {
		// Reads the input field, so setListInput must come first; the editor model is built over
		// the connection named "plat".
		AbstractModel pm = new ModelRowEdit(input, param
				.getConnection("plat"));
		// The editor array's JSON text goes under "inputEditors", and the library string under
		// "imports".
		JSONPart model = new JSONPart("inputEditors", pm.getModel(param)
				.toString());
		model.join("imports", pm.getLibString());
		this.model=model;
	}

	public void setListInput(AbstractList list,AbstractInput input){
		this.list=list;
		this.input=input;
	}
	public AbstractInput getInput() {
		return input;
	}

	public AbstractList getList() {
		return list;
	}

	public void fixPaging(Param param) {
		list.fixPaging(param);
	}

	public JSONPart getData(Param param) throws Err{
		JSONPart jp=list.getData(param);
		// In "puredata" mode only the list data is returned; ListInputActor prints that without
		// its first and last characters.
		if (!param.getStr("DataPartMode").equals("puredata")) {
			jp.join("defaultValue", getDefault(param));
		}
		return jp;
	}
	public JSONPart getDefault(Param param) throws Err {
		return input.getDefault(param);
	}
	/**
	 * Order of merging is stored editor model, then the list's model, then the input's defaults
	 * under "defaultValue".
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = new JSONPart();
		model.join(this.model);
		model.join(list.getModel(param));
		model.join("defaultValue", getDefault(param));
		return model;
	}
	public String getObjectId() {
		return objectId;
	}

	public String getLocalLink() {
		return input.getLocalLink();
	}


	public String getTableId() {
		return tableId;
	}

	public void saveAndUpdate(Param param) throws Err{
		try {
			// Without a "save" entry nothing is stored.
			if(param.have("save")){
				//是保存且多条记录
					JSONArray jarr=new JSONArray(param.getString("save"));
					// Each row is handed to the input through "jsonValue", with "saveJson" set to
					// true.
					param.set("saveJson", true);
					JSONObject js = null;
					String dataId = null;
					for (int i = 0; i < jarr.length(); i++) {
						js = jarr.getJSONObject(i);
						param.set("jsonValue", js);
						// An empty "pmk" means a new row and calls save; otherwise it becomes
						// "dataId" and the row is updated. For example, [{"pmk":""},{"pmk":"17"}]
						// inserts the first row and updates record 17. A row without "pmk" throws
						// JSONException, which is rethrown as Err.
						dataId = js.getString("pmk");
						if (dataId.equals("")) {
							input.save(param);
						} else {
							param.set("dataId", dataId);
							input.update(param);
						}
					}
					return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw Err.parse(e);
		} 
	}
	/**
	 * save and update both route to saveAndUpdate, so the row's "pmk" alone picks insert or
	 * update.
	 */
	public void save(Param param) throws Err{
		saveAndUpdate(param);
	}
	public void update(Param param) throws Err {
		saveAndUpdate(param);
	}
	public void delete(Param param) throws Err{
		list.delete(param);
	}
	public JSONPart upload(Param param) throws Err{
		return new JSONPart();
	}
	public JSONPart getAttach(Param param) throws Err{
		return new JSONPart();
	}
	public void authIt(Param param) throws Err {
		list.authIt(param);
	}
	/**
	 * Batch update goes to the list's batch update.
	 */
	public void batchupdate(Param param) throws Err{
		list.batchupdate(param);
	}
	public void changeGroup(Param param) throws Err {}
	/**
	 * Returns the input's data for one record, with the requested "dataId" echoed back as
	 * "pkString".
	 */
	public JSONPart getRow(Param param) throws Err{
		JSONPart jp=input.getData(param);
		jp.join("pkString", param.getString("dataId"));
		return jp;
	}

	public ListColumn[] getColumns() {
		return list.getColumns();
	}
	
	@Override
	public JSONPart localize(Param param,Translator t,JSONPart json){
		// Program-level translations for objectId come first; then the list's and the input's are
		// merged in.
		JSONPart p=CoreUtils.programLocalize(objectId, t, true, json);
		p.join(getList().localize(param,t,json));
		p.join(getInput().localize(param,t,json));
		return p;
	}
	@Override
	public String generateHelpTemplate(Param param){
		// Three chapters are read over the "plat" connection: function buttons, interface
		// definition and field definition.
		HelpTemplateGenerator htg=new HelpTemplateGenerator(objectId);
		Connection conPlat=param.getConnection("plat");
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义", htg.createListChapter(conPlat));
		htg.addChapter("域定义", htg.createInputChapter(conPlat));
		return htg.buildTemplate();
	}
	@Override
	public void destroy(Param param) {
		// Drops the cached instance keyed by objectId.
		CustomizeFactory.removeFromCache(objectId);
	}
	@Override
	public void saveProfile(Param param) {
	}

	@Override
	public void setDefautParam(String group, String dr) throws Err {
	}
	@Override
	public String getDefautGroup() throws Err {
		return null;
	}

	@Override
	public String getDefautGroupDir() throws Err {
		return null;
	}

	@Override
	public HashMap<String, String> getDefaultParam() throws Err {
		return null;
	}
}
