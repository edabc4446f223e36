/*
 * Builds 256-by-256 transparent, anti-aliased map tile requests from an HTTP request's x, y and
 * zoom parameters, and derives a cache path for such tiles. Each method first inverts zoom as 17
 * minus the parameter, then gets the tile's bounding box from ConvertUtil. Low inverted zooms keep
 * the box in SRID 4326; higher ones convert it to SRID 49155. The two getRequest variants differ
 * in where the map definition comes from and which parameter names its base map.
 */
package com.evdedex.map;

import com.drariria.Connection;

import java.awt.Dimension;
import java.io.File;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;

public class MapRequestFactory {

	protected static final int DEFAULT_WIDTH = 256;

	protected static final int DEFAULT_HEIGHT = 256;

	String defaultSource = "maps";

	String defaultTitile = "";

	public MapRequest getRequest(HttpServletRequest request) {
		// parseInt throws NumberFormatException when a parameter is missing or not an integer.
		int x = Integer.parseInt(request.getParameter("x"));
		int y = Integer.parseInt(request.getParameter("y"));
		int zoom = Integer.parseInt(request.getParameter("zoom"));
		// For example, zoom 15 becomes 2 and takes the 4326 branch, while zoom 10 becomes 7 and
		// takes the conversion branch.
		zoom = 17 - zoom;
		double[] box = ConvertUtil.fromBlockToLatLng(x, y, zoom, false);
		MapRequest maprequest = new MapRequest();
		MapDefinition mapdefinition = new MapDefinition();
		mapdefinition.setMapDataSource(defaultSource);
		mapdefinition.setTitle(defaultTitile);
		mapdefinition.setBaseMap(request.getParameter("v"));
		maprequest.setMapDefinition(mapdefinition);
		maprequest.setOriginalXMLRequest("");
		maprequest.setAntiAliasing(true);
		maprequest.setBgTransparent(true);
		maprequest.setBackgroundColor(null);
		maprequest.setImageFormat(29);
		maprequest.setDeviceSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		if (zoom < 5) {
			// 4326
			maprequest.setSRID(4326);
		} else {
			// The box array is not reassigned, so the query window below reads whatever convertWGS
			// leaves in it.
			ConvertUtil.convertWGS(box, 4326, 49155);
			maprequest.setSRID(49155);
		}
		maprequest.setQueryWindow(box[0], box[1], box[2], box[3]);
		return maprequest;
	}

	public MapRequest getRequest(HttpServletRequest request, Connection conPlat) {
		int x = Integer.parseInt(request.getParameter("x"));
		int y = Integer.parseInt(request.getParameter("y"));
		int zoom = Integer.parseInt(request.getParameter("zoom"));
		zoom = 17 - zoom;
		double[] box = ConvertUtil.fromBlockToLatLng(x, y, zoom, false);
		MapRequest maprequest = new MapRequest();
		MapDefinitionFactory factory = new MapDefinitionFactory();
		// MapDefinitionFactory builds the definition from this request and connection; its data
		// source, title and base map are then overwritten below.
		MapDefinition mapdefinition = factory.getDefinition(maprequest, request, conPlat);
		mapdefinition.setMapDataSource(defaultSource);
		mapdefinition.setTitle(defaultTitile);
		mapdefinition.setBaseMap(request.getParameter("layer"));
		maprequest.setMapDefinition(mapdefinition);
		maprequest.setOriginalXMLRequest("");
		maprequest.setAntiAliasing(true);
		maprequest.setBgTransparent(true);
		maprequest.setBackgroundColor(null);
		maprequest.setImageFormat(29);
		maprequest.setDeviceSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		if (zoom < 5) {
			// 4326
			maprequest.setSRID(4326);
		} else {
			ConvertUtil.convertWGS(box, 4326, 49155);
			maprequest.setSRID(49155);
		}
		maprequest.setQueryWindow(box[0], box[1], box[2], box[3]);
		return maprequest;
	}

	public String getMapID(HttpServletRequest request) {
		int x = Integer.parseInt(request.getParameter("x"));
		int y = Integer.parseInt(request.getParameter("y"));
		int zoom = Integer.parseInt(request.getParameter("zoom"));
		zoom = 17 - zoom;
		// The path is the checked layer name, the platform file separator, then the cache ID from
		// the inverted zoom.
		return new StringBuilder().append(checkName(request.getParameter("v"))).append(
				File.separator).append(ConvertUtil.getCacheID(x, y, zoom)).toString();
	}

	/**
	 * Rejects names containing either slash or equal to "." or "..", keeping the name a single
	 * path segment; null is returned unchanged.
	 */
	private static String checkName(String name) {
		if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals(".")
				|| name.equals(".."))) {
			throw new IllegalArgumentException("invalid map name: " + name);
		}
		return name;
	}

}
