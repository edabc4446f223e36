/*
 * Turns stored integrate instance ids into display data. parseTable rewrites one table column in
 * place as text/value JSON, parseEditor builds an Ext combo box config whose local store lists
 * every instance, and parseText returns a single instance name. Each method first looks up the
 * Integrate through the shared static factory, using the platform connection.
 */
package com.drariria.ui.core.parser;

import com.drariria.Connection;
import com.drariria.database.Attribute;
import com.drariria.database.Column;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONObject;
import com.drariria.util.json.JSObjectValue;
import com.drariria.workbench.integrate.Integrate;
import com.drariria.workbench.integrate.IntegrateFactory;
import com.drariria.workbench.integrate.IntegrateInstance;

/**
 * 解析整合字典类型
 *
 */
public class IntegrateParser {
	/**
	 * One factory instance, shared by all three methods.
	 */
	private static IntegrateFactory inf = IntegrateFactory.getInstance();

	/**
	 * 将table中指定列的实例id替换为包含实例名称和id的JSON
	 * @param conPlat Connection
	 * @param table String[][]
	 * @param colIndex int table中需要处理的下标
	 * @param c Column
	 * @return String[][]
	 */
	public static String[][] parseTable(Connection conPlat, String[][] table, int colIndex, Column c) {
		// Precondition: c carries an INTEGRATE_ID attribute; its value names the integrate to look
		// up.
		Attribute at = c.getAttribute("INTEGRATE_ID");		
		Integrate inte = inf.getIntegrate(conPlat, at.getValue());
		IntegrateInstance instance = null;
		// An unknown integrate leaves the table untouched.
		if(inte == null){
			return table;
		}
		for (int i = 0;i < table.length;i++) {
			instance = inte.getIntegrateInstance(table[i][colIndex]);

			// An id with no matching instance is kept as both text and value, so "42" becomes text
			// "42", value "42".
			if(instance == null){
				table[i][colIndex] = CoreUtils.createTextValueJSON(table[i][colIndex],table[i][colIndex]);
			}else{
				table[i][colIndex] = CoreUtils.createTextValueJSON(instance.getInstanceName(),table[i][colIndex]);
			}
		}

		// The same array that was passed in, now modified in place.
		return table;
	}

	/**
	 * Returns null on any exception. That includes an unknown integrateId, because inte is then
	 * null and getInstanceArray throws.
	 */
	public static JSONObject parseEditor(String id, String name,Connection conPlat,String integrateId){
		JSONObject js = new JSONObject();
		Integrate inte = null;
		try {
			inte = inf.getIntegrate(conPlat, integrateId);
			if (id != null) {
				js.put("id", id);
			}

			if (name != null) {
				js.put("name", name);
				// hiddenName is given the same value as name.
				js.put("hiddenName", name);
			}
			// The store is written as JavaScript source text: a SimpleStore with value/text fields
			// whose data is the instance array converted by table2Json.
			StringBuilder store = new StringBuilder(100);
			store.append("new Ext.data.SimpleStore( ");			
			store.append("{\"fields\":['value','text'],\"data\":");
			store.append(CoreUtils.table2Json(inte.getInstanceArray(),null));
			store.append("})");		
			js.put("store",new JSObjectValue(store.toString()));
						
			js.put("xtype", "combo");
			js.put("valueField", "value");
			js.put("editable", false);
			js.put("displayField", "text");
			js.put("triggerAction", "all");
			js.put("mode", "local");
		} catch (Exception e) {
			js  = null;
		}
		return js;
	}

	public static String parseText(Connection conPlat, String integrateId, String instanceId){
		String ret = null;
		Integrate inte = inf.getIntegrate(conPlat, integrateId);
		if (inte != null) {
			IntegrateInstance instance = inte.getIntegrateInstance(instanceId);
			if (instance != null) {
				ret = instance.getInstanceName();
			}
		}
		// Never returns null: the result is an empty string when the integrate or the instance is
		// unknown.
		return ret == null ? "" : ret;
	}
}
