/*
 * Exposes a workbench program's map through AbstractMap and runs configured script events around
 * its operations. The constructor loads the program to get the map id, the display name and the
 * subscribed event names. initialize later appends logged events, and destroy unregisters them.
 * getModel also attaches each user's saved list-search filters to every POI and layer entry. Some
 * operations let a before event cancel them and return an empty result, while others fire the
 * before event only as a notice.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.gis.kml.Kml;
import com.drariria.ui.core.map.AbstractMap;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramMap extends AbstractMap {

	private static final long serialVersionUID = 1L;
	protected boolean responseToEvents = false;
	protected String eventName;

	public ProgramMap(Connection conPlat, String objectId) throws Err {
		super(objectId);
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		this.title = "模块";
		// The program's map id is stored as a string, and lname takes the program title, while
		// title stays a fixed label.
		this.mapId = ""+prg.getMapId();
		this.eventName = ProgramEvent.loadProgramEvent(conPlat,this.objectId,prg.getEventName().trim());
		this.responseToEvents = this.eventName.length() > 0;
		// Commas at both ends let contains(",name,") find the first and last entries too; for
		// example, "getmodel" becomes ",getmodel,".
		if(this.responseToEvents) {
			this.eventName = "," + this.eventName + ",";
		}
		this.lname=prg.getTitle();
	}

	public JSONPart getData(Param param) throws Err {
		// The map supplies no tabular data, so callers get null.
		return (null);
	}

	/**
	 * Returns defaultValue both when the key is absent and when getString throws for the stored
	 * value.
	 */
	protected String getJSONString(JSONObject object, String fieldName, String defaultValue) {
		String ret;
		
		if (object.has(fieldName)) {
			try {
				ret = object.getString(fieldName);
			} catch (JSONException e) {
				ret = defaultValue;
			}
		} else {
			ret = defaultValue;
		}
		return (ret);
	}
	
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		// The model is still null at this point, so a handler that vetoes makes the method return
		// null.
		if( this.responseToEvents && eventName.contains(",beforegetmodel,") && !ProgramEvent.fire(new Event("beforegetmodel", this, model, param)) ) {
			return (model);
		}		

		JSONPart modelString = super.getModel(param);
		String userId = param.getString("userId");
		try{
			// Saved searches are attached to each entry under myFilters, and an entry with no
			// saved search gets an empty array. For example, saved rows [a,b] and [c] give
			// myFilters [["a","b"],["c"]], with each cell converted through toString.
			JSONObject modelJSON = modelString.toJSONObject();
			if(modelJSON.getJSONObject("model").has("POI")){
				JSONArray poiArray = modelJSON.getJSONObject("model").getJSONArray("POI");
				for(int mm=0; mm<poiArray.length(); mm++){
					JSONObject poiJSON = poiArray.getJSONObject(mm);
					JSONArray jarr = new JSONArray();
					if (UserData.has(userId, "ListSearch", poiJSON.getString("objectId"))) {
						try {
							Object[][] data = UserData.getList(userId, "ListSearch", poiJSON.getString("objectId"));
							for (int nn = 0; nn < data.length; nn++) {
								JSONArray row = new JSONArray();
								for (int k = 0; k < data[nn].length; k++) {
									row.put(data[nn][k].toString());
								}
								jarr.put(row);
							}
						} catch (Exception e) {
							// An unreadable saved search is deleted for this user. Rows read
							// before the failure stay in the entry's array.
							UserData.delete(userId, "ListSearch", poiJSON.getString("objectId"));
						}
					}
					poiJSON.put("myFilters", jarr);					
					poiArray.put(mm, poiJSON);
				}
				// The edited array is the same object held under model.POI, so the changes already
				// show there. This put also places it at the top level under POI; the layers block
				// does the same.
				modelJSON.put("POI", poiArray);
			}
			if(modelJSON.getJSONObject("model").has("layers")){
				JSONArray layerArray = modelJSON.getJSONObject("model").getJSONArray("layers");
				for(int mm=0; mm<layerArray.length(); mm++){
					JSONObject layerJSON = layerArray.getJSONObject(mm);
					JSONArray jarr = new JSONArray();
					if (UserData.has(userId, "ListSearch", layerJSON.getString("objectId"))) {
						try {
							Object[][] data = UserData.getList(userId, "ListSearch", layerJSON.getString("objectId"));
							for (int nn = 0; nn < data.length; nn++) {
								JSONArray row = new JSONArray();
								for (int k = 0; k < data[nn].length; k++) {
									row.put(data[nn][k].toString());
								}
								jarr.put(row);
							}
						} catch (Exception e) {
							UserData.delete(userId, "ListSearch", layerJSON.getString("objectId"));
						}
					}
					layerJSON.put("myFilters", jarr);								
					layerArray.put(mm, layerJSON);
				}
				modelJSON.put("layers", layerArray);				
			}			
			// Any failure above is only printed. model then stays null, and null is what both the
			// getmodel event and the caller receive.
			model = new JSONPart(modelJSON);
		}catch(Exception e){
			e.printStackTrace();
		}
		if( this.responseToEvents && eventName.contains(",getmodel,") ) {
			ProgramEvent.fire(new Event("getmodel", this, model, param));
		}
		return model;
	}


	public JSONPart deleteFeature(Param param) throws Err {
		// The before event's result is ignored here, so it cannot cancel the delete. The same
		// holds for getFrame, getMapCenter, getFeatureSearch and updateFeature.
		if( this.responseToEvents && eventName.contains(",beforeDeleteFeature,") ) {
			ProgramEvent.fire(new Event("beforeDeleteFeature", this, param));
		}
		JSONPart jp = super.deleteFeature(param);
		if( this.responseToEvents && eventName.contains(",deleteFeature,") ) {
			ProgramEvent.fire(new Event("deleteFeature", this, param));
		}
		return jp;
	}

	public Kml getKmlFeature(Param param) throws Err {
		Kml kml = new Kml();
		// A false from the handler returns an empty Kml without calling the inherited lookup;
		// getKmlLayer behaves the same way.
		if( this.responseToEvents && eventName.contains(",beforegetKmlFeature,") && !ProgramEvent.fire(new Event("beforegetKmlFeature", this, kml, param)) ) {
			return kml;
		}
		kml = super.getKmlFeature(param);
		if( this.responseToEvents && eventName.contains(",getKmlFeature,") ) {
			ProgramEvent.fire(new Event("getKmlFeature", this, kml, param));
		}
		return kml;
	}

	public JSONPart getFrame(Param param) throws Err {
		JSONPart jp = null;
		if( this.responseToEvents && eventName.contains(",beforeGetFrame,") ) {
			ProgramEvent.fire(new Event("beforeGetFrame", this, jp, param));
		}
		jp = super.getFrame(param);
		if( this.responseToEvents && eventName.contains(",getFrame,") ) {
			ProgramEvent.fire(new Event("getFrame", this, jp, param));
		}
		return jp;
	}

   public Kml getKmlLayer(Param param) throws Err {
		Kml kml = new Kml();
		if( this.responseToEvents && eventName.contains(",beforeGetKmlLayer,") && !ProgramEvent.fire(new Event("beforeGetKmlLayer", this, kml, param)) ) {
			return kml;
		}
		kml = super.getKmlLayer(param);
		if( this.responseToEvents && eventName.contains(",getKmlLayer,") ) {
			ProgramEvent.fire(new Event("getKmlLayer", this, kml, param));
		}
		return kml;
	}

	public JSONPart getMapCenter(Param param) throws Err {
		JSONPart jp = null;
		if( this.responseToEvents && eventName.contains(",beforeGetMapCenter,") ) {
			ProgramEvent.fire(new Event("beforeGetMapCenter", this, jp, param));
		}
		jp = super.getMapCenter(param);
		if( this.responseToEvents && eventName.contains(",getMapCenter,") ) {
			ProgramEvent.fire(new Event("getMapCenter", this, jp, param));
		}
		return jp;
	}

	public JSONPart getFeatureSearch(Param param) throws Err {
		JSONPart jp = null;
		if( this.responseToEvents && eventName.contains(",beforeGetFeatureSearch,") ) {
			ProgramEvent.fire(new Event("beforeGetFeatureSearch", this, jp, param));
		}
		jp = super.getFeatureSearch(param);
		if( this.responseToEvents && eventName.contains(",getFeatureSearch,") ) {
			ProgramEvent.fire(new Event("getFeatureSearch", this, jp, param));
		}
		return jp;
	}

	public JSONPart updateFeature(Param param) throws Err {
		if( this.responseToEvents && eventName.contains(",beforeUpdateFeature,") ) {
			ProgramEvent.fire(new Event("beforeUpdateFeature", this, param));
		}
		JSONPart jp = super.updateFeature(param);
		if( this.responseToEvents && eventName.contains(",updateFeature,") ) {
			ProgramEvent.fire(new Event("updateFeature", this, param));
		}
		return jp;
	}

	@Override
	public synchronized void initialize(Param param) throws Err {
		// Logged events are appended to the already comma-wrapped list. They can switch event
		// handling on even when the program defined none.
		this.eventName += ProgramEvent.logEvents(param, objectId);
		if(this.eventName.length() > 0) {
			this.responseToEvents = true;
		}
	}
	
	@Override
	public void destroy(Param param) {
		if( this.responseToEvents ) {
			// The full accumulated event string is passed for unregistration before the inherited
			// cleanup runs.
			ProgramEvent.unRegisterProgramEvent(objectId,eventName);
		}
		super.destroy(param);
	}
}
