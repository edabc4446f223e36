// Stand-in for SoftwareFX.ChartFX.SeriesAttributes (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

import java.awt.Color;

public class SeriesAttributes {
	int yAxis;
	Color color;

	public void setYAxis(int axis) {
		yAxis = axis;
	}

	public void setColor(Color c) {
		color = c;
	}

	public Color getColor() {
		return color;
	}
}
