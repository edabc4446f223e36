package com.evdedex.map;

import com.drariria.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;

/**
 * Builds the map definition of a dynamic map request. The caller (MapRequestFactory) then sets
 * the data source, the title and the base map named by the request's "layer" parameter on it and
 * hands it to the request, so nothing more is taken from the platform here.
 */
public class MapDefinitionFactory {

	public MapDefinition getDefinition(MapRequest maprequest, HttpServletRequest request, Connection conPlat) {
		// Always a new, empty definition; maprequest, request and conPlat are not read.
		return new MapDefinition();
	}
}
