package com.drariria.gis.coordinates;

/**
 * <p>屏幕坐标</p>
 * <p>A point on the screen (x, y) as Coordinate.toEarthCoordinate takes it.</p>
 */
public class CartesianCoordinate {

	private final double x;
	private final double y;

	/**
	 * An immutable value; x and y are kept as given, with no range check.
	 */
	public CartesianCoordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
