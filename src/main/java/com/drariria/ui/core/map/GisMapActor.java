/*
 * Answers requests for a GisMap. get picks its output by "DataPartMode" and, in "puredata" mode,
 * by the "type" parameter; delete, put and doPost go to the map's feature methods, and delete and
 * put print the map's result.
 */
package com.drariria.ui.core.map;

import com.drariria.Err;
import com.drariria.gis.kml.Kml;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class GisMapActor extends Actor{
	public void get(PrintWriter out, Param param,CustomizeObject custmizeObject) throws Err {
		GisMap map = (GisMap) custmizeObject;
		String dataPartMode = param.getStr("DataPartMode");
		if (dataPartMode.equals("puredata")) {
			String type=param.getStr("type");
			// A "type" matching none of these branches writes nothing.
			if(type.equals("getFeature")){
				String dataFormat=param.getStr("dataFormat");
				// Kml is written straight to the output; any exception is caught and only printed,
				// so the request itself does not fail.
				if(dataFormat.equals("kml")){
					try {
						Kml kml=map.getKmlFeature(param);
						kml.createKml(out);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// Other formats print the raw builder content of the map's data.
					out.print(map.getData(param).getBuilder());
				}
			}else if(type.equals("getFrame")){
				JSONPart jpart = map.getFrame(param);
				out.print(jpart);
			}else if(type.equals("getSearch")){
				JSONPart jpart = map.getFeatureSearch(param);
				out.print(jpart);
			}else if(type.equals("getCenter")){
				JSONPart jpart = map.getMapCenter(param);
				out.print(jpart);
			}else if(type.equals("getKmlLayer")){
				try {
					Kml kml=map.getKmlLayer(param);
					kml.createKml(out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} else {
			JSONPart jpart = new JSONPart();
			// Same model and data rule as ListInputActor, but with no paging, auth step or
			// afterGet.
			if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
				jpart.join(map.getModel(param).cleanJS());
			}
			if (dataPartMode.indexOf("data") != -1) {
				jpart.join(map.getData(param));
			}
			out.print(jpart);
		}
	}
	@Override
	public void delete(PrintWriter out, Param param,CustomizeObject custmizeObject) throws Err {
		GisMap map= (GisMap) custmizeObject;
		out.print(map.deleteFeature(param));
	}
	@Override
	public void put(PrintWriter out, Param param,CustomizeObject custmizeObject) throws Err {
		GisMap map= (GisMap) custmizeObject;
		out.print(map.updateFeature(param));
	}

	@Override
	public void doPost(PrintWriter out, Param param,CustomizeObject custmizeObject){
		GisMap map= (GisMap) custmizeObject;
		map.saveFeature(param);
	}
}
