package com.drariria.gis;

import java.util.ArrayList;
import java.util.HashMap;

//地址Run的时候列表下面显示的所有图标集合
public class PlaceMarkerSet {
    /**
     * The field initialisers are replaced by the constructor arguments, so passing null leaves a
     * field null and isNull() then throws.
     */
    public ArrayList placeMarkerList = new ArrayList();
    HashMap styleMap = new HashMap();
    HashMap secondStyleMap = new HashMap();
    HashMap thirdStyleMap = new HashMap();
    
    
    
    public PlaceMarkerSet(ArrayList p, HashMap c, HashMap a, HashMap d){
    	this.placeMarkerList = p;
    	this.styleMap = c;
    	this.secondStyleMap = a;
    	this.thirdStyleMap = d;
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
     * True only when the marker list is empty; the style maps are not checked.
     */
    public boolean isNull(){
        if (placeMarkerList.size()==0)	
            return true;
        else
            return false;
    }
}
