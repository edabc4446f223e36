// Stand-in for SoftwareFX.ChartFX.Pie (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

public class Pie {
	boolean labelsInside;

	public void setLabelsInside(boolean b) {
		labelsInside = b;
	}
}
