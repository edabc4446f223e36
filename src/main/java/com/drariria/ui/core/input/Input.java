/*
 * Declares the record operations an input form object offers: defaults and attachments returned as
 * JSON, upload returning JSON, and delete, save and update. Each is driven by request parameters
 * and may throw Err.
 */
package com.drariria.ui.core.input;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

public interface Input extends CustomizeObject {

	public void delete(Param param) throws Err;

	public JSONPart getDefault(Param param) throws Err;

	public JSONPart getAttach(Param param) throws Err;

	public void save(Param param) throws Err;

	public void update(Param param) throws Err;

	public JSONPart upload(Param param) throws Err;
}
