package com.drariria.gis.coordinates;

/**
 * <p>全球地理坐标</p>
 * <p>A geographic position (longitude, latitude) as Coordinate.toEarthCoordinate returns it.</p>
 */
public class EarthCoordinate {

	private final double longitude;
	private final double latitude;

	/**
	 * Longitude comes first, as x does. No range is checked, so values beyond ±180 and ±90 are
	 * kept.
	 */
	public EarthCoordinate(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
