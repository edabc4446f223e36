/*
 * Converts numeric values between units looked up through the shared UnitFactory, and builds
 * display text and an editor descriptor for a unit id. When a unit cannot be found or a value
 * cannot be parsed, table and single-value conversion hand back their input unchanged rather than
 * failing.
 */
package com.drariria.ui.core.parser;

import com.drariria.Connection;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.unit.UnitGroup;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;

import java.text.DecimalFormat;

public class UnitParser {
    private static int ACCURATE_POINT = 2;
    private static UnitFactory uf = UnitFactory.getInstance();

    /**
     * Rewrites column colIndex of table in place and returns the same array, so every row must
     * have that column.
     */
    public static String[][] parseTable(Connection conPlat,String[][] table , int colIndex,
            String sourceId, String targetId) {
    	Unit s = uf.getUnit(conPlat,sourceId);
    	Unit t = uf.getUnit(conPlat,targetId);
        if (s==null || t==null ) {
            return table;
        }
        DecimalFormat formater = s.getFormater(ACCURATE_POINT);
        double df ;
        // One factor is computed per call and applied to every cell: with a factor of 2, a cell
        // holding "3" becomes formater.format(6.0).
        double factor = s.getFactor(t);
        try {
            for (int i = 0; i < table.length ; i++) {
                // Empty cells are skipped rather than parsed, so they stay empty.
                if(!table[i][colIndex].equals("")){
                    try {
                        df = Double.parseDouble(table[i][colIndex]);
                        table[i][colIndex] = formater.format(df * factor);
                    } catch (NumberFormatException e) {
                        // cells that cannot be parsed keep their value; the rest are still converted
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure stops the loop, leaving earlier rows converted and later rows as
            // they were.
            return table;
        }
        return table;
    }

    /**
     * Returns null when the unit is unknown, its group has no units or no native unit, or the JSON
     * cannot be built.
     */
    public static JSONObject parseEditor(Connection conPlat, String unitId) {
    	Unit u = uf.getUnit(conPlat,unitId);
    	if(u == null){
			return null;
		}
        UnitGroup g = u.getGroup();
        if(g.getUnits().length < 1  || g.getNativeUnit() == null){
            return null;
        }
        JSONObject js = new JSONObject();
        try {
            js.put("xtype","unitfield");
            js.put("unit", unitId);
            js.put("group",  new JSONValue(g.toJson().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            js = null;
        }
        return js;
    }

    public static String parseText(Connection conPlat , String unitId ){
        Unit u = uf.getUnit(conPlat,unitId);
        // An unknown unit id falls back to showing the raw id, as the other parsers do.
        return u == null ? unitId : u.getName();
    }
	public static String parseValue(Unit source,Unit target,String value){
		// An empty value is returned as is without attempting a conversion.
		if(value.length() >0 ){
			try{
				value = source.converTo(target,Double.parseDouble(value),ACCURATE_POINT);
			}catch (Exception e) {
				// values that cannot be converted are returned unchanged
			}
		}
		return value;
	}
	/**
	 * Only a missing source unit short-circuits; the target lookup result is passed on as is, and
	 * any exception during conversion leaves value unchanged.
	 */
	public static String parseValue(Connection conPlat,String sourceUnit,String targetUnit,String value){
    	Unit source = uf.getUnit(conPlat,sourceUnit);
    	if(source == null)
    		return value;
    	Unit target = uf.getUnit(conPlat,targetUnit);
    	return parseValue(source,target,value);
    }
}
