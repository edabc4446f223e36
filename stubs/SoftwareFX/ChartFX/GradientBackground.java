// Stand-in for SoftwareFX.ChartFX.GradientBackground (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

import java.awt.Color;

public class GradientBackground {
	final Color[] colors = { Color.white, Color.white };
	final int type;

	public GradientBackground(int type) {
		this.type = type;
	}

	public void setColor(int index, Color c) {
		colors[index] = c;
	}
}
