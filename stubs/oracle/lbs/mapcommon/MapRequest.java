// Stand-in for Oracle MapViewer's map request (oracle.lbs.mapcommon), which no registry serves:
// it holds what the project sets and the stand-in renderer (oracle.lbs.mapserver.oms) reads.
package oracle.lbs.mapcommon;

import java.awt.Color;
import java.awt.Dimension;

public class MapRequest {

	private MapDefinition mapDefinition;
	private String originalXMLRequest;
	private boolean antiAliasing;
	private boolean bgTransparent;
	private Color backgroundColor;
	private int imageFormat;
	private Dimension deviceSize;
	private int srid;
	private double[] queryWindow;

	public MapDefinition getMapDefinition() {
		return mapDefinition;
	}

	public void setMapDefinition(MapDefinition mapDefinition) {
		this.mapDefinition = mapDefinition;
	}

	public void setOriginalXMLRequest(String originalXMLRequest) {
		this.originalXMLRequest = originalXMLRequest;
	}

	public boolean isAntiAliasing() {
		return antiAliasing;
	}

	public void setAntiAliasing(boolean antiAliasing) {
		this.antiAliasing = antiAliasing;
	}

	public boolean isBgTransparent() {
		return bgTransparent;
	}

	public void setBgTransparent(boolean bgTransparent) {
		this.bgTransparent = bgTransparent;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setImageFormat(int imageFormat) {
		this.imageFormat = imageFormat;
	}

	public Dimension getDeviceSize() {
		return deviceSize;
	}

	public void setDeviceSize(Dimension deviceSize) {
		this.deviceSize = deviceSize;
	}

	public int getSRID() {
		return srid;
	}

	public void setSRID(int srid) {
		this.srid = srid;
	}

	/** minX, minY, maxX, maxY */
	public double[] getQueryWindow() {
		return queryWindow;
	}

	public void setQueryWindow(double minX, double minY, double maxX, double maxY) {
		this.queryWindow = new double[] { minX, minY, maxX, maxY };
	}
}
