/*
 * Reads input-form data and defaults for a program. A verifyPMK request only checks whether a row
 * with the given key values exists. Default loading first copies values from the program's import
 * query into the shared result object, then runs the base default logic.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.AbstractGet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.ImportQueryValue;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ProgramInputGet extends AbstractGet {
    
    public ProgramInputGet(AbstractInput ai) {
       super(ai);
    }

	/**
	 * 获得输入模块数据。DataPartMode为verifyPMK时只验证主键。
	 * 
	 * @param param
	 * @return JSONPart
	 * @throws Err
	 */
    public JSONPart getData(Param param) throws Err {
    	// In verifyPMK mode no record is loaded; the reply only tells whether the key exists.
    	if (param.getStr("DataPartMode").equals("verifyPMK")) return verifyPrimaryKey(param);

    	return super.getData(param);
    }
    
    /**
     * 验证主键
     * 
     * @param param Param
     * @return JSONPart
     */
    protected JSONPart verifyPrimaryKey(Param param) {
    	JSONPart jp = new JSONPart();
		// pkvalues is a JSON object mapping column name to value. An empty or malformed value
		// yields an empty reply.
		String pks = param.getString("pkvalues");
		if (pks != null && pks.length() > 0) {
			try {
				JSONObject json = new JSONObject(pks);
				MetaTable mt = MetaFactory.getObject(this.tableId);;
				StringBuilder sb = new StringBuilder(50);
				sb.append("select count(*) from ").append(mt.getName()).append(" where ");
				Iterator<?> it = json.keys();
				StringBuilder where = new StringBuilder(50);
				ArrayList<String> values = new ArrayList<String>();
				while (it.hasNext()) {
					String key = it.next().toString();
					MetaColumn c = mt.getColumnByName(key);
					// Keys that are not columns of the table are skipped. Each matching column
					// adds a placeholder condition joined with and, and its value is bound in the
					// same order.
					if (c != null) {
						if (where.length() > 0) {
							where.append(" and ");
						}
						CoreUtils.appendWhere(where, c, "?");
						values.add(json.getString(key));
					}
				}
				// Example: for {"id":"7","tmp":"x"} where only id is a column, one condition is
				// bound to "7". When no key matches, nothing is queried. A non-zero count adds
				// found=true to the reply.
				if (where.length() > 0) {
					String[] row = param.getConnection(mt.getDblink()).getRow(sb.append(where).toString(), values.toArray(new String[values.size()]));
					if (!row[0].trim().equals("0")) {
						jp.join("found", true);
						return jp;
					}
				}
			} catch (JSONException e) {
			}
		}
		return jp;
    }

    /**
	 * Gets the super default.
	 * 
	 * @param param
	 *            the param
	 * @param columns
	 *            the columns
	 * @return the super default
	 * @throws Err
	 *             the err
	 */
	public JSONPart getSuperDefault(Param param, InputColumn[] columns) throws Err {
		// Runs only the base default logic, without the verifyPMK check or the import-query
		// values.
		return super.getDefault(param, columns);
	}

	/**
     * Overrides getDefault to fill import query values into the result.
     * 
     * @param param
     *            the param
     * @param columns
     *            the columns
     * @return the default
     * @throws Err
     *             the err
     */
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
		if (param.getStr("DataPartMode").equals("verifyPMK")) return verifyPrimaryKey(param);
	
		JSONObject result = (JSONObject) param.get("result");
		Connection conPlat = param.getConnection("plat");
		Program program = ProgramFactory.getInstance().getProgram(conPlat, ai.getObjectId());
		String queryId = program.getQueryId();
		// A query id of "0" means the program has no import query.
		if (!queryId.equals("0")) {
			String exportData = param.getStr("exportData");
			String exportItem = param.getStr("exportItem");
			// When no exportItem is given, both values come from pData and pItem instead.
			if (exportItem.equals("")) {
				exportData = param.getStr("pData");
				exportItem = param.getStr("pItem");
			}
			HashMap<String, String> map = ImportQueryValue.getImportQueryValue(param, conPlat, queryId, exportData, exportItem);
			for (InputColumn c : ai.getColumns(this)) {
				// Fills only ImportQuery columns whose query column appears in the returned map,
				// keyed by pname, into the result the caller placed in the request. These columns
				// come from the input itself, not from the columns argument.
				if (c.getCtrlType() == CtrlType.ImportQuery && map.containsKey(c.getQueryColumn())) {
					try {
						result.put(c.getPname(), map.get(c.getQueryColumn()));
					} catch (JSONException e) {
					}
				}
			}
		}
		return super.getDefault(param, columns);
	}
}
