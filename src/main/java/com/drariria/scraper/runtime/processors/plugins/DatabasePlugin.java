package com.drariria.scraper.runtime.processors.plugins;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.scraper.runtime.Scraper;
import com.drariria.scraper.runtime.ScraperContext;
import com.drariria.scraper.runtime.processors.WebHarvestPlugin;
import com.drariria.scraper.runtime.variables.ListVariable;
import com.drariria.scraper.runtime.variables.Variable;
import com.drariria.ui.core.input.DataSave;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plugin that parses its body as JSON and saves the contained table rows
 * (including nested sub-tables) into the database.
 *
 * Usage:<br/>
 * <br/>
 * <code>
 * <pre>
 * &lt;database&gt;
 * 	...
 * &lt;/database&gt;
 * </pre>
 * </code>
 */
public class DatabasePlugin extends WebHarvestPlugin {
	@Override
	public String getName() {
		// register this plugin under the specified name
		return "database";
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {

		// The body is evaluated first and its text form must be a JSON object containing
		// root.data.
		Variable body = executeBody(scraper, context);

		String jsonParams = body.toString();

		Param p = new Param();
		Variable result = new ListVariable();

		try {
			
			JSONObject dataJSON = new JSONObject(jsonParams);

			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat", conPlat);
			p.put("userId", context.get("user_id"));

			JSONObject datasets = new JSONObject();
			
			JSONArray dataArray = forceArray(dataJSON.getJSONObject("root"), "data");
			int count = 0;
			
			for(int i = 0;i < dataArray.length();i++){
				
				// Entries with no "table" key, or a null one, are skipped.
				if(!((JSONObject)dataArray.get(i)).isNull("table")){
				
					JSONArray tableJSONArray = forceArray((JSONObject)dataArray.get(i), "table");
					for(int k = 0;k < tableJSONArray.length();k++){
						
						JSONObject tableJSON = (JSONObject)tableJSONArray.get(k);
	
						// A failing table throws, so the rest are not saved and the result
						// reports the failure.
						batchInsert(tableJSON, p, count);
					}
				}
			
			}

			// The result is always a one-element list holding a JSON object with a "success" flag.
			datasets.put("success", true);
			ArrayList<JSONObject> tempList = new ArrayList<JSONObject>();
			tempList.add(datasets);
			result = new ListVariable(tempList);
		} catch (Exception e) {
			// Parse, connection and save errors end up here and are returned as success false with
			// the exception message.
			e.printStackTrace();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				ArrayList<JSONObject> tempList = new ArrayList<JSONObject>();
				tempList.add(datasets);
				result = new ListVariable(tempList);
			} catch (Exception el) {
				el.printStackTrace();
			}
		} finally {
			// Runs on both paths, so the plat connection registered on p is released even after a
			// failure.
			p.releaseResources();
		}

		return result;
	}

	/**
	 * Looks up the meta table by "id", saves each row, then recurses into that row's nested
	 * "table" object.
	 */
	public void batchInsert(JSONObject tableJSON,Param p,int count) throws Exception{
		try{
			MetaTable mt = MetaFactory.getMetaTable(tableJSON.getString("id"));
			
			JSONArray rowArray = forceArray(tableJSON, "row");
			for(int j = 0;j < rowArray.length();j++){

				// A new Param per row keeps one row's columns out of the next. Only the plat
				// connection and userId come from the parent.
				Param np = new Param();
				// The "local" connection is the one named by the table's dblink. lp holds it so it
				// is released once this row and its children are saved.
				Param lp = new Param();
				lp.addConnection("local", ObjectManager.getConnection(mt.getDblink()));
				try {
				np.addConnection("local", lp.getConnection("local"));
				np.addConnection("plat", p.getConnection("plat"));
				np.put("userId", p.get("userId"));
				
				JSONObject itemJSON = (JSONObject)rowArray.get(j);
				
				Iterator<String> keyIterator = itemJSON.keys();
				while(keyIterator.hasNext()){
					String key = keyIterator.next();
					// Skips the nested "table" key, null values and values whose text is "{}". Numbers
					// and other values are saved as their text.
					if(!key.equals("table") && !itemJSON.isNull(key) && !itemJSON.get(key).toString().equals("{}")){
						np.put(key, itemJSON.get(key).toString());
					}
				}
				count ++;
				// The parent row is saved before its children are visited.
				DataSave d = new DataSave(np, mt);
				d.save(np);
				
				// save nested sub-tables with the parent row's parameters
				keyIterator = itemJSON.keys();
				while(keyIterator.hasNext()){
					String key = keyIterator.next();
					if(key.equals("table")){
						// Here "table" is read as an array, as at the top level. Child rows get only
						// plat and userId from np, not the parent's column values.
						JSONArray subArray = forceArray(itemJSON, key);
						for(int s = 0;s < subArray.length();s++){
							batchInsert((JSONObject)subArray.get(s), np, count);
						}
					}
				}
				} finally {
					lp.releaseResources();
				}
			}
			
		}catch(Exception e){e.printStackTrace();throw e;}
	}

	/** The value under key as an array; a single value becomes a one-element array. */
	private static JSONArray forceArray(JSONObject o, String key) {
		Object v = o.get(key);
		return v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
	}
}
