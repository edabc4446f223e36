/*
 * Converts between longitude/latitude and pixel or tile positions on a spherical Mercator grid
 * whose world width doubles with each zoom level, and derives a numeric cache ID for each tile.
 * Per-level scales are computed once in the static block and shared by every method. convertWGS
 * reprojects two points between spatial reference IDs through an Oracle Spatial query on the maps
 * connection.
 */
package com.evdedex.map;

import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;

public class ConvertUtil {

	private static double[] origin = new double[20];
	private static double[] pixelsPerDegree = new double[20];
	private static double[] pixelsPerRadian = new double[20];
	private static long[] _LENGTH;
	private static int[] _WIDTH;
	static{
		// At level L the world is 2^L pixels wide, so level 3 gives resolution 8, origin 4 and
		// 8/360 pixels per degree; only indices 0 to 18 are filled.
		double curr = 1;
		for(int i=0; i<19; i++, curr*=2){
			double resolution = curr;
			double half = resolution / 2;
			pixelsPerDegree[i] = resolution / 360;
			pixelsPerRadian[i] = resolution / (2 * Math.PI);
			origin[i] = half;
		}
		// Entry L equals 1 + 4 + ... + 4^(L-1), the tile count of all coarser levels, so each
		// level's cache IDs start after those below it; for level 3 that is 1 + 4 + 16 = 21.
		long[] _LENGTH = new long[19];
		_LENGTH[1] = 1;
		_LENGTH[2] = 5;
		_LENGTH[3] = 21;
		_LENGTH[4] = 85;
		_LENGTH[5] = 341;
		_LENGTH[6] = 1365;
		_LENGTH[7] = 5461;
		_LENGTH[8] = 21845;
		_LENGTH[9] = 87381;
		_LENGTH[10] = 349525;
		_LENGTH[11] = 1398101;
		_LENGTH[12] = 5592405;
		_LENGTH[13] = 22369621;
		_LENGTH[14] = 89478485;
		_LENGTH[15] = 357913941;
		_LENGTH[16] = 1431655765;
		_LENGTH[17] = 5726623061L;
		_LENGTH[18] = 22906492245L;
		ConvertUtil._LENGTH = _LENGTH;

		// Entry L is 2^L, the tile count along one side at level L; its 18 entries cover levels 0
		// to 17, which bounds the level accepted by getCacheID.
		ConvertUtil._WIDTH = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072};
	}
	
	private static double limit(double num, double min, double max)
  {
  	num = Math.max(num, min); 
  	num = Math.min(num, max);
  	return num;
  }
	
	/**
	 * Wraps rather than clamps by shifting a whole range width at a time: 190 within -180..180
	 * becomes -170.
	 */
	private static double limitd(double num, double min, double max)
  {
  	while(num > max)
  		num -= max - min;
  	while(num < min)
  		num += max - min;
  	return num;
  }

	private static double[] getPoint(double x, double y, boolean convert){
		
		// Bounds apply only when convert is false; with convert true the raw values pass through.
		if(!convert){
			y = limit(y, -90, 90);
			x = limitd(x, -180, 180);
		}
		
		return new double[]{x,y};
	}
	
	public static double[] fromPixelToLatLng(double offsetX, double offsetY, int level, boolean convert){
      double half = origin[level];
      double x = (offsetX - half) / pixelsPerDegree[level];
      double v = (offsetY - half) / -pixelsPerRadian[level];
      // Inverse Mercator: at level 1 (half 1) a y offset of 1 gives v 0 and latitude 0, and
      // smaller offsets give northern latitudes.
      double y = ((2 * Math.atan(Math.exp(v))) - (Math.PI / 2)) / (Math.PI / 180);
      return getPoint(x, y, convert);
	}
	
	public static double[] fromBlockToLatLng(int offsetX, int offsetY, int level, boolean convert){
		// Pairing y + 1 with x, and x + 1 with y, returns the block's west and south edges first,
		// then its east and north edges, in degrees.
		double[] lt = fromPixelToLatLng(offsetX, offsetY + 1, level, convert);
		double[] rb = fromPixelToLatLng(offsetX + 1, offsetY, level, convert);
		return new double[]{lt[0],lt[1],rb[0],rb[1]};
	}
  
	public static int[] fromLatLngToPixel(double lon, double lat, int level, boolean convert) {
      double half = origin[level];
      // The cast truncates toward zero: at level 1, longitude 90 gives 90 * 2/360 + 1 = 1.5, so x
      // is 1.
      int x = (int)((lon * pixelsPerDegree[level]) + half);
      int y = (int)((Math.log(Math.tan(((lat * (Math.PI / 180)) + ((Math.PI / 2))) / 2)) * -pixelsPerRadian[level]) + half);
      return new int[]{x,y};
	}
  
	public static double[] convertWGS(double[] point, int fromSRID, int desSRID) {
  	EasyConnection con = null;
  	try{
	  	con = ConnectionManager.currentManager().getConnection("maps");
	  	// Both corners go through one query on dual, each wrapped as a 2D point geometry in
	  	// fromSRID and transformed to desSRID.
	  	String[] res = con.queryRow("select a.point.x,a.point.y,b.point.x,b.point.y" + 
	    		" from (select SDO_CS.TRANSFORM(MDSYS.SDO_GEOMETRY(2001," + fromSRID + ",MDSYS.SDO_POINT_TYPE("+point[0]+"," + point[1] + ",NULL),NULL,NULL)," + desSRID + ").SDO_POINT as point from dual) a," +
	    		"(select SDO_CS.TRANSFORM(MDSYS.SDO_GEOMETRY(2001," + fromSRID + ",MDSYS.SDO_POINT_TYPE("+point[2]+"," + point[3] + ",NULL),NULL,NULL)," + desSRID + ").SDO_POINT as point from dual) b");
	  	// The input array is overwritten in place and returned, so callers holding it see the
	  	// converted values.
	  	point[0] = Double.parseDouble(res[0]);
	  	point[1] = Double.parseDouble(res[1]);
	  	point[2] = Double.parseDouble(res[2]);
	  	point[3] = Double.parseDouble(res[3]);
  	}catch(SQLException e){
  		throw new RuntimeException(e);
  	}finally{
  		if(con != null)
				try {
					con.close();
				} catch (SQLException e) {
				}
  	}
  	return point;
	}
	
	public static long getCacheID(int offsetX, int offsetY, int level){
		// The ID is x times the level width plus y, shifted by _LENGTH: level 2, x 1, y 3 gives 1
		// * 4 + 5 + 3 = 12.
		return (long) offsetX * _WIDTH[level] + _LENGTH[level] + offsetY;
	}
	
  public static void main(String[] args) {
  	
  	int x,y,w,h;
  	
	  double xs = 70.3;
	  double ys = 17.6;
	  double xe = 135.6;
	  double ye = 53.4;
    // Computes pixel bounds of sample longitude/latitude boxes at levels 14 to 18; the arguments
    // go longitude first.
    int[] minf = fromLatLngToPixel(xs, ys, 14, false);
    int[] maxf = fromLatLngToPixel(xe, ye, 14, false);
		
	  xs = 108.9;
	  ys = 34.4;
	  xe = 121.6;
	  ye = 40.9;
    minf = fromLatLngToPixel(xs, ys, 15, false);
    maxf = fromLatLngToPixel(xe, ye, 15, false);
		
    minf = fromLatLngToPixel(xs, ys, 16, false);
    maxf = fromLatLngToPixel(xe, ye, 16, false);
		
	  xs = 114.8;
	  ys = 38.07;
	  xe = 119.2;
	  ye = 40.2;
    minf = fromLatLngToPixel(xs, ys, 17, false);
    maxf = fromLatLngToPixel(xe, ye, 17, false);
		
    minf = fromLatLngToPixel(xs, ys, 18, false);
    maxf = fromLatLngToPixel(xe, ye, 18, false);
  	
    x=20;
    y=31;
    w=24;
    h=12;
    x=45;
    y=56;
    w=12;
    h=12;
	}
}
