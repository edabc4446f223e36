package com.drariria.gis.kml.ext;

import com.drariria.gis.kml.KmlObject;

/**
 * This abstract class does not have any enclosed elements or fields.
 */
public abstract class TourPrimitive extends KmlObject {

}
