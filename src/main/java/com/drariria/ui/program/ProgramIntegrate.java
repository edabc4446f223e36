/*
 * Serves an integration program as a customizable object. `getModel` resolves this object's
 * Program, that program's Integrate and the instance named by the request's `exportData`, then
 * returns the instance JSON with `success` and the program title added. Data and local link are
 * not provided, and initialization does nothing. Localization is delegated and destroy evicts the
 * object from the factory cache.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.integrate.Integrate;
import com.drariria.workbench.integrate.IntegrateFactory;
import com.drariria.workbench.integrate.IntegrateInstance;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramIntegrate implements CustomizeObject{
	private static final long serialVersionUID = 1L;
	public ProgramIntegrate(ObjectNode node){
		objectId = node.getId();
	}
	
	/**
	 * The field initializer runs before the constructor body, so the `"0"` default is always
	 * replaced by the node id.
	 */
	protected String objectId = "0";

	@Override
	public JSONPart getData(Param param) throws Err {
		return null;
	}

	@Override
	public String getLocalLink() {		
		return null;
	}

	@Override
	public JSONPart getModel(Param param) throws Err {
		// The request's `exportData` value is used as the integration instance id.
		String instanceId = param.getString("exportData");
		Connection conPlat = param.getConnection("plat"); 
		Program prg = ProgramFactory.getInstance().getProgram(conPlat,objectId);
		Integrate inte = IntegrateFactory.getInstance().getIntegrate(conPlat,prg.getIntegrateId());
		IntegrateInstance integrateInstance = inte.getIntegrateInstance(instanceId);
		JSONPart jp = new JSONPart(integrateInstance.getJSON());
		jp.join("success", true);
		jp.join("title", prg.getTitle());
		return jp;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	@Override
	public void initialize(Param param) throws Err {
		
	}

	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json){
		return CoreUtils.programLocalize(objectId, t, false, json);
	}

	@Override
	public void destroy(Param param) {
		// Evicting the cache entry means the next request for this id builds a fresh object.
		CustomizeFactory.removeFromCache(objectId);
	}
	
}
