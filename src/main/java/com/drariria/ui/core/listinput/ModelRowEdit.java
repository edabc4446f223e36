/*
 * Builds the row-editor model of an input over the platform connection by calling the superclass's
 * createModel, rethrowing any JSONException as an Err with CODE_ERROR.
 */
package com.drariria.ui.core.listinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.AbstractModel;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;

public class ModelRowEdit extends AbstractModel {

	public ModelRowEdit(AbstractInput input, Connection conPlat) throws Err {
		super(input, conPlat);
	}

	@Override
	public JSONArray getModel(Param param) throws Err {
		try {
			return super.createModel(param);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR,e);
		}
	} 

}
