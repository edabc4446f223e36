package com.drariria.gis.coordinates;

/**
 * <p>地球坐标接口</p>
 * <p>坐标系转换必须实现的方法定义，以确保不同种类的地图投影都能得到有效的转换结果</p>
 * @see 这里提供的主要是定义格式，不具体实现。
 */
public interface Coordinate {
	/**
	 * 将来源坐标转换为地理坐标系
	 * @param targetCoord - 地理坐标系
	 * @param zoom - 当前显示缩放级别
	 * @param screenPt - 屏幕点
	 * @param mapCenterPt - 屏幕地图中心点
	 * @return EarthCoordinate - 返回全球地理坐标
	 */
	public EarthCoordinate toEarthCoordinate(EarthCoordinate targetCoord, Double zoom, CartesianCoordinate screenPt, CartesianCoordinate mapCenterPt);
}
