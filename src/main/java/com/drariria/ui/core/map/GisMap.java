/*
 * Declares what a map object offers beyond CustomizeObject: saving, updating and deleting
 * features, exporting features or layers as Kml, and returning frame, center and search results as
 * JSON.
 */
package com.drariria.ui.core.map;

import com.drariria.Err;
import com.drariria.gis.kml.Kml;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

public interface GisMap extends CustomizeObject{
	public void saveFeature(Param param)throws Err;
	public JSONPart deleteFeature(Param param)throws Err;
	public JSONPart updateFeature(Param param)throws Err;
	public Kml getKmlFeature(Param param)throws Err;
	public Kml getKmlLayer(Param param)throws Err;
	public JSONPart getFrame(Param param)throws Err;
	public JSONPart getMapCenter(Param param)throws Err;
	public JSONPart getFeatureSearch(Param param)throws Err;
}
