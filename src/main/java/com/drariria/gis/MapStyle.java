/*
 * Splits style rows into parallel column arrays, so index i in every array refers to row i. A map
 * from column 2 to column 1 finds a row's index by key. Each row needs at least 20 columns: 1 is a
 * numeric index, 2 the key, 3 to 18 the style attributes, and 19 a minimum pixel size. The getters
 * return the arrays and the map themselves.
 */
package com.drariria.gis;

import java.util.HashMap;

public final class MapStyle {

	private final int[] index;
	private final HashMap<String, String> indexHash;
	private final String[] baseColorArray;
	private final String[] strockColorArray;
	private final String[] weightArray;
	private final String[] opacityArray;
	private final String[] iconArray;
	private final String[] heightArray;
	private final String[] fontArray;
	private final String[] fontSizeArray;
	private final String[] fontColorArray;
	private final String[] markerTypeArray;
	private final String[] foreColorArray;
	private final String[] fillTypeArray;
	private final String[] fillImageArray;
	private final String[] startValueArray;
	private final String[] endValueArray;
	private final String[] modelArray;
	private final int[] minPixelArray;

	public MapStyle(String objectId, String[][] styleArray) {
		super();
		// Every array takes the row count as its length, so all of them line up with the input
		// rows.
		index = new int[styleArray.length];
		baseColorArray = new String[styleArray.length];
		strockColorArray = new String[styleArray.length];
		weightArray = new String[styleArray.length];
		opacityArray = new String[styleArray.length];
		iconArray = new String[styleArray.length];
		heightArray = new String[styleArray.length];	
		fontArray = new String[styleArray.length];
		fontSizeArray = new String[styleArray.length];
		fontColorArray = new String[styleArray.length];
		markerTypeArray = new String[styleArray.length];
		foreColorArray = new String[styleArray.length];
		fillTypeArray = new String[styleArray.length];
		fillImageArray = new String[styleArray.length];
		startValueArray = new String[styleArray.length];
		endValueArray = new String[styleArray.length];
		modelArray = new String[styleArray.length];
		minPixelArray = new int[styleArray.length];	
		indexHash = new HashMap<String, String>();		
		for(int i=0; i<styleArray.length; i++) {		
			// Column 1 must be an integer; text such as "" throws NumberFormatException and aborts
			// construction.
			index[i] = Integer.parseInt(styleArray[i][1]);
			// A repeated key keeps the last row's index, e.g. key "A" with "1" and then with "3"
			// maps to "3"; the value stays a string.
			indexHash.put(styleArray[i][2], styleArray[i][1]);
			baseColorArray[i] = styleArray[i][3];
			strockColorArray[i] = styleArray[i][4];	
			weightArray[i] = styleArray[i][5];
			opacityArray[i] = styleArray[i][6];
			iconArray[i] = styleArray[i][7];
			heightArray[i] = styleArray[i][8];	
			fontArray[i] = styleArray[i][9];
			fontSizeArray[i] = styleArray[i][10];
			fontColorArray[i] = styleArray[i][11];
			markerTypeArray[i] = styleArray[i][12];
			foreColorArray[i] = styleArray[i][13];
			fillTypeArray[i] = styleArray[i][14];
			fillImageArray[i] = styleArray[i][15];
			startValueArray[i] = styleArray[i][16];
			endValueArray[i] = styleArray[i][17]; 
			modelArray[i] = styleArray[i][18];
			// An empty column 19 means 0, and other values are parsed, e.g. "12" gives 12, while
			// non-numeric text throws.
			if(styleArray[i][19].equals(""))
				minPixelArray[i] = 0;
			else {
				minPixelArray[i] = Integer.parseInt(styleArray[i][19]);
			}
		}
	}
	public int[] getIndex() {
		return index;
	}
	/**
	 * Returns the live map, so changes made through it affect this style.
	 */
	public HashMap<String, String> getIndexHash() {
		return indexHash;
	}
	public String[] getBaseColor() {
		return baseColorArray;
	}
	public String[] getStrockColor() {
		return strockColorArray;
	}
	public String[] getOpacity() {
		return opacityArray;
	}
	public String[] getWeight() {
		return weightArray;
	}
	public String[] getHeight() {
		return heightArray;
	}	
	public String[] getIcon() {
		return iconArray;
	}
	public String[] getLabelFont() {
		return fontArray;
	}
	public String[] getLabelFontSize() {
		return fontSizeArray;
	}
	public String[] getLabelFontColor() {
		return fontColorArray;
	}
	public String[] getMarkerType() {
		return markerTypeArray;
	}
	public String[] getForeColor() {
		return foreColorArray;
	}
	public String[] getFillType() {
		return fillTypeArray;
	}
	public String[] getFillImage() {
		return fillImageArray;
	}
	public String[] getStartValue() {
		return startValueArray;
	}
	public String[] getEndValue() {
		return endValueArray;
	}
	public String[] getModel() {
		return modelArray;
	}
	public int[] getMinPixel() {
		return minPixelArray;
	}

}
