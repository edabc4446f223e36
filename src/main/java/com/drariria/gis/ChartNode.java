/*
 * Immutable chart entry with index, title, color and opacity; opacity arrives as text and is
 * parsed here, so a non-numeric value such as "" fails with NumberFormatException.
 */
package com.drariria.gis;

public final class ChartNode {
	private final int indexId;
	private final String title;
	private final String color;
	private final int opacity;
	
	public ChartNode(int indexId,String title, String color, String opacity){
		super();
		this.indexId = indexId;
		this.title = title;
		this.color = color;
		this.opacity = Integer.parseInt(opacity);
	}
	public int getIndexId() {
		return indexId;
	}
	public String getTitle() {
		return title;
	}
	public String getColor() {
		return color;
	}
	public int getOpacity() {
		return opacity;
	}
}
