/*
 * Groups a list of place markers with three style maps and returns them through getters; isNull
 * reports whether the marker list is empty.
 */
package com.drariria.gis;

import java.util.ArrayList;
import java.util.HashMap;

//地址Run的时候列表下面显示的所有图标集合
public class PlaceMarkerSet {
    public ArrayList placeMarkerList = new ArrayList();
    HashMap styleMap = new HashMap();
    HashMap secondStyleMap = new HashMap();
    HashMap thirdStyleMap = new HashMap();
    
    
    
    /**
     * Replaces the default empty collections with the given ones, which are kept by reference.
     */
    public PlaceMarkerSet(ArrayList placeMarkerList, HashMap styleMap, HashMap secondStyleMap, HashMap thirdStyleMap){
    	this.placeMarkerList = placeMarkerList;
    	this.styleMap = styleMap;
    	this.secondStyleMap = secondStyleMap;
    	this.thirdStyleMap = thirdStyleMap;
    }
    public ArrayList getPlaceMarkerList(){
        return this.placeMarkerList;
    }
    public HashMap getStyleMap(){
        return this.styleMap;
    }
    public HashMap getSecondStyleMap(){
        return this.secondStyleMap;
    }
    public HashMap getThirdStyleMap(){
        return this.thirdStyleMap;
    }
    
    /**
     * Only the marker list is checked; the style maps may still hold entries.
     */
    public boolean isNull(){
        if (placeMarkerList.size()==0)	
            return true;
        else
            return false;
    }
}
