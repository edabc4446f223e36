// Stand-in for SoftwareFX.ChartFX.LineAttributes (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

import java.awt.Color;

public class LineAttributes {
	int width = 1;
	Color color = Color.lightGray;

	public void setWidth(int w) {
		width = w;
	}

	public void setColor(Color c) {
		color = c;
	}
}
